/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time. Callers start it with action intents such as the one from createLoadIntent, and learn the
 * outcome through local broadcasts carrying a filename, a playlist id or a status name. A
 * successful load or expand replaces the static currentPlaylist, which a later expand or save then
 * works on, so a load must come before either. Each step also writes a PlaylistStatus to
 * SharedPreferences, so other components can query progress through the static helpers without a
 * service instance.
 */
package com.mivorio.dev137436.app300438;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This {@link IntentService} takes care of loading and expanding playlists in the background. The app interacts with it using start commands and
 * broadcast intents.
 * 
 */
public class Radio41789_PlaylistManager extends IntentService {

    /**
     * Common prefix for both the action strings and the broadcast strings below; the extra keys
     * use their own fixed prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev137436.app300438.Radio41789.PlaylistManager.";
    }

    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE read it, and successful LOAD and
     * EXPAND replace it.
     */
    private static Playlist currentPlaylist;

    private static final String PREFS_NAME = "com.mivorio.dev137436.app300438.Radio41789.PlaylistManager";

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev137436.app300438.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app300438.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app300438.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app300438.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app300438.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app300438.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app300438.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app300438.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcastManager;

    private static final String PREF_STATUS = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent uses them on the worker thread; a cancel request from the main thread must be
     * visible to the running job.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelRequested;

    /**
     * Returns an Intent that causes the Radio41789_PlaylistManager to load the playlist at filename.
     * 
     * @param context
     * @param filename
     * @return an Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
        // through this intent is accepted however old it is; without the extra, onHandleIntent
        // would fall back to one day.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio41789_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Returns null, rather than a playlist, when the load is cancelled, fails, is stale or hits an
     * IO error. Cancelled or failed loads without an exception leave the status as the caller set
     * it, and onHandleIntent decides what to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The age is measured from before the load, so time spent loading does not count.
                // Example: with a one-day max of 86400000 ms and a timestamp 90000000 ms earlier,
                // the age exceeds the max and the result is STALE with no playlist.
                long timeBeforeLoadMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    long playlistAgeMillisecs = timeBeforeLoadMillis - loader.timestamp;
                    // A negative age, meaning a timestamp later than the load began, is also
                    // treated as stale, but only when a positive max age is given.
                    if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist here, before onHandleIntent
                        // sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the most recent PlaylistStatus from SharedPreferences for this application.
     * 
     * @param context
     * @return a PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus stored = PlaylistStatus.UNKNOWN;

        // valueOf only succeeds because storeStatus always writes an enum constant's name; with no
        // stored key the result stays UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                stored = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return stored;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Keeps the in-memory copy used for broadcast extras and the persisted copy read by the static
     * queries in step.
     */
    private void setStatus(PlaylistStatus newStatus) { status = newStatus; storeStatus(PREF_STATUS, newStatus); }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus stored = getStatus(contextWrapper);
        return stored == PlaylistStatus.LOADING ||
            stored == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus stored = getStatus(contextWrapper);
        return stored == PlaylistStatus.SAVING ||
                stored == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor preferencesEditor = prefs.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(key, status.name());
                // commit writes synchronously, so the new status is already stored when the
                // following broadcast reaches receivers that call getStatus.
                preferencesEditor.commit();
            }
        }
    }

    public Radio41789_PlaylistManager() {
        super("Radio41789_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader running during SAVING is the one savePlaylist created to write a file, so it is
        // left running when the service is destroyed; loads in progress are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancel is handled here on the main thread, because onHandleIntent would only see it
            // after the current job finishes. The flags set here are checked by the worker once
            // the load or expand returns.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelRequested = true;
                if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
                if (expander != null) { expander.cancel(); }
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, so it also reaches onHandleIntent,
        // which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the intent has no max-age extra.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // default 1 day

                playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The cancel flags are checked before the result, so a playlist that was loaded
                // but cancelled is never published.
                if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced just before the LOADED broadcast, so a
                        // receiver can fetch it through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded, for example STALE,
                    // NOT_FOUND or ERROR_LOADING, or still LOADING when the loader failed without
                    // an exception.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                playlist = null;
                // Expanding needs a playlist from an earlier load or expand; without one, the
                // final else reports ERROR_EXPANDING with no id.
                Playlist source = currentPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    // The four ids default to 0 when absent, but getStringArray needs valid array
                    // resources, so callers must supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding also needs the save flag, and any filename
                    // savePlaylist cannot use ends in ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ;

                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (expander != null) {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the source's storage locations and
                                // file URL, so it can be saved and its files resolved like the
                                // source.
                                expander.rootPath = source.rootPath;
                                expander.storagePath = source.storagePath;
                                expander.cachePath = source.cachePath;
                                expander.fileUrl = source.fileUrl;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander can be cancelled from the main thread while expand runs, so
                    // this is checked after it returns and before anything is published.
                    if (expander != null && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The order is: set EXPANDED, tell AudioService, replace currentPlaylist
                        // and broadcast, then save. The status therefore moves from EXPANDED to
                        // SAVING and then SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // inform the application that playlist has been expanded
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // if the intent indicates the expanded playlist should be saved, do so now
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // If currentPlaylist is null or the filename is missing or empty, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returning after the SAVED broadcast skips the error path; every other way out, including an
     * IOException, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader, wrapping the playlist, replaces the field, so onDestroy sees it
            // while the status is SAVING and leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        expandedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(expandedIntent);
    }

    /**
     * The status extra lets receivers tell a cancellation from a load, expand or save error, and
     * the filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
