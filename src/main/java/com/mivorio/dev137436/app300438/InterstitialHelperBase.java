package com.mivorio.dev137436.app300438;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Base of an ad network's interstitial helpers. While an interstitial shows, the audio is paused:
 * show() starts the pause listener and asks AudioService to PAUSE_IF_PLAYING; the service answers
 * with its PAUSED broadcast, and the listener keeps the paused item, which the close sends back
 * with PLAY_IF_PAUSED. One interstitial shows at a time, so that state is shared (static).
 */
public abstract class InterstitialHelperBase {
    private static final String TAG = "InterstitialHelperBase";

    /** The activity that showed the interstitial; null when none is showing. */
    static Context interstitialContext;
    /** Whether show() found the audio service (startService(PAUSE_IF_PLAYING) gave non-null). */
    static boolean audioServiceExists;
    /** The item the service paused for the interstitial; null when it paused none. */
    static AudioItem pausedAudioItem;
    /** Set while the PAUSED broadcast of the latest show() may still come. */
    static boolean waitingForPause;
    /** The local broadcast manager the pause listener is registered on. */
    static LocalBroadcastManager broadcastManager;

    private static final BroadcastReceiver pauseListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (waitingForPause) {
                pausedAudioItem = intent.getParcelableExtra(AudioService.EXTRA_AUDIO_ITEM);
                waitingForPause = false;
            }
        }
    };

    /** Listens on broadcastManager for the service's PAUSED broadcast. */
    static void startPauseListener() {
        if (broadcastManager != null)
            broadcastManager.registerReceiver(pauseListener, new IntentFilter(AudioService.BROADCAST_PAUSED));
    }

    static void stopPauseListener() {
        if (broadcastManager != null)
            broadcastManager.unregisterReceiver(pauseListener);
    }

    protected abstract boolean isAvailable();

    /** Builds the interstitial and starts loading it; false when the helper can't. */
    protected abstract boolean initialize(Activity activity);

    protected abstract int getType();

    /** Shows the loaded interstitial; false when none is loaded. */
    protected abstract boolean show(Activity activity);

    protected abstract boolean isLoaded();

    /** Drops the interstitial. */
    protected abstract void clear();

    /** Drops a loaded interstitial; a helper that holds none has nothing to do. */
    protected void reset() {
    }

    /** The interstitial failed to load. */
    protected void notifyAdFailed() {
        Log.w(TAG, "Interstitial of ad type " + getType() + " failed to load");
    }

    /** The interstitial was closed. */
    protected void notifyAdClosed() {
        Log.d(TAG, "Interstitial of ad type " + getType() + " closed");
    }
}
