/*
 * Runs playlist loading, expanding and saving as queued background work in an IntentService,
 * handling one intent at a time on its worker thread. Each action records a PlaylistStatus both in
 * a field and in private SharedPreferences, then reports the outcome as a local broadcast, so
 * other components can read the status through the static getters without holding a service
 * instance. A successful load or expand stores the playlist in a static slot, and the expand and
 * save actions read that slot, so they need a playlist to have been loaded or set first. Cancel
 * requests are acted on in onStartCommand, ahead of the queue, by flagging the running loader or
 * expander.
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

public class Radio41788_PlaylistManager extends IntentService
{
    // Example action: com.mivorio.dev137436.app300438.Radio41788.PlaylistManager.action.LOAD
    public static String getActionPrefix() {
        // Action and broadcast names start with this prefix, but the extra keys below use a
        // shorter prefix without the Radio41788 part, so it does not match them.
        return "com.mivorio.dev137436.app300438.Radio41788.PlaylistManager.";
    }
    // Actions
    private final static String ACTION_EXPAND = "com.mivorio.dev137436.app300438.Radio41788.PlaylistManager.action.EXPAND";
    private final static String ACTION_LOAD   = "com.mivorio.dev137436.app300438.Radio41788.PlaylistManager.action.LOAD";
    private final static String ACTION_SAVE   = "com.mivorio.dev137436.app300438.Radio41788.PlaylistManager.action.SAVE";
    private final static String ACTION_CANCEL = "com.mivorio.dev137436.app300438.Radio41788.PlaylistManager.action.CANCEL";
    // Extras
    private final static String EXTRA_FILENAME                   = "com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_PLAYLIST_ID                = "com.mivorio.dev137436.app300438.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_MAX_AGE_MILLISECS          = "com.mivorio.dev137436.app300438.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // used as extras when expanding playlist
    private final static String EXTRA_FILES_RES_ID               = "com.mivorio.dev137436.app300438.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID              = "com.mivorio.dev137436.app300438.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID        = "com.mivorio.dev137436.app300438.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID         = "com.mivorio.dev137436.app300438.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING       = "com.mivorio.dev137436.app300438.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // used as extra in case of error
    private final static String EXTRA_STATUS                     = "com.mivorio.dev137436.app300438.PlaylistManager.extra.STATUS";
    // Broadcasts
    private final static String BROADCAST_ERROR               = "com.mivorio.dev137436.app300438.Radio41788.PlaylistManager.broadcast.ERROR";
    /**
     * Sent through LocalBroadcastManager, so only receivers in this app's process get them.
     */
    private final static String BROADCAST_PLAYLIST_LOADED     = "com.mivorio.dev137436.app300438.Radio41788.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app300438.Radio41788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED   = "com.mivorio.dev137436.app300438.Radio41788.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED        = "com.mivorio.dev137436.app300438.Radio41788.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Name of the preferences file holding the status
    private final static String PREFS_NAME = "com.mivorio.dev137436.app300438.Radio41788.PlaylistManager";

    /**
     * Static, so the playlist outlives one service instance; the expand and save actions read it,
     * and the loaded and expanded broadcasters write it before sending.
     */
    private static Playlist sharedPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    // Status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set from the main thread in onStartCommand and read on the worker thread, hence volatile; it
     * is never reset to false.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field so onStartCommand and onDestroy can mark an in-flight load as cancelled from
     * another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The name passed to super labels the IntentService worker thread.
     */
    public Radio41788_PlaylistManager() {
        super("Radio41788_PlaylistManager");
    }

    /**
     * Puts a max age of 0, which turns off the staleness check in loadPlaylist, so any cached file
     * is accepted however old.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio41788_PlaylistManager.class); 
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Loads a playlist from a file.
     * @param filename relative filename of file where playlist is stored
     * @param maxCacheAgeInMilliseconds the maximum stale age in milliseconds
     * @return Playlist object or null
     */
    private Playlist loadPlaylist(String filename, long maxCacheAgeInMilliseconds) {
        // Assigned to the field before loading so a cancel arriving meanwhile can reach this
        // loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // Shadows the status field; it stays null unless an exception picks an error status to
            // record.
            PlaylistStatus status = null; 
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, now = 10,000 and timestamp = 4,000 give an age of 6,000; with a
                    // max of 5,000 the result is STALE and null. A negative age, from a timestamp
                    // later than now, is also treated as stale.
                    long ageOfCache = now - loader.timestamp;
                    if (maxCacheAgeInMilliseconds > 0 && (ageOfCache < 0 || ageOfCache > maxCacheAgeInMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    Playlist p = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller broadcasts the load.
                    AudioService.onPlaylistLoaded(p);
                    return p;
                }
            } 
            catch (FileNotFoundException e) { status = PlaylistStatus.NOT_FOUND; }
            catch (IOException e) { e.printStackTrace();  status = PlaylistStatus.ERROR_LOADING; }
            // Null here means the loader finished cancelled or failed without throwing, so the
            // status set by the caller (LOADING) is left as it was.
            if (status != null) {
                setStatus(status);
            }
        } 
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, null filename or empty filename skips saving and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Wraps the playlist in a new loader to write it; onDestroy does not cancel it while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for invalid input and after an IOException; the error broadcast carries the
        // filename, which may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Without a stored value the result is UNKNOWN; valueOf throws IllegalArgumentException if
        // the stored name is not a PlaylistStatus constant.
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus of any instance, even after
     * the service has stopped.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcaster can rely on
        // broadcastManager being set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the write can finish; only pending or running
        // loads are marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default (86,400,000 ms) applies only when the extra is absent;
            // createLoadIntent always puts 0.
            final long maxCacheAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);  // 1 Day
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist list = loadPlaylist(filename, maxCacheAgeInMilliseconds);

            // Report a cancellation that happened while loading
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (list != null) {
                broadcastPlaylistLoaded(list, filename);
            }
            else {
                // list is null here; the receiver learns why from the status extra, e.g. STALE,
                // NOT_FOUND or ERROR_LOADING.
                broadcastPlaylistNotLoaded(list, filename);
            }

        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist list = getCurrentPlaylist();
            String playlistId = null;
            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            String filename = "";
            boolean saveAfterExpanding = false;
            // Expanding works on the shared playlist; without one the action aborts with
            // ERROR_EXPANDING and no playlist id.
            if (list != null) {
                playlistId = list.id;
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving, but a missing filename extra gives null,
                // which passes this test, so with the save flag set savePlaylist later reports
                // ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            else {
                // abort
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            Playlist expandedPlaylist = null;

            // A cancel that arrived before expansion started ends the action without touching
            // resources.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, list.id);
                return;
            }
            else if (list != null) {
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(list.id, list.name);
                    if (expander != null) {
                        // load local res arrays
                        String[] files = res.getStringArray(filesResId);                
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.title = list.title;
                        expander.category = list.category;
                        expander.description = list.description;
                        expander.imageUrl = list.imageUrl;
                        // Metadata is copied from the source playlist before expand, so the built
                        // playlist keeps title, category, description and image.
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Report a cancellation that happened while expanding
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastPlaylistExpanded(expandedPlaylist);
                // Saving runs only after the expanded broadcast, and its own status and broadcast
                // replace EXPANDED.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever the shared slot holds; if nothing was loaded or expanded,
            // savePlaylist reports ERROR_SAVING.
            Playlist expandedPlaylist = getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(expandedPlaylist, filename);            
        }
        else if (ACTION_CANCEL.equals(action)) {            
            // handled in onStartCommand
        }
    }
    /**
     * Handles cancel requests right away, before queued intents
     * reach onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // onStartCommand runs on the main thread, so this reaches a loader or expander that the
        // worker thread is still running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            // stopSelf ends the service once the cancel flags are set.
            stopSelf();
        }
        // super still queues the cancel intent, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
    
    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    static void setCurrentPlaylist(Playlist list) {
        sharedPlaylist = list;
    }
    
    /** Broadcasters */
    private void broadcastPlaylistLoaded(Playlist list, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The shared playlist is set before sending so receivers calling getCurrentPlaylist see
        // the loaded list.
        Radio41788_PlaylistManager.setCurrentPlaylist(list);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, list.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(Playlist list, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set during loading so receivers can tell a stale cache from a missing
        // file or a read error.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist list) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As for loading, the slot is updated before receivers are notified.
        Radio41788_PlaylistManager.setCurrentPlaylist(list);
        intent.putExtra(EXTRA_PLAYLIST_ID, list.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status is always present; filename and playlist id are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /** Statuses */
    private void setStatus(PlaylistStatus status) {
        // The field feeds the broadcast extras, and the preference lets the static getters see the
        // status across instances.
        this.status = status;
        writeStatusPref("STATUS", status);
    }

    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows and receivers calling getStatus read it.
                editor.commit();
            }
        }
        return;
    }
}
