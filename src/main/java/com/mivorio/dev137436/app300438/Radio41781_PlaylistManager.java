/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Callers build intents with the ACTION_ constants and
 * EXTRA_ keys. onHandleIntent sends each one to loadPlaylist, savePlaylist or the inline expand
 * branch, and the static currentPlaylist carries a loaded playlist into later expand and save
 * requests. Every status change goes through setStatus, which keeps the volatile field and a
 * SharedPreferences entry in step, so the static status helpers can answer from any context. A
 * cancel request is acted on in onStartCommand on the main thread, before the worker reaches it.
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

public class Radio41781_PlaylistManager extends IntentService {

    public Radio41781_PlaylistManager() {
        super("Radio41781_PlaylistManager");
    }
    
    /**
     * Broadcast actions sent through LocalBroadcastManager, whose receivers read EXTRA_STATUS,
     * EXTRA_FILENAME and EXTRA_PLAYLIST_ID from them. The EXTRA_ keys are also the keys callers
     * put into request intents.
     */
    public static final String
            BROADCAST_ACTION_FILE_SAVED =
        getActionPrefix()+"broadcast.PLAYLIST_SAVED",
        BROADCAST_ACTION_FILES_LOADED =
        getActionPrefix()+"broadcast.PLAYLIST_LOADED",
        BROADCAST_ACTION_FILES_NOT_LOADED =
        getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED",
        BROADCAST_ACTION_PLAYLIST_EXPANDED =
        getActionPrefix()+"broadcast.PLAYLIST_EXPANDED",

        BROADCAST_ACTION_ERROR =
        getActionPrefix()+"broadcast.ERROR",
        
        EXTRA_PREFIX = "com.mivorio.dev137436.app300438.PlaylistManager.extra.",

        EXTRA_STATUS = EXTRA_PREFIX+"STATUS", EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME",
        EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID", EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID",
        EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID", EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID", EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING",
        EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";

    
    /**
     * Written on the worker thread and read on the main thread in onDestroy; volatile so each
     * thread sees the latest value. Its persisted copy is what getStatus returns.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Hold the loader and expander of the request in progress, so onStartCommand and onDestroy can
     * stop them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never cleared in this class, so every load or expand this
     * instance handles afterwards ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which the service lifecycle runs before any onHandleIntent, so the
     * broadcast helpers can rely on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * A maximum age of 0 turns off the age check in loadPlaylist. A load intent without this extra
     * gets the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio41781_PlaylistManager.ACTION_LOAD, null, context, Radio41781_PlaylistManager.class);
        intent.putExtra(Radio41781_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio41781_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null unless the file was read, the loader was neither cancelled nor failed, and the
     * playlist is young enough. Age is measured from a time taken before the read. With
     * maxAgeMillis 86,400,000 and a stored timestamp 1,000 ms earlier, age is 1,000 and the
     * playlist is FRESH. A timestamp later than now gives a negative age and STALE. On
     * cancellation or failure no status is set here, so the caller's LOADING remains.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller sends
                        // BROADCAST_ACTION_FILES_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
            catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus call of any instance, even
     * after the service has stopped. It gives UNKNOWN if nothing was ever stored. A stored string
     * that is not an enum constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sett = context.getSharedPreferences(PlaylistManagerPrefs, Context.MODE_PRIVATE);
        if (sett != null && sett.contains(STATUS))
            status = PlaylistStatus.valueOf(sett.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
    public static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";
    public static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";
    public static final String PlaylistManagerPrefs = "com.mivorio.dev137436.app300438.Radio41781.PlaylistManager";
    public static final String STATUS = "STATUS";

    /**
     * Shared across service instances. It is set after a successful load or expand and read by
     * expand and save requests, which end with an error broadcast while it is null.
     */
    private static Playlist currentPlaylist;

    /**
     * This is a method rather than a field, so constants declared above it can call it. Example:
     * ACTION_LOAD becomes
     * "com.mivorio.dev137436.app300438.Radio41781.PlaylistManager.action.LOAD".
     */
    public static String getActionPrefix() {
        String s = "com.mivorio.dev137436.app300438";
        return s+".Radio41781"+".PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty input ends in ERROR_SAVING and an error broadcast without touching storage.
     * Otherwise a new loader wrapping the playlist replaces the field. While the status is SAVING,
     * onDestroy does not mark that loader cancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ACTION_FILE_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers compare the persisted value, so a LOADING, SAVING or EXPANDING status left by
     * a process that stopped mid-request still reads as busy.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sends the current status name, so each caller sets the failing status first. The filename
     * and playlistId are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone, while a pending or running load or expansion is marked
        // cancelled as the service is torn down.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, playlists older than one day (86,400,000 ms) are rejected as
                // STALE.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename))  {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result. A playlist that loaded and
                    // already reached AudioService is still reported as CANCELLED_LOADING if the
                    // cancelled flag was set in the meantime.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // report the playlist that has been loaded
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_ACTION_FILES_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING, and for a failed read
                        // that left LOADING. EXTRA_STATUS tells these cases apart.
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_ACTION_FILES_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The expansion starts from the playlist loaded earlier. Without one, the request
                // ends in ERROR_EXPANDING with no playlist id.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Each of the four array resource ids defaults to 0. getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so the save then fails inside savePlaylist
                    // with ERROR_SAVING after the expansion has been broadcast.
                    final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Metadata is copied from the source playlist onto the expander before
                            // expand runs, and build yields the new playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] filesArray = r.getStringArray(filesResId);
                                String[] titlesArray = r.getStringArray(titlesResId);
                                String[] descriptionsArray = r.getStringArray(descriptionsResId);
                                String[] trackTypesArray = r.getStringArray(trackTypesResId);
                                expander.author = playlist.author;
                                expander.album = playlist.album;
                                expander.category = playlist.category;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander.expand(filesArray,
                                                      titlesArray,
                                                      descriptionsArray,
                                                      trackTypesArray).build();
                            }
                        }
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancellation has already been broadcast.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. currentPlaylist
                        // switches to the expanded one only after this call.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers learn of the
                        // expansion even when the save then fails.
                        if (saveAfter)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment. That is the expanded
                // playlist if an expansion has completed since the last load.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {}
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is acted on here, on the main thread, because the worker runs queued intents
            // one at a time and would reach it only after the current request ends. The intent
            // still goes to super, so it is also queued and then ignored by onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously on the calling thread, so the stored status is in place before
     * any broadcast that follows a setStatus call.
     */
    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences sett = getSharedPreferences(PlaylistManagerPrefs, Context.MODE_PRIVATE);
        if (sett != null) {
            SharedPreferences.Editor edit = sett.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                edit.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus newstatus) {
        status = newstatus;
        storeStatus(STATUS, status);
    }
}
