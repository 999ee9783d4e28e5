package com.dalneto.QuickFlash;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class QuickFlashTest extends AppTestBase {

	private QuickFlash launch() {
		ActivityController<QuickFlash> mController = Robolectric.buildActivity(QuickFlash.class).setup();
		settle(100);
		return mController.get();
	}

	@Test
	public void launchShowsBatteryAndFlashInfo() {
		setFlashModes("torch", "off");
		QuickFlash mActivity = launch();
		TextView mBattery = mActivity.findViewById(R.id.quickFlash_text_battery);
		assertEquals(View.VISIBLE, mBattery.getVisibility());
		assertEquals("Battery: 77%", mBattery.getText().toString());
		assertEquals("Flash: Off", ((TextView) mActivity.findViewById(R.id.quickFlash_text_flash)).getText().toString());
	}
}
