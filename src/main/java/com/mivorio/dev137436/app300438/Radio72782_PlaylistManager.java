/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * reports each outcome to in-process listeners through LocalBroadcastManager. A LOAD reads a
 * playlist file through PlaylistLoader, an EXPAND rebuilds the static current playlist from four
 * string-array resources through PlaylistExpander, and a SAVE writes the current playlist to a
 * file. Every step records a PlaylistStatus both in a volatile field and in SharedPreferences, so
 * other components can poll progress through the static helpers without a handle on the service. A
 * CANCEL intent takes effect at once in onStartCommand rather than waiting in the queue, by
 * flagging the running loader and expander.
 */
package com.mivorio.dev137436.app300438;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev137436.app300438.Playlist.PlaylistExpander;
import com.mivorio.dev137436.app300438.Playlist.PlaylistLoader;
import com.mivorio.dev137436.app300438.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for loading, expanding and saving playlists in the background.
 */
public class Radio72782_PlaylistManager extends IntentService {

    /**
     * Set only by a CANCEL intent on the main thread and read on the worker thread, hence
     * volatile; LOAD checks it after loading and EXPAND checks it before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Holds whichever PlaylistLoader ran last, whether for a load or a save, so onStartCommand and
     * onDestroy can mark it cancelled from another thread.
     */
    private volatile PlaylistLoader fileTask;
    /**
     * Holds the expander from the most recent EXPAND and stays set afterwards, so its cancelled
     * state is also consulted by later LOAD requests.
     */
    private volatile PlaylistExpander expander;

