package com.mivorio.dev137436.app300438;

/**
 * The audio cache's settings, read at the start of each cache-sync pass. This app keeps the files
 * it has cached and downloads the tracks queued for the cache.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /**
     * Whether cached and downloaded files are kept.
     */
    public static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Whether tracks queued for the cache are downloaded.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
