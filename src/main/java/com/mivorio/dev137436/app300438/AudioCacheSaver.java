package com.mivorio.dev137436.app300438;

import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that cache index file in
 * internal storage, and answers SAVED, or ERROR when no map is registered or the write fails.
 * Each answer echoes the request's extras.
 */
public class AudioCacheSaver extends AudioCacheWorker {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started through startForegroundService, so it goes to the foreground at once, on the
     * "audio_cache" channel that AudioCacheService created.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected String handle(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String action = "ERROR";
        if (cache != null) {
            try {
                cache.save(getFileStreamPath(fileName));
                action = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return action;
    }
}
