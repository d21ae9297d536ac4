/*
 * Wraps a Google Mobile Ads InterstitialAd for one ad unit ID behind the InterstitialHelperBase
 * contract. initialize creates the ad from the application context, attaches a listener and starts
 * a load with a request from buildAdRequest; show displays the ad only once it has loaded. Before
 * showing, show asks AudioService to pause playback and records the pause-listening state in
 * static fields shared through InterstitialHelperBase. When the ad closes, the listener uses that
 * same state to ask AudioService to resume the paused item, then clears it and notifies the base
 * class. A closed or failed ad is dropped, so initialize must run again before the next show.
 */
package com.mivorio.dev137436.app300438;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class InterstitialAdMob extends InterstitialHelperBase {
    /**
     * Unit ID passed in at construction and used for every ad this instance creates.
     */
    private String adUnitId;
    /**
     * Current ad; it is null before initialize, after a failed load, after close, and after clear
     * or reset, and isLoaded and show treat null as not ready.
     */
    InterstitialAd ad;

    public InterstitialAdMob(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override
    protected final boolean isAvailable() {
        // AdMob always reports itself usable; whether an ad is ready to show is answered by
        // isLoaded instead.
        return true;
    }

    @Override
    protected final boolean initialize(Activity activity) {
        // Returns false only for a null activity; otherwise it returns true at once, while the
        // load finishes later through the listener.
        if (activity != null) {
            new StringBuilder("initializeInterstitial: AdMob unitID - ").append(this.adUnitId);
            // Each call builds a fresh InterstitialAd, replacing any earlier one, so an ad that
            // had already loaded is discarded.
            this.ad = new InterstitialAd(activity.getApplicationContext());
            this.ad.setAdUnitId(this.adUnitId);
            if (this.ad != null) {
                if (!this.ad.isLoaded()) {
                    AdRequest adRequest = buildAdRequest();
                    this.ad.setAdListener(new AdListener() {
                        @Override
                        public final void onAdLoaded() {
                            "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(InterstitialAdMob.this.adUnitId);
                        }

                        @Override
                        public final void onAdFailedToLoad(int errorCode) {
                            "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(InterstitialAdMob.this.adUnitId);
                            // Dropping the ad makes isLoaded and show return false until
                            // initialize is called again.
                            InterstitialAdMob.this.ad = null;
                            InterstitialAdMob.this.notifyAdFailed();
                        }

                        @Override
                        public final void onAdOpened() {
                            "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(InterstitialAdMob.this.adUnitId);
                        }

                        @Override
                        public final void onAdClosed() {
                            InterstitialAdMob.this.ad = null;
                            Context context = InterstitialHelperBase.interstitialContext;
                            // Audio is only touched if show recorded a context and found
                            // AudioService able to start.
                            if (context != null && InterstitialHelperBase.audioServiceExists) {
                                InterstitialHelperBase.stopPauseListener();
                                // Resume the audio that was paused for the interstitial
                                if (InterstitialHelperBase.pausedAudioItem != null) {
                                    // Sends the paused item back to AudioService so playback
                                    // resumes only if it is still paused.
                                    Intent intent = new Intent("com.mivorio.dev137436.app300438.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
                                    intent.putExtra("com.mivorio.dev137436.app300438.extra.AUDIO_ITEM", InterstitialHelperBase.pausedAudioItem);
                                    context.startService(intent);
                                    // Cleared after resuming so that a later close cannot resume
                                    // the same item twice.
                                    InterstitialHelperBase.pausedAudioItem = null;
                                } else {
                                    // No item was recorded as paused, so stop waiting for the
                                    // pause broadcast.
                                    InterstitialHelperBase.waitingForPause = false;
                                }
                            }
                            // The shared context is cleared on every close, whether or not audio
                            // was involved, before the base class is told.
                            InterstitialHelperBase.interstitialContext = null;
                            InterstitialAdMob.this.notifyAdClosed();
                        }
                    });
                    this.ad.loadAd(adRequest);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected final int getType() {
        return com.mivorio.dev137436.app300438.AdType.ADMOB;
    }

    @Override
    protected final boolean show(Activity activity) {
        new StringBuilder("showInterstitial - AdMob unitID").append(this.adUnitId);
        boolean shown = false;
        // With no ad, or one still loading, this returns false and leaves the shared audio state
        // untouched.
        if (this.ad != null) {
            if (this.ad.isLoaded()) {
                InterstitialHelperBase.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(activity);
                InterstitialHelperBase.interstitialContext = activity;
                // The pause listener is registered and waitingForPause set before the pause
                // request goes out, so a reply from the service is not missed.
                InterstitialHelperBase.startPauseListener();
                InterstitialHelperBase.waitingForPause = true;
                // Context.startService returns null when the service cannot be found, which is
                // taken to mean there is no audio to pause.
                InterstitialHelperBase.audioServiceExists = activity.startService(new Intent("com.mivorio.dev137436.app300438.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class)) != null;
                new StringBuilder("Audio service exists: ").append(InterstitialHelperBase.audioServiceExists);
                // Undo the listening state just set up, since no PAUSED broadcast will arrive.
                if (!InterstitialHelperBase.audioServiceExists) {
                    Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                    InterstitialHelperBase.interstitialContext = null;
                    InterstitialHelperBase.waitingForPause = false;
                    InterstitialHelperBase.stopPauseListener();
                }
                // The ad is shown whether or not audio could be paused.
                this.ad.show();
                shown = true;
            }
        }
        return shown;
    }

    @Override
    protected final boolean isLoaded() {
        return this.ad != null && this.ad.isLoaded();
    }

    @Override
    protected final void clear() {
        // clear and reset both just drop the reference; the next show fails until initialize runs
        // again.
        if (this.ad != null) {
            this.ad = null;
        }
    }

    @Override
    protected final void reset() {
        if (this.ad != null) {
            this.ad = null;
        }
    }

    /**
     * Adds each ID in order; a null builder or an empty list returns the builder unchanged, and a
     * null list throws on isEmpty.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> deviceIds) {
        if (builder != null && !deviceIds.isEmpty()) {
            for (int index = 0; index < deviceIds.size(); index++) {
                builder.addTestDevice(deviceIds.get(index));
            }
        }
        return builder;
    }

    /**
     * Builds a new request each time, registering every listed test device and applying the
     * personalization setting read when the request is built.
     */
    private static AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        AdRequest.Builder withTestDevices = addTestDevices(builder,
                Arrays.asList(new String[]{"C39203941AC786B976B85F06ACEB89BE", "5444FE11789FF7333B9F56DB9EC0C446",
                "390628E1FDFD79E35567637E2603A8EB", "EED192D773A9B7436C3A9A743587FA4D",
                "622AA3C27ADCC76B9ABFE62D22F8D4EF", "2286CDC2A13EC017EDC99FCD411F0C92",
                "40B1500D2CDD19C0520EF1919AB29C70", "E43A84FAA5F4D1437B4F711DB66BCD5E",
                "C59B8D0CED3705D8942A7832FB2A3C28"}));
        // Comma-separated IDs are split with surrounding whitespace removed, so "a , b" yields the
        // two IDs "a" and "b".
        String str = "BB92ADBAAC395FBDEC5DDE6746B66D50,155C3BA00F81C0446BD29031F6AFF019";
        if (!str.isEmpty()) {
            List<String> emptyList = new ArrayList<>();
            withTestDevices = addTestDevices(withTestDevices,
                    !str.isEmpty() ? Arrays.asList(str.split("\\s*,\\s*")) : emptyList);
        }
        // Request non-personalized ads when personalization is not allowed
        if (!AdManager.isPersonalizedAdsAllowed()) {
            Bundle bundle = new Bundle();
            bundle.putString("npa", "1");
            // The npa extra is attached as AdMobAdapter network extras on this request only.
            withTestDevices.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }
        return withTestDevices.build();
    }
}
