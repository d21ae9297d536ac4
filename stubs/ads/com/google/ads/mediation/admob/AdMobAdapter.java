/*
 * Stand-in for the ad SDK's AdMob mediation adapter (Google Mobile Ads), which is not rebuilt
 * here; see com.google.android.gms.ads.InterstitialAd. The app names its class only, as the key
 * of the network extras it adds to an AdRequest.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
