/*
 * Drives the MorseCode screen under Robolectric. It covers translating text into rows of symbols,
 * sending by torch, the manual key, the CW code list, handing a send to ScreenFlash for the
 * display target, the menu switches, the marking of rows during a send, and stopping with the
 * cancel code. MorseCode's static fields are cleared by reflection before each test and the
 * controller is taken down after it. waitSend treats a null static mThread as the end of a send.
 * watchTorch samples camera 0's flash mode on a separate thread, so flashes are counted in real
 * time while the test thread waits.
 */
package com.dalneto.QuickFlash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MorseCodeTest extends AppTestBase {

	private ActivityController<MorseCode> mController;
	private MorseCode mActivity;
	/**
	 * Written by the test thread and read by the watcher thread. Clearing it in closeMorse ends
	 * the watcher's loop. m_nLit and m_bOn go the other way: the watcher writes them and the tests
	 * read them.
	 */
	private volatile boolean m_bWatch;
	private volatile int m_nLit;
	private volatile boolean m_bOn;
	/**
	 * Holds the last view built for each list position, so every read redraws the same view; with
	 * eight slots, row positions must stay below 8.
	 */
	private final View[] mRows = new View[8];

	@Before
	public void resetMorse() {
		// These are static, so they outlive an activity; clearing them keeps a send, flash or
		// sound from one test out of the next.
		for (String strField : new String[] { "mMorseDataList", "mRunMorseSend", "mThread", "mFlash", "mSound" })
			ReflectionHelpers.setStaticField(MorseCode.class, strField, null);
	}

	@After
	public void closeMorse() {
		// Stops the watchTorch thread if one was started.
		m_bWatch = false;
		// Tests that never call open leave mController null.
		if (mController != null)
			mController.pause().stop().destroy();
	}

	private void open() {
		mController = Robolectric.buildActivity(MorseCode.class).setup();
		mActivity = mController.get();
		// A zero wait just runs whatever setup posted to the main looper.
		settle(0);
	}

	/** With a torch, at speed 1, the text typed and translated. */
	private void openTranslated(String strText) {
		setFlashModes("torch", "off");
		open();
		((SeekBar) view(R.id.morseCode_seek_speed)).setProgress(1);
		type(strText);
		click(R.id.morseCode_btn_morseTrans);
	}

	private View view(int id) {
		return mActivity.findViewById(id);
	}

	private void type(String strText) {
		((EditText) view(R.id.morseCode_edit_text)).setText(strText);
	}

	private void click(int id) {
		view(id).performClick();
		// A click may post work to the looper, so it is run at once.
		settle(0);
	}

	private String startText() {
		return ((Button) view(R.id.morseCode_btn_morseFlash)).getText().toString();
	}

	/** Lets the 500 ms start delay pass, then waits until the finish listener has run. */
	private void waitSend() {
		// The start delay runs on the main looper's clock, which only moves when idled. Real time
		// then passes in 20 ms steps until the send thread has cleared mThread.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		do
			settle(20);
		while (ReflectionHelpers.getStaticField(MorseCode.class, "mThread") != null);
	}

	/** Counts the times camera 0's flash goes to torch, and tells if it is lit, watched from a thread of its own. */
	private void watchTorch() {
		// Opened once here and then read over and over from the watcher thread.
		final Camera mCamera = Camera.open(0);
		m_nLit = 0;
		m_bWatch = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean bWas = false;
				while (m_bWatch) {
					boolean bOn = "torch".equals(mCamera.getParameters().getFlashMode());
					// Only an off-to-torch change adds to the count, so a flash that stays lit
					// over many 1 ms samples counts once.
					if (bOn && !bWas)
						m_nLit++;
					bWas = bOn;
					m_bOn = bOn;
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}).start();
	}

	/** The adapter's view of the row, drawn again into the last view made for that position. */
	private View row(int position) {
		ListView mList = (ListView) view(R.id.morseCode_list_codes);
		// The previous view is passed back as convertView, as a ListView does when it recycles
		// rows; the result is stored for the next call.
		return mRows[position] = mList.getAdapter().getView(position, mRows[position], mList);
	}

	private boolean checked(int position) {
		return row(position).findViewById(R.id.morse_item_img_check).getVisibility() == View.VISIBLE;
	}

	private boolean highlighted(int position) {
		return marked(position) > 0;
	}

	/** How many of the row's first three symbols are drawn and marked. */
	private int marked(int position) {
		View mRow = row(position);
		int nMarked = 0;
		for (int id : new int[] { R.id.morse_item_img_code1, R.id.morse_item_img_code2, R.id.morse_item_img_code3 }) {
			Drawable mBack = mRow.findViewById(id).getBackground();
			// 0xffffccaa is the colour the tests read as a mark. A hidden symbol counts as
			// unmarked whatever its colour. The cast expects a ColorDrawable background.
			if (visible(mRow, id) && ((ColorDrawable) mBack).getColor() == 0xffffccaa)
				nMarked++;
		}
		return nMarked;
	}

	private int image(View v) {
		// getCreatedFromResId gives the drawable resource that the first symbol image was loaded
		// from.
		return shadowOf(((ImageView) v.findViewById(R.id.morse_item_img_code1)).getDrawable())
				.getCreatedFromResId();
	}

	private boolean visible(View v, int id) {
		return v.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void translateListsOneRowPerCharacter() {
		open();
		// Worked case: '#' has no code and is dropped, leaving S, a space and O, which makes three
		// rows; S is three dots, so the fourth symbol stays hidden.
		type("s o#");
		click(R.id.morseCode_btn_morseTrans);
		assertEquals(3, ((ListView) view(R.id.morseCode_list_codes)).getAdapter().getCount());
		View mRow = row(0);
		assertEquals("S", ((TextView) mRow.findViewById(R.id.morse_item_text_char)).getText().toString());
		assertTrue(visible(mRow, R.id.morse_item_img_code3));
		assertFalse(visible(mRow, R.id.morse_item_img_code4));
		assertEquals(R.drawable.icon_dot, image(mRow));
		assertEquals(R.drawable.icon_dash_s, image(row(2)));
		assertEquals("<sp>", ((TextView) row(1).findViewById(R.id.morse_item_text_char)).getText().toString());
		assertFalse(visible(row(1), R.id.morse_item_image_layout));
		// With text that holds no character that has a code, there is no adapter at all, and a
		// toast is shown.
		type("#");
		click(R.id.morseCode_btn_morseTrans);
		assertNull(((ListView) view(R.id.morseCode_list_codes)).getAdapter());
		assertEquals("Nothing in the text can be sent in Morse.", ShadowToast.getTextOfLatestToast());
	}

	@Test(timeout = 20000)
	public void startSendsTheTextByTorchAtTheStoredSpeed() {
		setFlashModes("torch", "off");
		open();
		((SeekBar) view(R.id.morseCode_seek_speed)).setProgress(1);
		// Moving the speed bar stores the value at once under MorseCodeSpeed in the QuickFlash
		// preferences.
		assertEquals(1, mApp.getSharedPreferences("QuickFlash", 0).getInt("MorseCodeSpeed", 0));
		type("ee");
		watchTorch();
		click(R.id.morseCode_btn_morseFlash);
		assertEquals("Stop", startText());
		assertFalse(view(R.id.morseCode_btn_morseTrans).isEnabled());
		long lStart = System.currentTimeMillis();
		waitSend();
		// Worked number: each E is 1 + 2 x 2 = 5 units, so two make 10 units, which is 500 ms at
		// 50 ms a unit. Adding 100 ms gives the 600 ms floor.
		long lTime = System.currentTimeMillis() - lStart;
		// Two E's: a dot (1 unit) and a gap of 2 x 2 units each, at 50 ms a unit, after 100 ms.
		assertTrue(lTime + " ms", lTime >= 600 && lTime < 2000);
		// One off-to-torch change for each E.
		assertEquals(2, m_nLit);
		assertEquals("off", cameraFlashMode());
		assertEquals("Sending finished.", ShadowToast.getTextOfLatestToast());
		assertEquals("Start", startText());
		// After a finished send, both rows show their check.
		assertTrue(checked(0) && checked(1));
	}

	@Test(timeout = 20000)
	public void tappingARowSendsOnlyThatCharacter() {
		// In "set", row 2 is T, a single dash, so a tap on it should give exactly one flash.
		openTranslated("set");
		watchTorch();
		ListView mList = (ListView) view(R.id.morseCode_list_codes);
		mList.performItemClick(row(2), 2, 2);
		waitSend();
		assertEquals(1, m_nLit);
		// Rows before the tapped one get no mark from a single-row send.
		assertFalse(highlighted(0) || highlighted(1));
		assertTrue(highlighted(2));
		// A single-character send ends without a toast.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void manualKeyLightsAndSoundsWhileHeld() {
		registerTone();
		setFlashModes("torch", "off");
		open();
		View mKey = view(R.id.morseCode_btn_morseManual);
		// The torch is lit on ACTION_DOWN itself, before the looper is moved.
		mKey.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals("torch", cameraFlashMode());
		// held for longer than a dash at speed 5 (750 ms): the tone lasts until the key is let go
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		// The player is read from the static mSound field; registerTone gave it the tone file's
		// length as its duration.
		assertTrue(((MediaPlayer) ReflectionHelpers.getStaticField(MorseCode.class, "mSound")).isPlaying());
		mKey.dispatchTouchEvent(MotionEvent.obtain(0, 800, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals("off", cameraFlashMode());
		assertFalse(((MediaPlayer) ReflectionHelpers.getStaticField(MorseCode.class, "mSound")).isPlaying());
	}

	@Test
	public void cwAppendsTheChosenCode() {
		open();
		// The trailing space in "hi " and the expected "hi CQ " show the code is added with a
		// space after it, and the cursor is left at 6, past that space.
		type("hi ");
		click(R.id.morseCode_btn_cw);
		AlertDialog mDialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView mList = mDialog.getListView();
		View mRow = mList.getAdapter().getView(1, null, mList);
		assertEquals("CQ", ((TextView) mRow.findViewById(R.id.morse_itemCW_text_code)).getText().toString());
		assertEquals("Calling any station",
				((TextView) mRow.findViewById(R.id.morse_itemCW_text_description)).getText().toString());
		mList.performItemClick(mRow, 1, 1);
		EditText mEdit = (EditText) view(R.id.morseCode_edit_text);
		assertEquals("hi CQ ", mEdit.getText().toString());
		assertEquals(6, mEdit.getSelectionStart());
		assertFalse(mDialog.isShowing());
	}

	@Test(timeout = 20000)
	public void screenTargetOpensScreenFlashInMorseModeAndTheScreenSendsAgainAfter() {
		// Stored before open, so the screen starts with the display target, the value 2.
		mApp.getSharedPreferences("QuickFlash", 0).edit().putInt("FlashTarget", 2).commit();
		open();
		((SeekBar) view(R.id.morseCode_seek_speed)).setProgress(1);
		type("sos");
		click(R.id.morseCode_btn_morseFlash);
		Intent mIntent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(ScreenFlash.class.getName(), mIntent.getComponent().getClassName());
		assertTrue(mIntent.getBooleanExtra("extra_morseMode", false));
		assertEquals(1, mIntent.getIntExtra("extra_morseSpeed", 0));
		assertFalse(mIntent.getBooleanExtra("extra_morseRepeat", true));
		assertEquals("SOS", mIntent.getStringExtra("extra_morseChars"));
		assertEquals(-1, mIntent.getIntExtra("extra_morsePosition", 0));
		assertTrue(mIntent.getBooleanExtra("extra_morseSound", false));
		// The host opens ScreenFlash over this screen; it sends, closes itself, and this resumes.
		mController.pause().stop();
		ActivityController<ScreenFlash> mScreen = Robolectric.buildActivity(ScreenFlash.class, mIntent).setup();
		// The looper clock is moved past the start delay; after that, real time passes until
		// ScreenFlash finishes itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		while (!mScreen.get().isFinishing())
			settle(20);
		mScreen.pause().stop().destroy();
		// restart().resume() brings MorseCode back, as the host would once ScreenFlash closes.
		mController.restart().resume();
		// With the flash switched off this screen sends by itself, and that send finishes too.
		menuItem(0).click();
		click(R.id.morseCode_btn_morseFlash);
		waitSend();
		assertEquals("Start", startText());
		assertEquals("Sending finished.", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * A fresh RoboMenu is filled through onPrepareOptionsMenu on each call, so the titles match
	 * the stored switches. As the titles show, index 0 is the flash switch and index 1 the sound
	 * switch.
	 */
	private RoboMenuItem menuItem(int index) {
		RoboMenu mMenu = new RoboMenu(mActivity);
		mActivity.onPrepareOptionsMenu(mMenu);
		return (RoboMenuItem) mMenu.getItem(index);
	}

	@Test(timeout = 20000)
	public void menuSwitchesAreStoredAndFollowedByTheRunningSend() {
		setFlashModes("torch", "off");
		open();
		((SeekBar) view(R.id.morseCode_seek_speed)).setProgress(1);
		assertEquals("Sound: on", menuItem(1).getTitle().toString());
		menuItem(1).click();
		menuItem(0).click();
		assertFalse(mApp.getSharedPreferences("QuickFlash", 0).getBoolean("StatusSound", true));
		assertFalse(mApp.getSharedPreferences("QuickFlash", 0).getBoolean("StatusFlash", true));
		assertEquals("Sound: off", menuItem(1).getTitle().toString());
		type("eeeeee");
		watchTorch();
		click(R.id.morseCode_btn_morseFlash);
		// The start delay on the looper clock, then 300 ms of real time with the flash switched
		// off, in which the torch must not light.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		settle(300);
		assertEquals(0, m_nLit);
		// Switched back on partway through; later E's lighting the torch shows the running send
		// reads the switch as it goes.
		menuItem(0).click();
		assertEquals("Flash: on", menuItem(0).getTitle().toString());
		waitSend();
		assertTrue(m_nLit > 0);
	}

	/**
	 * One letter per row: C for checked, h for highlighted, - for neither; checked wins over
	 * highlighted.
	 */
	private String rows() {
		String strRows = "";
		for (int i = 0; i < 3; i++)
			strRows += checked(i) ? "C" : highlighted(i) ? "h" : "-";
		return strRows;
	}

	@Test(timeout = 20000)
	public void rowsAreMarkedAsTheyAreSent() {
		openTranslated("sos");
		((SeekBar) view(R.id.morseCode_seek_speed)).setProgress(2);
		final List<String> mSeen = new ArrayList<String>();
		((ListView) view(R.id.morseCode_list_codes)).getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				// Only a row state that differs from the last one is recorded, so the list holds
				// each change once.
				if (mSeen.isEmpty() || !mSeen.get(mSeen.size() - 1).equals(rows()))
					mSeen.add(rows());
			}
		});
		watchTorch();
		click(R.id.morseCode_btn_morseFlash);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// The marks of the three rows, read while each flash stays lit from before to after.
		String[] strLit = new String[10];
		while (ReflectionHelpers.getStaticField(MorseCode.class, "mThread") != null) {
			int nLit = m_nLit;
			boolean bOn = m_bOn;
			settle(1);
			String strMarks = "" + marked(0) + marked(1) + marked(2);
			// A reading is kept only if the torch was lit before and after the settle with no new
			// flash started, so it belongs to that one flash. Later readings of the same flash
			// overwrite earlier ones.
			if (bOn && m_bOn && nLit == m_nLit)
				strLit[nLit] = strMarks;
		}
		assertEquals(Arrays.asList("h--", "Ch-", "CCh", "CCC"), mSeen);
		// Each flash's symbol and the ones before it are marked, and no later one.
		assertEquals(Arrays.asList("100", "200", "300", "310", "320", "330", "331", "332", "333"),
				Arrays.asList(strLit).subList(1, 10));
	}

	@Test(timeout = 20000)
	public void stopWithTheBoxSendsTheCancelCodeAfterStopping() {
		setFlashModes("torch", "off");
		open();
		((SeekBar) view(R.id.morseCode_seek_speed)).setProgress(1);
		type("eeeee");
		watchTorch();
		click(R.id.morseCode_btn_morseFlash);
		// Back during a send shows a dialog instead of closing the screen.
		mActivity.onBackPressed();
		assertEquals("Morse code is being sent. Stop it first.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Waits for the first E to light, so that Stop comes during the send.
		while (m_nLit == 0)
			settle(5);
		click(R.id.morseCode_btn_morseFlash);
		AlertDialog mDialog = ShadowAlertDialog.getLatestAlertDialog();
		// Ticking the box asks for the cancel code to be sent after the stop.
		mDialog.findViewById(R.id.morseCode_check_cancelCode).performClick();
		int nLit = m_nLit;
		mDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitSend();
		// Eight flashes from the cancel code's eight dots, with room for one more from the send
		// being stopped.
		assertTrue(m_nLit - nLit >= 8 && m_nLit - nLit <= 9);
		assertEquals("Sending stopped.", ShadowToast.getTextOfLatestToast());
		assertEquals("off", cameraFlashMode());
	}
}
