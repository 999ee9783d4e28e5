/*
 * Checks the plain screen light: dragging one finger sets window brightness, a two-finger pinch
 * walks the background colour through channels saved in the "QuickFlash" preferences, a shake
 * flashes colours, and the finish button and the back key close with RESULT_OK. Gestures are built
 * as raw MotionEvents and dispatched to the activity, and results are read back from the window
 * attributes, the background ColorDrawable and the preferences. Static fields of ScreenFlash are
 * cleared before each test, and the controller of the last opened activity is torn down after it.
 */
package com.dalneto.QuickFlash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

public class ScreenFlashTest extends AppTestBase {

	private ActivityController<ScreenFlash> mController;

	@Before
	public void resetScreen() {
		// Statics survive from one activity to the next in the same JVM, so a thread or runnable
		// from an earlier test would otherwise be reused here.
		for (String f : new String[] {"mContext", "mThread", "mThreadShake", "mRunMorseSend", "mRunShake"})
			ReflectionHelpers.setStaticField(ScreenFlash.class, f, null);
	}

	@After
	public void closeScreen() {
		if (mController != null) mController.pause().stop().destroy();
	}

	/**
	 * The controller is kept in a field so that closeScreen can pause, stop and destroy the
	 * activity even when an assertion fails.
	 */
	private ScreenFlash open() {
		mController = Robolectric.buildActivity(ScreenFlash.class).setup();
		return mController.get();
	}

	private SharedPreferences prefs() {
		return mApp.getSharedPreferences("QuickFlash", Context.MODE_PRIVATE);
	}

	private static float brightness(Activity a) {
		return a.getWindow().getAttributes().screenBrightness;
	}

	/**
	 * The cast holds only while the character view's background is a ColorDrawable; any other
	 * drawable would throw ClassCastException.
	 */
	private static int colour(Activity a) {
		return ((ColorDrawable) a.findViewById(R.id.screenFlash_text_char).getBackground()).getColor();
	}

