package com.mivorio.dev137436.app300438;

import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download (KEY, file PATH) as DOWNLOADED in the cache index file
 * AUDIO_CACHE_FILENAME, which is not the cache service's current file: in the map registered under
 * that name if there is one, otherwise in the file's own entries. The file is then written and
 * SAVED answered, or ERROR. Each answer echoes the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT, ...).
 */
public class AudioCacheUpdater extends AudioCacheWorker {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** Started through startForegroundService, so it goes to the foreground at once. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected String handle(Intent intent) {
        String action = "ERROR";
        if ("com.mivorio.dev137436.app300438.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String fileName = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.KEY");
            try {
                File file = getFileStreamPath(fileName);
                AudioCacheMap cache = AudioCacheService.getCache(fileName);
                if (cache == null) {
                    try {
                        cache = AudioCacheMap.load(file);
                    } catch (FileNotFoundException e) {
                        cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                cache.setFilePath(key, intent.getStringExtra("com.mivorio.dev137436.app300438.extra.PATH"));
                cache.setFlag(key, true);
                cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                cache.save(file);
                action = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return action;
    }
}
