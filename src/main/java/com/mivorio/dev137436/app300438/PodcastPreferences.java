package com.mivorio.dev137436.app300438;

import android.content.Context;

/**
 * The playback preferences the screens read when they start.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The stream mode to play in; STREAM is the one mode this app has.
     */
    public static StreamMode getStreamMode(Context context) {
        return StreamMode.STREAM;
    }
}
