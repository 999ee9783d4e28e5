/*
 * Activity that shows the app's settings as a list built from OptionData and OptionAdapter.
 * onResume rebuilds the entries from Configuration's current values and restores the last scroll
 * position, which a scroll listener saves into static fields so it survives leaving and reopening
 * the screen. Clicks are dispatched by list position: position 1 opens a single-choice dialog for
 * the flash time limit, and positions 3 to 5 each toggle a boolean setting.
 * Configuration.setContext runs in onCreate, before any Configuration call made here.
 */
package com.dalneto.QuickFlash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class Options extends Activity {

	protected static final String RESULT_REFRESH = "result_refresh";

	protected static final int DEF_ID = 21;
	protected static final String DEBUG_TAG = "*** Options ***";

	/**
	 * Static so the saved row and offset outlive this Activity instance within the process;
	 * onResume passes both to setSelectionFromTop.
	 */
	private static int m_nLastPosition = 0;
	private static int m_nLastScrollY = 0;

	private OptionAdapter mAdapter;
	private List<OptionData> mOptionDataList;

	// アクティビティ
	private Intent mResult;
	// ビュー
	private ListView mOptionList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.options_layout);
        Configuration.setContext(this);

        // The launching Intent is returned unchanged as RESULT_OK, set up front so that this
        // result stands however the screen is left.
        mResult = this.getIntent();
        setResult(Activity.RESULT_OK, mResult);

        mOptionList = (ListView)findViewById(R.id.options_list);

        // リスト位置の記録
        mOptionList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Saved only when scrolling stops. Keeping the first visible row's top offset,
				// often negative when that row is partly scrolled off, lets the list return to the
				// same pixel position rather than only the same row.
				if(scrollState == SCROLL_STATE_IDLE){
					m_nLastPosition = view.getFirstVisiblePosition();
					m_nLastScrollY = view
							.getChildAt(0).getTop();
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

        // クリックイベント
        mOptionList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				OptionData mOptData;
				try{
					// Section entries never have m_bEnabled set, so a click on one also returns
					// here.
					mOptData = (OptionData)parent.getItemAtPosition(position);
					if(!mOptData.m_bEnabled)	return;
				}catch(ClassCastException e){
					return;
				}

        		// Positions mirror the order in which onResume adds entries: 0 is the Flash
        		// section, 1 the time limit, 2 the other section, 3 battery status, 4 keep screen
        		// on and 5 the quit check. Inserting an entry there shifts these numbers.
        		switch(position){
        		case 1:		// Flash点灯時間
        			new AlertDialog.Builder(Options.this).setTitle(R.string.options_flashTimeLimit_big).
        			setSingleChoiceItems(R.array.options_flashTimeLimit, Configuration.getFlashTimeLimitIndex(), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The dialog closes only when a different choice is picked; tapping
							// the currently saved index leaves it open.
							if(Configuration.getFlashTimeLimitIndex() != which){
								Configuration.setFlashTimeLimitIndex(which);
								dialog.dismiss();
							}
						}
					}).show();
        			break;
        		case 3:		// 電池残量表示
        			// Each toggle writes the inverse value to Configuration, sets the clicked
        			// row's checkbox and copies the value into m_bChecked, so a later rebind shows
        			// the same state; for example, false becomes true in all three places.
        			boolean bTmp = Configuration.isBatteryStatusShow();
        			Configuration.setBatteryStatusShow(!bTmp);
        			((CheckBox)v.findViewById(R.id.options_item_chk)).setChecked(!bTmp);
        			mOptData.m_bChecked = (!bTmp);
        			break;
        		case 4:		// スクリーン自動OFF
        			bTmp = Configuration.isKeepScreenOn();
        			Configuration.setKeepScreenOn(!bTmp);
        			((CheckBox)v.findViewById(R.id.options_item_chk)).setChecked(!bTmp);
        			mOptData.m_bChecked = (!bTmp);
        			break;
        		case 5:		// 終了時の確認
        			bTmp = Configuration.isQuitChecked();
        			Configuration.setQuitChecked(!bTmp);
        			((CheckBox)v.findViewById(R.id.options_item_chk)).setChecked(!bTmp);
        			mOptData.m_bChecked = (!bTmp);
        			break;
        		}
			}
        });
    }

	@Override
	protected void onResume() {
		// リストの設定
		if (mOptionDataList == null) {
			// The list is cleared and refilled on every resume, so each checked state comes from
			// Configuration's current value.
			mOptionDataList = new ArrayList<OptionData>();
		} else {
			mOptionDataList.clear();
		}

		// Flash
		mOptionDataList.add(new OptionData(this, R.string.options_section_flash));
		mOptionDataList.add(new OptionData(this, R.string.options_flashTimeLimit_big,
							R.string.options_flashTimeLimit_small, OptionData.Type.OTHER, true));

		// その他
		mOptionDataList.add(new OptionData(this, R.string.options_section_other));
		mOptionDataList.add(new OptionData(this, R.string.options_batteryStatus_big,
				R.string.options_batteryStatus_small, OptionData.Type.CHECK, true, Configuration.isBatteryStatusShow()));
		mOptionDataList.add(new OptionData(this, R.string.options_keepScreenOn_big,
				R.string.options_keepScreenOn_small, OptionData.Type.CHECK, true, Configuration.isKeepScreenOn()) );
		mOptionDataList.add(new OptionData(this, R.string.options_quitCheck_big,
				R.string.options_quitCheck_small, OptionData.Type.CHECK, true, Configuration.isQuitChecked()) );


		// A new adapter is built on every resume; setSelectionFromTop then applies the static
		// position and offset, which are 0 and 0 on the first visit.
		mAdapter = new OptionAdapter(this, 0, mOptionDataList);
		mOptionList.setAdapter(mAdapter);
		mOptionList.setSelectionFromTop(m_nLastPosition, m_nLastScrollY);

		super.onResume();
	}

}