	/** One touch event with a finger at each (x, y) pair. */
	private static void touch(Activity a, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			p[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
		}
		// The down time and event time are both 0, meta and button state are 0 and the precisions
		// are 1; pointer ids run from 0, so in a two-finger event the second finger has id 1.
		MotionEvent e = MotionEvent.obtain(0, 0, action, n, p, c, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		a.dispatchTouchEvent(e);
		e.recycle();
	}

	/** One finger drags from y=200 by dy (down is positive). */
	private static void drag(Activity a, float dy) {
		touch(a, MotionEvent.ACTION_DOWN, 160, 200);
		// A first move at the start point comes before the move to the end, so the whole dy
		// arrives in one move event.
		touch(a, MotionEvent.ACTION_MOVE, 160, 200);
		touch(a, MotionEvent.ACTION_MOVE, 160, 200 + dy);
		touch(a, MotionEvent.ACTION_UP, 160, 200 + dy);
	}

	/** Two fingers, the first spacing is the start, each later one a move. */
	private static void pinch(Activity a, float... spacings) {
		touch(a, MotionEvent.ACTION_DOWN, 10, 100);
		// The pointer index is shifted into the action, so this is the second finger (index 1)
		// going down at the first spacing.
		touch(a, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 100, 10 + spacings[0], 100);
		// The loop starts from the first spacing, so the first move repeats the start distance
		// before any change.
		for (float s : spacings)
			touch(a, MotionEvent.ACTION_MOVE, 10, 100, 10 + s, 100);
		float s = spacings[spacings.length - 1];
		touch(a, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 100, 10 + s, 100);
		touch(a, MotionEvent.ACTION_UP, 10, 100);
	}

	@Test
	public void lightDragPinchAndClose() {
		ScreenFlash mActivity = open();
		assertEquals(1f, brightness(mActivity), 0.001f);
		assertEquals(0xffffffff, colour(mActivity));

		// As the later asserts show, a 47-pixel drag down lowers brightness by one step of 0.1,
		// from 1 to 0.9.
		drag(mActivity, 47);
		assertEquals(0.9f, brightness(mActivity), 0.001f);

		// The fingers close from 200 to 160 pixels apart; the test expects the colour and the
		// channel to be stored as well as drawn.
		pinch(mActivity, 200, 180, 160);
		assertEquals(0xffffebff, colour(mActivity));
		assertEquals(0xffffebff, prefs().getInt("ScreenFlashColor", 0));
		assertEquals(4, prefs().getInt("ScreenFlashChannel", 0));

		mActivity.findViewById(R.id.screenFlash_img_finish).performClick();
		assertTrue(mActivity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());

		// A second activity is opened to check that the back key, sent as a down and up pair,
		// closes the screen the same way as the finish button.
		ScreenFlash mSecond = Robolectric.buildActivity(ScreenFlash.class).setup().get();
		mSecond.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mSecond.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(mSecond.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(mSecond).getResultCode());
	}

	@Test(timeout = 10000)
	public void shakeFlashesColoursThenRestores() {
		Sensor mSensor = addAccelerometer(mApp);
		ScreenFlash mActivity = open();
		SensorManager mManager = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(mManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(mSensor, new float[] {0, 0, 9.8f}).build());
		settle(200);
		// Shake reads the real clock: a change of 30 in about 200 ms is a speed near 1500, some 750 ms of colours
		shadowOf(mManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(mSensor, new float[] {15, 15, 9.8f}).build());
		settle(300);
		assertNotEquals(0xffffffff, colour(mActivity));
		settle(900);
		assertEquals(0xffffffff, colour(mActivity));

		ImageView mPhone = mActivity.findViewById(R.id.screenFlash_img_phone);
		// Each click flips the "ScreenColorShake" preference, swaps the icon and registers or
		// unregisters the sensor listener; shake starts on, so the first click turns it off.
		mPhone.performClick();
		assertFalse(prefs().getBoolean("ScreenColorShake", true));
		assertEquals(R.drawable.icon_phone, shadowOf(mPhone.getDrawable()).getCreatedFromResId());
		assertTrue(shadowOf(mManager).getListeners().isEmpty());
		mPhone.performClick();
		assertTrue(prefs().getBoolean("ScreenColorShake", false));
		assertEquals(R.drawable.icon_phone_shake, shadowOf(mPhone.getDrawable()).getCreatedFromResId());
		assertEquals(1, shadowOf(mManager).getListeners().size());
	}

	@Test
	public void brightnessStaysWithinBounds() {
		ScreenFlash mActivity = open();
		// A 2000-pixel drag stops at the 0.1 floor; 94 pixels up then adds two 0.1 steps to reach
		// 0.3, and a 2000-pixel drag up stops at 1.
		drag(mActivity, 2000);
		assertEquals(0.1f, brightness(mActivity), 0.001f);
		drag(mActivity, -94);
		assertEquals(0.3f, brightness(mActivity), 0.001f);
		drag(mActivity, -2000);
		assertEquals(1f, brightness(mActivity), 0.001f);
	}

	/** One pinch step of the given size (positive: fingers closer); returns colour and channel stored. */
	private String step(Activity a, int size) {
		// Closer pinches go from 300 to 300 - size; apart pinches go from 0 to -size, so step(a,
		// -10) pinches from 0 to 10.
		if (size > 0) pinch(a, 300, 300 - size);
		else pinch(a, 0, -size);
		return String.format("%08x/%d", prefs().getInt("ScreenFlashColor", 0), prefs().getInt("ScreenFlashChannel", 0));
	}

	@Test
	public void pinchWalksColourChannelsWithinBounds() {
		// The colour and channel are stored before the activity opens, so they are read at
		// start-up; commit writes at once rather than in the background.
		prefs().edit().putInt("ScreenFlashColor", 0xffff0000).putInt("ScreenFlashChannel", 1).commit();
		ScreenFlash mActivity = open();
		assertEquals(0xffff0000, colour(mActivity));
		// closer: channel 1 raises green, then lowers red, then passes to channel 2
		assertEquals("ffffc800/1", step(mActivity, 200));
		assertEquals("ffffff00/1", step(mActivity, 200));
		assertEquals("ff00ff00/1", step(mActivity, 300));
		// A small step at the end of the channel's range keeps the colour and moves on to the next
		// channel.
		assertEquals("ff00ff00/2", step(mActivity, 10));
		assertEquals("ff00ffff/2", step(mActivity, 300));
		// apart: the walk goes back
		assertEquals("ff00ff00/2", step(mActivity, -300));
		assertEquals("ff00ff00/1", step(mActivity, -10));
		assertEquals("ffffff00/1", step(mActivity, -300));
		assertEquals("ffff0000/1", step(mActivity, -300));
		// Moving apart from channel 1 wraps to channel 4, then steps down to 3, as the stored
		// channel shows.
		assertEquals("ffff0000/4", step(mActivity, -10));
		assertEquals("ffff00ff/4", step(mActivity, -300));
		assertEquals("ffffffff/4", step(mActivity, -300));
		assertEquals("ffffffff/3", step(mActivity, -10));
		assertEquals("ffff00ff/3", step(mActivity, -300));
		assertEquals(0xffff00ff, colour(mActivity));
	}
}