    /**
     * Static so it outlives each service instance; a successful load or expansion and
     * setCurrentPlaylist replace it, and EXPAND and SAVE both work from it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate, which IntentService runs before any request reaches onHandleIntent, so the
     * broadcast helpers use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;

    /*
        STATUS of PlaylistManager is also saved to SharedPreferences so the status
        can be read outside of the service
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio72782_PlaylistManager() {
        // The IntentService worker thread takes this name.
        super("Radio72782_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service; the 0 max age turns off the staleness check
     * in loadPlaylist, whereas a LOAD intent without that extra gets the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent load = new Intent(ACTION_LOAD, null, context, Radio72782_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Load always by default
        return load;
    }

    /**
     *
     * @param filename The name of plist file to load
     * @param maxAge How old the playlist file can be in milliseconds before it is treated as stale (0 for no limit)
     * @return The loaded Playlist or null
     */
    private Playlist loadPlaylist(String filename, long maxAge){
        Playlist playlist = null;

        fileTask = new PlaylistLoader();
        if(fileTask != null){
            try{
                // Time is sampled before the load, so the time spent reading the file does not add
                // to the computed age.
                long now = System.currentTimeMillis();
                fileTask.load(Radio72782_PlaylistManager.this, filename);
                // Cancellation or failure returns null without touching status, so it stays
                // LOADING and the caller's broadcast carries that value.
                if(fileTask.isCancelled() || fileTask.hasFailed()) return playlist;
                final long age = now - fileTask.timestamp;
                // With maxAge 86400000 and a file stamped 90000000 ms before now, age is 90000000,
                // above the limit, so the result is STALE and null; a timestamp later than now
                // gives a negative age and is also stale, and maxAge 0 skips the check entirely.
                if(maxAge > 0 && ((age < 0) || (age > maxAge))){
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                } else {
                    playlist = fileTask.getPlaylist(Radio72782_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the playlist here, before onHandleIntent makes it the
                    // current playlist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e){
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Returns the current status of PlaylistManager by reading value from SharedPrefs
     *
     * @param packageContext context used to read the preferences
     * @return the Status value
     */
    static PlaylistStatus getStatus(ContextWrapper packageContext) {
        // UNKNOWN is the answer when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = packageContext.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if ((settings != null) && settings.contains(STATUS)) {
            // valueOf needs an exact enum constant name; the stored value always comes from
            // status.name() in saveStatus, so it round-trips.
            status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /***************************************************************************
        PlaylistManager ACTIONS
    ***************************************************************************/

    // The string prefix for all PlaylistManager actions and broadcasts
    private static final String ACTION_PREFIX = getActionPrefix();
    /**
     * ACTION_PREFIX and BROADCAST_PREFIX both come from here, so actions and broadcasts share one
     * namespace and differ only by their "action." and "broadcast." segments.
     */
    public static String getActionPrefix(){
        return "com.mivorio.dev137436.app300438.Radio72782.PlaylistManager.";
    }

    /**
     * Static initializers run in textual order, so ACTION_PREFIX must stay declared above these or
     * they would be built from a null prefix.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.mivorio.dev137436.app300438.";
    /**
     * Package-private because receivers read the filename from the loaded, saved, not-loaded and
     * error broadcasts.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Default maximum playlist age when the load intent does not specify one (one day)
    private static final long MAX_AGE_MILLISECS = 86400000L;

    // Whether to save the expanded playlist to EXTRA_FILENAME after expanding
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /***************************************************************************
        STATUS
    ***************************************************************************/

    private static final String SHARED_PREFS = "com.mivorio.dev137436.app300438.Radio72782.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Both copies change together: the field feeds the status extra of broadcasts from this
     * instance, and the stored copy serves getStatus in other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call right after sees the new value;
                // setStatus is only called on the worker thread, so the blocking write does not
                // hold up the main thread.
                editor.commit();
            }
        }
    }

    /***************************************************************************
        BROADCAST
    ***************************************************************************/

    private static final String BROADCAST_PREFIX = getActionPrefix();

    /**
     * Shared by every failure and cancellation path in load, expand and save.
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent when LOAD ends with no playlist and no cancellation, for instance a stale, missing or
     * unreadable file.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /*
     * Return the current playlist or null if one has not been loaded
     */
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so any component with a context can use them without
     * binding to the service.
     */
    static boolean isExpanding(ContextWrapper packageContext){
        return (PlaylistStatus.EXPANDING == getStatus(packageContext));
    }

    static boolean isLoadingOrExpanding(ContextWrapper packageContext){
        PlaylistStatus status = getStatus(packageContext);
        return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
    }

    static boolean isSavingOrExpanding(ContextWrapper packageContext){
        PlaylistStatus status = getStatus(packageContext);
        return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
    }

    /*
     * Set the selected playlist
     */
    static void setCurrentPlaylist(Playlist selectedPlaylist){
        currentPlaylist = selectedPlaylist;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader doing a save is left alone while status is SAVING, so shutting down does not
        // interrupt a file write; loading loaders and active expanders are cancelled.
        if((status != PlaylistStatus.SAVING) &&  (fileTask != null) && (fileTask.isRunning() || fileTask.isPending())) {
            fileTask.state = LoaderState.CANCELLED;
        }
        if(expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            // Runs on the main thread as the intent arrives, so cancellation reaches a request
            // already running on the worker thread instead of queueing behind it.
            if(ACTION_CANCEL.equals(intent.getAction())){
                cancelled = true;
                if(fileTask != null){
                    fileTask.state = LoaderState.CANCELLED;
                }
                if(expander != null){
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent lacking the max-age extra is held to the one-day default.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if((filename != null) && !"".equals(filename)) {
                    // Runs in our worker thread
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    if(!cancelled){
                        // A loader cancelled from onStartCommand or onDestroy, or an expander left
                        // cancelled by an earlier EXPAND, turns this load into CANCELLED_LOADING.
                        if(((fileTask != null) && fileTask.isCancelled())
                                || ((expander != null) && expander.isCancelled())){
                            // Cancelled
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        } else {
                            if(playlist != null){
                                // Publish the newly loaded playlist
                                if(playlist != null) {
                                    final Intent broadcastPlaylistLoaded = new Intent();
                                    broadcastPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                                    broadcastPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The current playlist changes only once a load succeeds, so
                                    // failed loads leave the previous one in place.
                                    currentPlaylist = playlist;
                                    broadcastPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
                                    broadcastPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                    broadcastManager.sendBroadcast(broadcastPlaylistLoaded);
                                }
                            } else {
                                final Intent broadcastUnavailable = new Intent();
                                broadcastUnavailable.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                broadcastUnavailable.addCategory(Intent.CATEGORY_DEFAULT);

                                // The status here is what loadPlaylist left: STALE, NOT_FOUND,
                                // ERROR_LOADING, or still LOADING when the loader failed without
                                // throwing.
                                broadcastUnavailable.putExtra(EXTRA_STATUS, status.name());

                                broadcastUnavailable.putExtra(EXTRA_FILENAME, filename);

                                broadcastManager.sendBroadcast(broadcastUnavailable);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Captured up front so the error broadcasts after expansion still name the
                    // playlist that was being expanded.
                    final String playlistId = playlist.id;
                    // A missing extra yields 0, which is not a valid resource id, so
                    // getStringArray below would throw Resources.NotFoundException; callers must
                    // supply all four ids.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename disables saving here; a null filename still sets the
                    // flag, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expanded = null;

                    // Cancellation is checked here only once, before expanding; a cancel arriving
                    // later is seen through expander.isCancelled() below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Rebuild the playlist from the string array resources

                                expander = new PlaylistExpander(playlist.id, playlist.name);
                                if(expander != null) {

                                    // The four arrays go to expand as read, in the order files,
                                    // titles, descriptions, track types.
                                    final String[] filesArray = resources.getStringArray(filesId);
                                    final String[] titlesArray = resources.getStringArray(titlesId);
                                    final String[] descriptionsArray = resources.getStringArray(descriptionsId);
                                    final String[] trackTypesArray = resources.getStringArray(trackTypesId);

                                    // Maintain these values across Expanding
                                    expander.currentIndex = playlist.getCurrentIndex();
                                    expander.repeatMode = playlist.repeatMode;
                                    expander.order = playlist.order;
                                    expander.modified = playlist.modified;
                                    expanded = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                                }
                            }
                        }
                    }
                    // A cancelled expander yields CANCELLED_EXPANDING even if expand still
                    // returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if(expanded != null){
                            // Publish the newly expanded playlist
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is passed the result; currentPlaylist becomes the
                            // result just below.
                            AudioService.onPlaylistExpanded(expanded);

                            if(expanded != null) {
                                final Intent broadcastPlaylistExpanded = new Intent();
                                broadcastPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expanded;
                                broadcastPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcastManager.sendBroadcast(broadcastPlaylistExpanded);
                            }

                            // Saving runs only after the EXPANDED broadcast and moves status on to
                            // SAVING, then SAVED or ERROR_SAVING.
                            if(saveAfterExpanding) savePlaylist(expanded, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if none has been loaded or set it is null,
                // and savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            final Playlist expanded = playlist;
            setStatus(PlaylistStatus.SAVING);
            // The saver replaces fileTask, and status is SAVING while it runs, which is what keeps
            // onDestroy from marking it cancelled.
            fileTask = new PlaylistLoader(expanded);
            if(fileTask != null){
                try{
                    fileTask.save(Radio72782_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here skips the failure handling below; an IOException falls
                    // through to it instead.
                    return;
                } catch (IOException e){
                    e.printStackTrace();
                }
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastPlaylistSaved = new Intent();
        broadcastPlaylistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastPlaylistSaved.putExtra(EXTRA_FILENAME, filename);
        // Receivers get only the filename; the saved playlist itself is still the static current
        // playlist.
        broadcastManager.sendBroadcast(broadcastPlaylistSaved);
    }

    /**
     * Broadcasts the current status with the optional filename and playlist id
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastPlaylistLoadError = new Intent();
        broadcastPlaylistLoadError.setAction(BROADCAST_ERROR);
        broadcastPlaylistLoadError.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is whatever setStatus last stored, so each caller sets the failure or
        // cancellation status before broadcasting, and receivers tell the cases apart by this
        // extra.
        broadcastPlaylistLoadError.putExtra(EXTRA_STATUS, status.name());

        if(filename != null) broadcastPlaylistLoadError.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null) broadcastPlaylistLoadError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastPlaylistLoadError);
    }
}
