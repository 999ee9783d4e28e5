/*
 * Checks the 1x1 home-screen widget: how it draws the stored torch state, what its button starts,
 * how WidgetService switches the torch and applies its time limit, and how the exported
 * WidgetUpdate activity switches the torch for other apps. A custom shadow passes updates by
 * provider on to the bound widget id, so the drawn views can be read back per id. Broadcasts are
 * followed by idling the main looper so receivers have run before the asserts. State is read from
 * the "WidgetFlashOn" preference, the camera flash mode and the resource ids of the drawn images.
 */
package com.dalneto.QuickFlash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.Timer;

@Config(shadows = WidgetTest.ShadowWidgetHost.class)
public class WidgetTest extends AppTestBase {

	/** The widget host's part: an update for the provider reaches each placed widget of it. */
	@Implements(AppWidgetManager.class)
	public static class ShadowWidgetHost extends ShadowAppWidgetManager {
		/**
		 * Robolectric's widget manager shadow keeps views per widget id; this override looks up
		 * every id bound to the provider and applies the views to each, so updates by provider
		 * reach WIDGET_ID.
		 */
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	private static final int WIDGET_ID = 1;

	@Before
	public void placeWidget() {
		// Widget id 1 is bound to Widget1x1Receiver before each test, so getViewFor has a widget
		// to inflate.
		shadowOf(AppWidgetManager.getInstance(mApp)).bindAppWidgetId(WIDGET_ID, new ComponentName(mApp, Widget1x1Receiver.class));
	}

	private SharedPreferences prefs() {
		return mApp.getSharedPreferences("QuickFlash", Context.MODE_PRIVATE);
	}

	private View widget() {
		return shadowOf(AppWidgetManager.getInstance(mApp)).getViewFor(WIDGET_ID);
	}

