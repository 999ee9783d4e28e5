/*
 * Holds app-wide settings as static state: one Context and one private SharedPreferences file,
 * plus typed getters and setters for each stored key, screen and density helpers, raw-text
 * resource loading, and dialog and toast helpers. setContext must run first, because
 * getPreferences just returns the stored field and getVersion and getRawTextFile read through
 * mContext. Every setter goes through setPreferences, which picks putInt, putBoolean or putString
 * by key, so each key must be written with the matching boxed type. The flash time limit is stored
 * as an index into a fixed table of minutes rather than as minutes.
 */
package com.dalneto.QuickFlash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class Configuration {

	protected static final String DEBUG_TAG = "*** Configuration ***";
	
	protected static final String WIDGET_UPDATE = "com.dalneto.QuickFlash.WIDGET_UPDATE";
	
	/**
	 * Set by setContext only while null, so later calls never replace the first context given.
	 */
	protected static Context mContext = null;
	
	protected static SharedPreferences mPreferences = null;
	
	public static final int FLASHTARGET_FLASH = 1;
	public static final int FLASHTARGET_DISPLAY = 2;
	
	public static final int COLOR_CHANNEL_RED = 1;
	public static final int COLOR_CHANNEL_GREEN = 2;
	public static final int COLOR_CHANNEL_BLUE = 3;
	public static final int COLOR_CHANNEL_WHITE = 4;
	
	protected class SharedFile {
		/**
		 * Name of the preferences file that setContext and setPreferences open.
		 */
		private static final String DEFAULT = "QuickFlash";
	}
	
	protected static boolean isAd() {
		return true;
	}
	
	/**
	 * Scale factor from dp to pixels: densityDpi divided by the 160 dpi baseline, so a 240 dpi
	 * screen gives 1.5.
	 */
	protected static float getDensityDpi(Activity activity) {
		DisplayMetrics mMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
		return (mMetrics.densityDpi / 160f);
	}
	
	/**
	 * outerRadii needs at least eight entries, an x and a y radius for each corner from top-left
	 * clockwise, all in dp; with dpi 1.5 a radius of 10 becomes 15 px. The null inset arguments
	 * make a solid rounded rectangle.
	 */
	protected static ShapeDrawable getDrawable(float dpi, int width, int height, int color, float[] outerRadii) {
    	ShapeDrawable rndRect = new ShapeDrawable(new RoundRectShape(
    			new float[] { 
    						outerRadii[0] * dpi, outerRadii[1] * dpi, 
    						outerRadii[2] * dpi, outerRadii[3] * dpi,
    						outerRadii[4] * dpi, outerRadii[5] * dpi,
    						outerRadii[6] * dpi, outerRadii[7] * dpi
    				  }, null, null));

    	// Sizes are dp scaled by dpi and truncated, so width 45 at 1.5 gives 67 px rather than
    	// 67.5.
    	rndRect.setIntrinsicHeight((int) (height * dpi));
    	rndRect.setIntrinsicWidth((int) (width * dpi));
    	rndRect.getPaint().setColor(color);
    	
    	return rndRect;
	}
	
	/**
	 * Both return the display size in pixels.
	 */
	public static int getScreenWidth(Activity activity) {
		return activity.getWindowManager().getDefaultDisplay().getWidth();
	}
	
	public static int getScreenHeight(Activity activity) {
		return activity.getWindowManager().getDefaultDisplay().getHeight();
	}
	
	protected static String getVersion() {
		// Fallback returned when the package lookup fails; the lookup needs setContext to have
		// run.
		String strVersion = "1.0.0";
		
		try {
			PackageInfo mPInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			strVersion = mPInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return strVersion;
	}

	/**
	 * Reads the locale string from app resources, falling back to "KO" before setContext has run.
	 */
	protected static String getLocale() {
		if (mContext != null) {
			return mContext.getResources().getString(R.string.locale);
		} else {
			return "KO";
		}
	}
	
	/**
	 * Returns the bare language code such as "ko", which AdBanner compares to choose its ad
	 * network; the country details are only logged.
	 */
	protected static String getSystemLocale(Context context) {
		Locale mLocale = context.getResources().getConfiguration().locale;

		if (QuickFlash.m_bFlagLog) {
			Log.i(DEBUG_TAG, "DisplayCountry : " + mLocale.getDisplayCountry() );
			Log.i(DEBUG_TAG, "Country : " + mLocale.getCountry() );
			Log.i(DEBUG_TAG, "Language : " + mLocale.getLanguage() );
		}
		
		return mLocale.getLanguage();
	}
	
	/**
	 * Reads the whole raw resource as UTF-8 in 1024-char chunks and returns an empty string if the
	 * encoding is unavailable or a read fails; the finally block closes both streams either way.
	 */
	protected static String getRawTextFile(int resId) {
		StringBuffer mContent = new StringBuffer();
		char[] cBuffer = new char[1024];
		
		InputStream mFile = mContext.getResources().openRawResource(resId);
		
		InputStreamReader mReader = null;
		
		try {
			mReader = new InputStreamReader(mFile, "UTF8");
		} catch (UnsupportedEncodingException e1) {
			return "";
		}
		
		try {
			while (true) {
				int nCount = mReader.read(cBuffer);
				
				// read returns -1 only at end of stream; a positive count tells how much of the
				// buffer holds new characters.
				if (nCount == -1) {
					break;
				}
				
				mContent.append(cBuffer, 0, nCount);
				
				cBuffer = new char[1024];
			}
			
		} catch (IOException e) {
			return "";
		} finally {
			if (mReader != null) {
				try {
					mReader.close();
				} catch (IOException e) {
				}
			}
			
			if (mFile != null) {
				try {
					mFile.close();
				} catch (IOException e) {
				}
			}
		}
		
		// Trimming comes first, then line endings are unified, so "a\r\nb\r\n" becomes "a\r\nb"
		// and then "a\nb".
		return mContent.toString().trim().replace("\r\n", "\n");
	}

	/**
	 * True only when the stored version equals the current versionName, that is, after
	 * setUpdateCheck was called with this version.
	 */
	protected static boolean isUpdateCheck() {
		String strVersion = getPreferences().getString(DEF_PREF_UPDATECHECK, "");
		
		return (mContext != null && strVersion.equals(getVersion()));
	}
	
	protected static void setUpdateCheck(String version) {
		setPreferences(DEF_PREF_UPDATECHECK, version);
	}
	
	public static void hideSoftkeyboard(Context context, View v) {
		InputMethodManager mIMM = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		mIMM.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	protected static void showMessage(Context context, int resId, DialogInterface.OnClickListener... listener) {
		showMessage(context, context.getResources().getString(resId), listener);
	}
	
	/**
	 * A present, non-null first listener handles OK, otherwise OK just dismisses; a non-null
	 * second listener adds a Cancel button.
	 */
	protected static void showMessage(Context context, String msg, DialogInterface.OnClickListener... listener) {
		try {
			AlertDialog.Builder mDlg = new AlertDialog.Builder(context)
												   .setMessage(msg);
			
			if (listener.length > 0 && listener[0] != null) {
				mDlg.setPositiveButton(android.R.string.ok, listener[0]);
			} else {
				mDlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			}
			
			if (listener.length > 1 && listener[1] != null) {
				mDlg.setNegativeButton(android.R.string.cancel, listener[1]);
			}
			
			mDlg.show();
		} catch (WindowManager.BadTokenException e) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	protected static void showToast(Context context, int resId) {
		showToast(context, context.getResources().getString(resId));
	}
	
	protected static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Each field is filled only while null, so the first context wins and later calls change
	 * nothing; the preferences file opens in MODE_PRIVATE.
	 */
	protected static void setContext(Context context){
		if (mContext == null){
			mContext = context;
		}
		if (mPreferences == null){
			mPreferences = mContext.getSharedPreferences( SharedFile.DEFAULT, Context.MODE_PRIVATE );
		}
	}
	
	private static SharedPreferences getPreferences(){
		return mPreferences;
	}
	
	private static void setPreferences(String title, Object value){
		SharedPreferences.Editor mEditor = getPreferences().edit();
		
		// The key lists decide the stored type: int keys, boolean keys and string keys. A value of
		// another boxed type throws ClassCastException, and an unlisted key writes nothing yet
		// still commits.
		if (title.equals(DEF_PREF_FLASH_TIMELIMIT) ||
			title.equals(DEF_PREF_FLASHTARGET) ||
			title.equals(DEF_PREF_MORSECODE_SPEED) ||
			title.equals(DEF_PREF_SCREENFLASH_COLOR) ||
			title.equals(DEF_PREF_SCREENFLASH_COLORCHANNEL)) {
			
			mEditor.putInt(title, (Integer)value);
		} else if (title.equals(DEF_PREF_BATTERY_STATUS) ||
				   title.equals(DEF_PREF_KEEP_SCREEN_ON) ||
				   title.equals(DEF_PREF_QUITCHECK) ||
				   title.equals(DEF_PREF_STARTUP) ||
				   title.equals(DEF_PREF_STATUSFLASH) ||
				   title.equals(DEF_PREF_STATUSSOUND) ||
				   title.equals(DEF_PREF_PHONE_SHAKE) ||
				   title.equals(DEF_PREF_WIDGET_FLASH_ON)) {
			
			mEditor.putBoolean(title, (Boolean)value);
		} else if (title.equals(DEF_PREF_URGENT_MORSECODE) ||
				   title.equals(DEF_PREF_UPDATECHECK)) {
			
			mEditor.putString(title, (String)value);
		}
		
		// commit writes synchronously before the instance is fetched again below.
		mEditor.commit();
		
		mPreferences = mContext.getSharedPreferences( SharedFile.DEFAULT, Context.MODE_PRIVATE );
	}

	protected static int getFlashTimeLimitIndex() {
		// Default index 2 maps to 3 minutes in getFlashTimeLimit.
		return getPreferences().getInt(DEF_PREF_FLASH_TIMELIMIT, 2);
	}
	
	protected static void setFlashTimeLimitIndex(int index) {
		setPreferences(DEF_PREF_FLASH_TIMELIMIT, index);
	}
	
	protected static int getFlashTimeLimit() {
		// Stored index 0 to 4 maps to 1, 2, 3, 5 or 10 minutes; any other index, including an
		// out-of-range stored value, gives 15.
		switch(getFlashTimeLimitIndex()) {
		case 0: return 1;	// 1분
		case 1: return 2;	// 2분
		case 2: return 3;	// 3분
		case 3: return 5;	// 5분
		case 4: return 10;	// 10분
		default: return 15;	// 15분
		}
	}
	
	/**
	 * Clamps to 1..15, e.g. 20 becomes 15, then stores the index of the longest limit not above
	 * it, e.g. 4 stores index 2 (3 minutes).
	 */
	protected static void setFlashTimeLimit(int minutes) {
		if (minutes < MIN_FLASH_TIMELIMIT) {
			minutes = MIN_FLASH_TIMELIMIT;
		} 
		
		if (minutes > MAX_FLASH_TIMELIMIT) {
			minutes = MAX_FLASH_TIMELIMIT;
		}
		
		// Must list the same minutes, in the same order, as getFlashTimeLimit's switch; after
		// clamping, minutes is at least 1, so the downward search stops at index 0 at the latest.
		int[] nMinutes = { 1, 2, 3, 5, 10, 15 };
		int index = nMinutes.length - 1;
		while (nMinutes[index] > minutes) index--;
		setFlashTimeLimitIndex(index);
	}
	
	protected static boolean isBatteryStatusShow() {
		return getPreferences().getBoolean(DEF_PREF_BATTERY_STATUS, true);
	}
	
	protected static void setBatteryStatusShow(boolean flag) {
		setPreferences(DEF_PREF_BATTERY_STATUS, flag);
	}
	
	protected static boolean isKeepScreenOn() {
		return getPreferences().getBoolean(DEF_PREF_KEEP_SCREEN_ON, false);
	}
	
	protected static void setKeepScreenOn(boolean flag) {
		setPreferences(DEF_PREF_KEEP_SCREEN_ON, flag);
	}
	
	protected static boolean isQuitChecked() {
		return getPreferences().getBoolean(DEF_PREF_QUITCHECK, false);
	}
	
	protected static void setQuitChecked(boolean flag) {
		setPreferences(DEF_PREF_QUITCHECK, flag);
	}
	
	public static boolean isStartUp() {
		return getPreferences().getBoolean(DEF_PREF_STARTUP, false);
	}
	
	public static void setStartUp(boolean flag) {
		setPreferences(DEF_PREF_STARTUP, flag);
	}
	
	public static int getFlashTarget() {
		return getPreferences().getInt(DEF_PREF_FLASHTARGET, FLASHTARGET_FLASH);
	}
	
	public static void setFlashTarget(int mode) {
		setPreferences(DEF_PREF_FLASHTARGET, mode);
	}
	
	public static String getUrgentMorseCode() {
		return getPreferences().getString(DEF_PREF_URGENT_MORSECODE, "SOS");
	}
	
	public static void setUrgentMorseCode(String chars) {
		setPreferences(DEF_PREF_URGENT_MORSECODE, chars);
	}
	
	public static boolean isStatusFlash() {
		return getPreferences().getBoolean(DEF_PREF_STATUSFLASH, true);
	}
	
	public static void setStatusFlash(boolean flag) {
		setPreferences(DEF_PREF_STATUSFLASH, flag);
	}
	
	public static boolean isStatusSound() {
		return getPreferences().getBoolean(DEF_PREF_STATUSSOUND, true);
	}
	
	public static void setStatusSound(boolean flag) {
		setPreferences(DEF_PREF_STATUSSOUND, flag);
	}
	
	public static int getMorseCodeSpeed() {
		return getPreferences().getInt(DEF_PREF_MORSECODE_SPEED, 5);
	}
	
	/**
	 * Clamps to 1..10 before storing and returns the stored value, so 12 stores and returns 10 and
	 * 0 gives 1; the getter's default is 5.
	 */
	public static int setMorseCodeSpeed(int speed) {
		if (speed < MIN_MORSECODE_SPEED) {
			speed = MIN_MORSECODE_SPEED;
		} else if (speed > MAX_MORSECODE_SPEED) {
			speed = MAX_MORSECODE_SPEED;
		}
		
		setPreferences(DEF_PREF_MORSECODE_SPEED, speed);
		
		return speed;
	}
	
	public static boolean isScreenColorShake() {
		return getPreferences().getBoolean(DEF_PREF_PHONE_SHAKE, true);
	}
	
	public static void setScreenColorShake(boolean flag) {
		setPreferences(DEF_PREF_PHONE_SHAKE, flag);
	}
	
	public static int getScreenFlashColor() {
		return getPreferences().getInt(DEF_PREF_SCREENFLASH_COLOR, Color.WHITE);
	}
	
	public static void setScreenFlashColor(int color) {
		setPreferences(DEF_PREF_SCREENFLASH_COLOR, color);
	}

	public static int getScreenFlashColorChannel() {
		return getPreferences().getInt(DEF_PREF_SCREENFLASH_COLORCHANNEL, COLOR_CHANNEL_BLUE);
	}

	public static void setScreenFlashColorChannel(int channel) {
		setPreferences(DEF_PREF_SCREENFLASH_COLORCHANNEL, channel);
	}
	
	public static boolean isWidgetFlash() {
		return getPreferences().getBoolean(DEF_PREF_WIDGET_FLASH_ON, false);
	}
	
	public static void setWidgetFlash(boolean flag) {
		setPreferences(DEF_PREF_WIDGET_FLASH_ON, flag);
	}

	/**
	 * These strings are the stored key names; renaming one orphans values already saved under it,
	 * and each must appear in setPreferences's type lists to be written.
	 */
	private static final String DEF_PREF_FLASH_TIMELIMIT = "FlashTimeLimit";
	private static final String DEF_PREF_BATTERY_STATUS = "BatteryStatus";
	private static final String DEF_PREF_KEEP_SCREEN_ON = "KeepScreenOn";
	private static final String DEF_PREF_QUITCHECK = "QuitCheck";
	private static final String DEF_PREF_STARTUP = "StartUp";
	private static final String DEF_PREF_FLASHTARGET = "FlashTarget";
	private static final String DEF_PREF_URGENT_MORSECODE = "UrgentMorseCode";
	private static final String DEF_PREF_STATUSFLASH = "StatusFlash";
	private static final String DEF_PREF_STATUSSOUND = "StatusSound";
	private static final String DEF_PREF_UPDATECHECK = "UpdateCheck";
	private static final String DEF_PREF_MORSECODE_SPEED = "MorseCodeSpeed";
	private static final String DEF_PREF_PHONE_SHAKE = "ScreenColorShake";
	private static final String DEF_PREF_SCREENFLASH_COLOR = "ScreenFlashColor";
	private static final String DEF_PREF_SCREENFLASH_COLORCHANNEL = "ScreenFlashChannel";
	private static final String DEF_PREF_WIDGET_FLASH_ON = "WidgetFlashOn";
	
	/**
	 * Bounds used by setMorseCodeSpeed and setFlashTimeLimit for clamping.
	 */
	private static final int MIN_MORSECODE_SPEED = 1;
	private static final int MAX_MORSECODE_SPEED = 10;
	
	private static final int MIN_FLASH_TIMELIMIT = 1;
	private static final int MAX_FLASH_TIMELIMIT = 15;
	
}
