/*
 * An Android screen that lists the radio streams of one playlist and drives playback through a
 * bound AudioService, with play, pause, stop, previous and next controls, a seek bar and a
 * blinking time label. The playlist is built straight from resource arrays, or, when those arrays
 * mark it expandable, loaded, expanded and saved by the Radio72783_PlaylistManager service. That
 * service hands the result over through its static current-playlist slot and announces it by local
 * broadcast. AudioService state, position and title changes arrive through local broadcasts that
 * are registered in onStart and dropped in onStop. Per-track context actions set a ringtone,
 * notification or alarm sound after runtime permission prompts, share text, manage cached
 * downloads, or show a track info dialog whose data is fetched in the background and kept across
 * recreation.
 */
package com.mivorio.dev137436.app300438;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

/**
 * Activity that acts as its own click listener for the player buttons and as the adapter's track
 * click and context-menu listener. The playlist field, the bound AudioService and the list adapter
 * must stay in step: most methods compare the local playlist with the service's playlist through
 * isSameAs before they touch the player controls.
 */
public class Radio72783 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText" so onCreate can restore the
     * title after recreation, and the broadcast receiver compares it with the no_track string
     * before blanking the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Nearly every use checks
     * it for null first, because clicks and broadcasts can arrive before binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheConnected;
    /**
     * Cache service taken from the cache binder; when it is null, the download and delete actions
     * fall back to sending intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver managerReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Background cache reconciliation; onStop cancels it so it does not outlive the visible
     * screen.
     */
    private CacheSyncTask syncTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog and filled in later by
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied by a
     * posted scrollTo, so a rotation keeps the reader's place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what the info dialog shows. They are written by setTrackInfo or
     * the metadata callback and saved in the instance state, so the dialog can be rebuilt after
     * recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog is up. It is saved as
     * "GettingTrackInfo", and when it is restored onCreate treats the screen as restoring a
     * dialog.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task; cancelling the progress dialog and onDestroy both cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A URI compared against by isNewHtml: a live stream whose URI equals it skips the network
     * fetch. Volatile, so a write from another thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It selects
     * the load, expand and save path in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both a playlist and the service exist; whichever of
     * onServiceConnected or updateAdapter finds both ready consumes it.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when refresh progress is requested before the options menu has created refreshItem;
     * onCreateOptionsMenu replays it, and it survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is only true for expandable playlists,
     * since only those can be expanded again.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. It is saved so a recreated screen reopens the
     * dialog, and both the OK button and cancelling the dialog clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects so no stale loader is kept.
     */
    private AudioCacheController pendingLoader;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Resource id of the app name, looked up once in onCreate; share text falls back to it when
     * there is nothing playing to describe.
     */
    int appNameId = -1;
    /**
     * pendingType and pendingIndex remember which sound the user asked for (1 ringtone, 2
     * notification, 3 alarm) and for which track, while permission prompts are open. -1 means
     * nothing pending. pendingType doubles as the permission request code.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private StreamMode playbackMode = StreamMode.STREAM;
    /**
     * Single reused Toast; see showToast.
     */
    private Toast toast = null;
    /**
     * tintColor colours the player icons and texts; applyToolbarTint replaces this starting value
     * once the toolbar theme or swatch is known. altTintColor is derived from it by the theme.
     */
    private int tintColor = -536870913;
    private int altTintColor = -536870913;
    /**
     * serviceBound is set only in onServiceConnected. serviceBinding marks a bindService call
     * still in flight, so onStart does not bind twice and onStop still unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These four flags gate which sound and share entries onCreateTrackContextMenu adds and which
     * of them onContextItemSelected will act on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean showShareAction = false;
    /**
     * Blink phase for the time label; each blinker tick shows or hides the label and flips this
     * value.
     */
    private boolean blinkVisible = false;
    /**
     * A no-argument Handler attaches to the thread that creates the activity (the main thread), so
     * callbacks from background metadata tasks post their dialog work here.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, taken only on a fresh start.
     * -1 means none. It is consumed by whichever of onServiceConnected or updateAdapter first has
     * both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. When it connects it syncs the player UI and reconciles the two
     * playlists, then performs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object, so the activity calls
            // AudioService methods directly instead of sending intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The UI is brought up to date first, so the title, time and buttons are right even if
            // no auto-play follows.
            refreshPlayerUi();
            // A paused service playing this playlist starts the time label blinking, as the Paused
            // broadcast would.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Playlist reconciliation: if the service already holds a non-empty playlist that
            // isSameAs ours, the service's instance is adopted, so its current index and state are
            // shown. If the service's list is missing or empty, ours is handed to it. A different
            // non-empty playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        // playerType 3 and autoStart false are set each time this screen hands the
                        // service a playlist, both here and in playTrack, the click handlers and
                        // the manager receiver.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An explicit auto-play track wins over the generic first-track request; both
                // flags are cleared so neither fires a second time from updateAdapter.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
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
        public final void onServiceDisconnected(ComponentName componentName) {
            // audioService is kept so the last known instance stays reachable; only the bound flag
            // drops.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it points the service at "audio_cache.dat" and
     * asks it to load this screen's own "Radio72783_cache.dat" state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheConnected = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio72783_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheConnected = false;
            pendingLoader = null;
        }
    };
    /**
     * Blink callback for the paused state: it alternates the time label between VISIBLE (0) and
     * INVISIBLE (4). INVISIBLE keeps the label's layout space, so nearby controls do not shift
     * while it blinks.
     */
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = 0;
                } else {
                    visibility = 4;
                }
                timeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Position poller. It shows the service position every 1000 ms and re-posts itself only while
     * the service reports playing, so the loop ends on its own after pause or stop;
     * refreshPlayerUi and the seek bar path restart it.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                // getPosition returns -1 when there is no position; the label then shows "0:00"
                // instead of a formatted negative time.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Radio72783.this.positionUpdater, 1000L);
                }
                return;
            }
            // Without a seek bar only the time label is updated, and the next tick is posted on
            // the label instead.
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                setTimeText(TimeFormatter.format(currentPosition));
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                timeView.postDelayed(Radio72783.this.positionUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share line for a track. A non-empty title gets whichever of album, artist and
     * year are non-empty in parentheses, comma separated. A remote item appends its URI. With no
     * title the URI alone is used. For example, title "Song", empty album, artist "Band", year
     * "1999" gives "Song (Band, 1999)". A non-empty result is wrapped in the listening_to string;
     * otherwise "" is returned, so callers can substitute the app name.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is only opened when at least one part exists, so a bare title
                // never gets "()".
                if (hasAlbum || hasArtist || hasYear) {
                    String s = title + " (";
                    if (hasAlbum) {
                        s = s + album;
                        if (hasArtist) {
                            s = s + ", " + artist;
                        }
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            s = s + year;
                        }
                    } else {
                        s = s + artist;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    }
                    title = s + ")";
                }
                // For remote items the URI is appended after a space, so a shared stream can be
                // opened by whoever receives it.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Starts a sound assignment for (type, index). Without the storage permission it either
     * explains with a dialog and then asks, or asks at once; the result arrives in
     * onRequestPermissionsResult with request code = pendingType. With the permission it calls
     * setSound at once and clears the pending pair.
     */
    private void requestSetSound(int pendingType, int pendingIndex) {
        this.pendingType = pendingType;
        this.pendingIndex = pendingIndex;
        // A return value of 0 is PackageManager.PERMISSION_GRANTED; anything else means the write
        // permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // -2 is BUTTON_NEGATIVE and -1 BUTTON_POSITIVE. Only OK keeps the pending
                        // pair alive, for the permission result to use.
                        switch (which) {
                            case -2:
                                Radio72783.this.pendingType = -1;
                                Radio72783.this.pendingIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio72783.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio72783.this.pendingType);
                                return;
                            default:
                                Radio72783.this.pendingType = -1;
                                Radio72783.this.pendingIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio72783.this.pendingType = -1;
                        Radio72783.this.pendingIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
            return;
        }
        // Type 3 (alarm) maps to sound type 4, the value getSoundTypeName and SetRingtoneService
        // use for alarms; passing 3 through would make getSoundTypeName throw.
        switch (pendingType) {
            case 1:
                setSound(pendingIndex, 1);
                break;
            case 2:
                setSound(pendingIndex, 2);
                break;
            case 3:
                setSound(pendingIndex, 4);
                break;
            default:
                break;
        }
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAgeMillis is passed
     * through as the MAX_AGE extra, and the outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev137436.app300438.Radio72783.PlaylistManager.action.LOAD", null, this,
                Radio72783_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", "Radio72783_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from a stream metadata download callback. The task references are cleared at once,
     * and the dialog work is posted to the main-thread handler: the progress dialog (3) is removed
     * before the info dialog (2) is shown with a reset scroll.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the order to both the local and the service playlist, so the next advance uses it
     * whichever one is driving, and persists it under PLAYLIST_MODE, which getPlaybackOrder reads
     * first. A null or empty message skips the toast, as the options menu uses it.
     */
    private void setPlaybackOrder(Playlist.PlaylistOrder playbackOrder, String message) {
        if (playlist != null) {
            playlist.order = playbackOrder;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = playbackOrder;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                // commit writes synchronously, so a getPlaybackOrder right after this sees the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaybackOrder, for repeat mode, stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the info dialog fields for a live stream. With real metadata the title becomes the
     * item title, two line separators and the current song, and the shoutcast text lists status,
     * listeners, peak, max and bitrate on separate lines. Artist, album and year are blanked,
     * since the stream metadata carries none.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        // The ShoutcastInfo.empty() object is compared by reference and treated like null: the
        // title only, with no status block.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Back or an
     * outside tap go to the cancel listener instead, so callers clear their pending state in both
     * places.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the service is playing this screen's playlist; otherwise
     * play shows. Visibility 8 is GONE and 0 VISIBLE, so exactly one of the two takes up space.
     * Buttons are looked up lazily because onStop and recreation can leave the fields null.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(8);
            } else {
                playButton.setVisibility(0);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(0);
                return;
            }
            pauseButton.setVisibility(8);
        }
    }

    /**
     * A cached file counts as present only when the cache service is bound and its resolved path
     * exists on disk; a null or empty name is absent.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null URI that differs from lastBadHtml; null is never new, and the dialog
     * then shows the stream with empty metadata.
     */
    private boolean isNewHtml(String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Explains the need for the system write-settings right and, on OK, opens the system screen
     * for this package with request code 50. onActivityResult resumes the sound assignment if the
     * right was granted.
     */
    private void requestWriteSettings(int pendingType, int pendingIndex) {
        this.pendingType = pendingType;
        this.pendingIndex = pendingIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        Radio72783.this.pendingType = -1;
                        Radio72783.this.pendingIndex = -1;
                        return;
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app300438"));
                        Radio72783.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Radio72783.this.pendingType = -1;
                        Radio72783.this.pendingIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio72783.this.pendingType = -1;
                Radio72783.this.pendingIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its place. If the
     * service's playlist does not match the old local one but isSameAs the new one, the current
     * index is carried over: the service's index if it still points at the playing item, else a
     * search of the new list by item and then by URI. The playback state is copied too. A service
     * playlist that is unrelated to the new one is left as it is.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches((Object) playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    // The index is trusted only when it is set and still names the item the
                    // service is playing; after a reload the order can differ, so the playing item
                    // is located again.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // -1 or an out-of-range index from a failed search leaves the new playlist's
                    // own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied so the list shows playing or paused marks without waiting
                // for the next broadcast.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text on screen instead of queuing behind
     * the previous one.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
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
     * Colours the controls. -1 means derive the colour from the toolbar theme's text colour; if
     * that theme is missing, tintColor keeps its previous value. altTintColor is then recalculated
     * from the theme, falling back to tintColor.
     */
    private void applyToolbarTint(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.tintColor = color;
            }
        } else {
            this.tintColor = color;
        }
        altTintColor = this.tintColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            altTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), this.tintColor);
        }
        // SRC_IN keeps each icon's shape and replaces its colour, so one tint works for any icon.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.tintColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.tintColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, item not a live
     * stream, and a phone for ringtones. Each failure shows a long toast and stops. On success
     * SetRingtoneService gets the item, the playlist folder and the sound type (1, 2 or 4), and
     * reports back through the RINGTONE_SET or ERROR broadcast.
     */
    private void setSound(int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams have no file to copy, so every sound type is refused for them.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Only ringtones need telephony; notification and alarm sounds go ahead on
                    // devices without a phone.
                    if (!isTelephonyAvailable() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev137436.app300438.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev137436.app300438.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev137436.app300438.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The label is looked up lazily because onStop and the blink logic may run before layout
     * lookup.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Moves the local cursor, then only when the adapter has an item at that index and the service
     * exists, hands the playlist to the service and sends its play action with the index. Clearing
     * trackTitleView makes the next refreshPlayerUi reload the title from the service.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            // If the service is not bound yet, binding with the same play intent lets
            // onServiceConnected refresh the UI when the connection completes.
            if (!serviceBound) {
                serviceBinding = true;
                // When not yet bound, the play intent also binds the service, and
                // onServiceConnected refreshes the UI.
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Always OFF; the REPEAT_MODE preference written by setRepeatMode is not read here, so loaded
     * and expanded playlists start with repeat off.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names; any other value, including the pending
     * type 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Requests a fresh expansion from resources. An empty template with path, order, repeat mode
     * and this class name as its id goes into the manager's static slot, and the intent carries
     * the four resource array ids and asks for a save afterwards. The refresh spinner runs until
     * the PLAYLIST_EXPANDED or ERROR broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app300438.Radio72783.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio72783_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio72783/radio_playlist_3";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.order = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio72783_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio72783_track_files);
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio72783_track_titles);
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio72783_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio72783_track_types);
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", "Radio72783_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, then restores the saved
     * scroll position. With a service present it honours auto-play: the requested track, or else
     * track 0 when pendingAutoPlay is set.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio72783));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean active = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on a different playlist. A paused stream of this playlist is left
                // alone for the user to resume.
                if (audioService.isStopped() || audioService.isPaused() && !active) {
                    playTrack(autoPlayTrack);
                }
                // The track request is dropped even when nothing was started, so a later adapter
                // refresh does not start it unexpectedly.
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean active = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !active) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Playback order and repeat mode live under a fixed preferences name rather than this
     * activity's own file.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev137436.app300438.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order lookup: the saved preference, then the local playlist, then the service, then
     * SEQUENTIAL. A stored name that is no constant of the enum makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.PlaylistOrder getPlaybackOrder() {
        Playlist.PlaylistOrder playbackOrder = null;
        SharedPreferences preferences = getPlayerPreferences();
        String saved = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (saved != null) {
            playbackOrder = Playlist.PlaylistOrder.valueOf(saved);
        }
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.order;
            } else if (audioService != null) {
                playbackOrder = audioService.getPlaylistOrder();
            } else {
                playbackOrder = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /**
     * Scrolls to the index saveState stored in this activity's own preferences, 0 by default.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible, since the call gives -1),
     * plus the playlist's playback state name and current index, into this activity's own
     * preferences.
     */
    private void saveState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Besides stopping the timer it forces the label visible, because the last tick may have left
     * it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(0);
        }
    }

    /**
     * The single test for whether this screen's playlist is the one the service holds; the UI
     * updates and broadcast handling depend on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings right needed no user grant, so it counts as granted.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean isTelephonyAvailable() {
        // Phone type 0 is PHONE_TYPE_NONE. A missing TelephonyManager counts as telephony being
        // available, so only a device known to have no phone is refused.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise records the wish for
     * onCreateOptionsMenu to replay.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Only acts while this playlist is the service's. With a track loaded it shows the title (only
     * after trackTitleView was cleared), the time, and starts the position poller when playing;
     * without one it shows "0:00". The play and pause buttons follow the service state either way.
     */
    private void refreshPlayerUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(positionUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager through its static slot and asks it to write the
     * JSON file; PLAYLIST_SAVED comes back when done.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev137436.app300438.Radio72783.PlaylistManager.action.SAVE", null, this,
                Radio72783_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", "Radio72783_playlist.json");
        Radio72783_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions come from rows without a valid adapter position and are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isTelephonyAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio72783_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestSetSound(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The current playlist is pushed before play so the service plays from this
                // screen's list, starting at the local current index or 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two orders; any non-SEQUENTIAL value counts as shuffle on.
            if (getPlaybackOrder() == Playlist.PlaylistOrder.SEQUENTIAL) {
                setPlaybackOrder(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setPlaybackOrder(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step;
            // without a playlist the cycle starts from OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The info action only stores the track and shows the progress dialog; onPrepareDialog for
        // dialog 3 starts the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingTrackItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // A sound assignment may need two grants: the system write-settings right first, then
            // the storage permission inside requestSetSound.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(1, itemId);
                        break;
                    }
                    requestWriteSettings(1, itemId);
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(2, itemId);
                        break;
                    }
                    requestWriteSettings(2, itemId);
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(3, itemId);
                        break;
                    }
                    requestWriteSettings(3, itemId);
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String nowPlayingText = buildNowPlayingText(selected);
                            // Without a describable track, the share text names the app instead.
                            String text = nowPlayingText.length() == 0
                                    ? getString(R.string.listening_to, AppNames.getName(this, appNameId)) : nowPlayingText;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download and then play. A PendingIntent to AudioService's play action carries the
            // index, player type, playlist id, manager action prefix, the title if any, and a
            // nested PendingIntent that reloads the saved playlist. The cache fires it once the
            // download completes. Every PendingIntent gets a fresh IdGenerator request code,
            // because PendingIntents with equal intents and the same code would otherwise resolve
            // to one another.
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev137436.app300438.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio72783_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev137436.app300438.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio72783_PlaylistManager.createLoadIntent(this, "Radio72783_playlist.json");
                        playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // With the cache service bound the call is direct; otherwise a
                            // DOWNLOAD intent starts AudioCacheService with the same URI, the
                            // auto-play flag and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selected.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Download only: the same two routes as above, without auto-play.
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            break;
                        }
                        audioCacheService.downloadFile(selected.uri);
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop (16, 17) act only when the row is the current track of the playlist
            // the service is playing, so another row's menu cannot pause unrelated audio.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restarts the saved progress at 0. For the playing track the service is stopped
            // first; for any other track only the cache record changes, and only when the cache is
            // bound. The list redraws only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly when bound, otherwise through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                            break;
                        }
                        audioCacheService.deleteCachedFile(selected.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio72783_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub becomes the radio controls layout. setInflatedId(-1) (View.NO_ID) gives the
            // inflated root no id; if inflating returns null the stub is hidden.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppNames.getNameResId(this);
        }
        boolean restoringTrackInfo;
        // Restore after recreation: dialog flags, fetched info, title text and the refresh
        // progress flags.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A fetch that was under way counts as restoring the info dialog, which changes the
            // playlist load below.
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra is read only on a fresh start; after recreation the intent is
            // the same and must not restart playback.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // Unless the manager is already loading or expanding: an expandable playlist is loaded
        // from its saved file (max age 86,400,000 ms, one day, or 0 while an info dialog is being
        // restored), and a fixed one is built at once from the four resource arrays. If the
        // manager is busy, its broadcast will deliver the result, and only the expandable flag and
        // the spinner are restored.
        if (!Radio72783_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio72783_track_types,
                    R.array.Radio72783_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio72783/radio_playlist_3";
                Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Radio72783_track_files,
                        R.array.Radio72783_track_titles,
                        R.array.Radio72783_track_descriptions,
                        R.array.Radio72783_track_types);
                withTracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                withTracks.order = getPlaybackOrder();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = getClass().getName();
                playlist = withTracks.build();
                updateAdapter();
            }
        } else {
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio72783_track_types,
                        R.array.Radio72783_track_files);
            }
            if (Radio72783_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume while this
        // screen is shown.
        setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        applyToolbarTint(-1);
    }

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
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, which keeps share on the toolbar instead of the
                // overflow.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.PlaylistOrder playbackOrder;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, because the expanded playlist replaces the
                // adapter's data and updateAdapter scrolls back to the saved index.
                saveState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Share text prefers the service's now-playing text, unless it is the no_track
                // placeholder, plus the URI for remote items. Otherwise it describes the local
                // current item. Empty text falls back to the app name.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppNames.getName(this, appNameId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                playbackOrder = Playlist.PlaylistOrder.SEQUENTIAL;
                setPlaybackOrder(playbackOrder, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                playbackOrder = Playlist.PlaylistOrder.SHUFFLE;
                setPlaybackOrder(playbackOrder, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveState();
        // Cleared here and set again in onRetainCustomNonConfigurationInstance, so it is true only
        // between that call and the next pause.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling at once would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio72783.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Live streams go through Downloader for stream metadata, unless the URI equals
            // lastBadHtml, in which case the dialog opens at once with empty metadata. Other
            // tracks read tags from an asset or a file through a TrackInfoCallback.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        Downloader.DownloadListener streamListener = new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        Downloader downloader = new Downloader(streamListener);
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackItem = item;
                // Runs on the task's thread; the UI work is posted to the handler. With a result,
                // title, album, artist and year come from it and the description is dropped.
                // Without one (null), the item's own fields are used.
                TrackInfoCallback infoListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = info != null ? info.title : item.title;
                                    trackInfoAlbum = info != null ? info.album : item.album;
                                    trackInfoArtist = info != null ? info.artist : item.artist;
                                    trackInfoYear = info != null ? info.year : item.year;
                                    trackInfoShoutcast = "";
                                    // The description comes from the result too; file tags carry none.
                                    trackInfoDescription = info != null ? null : item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset paths are relative to the playlist folder, e.g. folder "radio" with uri
                // "a.mp3" opens "radio/a.mp3". An empty or null folder uses the uri alone.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask itemInfoTask = new FileInfoTask(infoListener);
                trackInfoTask = itemInfoTask;
                itemInfoTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item (for example after the fetch was cancelled) means nothing to fetch,
            // so the progress dialog is removed.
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSound(pendingIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSound(pendingIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSound(pendingIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, so a later prompt never reuses a
        // stale index.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio72783_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getStreamMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev137436.app300438.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed; the START intent tells it the player
            // type while binding.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app300438.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app300438.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app300438.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app300438.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app300438.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app300438.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev137436.app300438.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (managerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app300438.Radio72783.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app300438.Radio72783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app300438.Radio72783.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app300438.Radio72783.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev137436.app300438.Radio72783.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            managerReceiver = new PlaylistManagerReceiver();
            if (managerReceiver != null) {
                localBroadcast.registerReceiver(managerReceiver, intentFilter);
            }
        }
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio72783_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // A bind still in flight is unbound too, since bindService already registered the
        // connection.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (managerReceiver != null) {
            localBroadcast.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int tint) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTint(tint);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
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
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's static playlist,
     * apply the repeat mode and saved order, sync it into the service and refresh the list.
     * NOT_LOADED falls back to expanding from resources. An ERROR with status ERROR_EXPANDING
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.mivorio.dev137436.app300438.Radio72783.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist is pushed to the service below only when the service exists and
                // holds no playlist or one that isSameAs ours, so audio from another screen keeps
                // its playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder playbackOrder = getPlaybackOrder();
                Playlist currentPlaylist = Radio72783_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playbackOrder;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // After a load the playlist is written straight back, keeping the file in step
                    // with the order and repeat mode just applied.
                    savePlaylistToFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerUi();
                    // If the service is paused on this playlist, the time label starts blinking,
                    // as the Paused state broadcast would do.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev137436.app300438.Radio72783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev137436.app300438.Radio72783.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder playbackOrder = getPlaybackOrder();
                Playlist currentPlaylist = Radio72783_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playbackOrder;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress stops even when the manager returned no playlist, so the spinner never
                // stays on.
                stopRefreshProgress();
                return;
            }
            if (!"com.mivorio.dev137436.app300438.Radio72783.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev137436.app300438.Radio72783.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Player broadcasts are ignored unless this playlist is the service's, so another screen's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev137436.app300438.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, pause button, steady label and zeroed
                    // progress. Stopped resets progress and blanks the title, unless it reads
                    // no_track. Playing refreshes from the service, which restarts the poller.
                    // Paused switches back to the play button and blinks the time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so per-track playing and paused marks
                // follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek bar gets the broadcast position when it exists; the time label always gets
            // it formatted.
            if ("com.mivorio.dev137436.app300438.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app300438.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev137436.app300438.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            // An empty or missing text shows no_track. While stopped, a new text is replaced by ""
            // unless the title already reads no_track, so a stopped player does not show a stale
            // track.
            if ("com.mivorio.dev137436.app300438.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // An ERROR broadcast with a message shows it in the title line.
            if (!"com.mivorio.dev137436.app300438.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev137436.app300438.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache records with the disk and the player in the background. Downloaded flags
     * are checked against file presence, queued items are downloaded when auto-download is on, and
     * the playing, streaming or paused marks follow the service. The result is whether anything
     * changed; onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio72783 activity;

        public CacheSyncTask(Radio72783 radio72783) {
            super();
            this.activity = radio72783;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // storageAvailable is the cache-enabled setting; a downloaded file only counts
                // when caching is on and the file exists.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is active, AudioItem.empty() stands in for the current
                    // item so that no row matches it.
                    AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Flagged as downloaded but caching is off or the file is gone:
                                // the flag is cleared so the row stops claiming an offline copy.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are started only when auto-download is allowed and
                                // the track is a downloadable non-live item.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistActive || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused. Any other service state leaves the
                            // record as it is, and continue moves to the next track.
                            if (playlistActive && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the disk checks run; play marks are left as they are.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
