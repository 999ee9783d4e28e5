package com.dalneto.QuickFlash;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalneto.QuickFlash.utils.CameraFlash;

import java.util.Date;
import java.util.List;

public class RunnableMorseSend implements Runnable {
	
	protected final static String DEBUG_TAG = "*** RunnableMorseFlash ***";
	
	// 플래쉬 on 동작시 딜레이...
	private final int DEF_SLEEP = 50;
	
	// 플래쉬 객체
	private CameraFlash mFlash;
	
	// Activity Context
	private Context mContext;
	
	// 킨덤글자를 표시할 텍스트뷰
	private TextView mView;
	
	// 모스부호로 변환된 전체 글자...
	private String m_strMorseChars = "";
	
	// 모스부호 문자 코드 데이터 리스트
	private List<int[]> mMorseList;
	
	/** 선택된 글자 위치:
	 * -1 = listview의 선택과 상관 없이 strText의 value를 다 보냄
	 * +value2 = listview의 선택된 위치만 보냄 */
	private int m_nSelectedPosition;
	
	// 중지 신호 발생시 전송할 취소 부호 배열 데이터
	private int[] m_nCancelCodes;
	
	// 전송 속도
	private int m_nSpeed;
	
	// 현재 동작중인 내용을 표시할 리스트 뷰
	private ListView mListView;
	private MorseAdapter mAdapter;
	
	// 사운드 관련
	private final int SOUND_RESTART = 1;
	private final int SOUND_PAUSE = 2;
	private int m_nSoundMode = SOUND_RESTART;
	private MediaPlayer mSound;
	
	// 작동중 동작 인터럽트 신호 - 동작 취소
	private volatile boolean m_bIsInterrupt = false;
	
	// 작동 취소시 취소 부호로 액션...
	private boolean m_bIsCancelCode = false;
	
	// 반복 여부
	private boolean m_bIsRepeat = false;
	
	// 플래쉬 사용
	private boolean m_bIsUseFlash = true;
	
	// 사운드 사용
	private boolean m_bIsUseSound = true;
	
	// 실행 여부
	private boolean m_bIsRunning = false;
	
	// Handler
	private Handler mHandler;
	
	/**
	 * Static, so one listener serves every instance and the last one set wins.
	 */
	public static RunnableMorseSend.OnFinishListener onFinishListener = null;
	
	/**
	 * Needs a thread with a Looper, since the Handler binds to it. The ListView's adapter must be
	 * a MorseAdapter or the cast throws. With isUseFlash false no CameraFlash is made until a later
	 * setUseFlash(true) needs one for the torch.
	 */
	public RunnableMorseSend(Context c, TextView v, String strText, List<int[]> morseList, int nSelectedPosition, int[] nCodes, int nSpeed, ListView l, boolean isUseFlash, boolean isUseSound) {
		mContext = c;
		mView = v;
		m_strMorseChars = strText;
		mMorseList = morseList;
		m_nSelectedPosition = nSelectedPosition;
		m_nCancelCodes = nCodes;
		m_nSpeed = nSpeed;
		mListView = l;
		
		if (isUseFlash) {
			mFlash = new CameraFlash(mContext);
		} else {
			mFlash = null;
		}
		
		if (mListView != null) {
			mAdapter = (MorseAdapter) mListView.getAdapter();
		} else {
			mAdapter = null;
		}
		
		m_bIsUseFlash = isUseFlash;
		m_bIsUseSound = isUseSound;
		
		mHandler = new Handler();
	}
	
