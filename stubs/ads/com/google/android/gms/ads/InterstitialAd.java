/*
 * Stand-in for the ad SDK's InterstitialAd (Google Mobile Ads), a service that is not rebuilt
 * here. It serves no ads: it reports to the listener on the main thread as the SDK does. loadAd
 * reports onAdLoaded for an AdMob ad unit id ("ca-app-pub-..."), and onAdFailedToLoad with
 * ERROR_CODE_INVALID_REQUEST for any other (such as a placeholder left unfilled); show() of a
 * loaded ad reports onAdOpened; close() is the user closing the shown ad and reports onAdClosed.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;

public final class InterstitialAd {
    private final Handler mainHandler;
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;
    private boolean showing;

    public InterstitialAd(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        final boolean valid = adUnitId != null && adUnitId.startsWith("ca-app-pub-");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loaded = valid;
                if (listener == null)
                    return;
                if (valid)
                    listener.onAdLoaded();
                else
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            }
        });
    }

    /** Shows a loaded ad once; an ad not loaded is not shown. */
    public void show() {
        if (!loaded)
            return;
        loaded = false;
        showing = true;
        report(true);
    }

    /** The user closes the shown ad. */
    public void close() {
        if (!showing)
            return;
        showing = false;
        report(false);
    }

    private void report(final boolean opened) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null)
                    return;
                if (opened)
                    listener.onAdOpened();
                else
                    listener.onAdClosed();
            }
        });
    }
}
