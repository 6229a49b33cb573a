package com.cyvivik.feedget.adsmanager;

import android.content.Context;

/**
 * Stand-in for the interstitial ad of the ad service, which can't be had here. Having no ad, once
 * resumed it tells the listener it is ready, and when asked to display it says the display has
 * finished.
 */
public class KTAdsLayoutInterstitialHelper {

	public interface KTAdsLayoutInterstitialHelperListener {
		void onInterstitialAdReady(KTAdsLayoutInterstitialHelper interstitial);

		void onAdFinishDisplayed(KTAdsLayoutInterstitialHelper interstitial);
	}

	private final KTAdsLayoutInterstitialHelperListener mListener;
	private boolean mReady = false;

	public KTAdsLayoutInterstitialHelper(KTAdsLayout adsLayout, Context context, long timeout,
			KTAdsLayoutInterstitialHelperListener listener) {
		mListener = listener;
	}

	public void onResume() {
		if (!mReady) {
			mReady = true;
			mListener.onInterstitialAdReady(this);
		}
	}

	public void displayInterstitialWhenReady() {
		mListener.onAdFinishDisplayed(this);
	}
}
