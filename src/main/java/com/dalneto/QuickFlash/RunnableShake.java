/*
 * Flashes the given TextView in random colours from a background thread until a duration in
 * milliseconds runs out or setInterrupt is called. Colour changes are posted through a Handler, so
 * the view is only touched on the Handler's thread. When the loop ends, the background goes back
 * to the configured flash colour and the static listener learns whether the run was interrupted.
 * addValue can lengthen a run that is already going.
 */
package com.dalneto.QuickFlash;

import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import java.util.Date;
import java.util.Random;

public class RunnableShake implements Runnable {
	
	protected final static String DEBUG_TAG = "*** RunnableShake ***";
	
	// TextView
	private TextView mTextScreen;
	
	// value
	private volatile int m_nValue;
	
	// Add Value
	private final int MAX_VALUE_ADD = 10; // 10회까지 추가돼도 전체 값 += m_nValue;
	private int m_nValueAddCount = 0;
	
	// interrupt
	private volatile boolean m_bIsInterrupt = false;
	
	// Handler
	private Handler mHandler = new Handler();
	
	public static OnFinishListener onFinishListener = null;
	
	/**
	 * The Handler field binds to the Looper of the thread that builds this object, so construct it
	 * on the UI thread.
	 */
	public RunnableShake(TextView v, int nValue) {
		mTextScreen = v;
		m_nValue = nValue;
	}
	
	@Override
	public void run() {
		
		long lStartTime = new Date().getTime();
		
        final Random mRnd = new Random(System.currentTimeMillis());
        
        // m_nValue is re-read on every pass, so added time takes effect at once. For example, 3000
        // plus an added 1000 stops about 4000 ms after start, give or take one 100 ms tick.
        do {
        	final int nRed = mRnd.nextInt(256);
        	final int nGreen = mRnd.nextInt(256);
        	final int nBlue = mRnd.nextInt(256);
        	
        	mHandler.post(new Runnable() {
				@Override
				public void run() {
					// The alpha is forced opaque, so red 255, green 0, blue 0 gives 0xffff0000.
					mTextScreen.setBackgroundColor(0xff000000 | (nRed << 16) | (nGreen << 8) | nBlue);
				}
			});
        	
        	try {
		        Thread.sleep(100);
	        } catch (InterruptedException e) {
		        if (QuickFlash.m_bFlagLog) e.printStackTrace();
	        }
        } while (!m_bIsInterrupt && m_nValue + lStartTime > new Date().getTime());
        
        mHandler.post(new Runnable() {
			@Override
			public void run() {
				mTextScreen.setBackgroundColor(Configuration.getScreenFlashColor());
			}
		});
		
		// Listener 호출...
		if (onFinishListener != null) onFinishListener.onFinish(m_bIsInterrupt);
        
	}
	
	public void setInterrupt() {
		m_bIsInterrupt = true;
	}
	
	/**
	 * Only the first 10 calls add time; later calls are ignored.
	 */
	public void addValue(int nValue) {
		if (m_nValueAddCount < MAX_VALUE_ADD) {
			m_nValue += nValue;
			m_nValueAddCount++;
			if (QuickFlash.m_bFlagLog) Log.i(DEBUG_TAG, "Value added : " + m_nValue + " + " + nValue + " = " + (m_nValue + nValue));
		} else {
			if (QuickFlash.m_bFlagLog) Log.i(DEBUG_TAG, "Value add canceled...");
		}
		
	}
	
	public interface OnFinishListener {
		 void onFinish(boolean bIsCancel);
	}
	
	public static void setOnFinishListener(OnFinishListener listener) {
		onFinishListener = listener;
	}
	
}
