/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives a bound
 * AudioService that does the actual playback. onCreate either builds the playlist straight from
 * string-array resources or asks Radio41787_PlaylistManager to load or expand it. The manager's
 * results come back as local broadcasts to PlaylistManagerReceiver, which installs the playlist,
 * updates the adapter and hands the list to the service. onStart binds the service and registers
 * three receivers; onStop reverses all of that, and the audio broadcasts only change the controls
 * while the service plays this activity's playlist. Long-press menu items lead to a progress
 * dialog (id 3) that fetches track info and then an info dialog (id 2), to setting a track as a
 * system sound after settings and storage permission checks, to sharing, and to cache download
 * actions.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Radio41787 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextListener {
    private static boolean defaultEnabled = true;

    /**
     * Decides whether the parent activity can be reached
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    /**
     * Layout manager used to save and restore the list position
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The view for showing the playlist
     */
    protected RecyclerView playlistView;

    /**
     * The content view of the track info dialog
     */
    private View trackInfoView;

    /**
     * Indicates whether the playlist has tracks that need expanding
     */
    private boolean playlistExpandable;

    /**
     * Indicates whether playlist should start playing automatically after creation
     */
    private boolean autoPlayFirst;

    /**
     * The index of the track in the playlist that should begin playing after creation
     */
    private int autoPlayTrack = -1;

    /**
     * The Playlist, possibly reinstated from a saved instance state
     */
    private Playlist playlist;

    /**
     * If a refresh menu item is present (displayed), it is saved here so that we can control progress spinner
     */
    private MenuItem refreshMenuItem;

    /**
     * Indicates that refresh menu item should immediately show a progress spinner (i.e., when menu created)
     */
    private boolean progressWhenReady;

    /**
     * Indicates we need to display menu item to refresh playlist
     */
    private boolean needRefresh;

    /**
     * Set when the activity is retained for a configuration change
     */
    private boolean retainingInstance;

    /**
     * True while the track info dialog is shown
     */
    boolean trackInfoShowing;

    /**
     * The contents of the title for the track info dialog, used while the info is being obtained
     */
    String trackInfoTitle;

    /**
     * The contents of the Album field for the track info dialog, used while the info is being obtained
     */
    String trackInfoAlbum;

    /**
     * The contents of the Artist field for the track info dialog, used while the info is being obtained
     */
    String trackInfoArtist;

    /**
     * The contents of the Year field for the track info dialog, used while the info is being obtained
     */
    String trackInfoYear;

    /**
     * The contents of the Shoutcast stats field for the track info dialog, used while the info is being obtained
     */
    String trackInfoShoutcast;

    /**
     * The contents of the Description field for the track info dialog, used while the info is being obtained
     */
    String trackInfoDescription;

    /**
     * Scroll position of the track info dialog, restored after rotation
     */
    int trackInfoScrollY;

    /**
     * The currently playing or selected song, used when getting the track info
     */
    AudioItem pendingItem;

    /**
     * The data provider for retrieving track info so it can be destroyed if UI is destroyed
     */
    TrackInfoTask trackInfoLoader;

    /**
     * Last value reported as bad; server info isn't requested again for the same value
     */
    volatile String lastBadHtml;

    /**
     * Status text shown in the track title area
     */
    private String statusText;

    /**
     * Accent color of the app, resolved in onCreate
     */
    int accentColor = -1;

    /**
     * When we need permission to set ringtone etc. we store the type here (this activity can request it)
     */
    private int pendingPermissionCode = -1;
    /**
     * Holds the playlist index of the track the pending sound request is for (the itemID
     * argument). Like pendingPermissionCode, it is -1 when nothing is pending.
     * onRequestPermissionsResult and onActivityResult read it back once the user answers.
     */
    private int pendingPermissionType = -1;

    /**
     * Indicates whether player is streaming or playing locally
     */
    private StreamMode playerMode = StreamMode.STREAM;

    /**
     * Controls whether there is a ringtone item on context menu
     */
    private boolean ringtoneAllowed = false;

    /**
     * Controls whether there is a notification sound item on context menu
     */
    private boolean notificationAllowed = false;

    /**
     * Controls visibility of "alarm sound" items
     */
    private boolean alarmAllowed = false;

    /**
     * Controls visibility of "share link to track..." context item
     */
    private boolean shareAllowed = false;

    /**
     * Controls display of a Share action in the action bar
     */
    private boolean showShareAction = false;

    /**
     * The Broadcast Receiver that tells us when audio service is in certain states
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * The Broadcast Receiver that checks results of setting ringtone, notification sound, etc.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * The Broadcast Receiver that checks results of retrieving, expanding, loading, saving, etc. playlist
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Keeps reference to shared toast for when we need to show messages to user
     */
    private Toast toast = null;

    /**
     * Toggled to make the elapsed time blink while paused
     */
    private boolean textVisible = false;

    /**
     * Handler used to post dialog updates to the UI thread
     */
    private final Handler handler = new Handler();

    /**
     * Handler for managing flashing the display when track paused
     */
    private BlinkHandler blinkTimer = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the time view's visibility and then the flag. With textVisible false
            // the time is hidden first, so alternate runs hide and show it. Callers that stop the
            // blink force VISIBLE themselves, because the last run may have left the text hidden.
            if (timeView != null) {
                if (textVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                textVisible = !textVisible;
            }
        }
    });

    /**
     * Color for the music control icons and text
     */
    private int themeColor = -536870913;

    /**
     * Used for tinting buttons
     */
    private int tintColor = -536870913;

    /**
     * Background color of the music controls area
     */
    private int swatchColor;

    /**
     * Cached value of last known display rotation
     */
    private int displayRotation = -1;

    /**
     * Broadcast manager to which we register our Broadcast Receivers
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * A reference to the AudioService if one is running and we are bound
     */
    private AudioService audioService;

    /**
     * The AudioCacheService and its parameters
     */
    private AudioCacheService cacheService;
    /**
     * The background cache reconcile task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceRef dereferenced to reach the
            // service. cacheBound is set, then the service is given a fixed current file name and
            // asked to load a second fixed name, so every instance of this activity names the same
            // files.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Radio41787_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and pendingLoader are reset here. cacheService keeps its last
            // reference, so code that tests cacheService != null still sees it.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Cache controller reference, cleared when the cache service disconnects
     */
    private AudioCacheController pendingLoader;

    /**
     * A progress bar in the music controls panel to show how far along in play track is
     */
    private SeekBar seekBar;

    /**
     * Shows elapsed playing time
     */
    private TextView timeView;

    /**
     * Shows title of current song
     */
    private TextView titleView;

    /**
     * Play, pause, stop buttons
     */
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * Listener for AudioService lifecycle changes, so that it can be controlled by the activity
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // since playing from another activity is possible, this service may be already playing and we
            // need to sync up the UI
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // serviceBound is set as soon as the reference is taken, so playTrack will not start a
            // second bind. serviceBinding is left unchanged; only onStop clears it.
            serviceBound = true;

            // The service may already be playing this playlist from an earlier visit, so the
            // title, time and buttons are refreshed from it before anything else happens.
            syncPlayerState();

            // If the service is paused on our playlist, the elapsed time starts blinking, just as
            // the Paused broadcast would have caused had the receiver been listening.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconciles the two playlist copies. If the service holds a non-empty playlist that
            // isSameAs ours, the activity switches to the service's object so both share one
            // current index and state. If the service has no playlist or an empty one, it receives
            // ours. A service busy with some other non-empty playlist is left alone here.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        // use the service's copy of our playlist and notify our adapter about it
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // A requested start track wins over autoPlayFirst, and both are cleared so a later
                // reconnection does not play again. Example: started with AutoPlayTrack 2, this
                // calls playTrack(2), sets autoPlayTrack to -1 and autoPlayFirst to false, and
                // returns.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy. That is
            // why playTrack can still reach the service and bind it again.
            serviceBound = false;
        }
    };

    /**
     * Keeps track of whether player service is bound, so we can unbind when activity is no longer visible
     */
    private boolean serviceBound = false;

    /**
     * Keeps track of whether player service is in process of binding, so we don't start a second binding
     */
    private boolean serviceBinding = false;

    /**
     * A Broadcast Receiver to get notified when the AudioService changes state such as buffering, playing, or stopped,
     * if it is playing our playlist
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service is playing this activity's playlist,
            // so playback started from another screen never moves these controls.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev137436.app300438.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant exactly; Enum.valueOf throws
                // for an unknown name and for null.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is starting. Its text is shown along with the pause button, any
                    // blink left over from a pause is stopped, and the seek bar and time are reset
                    // to zero before position updates arrive.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // onStop clears seekBar, so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        // After a stop the title area is blanked, except when it already holds the
                        // no_track placeholder, which is kept.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    case Playing: {
                        // syncPlayerState refreshes the title and time and, because the service
                        // now reports playing, schedules progressUpdater to tick once a second.
                        syncPlayerState();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        // Paused shows the play button and starts the blink of the elapsed time.
                        // Preparing, Stopped and Playing each stop the blink and force the time
                        // visible again.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the whole list so the rows can show the new playback
                // state. playlistView is used directly here, relying on onCreate having assigned
                // it.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app300438.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar and the time text both take the same SEEK_POSITION value, which
                    // is 0 when the extra is missing. Without a seek bar only the text moves.
                    int position = intent.getIntExtra("com.mivorio.dev137436.app300438.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app300438.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev137436.app300438.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows the no_track placeholder. While the service is
                // stopped, a real title is replaced by an empty string unless the placeholder is
                // already on screen, matching the Stopped branch above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // after stopping, keep the title area cleared instead of showing the last track
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev137436.app300438.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev137436.app300438.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title only when the broadcast actually
                // carries one.
                String message = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * A Broadcast Receiver for AudioCacheService broadcasts
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A Broadcast Receiver to check results of setting ringtone
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app300438.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev137436.app300438.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * A Broadcast Receiver to check results of loading and expanding playlist
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app300438.Radio41787.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // if the service plays our playlist (or none), hand it the loaded one afterward
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // A loaded playlist always starts with repeat OFF. Its order comes from the saved
                // shuffle preference, or from the fallbacks in getPlaylistOrder.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaylistOrder();

                // The manager passes its result through its static current-playlist slot rather
                // than through the intent. Nothing changes if that slot is empty.
                Playlist loadedPlaylist = Radio41787_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    // setLoadedPlaylistBlock first carries the service's current track over into
                    // the new list. Then the adapter switches to the new list, and the result is
                    // written back to the JSON file so the next load finds it.
                    setLoadedPlaylistBlock(playlist);
                    updatePlaylistView();
                    savePlaylistToFile();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // With the new object in place the controls are resynced, and a paused service
                    // restarts the blink, as in onServiceConnected.
                    syncPlayerState();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app300438.Radio41787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no saved playlist could be loaded, so expand it
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app300438.Radio41787.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install sequence as PLAYLIST_LOADED, but without the save, because
                // expandPlaylist already asked the manager to save after expanding. The spinner is
                // stopped whether or not a playlist arrived.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaylistOrder();

                Playlist loadedPlaylist = Radio41787_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    setLoadedPlaylistBlock(playlist);
                    updatePlaylistView();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.mivorio.dev137436.app300438.Radio41787.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev137436.app300438.Radio41787.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name. Only ERROR_EXPANDING is acted on:
                // it stops the spinner that expandPlaylist started. Every other status is ignored.
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.STATUS");
                if (errorMessage != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorMessage);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track selected in it
     * @param loadedPlaylist the playlist that was loaded or expanded
     */
    private void setLoadedPlaylistBlock(Playlist loadedPlaylist) {
        // Nothing happens without a service or a loaded playlist. When the service has no playlist
        // at all, the loaded one is handed over directly with no index work.
        if (audioService != null && loadedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // If the service's list matches the activity's current playlist, the loaded list's
                // index is not touched. Otherwise the loaded list must be the same playlist as the
                // service's; if it is not, the method returns and the service keeps its unrelated
                // list.
                if (!currentPlaylist.matches((Object) playlist)) {
                    if (!currentPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // Picks the track index to carry over. If the service list's current slot
                    // still holds the service's current item, that index is used; otherwise the
                    // current item is searched in the loaded list, first as an item and then by
                    // URI. Example: the service plays a track whose URI sits at index 2 of the
                    // loaded list, but slot 4 of its own list no longer holds it, so index becomes
                    // 2.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loadedPlaylist.indexOf(current);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range for the loaded list, leaves the loaded
                    // playlist's own current index unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the loaded list so rows drawn from
                // it show the right state.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Sets the shuffle mode
     * @param order current mode to set into playlist
     * @param toastMessage message to show on Toast, or null
     */
    private void setPlaylistOrder(Playlist.PlaylistOrder order, String toastMessage) {

        // Both the activity's playlist and the service's copy are updated, since after a load they
        // may be separate objects.
        if (playlist != null) {
            playlist.order = order;
        }

        Playlist currentPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (currentPlaylist != null) {
            currentPlaylist.order = order;
        }

        // save to prefs so it will be restored later
        SharedPreferences settings = getAudioPreferences();
        // The order is stored by enum name under PLAYLIST_MODE, which getPlaylistOrder reads
        // first. commit writes synchronously before returning.
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        // Toasts only for a non-empty message. The options-menu paths pass null and stay silent;
        // the shuffle button passes text.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the repeat mode
     * @param mode Mode to set repeat mode to
     * @param toastMessage message to show on Toast, or null
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

        // The service is updated through its own setter, while the activity's playlist field is
        // set directly. The mode is then saved by name under REPEAT_MODE in the same preferences
        // file as the shuffle order.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // save to prefs so it will be restored later
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Asks Radio41787_PlaylistManager to expand the playlist from the track resources and save it
     */
    private void expandPlaylist() {
        // The expand request goes to the playlist manager service. Its outcome returns as a
        // PLAYLIST_EXPANDED or ERROR broadcast, handled by PlaylistManagerReceiver.
        Intent intent = new Intent("com.mivorio.dev137436.app300438.Radio41787.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio41787_PlaylistManager.class);

        // A playlist shell is published to the manager's static slot before the service starts,
        // because the intent carries only resource ids and flags. The shell has the path,
        // automatic expansion, the current shuffle order, repeat OFF and the class name as its id.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        String filePrefix = "Radio41787/radio_playlist_7";
        builder.path = filePrefix;

        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.order = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio41787_PlaylistManager.setCurrentPlaylist(builder.build());

        // Four parallel string arrays give the file, title, description and type of each track.
        // SAVE_AFTER_EXPANDING makes the manager write the result to the same JSON file that
        // loadPlaylist reads.
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILES_RES_ID", R.array.Radio41787_track_files);
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio41787_track_titles);
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio41787_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio41787_track_types);
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", "Radio41787_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows progress now, or later when the menu is created if the refresh item does not exist
        // yet.
        startRefreshSpinner();
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     * Dismissing the dialog with back or an outside touch goes to cancelListener instead.
     */
    private void showDecisionDialog(String s, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s)
                .setPositiveButton(android.R.string.ok, okClickListener).setNegativeButton(android.R.string.cancel, okClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
     * receiver expand from resources. onCreate passes one day normally and 0 when track info was
     * being shown; onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev137436.app300438.Radio41787.PlaylistManager.action.LOAD", null, this,
                Radio41787_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", "Radio41787_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * The playlist to save goes through the manager's static slot, which is set before
     * startService so the service sees the current object.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev137436.app300438.Radio41787.PlaylistManager.action.SAVE", null, this,
                Radio41787_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", "Radio41787_playlist.json");
        Radio41787_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * activity's own getPreferences file, which stores the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev137436.app300438.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * @return Shuffle mode -- currently shuffled or sequential
     */
    private Playlist.PlaylistOrder getPlaylistOrder() {
        // Checks in order the saved PLAYLIST_MODE, the activity's playlist, and the bound service,
        // falling back to SEQUENTIAL when none applies. valueOf throws if the saved name is no
        // longer a constant.
        Playlist.PlaylistOrder order = null;
        SharedPreferences settings = getAudioPreferences();
        String savedOrder = (settings != null ? settings.getString("PLAYLIST_MODE", null) : null);
        if (savedOrder != null) {
            order = Playlist.PlaylistOrder.valueOf(savedOrder);
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            } else {
                if (audioService != null) {
                    order = audioService.getPlaylistOrder();
                } else {
                    order = Playlist.PlaylistOrder.SEQUENTIAL;
                }
            }
        }
        return order;
    }

    /**
     * Scrolls to the row index saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int n = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(n);
            }
        }
    }

    private void saveListPosition() {
        // save the first visible item position so we can reset it when activity returns
        if (layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible (for example with an empty list),
            // is stored as 0. The playback state name and current index are saved alongside it
            // when a playlist exists. Nothing at all is saved without a layout manager.
            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemIndex == RecyclerView.NO_POSITION) {
                firstItemIndex = 0;
            }

            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemIndex);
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
     * Updates the playlist view with new contents of Playlist, and starts auto play if requested
     */
    private void updatePlaylistView() {
        // The adapter is built once, with this activity as both click and context listener. Later
        // calls only give it the new playlist, so its row listeners stay in place.
        if (playlistView == null) return;

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio41787));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restored after every update, since swapping in a new playlist can move the list's
        // scroll.
        restoreListPosition();

        // now see if we should start it playing:
        if (playlist != null && audioService != null) {
            // Autoplay never interrupts playback: it starts only when the service is stopped, or
            // paused on a different playlist. A requested track index is consumed either way, and
            // autoPlayFirst is cleared once a service exists. With no service yet, both stay set
            // for onServiceConnected. Example: AutoPlayTrack 3 while the service is paused on this
            // same playlist leaves it paused and sets autoPlayTrack to -1.
            if (autoPlayTrack >= 0) {
                boolean playingFromActivity = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingFromActivity)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean playingFromActivity = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingFromActivity)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Indicates whether the playlist from this activity is currently being played
     * @return true if it is one we're playing
     */
    private boolean isPlaylistPlaying() {
        // The gate for most UI updates: true only with a service, a playlist, and a playlist that
        // isSameAs the service's.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Shows an elapsed time, e.g., "1:35"
     * @param text the time to show, already formatted
     */
    private void setTimeText(String text) {

        // The view is looked up lazily, so calls made before the controls exist do nothing
        // harmful.
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Shows the title of the current track or a status message
     * @param title the new track title or status message
     */
    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, because onSaveInstanceState saves it
        // and the receivers compare it with the no_track placeholder.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Shows a short message on the shared toast
     * @param text the message
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast instance is reused, so a new message replaces the one on screen instead of
            // queueing behind it. Null or empty text shows nothing.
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
     * Returns the label for a sound type when telling the user why it couldn't be set
     * @param type 1 for ringtone, 2 for notification sound, 4 for alarm sound
     * @return the label of the sound type
     */
    private String getSoundTypeLabel(int type) {
        int id;
        // The accepted values are the soundType codes used by setSoundTo. Any other value,
        // including 3, throws IllegalArgumentException.
        switch (type) {
            case 1: {
                id = R.string.ringtone;
                break;
            }
            case 2: {
                id = R.string.notification_sound;
                break;
            }
            case 4: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return getString(id);
    }

    /**
     * Handles when user selects an action to set a selected track as Ringtone, Notification Sound, or Alarm Sound.
     * <p>Asks for the storage permission first if it hasn't been granted; onRequestPermissionsResult() then
     * does the actual work.
     * @param permissionCode The type of sound to set (1 ringtone, 2 notification sound, 3 alarm sound)
     * @param itemID The playlist index of the item to set
     */
    private void applySoundChoice(int permissionCode, int itemID) {
        // The choice is stored first because the permission answer arrives later, in
        // onRequestPermissionsResult, which reads the track index back from pendingPermissionType.
        pendingPermissionCode = permissionCode;
        pendingPermissionType = itemID;

        // Without the storage permission, either a rationale dialog asks first or the request is
        // made at once. The request code is the menu code 1, 2 or 3, which
        // onRequestPermissionsResult maps back to a sound type.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user, then request the permission if they agree

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Agreeing requests the permission with the stored code. Declining clears
                        // both pending fields so a later answer cannot act on them.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio41787.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionCode = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionType = -1;
                    }
                };
                showDecisionDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCode);
            }
        } else {
            // With the permission already granted, the sound is set right away. Menu code 3
            // becomes sound type 4, while 1 and 2 pass through unchanged. Example: the alarm item
            // chosen for track 5 calls setSoundTo(5, 4).
            switch (permissionCode) {
                case 1: {
                    setSoundTo(itemID, 1);
                    break;
                }
                case 2: {
                    setSoundTo(itemID, 2);
                    break;
                }
                case 3: {
                    setSoundTo(itemID, 4);
                    break;
                }
                default: {
                    break;
                }
            }

            // Cleared after the immediate path. On the request paths the fields stay set until the
            // answer arrives.
            pendingPermissionCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Requests setting of Ringtone or notification sound to some selected item
     * @param itemID the position from the context menu to use for setting ringtone
     * @param soundType 1 for ringtone, 2 for notification sound, 4 for alarm sound
     */
    private void setSoundTo(int itemID, int soundType) {
        // The checks run in order, and each failure shows a long toast and returns: storage
        // mounted, a playlist present, a valid index, a track that is not a live stream, and, for
        // ringtones only, a phone radio.
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        // make sure that we have a playlist
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // get the specific item that user had selected from context menu
        AudioItem item = null;
        if (playlist.isValidIndex(itemID)) {
            item = playlist.getItem(itemID);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && soundType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService does the work, given the item, the playlist folder and the sound
        // type. Its outcome is broadcast to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev137436.app300438.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev137436.app300438.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev137436.app300438.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only or removed storage returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static String analyticsEventName() {
        // Lower-cases the prefix, giving radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts playing the given track of the playlist
     * @param position track index to play
     */
    private void playTrack(int position) {
        // The current index is set before the adapter lookup. So the playlist's selection moves
        // even when the adapter has no item at that position and nothing plays.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
        AudioItem track = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (track == null) {
            return;
        }

        // Nothing starts without a service reference. The playlist is handed over, then a play
        // intent carrying the index is sent. Because the service is started and not only bound, it
        // is not destroyed when onStop unbinds it.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio41787.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing titleView makes syncPlayerState fetch the now-playing text again, since it
            // only sets the title when the view reference is null.
            titleView = null;

            // If the connection was dropped, the service is bound again with the same intent;
            // otherwise the controls are resynced at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlayerState();
            }
        }
    }

    /**
     * Syncs the title, elapsed time and play/pause buttons with the audio service, if it plays our playlist.
     * Called from onStart, when the service connects and after a playlist has been loaded.
     */
    private void syncPlayerState() {
        // Does nothing unless the service plays this playlist. A position of -1 shows 0:00. While
        // playing, progressUpdater is scheduled one second ahead and then keeps itself going.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // The title is rewritten only when titleView is null, which onStop and playTrack
                // arrange by clearing it.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Updates the seekbar and elapsed time from the audio service once a second while playing
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Each run reads the position and updates the views. It reposts itself after 1000 ms
            // only while the service is playing, so the loop ends on its own after a pause or
            // stop. It is posted on seekBar when that exists, otherwise on timeView.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Updates the Play and Pause buttons based on current playing status
     * @param isPlaying user started playing
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playing is reported and the list being played is this one; in
        // every other case play shows. When both views exist, exactly one of the two is visible.
        boolean isThisPlaying = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isThisPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isThisPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the color scheme to the music controls.
     * @param color color to use for in-panel text, or -1 to take it from the toolbar theme
     */
    private void applyToolbarTheme(int color) {
        // With -1 the text color comes from the toolbar_theme attribute, and stays at its previous
        // value if the theme has none. tintColor is then derived from that theme and themeColor.
        if (color == -1) {
            int colorResid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (colorResid != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorResid));
            }
        } else {
            themeColor = color;
        }

        tintColor = themeColor;
        int colorResid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (colorResid != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, colorResid), themeColor);
        }

        // SRC_IN paints every opaque pixel of each icon in themeColor, keeping the icon's shape.
        // The title and time text take the same color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the "Listening to" text for a track: title with artist, album and year, plus its URL if shareable
     * @return the "Listening to" string for the track
     */
    private String getListeningLabel(AudioItem item) {
        // An empty result becomes an empty string rather than a label, so callers can substitute
        // the app name.
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                trackInfo = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                String info = "";
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Non-empty artist, album and year are joined with commas inside brackets after
                // the title. Example: title Song, artist Band, no album and year 1999 gives Song
                // (Band, 1999); with only an album it gives Song (Album).
                if (hasArtist || hasAlbum || hasYear) {
                    info = trackInfo + " (";
                    if (hasArtist) {
                        info = info + artist;
                        if (hasAlbum) {
                            info = info + ", " + album;
                        }
                        if (hasYear) {
                            info = info + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            info = info + album;
                            if (hasYear) {
                                info = info + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                info = info + year;
                            }
                        }
                    }
                    info = info + ")";
                    trackInfo = info;
                }

                // Remote tracks add their URI after a space, so the shared text carries a link.
                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo = trackInfo + " ";
                    }
                    trackInfo = trackInfo + item.uri;
                }
            } else {
                // Without a title the URI alone is used, for remote and local tracks alike.
                String trackFile = item.uri;
                if (trackFile != null && trackFile.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }

        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
    }

    /**
     * Fills the track info fields from the track and its server info, then shows the Track Info Dialog
     * @param item the track to get info from
     * @param serverInfo the info about Shoutcast server that the track comes from, or null
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo serverInfo) {
        // The loader and pending item are cleared first. After this, onSaveInstanceState no longer
        // saves a retrieval in progress and onDestroy has nothing to cancel.
        trackInfoLoader = null;
        pendingItem = null;

        // The dialog work is posted to the handler, which was created on the UI thread with the
        // activity. So it runs there, whatever thread the loader callback used.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the progress dialog entirely, so the next showDialog(3)
                    // builds a fresh one.
                    removeDialog(3);

                    String shoutcast = "";
                    // An info object that is the same reference as ShoutcastInfo.empty() counts as
                    // no server info. With real info, a reported song title is appended after a
                    // blank line, and lines for status, listeners, peak, maximum and bitrate are
                    // built. A status of 0 reads as offline.
                    if (serverInfo != null && serverInfo != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (serverInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + serverInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast = ((serverInfo.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + newline + getString(R.string.metadata_current_listeners, serverInfo.currentListeners, serverInfo.uniqueListeners)
                                + newline + getString(R.string.metadata_peak_listeners, serverInfo.peakListeners)
                                + newline + getString(R.string.metadata_max_listeners, serverInfo.maxListeners)
                                + newline + getString(R.string.metadata_bitrate, serverInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    // The scroll position starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog(2), because onPrepareDialog fills the
                    // fields only while it is true.
                    trackInfoShowing = true;
                    showDialog(2);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; null gives false.
     */
    private boolean isDifferentFromLastBad(String html) {
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks that a cached file exists for the given cache file name
     */
    private boolean isCachedFileAvailable(String fileName) {
        // The file must exist at the path the cache service gives for it. No bound service, or a
        // null or empty name, gives false.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio41787_activity_title);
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
        // Delegates to the shared static ParentChecker with a fixed key.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Lets user play selected track
     * @param position track to play
     */
    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds track info, ringtone, notification, alarm and share items to the context menu
     * @param menu the context menu to add onto
     * @param position the playlist index of the track user selected
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each item's group id selects the action, and its item id carries the playlist position;
        // onContextItemSelected reads both back. An invalid position adds no items, and the track
        // info item appears only for a non-null track. The ringtone item also requires a phone
        // radio.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // ringtone, notification, alarm if we should allow them
                if (ringtoneAllowed && hasTelephony()) {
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
    }

    /**
     * This method responds to menu selections on the long-press context menu
     * @param item the selected menu item
     * @return true if handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // get the item they had selected when context menu was invoked, or do nothing if invalid selection
        final int id = item.getItemId();
        // An item id of -1 carries no position and goes to the superclass. For the groups added in
        // onCreateTrackContextMenu, the id is the playlist index chosen when the menu was built.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Track info: the item is kept in pendingItem and the progress dialog is shown.
            // onPrepareDialog then starts retrieval from pendingItem.
            case 6: {
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(id);
                    if (clickedItem != null) {
                        pendingItem = clickedItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Sound items need write-settings access first. Without it, the system settings screen
            // is requested, and onActivityResult resumes with the stored choice.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applySoundChoice(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applySoundChoice(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applySoundChoice(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            }
            // Shares a plain-text label for the track. When the track yields no label, the app
            // name is used instead.
            case 4: {
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(id);
                        if (clickedItem != null) {
                            String label = getListeningLabel(clickedItem);
                            if (label.length() == 0) {
                                String appName = AppNames.getName(this, accentColor);
                                label = getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, label);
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
            }
            // Both groups play the chosen track.
            case 14:
            case 15: {
                playTrack(id);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only on the current track of this playlist while the service is
            // playing it.
            case 16: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Resets the track's cached progress to 0, and stops playback too if it is the current
            // track of our playing list. The list redraws only when something changed. Without a
            // cache service, a track that is not current changes nothing.
            case 18: {
                boolean needNotify = false;
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlaying && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(id), 0);
                        }
                        needNotify = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(id), 0);
                            needNotify = true;
                        }
                    }

                    if (needNotify) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                }
                break;
            }
            // Queues a download for downloadable, non-live tracks. This goes directly through the
            // bound cache service, or starts the service with a DOWNLOAD intent that asks for no
            // autoplay.
            case 12: {
                if (playlist != null) {
                    AudioItem clicked = playlist.getItem(id);
                    if (clicked != null && clicked.isDownloadable() && !clicked.trackType.isLiveStream()) {
                        Intent intent;
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", clicked.uri);
                            intent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(clicked.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem clicked = playlist.getItem(id);
                    if (clicked != null) {
                        cacheService.cancelDownload(clicked.uri);
                    }
                }
                break;
            }
            // Download then play: the cache service receives a PendingIntent that starts playback
            // of this track.
            case 11: {
                if (playlist != null) {
                    AudioItem clicked = playlist.getItem(id);
                    if (clicked != null) {
                        if (clicked.isDownloadable() && !clicked.trackType.isLiveStream()) {
                            // the cache service fires this PendingIntent to play the track once it is downloaded
                            int notificationId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = clicked.title;
                            Intent playIntent = new Intent("com.mivorio.dev137436.app300438.audio.action.PLAY", null,
                                    this, AudioService.class);
                            // The play intent names the track index, player type 3, the playlist
                            // id and the manager's action prefix, plus the title when there is
                            // one.
                            playIntent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            String playlistPrefix = Radio41787_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_MANAGER_PREFIX", playlistPrefix);

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev137436.app300438.extra.TITLE", trackTitle);
                            }

                            // add a load intent, since the playlist may need loading when the track is autoplayed
                            Intent loadIntent = Radio41787_PlaylistManager.createLoadIntent(this, "Radio41787_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            int flags = 0;
                            // Each PendingIntent gets a fresh request code from IdGenerator. With
                            // flags 0, the system would return an existing PendingIntent for an
                            // equal intent and code, keeping its old extras.
                            PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, playIntent, flags);
                            // Without a PendingIntent nothing is downloaded, and a toast reports
                            // the failure.
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(clicked.uri, false, true, pendingIntent);
                                } else {
                                    startService(new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class)
                                            .putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", clicked.uri)
                                            .putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY", true)
                                            .putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY_INTENT", pendingIntent));
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            // Deletes the cached file through the bound service or, when not bound, by starting
            // the service with a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem clicked = playlist.getItem(id);
                    if (clicked != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", clicked.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(clicked.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Sets up the controls and the list, restores saved state and loads, expands or builds the playlist
     * @param savedInstanceState saved state to use while creating activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio41787_activity_title);

        // The music controls are inflated from radio_controls into the stub. setInflatedId(-1),
        // which is View.NO_ID, keeps the inflated root's own id. If inflation yields no view, the
        // stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop all route to this activity's onClick.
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

        // get handle to list view
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // R.id.recycler must exist in the layout, since playlistView is used directly here and in
        // the receivers. Fixed size tells RecyclerView that changes to the content never resize
        // the view itself.
        playlistView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Filled once from AppNames.getNameResId; later passed to AppNames.getName when building
        // share text.
        if (accentColor == -1) {
            accentColor = AppNames.getNameResId(this);
        }

        boolean getFlag;
        // After recreation, the track info state is restored. getFlag becomes true when the dialog
        // was showing or a retrieval was pending, which makes the load below pass a maximum age of
        // 0.
        if (savedInstanceState != null) {
            getFlag = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = getFlag;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                getFlag = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status text goes straight back into the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            getFlag = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on fresh creation, so a rotation does not restart
            // playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayFirst starts false here, so on this path only AutoPlayTrack can trigger
        // autoplay.
        autoPlayFirst = false;

        // When the manager is not already loading or expanding: an expandable playlist is loaded
        // from its saved JSON (at most a day old unless track info is involved) and the refresh
        // action is shown; otherwise the playlist is built directly from the resource arrays and
        // shown at once. While the manager is busy, nothing new is requested, and the playlist
        // arrives by broadcast.
        if (!Radio41787_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio41787_track_types, R.array.Radio41787_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (trackInfoShowing || getFlag) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                String filePrefix = "Radio41787/radio_playlist_7";
                builder.path = filePrefix;

                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this,
                        R.array.Radio41787_track_files, R.array.Radio41787_track_titles, R.array.Radio41787_track_descriptions, R.array.Radio41787_track_types);
                tracksBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                tracksBuilder.order = getPlaylistOrder();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();

                playlist = tracksBuilder.build();

                updatePlaylistView();
            }
        } else {
            // Expandability is recomputed only on fresh creation; after recreation the saved flags
            // stand. An expansion already running shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio41787_track_types, R.array.Radio41787_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio41787_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is cached in displayRotation.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 takes the control colors from the toolbar theme; onToolbarSwatchReady may
        // apply other colors later.
        applyToolbarTheme(-1);
    }

    /**
     * Inflates the options menu, showing the share and refresh items if enabled
     * @param menu the options menu
     * @return result of the superclass
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is always shown in the bar when showShareAction is set, and removed
        // otherwise. The refresh item is kept only while needRefresh is set, and is remembered for
        // the spinner. A spinner requested before the menu existed starts now.
        boolean priorResult = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, priorResult);

        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same content layout used in onCreate.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called when a top-level menu item is selected
     * @param item The MenuItem selected by the user
     * @return true if you have consumed this MenuItem event, otherwise return superclass result
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat items need a playlist and count as handled only then. Shuffle items save the
        // order but leave handled false, so the superclass sees them too.
        final int id = item.getItemId();

        boolean handled = false;
        switch (id) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.PlaylistOrder order = Playlist.PlaylistOrder.SEQUENTIAL;
                setPlaylistOrder(order, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.PlaylistOrder order = Playlist.PlaylistOrder.SHUFFLE;
                setPlaylistOrder(order, null);
                break;
            }
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Refresh saves the list position before the expansion replaces the list, so
            // updatePlaylistView can restore it.
            case R.id.refresh: {
                handled = true;
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // The share text comes from the service's now-playing text, plus the URI for remote
            // tracks; failing that, from the playlist's current track; failing that, from the app
            // name. The service's text is used whichever playlist it plays, as long as it has a
            // track.
            case R.id.share: {
                handled = true;

                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        text = getListeningLabel(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    String appName = AppNames.getName(this, accentColor);
                    text = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            }
            default:
                break;
        }
        // Unhandled items go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on return. An EXPANDED status triggers a new
        // expansion, and SAVED triggers a load of at most a day old. Other statuses leave the list
        // as it is.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio41787_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info dialog state, refresh state and status text
     * @param outState the container for saved instance data
     * @see #onCreate(Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A pending retrieval item is saved so onCreate can reopen it. The scroll offset is read
        // from the dialog's scroll view only while the dialog is showing.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // if we have a track info dialog open, set a flag so we'll show it again afterward
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        // The text fields are always saved, even when the dialog is closed.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and starts listening for app state messages
     */
    @Override
    public void onStart() {
        // The stream mode preference is read again on each start.
        super.onStart();
        playerMode = PodcastPreferences.getStreamMode(this);

        // Binding is guarded by both flags, so a start during a pending bind does not bind twice.
        // The START intent names player type 3.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev137436.app300438.audio.action.START", null, Radio41787.this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start, on the local broadcast manager, so it only
        // gets broadcasts sent within this app's process. onStop unregisters and nulls them, so
        // the next onStart registers them again.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app300438.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app300438.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app300438.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app300438.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app300438.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app300438.Radio41787.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app300438.Radio41787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app300438.Radio41787.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app300438.Radio41787.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app300438.Radio41787.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service is still referenced from before onStop, the controls are resynced at once
        // instead of waiting for the connection.
        syncPlayerState();
    }

    /**
     * Stops listening for track state changes, unbinds the audio service, and saves the playlist if needed.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Radio41787_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        // The background cache sync is cancelled; its loops check isCancelled between tracks.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still in progress, and since serviceBinding stays true
        // after connecting, it covers a completed bind too. Both flags are reset together.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are cleared so they are looked up again. A null titleView also lets
        // syncPlayerState rewrite the title on the next start.
        titleView = null;
        seekBar = null;

        // The spinner stops and progressWhenReady is cleared, so a menu created later shows no
        // progress even if an expansion is still running.
        stopRefreshSpinner();
    }

    /**
     * Show the progress indicator
     */
    private void startRefreshSpinner() {
        // If the refresh item exists, its action view is expanded now. Otherwise progressWhenReady
        // defers the spinner to onCreateOptionsMenu, and the flag is also saved across recreation.
        boolean showLater;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showLater = false;
        } else {
            showLater = true;
        }
        progressWhenReady = showLater;
    }

    /**
     * Hide the progress indicator
     */
    private void stopRefreshSpinner() {
        // Also clears the deferred flag, so a menu created later does not start a spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Saves the list position
     */
    @Override
    public void onPause() {
        // The position is saved on every pause so restoreListPosition can bring the list back to
        // the same row.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Flags that the activity instance is being retained for a configuration change
     * @return result of the superclass
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set only while the instance is retained across a configuration change; onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // Any running track info loader is cancelled with interruption allowed, and the service
        // reference is dropped.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Handles clicks on the music controls; views with no matching case are ignored.
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play: {
                // Play hands this playlist to the service and starts its current index, or index 0
                // when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.prev: {
                // Previous and next go to the service when it plays this playlist. Otherwise only
                // the local selection moves and the list redraws.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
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
                break;
            }
            case R.id.next: {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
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
                break;
            }
            case R.id.indicator_shuffle: {
                // Shuffle toggles from getPlaylistOrder, so the saved preference decides the
                // current state. The new order is saved and announced in a toast.
                Playlist.PlaylistOrder order = getPlaylistOrder();
                if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
                    order = Playlist.PlaylistOrder.SHUFFLE;
                    String text = getString(R.string.audio_shuffle_is_on);
                    setPlaylistOrder(order, text);
                } else {
                    order = Playlist.PlaylistOrder.SEQUENTIAL;
                    String text = getString(R.string.audio_shuffle_is_off);
                    setPlaylistOrder(order, text);
                }
                break;
            }
            case R.id.indicator_repeat: {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each
                // time; no playlist counts as OFF. Example: OFF becomes ONE_TRACK with the
                // repeating_current_song message.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
        }
    }

    @Override
    protected void setContentView() {
        // Gives the superclass the activity's content layout.
        super.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Applies the toolbar swatch colors to the music controls
     * @param swatchColor background color for the music controls, or -1 to leave it
     * @param textColor color for the control icons and text
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls' background unchanged. The text color, which may also
        // be -1, is passed to applyToolbarTheme, where -1 means the theme color.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen started by requestWriteSettingsPermission.
        // If access was granted and a choice is pending, applySoundChoice resumes it, and may
        // still ask for the storage permission. Otherwise the choice is dropped.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingPermissionType != -1) {
                        applySoundChoice(pendingPermissionCode, pendingPermissionType);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingPermissionType = -1;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the choice, then uses a dialog to ask whether to open the system write-settings page.
     * The answer comes back to onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(final int permissionCode, final int itemID) {
        pendingPermissionCode = permissionCode;
        pendingPermissionType = itemID;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app's own package.
                        requestIntent.setData(Uri.parse("package:com.mivorio.dev137436.app300438"));
                        startActivityForResult(requestIntent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionCode = -1;
                        pendingPermissionType = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionType = -1;
            }
        };
        showDecisionDialog(message, listener, cancelListener);
    }

    private boolean hasTelephony() {
        // Assumes a phone unless the TelephonyManager reports PHONE_TYPE_NONE; a missing manager
        // counts as having a phone.
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }

        return hasPhone;
    }

    private boolean canWriteSettings() {
        // starting with Marshmallow, writing system settings needs the user's permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the menu codes from applySoundChoice, and they map to sound
        // types 1, 2 and 4. The track index comes from pendingPermissionType. Denied or empty
        // results do nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundTo(pendingPermissionType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundTo(pendingPermissionType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundTo(pendingPermissionType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending fields are cleared after every result, including codes passed on to the
        // superclass.
        pendingPermissionCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * Creates the track info dialog and the progress dialog used while track info is being retrieved.
     * @param dialogID ID of dialog to create
     * @return the dialog to display, or default if not the ID we know
     */
    @Override
    protected Dialog onCreateDialog(int dialogID) {
        // Dialog 2 is the track info dialog and dialog 3 the progress dialog shown while info is
        // fetched; other ids go to the superclass.
        Dialog dialog;
        switch (dialogID) {
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear trackInfoShowing, so the dialog is not restored after a
                // rotation.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        trackInfoShowing = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                };
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(cancelListener);
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the loader, forgets the item and removes
                // the dialog so it is rebuilt next time. When no loader is running, nothing is
                // cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface trackInfoDialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(dialogID);
                break;
            }
        }

        return dialog;
    }

    /**
     * Sets up the text for the track info dialog, or starts retrieving the track info for the progress dialog
     * @param dialogID ID of the dialog
     * @param dialog the dialog
     */
    @Override
    protected void onPrepareDialog(int dialogID, Dialog dialog) {
        super.onPrepareDialog(dialogID, dialog);

        switch (dialogID) {
            case 2: {
                // Fills the dialog each time it is shown, but only while trackInfoShowing is set.
                // A missing title shows track_has_no_title.
                if (trackInfoShowing && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                    }

                    // Each section (artist, album, year, server stats and description) shows its
                    // heading, divider line and text only when its text is non-empty, and hides
                    // all three otherwise.
                    View heading = trackInfoView.findViewById(R.id.artist_heading), line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (hasArtist) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (hasAlbum) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (hasYear) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (hasShoutcast) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if (hasDescription) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // restore the scroll position once the view has been laid out
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Starts retrieval for pendingItem according to track type. Live streams fetch
                // server info; asset and file tracks read their info through
                // TrackInfoCallbackImpl.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // A live stream URI equal to lastBadHtml skips the request and shows the
                        // dialog with empty server info.
                        if (isDifferentFromLastBad(item.uri)) {
                            Downloader task = new Downloader(new Downloader.DownloadListener() {
                                @Override
                                public void onDownloaded(ShoutcastInfo serverInfo) {
                                    showTrackInfo(item, serverInfo);
                                }
                            });
                            // The task is stored so a cancel or onDestroy can stop it.
                            trackInfoLoader = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        TrackInfoCallback listener = new TrackInfoCallbackImpl(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask loader = new AssetInfoTask(listener);
                            trackInfoLoader = loader;

                            // asset tracks are opened from the playlist's folder, if any
                            try {
                                // The asset path is the URI under the playlist folder when that
                                // folder is non-empty. Example: folder radio and URI a.mp3 open
                                // radio/a.mp3, while a null or empty folder opens a.mp3.
                                String fileRef = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null) {
                                    if (!"".equals(folder)) {
                                        fileRef = folder + "/" + fileRef;
                                    }
                                }

                                AssetFileDescriptor fd = getAssets().openFd(fileRef);
                                loader.execute(fd);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the loader is dropped and the
                                // info dialog is shown without server info. This is posted, so it
                                // runs after the current prepare call returns.
                                e.printStackTrace();
                                trackInfoLoader = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            final FileInfoTask task = new FileInfoTask(listener);
                            trackInfoLoader = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, as after a cancel, the progress dialog is removed.
                    // Posting defers the removal until showDialog has finished with it.
                    if (handler != null) {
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
            default: {
                break;
            }
        }
    }

    /**
     * Syncs the cache state of the playlist tracks with the cached files and the player state
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set to the owning activity before execute. doInBackground reads that activity's
         * playlist and services from a background thread.
         */
        Radio41787 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The result is true when any cache record changed, which makes onPostExecute redraw
            // the list. Without a playlist or cache service the result is false.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both settings feed the checks below. A downloaded flag is kept only if caching
                // is enabled and the file exists, and queued tracks start downloading only when
                // auto download is enabled.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean online = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is the empty item. The
                    // isCurrent checks below are combined with playingThis, so they only act on
                    // our list.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.cacheService.isInCache(url)) {
                                CacheItem cached = activity.cacheService.getItem(url);
                                // Reconciles the downloaded flag with the disk. A flagged item
                                // whose file is missing, or whose caching is off, loses the flag.
                                // An unflagged item in DOWNLOADED state gains the flag if its file
                                // exists, or falls back to NONE.
                                if (cached.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cached.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cached.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cached.state;
                                // Queued items start downloading when auto download is on and the
                                // track is downloadable and not live. Items still marked PLAYING
                                // or STREAMING that are not our current track become STOPPED.
                                if (online && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.trackType.isLiveStream()) {
                                        activity.cacheService.downloadFile(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of our playing list takes STREAMING, PLAYING or
                            // PAUSED from the service. If the service is neither playing nor
                            // paused, the record is left alone.
                            if (playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the downloaded-flag reconciliation runs, and
                    // playback states are not touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.cacheService.isInCache(url)) {
                                CacheItem cached = activity.cacheService.getItem(url);
                                if (cached.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cached.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cached.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The redraw is skipped if the task was cancelled, nothing changed, or the list view
            // is gone.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
