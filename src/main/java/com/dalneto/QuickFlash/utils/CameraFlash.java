/*
 * Wraps android.hardware.Camera to light the flash LED in one of two ways, chosen once in the
 * constructor from the flash modes the camera reports. With torch support, the camera stays open
 * with a running preview and torchOn and torchOff only switch the mode. With only FLASH_MODE_ON,
 * the camera is released, ledOn reopens it and ledOff closes it. flashOn, flashOff and isFlashOn
 * dispatch on that choice, and open failures go to one static listener shared by all instances.
 */
package com.dalneto.QuickFlash.utils;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.util.Log;

public class CameraFlash {
	protected static final String DEBUG_TAG = "*** CameraFlash ***";
	
	/**
	 * These are the values of m_nFlashMode. FLASH_NONE is also the default left when the
	 * constructor throws, so flashOn then returns false.
	 */
	public static final int FLASH_NONE = 0;
	public static final int FLASH_TORCH = 1;
	public static final int FLASH_ON = 2;
	
	private Camera 		mCamera;
	private boolean 	m_bIsFlashSupport;
	private int			m_nFlashMode;
	private boolean		m_bFlagLog = false;
	private boolean 	m_bIsTorchOn = false;
	private boolean 	m_bIsLedOn = false;
	
	public static interface OnCameraOpenFailedListener {
		public void onCameraOpenFailed();
	}
	
	public static OnCameraOpenFailedListener onCameraOpenFailedListener = null;
	
	public CameraFlash(Context context) {
		try {
			mCamera = Camera.open();
			
			if (isFlashModeFound(null, Parameters.FLASH_MODE_TORCH)) {
				m_nFlashMode = FLASH_TORCH;
				m_bIsFlashSupport = true;
				
				// The camera is kept open with its preview running, so torchOn and torchOff only
				// change parameters until release.
				mCamera.startPreview();
			} else if (isFlashModeFound(null, Parameters.FLASH_MODE_ON)) {
				m_nFlashMode = FLASH_ON;
				m_bIsFlashSupport = true;
				
				// Only the mode is remembered; ledOn opens the camera again when it is needed.
				mCamera.release();
				mCamera = null;
			} else {
				m_nFlashMode = FLASH_NONE;
				m_bIsFlashSupport = false;
				
				mCamera.release();
				mCamera = null;
			}
		} catch (Exception ex) {
			if (onCameraOpenFailedListener != null)
				onCameraOpenFailedListener.onCameraOpenFailed();
		}
	}
	
	/**
	 * Returns an empty string when no camera is open, which ledOff then compares against
	 * FLASH_MODE_OFF.
	 */
	public String getFlashMode() {
		String s = "";
		if ( mCamera != null ) {
			Parameters params = mCamera.getParameters();
			s = params.getFlashMode();
		}
		
		return s;
		
	}
	
