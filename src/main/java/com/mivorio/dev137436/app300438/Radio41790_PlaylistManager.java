/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to in-process listeners through LocalBroadcastManager. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static query methods can read progress from outside the service. Loaded or expanded playlists go
 * into a static field shared with getCurrentPlaylist and setCurrentPlaylist, and the expand action
 * works on whatever that field holds. Cancel intents skip the queue in onStartCommand: they flag
 * the service and cancel the current loader or expander from the main thread.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio41790_PlaylistManager extends IntentService {

    /**
     * Replaced on every load and save. onStartCommand and onDestroy read it from the main thread
     * while the worker thread uses it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created for each expand request, and cancelled from the main thread on a cancel intent or on
     * destroy.
     */
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by a cancel intent and never cleared, so every later load or expand handled by this
     * instance takes its cancelled branch.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status. setStatus also persists it, and the broadcast helpers
     * read the status name from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance. processPlaylist and setCurrentPlaylist
     * write it, and the expand action uses it as its base.
     */
    private static Playlist loadedPlaylist;

    /**
     * Reads the persisted value rather than the field, so it works without a running service. It
     * returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Based on the persisted status, so a status left by a service that ended mid-task stays in
     * effect until another one is written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the saved file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(Radio41790_PlaylistManager.ACTION_LOAD, null, context, Radio41790_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio41790_PlaylistManager.loadedPlaylist = playlist;
    }

    
    /**
     * Call this before any status-reporting broadcast, since broadcastError and
     * broadcastPlaylistNotLoaded read the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * commit blocks the worker thread until the value is written to storage.
     */
    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    private static final String ACTION_LOAD = "com.mivorio.dev137436.app300438.Radio41790.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev137436.app300438.Radio41790.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev137436.app300438.Radio41790.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.mivorio.dev137436.app300438.Radio41790.PlaylistManager.action.SAVE";

    /**
     * Shared start of the action strings, returned by getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev137436.app300438.Radio41790.PlaylistManager.";

    private static final String PREFS_NAME = "com.mivorio.dev137436.app300438.Radio41790.PlaylistManager";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String BROADCAST_PREFIX = "com.mivorio.dev137436.app300438.Radio41790.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Public so receivers can register for failures. Each error intent carries EXTRA_STATUS and,
     * when known, EXTRA_FILENAME or EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app300438.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app300438.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app300438.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app300438.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev137436.app300438.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app300438.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app300438.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app300438.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * The name labels the IntentService worker thread.
     */
    public Radio41790_PlaylistManager() {
        super("Radio41790_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast helper sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a pending or running load is marked
        // cancelled. Any active expansion is cancelled either way.
        if (this.status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default limit applies only when the extra is missing; createLoadIntent
                // always passes 0.
                long maxMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                Playlist playlist = null;
                // Null and empty names fail at once with ERROR_LOADING, without touching any file.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxMillisecs);
                    // A cancel seen after loading discards the result even if loading succeeded,
                    // and reports CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        processNewPlaylist(playlist, filename);
                    } else {
                        // The not-loaded broadcast carries the status loadPlaylist left, such as
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the last loaded or expanded playlist, not from a file.
                Playlist playlist = loadedPlaylist;
                Playlist result = null;
                String basePlaylistId = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    basePlaylistId = playlist.id;
                    // Each id names a string-array resource read below, and the four arrays are
                    // handed to the expander together.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the extra is set and the filename is not empty. A
                    // null filename passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            String[] files;
                            String[] titles;
                            String[] descriptions;
                            String[] trackTypes;

                            // Stored in the field before expanding, so a cancel from the main
                            // thread can reach it while expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                // Metadata is copied from the base playlist so the expanded
                                // playlist keeps it.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.link = playlist.link;
                                result = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand wins over any result. A null result without a cancel
                    // counts as an expansion error.
                    if (expander == null || !expander.isCancelled()) {
                        if (result != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The audio service is handed the expanded result, as is the broadcast
                            // below.
                            AudioService.onPlaylistExpanded(result);
                            processExpandedPlaylist(result, playlist);
                            if (saveAfterExpanding) {
                                // Saving replaces the EXPANDED status with SAVING, then SAVED or
                                // ERROR_SAVING.
                                savePlaylist(result, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, basePlaylistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the shared playlist; if nothing is loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach a
     * task that onHandleIntent is still running. The cancel intent still goes to super, and
     * onHandleIntent later ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service even though other intents may still be queued; onDestroy then
                // cancels again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void processNewPlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            processPlaylist(playlist, filename, BROADCAST_PLAYLIST_LOADED);
        }
    }

    /**
     * A new loader wraps the playlist to write it. This also replaces the loader field that a
     * cancel or onDestroy looks at.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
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
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void processExpandedPlaylist(Playlist result, Playlist basePlaylist) {
        if (result != null) {
            processPlaylist(result, null, BROADCAST_PLAYLIST_EXPANDED);
        }
    }

    /**
     * Returns null on a missing file, an I/O error, a failed or cancelled load, or a stale copy,
     * leaving the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the load's own duration does not add to the
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A failed or cancelled load leaves the status at LOADING and returns null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A positive max age rejects playlists saved too long ago or in the future
                    long elapsedTime = now - loader.timestamp;
                    // Example with a max of 1000: a timestamp 400 ms before now gives elapsed 400
                    // and FRESH, and one 1500 ms before now gives STALE. A timestamp after now
                    // gives a negative elapsed and STALE.
                    if (maxMillisecs <= 0 || (elapsedTime >= 0 && elapsedTime <= maxMillisecs)) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file gives NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * The playlist is stored before the broadcast so receivers calling getCurrentPlaylist see it.
     * result must not be null, and both callers check this.
     */
    private void processPlaylist(Playlist result, String filename, String intentAction) {
        Intent playlistLoadedIntent = new Intent();
        playlistLoadedIntent.setAction(intentAction);
        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist = result;
        if (filename != null) {
            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        }
        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
        broadcastManager.sendBroadcast(playlistLoadedIntent);
    }


    private void broadcastPlaylistNotLoaded(String filename) {
        broadcastPlaylistNotLoaded(filename, null);
    }

    /**
     * Carries the current status name so receivers can tell why nothing was loaded.
     */
    private void broadcastPlaylistNotLoaded(String filename, String playlistId) {
        Intent playlistNotLoadedIntent = new Intent();
        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            playlistNotLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The caller must have set the status already, since it is read here.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
