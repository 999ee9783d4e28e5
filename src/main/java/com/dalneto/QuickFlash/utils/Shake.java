/*
 * Detects shakes from accelerometer events, registered by start and removed by stop. Readings are
 * sampled at most once per m_nShakeTime ms. Each sample compares the summed x, y and z against the
 * previous sample and reports a speed to the static listener when it exceeds m_nThreshold.
 */
package com.dalneto.QuickFlash.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class Shake implements SensorEventListener {
	protected static final String DEBUG_TAG = "*** Shake ***";

	private SensorManager	mSensorManager;
	private Sensor			mAccelerometerSensor;

	private float	m_fLastX = 0, m_fLastY = 0, m_fLastZ = 0;
	private double	m_dSpeed;

	/**
	 * Events arriving sooner than this many ms after the last sample are dropped.
	 */
	private int	m_nShakeTime = SHAKE_TIME_MIN;			// Reading time
	private int	m_nThreshold = SHAKE_THRESHOLD;				// Gap of value

	protected static final int SHAKE_TIME_MIN = 100;		// 0.1 seconds. Min time of a shake read.
	protected static final int SHAKE_THRESHOLD = 800;

	private static final int DATA_X = SensorManager.DATA_X;
	private static final int DATA_Y = SensorManager.DATA_Y;
	private static final int DATA_Z = SensorManager.DATA_Z;

	private long				m_lLastTime;

	public static interface OnShakeListener {
		public void onShake(double speed);
	}

	public static OnShakeListener onShakeListener = null;

	public Shake( Context context ) {
		mSensorManager = (SensorManager) context.getSystemService( Context.SENSOR_SERVICE );
		mAccelerometerSensor = mSensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER );
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if ( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ) {
			long lCurrentTime = System.currentTimeMillis ();
			long lGapOfTime = lCurrentTime - m_lLastTime;

			if (lGapOfTime > m_nShakeTime) {
				m_lLastTime = lCurrentTime;

				float x = event.values[DATA_X];
				float y = event.values[DATA_Y];
				float z = event.values[DATA_Z];

				// This is the change in the axis sum per ms, scaled by 10000: a sum moving by 10
				// over 110 ms gives about 909, above the default 800. The first event measures its
				// gap from time zero against zeroed values, so the speed is tiny and it only
				// records readings.
				m_dSpeed = Math.abs(x + y + z - m_fLastX - m_fLastY - m_fLastZ) / lGapOfTime * 10000;

				if ( m_dSpeed > m_nThreshold) 
					if ( onShakeListener != null )
						onShakeListener.onShake( m_dSpeed );


				m_fLastX = event.values[DATA_X];
				m_fLastY = event.values[DATA_Y];
				m_fLastZ = event.values[DATA_Z];
			}
		}
	}

	public void start() {
		// Without an accelerometer, start registers nothing and no shakes are ever reported.
		if (mAccelerometerSensor != null)
			mSensorManager.registerListener(this, mAccelerometerSensor,SensorManager.SENSOR_DELAY_GAME);
	}

	public void stop() {
		if (mSensorManager != null)
			mSensorManager.unregisterListener(this);
	}

	public int getShakeTime() {
		return m_nShakeTime;
	}

	public void setShakeTime( int nTime ) {
		m_nShakeTime = nTime;
	}

	public void setThreshold( int nThreshold ) {
		m_nThreshold = nThreshold;
	}

	public int getThreshold() {
		return m_nThreshold;
	}

	public static void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}
}