	/**
	 * Applies the mode only after checking that it is listed as supported; returns false when it
	 * is unsupported or no camera is open.
	 */
	public boolean setFlashMode(String strMode) {
		if (mCamera != null) {
			Parameters params = mCamera.getParameters();
			
			if ( isFlashModeFound(params, strMode) ) {
				params.setFlashMode(strMode);
				mCamera.setParameters(params);
				return true;
			} else {
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * A null p means the current camera parameters are read, and no camera gives false. A null
	 * list from getSupportedFlashModes throws inside the loops and is caught, which also gives
	 * false.
	 */
	public boolean isFlashModeFound(Parameters p, String strMode) {
		try {
			Parameters params = p;
			
			if (params == null) {
				if ( mCamera == null) {
					return false;
				}
				
				params = mCamera.getParameters();
			}
			
			if (params == null)
				return false;
			
			if (m_bFlagLog) {
				for(String s : params.getSupportedFlashModes()) {
					Log.i(DEBUG_TAG, "Support Flash mode : " + s);
					
					if (s.equals(strMode)) 
						Log.i(DEBUG_TAG, "Match Flash mode : " + s );
				}
			}
			
			for(String s : params.getSupportedFlashModes()) {
				if (s.equals(strMode))
					return true;
			}
		} catch ( NullPointerException ex ) {
			if (m_bFlagLog)
				ex.printStackTrace();
		}
		
		return false;
	}
	
	public void release() {
		if (mCamera != null) {
			try {
				mCamera.stopPreview();
			} catch ( RuntimeException ex ) {
				if (m_bFlagLog)
					ex.printStackTrace();
			}
			
			mCamera.release();
			mCamera = null;
		}
	}
	
	public boolean torchOn() {
		m_bIsTorchOn = setFlashMode(Parameters.FLASH_MODE_TORCH);
		
		return m_bIsTorchOn;
	}
	
	/**
	 * Tries FLASH_MODE_OFF, then falls back to FLASH_MODE_AUTO. Returns true at once when the
	 * torch is already recorded as off, and false only when both modes are refused.
	 */
	public boolean torchOff() {
		if ( m_bIsTorchOn ) {
			if ( setFlashMode(Parameters.FLASH_MODE_OFF) || setFlashMode(Parameters.FLASH_MODE_AUTO))
				m_bIsTorchOn = false;
			else
				return false;
		}
		
		return true;
	}
	
	public boolean isTorchOn() {
		return m_bIsTorchOn;
	}
	
	/**
	 * Opens the camera only if none is held, sets FLASH_MODE_ON, starts an autofocus with an empty
	 * callback, then asks for FLASH_MODE_OFF. Returns true once these calls finish, with
	 * m_bIsLedOn recording whether OFF was accepted. Returns false when a camera was already held
	 * or a call threw.
	 */
	public boolean ledOn() {
		if (mCamera == null) {
			try {
				mCamera = Camera.open();
				
				mCamera.startPreview();
				
				setFlashMode(Parameters.FLASH_MODE_ON);
				
				mCamera.autoFocus(new AutoFocusCallback() {
					
					@Override
					public void onAutoFocus(boolean success, Camera camera) {
					}
				});
				
	
				if (setFlashMode(Parameters.FLASH_MODE_OFF)) {
					m_bIsLedOn = true;
				} else {
					m_bIsLedOn = false;
				}
				
				return true;
			} catch ( Exception ex ){
				// A camera that opened before the failure is released, so a later ledOn can retry.
				if (mCamera != null) {
					mCamera.release();
					mCamera = null;
				}
				if (onCameraOpenFailedListener != null)
					onCameraOpenFailedListener.onCameraOpenFailed();
				
				return false;
			}
		}
		
		return false;
	}
	
	public boolean ledOff() {
		
		if (m_bFlagLog)
			Log.i(DEBUG_TAG, "m_bIsLedOn : " + m_bIsLedOn
								+ ", getFlashMode : " + getFlashMode());
		
		// The camera is released only when its mode reads off; the LED flag is cleared either way.
		if ( m_bIsLedOn ) {
			if (mCamera != null) {
				if ( getFlashMode().equals(Parameters.FLASH_MODE_OFF) ) {
					mCamera.stopPreview();
					mCamera.release();
					mCamera = null;
				}
			}
			
			m_bIsLedOn = false;
		}
		
		return true;
	}
	
	public boolean isLedOn() {
		return m_bIsLedOn;
	}	
	
	public boolean flashOn() {
		boolean bReturn = false;
		
		switch (m_nFlashMode) {
		case FLASH_TORCH:
			bReturn = torchOn();
			break;
		case FLASH_ON:
			bReturn = ledOn();
			break;
		default:
			break;
		}
		
		return bReturn;
	}
	
	public boolean flashOff() {
		boolean bReturn = false;
		
		switch (m_nFlashMode) {
		case FLASH_TORCH:
			bReturn = torchOff();
			break;
		case FLASH_ON:
			bReturn = ledOff();
			break;
		default:
			break;
		}
		
		
		return bReturn;
	}
	
	public boolean isFlashOn() {
		boolean bReturn = false;
		
		switch (m_nFlashMode) {
		case FLASH_TORCH:
			bReturn = isTorchOn();
			break;
		case FLASH_ON:
			bReturn = isLedOn();
			break;
		default:
			break;
		}		
		
		return bReturn;
	}
	
	public boolean isFlashSupport() {
		return m_bIsFlashSupport;
	}
	
	public int isFlashMode() {
		return m_nFlashMode;
	}
	
	public static void setOnCameraOpenFailedListener(OnCameraOpenFailedListener listener) {
		onCameraOpenFailedListener = listener;
	}
}
