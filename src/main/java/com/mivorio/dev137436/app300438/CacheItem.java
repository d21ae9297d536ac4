package com.mivorio.dev137436.app300438;

/**
 * One entry of an AudioCacheMap: the state of a source URI in the download cache and the name of
 * its file in the cache directory.
 */
final class CacheItem {
    enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /** True while the downloaded file is kept in the cache. */
    boolean downloaded;
    /** The file's name in the cache directory (not the full path); empty until a path is set. */
    String fileName = "";
    CacheState state = CacheState.NONE;
    int progress;
    int hash;

    /**
     * A new entry with state NONE, no file name and the flag off, for keys the cache does not
     * hold.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
