/*
 * Checks the Options screen's list. It has six rows, and two of them are section headers that
 * cannot be clicked; the time-limit row opens a dialog that stores the picked index. Each of the
 * three switch rows flips a Configuration value and its own checkbox. A separate case builds
 * OptionAdapter directly to see a row view reused for an item of type VIEW. The keep-screen-on
 * switch is then read back from the window flags of a newly launched main screen.
 */
package com.dalneto.QuickFlash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class OptionsTest extends AppTestBase {

	private ListView launch() {
		Options mActivity = Robolectric.buildActivity(Options.class).setup().get();
		return mActivity.findViewById(R.id.options_list);
	}

	private static View clickRow(ListView list, int position) {
		// getChildAt counts from the first visible row, so the position is moved into child terms;
		// a row scrolled out of view would give null.
		View mRow = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(mRow, position, position);
		return mRow;
	}

	@Test
	public void rowsStandAtThePositionsTheClicksRead() {
		ListView mList = launch();
		assertEquals(6, mList.getCount());
		String[] strLabels = { "Flash", "Flash time limit", "Other", "Battery status", "Keep screen on", "Quit check" };
		for (int i = 0; i < strLabels.length; i++) {
			View mRow = mList.getChildAt(i);
			// Positions 0 and 2 are section headers and carry their text in options_item_section;
			// the other rows carry it in options_item_label_big.
			int nId = (i == 0 || i == 2) ? R.id.options_item_section : R.id.options_item_label_big;
			assertEquals(strLabels[i], ((TextView) mRow.findViewById(nId)).getText().toString());
		}
		assertFalse(mList.getAdapter().isEnabled(0));
		assertFalse(mList.getAdapter().isEnabled(2));
	}

	@Test
	public void recycledRowShowsTheCustomViewOfItsNewItem() {
		View mCustom = new TextView(mApp);
		OptionAdapter mAdapter = new OptionAdapter(mApp, 0, Arrays.asList(
				new OptionData(mApp, R.string.options_flashTimeLimit_big, R.string.options_flashTimeLimit_small, OptionData.Type.OTHER, true),
				new OptionData(mApp, mCustom, OptionData.Type.VIEW, true)));
		// The view made for item 0, an OTHER row, is passed as convertView for item 1, so it must
		// be rebuilt to show the VIEW item's custom view.
		View mRow = mAdapter.getView(1, mAdapter.getView(0, null, null), null);
		LinearLayout mLayoutView = mRow.findViewById(R.id.options_itemView_layout);
		assertEquals(View.VISIBLE, mLayoutView.getVisibility());
		assertEquals(mCustom, mLayoutView.getChildAt(0));
	}

	@Test
	public void flashTimeLimitDialogStoresThePickedIndex() {
		ListView mList = launch();
		clickRow(mList, 1);
		ShadowAlertDialog mDialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(6, mDialog.getItems().length);
		// Item 4, "10 minutes", is the same index that ConfigurationTest maps to 10.
		assertEquals("10 minutes", mDialog.getItems()[4].toString());
		mDialog.clickOnItem(4);
		assertEquals(4, Configuration.getFlashTimeLimitIndex());
		assertEquals(10, Configuration.getFlashTimeLimit());
	}

	@Test
	public void switchRowsFlipTheirOptionAndCheckbox() {
		ListView mList = launch();
		// Read before any click, so each flip can be checked whatever the stored start values are.
		boolean[] bBefore = { Configuration.isBatteryStatusShow(), Configuration.isKeepScreenOn(), Configuration.isQuitChecked() };
		for (int nPosition = 3; nPosition <= 5; nPosition++) {
			View mRow = clickRow(mList, nPosition);
			assertEquals(!bBefore[nPosition - 3], ((CheckBox) mRow.findViewById(R.id.options_item_chk)).isChecked());
		}
		assertEquals(!bBefore[0], Configuration.isBatteryStatusShow());
		assertEquals(!bBefore[1], Configuration.isKeepScreenOn());
		assertEquals(!bBefore[2], Configuration.isQuitChecked());

		// The flag being set shows the flip turned keep-screen-on on, which means it started off.
		int nFlags = Robolectric.buildActivity(QuickFlash.class).setup().get().getWindow().getAttributes().flags;
		assertTrue((nFlags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}
}
