/*
 * Runs the main flashlight screen: it lights either the camera flash or a full-screen display
 * flash, and it can repeatedly send an editable urgent Morse message. The toggle button drives the
 * on/off path, and the selected target is read from Configuration on every toggle. A one-second
 * Timer posts work to the UI Handler to show the remaining time under the flash time limit and the
 * battery level. The camera (mFlash) is acquired in onResume and released in onPause, onDestroy
 * and before urgent sending. Other screens are opened only after any running Morse sender reports
 * finish through its static finish listener.
 */
package com.dalneto.QuickFlash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.BadTokenException;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dalneto.QuickFlash.utils.CameraFlash;
import com.dalneto.QuickFlash.utils.MorseCodeEng;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class QuickFlash extends Activity {
	protected static final String 		DEBUG_TAG 						= "*** QuickFlash ***";
	/**
	 * Guards every Log.i call in this class, so nothing is logged while it stays false.
	 */
	protected static boolean			m_bFlagLog						= false;
	
	/** Context */
	protected static 	Context 			mContext						= null;
	
	/** Dialog */
	private		AlertDialog.Builder		mUrgentDlg						= null;
	
	/** Thread for morse send */
	private		Thread					mThread							= null;
	
	/** Sends the urgent morse code */
	private		RunnableMorseSend		mRunMorseSend;
	
	/** Handler for timer */
	private		Handler					mHandler;
	
	/** Timer task for battery info, decrease timer, etc. */
	private		Timer					mTimer;
	
	/** Check supporting flash API compatibility */
	private		boolean					m_bIsSupportFlash				= true;
	
	/** Update info flag */
	private		boolean					m_bIsUpdateInfo					= false;
	
	/** Flash torch start time */
	private		long					m_lFlashTorchStartTime;
	
	/** Camera manager */
	private		CameraFlash				mFlash;
	
	/** Banner layout ( AdMob ) */
	protected		LinearLayout				mLayoutAdMob;
	
	/** Banner layout ( Adam ) */
	protected		LinearLayout				mLayoutAdam;
	
	/** Ad banner */
	protected			static AdBanner				mAdBanner;
	
	/** Info layout */
	private			LinearLayout				mLayoutInfo;
	
	/** Battery info TextView */
	private		TextView				mTextBattery;
	
	/** Flash info TextView */
	private		TextView				mTextFlash;
	
	/** Flash timer TextView */
	private		TextView				mTextTimer;
	
	/** StartUp CheckBox */
	private		CheckBox				mChkStartUp;
	
	/** Flash RadioButton */
	private		RadioButton				mRadioFlash;
	
	/** Display RadioButton */
	private		RadioButton				mRadioDisplay;
	
	/** Flash TextView */
	private		TextView				mTextRadioFlash;
	
	/** Display TextView */
	private		TextView				mTextRadioDisplay;
	
	/** On/Off ToggleButton */
	private		ToggleButton			mToggleOnOff;
	
	/** On/Off ImageView */
	private		ImageView				mImgOnOff;
	
	/** Morse code for urgent signal TextView */
	private		TextView				mTextMorseUrgent;
	
	/** Turn on at start up */
	private		boolean					m_bIsStartUp;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // The context must be set before any Configuration read below.
        Configuration.setContext(this);
    	if (Configuration.isKeepScreenOn()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	
    	mThread = null;
        mHandler = new Handler();
    	
    	mContext = this;
    	mAdBanner = new AdBanner(this);
    	
    	/** Banner layouts, hidden until the ad is shown */
    	mLayoutAdMob = (LinearLayout)findViewById( R.id.banner_admob );
    	mLayoutAdam = (LinearLayout)findViewById( R.id.banner_adam);
        // Both banner areas start hidden; onResume hands them to the ad banner.
        mLayoutAdMob.setVisibility( View.GONE );
        mLayoutAdam.setVisibility( View.GONE );

        mLayoutInfo = (LinearLayout)findViewById(R.id. quickFlash_info_layout );
        mTextBattery = (TextView)findViewById( R.id.quickFlash_text_battery);
        mTextFlash = (TextView)findViewById( R.id.quickFlash_text_flash );
        mTextTimer = (TextView)findViewById(R.id.quickFlash_text_timer);
        mChkStartUp = (CheckBox)findViewById(R.id.quickFlash_chk_startUp);
        mRadioFlash = (RadioButton)findViewById(R.id.quickFlash_radio_flash);
        mRadioDisplay = (RadioButton)findViewById(R.id.quickFlash_radio_display);
        mTextRadioFlash = (TextView)findViewById(R.id.quickFlash_text_radioFlash);
        mTextRadioDisplay = (TextView)findViewById(R.id.quickFlash_text_radioDisplay);
        mToggleOnOff = (ToggleButton)findViewById(R.id.quickFlash_toggle_on);
        mImgOnOff = (ImageView)findViewById(R.id.quickFlash_img_iconOnOff);
        mTextMorseUrgent = (TextView)findViewById(R.id.quickFlash_text_morseCode);
        
        float[]		fRadius = new float[]{ 0, 0, 0, 0, 5, 5, 5, 5 };
        /** Set background on layout */
        mLayoutInfo.setBackgroundDrawable(
        	Configuration.getDrawable(Configuration.getDensityDpi(this), mTextFlash.getWidth(), mTextFlash.getHeight(),
        			0x33ffffff, fRadius));
        
        // Hidden until the timer task finds the camera flash on with a start time recorded.
        mTextTimer.setVisibility( View.GONE );
        
        /** Events for start up option and flash target */
        m_bIsStartUp = Configuration.isStartUp();
        mChkStartUp.setChecked( m_bIsStartUp );
        mChkStartUp.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Configuration.setStartUp(isChecked);
			}
		});
        mRadioFlash.setOnCheckedChangeListener( new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking the other radio fires its listener, which writes its own target;
				// writing this button's target afterwards makes it the final value. For example,
				// checking Flash leaves the target as FLASH even though the Display listener
				// briefly set DISPLAY.
				mRadioDisplay.setChecked( !isChecked );
				Configuration.setFlashTarget( Configuration.FLASHTARGET_FLASH );
			}
		});
        mRadioDisplay.setOnCheckedChangeListener( new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mRadioFlash.setChecked( !isChecked );
				Configuration.setFlashTarget( Configuration.FLASHTARGET_DISPLAY );
			}
		});
        // Tapping either label checks its radio, which runs that radio's listener.
        mTextRadioFlash.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				mRadioFlash.setChecked( true );
			}
		});
        mTextRadioDisplay.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				mRadioDisplay.setChecked( true );
			}
		});
        mToggleOnOff.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the finger lift while the gray icon is shown and the
				// camera flash is not yet lit, so the toggle cannot be flipped back while the
				// background thread is still turning the flash on.
				return ( MotionEvent.ACTION_UP == (event.getAction() & MotionEvent.ACTION_MASK) &&
						mImgOnOff.getVisibility() == View.VISIBLE &&
						mFlash != null && !mFlash.isFlashOn() );
			}
		});
        mToggleOnOff.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (m_bFlagLog) Log.i( DEBUG_TAG, "isChecked : " + isChecked );
				if (isChecked) {
					// Both target radios are disabled while lit, so the target cannot change
					// between turning on and turning off.
					setRadioFlash( false );
					setRadioDisplay( false );
					buttonView.setBackgroundResource( R.drawable.button_push );
					switch (Configuration.getFlashTarget()) {
						case Configuration.FLASHTARGET_FLASH:
							mImgOnOff.setImageResource( R.drawable.ic_launcher_gray );
							mImgOnOff.setVisibility( View.VISIBLE );
							/** Turn on the camera flash, fall back to the screen flash on failure */
							if (mFlash != null) {
								// flashOn runs off the UI thread; only the view updates are posted
								// back through mHandler.
								new Thread( new Runnable() {
									@Override
									public void run() {
										// Read once: onPause may have released and cleared it.
										CameraFlash mCameraFlash = mFlash;
										if (mCameraFlash == null) return;
										// When the camera flash fails to turn on, the screen flash
										// is opened instead.
										if (mCameraFlash.flashOn()) {
											// Starts the time-limit clock that the timer task
											// checks every second.
											m_lFlashTorchStartTime = new Date().getTime();
											mHandler.post( new Runnable() {
												@Override
												public void run() {
													mImgOnOff.setImageResource( R.drawable.ic_launcher );
													refreshInfo();
												}
											});
										} else {
											startActivityForResult(new Intent(QuickFlash.this, ScreenFlash.class), ScreenFlash.DEF_ID);
										}
									}
								}).start();
							} else {
								startActivityForResult(new Intent(QuickFlash.this, ScreenFlash.class), ScreenFlash.DEF_ID);	
							}
							break;
						case Configuration.FLASHTARGET_DISPLAY:
							startActivityForResult(new Intent(QuickFlash.this, ScreenFlash.class), ScreenFlash.DEF_ID);
							break;
						default:
							break;
					}
        		} else {
					// The current target picks what to switch off, which works because the radios
					// stay disabled while lit.
					switch (Configuration.getFlashTarget()) {
						case Configuration.FLASHTARGET_FLASH:
							if (mFlash != null) mFlash.flashOff();
							break;
						case Configuration.FLASHTARGET_DISPLAY:
							ScreenFlash.destroyScreen();
							break;
						default:
							break;
					}
					if (m_bFlagLog) Log.i( DEBUG_TAG, "Flash target : " + Configuration.getFlashTarget() + ", IsSupportFlash : " + m_bIsSupportFlash );
	        		if (mImgOnOff.getVisibility() != View.GONE) mImgOnOff.setVisibility( View.GONE );
	        		// Flash is re-enabled only when the device reported flash support in onResume;
	        		// Display is always re-enabled.
	        		setRadioFlash( m_bIsSupportFlash );
					setRadioDisplay( true );
	        		buttonView.setBackgroundResource( R.drawable.button_pop );
					// Clearing the start time makes the timer task hide the countdown on its next
					// run.
					m_lFlashTorchStartTime = 0l;
	        	}
        		refreshInfo();
			}
		});
        
        /** Event for morse code urgent */
        mTextMorseUrgent.setText( Configuration.getUrgentMorseCode() );
        mTextMorseUrgent.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the camera is lit in FLASH_ON mode with the flash target, checking Display
				// fires its listener and sets the target to DISPLAY. The next test then takes the
				// screen branch, so the camera and the sender are never used together.
				if (mFlash != null && mFlash.isFlashMode() == CameraFlash.FLASH_ON && Configuration.getFlashTarget() == Configuration.FLASHTARGET_FLASH ) mRadioDisplay.setChecked( true );
				if (Configuration.getFlashTarget() == Configuration.FLASHTARGET_DISPLAY) {
					Intent mIntent = new Intent( QuickFlash.this, ScreenFlash.class );
					mIntent.putExtra( ScreenFlash.EXTRA_MORSE_MODE, true );									// MorseFlash
					mIntent.putExtra( ScreenFlash.EXTRA_MORSE_SPEED, 4 );									// Morse code speed
					mIntent.putExtra( ScreenFlash.EXTRA_MORSE_REPEAT, true );								// Morse code repeat
					mIntent.putExtra( ScreenFlash.EXTRA_MORSE_CHARS, Configuration.getUrgentMorseCode() );	// Words
					mIntent.putExtra( ScreenFlash.EXTRA_MORSE_POSITION, -1 );								// Undefined
					mIntent.putExtra( ScreenFlash.EXTRA_MORSE_SOUND, false );								// Morse code sound
					startActivity( mIntent );
				} else {
					/** Send morsecode */
					if (mThread == null) {
						if (mFlash != null) {
							// The camera handle is released and cleared here; the finish listener
							// later calls onResume, which creates a new one because mFlash is
							// null.
							mFlash.release();
							mFlash = null;
						}
						// Disables the toggle, start-up box and radios for the length of the send.
						urgentStatus(true);
						mRunMorseSend = new RunnableMorseSend(	QuickFlash.this, null, "", 
									MorseCodeEng.stringToCodes(Configuration.getUrgentMorseCode()), -1, 
									MorseCodeEng.cancel(), 4, null, true, false);
						// Repeat is turned on, so the message loops until an interrupt is
						// requested.
						mRunMorseSend.setRepeat(true);
						mThread = new Thread(mRunMorseSend);
						// The listener is static and shared, so this replaces any listener set by
						// the menu or back paths.
						RunnableMorseSend.setOnFinishListener( mRunFinish );
						// The thread starts 500 ms later, and only if nothing cleared mThread or
						// mRunMorseSend in the meantime, such as onPause.
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (mThread != null) {
									if (mRunMorseSend != null) mThread.start();
									else mThread = null;
								}
							}
						}, 500);
					} else if (mThread != null && mRunMorseSend != null && mRunMorseSend.isRunning()) mRunMorseSend.setInterrupt( false );					
				}
			}
		});
        mTextMorseUrgent.setOnLongClickListener( new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A running urgent send is asked to stop before the edit dialog opens.
				if (mThread != null && mRunMorseSend != null && mRunMorseSend.isRunning()) {
					mRunMorseSend.setInterrupt( false );	
				}
				if (mUrgentDlg != null) mUrgentDlg = null;
				LayoutInflater factory = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				View mView = factory.inflate(R.layout.dialog_morsecode_layout, null);
				final EditText mEditText = (EditText)mView.findViewById( R.id.dialog_morseCode_text_chars );
				mEditText.setText( Configuration.getUrgentMorseCode() );
				// Places the cursor after the current text.
				mEditText.setSelection( Configuration.getUrgentMorseCode().length() );
				Button mBtnCW = (Button)mView.findViewById( R.id.dialog_morseCode_btn_cw );
				/** Set onClick event when press CW button */
				mBtnCW.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						final List<CWData> mCWList = new ArrayList<CWData>();
						String strCWs[] = getResources().getStringArray( R.array.morseCodeEng_cw );
						// One list entry is built from each string in the morseCodeEng_cw array.
						for (String strCW : strCWs) mCWList.add( new CWData(strCW) );
						CWAdapter mAdapter = new CWAdapter(QuickFlash.this, 0, mCWList);
						new AlertDialog.Builder( QuickFlash.this )
							.setTitle(R.string.morseCode_title_cw)
							.setAdapter(mAdapter, new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int which) {
		                            // The chosen code is added after the trimmed text, with a
		                            // space on each side. For example, "HELP" becomes "HELP " +
		                            // code + " ".
		                            String strText = mEditText.getText().toString().trim() + " " +
		                                    		 mCWList.get( which ).getCode() + " ";
		                            mEditText.setText( strText );
		                            mEditText.setSelection( strText.length() );
		                            dialog.dismiss();
		                        }
							})
		                    .show();							
					}
				});
				mUrgentDlg = new AlertDialog.Builder(QuickFlash.this)
					.setTitle(R.string.dlgMorseCode_title)
					.setView( mView )
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The text is trimmed and filtered first; if nothing is left, the
							// setting is kept and a toast is shown instead.
							String strText = MorseCodeEng.filterString( mEditText.getText().toString().trim() );
							if (strText.length() > 0) {
								Configuration.setUrgentMorseCode( strText );
								mTextMorseUrgent.setText( Configuration.getUrgentMorseCode() );
								dialog.dismiss();
							} else Configuration.showToast(QuickFlash.this, R.string.dlgMorseCode_message_notString);
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
				mUrgentDlg.show();
				return true;
			}
		});
    }
	
	@Override
	protected void onDestroy() {
		// The sender references are dropped without an interrupt call, and the timer is cancelled
		// after the start time is cleared.
		mRunMorseSend = null;
		mThread = null;
		if (mAdBanner != null) mAdBanner.destroyAd();
		if (mFlash != null) {
			mFlash.release();
			mFlash = null;
		}
		if (mTimer != null && m_lFlashTorchStartTime > 0) m_lFlashTorchStartTime = 0;
		if (mTimer != null) mTimer.cancel();
		super.onDestroy();
	}

	/** Timer task */
    private	TimerTask	mTimerTask = new TimerTask() {
		@Override
		public void run() {
			/** Check the flash time limit and update the remaining time */
			if (m_lFlashTorchStartTime > 0) {
				// The limit is checked only while the camera reports itself on; the screen flash
				// is never timed here.
				if (mFlash != null && mFlash.isFlashOn()) {
					final long lOnTimes = new Date().getTime() - m_lFlashTorchStartTime;
					// The limit setting is in minutes. For example, 5 gives 5 × 60 × 1000 = 300000
					// ms.
					final long lLimitTime = Configuration.getFlashTimeLimit() * 60 * 1000;
					// Past the limit, the start time is cleared first so later ticks skip this
					// branch. Unchecking the toggle then runs the normal off path.
					if (lOnTimes > lLimitTime) {
						m_lFlashTorchStartTime = 0l;
						mHandler.post( new Runnable() {
							@Override
							public void run() {
								mToggleOnOff.setChecked( false );
								Configuration.showToast(QuickFlash.this, R.string.timeLimit_message);
							}
						});
					} else {
						mHandler.post( new Runnable() {
							@Override
							public void run() {
								if (mTextTimer.getVisibility() == View.GONE) mTextTimer.setVisibility( View.VISIBLE );
								// Remaining time is split into minutes and seconds. For example, a
								// 300000 ms limit with 75000 ms elapsed leaves 225000 ms, shown as
								// 3 and 45.
								mTextTimer.setText( 
									String.format(getResources().getString(R.string.info_timer),
										(lLimitTime - lOnTimes)/60/1000, ((lLimitTime - lOnTimes)/1000)%60 ));
							}
						});
					}
				}
			} else {
				mHandler.post( new Runnable() {
					@Override
					public void run() {
						if (mTextTimer.getVisibility() != View.GONE) mTextTimer.setVisibility( View.GONE );							
					}
				});
			}
			/** Update battery level info */
			mHandler.post( new Runnable() {
				@Override
				public void run() {
					if (Configuration.isBatteryStatusShow()) {
			    		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			    		// Registering with a null receiver returns the last sticky battery
			    		// broadcast without subscribing to future ones.
			    		Intent intent = registerReceiver(null, filter);
			    		// The level is shown as reported, without scaling by EXTRA_SCALE.
			    		int nBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ; // -1 if the level is missing
			    		mTextBattery.setText( 
			    			String.format(getResources().getString(R.string.info_battery), nBatteryLevel) );
						if (mTextBattery.getVisibility() != View.VISIBLE) mTextBattery.setVisibility( View.VISIBLE );
					} else if (mTextBattery.getVisibility() != View.GONE) mTextBattery.setVisibility( View.GONE );					
				}
			});
		}
    };
    
    @Override
	protected void onResume() {
    	Configuration.setContext(this);
    	/** Check Ad */
    	if (mAdBanner != null) mAdBanner.showAd( mLayoutAdMob, mLayoutAdam );
    	
    	// The camera is created again after every pause or release, and the radios are restored
    	// from the stored target.
    	if (mFlash == null) {
			mFlash = new CameraFlash(this);
    		if (mFlash.isFlashSupport()) {
				 switch (Configuration.getFlashTarget()) {
					case Configuration.FLASHTARGET_FLASH:
						mRadioFlash.setChecked( true );
						break;
					case Configuration.FLASHTARGET_DISPLAY:
						mRadioDisplay.setChecked( true );
						break;
				}
				m_bIsSupportFlash = true;
    		} else {
    			if (m_bFlagLog) Log.i( DEBUG_TAG, "Camera flash not found..." );
    			setRadioFlash( false );
    			m_bIsSupportFlash = false;
    			mRadioDisplay.setChecked( true );
    			Configuration.setFlashTarget( Configuration.FLASHTARGET_DISPLAY );
    		}
			// The first resume after creation may turn the flash on; every later re-acquire resets
			// the toggle to off and hides the icon.
			if (m_bIsStartUp) {
				m_bIsStartUp = false;
				mToggleOnOff.setChecked( true );
			} else {
				mToggleOnOff.setChecked( false );
				mImgOnOff.setVisibility( View.GONE );
			}
    	}
    	// A TimerTask can be scheduled only once, so the single timer is created on the first
    	// resume and kept until onDestroy cancels it.
    	if (mTimer == null) {
	        mTimer = new Timer();
	        mTimer.schedule( mTimerTask, 1, 1000 );
        }
    	
		// Refreshes the flash status line from the camera just acquired.
		refreshInfo();
		
		/** Show update dialog, only first after update version */
		if (!Configuration.isUpdateCheck() && !m_bIsUpdateInfo) {
			m_bIsUpdateInfo = true;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					String strAboutString;
					// The update text is chosen by locale code: KO and JA have their own files,
					// and any other locale gets the English one.
					if (Configuration.getLocale().equals( "KO")) strAboutString = Configuration.getRawTextFile(R.raw.update);
					else if (Configuration.getLocale().equals( "JA")) strAboutString = Configuration.getRawTextFile(R.raw.update_ja);
					else strAboutString = Configuration.getRawTextFile(R.raw.update_en);
					try {
						new AlertDialog.Builder( QuickFlash.this )
							.setTitle( R.string.dlgUpdateCheck_title )
							.setIcon(android.R.drawable.ic_menu_info_details)
							.setMessage( strAboutString )
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int which) {
									Configuration.setUpdateCheck( Configuration.getVersion() );
									dlg.dismiss();
								}
							})
							.show();
					} catch (BadTokenException e) {}
				}
			}, 1500);
		}
    	
		super.onResume();
	}
    
    /**
     * Switches the controls between urgent-sending mode (true: button highlighted, other controls
     * disabled) and idle mode (false: all enabled). Idle mode enables the Flash radio even when
     * m_bIsSupportFlash is false.
     */
    private void urgentStatus(boolean bIsStart) {
    	if (bIsStart) {
    		mTextMorseUrgent.setBackgroundResource( R.drawable.rect_button_on );
			mChkStartUp.setEnabled( false );
    		mToggleOnOff.setEnabled(false);
    		setRadioFlash( false );
    		setRadioDisplay( false );
    	} else {
    		mTextMorseUrgent.setBackgroundResource( R.drawable.rect_button_off );
    		mChkStartUp.setEnabled( true );
    		mToggleOnOff.setEnabled(true);
    		setRadioFlash( true );
			setRadioDisplay( true );
    	}
    }
    
    /**
     * Used only for urgent sends started from the Morse text. It resets the UI and state on the UI
     * thread, then calls onResume to re-acquire the camera that was released before sending.
     */
    RunnableMorseSend.OnFinishListener mRunFinish = new RunnableMorseSend.OnFinishListener() {
		@Override
		public void onFinish(final int position, boolean isInterrupt) {
			/** Finish ( Runs on UI thread ) */
			mHandler.post( new Runnable() {
				@Override
				public void run() {
					Toast.makeText( QuickFlash.this, R.string.morseCode_message_flashStopSuccess, Toast.LENGTH_SHORT).show();
		        	urgentStatus(false);
		        	mRunMorseSend = null;
		        	mThread = null;
		        	onResume();
				}
			});
		}
    };
    
    @Override
    protected void onPause() {
    	// A running sender is only asked to stop, leaving cleanup to its finish listener; an idle
    	// one is released and the UI is reset here.
    	if( mRunMorseSend != null ) {
    		if (mRunMorseSend.isRunning()) mRunMorseSend.setInterrupt( false );
    		else {
    			mRunMorseSend.release();
    			mRunMorseSend = null;
    			urgentStatus(false);    			
    		}
    	}
		if (mThread != null) mThread = null;
    	if (mFlash != null) {
    		mFlash.release();
    		mFlash = null;
    	}
		// Clearing the start time stops the timer task from enforcing a limit while the camera is
		// released.
		if (mTimer != null && m_lFlashTorchStartTime > 0) m_lFlashTorchStartTime = 0;
    	super.onPause();
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
			case ScreenFlash.DEF_ID:
				// When the screen flash returns RESULT_OK, the toggle is unchecked, which runs the
				// normal off path.
				if( resultCode == RESULT_OK ) mToggleOnOff.setChecked(false);
				break;
			case Options.DEF_ID:
				break;
			default:
				break;
		}
	}
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt from scratch each time it is prepared, so items are not added twice.
		menu.clear();
		// Menu : MorseCode
		menu.add(R.string.menu_morseCode)
			.setIcon(R.drawable.ic_menu_morse)
			.setOnMenuItemClickListener( new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Any ad is removed before the Morse code screen is opened.
					if (mAdBanner != null) mAdBanner.removeAd();
					// When a send is running, the shared finish listener is replaced, so the Morse
					// screen opens only after the sender stops. The toast and onResume call in
					// mRunFinish are skipped for this stop.
					if( mRunMorseSend != null && mRunMorseSend.isRunning() ) {
						RunnableMorseSend.setOnFinishListener( new RunnableMorseSend.OnFinishListener() {
							@Override
							public void onFinish(int position, boolean isInterrupt) {
								mRunMorseSend = null;
								mThread = null;
								mHandler.post( new Runnable() {
									@Override
									public void run() {
										urgentStatus(false);
										startActivityForResult(new Intent(QuickFlash.this, MorseCode.class), MorseCode.DEF_ID);
									}
								});
							}
						});
						mRunMorseSend.setInterrupt( false );
					} else startActivityForResult(new Intent(QuickFlash.this, MorseCode.class), MorseCode.DEF_ID);
					return true;
				}
			});
		// Menu : Options
		menu.add(R.string.menu_option) 
			.setIcon(R.drawable.ic_menu_preferences)
			.setOnMenuItemClickListener( new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Same wait-for-finish pattern as the Morse menu item, but it opens Options.
					if( mRunMorseSend != null && mRunMorseSend.isRunning() ) {
						RunnableMorseSend.setOnFinishListener( new RunnableMorseSend.OnFinishListener() {
							@Override
							public void onFinish(int position, boolean isInterrupt) {
								mRunMorseSend = null;
								mThread = null;
								mHandler.post( new Runnable() {
									@Override
									public void run() {
										urgentStatus(false);
										startActivityForResult(new Intent(QuickFlash.this, Options.class), Options.DEF_ID);
									}
								});
							}
						});
						mRunMorseSend.setInterrupt( false );
					} else startActivityForResult(new Intent(QuickFlash.this, Options.class), Options.DEF_ID);
					return true;
				}
			});
		// Menu : About
		menu.add(R.string.menu_about)
			.setIcon(R.drawable.ic_menu_info_details)
			.setOnMenuItemClickListener( new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// The text sits in a ScrollView so long update notes can scroll inside the
					// dialog.
					ScrollView mScrollView = new ScrollView(QuickFlash.this);
					TextView	mAboutText = new TextView(QuickFlash.this);
					String strAboutString = getResources().getString(R.string.app_name);
					strAboutString += "\n";
					strAboutString += "\n";
					strAboutString += "Version ";
					strAboutString += Configuration.getVersion();
					strAboutString += "(120321)\n";
					strAboutString += "(C) 2010 - 2012 Example Studio. All rights reserved\n";
					strAboutString += "developer@studio.example\n";
					strAboutString += "@exampledev\n";
					strAboutString += "\n";
					if (Configuration.getLocale().equals( "KO")) strAboutString += Configuration.getRawTextFile(R.raw.update);
					else if (Configuration.getLocale().equals( "JA")) strAboutString += Configuration.getRawTextFile(R.raw.update_ja);
					else strAboutString += Configuration.getRawTextFile(R.raw.update_en);
					// Web links and mail addresses in the text become tappable.
					mAboutText.setAutoLinkMask( Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES );
					mAboutText.setPadding(15, 5, 15, 5);
			        mAboutText.setText( strAboutString );
					mScrollView.addView(mAboutText);
					new AlertDialog.Builder(QuickFlash.this)
						.setIcon(R.drawable.ic_launcher)
						.setTitle(R.string.app_name)
						.setView( mScrollView )
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int which) {
								dlg.dismiss();
							}
						})
						.show();
					return true;
				}
			});
		return true;
	}
    
    @Override
	public void onBackPressed() {
		// With the quit confirmation on, OK leads to the same stop-then-finish handling as the
		// direct path below.
		if( Configuration.isQuitChecked() ) {
			try {
				new AlertDialog.Builder( this )
					.setIcon( R.drawable.ic_menu_info_details )
					.setTitle( R.string.dlgQuit_title )
					.setMessage( R.string.dlgQuit_message )
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int btn) {
							// The activity finishes from the sender's finish callback, so it never
							// closes while the sender is still running.
							if( mRunMorseSend != null && mRunMorseSend.isRunning() ) {
								RunnableMorseSend.setOnFinishListener( new RunnableMorseSend.OnFinishListener() {
									@Override
									public void onFinish(int position, boolean isInterrupt) {
										finish();
									}
								});
								mRunMorseSend.setInterrupt( false );
							} else finish();
						}
					})
					.show();	
			} catch (BadTokenException e) {}
		} else {
			if( mRunMorseSend != null && mRunMorseSend.isRunning() ) {
				RunnableMorseSend.setOnFinishListener( new RunnableMorseSend.OnFinishListener() {
					@Override
					public void onFinish(int position, boolean isInterrupt) {
						finish();
					}
				});
				mRunMorseSend.setInterrupt( false );
			} else super.onBackPressed();
		}
	}
    
    /**
     * Enables or disables the Display radio together with its label and dims the label colour to
     * match; setRadioFlash does the same for the Flash pair.
     */
    protected void setRadioDisplay(boolean flag) {
		mRadioDisplay.setEnabled( flag );
		mTextRadioDisplay.setEnabled( flag );
    	mTextRadioDisplay.setTextColor( flag ? 0xffdddddd : 0xff555555);
    }
    
    protected void setRadioFlash(boolean flag) {
    	mRadioFlash.setEnabled( flag );
		mTextRadioFlash.setEnabled( flag );
    	mTextRadioFlash.setTextColor( flag ? 0xffdddddd : 0xff555555);
    }
    
    /**
     * Leaves the text unchanged when no camera is held. Otherwise it shows none without flash
     * support, off when not lit, torch in FLASH_TORCH mode, and on in any other lit mode.
     */
    protected void refreshInfo() {
        if (mFlash != null) {
			String strFlash = mFlash.isFlashSupport() ? 
					(mFlash.isFlashOn() ? 
						(mFlash.isFlashMode() == CameraFlash.FLASH_TORCH ? 
								getResources().getString(R.string.text_torch) : 
								getResources().getString(R.string.text_on)) : 
						getResources().getString(R.string.text_off)) : 
					getResources().getString(R.string.text_none);
			mTextFlash.setText(String.format(getResources().getString(R.string.info_flash), strFlash));
        }
    }
}
