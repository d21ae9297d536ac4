package com.mivorio.dev137436.app300438;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the cache index file FILENAME from internal storage into a new AudioCacheMap and puts it
 * in AudioCacheService's registry under that name before answering LOADED. A missing file answers
 * FILE_NOT_FOUND, an unreadable one ERROR. Each answer echoes the request's extras (FILENAME,
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    // IntentService drops the requests still queued when it is stopped; each is answered
    // CANCELLED, so the cache service does not wait for it.
    private final Set<Intent> waiting = Collections.newSetFromMap(new ConcurrentHashMap<Intent, Boolean>());

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            waiting.add(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        for (Intent intent : waiting) {
            answer("com.mivorio.dev137436.app300438.AudioCacheLoader.broadcast.CANCELLED", intent);
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        waiting.remove(intent);
        String fileName = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.FILENAME");
        String action = "com.mivorio.dev137436.app300438.AudioCacheLoader.broadcast.ERROR";
        if (fileName != null && fileName.length() > 0) {
            try {
                AudioCacheMap cache = AudioCacheMap.load(getFileStreamPath(fileName));
                AudioCacheService.registerCache(fileName, cache);
                action = "com.mivorio.dev137436.app300438.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException e) {
                action = "com.mivorio.dev137436.app300438.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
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
