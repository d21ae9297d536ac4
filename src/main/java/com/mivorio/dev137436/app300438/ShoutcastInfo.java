package com.mivorio.dev137436.app300438;

/**
 * A SHOUTcast server's status, as its /7.html page gives it. A status of 0 reads as offline.
 */
final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /** The values in the order of the status line. */
    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The shared "no server info" marker, compared by identity: a stream whose lookup is skipped,
     * or whose server gave no SHOUTcast data.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The current song, "" when there is none; never null. */
    String getSongTitle() {
        return songTitle;
    }
}
