package com.mivorio.dev137436.app300438;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that cache index file in
 * internal storage, and answers SAVED, or ERROR when no map is registered or the write fails.
 * Each answer echoes the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    // Requests dropped because the service is stopped are answered CANCELLED.
    private final Set<Intent> waiting = Collections.newSetFromMap(new ConcurrentHashMap<Intent, Boolean>());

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
        if (intent != null) {
            waiting.add(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        for (Intent intent : waiting) {
            answer("com.mivorio.dev137436.app300438.AudioCacheSaver.broadcast.CANCELLED", intent);
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        waiting.remove(intent);
        String fileName = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String action = "com.mivorio.dev137436.app300438.AudioCacheSaver.broadcast.ERROR";
        if (cache != null) {
            try {
                cache.save(getFileStreamPath(fileName));
                action = "com.mivorio.dev137436.app300438.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        answer(action, intent);
    }

    private void answer(String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
