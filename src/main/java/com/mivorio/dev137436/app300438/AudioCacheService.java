/*
 * Holds one in-memory audio cache map for a named cache file, saves and loads that map through
 * separate saver and loader services, and runs audio downloads through a downloader service.
 * Callers drive it with start intents handled by onStartCommand or with controller calls on a
 * bound instance. Results come back as local broadcasts, which four inner receivers, registered in
 * onCreate and removed in onDestroy, turn into map status changes and re-broadcasts. The receivers
 * and methods share the current map and its file name, the names being saved or loaded, the set of
 * pending download keys and a counter that keeps the service in the foreground while downloads
 * run. A static registry lets maps be handed between this service and the saver and loader by file
 * name, and change and save timestamps decide whether a save is needed.
 */
package com.mivorio.dev137436.app300438;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every controller accessor below delegates to the field cache and returns a neutral default once
 * onDestroy has set it to null.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Name of the cache file the current map belongs to. An empty name means no file has been
     * chosen yet, which setCurrentFile treats by merging into the first file it is given.
     */
    private String currentFileName = "";
    /**
     * Name handed to the running saver, or "" when no save runs. Saver results carrying any other
     * name are ignored, and startSaver will not start a second save for the same name.
     */
    private String savingFileName;
    /**
     * Name handed to the running loader, or "" when idle. loadFile skips a request for the name
     * already loading, and loader CANCELLED, FILE_NOT_FOUND and ERROR results only count when they
     * match it.
     */
    private String loadingFileName;
    /**
     * File name waiting to be loaded. Each saver outcome loads it and clears it, and loadFile or a
     * LOADED result clears it when that name is loaded directly.
     */
    private String queuedFileName = "";
    /**
     * Number of outstanding foreground download starts. Each increment comes from
     * startDownloadForeground; decrements come from endDownloadForeground and the receivers, and
     * every decrement clamps at zero and leaves the foreground when it reaches zero.
     */
    private int activeDownloads;
    /**
     * Keys whose downloads this service is still waiting on. It is created on first use and set
     * back to null whenever it becomes empty, so readers must check for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Time of the last map change, set by the status listener and after loads and merges. Compared
     * with lastSaveMillis to decide whether a save is needed.
     */
    private long lastChangeMillis;
    /**
     * Time the last successful save was reported by the saver receiver; both timestamps start at
     * zero, so nothing counts as unsaved until a change is stamped.
     */
    private long lastSaveMillis;
    /**
     * Static, so it outlives any one service instance and is reachable from the saver and loader
     * by file name. It is created lazily by registerCache. ConcurrentHashMap rejects null values,
     * which is why a null map removes the entry instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Null or empty names are ignored. A non-null map replaces any entry for that name, and a null
     * map removes it.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(fileName, cache);
                } else {
                    cacheRegistry.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            return cacheRegistry != null ? cacheRegistry.get(fileName) : null;
        } else {
            return null;
        }
    }

    /**
     * Saves whatever map is current under the given name, so callers must pass the name that map
     * belongs to; setCurrentFile calls it before switching away.
     */
    private void saveFile(String fileName) {
        startSaver(fileName, cache);
    }
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The builder is created once and reused, so each progress update edits and rebuilds the same
     * notification. Its channel id matches the channel onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Each call must be balanced by one decrement, either through endDownloadForeground or through
     * a receiver handling the download's end, or the service stays in the foreground.
     */
    private void startDownloadForeground(Notification notification) {
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * Example: two downloads raise the counter to 2; the first to end lowers it to 1 and the
     * notification stays; the second lowers it to 0, and stopForeground(true) also removes the
     * notification. The clamp stops an extra decrement from driving it negative.
     */
    private void endDownloadForeground() {
        activeDownloads -= 1;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * Returns the text after the last separator. Backslashes are only searched when the path
     * contains no forward slash. Example: "/a/b/song.mp3" has its last '/' at index 4, so the
     * substring from 5 is "song.mp3"; "song.mp3" with no separator is returned whole, and null
     * gives "".
     */
    static String getFileNameFromPath(String path) {
        String fileName;
        if (path != null) {
            int firstChar = path.lastIndexOf('/');
            if (firstChar < 0) {
                firstChar = path.lastIndexOf('\\');
            }
            if (firstChar >= 0) {
                firstChar += 1;
                fileName = path.substring(firstChar);
            } else {
                fileName = path;
            }
        } else {
            fileName = "";
        }
        return fileName;
    }

    /**
     * Passed as the first constructor argument to each AudioCacheMap this service creates, in the
     * field initializer, in onCreate and in switchToFile.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned for every bind; it carries this service instance to the client.
        return new ServiceBinder<AudioCacheService>(this);
    }
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    LocalBroadcastManager broadcastManager;
    /**
     * Turns deletions reported by the map into DELETED broadcasts on success or an ERROR broadcast
     * with a formatted message on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean successful) {
            if (successful) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created with the instance so controller calls work before onCreate; onCreate replaces it
     * only when it is null or the shared EMPTY map.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Optional external observer, told of each status change after the STATUS_CHANGE broadcast has
     * been sent.
     */
    private AudioCacheController.StatusListener statusListener;
    /**
     * Installed on each map this service adopts. Every status change stamps lastChangeMillis,
     * which is what makes hasUnsavedChanges true and later saves happen, then broadcasts the state
     * name and key and forwards them to statusListener.
     */
    private AudioCacheController.StatusListener cacheListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeMillis = System.currentTimeMillis();
            AudioCacheService service = AudioCacheService.this;
            {
                Intent statusIntent = new Intent();
                statusIntent.setAction("com.mivorio.dev137436.app300438.AudioCache.broadcast.STATUS_CHANGE");
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                statusIntent.putExtra("com.mivorio.dev137436.app300438.extra.STATUS", state.name());
                statusIntent.putExtra("com.mivorio.dev137436.app300438.extra.FILE", key);
                service.broadcastManager.sendBroadcast(statusIntent);
                if (service.statusListener != null) {
                    service.statusListener.onStatusChanged(key, state);
                }
            }
        }
    };
    /**
     * Returns "" once the map has been released in onDestroy.
     */
    public String getCachePath()
    {
        if (cache != null) {
            return cache.getCachePath();
        } else {
            return "";
        }
    }
    public AudioCacheService() {
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any receiver is registered or any broadcast is sent, since all of
        // them go through this local manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Android O and later drop notifications posted to a channel that does not exist, so the
        // channel is created before any download notification. It is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // EMPTY is a shared placeholder map, so it is replaced rather than given this service's
        // listener.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // Hooks the status listener so every change on the current map is stamped and broadcast.
        cache.cacheListener = cacheListener;
        // Each receiver is registered only while its field is null; onDestroy unregisters it and
        // sets the field back to null.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app300438.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev137436.app300438.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev137436.app300438.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev137436.app300438.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app300438.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app300438.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app300438.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app300438.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starting from "" lets startSaver and the saver receiver compare names without a
                // null value in the field.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app300438.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app300438.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev137436.app300438.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app300438.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Reset alongside registration so no stale loading name blocks the first loadFile.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app300438.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app300438.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app300438.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each action reads its own extras; unknown actions fall through to the return with
        // nothing done.
        final String actionName = intent.getAction();
        switch (actionName) {
            // Only brings the service up; onCreate has already prepared the map and receivers.
            case "com.mivorio.dev137436.app300438.AudioCache.action.START": {
                break;
            }
            case "com.mivorio.dev137436.app300438.AudioCache.action.SAVE_CACHE": {
                // With no file name in the intent, the current file is used; if both are empty,
                // saveFile leaves fileName empty and startSaver ignores it.
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.FILENAME");
                if (fileName == null || fileName.length() == 0) {
                    if (currentFileName != null && currentFileName.length() > 0) {
                        fileName = currentFileName;
                    }
                }
                // When ONLY_IF_CHANGED is set, the save runs only if a change was stamped after
                // the last reported save.
                boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev137436.app300438.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || hasUnsavedChanges()) {
                    saveFile(fileName);
                }
                break;
            }
            case "com.mivorio.dev137436.app300438.AudioCache.action.LOAD_CACHE": {
                // Same fallback to the current file name; loadFile ignores a name that is still
                // empty.
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.FILENAME");
                if (fileName == null || fileName.length() == 0) {
                    if (currentFileName != null && currentFileName.length() > 0) {
                        fileName = currentFileName;
                    }
                }
                loadFile(fileName);
                break;
            }
            // Accepted but has no effect here.
            case "com.mivorio.dev137436.app300438.AudioCache.action.SET_ITEM": {
                break;
            }
            case "com.mivorio.dev137436.app300438.AudioCache.action.DOWNLOAD": {
                // The source URI doubles as the map key for the download.
                String cacheKey = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app300438.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY_INTENT");
                downloadFile(cacheKey, overwrite, autoplay, autoplayIntent);
                break;
            }
            case "com.mivorio.dev137436.app300438.AudioCache.action.DELETE": {
                // The key is the source URI; deleteCachedFile checks it and the download setting.
                String cacheKey = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.FROM_URI");
                deleteCachedFile(cacheKey);
                break;
            }
        }
        // START_NOT_STICKY means the system will not recreate the service to redeliver these
        // commands if it is killed.
        return Service.START_NOT_STICKY;
    }

    /**
     * Receivers are removed first so no broadcast arrives while the service is torn down.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while cache is still set, because startSaver registers this map under the
        // current name so the saver can read it after the service is gone.
        saveIfChanged();
        if (cache != null) {
            // The map may stay reachable through the static registry, so its listeners are cleared
            // to stop it calling back into this destroyed service.
            cache.cacheListener = null;
            cache.deleteListener = null;
        }
        // From here on, every controller method falls back to its null-map default.
        cache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again, instead of
        // onBind.
        return true;
    }

    /**
     * Forwards to the current map; does nothing after onDestroy.
     */
    @Override
    public void updateItem(String cacheKey, int hashCode, CacheItem.CacheState state) {
        if (cache != null)
            cache.updateItem(cacheKey, hashCode, state);
    }

    @Override
    public void setItemStatus(String cacheKey, CacheItem.CacheState state) {
        if (cache != null)
            cache.setStatus(cacheKey, state);
    }

    @Override
    public void setItemProgress(String cacheKey, int progress) {
        if (cache != null)
            cache.setProgress(cacheKey, progress);
    }

    @Override
    public void setItemFlag(String cacheKey, boolean flag) {
        if (cache != null)
            cache.setFlag(cacheKey, flag);
    }

    /**
     * The key travels in the FILENAME extra, so one CANCELLED broadcast serves cancelled saves and
     * cancelled loads.
     */
    final void broadcastCancelled(String cacheKey) {
        Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.mivorio.dev137436.app300438.AudioCache.broadcast.CANCELLED");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.mivorio.dev137436.app300438.extra.FILENAME", cacheKey);
        broadcastManager.sendBroadcast(cacheIntent);
    }
    /**
     * Sent when a download request finds the file already present; listeners get both the key and
     * its local path.
     */
    private void broadcastAlreadyInCache(String cacheKey, String filePath) {
        Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.mivorio.dev137436.app300438.AudioCache.broadcast.ALREADY_IN_CACHE");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", cacheKey);
        cacheIntent.putExtra("com.mivorio.dev137436.app300438.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(cacheIntent);
    }
    final void broadcastLoaded(String cacheKey) {
        Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.mivorio.dev137436.app300438.AudioCache.broadcast.LOADED");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.mivorio.dev137436.app300438.extra.FILENAME", cacheKey);
        broadcastManager.sendBroadcast(cacheIntent);
    }
    final void broadcastDownloaded(String cacheKey, String filePath) {
        Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.mivorio.dev137436.app300438.AudioCache.broadcast.DOWNLOADED");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", cacheKey);
        cacheIntent.putExtra("com.mivorio.dev137436.app300438.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(cacheIntent);
    }
    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE extra, used when no detail is
     * available.
     */
    final void broadcastError() {
        Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.mivorio.dev137436.app300438.AudioCache.broadcast.ERROR");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.mivorio.dev137436.app300438.extra.FILE", "");
        broadcastManager.sendBroadcast(cacheIntent);
    }
    /**
     * Error broadcast carrying a readable message and the key it concerns.
     */
    final void broadcastErrorMessage(String cacheKey, String message) {
        Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.mivorio.dev137436.app300438.AudioCache.broadcast.ERROR");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.mivorio.dev137436.app300438.extra.ERROR_MESSAGE", message);
        cacheIntent.putExtra("com.mivorio.dev137436.app300438.extra.FILE", cacheKey);
        broadcastManager.sendBroadcast(cacheIntent);
    }
    final void broadcastDeleted(String cacheKey, String filePath) {
        Intent cacheIntent = new Intent();
        cacheIntent.setAction("com.mivorio.dev137436.app300438.AudioCache.broadcast.DELETED");
        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheIntent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", cacheKey);
        cacheIntent.putExtra("com.mivorio.dev137436.app300438.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(cacheIntent);
    }
    /**
     * Null-safe check; a true result also guarantees pendingDownloads is non-null, which the
     * updater receiver relies on before removing from it.
     */
    boolean isPendingDownload(String cacheKey) {
        return pendingDownloads != null &&
                cacheKey != null && pendingDownloads.contains(cacheKey);
    }
    /**
     * ArraySet ignores a key that is already present, so the DOWNLOADING broadcast re-adding a key
     * started by downloadFile does no harm.
     */
    private void addPendingDownload(String cacheKey) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(cacheKey);
    }
    /**
     * Starts the loader for fileName unless that name is already loading. loadingFileName is set
     * before the start so the loader's result can be matched, and a queued request for the same
     * name is dropped since this load covers it.
     */
    void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev137436.app300438.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }
    /**
     * Asks the loader to read another cache file so its entries can be merged into the current map
     * and the file then deleted. Names previously recorded as missing in preferences are skipped,
     * as is the current file; the result arrives in the loader receiver's merge branch.
     */
    @Override
    public void requestLoad(String fileName) {
        if (fileName.length() > 0) {
            boolean notfound = false;
            if (fileName.length() > 0) {
                // The preference key is "notfound_" plus the file name, so a file named "a" is
                // looked up under "notfound_a"; markFileNotFound writes the same key.
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notfound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notfound) {
                if (!fileName.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev137436.app300438.extra.FILENAME", fileName);
                    // This flag comes back on the loader's broadcasts and routes them to the merge
                    // branches of the loader receiver.
                    intent.putExtra("com.mivorio.dev137436.app300438.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }
    // Remembers that a cache file is gone, so later merge requests skip it.
    private static void markFileNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // Uses the same preferences file as requestLoad, so the flag written here is the one
            // requestLoad reads.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + fileName, true);
                    // apply writes in the background; the in-memory preferences already show the
                    // new value to the next read.
                    edit.apply();
                }
            }
        }
    }

    /**
     * Example: a change stamped at 5000 after a save at 4000 gives true; a SAVED result stamped at
     * 6000 then gives false until the next change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeMillis > lastSaveMillis;
    }
    /**
     * Does nothing for an empty name, a null map, or a name already being saved. The map is
     * registered under the name before the saver starts so the saver can fetch it by name;
     * ContextCompat uses startForegroundService on Android O and later and startService below.
     */
    private void startSaver(String fileName, AudioCacheMap savingCache) {
        if (fileName != null && fileName.length() > 0) {
            if (savingCache != null) {
                if (!fileName.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCache(fileName, savingCache);
                    intent.putExtra("com.mivorio.dev137436.app300438.extra.FILENAME", fileName);
                    savingFileName = fileName;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }
    /**
     * Saves the current map under the current file name when a change is newer than the last save;
     * an empty current name is ignored by startSaver.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSaver(currentFileName, cache);
        }
    }
    /**
     * Makes fileName current. With no map registered for it, a fresh map, or the current one when
     * merge is set, is registered and filled by a load. Otherwise the registered map is adopted
     * with this service's listeners, first absorbing the current map when merge is set.
     */
    private void switchToFile(String fileName, boolean merge) {
        // The registry holds maps that were loaded or saved earlier, so a hit avoids reading the
        // file again.
        AudioCacheMap fileCache = getCache(fileName);
        if (fileCache == null) {
            // With merge set and a current map present, that map is kept and registered under the
            // new name, so its entries carry over into the file being loaded.
            if (!merge || cache == null) {
                cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            }
            cache.cacheListener = cacheListener;
            registerCache(fileName, cache);
            // The load completes later; a LOADED result for this name calls switchToFile again
            // with merge set, so the registered map is adopted then.
            loadFile(fileName);
        } else {
            // An adopted map gets this service's listeners so its deletions and status changes are
            // broadcast and stamped.
            fileCache.deleteListener = deleteListener;
            fileCache.cacheListener = cacheListener;
            if (merge) {
                if (cache != null && fileCache != cache) {
                    // The registered map absorbs the current one rather than the other way round,
                    // and then becomes the current map.
                    fileCache.merge(cache);
                }
            }
            cache = fileCache;
        }
        // Set last, because the loader receiver accepts a plain LOADED result only for the current
        // file name.
        currentFileName = fileName;
    }

    /**
     * Handles results from the saver. Only results for savingFileName count; each of SAVED,
     * CANCELLED and ERROR clears that name and then starts any queued load, so a load waits until
     * the save before it has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app300438.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamping the save time makes hasUnsavedChanges false until a later status
                    // change.
                    lastSaveMillis = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev137436.app300438.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev137436.app300438.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // The queued load starts only after savingFileName is cleared, so a later save
                    // of the same name is not blocked.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app300438.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app300438.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles loader results. Broadcasts carrying MERGE_AND_DELETE answer requestLoad and fold
     * another file into the current map; the others answer loadFile for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app300438.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge results come from requestLoad, which never targets the current file;
                    // the check below guards that again.
                    boolean merge = intent.getBooleanExtra("com.mivorio.dev137436.app300438.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        AudioCacheService service = AudioCacheService.this;
                        {
                            if (fileName != null && fileName.length() > 0 && !fileName.equals(service.currentFileName)) {
                                // The loader is expected to have registered the map it read under
                                // this name; with nothing registered the result is dropped.
                                AudioCacheMap fileCache = getCache(fileName);
                                if (fileCache != null) {
                                    fileCache.deleteListener = service.deleteListener;
                                    fileCache.cacheListener = service.cacheListener;
                                    // The loaded map absorbs the current one and then replaces it,
                                    // and is registered under the current name, so the merged
                                    // result is what the next save writes.
                                    if (fileCache != service.cache && service.cache != null) {
                                        fileCache.merge(service.cache);
                                    }
                                    service.cache = fileCache;
                                    registerCache(service.currentFileName, service.cache);
                                    // The merged file lives in the app's private files directory;
                                    // it is deleted in the background and the outcome is not
                                    // checked.
                                    File deletedFile = service.getFileStreamPath(fileName);
                                    String deletedFilePath = deletedFile.getAbsolutePath();
                                    if (deletedFile.exists()) {
                                        FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onResult(boolean success) { }
                                        };
                                        FileDeleteTask deleteTask = new FileDeleteTask(callback);
                                        deleteTask.execute(deletedFilePath);
                                    }
                                    // Recording the name as missing stops requestLoad from loading
                                    // it again, and dropping its registry entry leaves the merged
                                    // map reachable only under the current name.
                                    markFileNotFound(service, fileName);
                                    if (fileName != null && fileName.length() > 0) {
                                        if (cacheRegistry != null) {
                                            cacheRegistry.remove(fileName);
                                        }
                                    }
                                    // Stamping the change makes the next saveIfChanged write the
                                    // merged map.
                                    service.lastChangeMillis = System.currentTimeMillis();
                                    service.broadcastLoaded(fileName);
                                }
                            }
                        }
                    } else {
                        // A plain load result is applied only if the file is still current; if
                        // setCurrentFile moved on meanwhile, the result is ignored.
                        if (fileName.equals(currentFileName)) {
                            // With merge set, the map the loader registered absorbs the current
                            // map's entries; if none is registered, the current map is kept.
                            switchToFile(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // Clearing the loading name lets a later loadFile for the same file
                            // start again.
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app300438.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.FILENAME");
                // Cancellation only counts for the load this service is waiting on.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }  else if ("com.mivorio.dev137436.app300438.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev137436.app300438.extra.MERGE_AND_DELETE", false);
                // A missing merge source is recorded so requestLoad skips it; a missing current
                // file is reported as an error.
                if (merge) {
                    AudioCacheService service = AudioCacheService.this;
                    {
                        markFileNotFound(service, fileName);
                    }
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }  else if ("com.mivorio.dev137436.app300438.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev137436.app300438.extra.MERGE_AND_DELETE", false);
                // Merge failures are dropped silently; only a failed load of the waited-on file is
                // reported.
                if (!merge) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles downloader broadcasts. Each download carries the cache file name current when it was
     * started; a match with the current name, or a key already in the current map, lets the result
     * update this map, and DOWNLOADED results for other cache files are also handed to the updater
     * service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key;
            // This local shadows the field of the same name; it holds the cache file name the
            // download was started for.
            String currentFileName = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = (currentFileName != null && currentFileName.equals(AudioCacheService.this.currentFileName));
            String action = intent.getAction();
            // Downloads started elsewhere are also added to the pending set here, so their end is
            // counted against the foreground counter.
            if ("com.mivorio.dev137436.app300438.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cache.isInCache(key)) {
                        String filePath = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.TO_PATH");
                        cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev137436.app300438.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.mivorio.dev137436.app300438.extra.TO_PATH", filePath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // A plain if rather than else-if, but the action holds one value, so at most one
            // branch runs.
            if ("com.mivorio.dev137436.app300438.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cache.isInCache(key)) {
                        String filePath = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.TO_PATH");
                        // The flag is set before the status change so listeners reacting to
                        // DOWNLOADED already see it; the status change also stamps
                        // lastChangeMillis.
                        cache.setFlag(key, true);
                        cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent throws; that case is ignored and
                                    // handling continues.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Read before the key is removed from the set, since afterwards
                        // isPendingDownload would report false.
                        boolean wasPending = isCurrentFile || isPendingDownload(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, filePath);
                        if (wasPending) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // The save runs before leaving the foreground, once the last
                                // outstanding download has ended, so the new download states are
                                // written.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the current map also took the result, so the cache file that
                    // owned the download records it as well.
                    if (!isCurrentFile) {
                        String filePath = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.TO_PATH");
                        AudioCacheService service = AudioCacheService.this;
                        {
                            // Refers to the local variable, the download's own cache file name,
                            // not the field.
                            String fileName = currentFileName;
                            if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0
                                    && filePath != null && filePath.length() > 0) {
                                Intent updaterIntent = new Intent("com.mivorio.dev137436.app300438.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                        service.getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null) {
                                    // All downloader extras, including autoplay ones, are copied
                                    // first; the file name, key and path are then set explicitly.
                                    updaterIntent.putExtras(intent.getExtras());
                                }
                                updaterIntent.putExtra("com.mivorio.dev137436.app300438.extra.AUDIO_CACHE_FILENAME", fileName);
                                updaterIntent.putExtra("com.mivorio.dev137436.app300438.extra.KEY", key);
                                updaterIntent.putExtra("com.mivorio.dev137436.app300438.extra.PATH", filePath);
                                ContextCompat.startForegroundService(
                                        service, updaterIntent);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app300438.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // PROGRESS only refreshes the notification; the map status is not changed.
                key = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cache.isInCache(key)) {
                        long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app300438.extra.TOTAL_BYTES", 0);
                        long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app300438.extra.PROGRESS_BYTES", 0);
                        String filePath = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.TO_PATH");
                        String displayName = filePath != null ? getFileNameFromPath(filePath) : "";
                        Notification notification = getNotificationBuilder().setContentText(displayName)
                                .setProgress((int) totalBytes, (int) progressBytes, false).build();
                        // Uses the same id as startForeground, so this updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev137436.app300438.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Cancellation marks the item CANCELLED and, if this service was counting it,
                    // releases its share of the foreground counter.
                    if (isCurrentFile || cache.isInCache(key)) {
                        cache.setStatus(key, CacheItem.CacheState.CANCELLED);
                        // Downloads for the current file count as pending even if their key never
                        // reached the set.
                        boolean wasPending = isCurrentFile || isPendingDownload(key);
                        if (wasPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app300438.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Errors with a message are re-broadcast with that message and key; others use
                    // the generic error broadcast.
                    if (isCurrentFile || cache.isInCache(key)) {
                        cache.setStatus(key, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev137436.app300438.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev137436.app300438.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.mivorio.dev137436.app300438.extra.FILE", key);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // As in the other end states, the pending key is removed and the counter
                        // lowered, saving and leaving the foreground when it reaches zero.
                        boolean wasPending = isCurrentFile || isPendingDownload(key);
                        if (wasPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles results from the updater, which records downloads in other cache files. SAVED runs
     * the autoplay intent and broadcasts DOWNLOADED; every outcome for a pending key releases its
     * share of the foreground counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app300438.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filePath = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // A true result guarantees pendingDownloads is non-null, so the removal below
                    // is safe from null.
                    if (isPendingDownload(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(key, filePath);
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key not pending here is still announced, so listeners learn the
                        // download finished.
                        broadcastDownloaded(key, filePath);
                    }
                }
            } else if ("com.mivorio.dev137436.app300438.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Only pending keys affect the counter; other cancellations are dropped.
                    if (isPendingDownload(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app300438.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Updater errors are not re-broadcast; a pending key only releases the
                    // foreground counter.
                    if (isPendingDownload(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public CacheItem getItem(String cacheKey) {
        // An empty item is returned after onDestroy instead of null.
        return cache != null ? cache.getItem(cacheKey) : CacheItem.empty();
    }
    /**
     * Returns true when a download is running, was started or is not needed. The foreground
     * counter is raised first, and every path that starts no download lowers it again, so only
     * started downloads keep the service in the foreground until a receiver sees them end.
     */
    @Override
    public boolean downloadFile(String cacheKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A repeated request for a pending key starts nothing and does not touch the counter.
        if (isPendingDownload(cacheKey)) {
            return true;
        } else {
            Notification notification = getNotificationBuilder()
                    .setContentText("").build();
            startDownloadForeground(notification);
            if (cache != null) {
                if (cacheKey != null && cacheKey.length() > 0) {
                    // Without overwrite, a key the map already holds whose file exists is marked
                    // READY and announced as already cached instead of downloaded.
                    if (!overwrite && cache.contains(cacheKey)) {
                        String filePath = cache.getFilePath(cacheKey);
                        if (new File(filePath).exists()) {
                            cache.setStatus(cacheKey, CacheItem.CacheState.READY);
                            broadcastAlreadyInCache(cacheKey, filePath);
                            endDownloadForeground();
                            return true;
                        }
                    }
                    // When the settings forbid downloading, control falls through to the counter
                    // release and false is returned.
                    if (SettingsActivity.allowDownloading()) {
                        // QUEUED is set before the downloader starts, which lets cancelDownload
                        // act on the item right away.
                        cache.setStatus(cacheKey, CacheItem.CacheState.QUEUED);
                        File cacheDirectory = new File(cache.getCachePath());
                        // The result is ignored; the call also succeeds in effect when the
                        // directory already exists.
                        cacheDirectory.mkdirs();
                        // The map builds the target path, and the stored path is what goes to the
                        // downloader.
                        String filePath = cache.createPath(cacheKey);
                        cache.setFilePath(cacheKey, filePath);
                        Intent downloadIntent = new Intent(this, FileDownloader.class);
                        downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", cacheKey);
                        downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.TO_PATH", cache.getFilePath(cacheKey));
                        downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY", autoplay);
                        // Tags the download with the current cache file name so the receiver can
                        // tell whether a later result belongs to the then-current map.
                        downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        // The downloader is always sent false here; the overwrite argument only
                        // decides whether an existing file is reused above.
                        downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableTypes = new ArrayList<String>();
                        // HTML responses are listed as unacceptable so a web page is not stored as
                        // audio.
                        unacceptableTypes.add("text/html");
                        downloadIntent.putStringArrayListExtra("com.mivorio.dev137436.app300438.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                        startService(downloadIntent);
                        // Added after the start so a repeated call returns early; the DOWNLOADING
                        // broadcast adding the same key again is harmless.
                        addPendingDownload(cacheKey);
                        return true;
                    }
                }
            }
            endDownloadForeground();
            return false;
        }
    }

    /**
     * Shorthand for a download without overwrite or autoplay.
     */
    public final boolean downloadFile(String cacheKey) {
        return downloadFile(cacheKey, false, false, null);
    }

    /**
     * Only items still QUEUED or DOWNLOADING get a cancel request; the downloader's CANCELLED
     * broadcast then updates the status and counter.
     */
    @Override
    public void cancelDownload(String cacheKey) {
        if (cache != null && cacheKey != null && cacheKey.length() > 0) {
            CacheItem.CacheState state = cache.getStatus(cacheKey);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev137436.app300438.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", cacheKey);
                intent.putExtra("com.mivorio.dev137436.app300438.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev137436.app300438.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }
    /**
     * Returns true once the request is accepted, before any background delete has finished; the
     * outcome arrives as a DELETED or ERROR broadcast. A key absent from the map, or downloading
     * disabled in settings, gives false.
     */
    @Override
    public boolean deleteCachedFile(String cacheKey) {
        if (cache != null && cacheKey != null && cacheKey.length() > 0 && SettingsActivity.allowDownloading()
                && cache.contains(cacheKey)) {
            String filePath = cache.getFilePath(cacheKey);
            if (filePath != null && filePath.length() > 0) {
                File deletedFile = new File(filePath);
                if (deletedFile.exists()) {
                    FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                if (cache != null) {
                                    cache.setFlag(cacheKey, false);
                                    cache.setStatus(cacheKey, CacheItem.CacheState.READY);
                                }
                                broadcastDeleted(cacheKey, filePath);
                            } else {
                                broadcastErrorMessage(cacheKey, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    };
                    FileDeleteTask deleteTask = new FileDeleteTask(callback);
                    deleteTask.execute(filePath);
                } else {
                    // With the file already gone, the item is reset to READY with its flag cleared
                    // at once and no broadcast is sent.
                    cache.setFlag(cacheKey, false);
                    cache.setStatus(cacheKey, CacheItem.CacheState.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }
    @Override
    public boolean isInCache(String cacheKey) {
        // False after onDestroy.
        return cache != null ? cache.isInCache(cacheKey) : false;
    }
    @Override
    public boolean hasFile(String cacheKey) {
        // Reports whether the map holds an entry for the key, which need not mean a downloaded
        // file exists.
        return cache != null ? cache.contains(cacheKey) : false;
    }
    @Override
    public String getFilePath(String cacheKey) {
        // "" after onDestroy; otherwise whatever path the map stores for the key.
        return cache != null ? cache.getFilePath(cacheKey) : "";
    }
    @Override
    public String getFileName(String cacheKey) {
        return cache != null ? cache.getFileName(cacheKey) : "";
    }
    /**
     * Switching to the same name does nothing. With no current name, the map is adopted by the new
     * file with merge. Otherwise the old map is registered and saved under the old name, then the
     * new file is switched to without merge, reusing a registered map or starting a fresh one and
     * loading it.
     */
    @Override
    public void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName))
                    return;
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchToFile(fileName, true);
                    return;
                }
                // Registering first lets a later switch back find this map in memory instead of
                // loading the file again.
                registerCache(currentFileName, cache);
                saveFile(currentFileName);
            }
            // Also reached when the map is null after onDestroy; switchToFile then creates a fresh
            // map.
            switchToFile(fileName, false);
        }
    }
}
