// Stand-in for the AdMob SDK's banner view (no ad server here): a plain view that shows the
// network's name.
package com.google.ads;

import android.app.Activity;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Activity activity, AdSize size, String publisherId) {
		super(activity);
		setText("AdMob");
		setGravity(Gravity.CENTER);
	}

	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
