package com.mivorio.dev137436.app300438;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop(); the screens use it
 * to blink the time label while playback is paused.
 */
public class BlinkHandler {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkHandler(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts ticking, or starts again from the first tick if already running.
     */
    public void start() {
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
