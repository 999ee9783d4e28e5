package com.dalneto.QuickFlash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalneto.QuickFlash.utils.CameraFlash;

public class WidgetUpdate extends Activity {
	protected static final String DEBUG_TAG = "*** WidgetUpdate ***";
	protected static final String EXTRA_TORCH_MODE = "extra_torchMode";
	
	/**
	 * Static so the same camera and torch state last after this activity finishes and a new one
	 * starts, until a request to turn the torch off releases it.
	 */
	public static CameraFlash	mFlash;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Configuration.setContext( getApplicationContext() );
		
		boolean isTorch;
		
		// A missing extra counts as a request to turn the torch off.
		isTorch = getIntent().getBooleanExtra(EXTRA_TORCH_MODE, false);
		
		if (mFlash == null) 
			mFlash = new CameraFlash( WidgetUpdate.this );
		
		if (mFlash != null) {
			
			if ( isTorch ) {
				if ( !mFlash.isTorchOn() ) {
					if ( mFlash.torchOn() ) 
						Configuration.setWidgetFlash( true );
				} else {
					Configuration.setWidgetFlash( true );
				}
			} else {
				if ( mFlash.isTorchOn() ) {
					if ( mFlash.torchOff() ) 
						Configuration.setWidgetFlash( false );
				} else {
					Configuration.setWidgetFlash( false );
				}
				// Off releases the camera, and the next request opens a new CameraFlash.
				mFlash.release();
				mFlash = null;
			}
			
    		sendBroadcast( new Intent( Configuration.WIDGET_UPDATE ) );
		}
		
		// There is no UI, so the activity closes as soon as the request is handled.
		finish();
	}

}
