/*
 * Checks the Morse mode of the screen light, driven by intent extras. One test presses back during
 * the dimmed start and expects the activity to finish with RESULT_OK. The other lets a two-letter
 * text play out and expects the dim start, then full brightness, each letter shown in order, all
 * text set on the main thread, and the activity closing by itself. ScreenFlash keeps static fields
 * that outlive one activity, so they are cleared before every test.
 */
package com.dalneto.QuickFlash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class ScreenFlashMorseTest extends AppTestBase {

	/**
	 * Static fields belong to the class, not the activity, so a thread or context left by an
	 * earlier test in the same JVM would otherwise leak into this one.
	 */
	@Before
	public void resetScreen() {
		for (String strField : new String[] { "mContext", "mThread", "mRunMorseSend" })
			ReflectionHelpers.setStaticField(ScreenFlash.class, strField, null);
	}

	@Test
	public void backDuringTheDimStartClosesWithoutSending() {
		Intent mIntent = new Intent(mApp, ScreenFlash.class).putExtra("extra_morseMode", true)
				.putExtra("extra_morseChars", "SOS");
		ActivityController<ScreenFlash> mController = Robolectric.buildActivity(ScreenFlash.class, mIntent).setup();
		// Back comes while the screen is still dim, before the 1000 ms start has passed on the
		// paused main looper.
		mController.get().onBackPressed();
		mController.pause().stop().destroy();
		// The looper is run past the dim start after destroy, so any step posted for that moment
		// still runs and cannot undo the finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(mController.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(mController.get()).getResultCode());
	}

	/**
	 * The timeout bounds the while loop below, which would spin forever if the activity never
	 * finished.
	 */
	@Test(timeout = 10000)
	public void morseModeStartsDimThenBlinksTheTextAndClosesItself() {
		registerTone();
		Intent mIntent = new Intent(mApp, ScreenFlash.class).putExtra("extra_morseMode", true)
				.putExtra("extra_morseSpeed", 1).putExtra("extra_morseChars", "TE")
				.putExtra("extra_morsePosition", -1).putExtra("extra_morseSound", true);
		ActivityController<ScreenFlash> mController = Robolectric.buildActivity(ScreenFlash.class, mIntent).setup();
		ScreenFlash mActivity = mController.get();
		final TextView mText = mActivity.findViewById(R.id.screenFlash_text_char);
		final StringBuilder mSeen = new StringBuilder();
		// the letter is set where a device allows it: on the main thread
		final Set<Thread> mSetters = Collections.synchronizedSet(new HashSet<Thread>());
		mText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { mSetters.add(Thread.currentThread()); }
			public void afterTextChanged(Editable s) { }
		});
		// Before the clock moves, the window is dimmed to 0.1 and the letter hidden; after 1000 ms
		// of looper time the brightness is 1.
		assertEquals(0.1f, mActivity.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals(View.INVISIBLE, mText.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(1f, mActivity.getWindow().getAttributes().screenBrightness, 0.001f);
		while (!mActivity.isFinishing()) {
			// The clock moves on as the thread runs, as on the device: the tone's position follows it.
			settle(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
			// A letter is recorded only when it is visible and differs from the last one recorded,
			// so "TE" yields "TE" once each; a text with the same letter twice in a row would be
			// recorded once.
			if (mText.getVisibility() == View.VISIBLE && (mSeen.length() == 0
					|| mSeen.charAt(mSeen.length() - 1) != mText.getText().charAt(0)))
				mSeen.append(mText.getText());
		}
		assertEquals("TE", mSeen.toString());
		assertEquals(Collections.singleton(Looper.getMainLooper().getThread()), mSetters);
		mController.pause().stop().destroy();
	}
}
