/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-app receivers through LocalBroadcastManager. A load reads a file
 * through Playlist.PlaylistLoader and, if it is fresh enough, makes it the process-wide current
 * playlist. An expand rebuilds that current playlist from four string-array resources and can then
 * save it, and a save writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so static helpers can answer status
 * queries from any Context. Cancel requests skip the queue and flag the running loader or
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

public class Radio72783_PlaylistManager  extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev137436.app300438.Radio72783.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev137436.app300438.Radio72783.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev137436.app300438.Radio72783.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev137436.app300438.Radio72783.PlaylistManager.action.CANCEL";
    
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app300438.Radio72783.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app300438.Radio72783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app300438.Radio72783.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app300438.Radio72783.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev137436.app300438.Radio72783.PlaylistManager.broadcast.ERROR";
    
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app300438.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME";    
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app300438.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app300438.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app300438.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app300438.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app300438.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app300438.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev137436.app300438.PlaylistManager.extra.STATUS";

    /**
     * Name of the private SharedPreferences file that holds the status; putStatusPref writes it
     * and getStatus reads it.
     */
    private static final String SP = "com.mivorio.dev137436.app300438.Radio72783.PlaylistManager";    
    private static final String SHARED_PREF_KEY_STATUS = "STATUS";

    /**
     * Static, so it is shared by every instance and by callers of the static accessors; the
     * handlers below replace it only after a successful load or expand, so a failed or cancelled
     * request keeps the previous playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; it
     * mirrors the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by every load and every save, so it always refers to the most recent of the two.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Every ACTION_ and BROADCAST_ name here starts with this prefix; the EXTRA_ keys do not.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    private static final String ACTION_PREFIX = "com.mivorio.dev137436.app300438.Radio72783.PlaylistManager.";
    /**
     * The name passed to IntentService names its worker thread.
     */
    public Radio72783_PlaylistManager () {
        super("Radio72783_PlaylistManager");        
    }
    
    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so the file is used however
     * old it is; an intent without this extra gets the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio72783_PlaylistManager.ACTION_LOAD, null, context, Radio72783_PlaylistManager.class);
        intent.putExtra(Radio72783_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio72783_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * commit() writes synchronously, so a getStatus call from another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref(Radio72783_PlaylistManager.SHARED_PREF_KEY_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio72783_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and also as saving in isSavingOrExpanding, because an expand may
        // be followed by a save.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Reads the persisted value rather than the instance field, so it works from any
     * ContextWrapper, even after the service has been destroyed. It returns UNKNOWN if nothing was
     * ever written; values are stored only as name(), so valueOf maps them back.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(Radio72783_PlaylistManager.SP, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(Radio72783_PlaylistManager.SHARED_PREF_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(sharedPrefs.getString(Radio72783_PlaylistManager.SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    private void putStatusPref(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(Radio72783_PlaylistManager.SP, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * EXTRA_STATUS carries the status field, which each caller sets just before calling, so
     * receivers can tell cancelled loads, failed loads, cancelled expands, failed expands and
     * failed saves apart. A null filename or id is simply left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(Radio72783_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Radio72783_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(Radio72783_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(Radio72783_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(Radio72783_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Radio72783_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so every broadcast below finds the manager
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Radio72783_PlaylistManager.ACTION_LOAD.equals(action)) {
                // Set before the read so isLoadingOrExpanding reports true while it runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Radio72783_PlaylistManager.EXTRA_FILENAME);
                // Without the extra, the default is 24*60*60*1000 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(Radio72783_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);
                // A null or empty filename skips loading entirely and is reported as
                // ERROR_LOADING.
                if (null != filename && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loadPlaylist returns; any one of the three cancel signals
                    // discards the result and reports CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(Radio72783_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before sending, so a receiver
                                // that calls getCurrentPlaylist gets the new one.
                                Radio72783_PlaylistManager.currentPlaylist = playlist;
                                broadcast.putExtra(Radio72783_PlaylistManager.EXTRA_FILENAME, filename);
                                broadcast.putExtra(Radio72783_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // The status loadPlaylist left behind is STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING if the loader reported failure;
                            // EXTRA_STATUS passes it on.
                            Intent broadcast = new Intent();
                            broadcast.setAction(Radio72783_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(Radio72783_PlaylistManager.EXTRA_STATUS, this.status.name());
                            broadcast.putExtra(Radio72783_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }            
            } else if (Radio72783_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null; 
                Playlist currentPlaylist = Radio72783_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // All four resource ids must be supplied: the default 0 is not a valid
                    // resource id, and getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(Radio72783_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Radio72783_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Radio72783_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Radio72783_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Radio72783_PlaylistManager.EXTRA_FILENAME);
                    // An empty filename forces no save. A null filename keeps the extra's value,
                    // and if that is true, savePlaylist rejects the null name and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename))? false : intent.getBooleanExtra(Radio72783_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before building returns at once, leaving the current
                    // playlist as it was.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        playlist = null;
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before expand runs, so
                            // onStartCommand or onDestroy can cancel it midway. Id and name go in
                            // through the constructor, the other fields are copied from the
                            // current playlist, and the four arrays are passed to expand.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.category = currentPlaylist.category;
                                expander.options = currentPlaylist.options;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander wins even if build() returned a playlist, and the
                    // current playlist stays as it was.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED is set first; when saving follows, savePlaylist then moves it
                        // to SAVING, and finally to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist, not the pre-expansion one held in the
                        // local variable.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Radio72783_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio72783_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(Radio72783_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs on the same worker thread after the expanded broadcast, so
                        // receivers learn of the expansion before the write starts.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when no playlist has been loaded or set in this process.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Radio72783_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current; a null playlist or a null or empty filename ends in
                // ERROR_SAVING.
                savePlaylist(Radio72783_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(Radio72783_PlaylistManager.EXTRA_FILENAME));
            } else if (Radio72783_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand below
            }
        }
    }
    
    /**
     * Returns a playlist only when the load finished without cancel or failure and passed the age
     * check; otherwise it returns null, and the status records why. now is taken before the read,
     * so time spent reading does not count toward the age.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        // Example: with maxAge 86,400,000, a timestamp 90,000,000 ms before now
                        // gives an age above the limit, so the status is STALE. A timestamp later
                        // than now gives a negative age, which is also STALE whenever maxAge > 0.
                        long age = now - loader.timestamp;
                        // If max age has been passed into this service (greater than 0) then only load the playlist
                        // if the age is >= 0 and <= the max age passed in
                        if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);

                            // AudioService is told on the worker thread, before the loaded
                            // broadcast goes out.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first;
                // the reverse order would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success it sets SAVED and sends the saved broadcast. A null playlist, a null or empty
     * filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // Set again because the expand path arrives with EXPANDED. onDestroy relies on SAVING
            // to leave this loader alone.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist, so the cancel paths act on
            // this save's loader.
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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread for every start request, before the intent is
        // queued. Handling cancel here takes effect at once, while a queued intent would wait
        // behind the running one. The worker sees the changed loader state through isCancelled().
        if ((intent != null) && Radio72783_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued by super and later reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Clean up loader or expander if the service is being destroyed while still processing
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
