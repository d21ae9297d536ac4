/*
 * Stand-in for the ad SDK's AdListener (Google Mobile Ads), which is not rebuilt here; see
 * InterstitialAd. Only the callbacks the app overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
