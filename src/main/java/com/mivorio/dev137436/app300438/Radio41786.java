/*
 * Runs a playlist screen for a radio-style audio list: it shows the tracks in a RecyclerView,
 * drives a bound AudioService through explicit intents and direct calls, and mirrors the service's
 * state from local broadcasts. onCreate either builds the playlist from resource arrays or asks
 * Radio41786_PlaylistManager to load or expand it, and that result arrives later in
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop saves
 * the list, unbinds and unregisters, so the two stay paired. When the service connects, the screen
 * either hands its playlist over or adopts the service's matching one, and any pending auto-play
 * index is used once. Context-menu actions carry the track index in the item id and the action in
 * the group, while the ringtone flow keeps pendingRequestCode and pendingTrackIndex across the
 * settings and permission prompts.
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
import android.support.v4.view.MenuItemCompat;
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

public class Radio41786 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextListener {
    /**
     * Set true when onRetainCustomNonConfigurationInstance runs and cleared again in onPause.
     */
    private boolean retainedForConfig;

    // Resource ID of the app name, used in share text
    int appNameRes = -1;

    // State management
    private static boolean initialized = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * this activity with the key "material".
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * Sound-type request code (1, 2 or 3, the context-menu group) kept while a settings or
     * permission prompt is open; -1 means nothing is pending. Every path that ends the flow,
     * whether by success, denial, cancel or the negative button, sets it back to -1 together with
     * pendingTrackIndex.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track that the pending ringtone, notification or alarm request applies
     * to; -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart, so a change made elsewhere is picked up
     * the next time the screen becomes visible.
     */
    private StreamMode streamMode = StreamMode.STREAM;
    /**
     * One Toast is created on first use and then reused by showToast, so a new shuffle or repeat
     * message changes the text of the same toast instead of creating another.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyToolbarColors with the toolbar theme's text color, or with the color
     * passed in; it keeps this initial value only when the theme lookup returns 0 and no color was
     * passed.
     */
    private int textColor = -536870913;
    /**
     * Recomputed by applyToolbarColors: first copied from textColor, then replaced by the toolbar
     * theme's tint color when that theme exists.
     */
    private int accentColor = -536870913;
    // Text last shown in the track title view.
    private String statusText;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop; onStart and
     * playTrack read it to decide whether a new bindService call is needed.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop, so onStart does not bind a second
     * time while a connection is still being made.
     */
    private boolean serviceBinding = false;
    /**
     * Background color of the playback controls, stored when onToolbarSwatchReady receives a value
     * other than -1.
     */
    private int toolbarColor;
    /**
     * These four flags start false; they decide both which entries onCreateTrackContextMenu adds
     * and whether onContextItemSelected acts on groups 1 to 4.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu; when true, it
     * forces the item into the action bar with the share icon.
     */
    private boolean shareActionShown = false;
    /**
     * Toggled on every blink run, so successive runs alternately show and hide the current-time
     * view.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper;
     * showTrackInfo and onPrepareDialog post dialog work through it so that work runs later on
     * that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate; stays -1 if the default display is null.
     */
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra on a fresh start only. onServiceConnected or
     * refreshList plays it once and resets it to -1, so a later reconnect or list refresh does not
     * play it again.
     */
    private int autoPlayTrack = -1;

    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding; the list
     * then comes from Radio41786_PlaylistManager broadcasts instead of being built in onCreate. It
     * is kept across recreation in the "PlaylistIsExpandable" bundle key and drives saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    // RecyclerView and list management
    protected RecyclerView playlistView;
    /**
     * Used by saveListPosition to read the first fully visible row and by restoreListPosition to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows; it may be replaced by the service's matching copy in
     * onServiceConnected or by the manager's result in PlaylistManagerReceiver, and the adapter is
     * repointed each time.
     */
    private Playlist playlist;
    /**
     * When true, the first track is started once the service or the list becomes ready; onCreate
     * clears it, and each consumer resets it to false after acting.
     */
    private boolean playOnLoad;
    /**
     * Menu item reference held only while refreshNeeded is true; showRefreshAction and
     * hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress that arrived before the menu item existed;
     * onCreateOptionsMenu applies it, and the value is saved in the bundle under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all; it is set when the
     * playlist is expandable.
     */
    private boolean refreshNeeded;

    // Track Info
    private View trackInfoView;
    /**
     * True while the track info dialog (id 2) is open. The dialog's OK and cancel handlers clear
     * it, and onPrepareDialog fills the views only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Text shown by the track info dialog; showTrackInfo fills them, and they are saved and
     * restored through the instance bundle so the dialog can be rebuilt after recreation.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * Scroll offset of the dialog's scroll view, captured in onSaveInstanceState and applied by a
     * posted scrollTo when the dialog is prepared again.
     */
    int trackInfoScrollY;
    volatile String lastFailedUrl; // Indicates the last URL that returned HTML instead of shoutcast data.
    /**
     * Track whose info is being fetched behind the progress dialog (id 3). It is parcelled into
     * the bundle, so after recreation onPrepareDialog for dialog 3 starts the fetch again.
     */
    AudioItem pendingTrack;
    /**
     * Running info task, kept so that onDestroy or cancelling the progress dialog can cancel it;
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask pendingTask;

    /**
     * Looked up lazily in the Stopped broadcast branch and set to null in onStop; progressUpdater
     * and the position broadcast fall back to updating only the time text when it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Cached lazily by setTrackTitle. playTrack and onStop set it to null, which also makes
     * updatePlaybackUi write the service's now-playing text again.
     */
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Audio playback service
    private AudioService audioService;
    /**
     * Connection for the playback service. It runs after bindService in onStart or playTrack,
     * lines up the screen's playlist with the service's, and then performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is read from the ServiceBinder's serviceRef rather than through
            // a method call on the binder.
            ServiceBinder sBinder = (ServiceBinder) binder;
            audioService = (AudioService) sBinder.serviceRef.get();
            serviceBound = true;

            // Refreshes the title, time and buttons; it does nothing unless the service is already
            // playing this screen's playlist.
            updatePlaybackUi();
            // If the player is paused, start blinker
            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Validate playlist from service. If service doesn't have one, give it ours.
            if ((playlist != null) && (audioService != null)) {
                Playlist otherPlaylist;
                otherPlaylist = audioService.getPlaylist();
                if ((otherPlaylist == null) || (otherPlaylist.size() == 0)) {
                    // Service has no list, tell it about ours.
                    audioService.setPlaylist(playlist);
                    // The same player type value 3 is written here, in playTrack, onClick and the
                    // playlist receivers, and is also sent as the PLAYER_TYPE extra, so every path
                    // identifies this screen to the service in the same way.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSameAs(otherPlaylist)) {
                        // Use the service's copy of the same playlist.
                        playlist = otherPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // The adapter is repointed at the service's object so row highlighting
                        // follows the index the service advances, not the screen's older copy.
                        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(otherPlaylist);
                        }
                    }
                }

                // Determine is there is a specific track that should be played.
                if (autoPlayTrack >= 0) {
                    // An explicit auto-play index takes priority over playOnLoad; both are cleared
                    // so a later reconnect does not restart playback.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnLoad = false;
                } else {
                    if (playOnLoad) {
                        playTrack(0);
                        playOnLoad = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still refers to the old instance until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    // BroadcastReceivers
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only while that receiver is registered: onStart creates and
     * registers it, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Blinks the current time while paused
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            // When the time view has not been looked up yet, a run changes neither the view nor
            // blinkVisible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Playback position updater
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the position from the service on each run and reposts itself after 1000 ms
            // only while the service reports it is playing, so the loop ends on its own when
            // playback stops or pauses. A position of -1 shows "0:00" instead of a formatted time.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Caching
    private AudioCacheService cacheService;
    /**
     * Both cache fields are set and cleared only from cacheConnection, and cacheService is checked
     * for null at every use because a connection may not exist.
     */
    private AudioCacheController cacheClient;
    private boolean cacheBound;
    /**
     * When the cache service connects, it gets its current file and is asked to load this screen's
     * own cache file; cacheBound records that connection for the rest of the activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Set cache service
            ServiceBinder sBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sBinder.serviceRef.get();

            // Initialize the cache files for the service
            cacheBound = true;
            // The first call names a shared "audio_cache.dat"; the second requests a file whose
            // name starts with this class name, so each screen loads its own records.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Radio41786" + "_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheClient = null;
        }
    };
    /**
     * Cancelled and cleared in onStop.
     */
    private MetadataCacheTask cacheTask;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio41786_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the key "material".
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        // Chooses the audio_main layout; findViewById calls in onCreate rely on it having been
        // applied, including the R.id.music_controls stub and R.id.recycler.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Steps run in a fixed order: the controls must be inflated before the buttons are looked
        // up, the RecyclerView must be set up before the playlist is built or requested, and the
        // bundle must be read before choosing the playlist's max age.
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio41786_activity_title);

        // Inflate the playback controls into the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached and gets this activity as its click
        // listener, so all taps go through onClick.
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

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // which lets it skip some layout passes when the rows are refreshed.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppNames.getNameResId(this);
        }

        // Restore track info state.
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key string "LastBad7Html" must match the one written in onSaveInstanceState.
            lastFailedUrl = bundle.getString("LastBad7Html");
            pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackTitle = bundle.getString("TrackInfoTitle");
            trackAlbum = bundle.getString("TrackInfoAlbum");
            trackArtist = bundle.getString("TrackInfoArtist");
            trackYear = bundle.getString("TrackInfoYear");
            trackShoutcast = bundle.getString("TrackInfoShoutcast");
            trackDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The saved title text is pushed back into the controls so the last status survives
            // rotation even before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The refresh flags are restored before the options menu is created, so
            // onCreateOptionsMenu can apply a pending progress request.
            refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra is honoured only on a fresh start; on recreation the value
            // becomes -1 so a rotation does not restart the track.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared here so that neither onServiceConnected nor refreshList starts track 0 unless
        // something sets it later.
        playOnLoad = false;

        // When the manager is idle, this screen decides how to get its list; when it is already
        // loading or expanding, the screen waits for its broadcast and only restores the flags and
        // the refresh spinner.
        if (!Radio41786_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio41786_track_types, R.array.Radio41786_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 hours, the max age passed to the manager on a normal start;
                // while the track info dialog is shown or being restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // For a list that needs no expansion, the playlist is built straight from the four
                // parallel resource arrays, using the saved shuffle order, repeat off and the
                // class name as id, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio41786" + "/radio_playlist_6";
                Playlist.PlaylistExpander tracks = builder.fromResources(this,
                        R.array.Radio41786_track_files,
                        R.array.Radio41786_track_titles,
                        R.array.Radio41786_track_descriptions,
                        R.array.Radio41786_track_types);
                tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                // getShuffleMode prefers the value saved under PLAYLIST_MODE, so the user's last
                // shuffle choice is applied to the new list.
                tracks.order = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = this.getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            if (bundle == null) {
                // Only on a fresh start; after recreation both flags already came from the bundle.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio41786_track_types, R.array.Radio41786_track_files);
            }
            if (Radio41786_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The window service's default display gives the rotation at creation time; a null display
        // leaves rotation at -1.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }

        // Passing -1 makes applyToolbarColors resolve the text color from the toolbar theme,
        // because the swatch callback has not supplied one yet.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Reveal share action if needed
        if (shareActionShown) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Management of the refresh button.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the superclass's three-argument onCreateOptionsMenu with
        // false as the last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // User selected playlist menu item
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.refresh:
                // The scroll position is saved before the expansion request so that refreshList
                // can restore it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.share: {
                String nowPlaying = "";
                // The share text comes from the service when it has a track: "listening to" plus
                // its now-playing text, then the stream URI for a remote item. Otherwise it comes
                // from the playlist's current item through buildNowPlayingText. For example,
                // now-playing text "Song" on a remote item gives the listening_to text for "Song",
                // a space, and the item's URI.
                if ((audioService != null) && audioService.hasTrack()) {
                    String s = audioService.getNowPlayingText();
                    // The service's no_track placeholder text is treated the same as empty, so it
                    // is never shared.
                    if ((s != null) && (s.length() > 0) && !s.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, s);
                    }
                    AudioItem track2Share = audioService.getCurrentItem();
                    if ((track2Share != null) && track2Share.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += track2Share.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem track2Share = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(track2Share);
                    }
                }

                // The app-name fallback applies when the service branch produced no text, or when
                // neither branch ran because there is no playlist or no current index.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppNames.getName(this, appNameRes));
                }

                Intent i;
                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(i);

                result = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    // The stop request goes through startService with the action string the
                    // service itself reports and an explicit class, so it reaches that service
                    // class whether or not it is bound.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            case R.id.goto_current_track:
                // This item only shows the no_current_track message and never scrolls the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.shuffle_mode_on:
                // Set without user notification.
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                // Set without user notification.
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Set without user notification.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                // Set without user notification.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                // Set without user notification.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int buttonId = view.getId();

            if (buttonId == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before the play intent, and the intent
                    // carries the playlist's current index, or 0 without a playlist, plus the
                    // player type.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.prev) {
                // When the service is playing this list, the step is delegated to the service;
                // otherwise only the local list's current index moves and the rows are redrawn,
                // with nothing played.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Not playing, move to previous.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Not playing, advance to next.
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                // Toggles between the two orders and reports the new state in a toast, unlike the
                // menu items that change it silently.
                if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == R.id.indicator_repeat) {
                // Cycle through the three repeat modes off -> one -> all -> off
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    // For example, starting from OFF, three taps give ONE_TRACK, then ALL_TRACKS,
                    // then OFF again; without a playlist the switch starts from OFF.
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Handle track context menu selections.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedItem = item.getItemId();
        if (selectedItem == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 only records the track and shows the progress dialog; onPrepareDialog for dialog
        // 3 starts the fetch.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem infoTrack = playlist.getItem(selectedItem);
                if (infoTrack != null) {
                    pendingTrack = infoTrack;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent intent = null;
        switch (groupId) {
            // Set as ringtone
            case 1:
                // For groups 1 to 3, the WRITE_SETTINGS step comes first when it is missing, and
                // onActivityResult continues to the storage-permission step. The group number is
                // used as the request code and is mapped later to sound types 1, 2 and 4.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, selectedItem);
                    } else {
                        requestSettingsPermission(1, selectedItem);
                    }
                }
                break;

            // Set as notification sound
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, selectedItem);
                    } else {
                        requestSettingsPermission(2, selectedItem);
                    }
                }
                break;

            // Set as alarm sound
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, selectedItem);
                    } else {
                        requestSettingsPermission(3, selectedItem);
                    }
                }
                break;

            // Share
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem track2Share = playlist.getItem(selectedItem);
                        if (track2Share != null) {
                            String nowPlaying = buildNowPlayingText(track2Share);

                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppNames.getName(this, appNameRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download the track, then play it.
            case 11:
                // Download-then-play: a play intent naming this track, the playlist id, the
                // manager prefix, an optional title and a PendingIntent that reloads the saved
                // playlist is wrapped in a service PendingIntent and handed to the cache service
                // to fire when the download finishes.
                if (playlist != null) {
                    AudioItem selectedTrack = playlist.getItem(selectedItem);
                    // Live streams and items that are not downloadable are ignored without any
                    // message.
                    if ((selectedTrack != null) && selectedTrack.isDownloadable() && !selectedTrack.trackType.isLiveStream()) {
                        // Identify track to play when download completes.
                        int autoplayRequestCode = IdGenerator.next();

                        Playlist track2Play = playlist;
                        String trackTitle = selectedTrack.title;

                        Intent playIntent = new Intent("com.mivorio.dev137436.app300438.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", selectedItem);
                        playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);

                        if (track2Play != null) {
                            playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_ID", track2Play.id);
                        }

                        playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_MANAGER_PREFIX", Radio41786_PlaylistManager.getActionPrefix());

                        // Title is optional.
                        if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                            playIntent.putExtra("com.mivorio.dev137436.app300438.extra.TITLE", trackTitle);
                        }

                        // Intent that reloads the playlist.
                        Intent refreshIntent = Radio41786_PlaylistManager.createLoadIntent(this, "Radio41786" + "_playlist.json");
                        // The reload intent is also wrapped with its own fresh request code so it
                        // cannot collide with the play PendingIntent.
                        PendingIntent refreshCompletedIntent = PendingIntent.getService(this, IdGenerator.next(), refreshIntent, 0);
                        playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_LOAD_INTENT", refreshCompletedIntent);

                        PendingIntent completedIntent = PendingIntent.getService(this, autoplayRequestCode, playIntent, 0);

                        if (completedIntent != null) {
                            if (cacheService != null) {
                                // With the cache service connected, the call is direct; otherwise
                                // the same request goes as a DOWNLOAD intent with AUTOPLAY true,
                                // which starts the cache service.
                                cacheService.downloadFile(selectedTrack.uri, false, true, completedIntent);
                            } else {
                                // Service is not ready, have it play when the download completes.
                                intent = new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", selectedTrack.uri);
                                intent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY_INTENT", completedIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Requested download of an online file.
            case 12:
                if (playlist != null) {
                    AudioItem selectedTrack = playlist.getItem(selectedItem);
                    if ((selectedTrack != null) && selectedTrack.isDownloadable() && !selectedTrack.trackType.isLiveStream()) {
                        // Plain download without auto-play, either through the connected cache
                        // service or through a DOWNLOAD intent with AUTOPLAY false.
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", selectedTrack.uri);
                            intent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            // Service is ready, download the file.
                            cacheService.downloadFile(selectedTrack.uri);
                        }
                    }
                }
                break;

            // Requested cancel of a download.
            case 13:
                // Cancelling needs the connected cache service; unlike download and delete, there
                // is no intent fallback.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem selectedTrack = playlist.getItem(selectedItem);
                    if (selectedTrack != null) {
                        cacheService.cancelDownload(selectedTrack.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Both groups play the selected index and all tracks after it through playTrack.
                playTrack(selectedItem);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // If this track is playing, pause it.
                if ((audioService != null) && (playlist != null)) {
                    // Pausing applies only when the service holds this same list and the selected
                    // row is its current track, so a long-press on another row does nothing.
                    if ((playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(selectedItem)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                // If this track is playing, stop it.
                if ((audioService != null) && (playlist != null)) {
                    if ((playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(selectedItem)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:
                // Reset the saved progress of the track, stopping it if it is playing.
                if ((audioService != null) && (playlist != null)) {
                    // When the row is the one playing, playback is stopped before its saved
                    // progress is set to 0; otherwise only the stored progress is reset. Rows are
                    // redrawn only if a reset actually happened, which needs the cache service.
                    boolean progressReset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(selectedItem), 0);
                        }
                        progressReset = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(selectedItem), 0);
                        progressReset = true;
                    }

                    if (progressReset) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Requested removal of an online file from cache.
            case 19:
                if (playlist != null) {
                    AudioItem selectedTrack = playlist.getItem(selectedItem);
                    if (selectedTrack != null) {
                        // Deletion falls back to a DELETE intent to the cache service when it is
                        // not connected.
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", selectedTrack.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(selectedTrack.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group, including ones whose conditions were not met, reports the item as
        // consumed.
        return true;
    }

    @Override
    public void onTrackClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationAllowed) {
                    menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed) {
                    menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int layoutColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(layoutColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Track Info
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo station) {
        // Clear all of the variables
        pendingTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the progress dialog.
                    removeDialog(3);

                    String mainText;
                    // A null station or the ShoutcastInfo.empty() value, compared by reference,
                    // shows only the item title with no stream details.
                    if (station == null || station == ShoutcastInfo.empty()) {
                        mainText = "";
                        trackTitle = audioItem.title;
                    } else {
                        String newLine = System.getProperty("line.separator");

                        if (station.getSongTitle().length() > 0) {
                            // For example, item title "Station A" with song title "Tune" gives
                            // "Station A", two line separators, then "Tune".
                            trackTitle = audioItem.title + newLine + newLine + station.getSongTitle();
                        } else {
                            trackTitle = audioItem.title;
                        }

                        // Five lines are built: online when status is non-zero and offline
                        // otherwise, current and unique listeners, peak, maximum, and bitrate, all
                        // from string resources.
                        mainText = getString(station.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine
                                + getString(R.string.metadata_current_listeners, station.currentListeners, station.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners, station.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, station.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, station.bitrate);
                    }

                    // Set track info text fields.
                    trackShoutcast = mainText;
                    // Artist, album and year are blanked, so onPrepareDialog hides those rows, and
                    // the scroll position resets to the top for the new content.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // Show the track info dialog.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewFailedUrl(audioItem.uri);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Track info
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int idx) {
                                // OK and cancel both clear the flag, so onSaveInstanceState stops
                                // saving the scroll position and a recreated activity does not
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Progress while getting track info
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and uses removeDialog rather than dismiss, so
                        // the next showDialog(3) builds a new dialog and prepares it again.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each optional row has a heading, a divider line and a text view, which are all
                // made visible with the text set, or all set to GONE when the value is null or
                // empty.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        // Update track title
                        TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (view != null) {
                            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                                view.setText(trackTitle);
                            } else {
                                // An empty title shows the track_has_no_title text instead of a
                                // blank line.
                                view.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        // Hide or add line for artist.
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackArtist != null) && (trackArtist.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(trackArtist);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }

                        // Hide or add line for album.
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        view = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(trackAlbum);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }

                        // Hide or add line for year.
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        view = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackYear != null) && (trackYear.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(trackYear);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }

                        // Hide or add line for shoutcast.
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(trackShoutcast);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }

                        // Hide or add line for description.
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        view = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackDescription != null) && (trackDescription.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(trackDescription);
                                view.setVisibility(View.VISIBLE);

                                // Scroll to last position.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the dialog has laid
                                    // out its content; scrolling before layout would have nothing
                                    // to scroll.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case 3:
                // A fetch always starts from pendingTrack; a null value means there is nothing to
                // fetch, so the progress dialog is removed.
                final AudioItem track = pendingTrack;
                if (track != null) {
                    if (track.trackType.isLiveStream()) {
                        // Skip stream URLs that already failed to return info.
                        if (isNewFailedUrl(track.uri)) {
                            pendingTrack = track;
                            GetShoutcastInfoCallback getShoutcastInfoCallback = new GetShoutcastInfoCallback(track);
                            Downloader shoutcastTask = new Downloader(getShoutcastInfoCallback);
                            pendingTask = shoutcastTask;
                            shoutcastTask.execute(track.uri);
                        } else {
                            showTrackInfo(track, ShoutcastInfo.empty());
                        }
                    } else {
                        // Asset file, or local file or stream.
                        this.pendingTrack = track;
                        GetInfoCallback fileInfoCallback = new GetInfoCallback(track);
                        if (track.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(fileInfoCallback);
                            pendingTask = assetTask;
                            try {
                                // An asset path gets the playlist folder as a prefix when one is
                                // set; for example, folder "music" and URI "a.mp3" open
                                // "music/a.mp3".
                                String mediaFile = track.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    mediaFile = folder + "/" + mediaFile;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(mediaFile);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                this.pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(track, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset items, whether local files or streams that are not live,
                            // are read by FileInfoTask from their URI.
                            FileInfoTask fileTask = new FileInfoTask(fileInfoCallback);
                            pendingTask = fileTask;
                            fileTask.execute(track.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        // Posted rather than done inline, so the removal runs after this prepare
                        // call returns.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Sound types: 1 ringtone, 2 notification sound, 4 alarm sound.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Push the playlist
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app300438.Radio41786.PlaylistManager.action.SAVE", null, this, Radio41786_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", "Radio41786" + "_playlist.json");
        Radio41786_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Now playing util
    private String buildNowPlayingText(AudioItem track) {
        String result = "";
        if (track != null) {
            String trackTitle = track.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                result = track.title;

                String trackAlbum = track.album;
                String trackArtist = track.artist;
                String trackYear = track.year;

                boolean hasAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
                boolean hasArtist = ((trackArtist != null) && (trackArtist.length() > 0));
                boolean hasYear = ((trackYear != null) && (trackYear.length() > 0));

                // We have at least 1 additional field to qualify the title.
                if (hasAlbum || hasArtist || hasYear) {
                    result += " (";

                    if (hasAlbum) {
                        result += trackAlbum;

                        if (hasArtist) {
                            result += ", " + trackArtist;
                        }

                        if (hasYear) {
                            result += ", " + trackYear;
                        }
                    } else {
                        if (hasArtist) {
                            result += trackArtist;
                            if (hasYear) {
                                result += ", " + trackYear;
                            }
                        } else {
                            if (hasYear) {
                                result += trackYear;
                            }
                        }
                    }

                    result += ")";
                }

                if (track.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += track.uri;
                }
            } else {
                trackTitle = track.uri;
                if ((trackTitle != null) && (trackTitle.length() > 0)) {
                    result = track.uri;
                }
            }
        }
        String nowPlaying = getString(R.string.listening_to, result);
        return nowPlaying;
    }

    // Validate proposed sound type and start prompt for audio permissions.
    private void requestStoragePermission(int soundType, int trackIndex) {
        pendingRequestCode = soundType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block this thread
                // waiting for the user's response! After the user sees the explanation, try again
                // to request the permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog passes this same listener for both buttons, so
                                // the negative button lands in the default branch and cancels the
                                // request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio41786.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);

                // Pending actions are taken from onRequestPermissionsResult()
            }
        } else {
            // Set directly with permission
            switch (soundType) {
                // Request codes 1 to 3 map to sound types 1, 2 and 4 here exactly as in
                // onRequestPermissionsResult.
                case 1:
                    setAsSound(trackIndex, 1);
                    break;
                case 2:
                    setAsSound(trackIndex, 2);
                    break;
                case 3:
                    setAsSound(trackIndex, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Handle WRITE_SETTINGS Android 6.0+ permission
    private void requestSettingsPermission(final int soundType, int trackIndex) {
        // Records the request and asks for confirmation before opening the system WRITE_SETTINGS
        // screen for this package; request code 50 brings control back to onActivityResult.
        pendingRequestCode = soundType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the settings screen to grant the permission.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app300438"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Handle return from WRITE_SETTINGS permission
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the settings screen. If writing settings is now allowed and a
        // request is still pending, the flow continues to the storage-permission step; otherwise
        // the pending request is dropped. The superclass always sees the result too.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Settings is still not approved.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Generic confirmation dialog
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        // OK and Cancel share the same click listener, so callers tell them apart by the which
        // value, while a back press or outside touch goes to onCancel.
        android.support.v7.app.AlertDialog alert;
        alert = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create();
        alert.show();
    }

    // Applies the toolbar text colors to the playback controls.
    private void applyToolbarColors(int toolbarTitleColor) {
        // A value of -1 means the color is read from the toolbar theme; if that theme id is 0,
        // textColor keeps its previous value.
        if (toolbarTitleColor == -1) {
            int toolbarResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarResId != 0) {
                toolbarTitleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarResId));
                this.textColor = toolbarTitleColor;
            }
        } else {
            this.textColor = toolbarTitleColor;
        }

        accentColor = textColor;

        int toolbarResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarResId != 0) {
            accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarResId), textColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN keeps each icon's shape and replaces its colors with the text color, so play,
            // pause and stop match the toolbar text.
            playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.textColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(this.textColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Show a transient notification of the current text.
    private void showToast(final String toastText) {
        // Make sure there's text.
        if ((toastText != null) && (toastText.length() > 0)) {
            // Null or empty text is ignored; otherwise the single cached toast gets the new text
            // and is shown again.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    // Save the shuffle mode and apply it to our playlist and the service's.
    private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
        // The order is written to both the local playlist and the service's playlist, which may be
        // separate objects, and saved under PLAYLIST_MODE, where getShuffleMode reads it back.
        if (playlist != null) {
            playlist.order = order;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
        }

        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so the value is stored before getShuffleMode can
                // next read it.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // Save the repeat mode and apply it to the service and our playlist.
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The repeat mode goes to the service through its setter and to the local playlist field,
        // and its name is stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private SharedPreferences getPlaylistPreferences() {
        // A named preferences file, shared by every caller that uses this name; it is separate
        // from the per-activity file that saveListPosition uses.
        return getSharedPreferences("com.mivorio.dev137436.app300438.AudioActivity", MODE_PRIVATE);
    }

    // Generic TextView update function
    private void setTrackTitle(final String text) {
        // statusText is kept even when the view is missing, so it can be saved in the bundle and
        // compared against no_track in the broadcast handlers.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Update playback state buttons.
    private void updatePlaybackButtons(boolean isPlayingPanel) {
        // Show pause if playing this playlist.
        boolean showPause = isPlayingPanel && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service is playing this list; with no track loaded, only the
        // time is reset.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is rewritten only when the view reference is null, which playTrack and
                // onStop force by clearing it, so a stale title is replaced after a track change
                // or restart.
                boolean showMetadata = (trackTitleView == null);
                if (showMetadata) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String durationText = "0:00";
                if (position != -1) {
                    durationText = TimeFormatter.format(position);
                }
                setCurrentTimeText(durationText);

                // Starts the one-second progressUpdater loop only while the service is playing and
                // the time view exists.
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlaybackButtons(audioService.isPlaying());
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and telephony for a ringtone. Only then is SetRingtoneService started with the item, the
     * playlist folder and the type. Each failed check shows its own toast instead.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {

            // Validate playlist
            AudioItem track2Set = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    track2Set = playlist.getItem(trackIndex);
                }

                if (track2Set != null) {
                    if (track2Set.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean mayProceed = true;

                        // A ringtone can't be set on a device without telephony.
                        if (!hasTelephony() && (type == 1)) {
                            mayProceed = false;
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }

                        if (mayProceed) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev137436.app300438.SetRingtoneService.AUDIO_ITEM", track2Set);
                            intent.putExtra("com.mivorio.dev137436.app300438.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev137436.app300438.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible or the list is empty, and that is stored as
            // 0.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    // Save current state to restore after list re-loads.
                    if (playlist != null) {
                        // The playback state name and current index are written to the same
                        // per-activity preferences file alongside the scroll index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        // Scrolls to the saved first row, or to row 0 when nothing has been saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int firstItem = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }
    }

    // Only allow playlist user actions when the service plays this playlist
    private boolean isPlayingThisPlaylist() {
        // The service must exist, this screen must have a list, and that list must be isSameAs the
        // service's; broadcast handling and the prev and next buttons are gated on this.
        boolean result = ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
        return result;
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no separate WRITE_SETTINGS grant, so it is treated as held.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts
        // as no phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private Playlist.PlaylistOrder getShuffleMode() {
        // The saved preference wins, then the current playlist's order, then the service's order,
        // then SEQUENTIAL. A stored name that is not a constant of the enum makes valueOf throw
        // IllegalArgumentException.
        String savedOrder = getPlaylistPreferences().getString("PLAYLIST_MODE", null);
        Playlist.PlaylistOrder result = (savedOrder != null) ? Playlist.PlaylistOrder.valueOf(savedOrder) : null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.order;
            } else {
                if (audioService != null) {
                    result = audioService.getPlaylistOrder();
                } else {
                    result = Playlist.PlaylistOrder.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    private void expandPlaylist() {
        // The manager gets a template playlist through its static setter carrying the path, order,
        // repeat mode and id, plus the four resource array ids and the file name.
        // SAVE_AFTER_EXPANDING is set to true, and the result comes back as a PLAYLIST_EXPANDED or
        // ERROR broadcast.
        Intent intent = new Intent("com.mivorio.dev137436.app300438.Radio41786.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio41786_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio41786" + "/radio_playlist_6";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio41786_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILES_RES_ID", R.array.Radio41786_track_files);
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio41786_track_titles);
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio41786_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio41786_track_types);

        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", "Radio41786" + "_playlist.json");

        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh spinner is shown at once, or recorded as pending until the menu item exists.
        showRefreshAction();
    }

    private void loadPlaylist(long maxAge) {
        // The max age is in milliseconds, for example 86400000 for 24 hours. The manager answers
        // with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver expand the
        // list instead.
        Intent intent = new Intent("com.mivorio.dev137436.app300438.Radio41786.PlaylistManager.action.LOAD", null, this, Radio41786_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", "Radio41786" + "_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Keeps the service's current track when it plays the same playlist, then hands it the new copy.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // When the service is playing a list other than both the old and the new one, this
                // method returns without handing the new list to the service.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        // The service plays another playlist; leave it alone.
                        return;
                    }
                    // The service's own index is kept when the item there is the item it is
                    // playing. Otherwise the playing item is searched for in the new list, first
                    // as an item and then by URI, and a result of -1 leaves the new list's index
                    // unchanged.
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Find current track by uri and apply it to new list.
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied onto the new list whenever the service
                // already had a list, and the service is then given the new list.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Updates list adapter and attempts to restore the playlist state.
    private void refreshList() {
        // The first call creates the adapter with this screen as context and as both listeners;
        // later calls only give the existing adapter the new playlist.
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio41786));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Evaluate if we should auto-play something.
        if ((playlist != null) && (audioService != null)) {
            // Auto-play happens only when the service is preparing, or is paused on another list;
            // for example, autoPlayTrack 2 with the service paused on another screen's list starts
            // track 2. The index is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playOnLoad) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            playOnLoad = false;
        }
    }

    @Override
    public void onStart() {
        // Reads the stream mode, binds the service unless bound or binding, registers the three
        // local receivers that are missing, and refreshes the controls.
        super.onStart();
        streamMode = PodcastPreferences.getStreamMode(this);

        if (!this.serviceBound && !this.serviceBinding) {
            serviceBinding = true;

            // The binding intent uses the START action with the player type, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev137436.app300438.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent inside this process, and the
            // category matches the one the senders are expected to add.
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app300438.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app300438.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app300438.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app300438.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app300438.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app300438.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app300438.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // The five manager actions handled in PlaylistManagerReceiver.onReceive; SAVED is
            // registered but handled only by being excluded from the error branch.
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app300438.Radio41786.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app300438.Radio41786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app300438.Radio41786.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app300438.Radio41786.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app300438.Radio41786.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so restoreListPosition can return to it
        // after a reload.
        saveListPosition();
        retainedForConfig = false;
    }

    @Override
    protected void onRestart() {
        // For an expandable list, the ads are refreshed and the manager's last status decides the
        // work: EXPANDED runs the expansion again, and SAVED loads the saved file with a 24-hour
        // max age.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio41786_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The keys written here must match the ones onCreate reads. The scroll position is stored
        // only while the info dialog is open, so onCreate otherwise falls back to 0.
        super.onSaveInstanceState(bundle);

        // Save the track whose info is being fetched.
        if (pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }
        bundle.putString("LastBad7Html", lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position of the track info dialog.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);

        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        // The list is saved only when it is expandable and the manager is not already saving or
        // expanding. Tasks are cancelled, the service and receivers are released, and cached views
        // are cleared so the next onStart finds them again.
        super.onStop();

        if (playlistExpandable && !Radio41786_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind that is still pending is released too, so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // Hide the refresh action
        hideRefreshAction();
    }

    // Show and hide refresh action; showing is deferred until the menu item exists.
    private void showRefreshAction() {
        // A request made before the menu exists sets refreshPending, which onCreateOptionsMenu
        // consumes.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // The pending flag is cleared even without a menu item, so a later menu creation does not
        // show a spinner that was already hidden.
        refreshPending = false;
    }

    private boolean isNewFailedUrl(final String uri) {
        // Returns false for a null URI or one equal to lastFailedUrl; only the single most recent
        // failure is remembered.
        return ((uri != null) && !uri.equals(lastFailedUrl));
    }

    // Start playing the selected track and all following.
    private void playTrack(int currentIndex) {
        // The index is set on the playlist, and the item is then taken from the adapter, so
        // nothing plays unless the adapter returns an item at that index and the service is
        // available.
        if (playlist != null) {
            playlist.setCurrentIndex(currentIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
        AudioItem currentItem = null;
        if (adapter != null) {
            currentItem = (AudioItem) adapter.getItem(currentIndex);
        }

        // Only play if we have a selected track
        if (currentItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", currentIndex);
                startService(intent);
                // Clearing the cached title view makes updatePlaybackUi write the new track's
                // text.
                trackTitleView = null;

                // If not bound, then bind and wait for connection to init player.
                if (!this.serviceBound) {
                    // When not bound, the play intent is also used to bind, and onServiceConnected
                    // refreshes the controls once the connection is made.
                    this.serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private String getSoundTypeName(int type) {
        int resId;
        // Only sound types 1, 2 and 4 are valid, matching the request-code mapping; for example,
        // request code 3 maps to type 4, the alarm sound. Any other value throws
        // IllegalArgumentException.
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        String result = getString(resId);
        return result;
    }

    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; read-only or removed storage fails the check in
        // setAsSound.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static String getEventName() {
        return ("Radio").toLowerCase() + "_event";
    }

    // Receivers for the services
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore events while the service plays another playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev137436.app300438.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 0);
                // The state extra must hold the name of a PlaybackState constant; a missing or
                // unknown name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button, stops the blink, and resets the seek bar
                    // and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlaybackButtons(true);

                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Reset duration to 0.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets position and buttons, stops the blink, and blanks the title
                    // unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlaybackButtons(false);

                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes the controls, which also starts the one-second progress
                    // loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlaybackButtons(true);

                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts the blinking time display.
                    case Paused:
                        updatePlaybackButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the adapter can reflect the new
                // state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app300438.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra is read as 0, which resets the displayed time.
                    int position = intent.getIntExtra("com.mivorio.dev137436.app300438.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app300438.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev137436.app300438.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string; a non-empty text is blanked while the
                // service is stopped, unless the title already reads no_track.
                if ((text != null) && (text.length() != 0)) {
                    // Hide last known track title if we're stopped
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev137436.app300438.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev137436.app300438.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED gets no handling here; an ERROR message, when present, replaces
                // the title.
                String message = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev137436.app300438.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app300438.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded list replaces this screen's list, a list
     * that could not be loaded is expanded instead, and an expansion error hides the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app300438.Radio41786.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service has no list or holds
                // one that isSameAs the old list, and in that case the service gets the new list
                // below.
                boolean playlistChanged = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));

                // Capture settings before the update.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The new list gets repeat OFF and the saved shuffle order.
                Playlist.PlaylistOrder order = getShuffleMode();

                Playlist otherPlaylist = Radio41786_PlaylistManager.getCurrentPlaylist();
                if (otherPlaylist != null) {
                    // Point to new playlist immediately
                    playlist = otherPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    syncPlaylistWithService(playlist);

                    refreshList();

                    // Save new list
                    savePlaylist();

                    if (playlistChanged) {
                        // The same list has changed.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app300438.Radio41786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the list is built by expanding the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app300438.Radio41786.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same replacement steps as the loaded case, without saving or updating the
                // controls; the refresh spinner is hidden whether or not a list arrived.
                boolean playlistChanged = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));

                // Capture settings before the update.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getShuffleMode();

                Playlist otherPlaylist = Radio41786_PlaylistManager.getCurrentPlaylist();
                if (otherPlaylist != null) {
                    // Point to new playlist immediately
                    playlist = otherPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    syncPlaylistWithService(playlist);

                    refreshList();

                    if (playlistChanged) {
                        // The same list has changed.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if (!"com.mivorio.dev137436.app300438.Radio41786.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev137436.app300438.Radio41786.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Handle playlist expansion failure.
                String statusName = intent.getStringExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must name a PlaylistStatus constant, and only
                    // ERROR_EXPANDING causes a change here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with the files on disk and with the player's state for every track,
     * reporting whether anything changed so onPostExecute can redraw the rows. The activity field
     * must be set before execute, because it is used without a null check.
     */
    final class MetadataCacheTask extends AsyncTask<Object, String, Object> {
        Radio41786 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean fileFound = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean autoEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioItem currentTrack = null;

                // If this list is playing, use the active track
                if (activity.audioService != null) {
                    // Only when this list is the service's list is the playing item used for
                    // matching; otherwise AudioItem.empty() is used, so no row counts as the
                    // playing one.
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isPlaying) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    int itemCount = activity.playlist.size();
                    // Cancellation is checked before each item, so a cancel stops the loop between
                    // tracks.
                    for (int itemIndex = 0; (itemIndex < itemCount) && !isCancelled(); ++itemIndex) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String cacheUri = item.uri;
                            boolean playingItem = item.isSameAs(currentTrack);
                            if (activity.cacheService.isInCache(cacheUri)) {
                                // Clear pinned flag when file is not local or cache is disabled.
                                CacheItem cacheItem = activity.cacheService.getItem(cacheUri);
                                // A record flagged as downloaded whose file is gone, or any
                                // downloaded record while the cache is disabled, loses its flag,
                                // because fileExists requires autoEnabled.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = autoEnabled && (activity.cacheService != null) && cacheItem.fileName != null && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(cacheUri, false);
                                        fileFound = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = autoEnabled && (activity.cacheService != null) && cacheItem.fileName != null && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(cacheUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(cacheUri, CacheItem.CacheState.NONE);
                                    }
                                    fileFound = true;
                                }

                                // Recover any pending download
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED downloads restart only when auto-download is on and the
                                // item is a downloadable non-live track.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current item is set to STOPPED.
                                    if (!isPlaying || !playingItem) {
                                        activity.cacheService.setItemStatus(cacheUri, CacheItem.CacheState.STOPPED);
                                        fileFound = true;
                                    }
                                }
                            }

                            // Sync the track state to the player
                            if (isPlaying && playingItem) {
                                // The playing item's record follows the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and unchanged in any
                                // other state.
                                CacheItem.CacheState state = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }

                                if (state != null) {
                                    activity.cacheService.setItemStatus(cacheUri, state);
                                    fileFound = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemCount = activity.playlist.size();
                    for (int itemIndex = 0; (itemIndex < itemCount) && !isCancelled(); ++itemIndex) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            // Clear pinned flag when file is not local or cache is disabled.
                            String cacheUri = item.uri;
                            if (activity.cacheService.isInCache(cacheUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(cacheUri);
                                // Without the service only the downloaded flag is reconciled, and
                                // unchanged items are skipped with continue so they do not count
                                // as changed.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = autoEnabled && (activity.cacheService != null) && cacheItem.fileName != null && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(cacheUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileExists = autoEnabled && (activity.cacheService != null) && cacheItem.fileName != null && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(cacheUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(cacheUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                fileFound = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return fileFound;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The value is the Boolean built in doInBackground; a cancelled task or a missing list
            // view skips the redraw.
            Boolean fileFound = (Boolean) result;
            if (!isCancelled() && fileFound && (activity.playlistView != null)) {
                // Trigger a UI update
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Reports file or asset track info.
    final class GetInfoCallback implements TrackInfoCallback {
        AudioItem track;

        /**
         * Keeps the track the file or asset read was started for, so the result is shown against
         * it.
         */
        GetInfoCallback(AudioItem track) {
            this.track = track;
        }

        @Override
        public void onTrackInfo(final TrackInfo result) {
            // A null result (a failed read) still closes the progress dialog and shows the title.
            new Radio41786TrackInfoCallback(Radio41786.this, this.track).onTrackInfo(result);
        }

        public void onGetInfoTaskFailed(Throwable ex) {
            // A failed read shows the title-only info dialog.
            showTrackInfo(this.track, ShoutcastInfo.empty());
        }
    }

    // Reports stream track info.
    final class GetShoutcastInfoCallback implements Downloader.DownloadListener {
        AudioItem track;

        GetShoutcastInfoCallback(AudioItem track) {
            this.track = track;
        }

        @Override
        public void onDownloaded(final ShoutcastInfo result) {
            // A stream reply is shown as its listener and bitrate details.
            showTrackInfo(this.track, result);
        }

        @Override
        public void onError(String url, int code) {
            // Mark the URL as failed so that we don't try this one again.
            lastFailedUrl = track.uri;
            showTrackInfo(this.track, ShoutcastInfo.empty());
        }
    }
}
