// Stand-in for the Ad@m SDK's banner view. No ad server is here: the view shows the network's
// name, and once a listener is set it is told on the main looper that the download failed.
package net.daum.mobilead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class MobileAdView extends TextView {

	public MobileAdView(Context context) {
		super(context);
		setText("Ad@m");
		setGravity(Gravity.CENTER);
	}

	public void setRequestInterval(int seconds) {
	}

	public void setAdListener(final AdHttpListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.failedDownloadAd_AdListener(-1, "No ad server");
			}
		});
	}

	public boolean hasAd() {
		return false;
	}

	public void destroy() {
	}
}