	private int drawn(int id) {
		return shadowOf(((ImageView) widget().findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private void broadcast(String action) {
		// The broadcast is only queued, so the looper is idled to let the receivers run before the
		// caller checks anything.
		mApp.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent tapWidget() {
		// Clicking the widget's button fires its pending intent, which starts WidgetService; the
		// intent it started is returned for the test to deliver.
		widget().findViewById(R.id.widget_img_flash).performClick();
		return shadowOf((Application) mApp).getNextStartedService();
	}

	@Test
	public void widgetDrawsStoredStateAndBindsTorch() {
		// With no stored state, the widget draws the raised button and the gray icon, and its
		// button asks for WIDGET_TORCH.
		broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		assertEquals(R.drawable.button_pop, drawn(R.id.widget_img_flash));
		assertEquals(R.drawable.ic_launcher_gray, drawn(R.id.widget_img_icon));
		assertEquals("com.dalneto.QuickFlash.WIDGET_TORCH", tapWidget().getAction());

		prefs().edit().putBoolean("WidgetFlashOn", true).commit();
		broadcast("com.dalneto.QuickFlash.WIDGET_UPDATE");
		assertEquals(R.drawable.button_push, drawn(R.id.widget_img_flash));
		assertEquals(R.drawable.ic_launcher, drawn(R.id.widget_img_icon));

		// Disabling the last widget clears the stored torch state.
		broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
		assertFalse(prefs().getBoolean("WidgetFlashOn", true));
	}

	@Test
	public void widgetTorchTogglesStateAndButton() {
		setFlashModes("torch", "off");
		broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		// The service is built with the tapped intent and started by hand; the start ids 1 to 5
		// each stand for one delivery.
		ServiceController<WidgetService> mService = Robolectric.buildService(WidgetService.class, tapWidget()).create();
		mService.startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("torch", cameraFlashMode());
		assertTrue(prefs().getBoolean("WidgetFlashOn", false));
		assertEquals(R.drawable.button_push, drawn(R.id.widget_img_flash));

		// The same tap a second time turns the torch off and redraws the raised button.
		mService.withIntent(tapWidget()).startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("off", cameraFlashMode());
		assertFalse(prefs().getBoolean("WidgetFlashOn", true));
		assertEquals(R.drawable.button_pop, drawn(R.id.widget_img_flash));

		// a sticky restart (null intent) and a start with no action ask for nothing
		mService.get().onStartCommand(null, 0, 3);
		mService.get().onStartCommand(new Intent(), 0, 4);
		assertFalse(prefs().getBoolean("WidgetFlashOn", true));

		// a camera without a flash: the tap opens the screen light instead
		setFlashModes();
		// The tap happens after the flash modes are cleared, so the service finds no flash and
		// starts the ScreenFlash activity instead.
		mService.withIntent(tapWidget()).startCommand(0, 5);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ScreenFlash.class.getName(), shadowOf((Application) mApp).getNextStartedActivity().getComponent().getClassName());
		assertFalse(prefs().getBoolean("WidgetFlashOn", true));
		assertEquals(R.drawable.button_pop, drawn(R.id.widget_img_flash));
		((Timer) ReflectionHelpers.getField(mService.get(), "mTimer")).cancel();
	}

	@Test(timeout = 10000)
	public void widgetTorchWarnsThenGoesOffAtTimeLimit() {
		setFlashModes("torch", "off");
		WidgetService mService = Robolectric.buildService(WidgetService.class, new Intent(WidgetService.WIDGET_TORCH))
				.create().startCommand(0, 1).get();
		// The limit is 3 * 60 * 1000 = 180000 ms; a start time 5000 ms short of it leaves about 5
		// s, so the warning reads "0 min" while the torch stays on.
		long lLimit = 3 * 60 * 1000;
		ReflectionHelpers.setField(mService, "m_lFlashTorchStartTime", new Date().getTime() - lLimit + 5000);
		settle(1200);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Time left : 0 min "));
		assertEquals("torch", cameraFlashMode());

		// A start time 1000 ms past the limit makes the next timer tick switch the torch off,
		// clear the preference and show the time-limit message.
		ReflectionHelpers.setField(mService, "m_lFlashTorchStartTime", new Date().getTime() - lLimit - 1000);
		settle(1200);
		((Timer) ReflectionHelpers.getField(mService, "mTimer")).cancel();
		assertEquals(mApp.getString(R.string.timeLimit_message), ShadowToast.getTextOfLatestToast());
		assertEquals("off", cameraFlashMode());
		assertFalse(prefs().getBoolean("WidgetFlashOn", true));
	}

	@Test
	public void widgetUpdateSwitchesTorchAndCloses() {
		setFlashModes("torch", "off");
		// WidgetUpdate as the first part of the app to run, started by another app by its component
		Configuration.mContext = null;
		Configuration.mPreferences = null;
		Intent mIntent = new Intent().setComponent(new ComponentName("com.dalneto.QuickFlash", "com.dalneto.QuickFlash.WidgetUpdate"));
		// Resolving by component checks that the manifest declares WidgetUpdate and exports it, so
		// another app can start it.
		ResolveInfo mInfo = mApp.getPackageManager().resolveActivity(mIntent, 0);
		assertEquals(WidgetUpdate.class.getName(), mInfo.activityInfo.name);
		assertTrue(mInfo.activityInfo.exported);
		WidgetUpdate mActivity = Robolectric.buildActivity(WidgetUpdate.class,
				mIntent.putExtra("extra_torchMode", true)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mActivity.isFinishing());
		assertEquals("torch", cameraFlashMode());
		assertTrue(prefs().getBoolean("WidgetFlashOn", false));
		assertEquals(R.drawable.button_push, drawn(R.id.widget_img_flash));
		// The camera object held by WidgetUpdate's flash is kept so the test can check after the
		// second launch that it was released.
		Camera mCamera = ReflectionHelpers.getField(WidgetUpdate.mFlash, "mCamera");

		// A second launch with extra_torchMode false turns the torch off and clears the stored
		// state.
		Robolectric.buildActivity(WidgetUpdate.class,
				new Intent(mApp, WidgetUpdate.class).putExtra("extra_torchMode", false)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("off", cameraFlashMode());
		assertFalse(prefs().getBoolean("WidgetFlashOn", true));
		// the camera is given back, so other apps can open it
		assertTrue(shadowOf(mCamera).isReleased());
	}
}
