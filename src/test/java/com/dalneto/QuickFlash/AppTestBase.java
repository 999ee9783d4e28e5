package com.dalneto.QuickFlash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/** Shared set-up: the app's statics start clean, and the host does what the device would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected Context mApp;

	private final List<Activity> mMainScreens = new ArrayList<Activity>();

	@Before
	public void resetApp() {
		mApp = RuntimeEnvironment.getApplication();
		Configuration.mContext = null;
		Configuration.mPreferences = null;
		QuickFlash.mAdBanner = null;
		RunnableMorseSend.onFinishListener = null;
		WidgetUpdate.mFlash = null;
		sendBattery(mApp, 77);
		((Application) mApp).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle b) { if (a instanceof QuickFlash) mMainScreens.add(a); }
			public void onActivityStarted(Activity a) { }
			public void onActivityResumed(Activity a) { }
			public void onActivityPaused(Activity a) { }
			public void onActivityStopped(Activity a) { }
			public void onActivitySaveInstanceState(Activity a, Bundle b) { }
			public void onActivityDestroyed(Activity a) { }
		});
	}

	/** A main screen that a test leaves open keeps its timer: stopped here so that it reaches no later test. */
	@After
	public void stopMainScreenTimers() {
		for (Activity a : mMainScreens) {
			Timer mTimer = ReflectionHelpers.getField(a, "mTimer");
			if (mTimer != null) mTimer.cancel();
		}
	}

	/** The sticky broadcast the system keeps for the battery level. */
	static void sendBattery(Context context, int level) {
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level));
	}

	/** Camera 0 gets these flash modes (the host's default is auto,on,off: an LED-only flash). */
	protected static void setFlashModes(String... modes) {
		Camera mCamera = Camera.open(0);
		shadowOf(mCamera.getParameters()).setSupportedFlashModes(modes);
		mCamera.release();
	}

	/** Camera 0's flash mode, as the camera holds it. */
	protected static String cameraFlashMode() {
		Camera mCamera = Camera.open(0);
		String strMode = mCamera.getParameters().getFlashMode();
		mCamera.release();
		return strMode;
	}

	/** Media for raw/pp, as the device's decoder gives it: the tone as long as the file holds. */
	static void registerTone() {
		try (AudioInputStream mTone = AudioSystem.getAudioInputStream(new File("src/main/res/raw/pp.wav"))) {
			int nMillis = (int) (mTone.getFrameLength() * 1000 / mTone.getFormat().getFrameRate());
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(nMillis, 0));
		} catch (IOException | UnsupportedAudioFileException e) {
			throw new AssertionError(e);
		}
	}

	/** The device's accelerometer; readings go to its listeners with sendSensorEventToListeners. */
	static Sensor addAccelerometer(Context context) {
		Sensor mSensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(mSensor);
		return mSensor;
	}

	/** Lets the app's threads and timers post their work, then runs it on the main looper. */
	static void settle(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
