package com.mivorio.dev137436.app300438;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the cache index workers (AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater) share: each
 * request is answered with the local broadcast "...NAME.broadcast.ANSWER", which echoes the
 * request's extras. IntentService drops the requests still queued when it is stopped; each is
 * answered CANCELLED, so AudioCacheService does not wait for it.
 */
abstract class AudioCacheWorker extends IntentService {
    private final String broadcastPrefix;
    private final Set<Intent> waiting = Collections.newSetFromMap(new ConcurrentHashMap<Intent, Boolean>());

    AudioCacheWorker(String name) {
        super(name);
        broadcastPrefix = "com.mivorio.dev137436.app300438." + name + ".broadcast.";
    }

    /** Does the request's work on the worker thread; returns the answer, e.g. "SAVED" or "ERROR". */
    protected abstract String handle(Intent intent);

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
            answer("CANCELLED", intent);
        }
        super.onDestroy();
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        waiting.remove(intent);
        answer(handle(intent), intent);
    }

    private void answer(String answer, Intent request) {
        Intent broadcast = new Intent(broadcastPrefix + answer);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
