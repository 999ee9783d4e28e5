/*
 * Fills the screen with a colour and either flashes a Morse message with it or lets the user tune
 * the colour and brightness by touch. The EXTRA_MORSE_MODE extra chooses the path. In Morse mode
 * the text view starts hidden at minimum brightness, and onResume builds a RunnableMorseSend
 * thread that starts one second later; its finish listener clears the static references and closes
 * the activity. Otherwise a one-finger drag changes window brightness, a two-finger pinch walks
 * the colour through channels saved in Configuration, and shake events drive a RunnableShake
 * thread. Static fields let destroyScreen and the static listeners reach the live instance and its
 * threads.
 */
package com.dalneto.QuickFlash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalneto.QuickFlash.utils.MorseCodeEng;
import com.dalneto.QuickFlash.utils.Shake;

import java.util.Date;

public class ScreenFlash extends Activity {
	
	// member - Tag & const
	protected static final String DEBUG_TAG = "*** ScreenFlash ***";
	protected static final int DEF_ID = 11;
	
	/**
	 * Keys of the launching intent's extras, read in onCreate. When an extra is missing the speed
	 * is 5, the position -1, the flags false and the characters null.
	 */
	protected static final String EXTRA_MORSE_SPEED = "extra_morseSpeed"; 
	protected static final String EXTRA_MORSE_MODE = "extra_morseMode"; 
	protected static final String EXTRA_MORSE_REPEAT = "extra_morseRepeat"; 
	protected static final String EXTRA_MORSE_CHARS = "extra_morseChars";
	protected static final String EXTRA_MORSE_POSITION = "extra_morsePosition";
	protected static final String EXTRA_MORSE_SOUND = "extra_morseSound";
	
	// member - variable
	private static Context mContext = null;	
	/**
	 * Divisor for brightness steps, so a drag across the full screen height changes brightness by
	 * 1.0.
	 */
	private int m_nScreenHeight;
	/**
	 * Current window brightness, kept between 0.1 and 1 by changeBrightness.
	 */
	private float m_fBrightness;
	private int m_nMorseSpeed;
	private boolean m_bIsMorseMode;
	private boolean m_bIsMorseRepeat;
	private int m_nSelectedPosition;
	private String m_strMorseChars;
	private boolean m_bIsUseSound;
	
	// member - resource
	private static Thread mThread = null;
	/**
	 * These are static because the finish listeners are registered through static setters, and a
	 * later shake or resume checks them to avoid starting a second thread.
	 */
	private static Thread mThreadShake = null;
	private static RunnableMorseSend mRunMorseSend;
	private static RunnableShake mRunShake;
	
	// member - layout
	private TextView mTextFlash;
	private ImageView mImgPhone;
	private ImageView mImgFinish;
	
	// Gesture
	private final int TOUCH_MODE_NONE = 0;
	private final int TOUCH_MODE_DRAG = 1;
	private final int TOUCH_MODE_PINCH = 2;
	private PointF mLastPoint;
	private Shake mShake = null;
	private int m_nColorChannel;
	
	private int m_nTouchMode = TOUCH_MODE_NONE;
	private long m_lTouchDownTime = 0;
	
	/**
	 * -1 means no baseline finger distance has been recorded yet for the current pinch.
	 */
	private float m_fLastSpace = -1;
	/**
	 * Only read here. While true, the colour may pass between the blue and white channels.
	 */
	private boolean m_bIsChannelLoop = true;
	
