package com.mivorio.dev137436.app300438;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache: AudioCacheService implements it.
 */
public interface AudioCacheController {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    void updateItem(String cacheKey, int hashCode, CacheItem.CacheState state);

    void setItemStatus(String cacheKey, CacheItem.CacheState state);

    void setItemProgress(String cacheKey, int progress);

    void setItemFlag(String cacheKey, boolean flag);

    /** Loads the named cache file and merges its entries into the current one. */
    void requestLoad(String fileName);

    CacheItem getItem(String cacheKey);

    boolean downloadFile(String cacheKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String cacheKey);

    boolean deleteCachedFile(String cacheKey);

    boolean isInCache(String cacheKey);

    boolean hasFile(String cacheKey);

    String getFilePath(String cacheKey);

    String getFileName(String cacheKey);

    void setCurrentFile(String fileName);
}
