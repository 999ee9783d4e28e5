/*
 * Refreshes the 1x1 home-screen widget from broadcasts. A disabled broadcast clears the
 * widget-flash setting in Configuration. A system update or the app's own WIDGET_UPDATE action
 * rebuilds the views with pressed and lit or released and grey images, depending on that setting,
 * and wires the button to send WIDGET_TORCH to this app's service.
 */
package com.dalneto.QuickFlash;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

public class Widget1x1Receiver extends BroadcastReceiver {
	
	// Tag & const
	 protected static final String WIDGET_TAG = "1x1";
	 protected static final String DEBUG_TAG = "*** Widget1x1Receiver ***";

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Configuration.setContext(context);
		String strAction = intent.getAction();		
		
		// widget disabled
		if(strAction.equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED)) {
			Configuration.setWidgetFlash(false);
		}
		
		// This is a separate if, so the disabled action still falls through to these checks, which
		// do not match it.
		if(strAction.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				|| strAction.equals(Configuration.WIDGET_UPDATE)) {
			if(QuickFlash.m_bFlagLog) Log.i(DEBUG_TAG, "Action : " + strAction);
			RemoteViews mView = new RemoteViews(context.getPackageName(), R.layout.widget_1x1_layout);
			
			// flash button state
			if(Configuration.isWidgetFlash()) {
				mView.setImageViewResource(R.id.widget_img_flash, R.drawable.button_push);
				mView.setImageViewResource(R.id.widget_img_icon, R.drawable.ic_launcher);
			} else {
				mView.setImageViewResource(R.id.widget_img_flash, R.drawable.button_pop);
				mView.setImageViewResource(R.id.widget_img_icon, R.drawable.ic_launcher_gray);				
			}	
			
			Intent mIntent = new Intent(WidgetService.WIDGET_TORCH);
			// Setting the package limits the action intent to this app's own service.
			mIntent.setPackage(context.getPackageName());
			// Request code 0 and no flags, so every update reuses the same PendingIntent.
			PendingIntent mPendingIntent = PendingIntent.getService(context, 0, mIntent, 0);
			mView.setOnClickPendingIntent(R.id.widget_img_flash, mPendingIntent);	
	
			ComponentName mName = new ComponentName(context, Widget1x1Receiver.class);
			// Updates every placed instance of this widget provider with the same views.
			AppWidgetManager.getInstance(context).updateAppWidget(mName, mView);
		}				
	}
}
