/*
 * Shows a radio playlist in a RecyclerView and controls its playback through a bound AudioService,
 * with side paths for track info dialogs, sharing, setting a track as a system sound, and cache
 * bookkeeping. onCreate either builds the playlist straight from resource arrays or asks
 * Radio41789_PlaylistManager to load or expand it; the answer comes back as a local broadcast to
 * PlaylistManagerReceiver, which swaps the playlist and hands it to the service. onStart binds the
 * service and registers three local receivers, and onStop undoes both and saves state. Most UI
 * paths first check isPlayingThisPlaylist, which compares the activity's playlist with the one the
 * service holds, so that playback started from another screen leaves this screen untouched.
 */
package com.mivorio.dev137436.app300438;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * The activity is its own button click listener and its own track click and track context
 * listener, which is why refreshList passes this three times when it builds the AudioListAdapter.
 */
public class Radio41789 extends MivorioActivity implements View.OnClickListener,
    AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextListener {
    static {
        // Runs once when the class loads, so every instance shares the same enabled flag and the
        // same ParentChecker that isParentReachable queries.
        enabled = true;
        parentChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String analyticsEventName() {
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Keys in the shared getPrefs() file; setShuffleMode and setRepeatMode store the enum's name()
     * under them.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private static MivorioActivity.ParentChecker parentChecker;
    private static boolean enabled;
    /**
     * Sound type waiting on a permission answer (1 ringtone, 2 notification, 3 alarm), or -1 when
     * none; it always travels with pendingItemIndex, and every accept, decline or cancel path
     * resets both to -1 together.
     */
    private int pendingRequestCode;
    private int pendingItemIndex;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Track whose info is being fetched for dialog 3; it is stored in the saved-state bundle so
     * that a fetch cut off by recreation counts as track info being restored in onCreate.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch (Downloader, AssetInfoTask or FileInfoTask); onDestroy and cancelling
     * the progress dialog cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the track info dialog (id 2) is up; its OK button and its cancel listener clear
     * it, and onSaveInstanceState uses it to decide whether to read the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are filled either by fillShoutcastInfo or by the file info callback,
     * read by onPrepareDialog for dialog 2, and round-tripped through the saved-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's ScrollView; it is reset to 0 for each new fetch
     * and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Uri of the last live stream whose status fetch gave ShoutcastInfo.empty(); isNewHtml
     * compares against it to skip refetching. It is volatile, so a write made from another thread
     * is visible to later reads.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Stays -1 until onCreate stores AppNames.getNameResId(this) here; both share paths pass it to
     * AppNames.getName when they fall back to the app name.
     */
    int themeColor = -1;
    /**
     * Last text handed to setTrackTitle, kept even when the view is missing, so it can be saved
     * and restored and compared against the no_track string.
     */
    private String statusText;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it is consumed once
     * both the playlist and the service are present, either in onServiceConnected or in
     * refreshList.
     */
    private int autoPlayTrackIndex;
    private boolean configRetained;
    /**
     * When set, track 0 is played at the same points where autoPlayTrackIndex would be; an
     * autoplay index takes precedence and clears this flag too.
     */
    private boolean pendingAutoPlay;
    /**
     * Whether the refresh menu item stays in the options menu; it is set only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu honours it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    private boolean playlistExpandable;
    /**
     * The activity's own playlist; onServiceConnected may replace it with the service's instance
     * when the two are the same list, so that both share one current index.
     */
    private Playlist playlist;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService cacheService;
    private AudioCacheController pendingLoader;
    /**
     * cacheBound and pendingLoader are maintained only by cacheServiceConnection.
     */
    private boolean cacheBound;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * The button fields are looked up lazily with findViewById and may stay null if the layout
     * lacks them; every user checks for null.
     */
    private ImageButton playButton, pauseButton, stopButton;
    private SeekBar seekBar;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private StreamMode playerType;
    private Toast toast;
    private int primaryColor, toolbarColor, secondaryColor;
    /**
     * serviceBound is set when the connection is live and bindPending as soon as a bind is
     * requested; together they stop onStart and playTrack from binding twice, and onStop unbinds
     * when either is set.
     */
    private boolean serviceBound, bindPending;
    private LocalBroadcastManager localBroadcastManager;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareVisible;
    /**
     * Toggled by the blinker runnable; its value decides whether the next tick shows or hides the
     * elapsed time.
     */
    private boolean blinkState;
    /**
     * Created in the constructor, which runs on the main thread for an activity, so everything
     * posted to it (dialog removal and showing) runs on the UI thread.
     */
    private final Handler handler;
    private BlinkHandler blinker;
    private Runnable progressUpdater;
    /**
     * Display rotation read in onCreate, -1 when no display was available.
     */
    private int rotation;

    /**
     * Sets every sentinel to -1 and every permission flag to false; the context menu adds its
     * ringtone, notification, alarm and share entries only once those flags are true.
     */
    public Radio41789() {
        pendingRequestCode = -1;
        pendingItemIndex = -1;
        playerType = StreamMode.STREAM;
        playlist = null;
        toast = null;
        primaryColor = -1 ^ 0x20000000;
        secondaryColor = -1 ^ 0x20000000;
        serviceBound = false;
        bindPending = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = false;
        shareVisible = false;
        blinkState = false;
        handler = new Handler();
        // Each tick of this runnable either shows or hides the elapsed time view and then flips
        // blinkState, so successive ticks make it blink; startBlinking and stopBlinking start and
        // stop the BlinkHandler that drives it.
        blinker = new BlinkHandler(new Runnable() {
            @Override
            public final void run() {
                // The view is looked up lazily by setTimeText, so a tick before the first time
                // update does nothing.
                if (timeCurrentView != null) {
                    TextView tvTimeCurrentView;
                    int visibility;
                    if (blinkState) {
                        tvTimeCurrentView = timeCurrentView;
                        visibility = View.VISIBLE;
                    } else {
                        tvTimeCurrentView = timeCurrentView;
                        visibility = View.INVISIBLE;
                    }
                    tvTimeCurrentView.setVisibility(visibility);
                    blinkState = !blinkState;
                }
            }
        });
        // Polls the service for the playback position, writes it to the seek bar and the time
        // label, and reposts itself one second later only while the service reports playing, so
        // the loop ends by itself on pause or stop.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        // The service returns -1 when it has no position; the label then falls
                        // back to "0:00" instead of formatting -1.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setTimeText("0:00");
                        }
                        // The repost goes through the seek bar's message queue; the branch below
                        // uses the time view when the seek bar is missing.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    } else {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            timeCurrentView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
        rotation = -1;
        autoPlayTrackIndex = -1;
    }

    /**
     * Connection for AudioService; the binder carries a WeakReference, so audioService may come
     * back null, and each step below checks for that before using it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            WeakReference<?> serviceRef = binder.serviceRef;
            audioService = (AudioService) serviceRef.get();
            serviceBound = true;
            // Runs first so the title, time and buttons reflect whatever the service was already
            // doing when this screen attached.
            updateNowPlayingUi();
            // A paused service that holds this playlist makes the elapsed time blink, matching
            // what AudioServiceReceiver does on a Paused broadcast.
            if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService
                    .getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already has a non-empty playlist that is the same list as ours,
                // ours is replaced by the service's instance so the adapter and service share one
                // current index; a different non-empty list is left in place and ours is not
                // pushed.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Autoplay requests are consumed only here or in refreshList, whichever first sees
                // both the playlist and the service; the index request wins and the early return
                // skips the play-from-start request.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                    return;
                }
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; on connect it records the service, marks the cache bound
     * and asks it to load the per-activity cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            WeakReference<?> serviceRef = binder.serviceRef;
            cacheService = (AudioCacheService) serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Radio41789_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops any loader waiting on the cache service, since it can no longer be served.
            pendingLoader = null;
        }
    };

    /**
     * Receives the playlist manager's local broadcasts (LOADED, NOT_LOADED, SAVED, EXPANDED,
     * ERROR) registered in onStart, and swaps the activity's playlist when a new one is ready.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app300438.Radio41789.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, because afterwards the
                // comparison would be against the new list; a service with no playlist at all also
                // counts, so it receives the new list.
                boolean isPlayingCurrentPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist)));
                // A freshly loaded playlist always starts with repeat OFF, while the shuffle order
                // carries over from the current playlist or the service.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder currentPlaylistOrder = currentPlaylistMode();
                // The manager hands over the result through a static; if it is null the whole
                // update is skipped and the old list stays on screen.
                Playlist updatedPlaylist = Radio41789_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = currentPlaylistOrder;
                    // Moves the service onto the new list while keeping its current track
                    // position; see syncServicePlaylist.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Writes the loaded list back through the manager after the shuffle order and
                    // repeat mode have been applied.
                    savePlaylist();
                    if (isPlayingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev137436.app300438.Radio41789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                refreshPlaylist();
            }
            else if ("com.mivorio.dev137436.app300438.Radio41789.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlayingCurrentPlaylist = ((audioService != null) && ((audioService.getPlaylist()
                        == null) || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder currentPlaylistOrder = currentPlaylistMode();
                Playlist updatedPlaylist = Radio41789_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = currentPlaylistOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isPlayingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            }
            else if (!"com.mivorio.dev137436.app300438.Radio41789.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev137436.app300438.Radio41789.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // Enum valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        // Only a failed expansion ends the refresh progress here; other error
                        // statuses leave it running.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service while carrying over its current track. Callers assign the
     * playlist field first, so newPlaylist and playlist are the same object. If the service holds
     * a list that matches ours, the index step is skipped; if it holds a list that is not the same
     * as the new one, the method returns and the service keeps its list. Otherwise the service's
     * current item is located in the new list, its playback state is copied, and the list is set
     * on the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when the item at it is the item the
                    // service reports as current; otherwise the current item is searched for in
                    // the new list, first by equality and then by uri. Example: service at index 2
                    // playing X, new list has X at 5, so 5 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem()))) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            index = newPlaylist.indexOf(currentAudioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state so adapters drawing from the new list show the right
                // playing or paused marker.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Picks the shuffle order from our playlist, else from the service, else SEQUENTIAL; the value
     * saved under PREF_PLAYLIST_MODE is not read here.
     */
    private Playlist.PlaylistOrder currentPlaylistMode() {
        Playlist.PlaylistOrder order = null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            } else if (audioService != null) {
                order = audioService.getPlaylistOrder();
            } else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Reads "listIndex" from the activity-private preferences that saveListState writes,
     * defaulting to row 0, and scrolls the list there.
     */
    private void restoreScrollPosition() {
        int firstVisibleIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            firstVisibleIndex = prefs.getInt("listIndex", firstVisibleIndex);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }
    }

    /**
     * Builds the adapter on first use, with this as all three listeners and the radio row layout;
     * later calls only hand the existing adapter the current playlist, then the saved scroll
     * position is restored.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        AudioListAdapter oldAdapter;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                playlist, R.layout.audio_list_row_radio41789));
        } else {
            oldAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (oldAdapter != null) {
                oldAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Pending autoplay fires only when the service is stopped, or paused on a different
        // playlist, so a list that is playing or paused here is never restarted; the request is
        // consumed either way.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused()) && (!isPlayingCurrentPlaylist))) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused()) && (!isPlayingCurrentPlaylist))) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index >= 0) {
            playTrack(index);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Sets the playlist's current index, takes the track from the adapter, and sends the service a
     * play intent with TRACK_INDEX; startService is used so playback keeps running independent of
     * the binding.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem track;
        if (adapter != null) {
            // A missing adapter or a null item stops here, so nothing is sent to the service.
            track = (AudioItem) adapter.getItem(index);
        } else {
            track = null;
        }
        if ((track != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Clearing the cached title view makes updateNowPlayingUi, which writes the title only
            // while this reference is null, show the new track's title.
            trackTitleView = null;
            // When not yet bound, binding also creates the connection whose onServiceConnected
            // updates the UI; when bound, the UI is updated at once.
            if (!serviceBound) {
                bindPending = true;
                bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Refreshes title, elapsed time and play/pause buttons, but only while the service holds this
     * playlist, so playback owned by another screen leaves this UI alone.
     */
    private void updateNowPlayingUi() {
        if ((audioService != null) && (isPlayingThisPlaylist())) {
            if (audioService.hasTrack()) {
                // The title is written only when the title view reference is null, which playTrack
                // and onStop arrange, so routine refreshes do not overwrite a title set by a
                // broadcast.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                // Starts the one-second progress loop; progressUpdater keeps reposting itself
                // while the service plays.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Looks up the time view on first use and skips silently when the layout has none.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * True for a non-null uri that is not the last live stream found to have no status info.
     * Example: stream A returned empty info, so lastBadHtml is A; the next info request for A
     * gives false and the dialog opens with empty info without a download.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * After stopping, the time label is forced visible because the blinker may have left it hidden
     * mid-cycle.
     */
    private void stopBlinking() {
        if ((blinker != null) && (timeCurrentView != null)) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Resets the seek bar to 0 and the label to "0:00", looking the seek bar up first if it was
     * cleared by onStop.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Encodes the action in the group id and the row position in the item id;
     * onContextItemSelected decodes both. Group 6 (track info) appears only for a non-null track,
     * and the remaining entries appear only when their allowed flag is set.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                contextMenu.setHeaderTitle(track.title);
                contextMenu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Setting a ringtone also needs telephony hardware; notification and alarm sounds do
            // not.
            if (ringtoneAllowed && (isPhoneAvailable())) {
                contextMenu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, position, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds share text for one track. With title T, album A, year Y and artist R the result is "T
     * (A, Y, R)"; with only year and artist it is "T (Y, R)"; with only artist it is "T (R)".
     * Remote tracks get a space and their uri appended. An empty title falls back to the uri
     * alone. A null track yields "".
     */
    private String nowPlayingText(AudioItem track) {
        String nowPlaying = "";
        if (track != null) {
            String title = track.title;
            if ((title != null) && (title.length() != 0)) {
                String album = track.album;
                String year = track.year;
                String artist = track.artist;
                boolean hasAlbum = ((album != null) && (album.length() != 0));
                boolean hasYear = ((year != null) && (year.length() != 0));
                boolean hasArtist = ((artist != null) && (artist.length() != 0));
                if ((hasAlbum) || (hasYear) || (hasArtist)) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                    } else if (hasYear) {
                        title += year;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                    } else {
                        title += artist;
                    }
                    title += ")";
                }
                // A remote track gets its uri appended after a space, so the shared text carries a
                // link to the stream.
                if (track.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
                nowPlaying = title;
            } else {
                // With no title, the uri alone is used, and only if it is non-empty; otherwise
                // nowPlaying stays "".
                String filename = track.uri;
                if ((filename != null) && (filename.length() != 0)) {
                    nowPlaying = track.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to string resource; "" is returned as is, and
        // callers take that to mean nothing to share and substitute the app name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Stores the sound type and row, then asks the user to grant WRITE_SETTINGS. OK opens the
     * system settings screen for this package with request code 50, and onActivityResult resumes
     * the flow from there; declining or cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingItemIndex = position;
        Dialog.OnClickListener listener = new Dialog.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // -1 and -2 are the values of DialogInterface.BUTTON_POSITIVE and
                    // BUTTON_NEGATIVE, since one listener serves both buttons.
                    case -1:
                        Intent intent = new Intent(
                                "android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app300438"));
                        startActivityForResult(intent, 50);
                        break;
                    case -2:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        Dialog.OnCancelListener cancelListener = new Dialog.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        String question = getString(R.string.write_settings_permission_request);
        showPermissionDialog(question, listener, cancelListener);
    }

    /**
     * Dispatches the transport and mode buttons by view id; ids not listed fall through with no
     * action.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play first hands our playlist to the service, so pressing play here switches the
                // service to this list, then asks it to play the playlist's current index (0 when
                // there is no playlist).
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null, this,
                    audioService.getClass());
                int currentTrack = 0;
                if (playlist != null) {
                    currentTrack = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX",
                    currentTrack);
                intent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE",
                    3);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                    audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                    audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this list, previous is sent to the service; otherwise only
            // the playlist's own cursor moves and the list is redrawn, so the highlighted row
            // changes without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                    audioService.getPreviousAction(),
                    null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter<?> adapter = recyclerView
                        .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Same split as previous: the service moves when it owns this list, otherwise only the
            // local cursor advances with a MANUAL reason.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                    audioService.getNextAction(),
                    null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter<?> adapter = recyclerView
                        .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles SEQUENTIAL to SHUFFLE; any other current order, SHUFFLE included, goes back
            // to SEQUENTIAL.
            if (currentPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist or null repeat mode counts as OFF, so the cycle OFF → ONE_TRACK →
            // ALL_TRACKS → OFF always has a starting point.
            Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null))
                ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Play and pause share one slot: exactly one of the two is visible, and pause shows only when
     * playSelected is true and the service holds this playlist.
     */
    private void updatePlayButtons(boolean playSelected) {
        boolean isPlaying = ((playSelected) && (isPlayingThisPlaylist()));
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service and playlist both exist and the playlist isSameAs the service's;
     * playback state is not checked, so a paused or stopped service on this list also gives true.
     */
    private boolean isPlayingThisPlaylist() {
        int iPlList =
            ((audioService == null) || (playlist == null) || (!playlist
                .isSameAs(audioService.getPlaylist()))) ? 0 : 1;
        return iPlList > 0;
    }

    /**
     * Builds a fresh playlist definition from the radio path, publishes it to the manager through
     * its static, then sends EXPAND with the resource array ids and the save filename, asking the
     * manager to save after expanding. The result comes back as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver.
     */
    private void refreshPlaylist() {
        Intent serviceIntent = new Intent(
                "com.mivorio.dev137436.app300438.Radio41789.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio41789_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio41789/radio_playlist_9";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.order = currentPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the activity's class name, the same id onCreate gives the resource-built
        // playlist.
        expander.id = getClass().getName();
        // Published before startService, so the manager has the definition when it handles the
        // EXPAND intent.
        Radio41789_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio41789_track_files);
        serviceIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio41789_track_titles);
        serviceIntent.putExtra(
                "com.mivorio.dev137436.app300438.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio41789_track_descriptions);
        serviceIntent.putExtra(
                "com.mivorio.dev137436.app300438.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio41789_track_types);
        serviceIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME",
                "Radio41789_playlist.json");
        serviceIntent.putExtra(
                "com.mivorio.dev137436.app300438.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // If the menu is not built yet, this only sets startProgressWhenReady and the progress
        // appears in onCreateOptionsMenu.
        showRefreshProgress();
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAge milliseconds;
     * it answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent(
                "com.mivorio.dev137436.app300438.Radio41789.PlaylistManager.action.LOAD", null, this,
                Radio41789_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME",
                "Radio41789_playlist.json");
        serviceIntent.putExtra(
                "com.mivorio.dev137436.app300438.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Applies the order to both our playlist and the service's, which may be the same object, and
     * persists the order's name synchronously with commit; a toast appears only for a non-empty
     * message, so the menu paths that pass null stay silent.
     */
    private void setShuffleMode(Playlist.PlaylistOrder mode, String toastMsg) {
        if (playlist != null) {
            playlist.order = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_PLAYLIST_MODE, mode.name());
                edit.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() != 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Repeat mode goes to the service through its setter and to our playlist directly, then is
     * stored under PREF_REPEAT_MODE in the shared prefs.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_REPEAT_MODE, mode.name());
                edit.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() != 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Reuses one Toast, so rapid taps replace its text instead of queueing several toasts; null or
     * empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() != 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A named preference file: any activity that opens this name sees the same values, unlike
     * getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev137436.app300438.AudioActivity", Context.MODE_PRIVATE);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev137436.app300438.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app300438.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 are the sound types setTrackAsSound passed as request codes; on a
     * grant, the stored row is set as the matching RingtoneManager type. An empty result array
     * (interrupted request) counts as a denial, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before starting the sound service. The type and row are stored
     * first because a permission answer arrives later in onRequestPermissionsResult; without the
     * permission the method asks (with an explanation dialog when Android recommends one) and
     * returns.
     */
    private void setTrackAsSound(int type, int position) {
        pendingRequestCode = type;
        pendingItemIndex = position;
        int nResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (nResult != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Dialog.OnClickListener listener = new Dialog.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -1:
                                // The explanation dialog's OK uses pendingRequestCode as the
                                // request code, so the answer lands in the matching case of
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio41789.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case -2:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                Dialog.OnCancelListener cancelListener = new Dialog.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                String question = getString(R.string.file_save_permission_request);
                showPermissionDialog(question, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            return;
        }
        // Permission already held: map 1, 2, 3 to ringtone, notification and alarm; any other type
        // does nothing, and the pending pair is cleared.
        switch (type) {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument; dismissing by
     * back or outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String question,
                                      Dialog.OnClickListener listener, Dialog.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(question).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request 50 is the WRITE_SETTINGS screen opened by requestWriteSettingsPermission; the
     * permission is checked again on return because the result code does not say whether it was
     * granted. If it was and a request is pending, the flow continues in setTrackAsSound, which
     * may still ask for storage permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                        setTrackAsSound(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row holds a track,
     * the track is not a live stream, and (for ringtones only) telephony is present; each failed
     * check shows its own long toast. When all pass, SetRingtoneService gets the item, the
     * playlist folder and the sound type.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(position)) {
                    track = playlist.getItem(position);
                }
                if (track != null) {
                    if (track.trackType.isLiveStream()) {
                        String message = getString(
                            R.string.unable_to_set_live_stream,
                            getSoundTypeName(type));
                        Toast toast = Toast.makeText(this, message,
                            Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        if ((isPhoneAvailable())
                            || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra(
                                    "com.mivorio.dev137436.app300438.SetRingtoneService.AUDIO_ITEM",
                                    track);
                            intent.putExtra(
                                    "com.mivorio.dev137436.app300438.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "com.mivorio.dev137436.app300438.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast toast = Toast.makeText(this, message,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast toast = Toast.makeText(this, message,
                        Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Below API 23 the WRITE_SETTINGS permission is granted at install, so only newer versions
     * need Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= 23 ?
            (Settings.System.canWrite(this))
            : true);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still survives save
     * and restore.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * With no TelephonyManager the device is assumed to be a phone; PHONE_TYPE_NONE, as on devices
     * without a cellular radio, gives false.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
            .getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its localized name for toasts; any other value throws
     * IllegalArgumentException, and every caller here passes one of the three supported types.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: "
                    + String.valueOf(type));
        }
        return getString(nameId);
    }

    /**
     * A toolbar colour of -1 leaves the controls background alone; the text colour is applied
     * either way, with -1 meaning derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * Uses the given text colour, or the toolbar theme's text colour when it is -1; secondaryColor
     * starts equal to primaryColor and becomes the theme tint when the attribute resolves. SRC_IN
     * keeps each icon's shape and replaces its colour with primaryColor.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == -1) {
            int iAttr =
                ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (iAttr != 0) {
                primaryColor =
                    ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, iAttr));
            }
        } else {
            primaryColor = textColor;
        }
        secondaryColor = primaryColor;
        int iAttr =
            ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (iAttr != 0) {
            secondaryColor =
                ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, iAttr),
                    primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass over the playlist that reconciles cache entries with files on disk and with
     * playback state, returning whether anything changed so onPostExecute can redraw. The activity
     * field must be set before execute, since it is used without a null check, and the loop stops
     * early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio41789 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            Playlist playlist = activity.playlist;
            if ((playlist != null) && (activity.cacheService != null)) {
                boolean storeMusicLocally = CacheSettings.isCacheEnabled();
                boolean enableOfflineDownloads = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When another playlist is playing, the empty placeholder item is compared
                    // against instead, so no row matches the playing item.
                    boolean thisOnesPlaying =
                        activity.playlist
                            .isSameAs(activity.audioService.getPlaylist());
                    AudioItem item =
                        (thisOnesPlaying) ? activity.audioService
                            .getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String itemUri = listItem.uri;
                            CacheItem cached = null;
                            boolean isPlayingItem = listItem.isSameAs(item);
                            if (activity.cacheService.isInCache(itemUri)) {
                                cached = activity.cacheService.getItem(itemUri);
                                // An entry marked downloaded keeps the mark only if local storage
                                // is enabled and its file exists; otherwise the mark is cleared.
                                // Example: with caching turned off, every downloaded entry loses
                                // its mark on the next pass.
                                if (cached.downloaded) {
                                    boolean stored = storeMusicLocally;
                                    if (stored) {
                                        stored = false;
                                        if (activity.cacheService != null) {
                                            String fileName = cached.fileName;
                                            if (fileName != null) {
                                                if (fileName.length() > 0) {
                                                    File file =
                                                        new File(activity.cacheService.getFilePath(fileName));
                                                    if (file.exists()) {
                                                        stored = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (!stored) {
                                        activity.cacheService.setItemFlag(itemUri, false);
                                        updated = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean stored = storeMusicLocally;
                                    if (stored) {
                                        stored = false;
                                        if (activity.cacheService != null) {
                                            String fileName = cached.fileName;
                                            if (fileName != null) {
                                                if (fileName.length() > 0) {
                                                    File file =
                                                        new File(activity.cacheService.getFilePath(fileName));
                                                    if (file.exists()) {
                                                        stored = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (stored) {
                                        activity.cacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState itemStatus = cached.state;
                                // Queued entries are downloaded only when auto download is on and
                                // the track is downloadable and not a live stream.
                                if ((enableOfflineDownloads)
                                    && (itemStatus == CacheItem.CacheState.QUEUED)) {
                                    if (listItem.isDownloadable()) {
                                        if (!listItem.trackType.isLiveStream()) {
                                            activity.cacheService.downloadFile(listItem.uri);
                                        }
                                    }
                                } else if ((itemStatus == CacheItem.CacheState.PLAYING)
                                    || (itemStatus == CacheItem.CacheState.STREAMING)) {
                                    if ((!thisOnesPlaying) || (!isPlayingItem)) {
                                        activity.cacheService.setItemStatus(itemUri,
                                            CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item's state comes from the service each pass, whether
                            // or not it is in the cache: STREAMING or PLAYING while playing,
                            // PAUSED while paused.
                            if ((thisOnesPlaying) && (isPlayingItem)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemUri,
                                            CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String itemUri = listItem.uri;
                            if (activity.cacheService.isInCache(itemUri)) {
                                CacheItem cached = activity.cacheService.getItem(itemUri);
                                if (cached.downloaded) {
                                    boolean stored = storeMusicLocally;
                                    if (stored) {
                                        stored = false;
                                        if (activity.cacheService != null) {
                                            String fileName = cached.fileName;
                                            if (fileName != null) {
                                                if (fileName.length() > 0) {
                                                    File file =
                                                        new File(activity.cacheService.getFilePath(fileName));
                                                    if (file.exists()) {
                                                        stored = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (!stored) {
                                        activity.cacheService.setItemFlag(itemUri, false);
                                        updated = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean stored = storeMusicLocally;
                                    if (stored) {
                                        stored = false;
                                        if (activity.cacheService != null) {
                                            String fileName = cached.fileName;
                                            if (fileName != null) {
                                                if (fileName.length() > 0) {
                                                    File file =
                                                        new File(activity.cacheService.getFilePath(fileName));
                                                    if (file.exists()) {
                                                        stored = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (stored) {
                                        activity.cacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService acService =
                    activity.cacheService;
            }
            // The boolean is boxed to Boolean to satisfy AsyncTask's Object result type.
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object b) {
            // The result is always the Boolean from doInBackground; the list is redrawn only when
            // the task was not cancelled and something changed.
            boolean updated = (Boolean) b;
            if ((!isCancelled()) && (updated)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter<?> adapter =
                        activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Reacts to AudioService's local broadcasts, but returns at once unless the service holds this
     * playlist, so playback owned by another screen never touches this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev137436.app300438.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent
                    .getStringExtra("com.mivorio.dev137436.app300438.extra.STATE");
                intent.getIntExtra(
                    "com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws for a null or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState
                    .valueOf(stateName);
                switch (state) {
                    // While preparing, the new title appears, pause is shown, blinking stops and
                    // the time resets to "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // On stop, the title is cleared unless it already shows the no_track text,
                        // which is kept.
                        if (statusText != null) {
                            if (!statusText
                                .equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // A pause shows the play button and makes the elapsed time blink until the
                    // next Preparing, Playing or Stopped state.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row markers follow the new state.
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app300438.broadcast.POSITION_CHANGED"
                .equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra(
                        "com.mivorio.dev137436.app300438.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra(
                        "com.mivorio.dev137436.app300438.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev137436.app300438.broadcast.NOW_PLAYING_TEXT_CHANGED"
                .equals(action)) {
                String nowPlaying = intent
                    .getStringExtra("com.mivorio.dev137436.app300438.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. When the service is stopped, non-empty
                // text is blanked unless the title currently shows no_track. Example: a stopped
                // service sends "Song" while the title reads "Song", so the title becomes "".
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev137436.app300438.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev137436.app300438.broadcast.ERROR".equals(action)) {
                String message = intent
                        .getStringExtra("com.mivorio.dev137436.app300438.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Saves the track info state and the refresh flags under keys that onCreate reads back; the
     * scroll offset is read from the live dialog view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        // The key "LastBad7Html" must stay identical to the one onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View trackInfoScrollView = trackInfoView
                .findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
            startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Cancels any info fetch and drops references; binding and receivers were already released in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Sets up the controls and list, restores saved state, then obtains the playlist: from the
     * manager when the playlist is expandable, or built straight from resource arrays otherwise.
     * If the manager is already busy, its result arrives later through PlaylistManagerReceiver.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio41789_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflates radio_controls into the stub; an inflated id of -1 (View.NO_ID) keeps the
            // id the layout itself declares.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppNames.getNameResId(this);
        }

        // true when track info was showing or being fetched before recreation
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack =
                (AudioItem) savedInstanceState
                .getParcelable("GettingTrackInfo");
            // A saved pending fetch counts as restoring track info even if the dialog was not yet
            // showing.
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the previous title text so it shows before the service reconnects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay extra is honoured only on a fresh start, so rotating the screen does
            // not restart the track.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is idle, an expandable playlist is loaded from the saved file, with a
        // max age of 24 hours in milliseconds (86,400,000) or 0 while track info is being
        // restored.
        if (!Radio41789_PlaylistManager
                .isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio41789_track_types,
                    R.array.Radio41789_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = (!showingTrackInfo && !restoringTrackInfo)
                    ? (long) (24 * (60 * (60 * 1000))) : 0L;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the resource arrays and
                // shown at once, with the same path, mode, repeat OFF and class-name id that
                // refreshPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio41789/radio_playlist_9";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio41789_track_files,
                        R.array.Radio41789_track_titles, R.array.Radio41789_track_descriptions,
                        R.array.Radio41789_track_types);
                loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                loaded.order = currentPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                this.playlist = loaded.build();
                this.refreshList();
            }
        } else {
            // The manager is busy with an earlier request: on a fresh start only the flags are
            // computed, and the refresh progress shows if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio41789_track_types,
                        R.array.Radio41789_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio41789_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }

        // Colours come from the theme for now; onToolbarSwatchReady applies the toolbar's colours
        // when they are known.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track info around trackInfoView, whose contents onPrepareDialog fills on
     * every show; dialog 3 is an indeterminate progress dialog whose preparation starts the fetch.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the fetch and removes the dialog, so the
                // next showDialog(3) builds and prepares it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Binds to AudioService unless a bind is live or pending; bindPending is set before
     * bindService so a repeated onStart does not bind twice. Receivers go through
     * LocalBroadcastManager, so only broadcasts from inside this app reach them.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getStreamMode(this);
        if ((!serviceBound) && (!bindPending)) {
            bindPending = true;
            Intent serviceIntent =
                new Intent("com.mivorio.dev137436.app300438.audio.action.START", null, this,
                AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE",
                3);
            bindService(serviceIntent, audioServiceConnection,
                BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                new IntentFilter(
                "com.mivorio.dev137436.app300438.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app300438.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app300438.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app300438.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app300438.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app300438.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app300438.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app300438.Radio41789.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app300438.Radio41789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app300438.Radio41789.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app300438.Radio41789.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app300438.Radio41789.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // audioService may still hold the reference from before onStop, so the UI can refresh
        // before the new connection completes.
        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds, and unregisters all three receivers; cached views are cleared so the
     * next refresh looks them up and rewrites the title.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio41789_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * The share item becomes an always-shown action only when shareVisible is set and is removed
     * otherwise; the refresh item is kept only when needRefreshAction is set, and a refresh
     * requested before the menu existed starts its progress here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio41789_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * With the menu item available, its action view is expanded and the deferred flag cleared;
     * otherwise the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request as well, so a later menu build does not show stale progress.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Handled items return true; the shuffle items set their mode but return false, so the base
     * class also sees them, as it does every unhandled id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retVal = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshList can restore it when the
                // expanded playlist arrives.
                saveListState();
                refreshPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                retVal = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retVal = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retVal = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retVal = true;
                }
                break;
            case R.id.share:
                // Prefers the service's now-playing text, skipping the no_track string and
                // appending the uri for remote items; without a service track it uses the
                // playlist's current item through nowPlayingText, and finally falls back to the
                // app name.
                String nowPlaying = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() != 0) && (!title.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem curItem = audioService.getCurrentItem();
                    if ((curItem != null) && (curItem.isRemote())) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += curItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = nowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    String toTitle = AppNames.getName(this, themeColor);
                    nowPlaying = getString(R.string.listening_to, toTitle);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                retVal = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                retVal = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                retVal = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(stopIntent);
                }
                retVal = true;
                break;
            default:
                retVal = false;
                break;
        }
        return retVal ? true : super.onOptionsItemSelected(item);
    }

    /**
     * The item id carries the row position and the group id the action, as set in
     * onCreateTrackContextMenu; an id of -1 goes to the base class. Intents collected in
     * updateIntent are started once after the switch.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retVal = true;
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int handled = -1;
        AudioItem track = null;
        Intent updateIntent = null;
        Playlist savePlaylist = null;
        switch (item.getGroupId()) {
            // Groups 1 to 3 set a sound: with WRITE_SETTINGS already allowed the storage
            // permission step follows, otherwise the settings screen is requested first.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setTrackAsSound(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setTrackAsSound(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setTrackAsSound(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Shares the selected row's text, or the app name when the track yields none, and
            // shows a long toast when the row or playlist is missing.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        track = playlist.getItem(position);
                        if (track != null) {
                            String nowPlaying = nowPlayingText(track);
                            if (nowPlaying.length() == 0) {
                                String toTitle = AppNames.getName(this, themeColor);
                                nowPlaying = getString(R.string.listening_to, toTitle);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            handled = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, handled, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        handled = R.string.error_no_playlist;
                        Toast.makeText(this, handled, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Stores the track and opens the progress dialog; onPrepareDialog then starts the
            // fetch.
            case 6:
                if (playlist != null) {
                    track = playlist.getItem(position);
                    if (track != null) {
                        pendingTrack = track;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // download, then play when the download finishes
                if (playlist != null) {
                    track = playlist.getItem(position);
                    if ((track != null) && (track.isDownloadable()) && (!track.trackType.isLiveStream())) {
                        // Each PendingIntent gets its own request code from IdGenerator, so
                        // Android does not merge it with an earlier PendingIntent that has the
                        // same intent.
                        int updateCode = IdGenerator.next();
                        savePlaylist = playlist;
                        String title = track.title;
                        Intent handleIntent = new Intent("com.mivorio.dev137436.app300438.audio.action.PLAY", null, this, AudioService.class);
                        handleIntent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", position);
                        handleIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);
                        if (savePlaylist != null) {
                            handleIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_ID", savePlaylist.id);
                        }
                        handleIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_MANAGER_PREFIX", Radio41789_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!(title.isEmpty()))) {
                            handleIntent.putExtra("com.mivorio.dev137436.app300438.extra.TITLE", title);
                        }

                        // The playlist reload intent travels inside the play intent, so the
                        // service can reload the saved playlist before playing the downloaded
                        // track.
                        Intent loadIntent = Radio41789_PlaylistManager.createLoadIntent(this, "Radio41789_playlist.json");
                        PendingIntent pendingLoad = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        handleIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_LOAD_INTENT", pendingLoad);

                        PendingIntent pending = PendingIntent.getService(this, updateCode, handleIntent, 0);
                        if (pending != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent carries the same PendingIntent as
                            // AUTOPLAY_INTENT.
                            if (cacheService != null) {
                                cacheService.downloadFile(track.uri, false, true, pending);
                            } else {
                                Intent startIntent = new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", track.uri);
                                startIntent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY_INTENT", pending);
                                startService(startIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    track = playlist.getItem(position);
                    // Download only: directly through the bound cache service, or through a
                    // DOWNLOAD intent with AUTOPLAY false that is started after the switch.
                    if ((track != null) && track.isDownloadable() && (!track.trackType.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.downloadFile(track.uri);
                        } else {
                            updateIntent = new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            updateIntent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", track.uri);
                            updateIntent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY", false);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    track = playlist.getItem(position);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop apply only when the service holds this playlist and the row is
                // its current index; otherwise no intent is built.
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        updateIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        updateIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                }
                break;
            case 18:
                // Resets the row's saved progress to 0, first stopping playback when the row is
                // the one playing; the list is redrawn only when something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean setIntent = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        setIntent = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        setIntent = true;
                    }
                    if (setIntent) {
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    track = playlist.getItem(position);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.uri);
                        } else {
                            updateIntent = new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            updateIntent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", track.uri);
                        }
                    }
                }
                break;
            default:
                retVal = super.onContextItemSelected(item);
                break;
        }
        if (updateIntent != null) {
            startService(updateIntent);
        }
        return retVal;
    }

    /**
     * Saves scroll position, playback state and current index each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configRetained = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected boolean isParentReachable() {
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * For an expandable playlist, an EXPANDED manager status reruns expansion, while SAVED reloads
     * the saved file when it is at most one day old (86,400,000 ms); other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio41789_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the first fully visible row, or 0 when none is, in the activity-private preferences
     * that restoreScrollPosition reads, along with the playlist's state name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }

            // getPreferences is the activity's private file and is separate
            // from getPrefs(). restoreScrollPosition reads "listIndex" back from it.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Publishes the playlist through the manager's static before the SAVE intent, so the manager
     * saves this instance into the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev137436.app300438.Radio41789.PlaylistManager.action.SAVE", null,
            this, Radio41789_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME",
            "Radio41789_playlist.json");
        Radio41789_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For dialog 2, each info section (heading, divider line, text) is shown when its value is
     * non-empty and all three parts are hidden otherwise. For dialog 3, the fetch for pendingTrack
     * starts; when there is nothing to fetch the dialog is removed.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView title = (TextView) trackInfoView
                    .findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    String setTitle = (trackInfoTitle != null)
                        && (trackInfoTitle.length() != 0) ? trackInfoTitle
                        : getString(R.string.track_has_no_title);
                    title.setText(setTitle);
                }
                View artistLine = trackInfoView
                    .findViewById(R.id.artist_line);
                View artistHeading = trackInfoView
                    .findViewById(R.id.artist_heading);
                TextView artistText = (TextView) trackInfoView
                    .findViewById(R.id.artist_text);
                if ((trackInfoArtist != null)
                    && (trackInfoArtist.length() != 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumLine = trackInfoView
                    .findViewById(R.id.album_line);
                View albumHeading = trackInfoView
                    .findViewById(R.id.album_heading);
                TextView albumText = (TextView) trackInfoView
                    .findViewById(R.id.album_text);
                if ((trackInfoAlbum != null)
                    && (trackInfoAlbum.length() != 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearLine = trackInfoView
                    .findViewById(R.id.year_line);
                View yearHeading = trackInfoView
                    .findViewById(R.id.year_heading);
                TextView yearText = (TextView) trackInfoView
                    .findViewById(R.id.year_text);
                if ((trackInfoYear != null)
                    && (trackInfoYear.length() != 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastLine = trackInfoView
                    .findViewById(R.id.shoutcast_line);
                View shoutcastHeading = trackInfoView
                    .findViewById(R.id.shoutcast_heading);
                TextView shoutcastText = (TextView) trackInfoView
                    .findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null)
                    && (trackInfoShoutcast.length() != 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionLine = trackInfoView
                    .findViewById(R.id.description_line);
                View descriptionHeading = trackInfoView
                    .findViewById(R.id.description_heading);
                TextView descriptionText = (TextView) trackInfoView
                    .findViewById(R.id.description_text);
                if ((trackInfoDescription != null)
                    && (trackInfoDescription.length() != 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling before layout would be limited to the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0,
                                        trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem track = pendingTrack;
            if (track != null) {
                // Live streams get their info from the stream's status page, fetched by
                // Downloader; a stream whose last fetch gave empty info skips the download and
                // shows empty info at once.
                if (track.trackType.isLiveStream()) {
                    // live streams get their info from the Shoutcast status page
                    if (isNewHtml(track.uri)) {
                        pendingTrack = track;
                        Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                            @Override
                            public final void onDownloaded(ShoutcastInfo info) {
                                // A null result means the fetch failed: task state is cleared and
                                // the progress dialog removed without showing info.
                                if (info == null) {
                                    trackInfoTask = null;
                                    pendingTrack = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                    return;
                                }
                                // An empty result is remembered by uri so the next request for
                                // this stream skips the download, and it is still shown.
                                if (info == ShoutcastInfo.empty()) {
                                    lastBadHtml = track.uri;
                                }
                                showTrackInfo(track, info);
                            }
                        };
                        Downloader downloader =
                            new Downloader(listener);
                        trackInfoTask = downloader;
                        downloader.execute(track.uri);
                        return;
                    }
                    showTrackInfo(track, ShoutcastInfo.empty());
                    return;
                }
                pendingTrack = track;
                // Callback for local and asset files: on the UI thread it closes the progress
                // dialog and, when specs exist, fills the fields and opens dialog 2; a null result
                // only closes the progress.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(final TrackInfo specs) {
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    if (specs != null) {
                                        // An empty tag title falls back to the playlist title; the
                                        // status field is blanked because it applies only to
                                        // streams.
                                        trackInfoTitle = ((specs.title != null) && (specs.title.length() != 0))
                                            ? specs.title : track.title;
                                        trackInfoAlbum = specs.album;
                                        trackInfoArtist = specs.artist;
                                        trackInfoYear = specs.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = track.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                }
                            });
                        }
                    }
                };
                // Asset tracks are opened from the APK, prefixed by the playlist folder when one
                // is set; an IOException on open closes the progress dialog.
                if (track.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String assetPath = track.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        if ((audioFolder != null) && (!"".equals(audioFolder))) {
                            assetPath = audioFolder + "/" + assetPath;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        task.execute(new AssetFileDescriptor[] {
                            afd
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                    return;
                }
                // Any other track is read from its uri by FileInfoTask.
                FileInfoTask task = new FileInfoTask(listener);
                trackInfoTask = task;
                task.execute(track.uri);
            } else {
                // No pending track, as after recreation without a fetch to resume, so the progress
                // dialog is simply removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the fetch state, then on the UI thread swaps the progress dialog for the info dialog
     * filled from the stream status.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillShoutcastInfo(track, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * With real status info, the title gets the current song after a blank line, and the status
     * block lists online state, current and unique listeners, peak, maximum and bitrate, one per
     * line; a status of 0 reads as offline. Artist, album and year are blanked so only the title,
     * status and description show.
     */
    private void fillShoutcastInfo(AudioItem track, ShoutcastInfo info) {
        String shoutcast;
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String br = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0) ? (track.title + br + br + info.getSongTitle()) : track.title;
            shoutcast = getString((info.status != 0) ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + br
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + br
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + br
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = track.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }
}
