package com.mivorio.dev137436.app300438;

/**
 * Receives the result of a tag read, on the main thread; null when nothing could be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