	/** 현재 액티비티를 종료한다. */
	protected static void destroyScreen() {
		// The null check and reset make repeated calls harmless once the activity has been closed.
		if(mContext != null) {
			((ScreenFlash)mContext).finish();
			mContext = null;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screenflash_layout);
		
		Configuration.setContext(this);
		
		if(Configuration.isKeepScreenOn()) 
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		
		// Kept static so destroyScreen() can reach the running instance. It is cleared again in
		// onDestroy.
		mContext = this;				
		// The default of 5 is used when the speed extra is absent.
		m_nMorseSpeed = getIntent().getIntExtra(EXTRA_MORSE_SPEED, 5);
		m_bIsMorseMode = getIntent().getBooleanExtra(EXTRA_MORSE_MODE, false);
		m_bIsMorseRepeat = getIntent().getBooleanExtra(EXTRA_MORSE_REPEAT, false);
		m_strMorseChars = getIntent().getStringExtra(EXTRA_MORSE_CHARS);
		m_nSelectedPosition = getIntent().getIntExtra(EXTRA_MORSE_POSITION, -1);
		m_bIsUseSound = getIntent().getBooleanExtra(EXTRA_MORSE_SOUND, false);
		// Read before any changeBrightness call, because that method divides by it.
		m_nScreenHeight = Configuration.getScreenHeight(this);
		
		mTextFlash = (TextView) findViewById(R.id.screenFlash_text_char);
		mImgPhone = (ImageView) findViewById(R.id.screenFlash_img_phone);
		mImgFinish = (ImageView) findViewById(R.id.screenFlash_img_finish);
		
		// button shape
		mImgPhone.setBackgroundDrawable(
				Configuration.getDrawable(Configuration.getDensityDpi(this), mImgFinish.getWidth(), mImgFinish.getHeight(),
				0x11000000, 
				new float[] {5, 5, 5, 5, 5, 5, 5, 5}));
		// ImageView alpha runs 0 to 255, so 68 leaves the button mostly transparent.
		mImgPhone.setAlpha(68);
		mImgPhone.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Flips the saved shake setting, swaps the icon and starts or stops the sensor.
				// mShake is null in Morse mode, where this button is hidden.
				if(Configuration.isScreenColorShake()) {
					// stop
					Configuration.setScreenColorShake(false);
					mImgPhone.setImageResource(R.drawable.icon_phone);
					if(mShake != null) {
						mShake.stop();						
					}					
				} else {
					// start
					Configuration.setScreenColorShake(true);					
					mImgPhone.setImageResource(R.drawable.icon_phone_shake);
					if(mShake != null) {											
						mShake.start();						
					}					
				}				
			}
		});
		
		mImgFinish.setBackgroundDrawable(
				Configuration.getDrawable(Configuration.getDensityDpi(this), mImgFinish.getWidth(), mImgFinish.getHeight(), 
				0x11000000,
				new float[] {5, 5, 5, 5, 5, 5, 5, 5}));
		mImgFinish.setAlpha(68);
		mImgFinish.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hands the launching intent back unchanged as the result.
				Intent mResult = getIntent();
				ScreenFlash.this.setResult(RESULT_OK, mResult);							
				
				// A direct finish happens only when no Morse runnable exists. Otherwise the
				// runnable gets setInterrupt(false), and closing is left to the finish listener
				// registered at the end of onCreate.
				if(mRunMorseSend != null) {
					mRunMorseSend.setInterrupt(false);
				} else {
					finish();
				}											
			}
		});
		
		// brightness
		if(m_bIsMorseMode) {
			mTextFlash.setVisibility(View.INVISIBLE);			
			// m_fBrightness is still 0 here, so a zero step is clamped to the 0.1 floor.
			changeBrightness(0);
			mImgPhone.setVisibility(View.GONE);
		} else {
			// Passing the screen height gives a step of exactly 1.0, so brightness goes to full.
			changeBrightness(m_nScreenHeight);
			
			// start Gesture
			mShake = new Shake(this);	
			// Shake time and threshold tuning for the sensor.
			mShake.setShakeTime(150);
			mShake.setThreshold(600);		
			
			// Clearing both references lets the next shake start a fresh thread.
			RunnableShake.setOnFinishListener( new RunnableShake.OnFinishListener() {
				
				@Override
				public void onFinish(boolean isInterrupt) {
					mRunShake = null;
					mThreadShake = null;
					
				}
			});
			
			Shake.setOnShakeListener( new Shake.OnShakeListener() {
				
				@Override
				public void onShake(double speed) {
					if(QuickFlash.m_bFlagLog) Log.i(DEBUG_TAG, "Shake speed : " + speed);					
					// Only one shake thread runs at a time. A shake at speed 900 starts it with
					// 450 (speed/2), and shakes while it runs add 300 (speed/3) to it instead.
					if(mThreadShake == null) {						
						mRunShake = new RunnableShake(mTextFlash, (int)speed / 2);
						mThreadShake = new Thread(mRunShake);
						mThreadShake.start(); 
						if(QuickFlash.m_bFlagLog) Log.i(DEBUG_TAG, "shake thread start");
					} else {
						if(mRunShake != null) {
							mRunShake.addValue((int)speed / 3);
							if(QuickFlash.m_bFlagLog) Log.i(DEBUG_TAG, "add value : " + (int)speed);
						}
					}					
				}
			});
			
			if(Configuration.isScreenColorShake()) {
				mImgPhone.setImageResource(R.drawable.icon_phone_shake);
				mShake.start();
			} else {
				mImgPhone.setImageResource(R.drawable.icon_phone);
			}								
		}			
		// Reads back the brightness just applied, so later drags step from it.
		m_fBrightness = getWindow().getAttributes().screenBrightness;
		
		// layout rebuild		
		mTextFlash.setBackgroundColor(Configuration.getScreenFlashColor());
		m_nColorChannel = Configuration.getScreenFlashColorChannel();
		
		// Runs whatever the position or interrupt flag: it drops the static thread references and
		// closes the activity.
		RunnableMorseSend.setOnFinishListener( new RunnableMorseSend.OnFinishListener() {
			
			@Override
			public void onFinish(int position, boolean isInterrupt) {
				if(mRunMorseSend != null) {					
					mRunMorseSend = null;
				}
				
				if(mThread != null) {					
					mThread = null;
				}
				
				ScreenFlash.this.finish();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// Dropping the statics lets a later instance's onResume build a new Morse thread.
		mContext = null;
		mThread = null;
		mRunMorseSend = null;
		if(mShake != null) {
			mShake.stop();
			mShake = null;
		}		
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {		
		Configuration.setContext(this);						
		if(m_bIsMorseMode) {
			// Masking drops the alpha byte, and ~ then sets alpha to 0xff and inverts the RGB. Red
			// 0xffff0000 gives 0xff00ffff, cyan text.
			mTextFlash.setTextColor(~(Configuration.getScreenFlashColor() & 0x00ffffff));
			// The null check stops a resume after a pause from starting a second run.
			if(mThread == null) {
				mRunMorseSend = new RunnableMorseSend(this, mTextFlash, 
						m_strMorseChars, MorseCodeEng.stringToCodes(m_strMorseChars), 
						m_nSelectedPosition, MorseCodeEng.cancel(), m_nMorseSpeed, 
						null, false, m_bIsUseSound);
				mRunMorseSend.setRepeat(m_bIsMorseRepeat);				
				mThread = new Thread(mRunMorseSend);				
				// Waits 1000 ms at minimum brightness, then goes to full brightness and starts the
				// sender. The thread is re-checked because a finish or onDestroy in that second
				// clears it.
				new Handler().postDelayed( new Runnable() {
					
					@Override
					public void run() {
						changeBrightness(m_nScreenHeight);
						if(mThread != null) mThread.start();
					}
				}, 1000);
			}				
		} 		
		super.onResume();
	}
	
	@Override
	protected void onPause() {		
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		// Signals any running Morse sender before the default back handling closes the activity
		// with the launching intent as result.
		if(mRunMorseSend != null) {
			mRunMorseSend.setInterrupt(false);
		} 
		
		Intent mResult = getIntent();
		ScreenFlash.this.setResult(RESULT_OK, mResult);			
		
		super.onBackPressed();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// ACTION_MASK strips the pointer index bits, so second-finger down and up events match
		// their cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// In Morse mode the touch mode never leaves NONE, so moves do nothing.
			if(!m_bIsMorseMode) {				
				m_lTouchDownTime = new Date().getTime();
				m_nTouchMode = TOUCH_MODE_DRAG;
			}			
			if(QuickFlash.m_bFlagLog) Log.i(DEBUG_TAG, "Action down... ");
			break;	
		case MotionEvent.ACTION_UP:
			
			if(!m_bIsMorseMode) {
				mLastPoint = null;
				m_nTouchMode = TOUCH_MODE_NONE;
			}			
			if(QuickFlash.m_bFlagLog) Log.i(DEBUG_TAG, "Action up... ");
			
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if(!m_bIsMorseMode) {
				m_nTouchMode = TOUCH_MODE_PINCH;
			}				
			if(QuickFlash.m_bFlagLog) Log.i(DEBUG_TAG, "Action pointer_down... ");
			break;
		// Lifting one of two fingers returns to drag and clears both baselines, so neither gesture
		// jumps on the next move.
		case MotionEvent.ACTION_POINTER_UP:
			if(!m_bIsMorseMode) {
				mLastPoint = null;
				m_fLastSpace = -1;
				m_nTouchMode = TOUCH_MODE_DRAG;
			}								
			if(QuickFlash.m_bFlagLog) Log.i(DEBUG_TAG, "Action pointer_up... ");
			break;
		case MotionEvent.ACTION_MOVE:
			// The first move only records a point. Each later move applies the larger axis delta,
			// with y inverted so upward raises brightness. With a 1600 px screen height, moving up
			// 160 px adds 0.1.
			if(m_nTouchMode == TOUCH_MODE_DRAG) {
				if(mLastPoint == null) {
					mLastPoint = new PointF();
					mLastPoint.set(event.getX(), event.getY());
				} else {
					float fMoveX = event.getX()-mLastPoint.x; 
					float fMoveY = mLastPoint.y-event.getY();
					if(QuickFlash.m_bFlagLog) Log.i(DEBUG_TAG, "move x : " + fMoveX + ", move y : " + fMoveY);
					if(Math.abs(fMoveX) > Math.abs(fMoveY)) {
						changeBrightness(fMoveX);
					} else {
						changeBrightness(fMoveY);
					}				
					mLastPoint.set(event.getX(), event.getY());								
				}	
			} else if(m_nTouchMode == TOUCH_MODE_PINCH) {
				// The first pinch move only records the finger distance as a baseline.
				if(m_fLastSpace == -1) {
					m_fLastSpace = getDistance(event);
				} else {	
					// Components are split from the saved colour on every move, so a change
					// persisted on the previous move is the starting point.
					int nRed = (Configuration.getScreenFlashColor() & 0xff0000) >> 16;
					int nGreen = (Configuration.getScreenFlashColor() & 0xff00) >> 8;
					int nBlue = Configuration.getScreenFlashColor() & 0xff;
					// Positive when the fingers have moved closer since the last move, zero or
					// negative when they spread.
					int nDistance = (int) (m_fLastSpace - getDistance(event));
					if(QuickFlash.m_bFlagLog) Log.i(DEBUG_TAG, "red : " + nRed + ", green : " + nGreen + ", blue : " + nBlue);
					// Pinching in walks the channels red→green→blue→white→red. Each state ramps one
					// component, then a second. It moves on only when both are at their limit, clamped to
					// 0..255. Going from blue to white also requires m_bIsChannelLoop.
					if(nDistance > 0) {												
						switch (m_nColorChannel) {
						case Configuration.COLOR_CHANNEL_RED:
							if(nGreen < 255) {
								if(nGreen + nDistance <= 255)
									nGreen += nDistance;
								else 
									nGreen = 255;
							} else {
								if(nRed > 0) {
									if(nRed - nDistance >= 0)
										nRed -= nDistance;
									else 
										nRed = 0;
								} else {
									m_nColorChannel = Configuration.COLOR_CHANNEL_GREEN;
								}
							}
							break;
						case Configuration.COLOR_CHANNEL_GREEN:
							if(nBlue < 255) {
								if(nBlue + nDistance <= 255)
									nBlue += nDistance;
								else 
									nBlue = 255;
							} else {
								if(nGreen > 0) {
									if(nGreen - nDistance >= 0)
										nGreen -= nDistance;
									else 
										nGreen = 0;
								} else {
									m_nColorChannel = Configuration.COLOR_CHANNEL_BLUE;
								}
							}	
							break;
						case Configuration.COLOR_CHANNEL_BLUE:
							if(nRed < 255) {
								if(nRed + nDistance <= 255)
									nRed += nDistance;
								else 
									nRed = 255;
							} else {
								if(nGreen < 255) {
									if(nGreen + nDistance <= 255)
										nGreen += nDistance;
									else 
										nGreen = 255;
								} else if(m_bIsChannelLoop) {
									m_nColorChannel = Configuration.COLOR_CHANNEL_WHITE;
								}
							}	
							break;
						case Configuration.COLOR_CHANNEL_WHITE:
							if(nGreen > 0) {
								if(nGreen - nDistance > 0)
									nGreen -= nDistance;
								else 
									nGreen = 0;
							} else {
								if(nBlue > 0) {
									if(nBlue - nDistance > 0)
										nBlue -= nDistance;
									else 
										nBlue = 0;
								} else {
									m_nColorChannel = Configuration.COLOR_CHANNEL_RED;
								}
							}	
							break;
						default:
							break;
						}						
					} else {
						// nDistance is zero or negative here, so subtracting it raises a
						// component. -10 adds 10. Spreading the fingers walks the channels in
						// reverse, red→white→blue→green→red.
						switch (m_nColorChannel) {
						case Configuration.COLOR_CHANNEL_RED:
							if(nRed < 255) {
								if(nRed - nDistance <= 255)
									nRed -= nDistance;
								else 
									nRed = 255;								
							} else {
								if(nGreen > 0) {
									if(nGreen + nDistance >= 0)
										nGreen += nDistance;
									else 
										nGreen = 0;								
								} else {
									m_nColorChannel = Configuration.COLOR_CHANNEL_WHITE;
								}
							}
							break;
						case Configuration.COLOR_CHANNEL_GREEN:
							if(nGreen < 255) {
								if(nGreen - nDistance <= 255)
									nGreen -= nDistance;
								else 
									nGreen = 255;
							} else {
								if(nBlue > 0) {
									if(nBlue + nDistance >= 0)
										nBlue += nDistance;
									else 
										nBlue = 0;
								} else {
									m_nColorChannel = Configuration.COLOR_CHANNEL_RED;
								}
							}	
							break;
						case Configuration.COLOR_CHANNEL_BLUE:
							if(nGreen > 0) {
								if(nGreen + nDistance >= 0)
									nGreen += nDistance;
								else 
									nGreen = 0;
							} else {
								if(nRed > 0) {
									if(nRed + nDistance >= 0)
										nRed += nDistance;
									else 
										nRed = 0;
								} else {
									m_nColorChannel = Configuration.COLOR_CHANNEL_GREEN;
								}
							}	
							break;
						case Configuration.COLOR_CHANNEL_WHITE:
							if(nBlue < 255) {
								if(nBlue - nDistance <= 255)
									nBlue -= nDistance;
								else 
									nBlue = 255;
							} else {
								if(nGreen < 255) {
									if(nGreen -nDistance <= 255)
										nGreen -= nDistance;
									else 
										nGreen = 255;
								} else if(m_bIsChannelLoop) {
									m_nColorChannel = Configuration.COLOR_CHANNEL_BLUE;
								}
							}	
							break;														
						default:
							break;
						}	
					}	
					
					if(QuickFlash.m_bFlagLog) {
						Log.i(DEBUG_TAG, "-> red : " + nRed + ", green : " + nGreen + ", blue : " + nBlue);
						Log.i(DEBUG_TAG, "fLastSpace : " + m_fLastSpace + ", fSpace : " + getDistance(event));
						Log.i(DEBUG_TAG, String.format("color : %08x", 0xff000000 | nRed << 16 | nGreen << 8 | nBlue));
					}
										
					// Saves the channel and colour and paints them on every move. Resetting the
					// baseline makes each step depend only on the change since the previous move.
					Configuration.setScreenFlashColorChannel(m_nColorChannel);
					Configuration.setScreenFlashColor(0xff000000 | nRed << 16 | nGreen << 8 | nBlue);
					mTextFlash.setBackgroundColor(Configuration.getScreenFlashColor());
					m_fLastSpace = getDistance(event);				
				}																					
			}
			
			if(QuickFlash.m_bFlagLog) Log.i(DEBUG_TAG, "Action move... ");
			break;
		default:
			break;
		}
		
		return true;
	}
	
	/**
	 * Euclidean distance between the first two pointers. It is reached only in pinch mode, which a
	 * second pointer going down sets.
	 */
	private float getDistance(MotionEvent event) {
		
		float fX = event.getX(0) - event.getX(1);
		float fY = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(fX * fX + fY * fY); 
	}
	
	/**
	 * The step is value divided by screen height. Positive steps are capped at 1, and zero or
	 * negative ones stop at the 0.1 floor. With height 2000, value -300 gives -0.15, so 0.2 would
	 * drop to 0.05 and be clamped to 0.1.
	 */
	private void changeBrightness(float value) {		
		
		WindowManager.LayoutParams mParams = getWindow().getAttributes();
		float fStep = value / m_nScreenHeight;
		if(fStep > 0) {			
			if((m_fBrightness + fStep) <= 1) {
				m_fBrightness += fStep;
			} else {
				m_fBrightness = 1;
			}			
		} else {
			if(fStep <= 0) {	
				if((m_fBrightness + fStep) >= 0.1f) {
					m_fBrightness += fStep;
				} else {
					m_fBrightness = 0.1f;
				}
				
			}
		}
		
		// The brightness is applied through the window attributes, so it affects only this
		// activity's window.
		mParams.screenBrightness = m_fBrightness;
		getWindow().setAttributes(mParams);
		if(QuickFlash.m_bFlagLog) Log.i(DEBUG_TAG, "Brightness : " + m_fBrightness);
	}
}
