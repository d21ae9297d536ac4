package com.mivorio.dev137436.app300438;

import android.os.Environment;

/**
 * The download switch the cache service consults. Downloaded files live on external storage
 * (AudioCacheMap.getCachePath), so downloading and deleting are allowed only while it is mounted
 * writable.
 */
final class SettingsActivity {
    private SettingsActivity() {
    }

    static boolean allowDownloading() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
