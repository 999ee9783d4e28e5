/*
 * Drives the main QuickFlash screen under Robolectric. Covered are the battery and flash lines,
 * the torch toggle and its fallback to ScreenFlash, the time limit, the flash-target radios, the
 * start-up option, the urgent Morse text and its editor, the menu, update notes, back handling and
 * the ad banner. launch lets 100 ms of real time pass and runs the looper. Tests use settle when
 * the app's threads need real time and idleFor when only the looper's clock must move.
 */
package com.dalneto.QuickFlash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class QuickFlashTest extends AppTestBase {

	private ActivityController<QuickFlash> mController;

	private QuickFlash launch() {
		mController = Robolectric.buildActivity(QuickFlash.class).setup();
		settle(100);
		return mController.get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Items are matched by title, so menu order does not matter; any item with that title gets
	 * clicked.
	 */
	private static void clickMenu(Activity a, int titleId) {
		RoboMenu mMenu = new RoboMenu(a);
		a.onPrepareOptionsMenu(mMenu);
		String strTitle = a.getString(titleId);
		for (int i = 0; i < mMenu.size(); i++) {
			MenuItem mItem = mMenu.getItem(i);
			if (strTitle.equals(mItem.getTitle().toString())) ((RoboMenuItem) mItem).click();
		}
	}

	/** The dialog's button sends its click through the main looper. */
	static void clickOk(AlertDialog dialog) {
		// performClick posts the click, and idle runs it.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void launchShowsBatteryAndFlashInfo() {
		setFlashModes("torch", "off");
		QuickFlash mActivity = launch();
		TextView mBattery = mActivity.findViewById(R.id.quickFlash_text_battery);
		assertEquals(View.VISIBLE, mBattery.getVisibility());
		// 77 is the level that resetApp sent as a sticky broadcast.
		assertEquals("Battery: 77%", mBattery.getText().toString());
		assertEquals("Flash: Off", text(mActivity, R.id.quickFlash_text_flash));

		// a closed screen's timer stops with it
		mController.pause().stop().destroy();
		// Once the screen is destroyed, a new level and 1.5 s of waiting must leave the line as it
		// was.
		sendBattery(mApp, 50);
		settle(1500);
		assertEquals("Battery: 77%", mBattery.getText().toString());
	}

	@Test
	public void toggleLightsTheTorchAndPutsItOut() {
		setFlashModes("torch", "off");
		QuickFlash mActivity = launch();
		ToggleButton mToggle = mActivity.findViewById(R.id.quickFlash_toggle_on);
		mToggle.performClick();
		settle(200);
		assertEquals("torch", cameraFlashMode());
		assertEquals("Flash: Torch", text(mActivity, R.id.quickFlash_text_flash));
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.quickFlash_img_iconOnOff).getVisibility());
		// While the torch is lit, the display radio is disabled.
		assertFalse(mActivity.findViewById(R.id.quickFlash_radio_display).isEnabled());

		mToggle.performClick();
		settle(50);
		assertEquals("off", cameraFlashMode());
		assertEquals("Flash: Off", text(mActivity, R.id.quickFlash_text_flash));
		assertEquals(View.GONE, mActivity.findViewById(R.id.quickFlash_img_iconOnOff).getVisibility());
	}

	@Test
	public void ledOnlyFlashLightsInLedMode() {
		// With no setFlashModes call, camera 0 keeps the host's auto,on,off modes, and the line is
		// expected to read "Flash: On".
		QuickFlash mActivity = launch();
		((ToggleButton) mActivity.findViewById(R.id.quickFlash_toggle_on)).performClick();
		settle(200);
		assertEquals("Flash: On", text(mActivity, R.id.quickFlash_text_flash));
	}

	@Test
	public void flashThatCannotBeLitOpensTheScreenLight() {
		setFlashModes("torch", "off");
		QuickFlash mActivity = launch();
		// Only after launch is "torch" taken away, so when the toggle tries to light the flash,
		// the screen light is opened instead.
		setFlashModes("off");
		((ToggleButton) mActivity.findViewById(R.id.quickFlash_toggle_on)).performClick();
		settle(200);
		Intent mStarted = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(ScreenFlash.class.getName(), mStarted.getComponent().getClassName());
	}

	@Test(timeout = 20000)
	public void timeLimitShowsTheTimeLeftThenPutsTheLightOut() {
		setFlashModes("torch", "off");
		QuickFlash mActivity = launch();
		((ToggleButton) mActivity.findViewById(R.id.quickFlash_toggle_on)).performClick();
		settle(200);
		// The limit in minutes turned into milliseconds; with the default of 3 that is 180000.
		long lLimit = Configuration.getFlashTimeLimit() * 60 * 1000L;
		// Worked number: the start is moved back to limit minus 30 s, so 30 s remain; after about
		// 1.2 s the text reads roughly 0 min 28 s, which starts with "0 min 2".
		ReflectionHelpers.setField(mActivity, "m_lFlashTorchStartTime", System.currentTimeMillis() - lLimit + 30000);
		settle(1200);
		TextView mTimer = mActivity.findViewById(R.id.quickFlash_text_timer);
		assertEquals(View.VISIBLE, mTimer.getVisibility());
		assertTrue(mTimer.getText().toString(), mTimer.getText().toString().startsWith("Time left: 0 min 2"));

		// Now the start lies 1 s past the limit, so the next tick puts the light out and shows the
		// time-limit toast.
		ReflectionHelpers.setField(mActivity, "m_lFlashTorchStartTime", System.currentTimeMillis() - lLimit - 1000);
		settle(1200);
		assertFalse(((ToggleButton) mActivity.findViewById(R.id.quickFlash_toggle_on)).isChecked());
		assertEquals("off", cameraFlashMode());
		assertEquals(mActivity.getString(R.string.timeLimit_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void displayTargetOpensTheScreenLightAndItsResultPutsTheToggleOff() {
		setFlashModes("torch", "off");
		QuickFlash mActivity = launch();
		((TextView) mActivity.findViewById(R.id.quickFlash_text_radioDisplay)).performClick();
		assertEquals(2, Configuration.getFlashTarget());
		ToggleButton mToggle = mActivity.findViewById(R.id.quickFlash_toggle_on);
		mToggle.performClick();
		Intent mStarted = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(ScreenFlash.class.getName(), mStarted.getComponent().getClassName());
		// Returning a result from ScreenFlash puts the toggle off and enables the flash radio
		// again.
		shadowOf(mActivity).receiveResult(mStarted, Activity.RESULT_OK, mStarted);
		assertFalse(mToggle.isChecked());
		assertTrue(mActivity.findViewById(R.id.quickFlash_radio_flash).isEnabled());
	}

	@Test
	public void radiosAndLabelsStoreTheTarget() {
		setFlashModes("torch", "off");
		QuickFlash mActivity = launch();
		RadioButton mFlash = mActivity.findViewById(R.id.quickFlash_radio_flash);
		RadioButton mDisplay = mActivity.findViewById(R.id.quickFlash_radio_display);
		mDisplay.performClick();
		assertEquals(2, Configuration.getFlashTarget());
		assertFalse(mFlash.isChecked());
		((TextView) mActivity.findViewById(R.id.quickFlash_text_radioFlash)).performClick();
		assertEquals(1, Configuration.getFlashTarget());
		assertTrue(mFlash.isChecked());
		assertFalse(mDisplay.isChecked());
	}

	@Test
	public void deviceWithoutFlashGetsTheDisplayTarget() {
		// A camera with only "off" counts as having no flash, so the target is forced to 2.
		setFlashModes("off");
		QuickFlash mActivity = launch();
		assertEquals(2, Configuration.getFlashTarget());
		assertFalse(mActivity.findViewById(R.id.quickFlash_radio_flash).isEnabled());
		assertTrue(((RadioButton) mActivity.findViewById(R.id.quickFlash_radio_display)).isChecked());
		assertEquals("Flash: None", text(mActivity, R.id.quickFlash_text_flash));
	}

	@Test
	public void startUpOptionTurnsTheLightOnAtTheNextLaunch() {
		setFlashModes("torch", "off");
		QuickFlash mActivity = launch();
		mActivity.findViewById(R.id.quickFlash_chk_startUp).performClick();
		assertTrue(Configuration.isStartUp());
		mController.pause().stop().destroy();

		// A second launch with the start-up option stored lights the torch by itself.
		QuickFlash mNext = launch();
		settle(200);
		assertTrue(((ToggleButton) mNext.findViewById(R.id.quickFlash_toggle_on)).isChecked());
		assertEquals("torch", cameraFlashMode());
	}

	@Test
	public void batteryLineFollowsTheBroadcastAndHidesWhenTurnedOff() {
		QuickFlash mActivity = launch();
		sendBattery(mActivity, 42);
		// A little over a second of real time gives the screen's timer the chance to read the new
		// level.
		settle(1100);
		assertEquals("Battery: 42%", text(mActivity, R.id.quickFlash_text_battery));
		Configuration.setBatteryStatusShow(false);
		settle(1100);
		assertEquals(View.GONE, mActivity.findViewById(R.id.quickFlash_text_battery).getVisibility());
	}

	@Test(timeout = 20000)
	public void urgentTextSendsWithTheTorchUntilTappedAgain() {
		setFlashModes("torch", "off");
		QuickFlash mActivity = launch();
		TextView mUrgent = mActivity.findViewById(R.id.quickFlash_text_morseCode);
		// "SOS" is the urgent text when nothing has been stored.
		assertEquals("SOS", mUrgent.getText().toString());
		mUrgent.performClick();
		// The looper clock is moved past the start delay; the loop then waits up to about 2 s of
		// real time for the torch. The toggle stays disabled during the send.
		idleFor(500);
		assertFalse(mActivity.findViewById(R.id.quickFlash_toggle_on).isEnabled());
		boolean bLit = false;
		for (int i = 0; i < 100 && !bLit; i++) {
			settle(20);
			bLit = "torch".equals(cameraFlashMode());
		}
		assertTrue(bLit);

		mUrgent.performClick();
		// The second tap stops the send; the loop waits up to about 5 s for the stop toast.
		for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) settle(50);
		assertEquals(mActivity.getString(R.string.morseCode_message_flashStopSuccess), ShadowToast.getTextOfLatestToast());
		assertTrue(mActivity.findViewById(R.id.quickFlash_toggle_on).isEnabled());
		assertEquals("off", cameraFlashMode());
	}

	@Test
	public void urgentTextWithLedOnlyFlashOpensTheScreenLightInMorseMode() {
		QuickFlash mActivity = launch();
		mActivity.findViewById(R.id.quickFlash_text_morseCode).performClick();
		Intent mStarted = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(ScreenFlash.class.getName(), mStarted.getComponent().getClassName());
		assertTrue(mStarted.getBooleanExtra("extra_morseMode", false));
		assertEquals("SOS", mStarted.getStringExtra("extra_morseChars"));
		// With the LED-only default, the urgent text goes to the screen light in Morse mode, and
		// the stored target becomes 2.
		assertEquals(2, Configuration.getFlashTarget());
	}

	@Test
	public void longPressEditsTheUrgentCodeWithCommonCodes() {
		QuickFlash mActivity = launch();
		TextView mUrgent = mActivity.findViewById(R.id.quickFlash_text_morseCode);
		mUrgent.performLongClick();
		AlertDialog mDialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText mEdit = mDialog.findViewById(R.id.dialog_morseCode_text_chars);
		mEdit.setText("help me");
		mDialog.findViewById(R.id.dialog_morseCode_btn_cw).performClick();
		ShadowAlertDialog mCW = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("CQ", ((CWData) mCW.getAdapter().getItem(1)).getCode());
		mCW.clickOnItem(1);
		assertEquals("help me CQ ", mEdit.getText().toString());
		clickOk(mDialog);
		// The stored text is in upper case with the trailing space trimmed, as
		// MorseCodeEng.filterString gives it.
		assertEquals("HELP ME CQ", Configuration.getUrgentMorseCode());
		assertEquals("HELP ME CQ", mUrgent.getText().toString());

		mUrgent.performLongClick();
		mDialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) mDialog.findViewById(R.id.dialog_morseCode_text_chars)).setText("#%");
		// Text with nothing sendable shows a toast and keeps the code stored before.
		clickOk(mDialog);
		assertEquals(mActivity.getString(R.string.dlgMorseCode_message_notString), ShadowToast.getTextOfLatestToast());
		assertEquals("HELP ME CQ", Configuration.getUrgentMorseCode());
	}

	@Test
	public void menuOpensMorseCodeOptionsAndAbout() {
		QuickFlash mActivity = launch();
		clickMenu(mActivity, R.string.menu_morseCode);
		assertEquals(MorseCode.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
		clickMenu(mActivity, R.string.menu_option);
		assertEquals(Options.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
		clickMenu(mActivity, R.string.menu_about);
		// The about dialog's view is a ScrollView whose first child is the TextView with the text.
		ScrollView mView = (ScrollView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		String strAbout = ((TextView) mView.getChildAt(0)).getText().toString();
		assertTrue(strAbout, strAbout.startsWith("QuickFlash\n\nVersion 1.0.0"));
		assertTrue(strAbout, strAbout.endsWith(Configuration.getRawTextFile(R.raw.update_en)));
	}

	@Test
	public void updateNotesShowOnceAfterAVersionChange() {
		QuickFlash mActivity = launch();
		// The update-notes dialog is posted after launch, so the looper clock is moved on first.
		idleFor(1500);
		ShadowAlertDialog mDialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(mActivity.getString(R.string.dlgUpdateCheck_title), mDialog.getTitle().toString());
		assertEquals(Configuration.getRawTextFile(R.raw.update_en), mDialog.getMessage().toString());
		clickOk(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(Configuration.isUpdateCheck());

		// Clears the record of shown dialogs, so the null check below can only see a dialog from
		// the second launch.
		ShadowAlertDialog.reset();
		launch();
		idleFor(1500);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void backAsksFirstWithTheQuitCheck() {
		// setContext comes first because resetApp cleared Configuration's context.
		Configuration.setContext(mApp);
		Configuration.setQuitChecked(true);
		QuickFlash mActivity = launch();
		mActivity.onBackPressed();
		assertFalse(mActivity.isFinishing());
		clickOk(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(mActivity.isFinishing());
	}

	@Test(timeout = 20000)
	public void backStopsARunningSendBeforeClosing() {
		setFlashModes("torch", "off");
		QuickFlash mActivity = launch();
		mActivity.findViewById(R.id.quickFlash_text_morseCode).performClick();
		idleFor(500);
		settle(200);
		// Back during a send does not close the screen at once; the screen finishes after the send
		// has stopped, within about 5 s.
		mActivity.onBackPressed();
		assertFalse(mActivity.isFinishing());
		for (int i = 0; i < 100 && !mActivity.isFinishing(); i++) settle(50);
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void adBannerShowsInBannerAdmobIsRemovedForMorseAndDestroyedWithTheActivity() {
		QuickFlash mActivity = launch();
		LinearLayout mBanner = mActivity.findViewById(R.id.banner_admob);
		assertEquals(View.VISIBLE, mBanner.getVisibility());
		assertEquals("AdMob", ((TextView) mBanner.getChildAt(0)).getText().toString());
		clickMenu(mActivity, R.string.menu_morseCode);
		// Opening the Morse screen empties the banner layout.
		assertEquals(0, mBanner.getChildCount());
		mController.pause().stop().destroy();
		// Destroying the activity clears the static banner's mAdMobView.
		assertNull(QuickFlash.mAdBanner.mAdMobView);
	}

	@Test
	@Config(qualifiers = "ko")
	public void koreanLocaleFallsBackFromAdamToAdmobAndShowsKoreanNotes() {
		// Under the Korean qualifier, banner_adam is hidden and AdMob is shown instead, and the
		// notes come from raw/update rather than raw/update_en.
		QuickFlash mActivity = launch();
		idleFor(1500);
		LinearLayout mBanner = mActivity.findViewById(R.id.banner_admob);
		assertEquals(View.VISIBLE, mBanner.getVisibility());
		assertNotNull(QuickFlash.mAdBanner.mAdMobView);
		assertEquals(View.GONE, mActivity.findViewById(R.id.banner_adam).getVisibility());
		assertEquals(Configuration.getRawTextFile(R.raw.update),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
