/*
 * Shows one banner from one of two ad networks inside the layouts passed to showAd, and hides the
 * other layout. The network is picked on the first showAd call and kept in m_nAdMode. The AdMob
 * view is built lazily and attached at once. The Ad@m view is built with this object as its
 * listener and is attached only through showAdam, either from its download callback or from a
 * later getAdam call. A failed Ad@m download switches the mode to AdMob, and destroyAd drops both
 * views so the next show builds new ones.
 */
package com.dalneto.QuickFlash;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.Random;

import net.daum.mobilead.AdConfig;
import net.daum.mobilead.AdHttpListener;
import net.daum.mobilead.MobileAdView;

public class AdBanner implements AdHttpListener {

	protected static final String DEBUG_TAG = "*** AdBanner ***";
	
	protected static final int AD_NONE = -1;
	protected static final int AD_ADMOB = 1;
	protected static final int AD_ADAM = 2;
	
	protected Activity mActivity = null;
	
	protected AdView mAdMobView = null;
	protected MobileAdView mAdamView = null;
	
	protected LinearLayout mLayoutAdMob = null;
	protected LinearLayout mLayoutAdam = null;
	
	/**
	 * AD_NONE until showAd picks a network; after that, only the failure callback changes it,
	 * setting AD_ADMOB.
	 */
	private int m_nAdMode = AD_NONE;
	
	public AdBanner(Activity activity) {
		mActivity = activity;
	}
	
	protected void showAd(LinearLayout admob, LinearLayout adam) {
		mLayoutAdMob = admob;
		mLayoutAdam = adam;
		
		if (m_nAdMode == AD_NONE) {
			// Korean locale picks AdMob or Ad@m at random, others always use AdMob
			if (Configuration.getSystemLocale(mActivity).equals("ko")) {
				Random mRnd = new Random(System.currentTimeMillis());
				// nextInt(2) yields 0 or 1, so adding 1 gives AD_ADMOB (1) or AD_ADAM (2) with
				// equal odds.
				m_nAdMode = mRnd.nextInt(AD_ADAM) + 1;
			} else {
				m_nAdMode = AD_ADMOB;
			}
		}
		switch(m_nAdMode) {
		case AD_ADMOB:
			showAdMob();
			break;
		case AD_ADAM:
			// The return value is unused; a newly built Ad@m view is not attached here but later
			// through showAdam.
			getAdam();
			break;
		}
		
		if (QuickFlash.m_bFlagLog) Log.i(DEBUG_TAG, "AD Mode : " + (m_nAdMode == AD_ADAM ? "Ad@m" : "AdMob"));
	}
	
	/**
	 * Only empties the active network's layout and keeps the cached views alive; with AD_NONE
	 * nothing happens.
	 */
	protected void removeAd() {
		switch(m_nAdMode) {
		case AD_ADMOB:
			removeAdMob();
			break;
		case AD_ADAM:
			removeAdam();
			break;
		}
	}
	
	protected AdView getAdMob() {
		if (mAdMobView == null) {
			mAdMobView = new AdView(mActivity, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
			mAdMobView.loadAd(new AdRequest());
			
			return mAdMobView;
		} else {
			return mAdMobView;
		}

	}
	
	protected void removeAdMob() {
		if (mLayoutAdMob != null) {
			mLayoutAdMob.removeAllViews();
		}
	}
	
	protected void showAdMob() {
		if (getAdMob() != null) {
			try {
				// Adding a view that still has a parent, or adding to a null layout, throws; the
				// catch swallows it and prints only when logging is on.
				mLayoutAdMob.addView(getAdMob());
				mLayoutAdMob.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				if (QuickFlash.m_bFlagLog) e.printStackTrace();
			}
		}
		if (mLayoutAdam != null) {
			mLayoutAdam.setVisibility(View.GONE);
		}
	}
	
	protected MobileAdView getAdam() {
		if (mAdamView == null) {
			if (QuickFlash.m_bFlagLog) Log.i(DEBUG_TAG, "mAdamView is null... new creating...");
			
			AdConfig.setClientId("YOUR_ADAM_CLIENT_ID");
			mAdamView = new MobileAdView(mActivity);
			mAdamView.setRequestInterval(60);
			mAdamView.setAdListener(this);
			mAdamView.setVisibility(View.VISIBLE);
			
			return mAdamView;
		} else {
			if (QuickFlash.m_bFlagLog) Log.i(DEBUG_TAG, "mAdamView is Already exists... call showAdam()...");
			
			showAdam();
			
			return mAdamView;
		}
	}

	protected void removeAdam() {
		if (mLayoutAdam != null) {
			mLayoutAdam.removeAllViews();
		}
	}
	
	protected void showAdam() {
		if (m_nAdMode != AD_ADAM || mLayoutAdam == null) {
			if (QuickFlash.m_bFlagLog) Log.i(DEBUG_TAG, "mLayoutAdam : " + mLayoutAdam);
		} else {
			if (mAdamView != null) {
				try {
					mLayoutAdam.addView(mAdamView);
					mLayoutAdam.setVisibility(View.VISIBLE);
					
					if (QuickFlash.m_bFlagLog) Log.i(DEBUG_TAG, "mAdamView is added... / hasAd() : " + mAdamView.hasAd());
				} catch (Exception e) {
					if (QuickFlash.m_bFlagLog) e.printStackTrace();
				}
			} else {
				if (QuickFlash.m_bFlagLog) Log.i(DEBUG_TAG, "mAdamView : " + mAdamView);
			}
		}
		// Runs whichever branch was taken above, so the AdMob layout is hidden even when nothing
		// was attached.
		if (mLayoutAdMob != null) {
			mLayoutAdMob.setVisibility(View.GONE);
		}
	}

	protected void destroyAd() {
		if(mAdMobView != null) {
			mAdMobView.destroy();
			// References are cleared so getAdMob and getAdam build fresh views; the chosen mode is
			// kept.
			mAdMobView = null;
			if (QuickFlash.m_bFlagLog) Log.i(DEBUG_TAG, "AdMob destroyed...");
		}
		if(mAdamView != null) {
			mAdamView.destroy();
			mAdamView = null;
			
			if (QuickFlash.m_bFlagLog) Log.i(DEBUG_TAG, "Ad@m destroyed...");
		}
	}
	
	@Override
	public void failedDownloadAd_AdListener(int errorno, String errMsg) {
		if (QuickFlash.m_bFlagLog) {
			Log.i(DEBUG_TAG, errorno + " : " + errMsg);
			Log.i(DEBUG_TAG, "Ad@m is destroyed... and AdMob is start...");
		}
		
		mAdamView.destroy();
		m_nAdMode = AD_ADMOB;
		
		showAdMob();
	}

	@Override
	public void didDownloadAd_AdListener() {
		if (QuickFlash.m_bFlagLog){
			Log.i(DEBUG_TAG, "Ad@m download ad success....");
		}
		
		showAdam();
	}

}
