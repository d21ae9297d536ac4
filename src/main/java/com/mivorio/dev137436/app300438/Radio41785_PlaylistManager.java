/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent chooses a
 * branch by the intent action. Loading fills the shared static currentPlaylist. Expanding builds a
 * new playlist from four string-array resources, seeded with the current playlist's index, order,
 * repeat mode and position. Saving writes currentPlaylist, or the playlist just expanded, to a
 * file. Each status change goes through setStatus, which keeps it in a field and in shared
 * preferences so that static helpers can read it from other components, while a CANCEL intent is
 * acted on early in onStartCommand.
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

public class Radio41785_PlaylistManager extends IntentService {

    /**
     * Holds the last value passed to setStatus. It is volatile because onStartCommand and
     * onDestroy read it on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the most recently created loader, whether it was made for a load or a save, so that a
     * cancel arriving on the main thread can reach the work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives a single service instance and can be read through
     * getCurrentPlaylist; load and expand replace it only after they succeed.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set to true only in onStartCommand and not cleared anywhere in this class. It is checked
     * after a load finishes and before an expansion starts.
     */
    private volatile boolean cancelled = false;

    /**
     * The returned prefix begins every action and broadcast-action string below; the extra keys
     * use a shorter prefix without the Radio41785 part.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev137436.app300438.Radio41785.PlaylistManager.";
    }

    public Radio41785_PlaylistManager() {
        super("Radio41785_PlaylistManager");
    }

    /**
     * Sets the max age to 0, which loadPlaylist treats as no age limit, so the saved file is
     * accepted however old it is; without this extra, onHandleIntent would fall back to
     * MaxLoadAge.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio41785_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader finished without being cancelled or failing and the
     * data passes the age check. If the loader was cancelled or failed without throwing, it
     * returns null and leaves the status as the caller's LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, with start 10,000,000 and a timestamp of 9,000,000 the age is
                    // 1,000,000 ms, well under the default 86,400,000. A negative age, meaning a
                    // timestamp later than start, is rejected unless maxAgeMillis is 0 or less.
                    long loadAge = start - loader.timestamp;
                    if (maxAgeMillis <= 0 || (loadAge >= 0 && loadAge <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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
     * Reads the persisted preference rather than the instance field, so any component with a
     * context can query it while the service runs or after it stops. An unrecognised stored name
     * would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * An empty or null filename, or a null playlist, skips the write and reports ERROR_SAVING.
     * Otherwise the playlist is wrapped in a new loader that replaces the field, so a later cancel
     * targets the save.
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
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is updated before the preference, and broadcastError reads the field, so setStatus
     * must come before broadcastError for the broadcast to carry the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a getStatus call made after setStatus returns already sees
     * the new value.
     */
    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id are added only when non-null, so receivers must allow for
     * either one being absent; the status extra is always present.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both helpers read the preference through getStatus, so they answer from the last persisted
     * status even when no instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it must be set here before
        // onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a write in progress is not flagged
        // as cancelled when the service is destroyed.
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
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the 24-hour default applies; a value of 0 turns the
                // age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MaxLoadAge);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancel reports
                    // CANCELLED_LOADING even if the loader had already produced a playlist.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The status carried here is whatever loadPlaylist left, such as
                        // NOT_FOUND, STALE or ERROR_LOADING, or LOADING when the loader failed
                        // without throwing.
                        final Intent fail = new Intent();
                        fail.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        fail.addCategory(Intent.CATEGORY_DEFAULT);
                        fail.putExtra(EXTRA_STATUS, status.name());
                        fail.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(fail);
                    } else {
                        if (playlist != null) {
                            final Intent success = new Intent();
                            success.setAction(ACTION_PLAYLIST_LOADED);
                            success.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast is sent, so a receiver
                            // that calls getCurrentPlaylist sees the new one.
                            currentPlaylist = playlist;
                            success.putExtra(EXTRA_FILENAME, filename);
                            success.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(success);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                String playlistId = null;
                // The field is read once into a local, so the whole expansion works from one base
                // playlist even if the static field changes meanwhile.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = basePlaylist.id;
                    // Each id defaults to 0, which is not a valid resource id, so callers are
                    // expected to set all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test; if saving was requested,
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // This check comes before any resource is read, so a cancel that arrives
                    // before expansion returns early with CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copying the current index, repeat mode, order and position lets
                                // the expanded playlist resume at the same point as the base one.
                                expander.currentIndex = basePlaylist.getCurrentIndex();
                                expander.repeatMode = basePlaylist.repeatMode;
                                expander.order = basePlaylist.order;
                                expander.position = basePlaylist.position;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander is reported as CANCELLED_EXPANDING even when a playlist
                    // was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, and does so before
                        // currentPlaylist is replaced by it.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent success = new Intent();
                            success.setAction(ACTION_PLAYLIST_EXPANDED);
                            success.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            success.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(success);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this point; savePlaylist sets SAVING
                // again before it writes.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, not after earlier intents in
        // the queue, so it can flag the work that is running now. The intent is still passed to
        // super, queued, and ignored by onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // Actions
    private static final String ACTION_CANCEL = "com.mivorio.dev137436.app300438.Radio41785.PlaylistManager.action.CANCEL";
    /**
     * Request actions that onHandleIntent and onStartCommand compare against the incoming intent's
     * action.
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev137436.app300438.Radio41785.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev137436.app300438.Radio41785.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev137436.app300438.Radio41785.PlaylistManager.action.SAVE";

    // Broadcast actions
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev137436.app300438.Radio41785.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Results are announced only through the LocalBroadcastManager, so they reach receivers inside
     * this app.
     */
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app300438.Radio41785.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev137436.app300438.Radio41785.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev137436.app300438.Radio41785.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app300438.Radio41785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Extras
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app300438.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app300438.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app300438.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app300438.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Shared by requests and by the result broadcasts, where it names the file that was loaded,
     * saved or failed.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME";
    /**
     * Private, so other classes set it only through createLoadIntent, which always passes 0.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app300438.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app300438.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app300438.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries a PlaylistStatus name in error and not-loaded broadcasts; receivers can turn it back
     * into the enum with valueOf.
     */
    static final String EXTRA_STATUS = "com.mivorio.dev137436.app300438.PlaylistManager.extra.STATUS";

    // Preferences
    private static final String PREFS_NAME = "com.mivorio.dev137436.app300438.Radio41785.PlaylistManager";

    // Defaults
    private static final long MaxLoadAge = 24 * 60 * 60 * 1000;

}
