/*
 * Turns typed text into Morse code, lists it through MorseAdapter and sends it by torch, screen or
 * tone. mClickTrans filters the text and fills the static code list. mClickStart either hands the
 * text to ScreenFlash or runs a RunnableMorseSend on a new thread, and a later press of Start
 * offers to stop it. onResume creates the flash and sound objects according to Configuration. They
 * are released on pause, before an in-app send, on back and on destroy. A manual button keys torch
 * and tone while it is held.
 */
package com.dalneto.QuickFlash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.dalneto.QuickFlash.utils.CameraFlash;
import com.dalneto.QuickFlash.utils.MorseCodeEng;

import java.util.ArrayList;
import java.util.List;

public class MorseCode extends Activity {

	protected final static String DEBUG_TAG = "*** MorseCode ***";
	protected final static int DEF_ID = 12;
	/**
	 * No row chosen: the Start button resets to it, a tapped row replaces it, and the stop prompt
	 * is offered only while it holds.
	 */
	protected final static int DEF_SELECTED_NONE = -1;
	private EditText mEditText; 
	private ListView mListMorse;
	private SeekBar mSeekMorseSpeed;
	private CheckBox mChkMorseRepeat;
	private Button mBtnMorseTrans, mBtnMorseStart, mBtnMorseManual, mBtnCW;
	/**
	 * Codes of the translated text; null until translation succeeds, and set back to null on
	 * failed translation and in onDestroy.
	 */
	private static List<int[]> mMorseDataList = null;
	private int m_nSelectedPosition = DEF_SELECTED_NONE;
	private String m_strTransChars = "";
	/**
	 * Non-null only while a send started here is running; the finish listener clears both, and a
	 * null mThread is what lets Start launch a new send.
	 */
	private static RunnableMorseSend mRunMorseSend; 
	private Handler mHandler; 
	private static Thread mThread = null;
	private static CameraFlash mFlash = null;
	private static MediaPlayer mSound = null;
	protected LinearLayout mLayoutAdMob, mLayoutAdam;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.morsecode_layout);
		Configuration.setContext(this);
		if (Configuration.isKeepScreenOn())
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mHandler = new Handler();
		mLayoutAdMob = (LinearLayout) findViewById(R.id.banner_admob);
		mLayoutAdam = (LinearLayout) findViewById(R.id.banner_adam);
		// Both banners start hidden; onResume hands them to the shared ad banner when it exists.
		mLayoutAdMob.setVisibility(View.GONE);
		mLayoutAdam.setVisibility(View.GONE);
		mEditText = (EditText) findViewById(R.id.morseCode_edit_text);
		mBtnCW = (Button) findViewById(R.id.morseCode_btn_cw);
		mListMorse = (ListView) findViewById(R.id.morseCode_list_codes);
		mSeekMorseSpeed = (SeekBar) findViewById(R.id.morseCode_seek_speed);
		mChkMorseRepeat = (CheckBox) findViewById(R.id.morseCode_chk_repeat);
		mBtnMorseTrans = (Button) findViewById(R.id.morseCode_btn_morseTrans);
		mBtnMorseStart = (Button) findViewById(R.id.morseCode_btn_morseFlash);
		mBtnMorseManual = (Button) findViewById(R.id.morseCode_btn_morseManual);
		Configuration.hideSoftkeyboard(this, mEditText);
		mBtnCW.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The CW list is rebuilt from the string array each time the dialog opens.
				final List<CWData> mCWList = new ArrayList<CWData>();
				String[] strCWs = getResources().getStringArray(R.array.morseCodeEng_cw);
				for (String strCW : strCWs)
					mCWList.add(new CWData(strCW));
				CWAdapter mAdapter = new CWAdapter(MorseCode.this,0,mCWList);
				new AlertDialog.Builder(MorseCode.this)
					.setTitle(R.string.morseCode_title_cw)
					.setAdapter(mAdapter,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Appends the chosen code with a space on each side and moves the
							// cursor to the end; trimming first avoids a doubled space at the
							// join.
							String strText = mEditText.getText().toString().trim()+" "
									+ mCWList.get(which).getCode() + " ";
							mEditText.setText(strText);
							mEditText.setSelection(strText.length());
							dialog.dismiss();
						}
					}).show();
			}
		});
		mChkMorseRepeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A running send picks up the repeat change immediately.
				if (mRunMorseSend != null)
					mRunMorseSend.setRepeat(isChecked);
				if (isChecked)
					Configuration.showToast(MorseCode.this, R.string.text_repeatOn);
				else 
					Configuration.showToast(MorseCode.this, R.string.text_repeatOff);
			}
		});
		mBtnMorseTrans.setOnClickListener(mClickTrans);
		mBtnMorseStart.setOnClickListener(mClickStart);
		mSeekMorseSpeed.setMax(10);
		mSeekMorseSpeed.setProgress(Configuration.getMorseCodeSpeed());
		mSeekMorseSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// When Configuration.setMorseCodeSpeed returns a value other than progress, the
				// bar snaps back to the stored speed, which calls this listener again with that
				// value; otherwise a running send gets the new speed.
				if (Configuration.setMorseCodeSpeed(progress) != progress)
					mSeekMorseSpeed.setProgress(Configuration.getMorseCodeSpeed());
				else {
					if (mRunMorseSend != null)
						mRunMorseSend.setSpeed(progress);
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
		});
		mBtnMorseManual.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Pressing starts the tone and torch; releasing, or a touch the system cancels,
				// stops both. Returning true consumes every event, so the button never gets a click.
				switch ( event.getAction() & MotionEvent.ACTION_MASK ) {
				case MotionEvent.ACTION_DOWN:
					if (mSound != null) {	
						mSound.start();
						if (QuickFlash.m_bFlagLog) 
							Log.i(DEBUG_TAG,"sound start");
					}
					if (mFlash != null) {
						mFlash.torchOn();	
					}
					v.setBackgroundResource(R.drawable.button_push);
					break;
				// A MediaPlayer cannot start again after stop without being prepared, so it is
				// released and recreated to be ready for the next press.
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (mSound != null) {
						if (mSound.isPlaying()) 
							mSound.stop();
						mSound.release();
						mSound = MediaPlayer.create(MorseCode.this, R.raw.pp);
						if (QuickFlash.m_bFlagLog) 
							Log.i(DEBUG_TAG,"sound stop"); 
					}
					if (mFlash != null) {
						mFlash.torchOff();	
					}
					v.setBackgroundResource(R.drawable.button_pop);
					break;
				}
				return true;
			}
		});
		mListMorse.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Space rows are ignored. Any other row becomes the start position and runs
				// mClickStart with the row view, which keeps that position because the view is not
				// the Start button.
				if (!((MorseAdapter)parent.getAdapter()).isSpace(position)) {
					m_nSelectedPosition = position;
					mClickStart.onClick(v);
				}
			}
		});
		if (QuickFlash.m_bFlagLog) 
			Log.i(DEBUG_TAG,"onCreate()...");
	}
	
	@Override
	protected void onDestroy() {
		releaseFlash();
		releaseSound();
		// Clears the static code list so a new instance translates again in onResume.
		mMorseDataList = null;
		if (QuickFlash.m_bFlagLog) 
			Log.i(DEBUG_TAG,"onDestroy()...");
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		if (QuickFlash.m_bFlagLog) 
			Log.i(DEBUG_TAG,"onStart()...");
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		Configuration.setContext(this);
		// The listener is static on RunnableMorseSend and ScreenFlash sets its own, so it is set
		// again on each resume. It is called off the UI thread, so all UI work is posted. Clearing
		// mRunMorseSend and mThread allows a new send. onResume gets back the flash and sound
		// released before sending.
		RunnableMorseSend.setOnFinishListener(new RunnableMorseSend.OnFinishListener() {
			@Override
			public void onFinish(final int position, final boolean isInterrupt) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (isInterrupt)	
							Toast.makeText(MorseCode.this, R.string.morseCode_message_flashStopSuccess, Toast.LENGTH_SHORT).show();
						else if (position <= DEF_SELECTED_NONE)
							Toast.makeText(MorseCode.this, R.string.morseCode_message_flashSuccess, Toast.LENGTH_SHORT).show();
						mBtnMorseTrans.setEnabled(true);
						mBtnMorseManual.setEnabled(true);
						mEditText.setEnabled(true);
						mBtnMorseStart.setText(R.string.text_morseFlashStart);
						mRunMorseSend = null;
						mThread = null;
						onResume();
					}	
				});
			}
		});
		if (QuickFlash.mAdBanner != null)
			QuickFlash.mAdBanner.showAd(mLayoutAdMob,mLayoutAdam);
		// Re-translates when text is present but no codes are held, for example after onDestroy
		// cleared the static list.
		if (mEditText.getText().length() > 0 && (mMorseDataList == null || mMorseDataList.size() <= 0)) 
			mClickTrans.onClick(mEditText);
		// The torch and player are created only when enabled and missing, and released when
		// disabled.
		if (Configuration.isStatusFlash()) {
			if (mFlash == null) 
				mFlash = new CameraFlash(this);
		} else 
			releaseFlash();
		if (Configuration.isStatusSound()) {
			if (mSound == null) {
				mSound = MediaPlayer.create(this, R.raw.pp);
				try {
					if (QuickFlash.m_bFlagLog) 
						Log.i(DEBUG_TAG,"Sound Uri : android.resource://"+getPackageName()+"/raw/pp");
				} catch (Exception e) {
					releaseSound();
					if (QuickFlash.m_bFlagLog)
						e.printStackTrace();
				}
			}
		} else
			releaseSound();
		if (QuickFlash.m_bFlagLog) 
			Log.i(DEBUG_TAG,"onResume()...");
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		releaseFlash();
		releaseSound();
		// A running send is interrupted with false, the same argument the stop dialog takes from
		// its checkbox.
		if (mRunMorseSend != null)
			mRunMorseSend.setInterrupt(false);
		if (QuickFlash.m_bFlagLog) 
			Log.i(DEBUG_TAG,"onPause()...");
		super.onPause();
	}
	
	@Override
    public void onBackPressed ()
    {
        // While a send runs, back only shows a message; otherwise it returns RESULT_OK with the
        // launching intent, frees flash and sound and removes the ad.
        if (mRunMorseSend != null) {
        	new AlertDialog.Builder(MorseCode.this)
        		.setMessage(R.string.morseCode_message_flashRunning)
        		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
        } else {        	
            Intent mResult = getIntent ();
            setResult (RESULT_OK, mResult);
            releaseFlash();
            releaseSound();
            if (QuickFlash.mAdBanner != null)
    			QuickFlash.mAdBanner.removeAd();
            super.onBackPressed();
        }
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilt on each open so the titles match current settings. Each item flips the running
		// send's setting and the stored one, then onResume creates or releases the torch or player
		// to match.
		menu.clear();
		menu.add(Configuration.isStatusFlash() ? R.string.menu_flashOn : R.string.menu_flashOff)
			.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if (mRunMorseSend != null)
						mRunMorseSend.setUseFlash(!mRunMorseSend.getUseFlash());
					Configuration.setStatusFlash(!Configuration.isStatusFlash());
					onResume();
					return true;
				}
		});
		menu.add(Configuration.isStatusSound() ? R.string.menu_soundOn : R.string.menu_soundOff)
			.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if (mRunMorseSend != null)
						mRunMorseSend.setUseSound(!mRunMorseSend.getUseSound());
					Configuration.setStatusSound(!Configuration.isStatusSound());
					onResume();
					return true;
				}
		});
		return true;
	}
	View.OnClickListener mClickTrans = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The filtered text feeds both the codes and the adapter's row labels, keeping their
			// positions aligned.
			m_strTransChars = MorseCodeEng.filterString(mEditText.getText().toString().trim());
			if (m_strTransChars.length() > 0) {
				mMorseDataList = MorseCodeEng.stringToCodes(m_strTransChars);
				MorseAdapter mAdapter = new MorseAdapter(MorseCode.this,0,
						MorseCodeEng.codesToTextList(mMorseDataList,false),m_strTransChars);
				mListMorse.setAdapter(mAdapter);
				// When reached from Start through mClickStart's fallback, translation continues
				// straight into sending.
				if (v.equals(mBtnMorseStart))
					mClickStart.onClick(mBtnMorseStart);
			} else {
				mMorseDataList = null;
				mListMorse.setAdapter(null);
				Configuration.showToast(MorseCode.this, R.string.morseCode_message_transferStringNotFound);
			}
		}
	};
	View.OnClickListener mClickStart = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mMorseDataList != null && mMorseDataList.size() > 0) {
				// Start always sends from the beginning; a row tap keeps the position set by the
				// list listener.
				m_nSelectedPosition = (v.equals(mBtnMorseStart)) ? DEF_SELECTED_NONE : m_nSelectedPosition; 
				// flash target 2 means the screen is used as the flash
				if (Configuration.isStatusFlash() && (Configuration.getFlashTarget() == Configuration.FLASHTARGET_DISPLAY ||
						(mFlash != null && mFlash.isFlashMode() == CameraFlash.FLASH_ON))) {
					// Speed, repeat, text, start position and sound setting travel to ScreenFlash
					// as extras.
					Intent mIntent = new Intent(MorseCode.this, ScreenFlash.class);
					mIntent.putExtra(ScreenFlash.EXTRA_MORSE_MODE, true);
					mIntent.putExtra(ScreenFlash.EXTRA_MORSE_SPEED, mSeekMorseSpeed.getProgress());
					mIntent.putExtra(ScreenFlash.EXTRA_MORSE_REPEAT, mChkMorseRepeat.isChecked());
					mIntent.putExtra(ScreenFlash.EXTRA_MORSE_CHARS, m_strTransChars);
					mIntent.putExtra(ScreenFlash.EXTRA_MORSE_POSITION, m_nSelectedPosition);
					mIntent.putExtra(ScreenFlash.EXTRA_MORSE_SOUND, Configuration.isStatusSound());
					startActivity(mIntent);
				} else if (mThread == null) {
					releaseFlash();
					releaseSound();
					mBtnMorseTrans.setEnabled(false);
					mBtnMorseManual.setEnabled(false);
					mEditText.setEnabled(false);
					mBtnMorseStart.setText(R.string.text_morseFlashStop);
					mRunMorseSend = new RunnableMorseSend(MorseCode.this, null, "", mMorseDataList, 
							m_nSelectedPosition, MorseCodeEng.cancel(), mSeekMorseSpeed.getProgress(),
							mListMorse, Configuration.isStatusFlash(), Configuration.isStatusSound() );
					mRunMorseSend.setRepeat(mChkMorseRepeat.isChecked());
					mThread = new Thread(mRunMorseSend);
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mThread.start();
						}
					}, 500);
				} else if (m_nSelectedPosition == DEF_SELECTED_NONE) {
					View mView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
							inflate(R.layout.morsecode_check_layout, null);
					final CheckBox mCheck = (CheckBox) mView.findViewById(R.id.morseCode_check_cancelCode);
					new AlertDialog.Builder(MorseCode.this)
						.setMessage(R.string.morseCode_message_flashStop)
						.setView(mView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (mThread != null && mRunMorseSend != null)
									mRunMorseSend.setInterrupt(mCheck.isChecked());
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						})
						.show();
				}
			} else 
				mClickTrans.onClick(v);
		}
	};
	/**
	 * Nulls the field after release so onResume knows to create a new one.
	 */
	private void releaseFlash() {
		if (mFlash != null) {
			mFlash.release();
			mFlash = null;
		}
	}
	private void releaseSound() {
		if (mSound != null) {
			mSound.release();
			mSound = null;
		}
	}
 }