	@Override
	public void run() {
		
		m_bIsRunning = true;
		
		switch (m_nSoundMode) {
			case SOUND_RESTART:
				mSound = MediaPlayer.create(mContext, R.raw.pp);
				break;
			case SOUND_PAUSE:
				try {
					mSound = new MediaPlayer();
					mSound.setDataSource(mContext, Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/" + "pp"));
					mSound.setLooping(true);
					try {
	                    mSound.prepare();
                    } catch (Exception e) {
                    	if (QuickFlash.m_bFlagLog) e.printStackTrace();
                    }
					
					mSound.start();
					// Busy-wait until playback has actually moved, so the primed looping player
					// resumes at once later. Any setup failure falls back to SOUND_RESTART.
					while (mSound.getCurrentPosition() < 1) { }
					mSound.pause();
					
					break;
				} catch (Exception e) {
					m_nSoundMode = SOUND_RESTART;
					
					mSound = MediaPlayer.create(mContext, R.raw.pp);
					
					if (QuickFlash.m_bFlagLog) e.printStackTrace();
					break;
				}
		}
		
		// Short settle time before the first code is sent.
		try {
	        Thread.sleep(100);
        } catch (InterruptedException e) {
        	if (QuickFlash.m_bFlagLog) e.printStackTrace();
        }
		
		do {
			int i = 0;
			int j = 0;
			int x = 0;
			
			if (mAdapter != null) {
				mAdapter.resetMorseData();
			}
			
			for (int[] nCodes : mMorseList) {
				if (QuickFlash.m_bFlagLog) {
					String strCodes = "";
					for (x = 0; x < nCodes.length; x++) {
						strCodes += nCodes[x] + ", ";
					}
					Log.i(DEBUG_TAG, "nCodes[" + i + "] : " + strCodes);
				}
				
				for (x = 0; x < nCodes.length; x++) {
					// A -3 code starts the next character: i counts characters across all entries
					// and j the code position within the current one. Codes alternate a light
					// element and a gap, so j / 2 is the light element's index.
					if (nCodes[x] == -3) {
						i++;
						j = 0;
					}
					
					// When a single position is selected, codes of other characters are skipped
					// without taking any time.
					if (m_nSelectedPosition > -1) {
						if (i != m_nSelectedPosition) {
							continue;
						}
					}
					
					refreshListviewPosition(i, j / 2);
					
					if (mView != null && m_strMorseChars.length() > i) {
						final String strChar = m_strMorseChars.charAt(i) + "";
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mView.setText(strChar);
							}
						});
					}
					
					if (nCodes[x] > 0) { // 1 = Flash On and play sound...
						if (m_bIsUseFlash) {
							if (mFlash == null) mFlash = new CameraFlash(mContext);
							if (mFlash != null) {
								if (mFlash.isFlashMode() == CameraFlash.FLASH_TORCH) {
									mFlash.torchOn();
								}
							}
						}
						
						if (mView != null && mView.getVisibility() != View.VISIBLE) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									mView.setVisibility(View.VISIBLE);
								}
							});
						}
						
						if (m_bIsUseSound && mSound != null) {
							mSound.start();
							// Timing starts only once the tone is audible.
							while (mSound.getCurrentPosition() < 1) { }
						}
					}
					
					sleep(nCodes[x], true);
					
					// Turned off regardless of m_bIsUseFlash, so toggling flash mid-run cannot
					// leave the torch lit.
					if (mFlash != null) {
						if (mFlash.isTorchOn()) {
							mFlash.torchOff();
						}
					}
					
					if (mView != null && mView.getVisibility() != View.INVISIBLE) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mView.setVisibility(View.INVISIBLE);
							}
						});
					}
					
					if (mSound != null) {
						switch (m_nSoundMode) {
							case SOUND_RESTART:
								// A fresh player per tone makes each beep start from the
								// beginning.
								if (mSound.isPlaying()) mSound.stop();
								mSound.release();
								mSound = MediaPlayer.create(mContext, R.raw.pp);
								break;
							case SOUND_PAUSE:
								if (mSound.isPlaying()) mSound.pause();
								break;
						}
					}
					
					if (m_bIsInterrupt) {
						break;
					} else {
						j++;
					}
				}
				
				// An interrupt also ends repeating. With a cancel code, sleep(-7) waits 14 units
				// first, e.g. speed 1 gives 14 × 50 = 700 ms.
				if (m_bIsInterrupt) {
					m_bIsRepeat = false;
					
					if (m_bIsCancelCode) {
						sleep(-7, false);
						
						for (x = 0; x < m_nCancelCodes.length; x++) {
							if (m_nCancelCodes[x] > 0) { // 1 = Flash On and play sound...
								if (m_bIsUseFlash) {
									if (mFlash != null) {
										mFlash.torchOn();
									}
								}
								
								if (mView != null && mView.getVisibility() != View.VISIBLE) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											mView.setVisibility(View.VISIBLE);
										}
									});
								}
								
								if (m_bIsUseSound && mSound != null) {
									mSound.start();
									while (mSound.getCurrentPosition() < 1) { }
								}
							}
							
							sleep(m_nCancelCodes[x], false);
							
							if (mFlash != null) {
								if (mFlash.isTorchOn()) {
									mFlash.torchOff();
								}
							}
							
							if (mView != null && mView.getVisibility() != View.INVISIBLE) {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										mView.setVisibility(View.INVISIBLE);
									}
								});
							}
							
							if (mSound != null) {
								switch (m_nSoundMode) {
									case SOUND_RESTART:
										if (mSound.isPlaying()) mSound.stop();
										mSound.release();
										mSound = MediaPlayer.create(mContext, R.raw.pp);
										break;
									case SOUND_PAUSE:
										if (mSound.isPlaying()) mSound.pause();
										break;
								}
							}
						}
					}
					
					break;
				} else {
					i++;
					j = 0;
				}
			}
			
			if (m_bIsRepeat) {
				long lTime = new Date().getTime();
				// Gap between repeats, e.g. speed 2 gives 10 × 2 × 2 × 50 = 2000 ms.
				long lSleep = 10 * 2 * m_nSpeed * DEF_SLEEP;
				
				do {
					if (m_bIsInterrupt) {
						m_bIsRepeat = false;
						break;
					}
				} while (new Date().getTime() - lTime <= lSleep);
			} else {
				// Called with i past the last character so the final item is marked finished.
				if (!m_bIsInterrupt && m_nSelectedPosition <= -1) {
					refreshListviewPosition(i, j);
				}
			}
		} while (m_bIsRepeat);
		
		// Resources are released before the listener runs; m_bIsRunning stays true until it
		// returns.
		release();
		
		// Listener 호출...
		if (onFinishListener != null) onFinishListener.onFinish(m_nSelectedPosition, m_bIsInterrupt);
		
		m_bIsRunning = false;
	}
	
	private void sleep(int nTime, boolean bIsInterrupt) {
		long lTime = new Date().getTime();
		// One unit is m_nSpeed × 50 ms, read on every call, so setSpeed affects the next code.
		// Positive codes last |nTime| units and negative ones twice that, e.g. speed 2: 3 gives
		// 300 ms, -3 gives 600 ms.
		// With bIsInterrupt true an interrupt ends the wait early.
		long lSleep = 1 * m_nSpeed * DEF_SLEEP; // 1 ~ n * 딜레이
		
		if (nTime <= -1) {
			lSleep *= 2; // 음수 (쉬는 시간)일 경우, 2배...
		}
		lSleep *= Math.abs(nTime);
		
		do {
			if (bIsInterrupt && m_bIsInterrupt) break;
		} while (new Date().getTime() - lTime <= lSleep);
	}
	
	private void refreshListviewPosition(final int nItemCurrent, final int nCodeCurrent) {
		if (mListView != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mAdapter != null) {
						// Only in full-send mode is the previous item switched off.
						if (m_nSelectedPosition < 0 && nItemCurrent > 0) {
							mAdapter.setMorseData(nItemCurrent - 1, true, -1); // 예전 데이터 끄기...
						}
						
						mAdapter.setMorseData(nItemCurrent, false, nCodeCurrent);
						mAdapter.notifyDataSetChanged();
						
						// Scrolls so one item above the current one stays visible, 5 px from the
						// top.
						mListView.setSelectionFromTop((nItemCurrent > 0) ? nItemCurrent - 1 : nItemCurrent, 5);
					}
				}
			});
		}
	}
	
	public void setInterrupt(boolean b) {
		// Always stops the run; b only chooses whether the cancel code is sent.
		m_bIsInterrupt = true;
		m_bIsCancelCode = b;
	}
	
	public void setSpeed(int nSpeed) {
		m_nSpeed = nSpeed;
	}
	
	public boolean isRepeat() {
		return m_bIsRepeat;
	}
	
	public void setRepeat(boolean b) {
		m_bIsRepeat = b;
	}
	
	public boolean getUseFlash() {
		return m_bIsUseFlash;
	}
	
	public void setUseFlash(boolean b) {
		m_bIsUseFlash = b;
	}
	
	public boolean getUseSound() {
		return m_bIsUseSound;
	}
	
	public void setUseSound(boolean b) {
		m_bIsUseSound = b;
	}
	
	public boolean isRunning() {
		return m_bIsRunning;
	}
	
	public void release() {
		if (mFlash != null) {
			mFlash.release();
			mFlash = null;
		}
		
		if (mSound != null) {
			mSound.release();
			mSound = null;
		}
	}
	
	public interface OnFinishListener {
		 void onFinish(int nSelectedPostion, boolean bIsInterrupt);
	}
	
	public static void setOnFinishListener(RunnableMorseSend.OnFinishListener listener) {
		onFinishListener = listener;
	}
	
}
