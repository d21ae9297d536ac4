/*
 * An IntentService that loads, expands and saves one playlist kept in a static field. Each phase
 * is reported two ways: a status stored in SharedPreferences and a local broadcast. LOAD reads a
 * file through PlaylistLoader and rejects it if it is too old. EXPAND builds a new playlist from
 * the current one plus four string-array resources, through PlaylistExpander. SAVE writes the
 * current playlist to a file. CANCEL is caught in onStartCommand on the main thread, where it sets
 * a flag and cancels the current loader and expander so that the running job on the worker thread
 * notices. Static helpers let other components read the status and the current playlist without
 * binding to the service.
 */
package com.mivorio.dev137436.app300438;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio41787_PlaylistManager extends IntentService {
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread; volatile makes the write visible across the two.
     */
    private volatile boolean cancelled;
    /**
     * Last value passed to setStatus; error and not-loaded broadcasts send its name as the STATUS
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save, and kept in a field so onStartCommand and onDestroy can mark
     * the current one cancelled.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    /**
     * Set by each EXPAND and kept after it finishes, so a later LOAD in the same instance still
     * sees its cancelled state.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives a single intent. EXPAND and SAVE work on whatever LOAD or
     * setCurrentPlaylist left here.
     */
    private static Playlist loadedPlaylist;
    /**
     * Assigned in onCreate; every broadcast of this service goes through it, so receivers must
     * register with the same LocalBroadcastManager.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Every action and broadcast name is this prefix plus a suffix, for example "action.LOAD" or
     * "broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev137436.app300438.Radio41787.PlaylistManager.";
    }

    /**
     * Returns the playlist only when the file loads and is young enough. Otherwise it returns null
     * and sets status to STALE, NOT_FOUND or ERROR_LOADING, or leaves it unchanged when the loader
     * ends cancelled or failed.
     */
    private Playlist loadPlaylist(String fileName, long maximumAge) {
        Playlist result = null;
        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null) {
            try {
                // Taken before load, so the age is measured from the moment of the request rather
                // than after reading.
                long whenRequested = System.currentTimeMillis();
                fileHandler.load(this, fileName);
                // If load leaves the loader cancelled or failed, nothing is read and the
                // status set by the caller stays as it was.
                if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
                    // Example: requested at 100000 and stamped 40000 gives an age of 60000, which
                    // the 86400000 default accepts; a timestamp later than the request gives a
                    // negative age, which is rejected unless maximumAge is zero or less.
                    long fileAge = whenRequested - fileHandler.timestamp;
                    // A maximum age of zero or less accepts a file of any age
                    if (maximumAge <= 0 || (fileAge >= 0 && fileAge <= maximumAge)) {
                        result = fileHandler.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist and
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException exception) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null playlist or a null or empty name falls through to ERROR_SAVING; success sets SAVED
     * and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (fileHandler == null) {
                return;
            }
            try {
                fileHandler.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        // Reached both by invalid input and by an IOException, because the success path returns
        // early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Receivers must allow for a missing FILENAME or PLAYLIST_ID, since each is added only when
     * non-null; STATUS is the failure status set just before the call.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcast.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist){
        loadedPlaylist = newPlaylist;
    }

    /**
     * Reads the persisted name rather than the field, so it works from any context and returns
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences storage = context.getSharedPreferences(
                "com.mivorio.dev137436.app300438.Radio41787.PlaylistManager", MODE_PRIVATE);
        if (storage != null && storage.contains("STATUS")) {
            result = PlaylistStatus.valueOf(storage.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences storage = getSharedPreferences(
                "com.mivorio.dev137436.app300438.Radio41787.PlaylistManager", MODE_PRIVATE);
        if (storage != null) {
            SharedPreferences.Editor editor = storage.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes before returning, so a following getStatus sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Like the other checks below, this reads the persisted status, so it reflects the last
     * setStatus even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Every change is also stored, because other components read status only through getStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    /**
     * Android creates services through a no-argument constructor; the name passed up labels the
     * worker thread.
     */
    public Radio41787_PlaylistManager() {
        super("Radio41787_PlaylistManager");
    }

    /**
     * A max age of 0L makes loadPlaylist accept a file of any age; LOAD intents built elsewhere
     * without this extra get the 86400000 ms (24 hour) default.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent result = new Intent(getActionPrefix() + "action.LOAD", null, context,
                Radio41787_PlaylistManager.class);
        result.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", fileName);
        result.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since onHandleIntent and both broadcast helpers
        // use it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running the loader is left alone, so a write already under way is not
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && fileHandler != null &&
                (fileHandler.isRunning() || fileHandler.isPending())) {
            fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Stored before reading, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME");
                final long maximumAge = intent.getLongExtra(
                        "com.mivorio.dev137436.app300438.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist loaded = null;
                if (fileName != null && !"".equals(fileName)) {
                    loaded = loadPlaylist(fileName, maximumAge);

                    // Cancellation wins over a result: a playlist loaded just before a CANCEL is
                    // dropped and not stored.
                    if (cancelled ||
                            (fileHandler != null && fileHandler.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (loaded != null) {
                        if (loaded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new one.
                            loadedPlaylist = loaded;
                            broadcast.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", fileName);
                            broadcast.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // With no cancellation and no result, STATUS tells why: NOT_FOUND, STALE
                        // or ERROR_LOADING, or still LOADING when the loader failed without
                        // throwing.
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A missing or empty file name is reported as a load error without touching
                    // the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local snapshot, so a setCurrentPlaylist during the expansion does not change
                // which playlist is expanded.
                Playlist loaded = loadedPlaylist;
                if (loaded != null) {
                    Playlist expanded = null;
                    String playlistId = loaded.id;
                    boolean saveAfter = false;
                    int filesResId = intent.getIntExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFileName = intent.getStringExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME");
                    // A null file name passes the empty check, so saveAfter can be true with no
                    // name; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(saveFileName) && intent.getBooleanExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) { saveAfter = true; }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                        return;
                    } else if (loaded != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is given the id and name, then folderUrl, fileName,
                            // subtitle and extra, so these carry over from the loaded playlist.
                            expander = new Playlist.PlaylistExpander(loaded.id, loaded.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.folderUrl = loaded.folderUrl;
                                expander.fileName = loaded.fileName;
                                expander.subtitle = loaded.subtitle;
                                expander.extra = loaded.extra;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A CANCEL that arrives during expand is seen here through the expander's own
                    // state, after the early check on the flag has passed.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast, so receivers calling
                                // getCurrentPlaylist get the expanded playlist.
                                loadedPlaylist = expanded;
                                broadcast.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // The save comes after the EXPANDED broadcast, so status moves from
                            // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                            if(saveAfter) { savePlaylist(expanded, saveFileName); }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Nothing has been loaded, so the error broadcast carries neither a file name
                    // nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever the static field holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Handled by onStartCommand()
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (fileHandler != null) {
                    fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
