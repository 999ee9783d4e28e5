/*
 * Runs a widget-driven torch toggle with a time limit. Each WIDGET_TORCH start inverts the flag
 * stored in Configuration. It either opens a CameraFlash to light it or releases the camera to
 * turn it off, then broadcasts WIDGET_UPDATE. If lighting fails, it opens the ScreenFlash activity
 * instead. A Timer thread checks once a second how long the flash has been on, sharing mFlash and
 * m_lFlashTorchStartTime with onStart, and posts toast and broadcast work through mHandler.
 */
package com.dalneto.QuickFlash;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.dalneto.QuickFlash.utils.CameraFlash;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class WidgetService extends Service {
	protected static final String DEBUG_TAG = "*** WidgetService ***";
	protected static final String WIDGET_TORCH = "com.dalneto.QuickFlash.WIDGET_TORCH";
	protected static final String WIDGET_SERVICE = "com.dalneto.QuickFlash.WIDGET_SERVICE";
	protected static final String EXTRA_TORCH_MODE = "extra_torchMode";
	
	private CameraFlash	mFlash;
	private Toast		mToast;
	private long		m_lFlashTorchStartTime;
	private Timer		mTimer;
	/**
	 * Built with the service object, so posted work runs on that thread's looper rather than the
	 * timer thread.
	 */
	private Handler		mHandler = new Handler();
	private TimerTask mTimerTask = new TimerTask() {
		
		@Override
		public void run() {
			if (m_lFlashTorchStartTime > 0 && mFlash != null && mFlash.isFlashOn()) {
				final long lOnTimes = ( new Date().getTime() ) - m_lFlashTorchStartTime;
				// Configuration gives the limit in minutes; a value of 5 becomes 300000 ms.
				final long lLimitTime = Configuration.getFlashTimeLimit() * 60 * 1000;
				
				if (lOnTimes > lLimitTime) {
					// Clearing the start time makes later ticks skip the check until onStart
					// lights the flash again.
					m_lFlashTorchStartTime = 0L;
					
	    			mFlash.flashOff();
	    			mFlash.release();
	    			mFlash = null;
	    			
					mHandler.post( new Runnable() {
						
						@Override
						public void run() {
							Configuration.setWidgetFlash(false);
	    	        		sendBroadcast( new Intent( Configuration.WIDGET_UPDATE ) );
	    	        		
	    	        		mToast.setText(R.string.timeLimit_message);
	    	        		mToast.show();
							
						}
					});
				} else if (lLimitTime - lOnTimes < 10000) {
					// With a 300000 ms limit and 295500 ms elapsed, 4500 ms remain and the toast
					// reads 0 min 4 sec; this repeats on each tick inside the last ten seconds.
					mHandler.post( new Runnable() {
						
						@Override
						public void run() {
							mToast.setText(String.format("Time left : %d min %d sec",
									(lLimitTime - lOnTimes) / 60 / 1000,
									(lLimitTime - lOnTimes) / 1000 % 60));
							mToast.show();
						}
					});
				}
			}
		}
	};
	
	public @Override void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		Configuration.setContext( getApplicationContext() );
		
		boolean isTorch = true;
		
		if (QuickFlash.m_bFlagLog)
	        Log.i(DEBUG_TAG, "action : " + intent.getAction());
		
		if (mToast == null) 
			mToast = Toast.makeText( getApplicationContext(), "", Toast.LENGTH_SHORT);
		
		// A sticky restart brings a null intent, which asks for nothing.
		if (intent != null && WIDGET_TORCH.equals(intent.getAction())) {
			// The intent carries no state; inverting the stored widget flag means true asks to
			// turn the flash on.
			isTorch = !Configuration.isWidgetFlash();
			
			if (mFlash == null) 
				mFlash = new CameraFlash( getApplicationContext() );
			
			if (QuickFlash.m_bFlagLog)
				Log.i(DEBUG_TAG, "mFlash : " + mFlash);
			
			if (mFlash != null) {
				if (QuickFlash.m_bFlagLog)
					Log.i(DEBUG_TAG, "isTorch : " + isTorch);
				
				if (isTorch) {
					if ( !mFlash.isFlashOn() ) {
						if ( mFlash.flashOn() ) {
							
							// The timer is made once; it first fires after 1 ms and then every
							// 1000 ms.
							if (mTimer == null) {
								mTimer = new Timer();
								mTimer.schedule(mTimerTask, 1, 1000);
							}
							
							Configuration.setWidgetFlash(true);
							m_lFlashTorchStartTime = (new Date()).getTime();
						} else {
				    		// The hardware flash could not be lit, so a screen-based light is
				    		// started as a new task from this service.
				    		try {
				    			Intent mIntent = new Intent(getApplicationContext(), ScreenFlash.class);
				    			mIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				    			startActivity(mIntent);
				    		} catch( Exception ex ) {
				    			if (QuickFlash.m_bFlagLog)
				    				ex.printStackTrace();
				    		}
						}
					} else {
						Configuration.setWidgetFlash(true);
					}
				} else {
					if ( mFlash.isFlashOn() ) {
						if ( mFlash.flashOff() ) 
							Configuration.setWidgetFlash(false);
					} else {
						Configuration.setWidgetFlash(false);
					}
					
					// The off path always drops the camera, so the next toggle builds a new
					// CameraFlash.
					m_lFlashTorchStartTime = 0L;
	    			mFlash.release();
	    			mFlash = null;
				}
				
        		sendBroadcast( new Intent( Configuration.WIDGET_UPDATE ) );
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
