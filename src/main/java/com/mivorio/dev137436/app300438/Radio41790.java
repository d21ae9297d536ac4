/*
 * Shows a list of audio tracks for one radio screen. It plays them through a bound AudioService
 * and keeps the list, the control bar and a track info dialog in step with what that service
 * reports. The playlist is either built at once from resource arrays or loaded and expanded by
 * Radio41790_PlaylistManager; those results arrive as local broadcasts that replace the playlist
 * field, carry the service's position over and rebuild the adapter. Buttons, the options menu and
 * per-track context menu actions become intents for the audio, cache, ringtone and playlist
 * services, and the ringtone actions first pass through write-settings and storage permission
 * steps that park their request in two pending fields. The service is bound and the receivers
 * registered in onStart and released in onStop, so every callback that reads audioService must
 * allow for null.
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

/**
 * The adapter reports taps and context menu requests back through the two listener interfaces,
 * always by track index into the current playlist. View clicks from the control bar come in
 * through onClick.
 */
public class Radio41790 extends MivorioActivity implements View.OnClickListener
        , AudioListAdapter.OnTrackClickListener
        , AudioListAdapter.OnTrackContextListener {

    private static boolean enabled = true;

    /**
     * Static, so one checker is shared by every instance of this activity. It is only consulted by
     * isParentReachable with the "material" key.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText" and restored in onCreate. The receivers compare it with the no_track
     * string to decide whether a stopped player should blank the title.
     */
    private String statusText;

    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView trackTitleView, currentTimeView;
    private ImageButton playButton, pauseButton, stopButton;
    private int toolbarColor;

    private Playlist playlist;
    /**
     * Track index to start once both the playlist and the service are available, or -1 for none.
     * It is read from the launching intent only on a fresh start, and it is consumed by whichever
     * of onServiceConnected or setupAdapter first sees both pieces.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no explicit autoPlayTrack is set, track 0 is started by the same two paths.
     * onCreate resets it to false, and each path clears it after use.
     */
    private boolean needsAutoPlay;

    /**
     * The track info dialog reads its text from these fields in onPrepareDialog, so the fields
     * must be filled before showDialog(2). They are written to the instance state bundle so a
     * recreated activity can show the same text and scroll position again.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;

    private MenuItem refreshItem;
    /**
     * Set when a refresh spinner is asked for before the options menu exists. onCreateOptionsMenu
     * replays the request once refreshItem is found.
     */
    private boolean progressRequested;
    /**
     * Whether the options menu keeps its refresh item. It is true for expandable playlists and is
     * saved across recreation.
     */
    private boolean needRefresh;

    private StreamMode streamMode = StreamMode.STREAM;
    private AudioService audioService;
    /**
     * serviceBinding marks a bindService call in flight and serviceBound marks a live connection.
     * onStart binds only when both are false, and onStop unbinds when either is true, so one bind
     * is matched by one unbind.
     */
    private boolean serviceBinding = false, serviceBound = false;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes out of the binder's serviceRef, and the code after this line tests
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;
            updateNowPlayingUi();

            // If the service is already paused on this playlist when the connection arrives, the
            // time text starts blinking at once, as it would after a Paused broadcast.
            if ((audioService != null) && isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // Reconciles the two playlists. If the service holds a non-empty playlist equal to
            // ours, its instance is adopted so both sides share one current index and state. If
            // the service holds nothing or an empty list, ours is handed to it. A different
            // non-empty service playlist is left alone here.
            if ((playlist != null) && (audioService != null)) {
                Playlist previousPlaylist = audioService.getPlaylist();
                if ((previousPlaylist != null) && (previousPlaylist.size() != 0)) {
                    if (playlist.isSameAs(previousPlaylist)) {
                        // Replacing the field with the service's object matters because later
                        // index changes made by the service are then visible here without copying.
                        playlist = previousPlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(previousPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Pending autoplay is resolved here when the playlist was ready before the
                // connection. Both flags are cleared so setupAdapter does not start a second play.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Background reconciliation task. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // On connection the cache service is told which cache data file is current and is then
            // asked to load this activity's own cache file, in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");

            cacheService.requestLoad("Radio41790_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The listener is dropped along with the binding because it belongs to the lost
            // connection.
            cacheListener = null;
        }
    };
    private boolean cacheBound;
    private AudioCacheController cacheListener;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Ringtone request parked while a permission step is in progress. The value is 1, 2 or 3 for
     * ringtone, notification or alarm, matching the context menu groups and permission request
     * codes, and -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the track index passed to checkPermissionAndSet or
     * requestWriteSettingsPermission, not a RingtoneManager type. It is -1 when nothing is
     * pending.
     */
    private int pendingRingtoneType = -1;

    /** This is set to true if selecting ringtone is supported */
    private boolean ringtoneAllowed = false;

    /** This is set to true if selecting notification sound is supported */
    private boolean notificationAllowed = false;

    /** This is set to true if selecting alarm sound is supported */
    private boolean alarmAllowed = false;

    /** This is set to true if sharing is supported */
    private boolean shareAllowed = false;

    /** This is set to true if the share button can be visible */
    private boolean shareVisible = false;

    /** This is true if the blinking text causes the text to be currently visible */
    private boolean textBlinkVisible = false;

    /**
     * Resource id of the app name, resolved lazily in onCreate. It is used as the fallback subject
     * of shared text.
     */
    int appNameId = -1;

    /**
     * One Toast is created and then reused, so a new message replaces the one on screen instead of
     * stacking another.
     */
    private Toast toast = null;

    /**
     * Starts at a fixed default until applyThemeColor computes one from the theme or the toolbar
     * swatch. tintColor starts equal to it.
     */
    private int currentColor = -536870913;
    private int tintColor = currentColor;

    /**
     * Item whose details are being fetched for the track info dialog, and the task doing the
     * fetch. Both are cleared when the info is shown, when the progress dialog is cancelled, and
     * in onDestroy. pendingItem also survives recreation under "GettingTrackInfo".
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;

    /**
     * URL that isNewHtml treats as already tried. It is volatile so that a write made on another
     * thread is seen by the UI thread, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * retainingConfig becomes true in onRetainCustomNonConfigurationInstance and stays so until
     * the next onPause resets it.
     */
    private boolean playlistExpandable, retainingConfig;

    /**
     * A Handler made with no arguments attaches to the looper of the thread building the activity,
     * so runnables posted here run on the UI thread even when posted from task callbacks.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * Each tick flips textBlinkVisible after applying it, so the time text is shown on one tick
     * and hidden on the next. stop() callers restore VISIBLE themselves because the last tick may
     * have hidden it.
     */
    private BlinkHandler blinkHelper = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkVisible? View.VISIBLE : View.INVISIBLE);
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second for the playback position and shows it on the seek bar, if
     * present, and in the time text. A position of -1 shows "0:00". The loop is self-sustaining
     * only while the service reports playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Reposting only while playing is what ends the loop on pause or stop.
                        // updateNowPlayingUi starts it again on the next Playing state.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for the specified item.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Worked example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
        // A title with no details stays "Song". An item without a title falls back to its URI. A
        // null item gives "".
        String text = "";
        // A null item leaves text empty, and the empty result below then becomes "" without going
        // through the listening_to format.
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Details go in parentheses, in the order artist, album, year, each joined by ",
                // ". For example, album "B" and year "2001" with no artist give "Song (B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }

                // Remote items append their URI after a space, so a shared message names both the
                // song and where it streams from. Local items keep just the title.
                if (item.isRemote()) {
                    text = ((title.length() > 0) ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        // Non-empty text is wrapped in the listening_to string. For example, "Song (A, 1999)"
        // becomes the formatted sentence with that text inserted. Callers test for "" to fall back
        // to the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Last step before setting a sound. requestCode 1, 2 or 3 selects ringtone, notification or
     * alarm, and trackIndex selects the playlist item. With storage write permission granted, it
     * sets the sound at once and clears the pending pair. Otherwise it parks the pair and asks for
     * the permission, showing a rationale dialog first when the system says one is due. The answer
     * arrives in onRequestPermissionsResult.
     */
    private void checkPermissionAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending field is read here rather than the parameter
                                        // because this click runs later. By then the field is the
                                        // only record of the request, and it is what
                                        // onRequestPermissionsResult will switch on.
                                        ActivityCompat.requestPermissions(Radio41790.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining the rationale abandons the request, so nothing
                                        // is left pending for a later permission result.
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
                return;
            }

            // Requests the permission directly, with no rationale, using the request code itself
            // so onRequestPermissionsResult can map it back to a ringtone type.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * which PlaylistManagerReceiver handles by adopting the playlist or starting an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev137436.app300438.Radio41790.PlaylistManager.action.LOAD",
                null, this, Radio41790_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", "Radio41790_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Entry point for the info callbacks once details are ready. The pending fields are cleared at
     * once, and the dialog work is posted to the UI-thread handler: dismiss the progress dialog
     * (3), fill the fields, reset the scroll, mark the dialog as showing, then open the info
     * dialog (2), whose views onPrepareDialog fills from those fields.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the order to the local playlist and to the service's playlist, which may be the same
     * object. It then stores the name under PLAYLIST_MODE so getPlaylistMode and later loads pick
     * it up. Callers from the options menu pass null to skip the toast.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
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

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored as the enum name, and getPlaylistMode turns it back with valueOf.
                // Renaming a PlaylistOrder constant would therefore make the stored value fail to
                // parse.
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and the local playlist and stores it under REPEAT_MODE,
     * where onClick reads it when no playlist mode is set. A playlist delivered by
     * PlaylistManagerReceiver is given OFF regardless of this stored value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAudioPreferences();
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

    /**
     * Fills in the track info fields for the specified item and stream metadata.
     */
    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo info) {
        String shoutcastText;
        // The empty check compares by reference, so only the exact ShoutcastInfo.empty() instance
        // counts as no metadata. A metadata object with all fields blank still builds the
        // statistics text.
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String separator = System.getProperty("line.separator");
            // With a current song, the title becomes the item title, a blank line, then the song.
            // For example, "Radio" and "Tune" give "Radio", two line separators, then "Tune".
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + separator + separator + info.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            // One statistics line each for online status (status other than 0 means online),
            // current and unique listeners, peak, maximum and bitrate, joined by the platform line
            // separator.
            shoutcastText = new StringBuilder()
                    .append(getString((info.status != 0) ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // sections for any item shown through this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons, and the caller's switch on which tells OK from
        // Cancel. Dismissing by back or outside touch goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when playing and the service is on this playlist;
        // otherwise play is shown. Exactly one of the two is visible once both views are found.
        boolean showPause = playing && isPlayingThisPlaylist();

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

    /**
     * False without a bound cache service or with a blank name. Otherwise it asks the service for
     * the full path and checks that the file exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URL except the one recorded in lastBadHtml. A null URL gives false,
     * which sends live streams straight to empty metadata in onPrepareDialog.
     */
    private boolean isNewHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * First step when the app may not change system settings. It parks the request and, on OK,
     * opens the system screen for managing write settings for this package, with request code 50.
     * onActivityResult picks the chain up from there; Cancel or dismiss clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app300438"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Carries the playback position and state of the service's playlist over to the loaded playlist.
     */
    private void restorePlaylistState(Playlist loadedPlaylist) {
        // Nothing happens without a bound service or a loaded playlist. If the service had no
        // playlist, the loaded one is simply handed over.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // Static preparation step run before the playlist comparisons below.
                Playlist.prepare();
                // When the service's playlist matches the current field, index recovery is skipped
                // and only the playback state is copied. When it is a different playlist
                // altogether, the method returns without touching the service.
                if (!oldPlaylist.matches((Object) playlist)) {
                    if (!oldPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    // Keeps the old index when it still points at the item the service is playing.
                    // Otherwise it looks that item up in the loaded list, first as an item and
                    // then by URI. For example, old index 2 with the playing item now at position
                    // 5 gives 5; an item found by neither search gives -1, which the validity
                    // check then ignores.
                    int oldPosition = oldPlaylist.getCurrentIndex();
                    if ((oldPosition == -1) ||
                            !AudioItem.areSame(oldPlaylist.getItem(oldPosition), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            oldPosition = loadedPlaylist.indexOf(item);
                            if (oldPosition == -1) {
                                oldPosition = loadedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            oldPosition = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(oldPosition)) {
                        loadedPlaylist.setCurrentIndex(oldPosition);
                    }
                }

                // The loaded playlist takes the service's current state, so the list shows playing
                // or paused correctly before any broadcast arrives.
                loadedPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Blank messages are ignored. The single Toast is made lazily with empty text and then given
     * each message in turn.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means "take the toolbar theme's text color", which keeps the default if the
     * theme attribute is unset. Any other value is used as given. onCreate passes -1, and
     * onToolbarSwatchReady passes the dark swatch, which may also be -1. The result tints the
     * play, pause and stop icons and colors the title and time text.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                currentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            currentColor = color;
        }

        tintColor = currentColor;
        // The tint is worked out from the themed context and the chosen color and stored in
        // tintColor. It stays equal to currentColor when the theme attribute is missing.
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), currentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(currentColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(currentColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Guards run in order, each ending with a long toast: external storage must be mounted, a
     * playlist must exist, the index must be valid, the item must not be a live stream, and a
     * ringtone needs a device with telephony. When all pass, SetRingtoneService receives the item,
     * the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // isPhone also answers true when no TelephonyManager is available, so only a
                    // device reporting PHONE_TYPE_NONE is refused a ringtone.
                    if (!isPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev137436.app300438.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev137436.app300438.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev137436.app300438.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up lazily and cached. onStop never clears this one, unlike
     * trackTitleView.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The index is set on the local playlist even when the service is absent, so the list can show
     * the selection. Playback needs both an adapter item at that index and a service. The playlist
     * is handed over, then a play intent with TRACK_INDEX goes through startService, so the
     * service is started as well as bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes the next updateNowPlayingUi write the service's
            // now-playing text, because that method only sets the title when this view is null.
            trackTitleView = null;

            // Without a live connection, the play intent is also used to bind, and the connection
            // callback then refreshes the UI in place of the call below.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateNowPlayingUi();
        }
    }

    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Returns a localized string describing the specified ringtone type.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types used by setRingtone are accepted. Any other value
        // throws IllegalArgumentException rather than producing a blank label.
        int resId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(ringtoneType));
        }

        return getString(resId);
    }

    /**
     * Asks the playlist manager to expand the playlist in the background. A bare expander with
     * this path, order, repeat OFF and an id of this class name becomes the manager's current
     * playlist, and the intent carries the resource array ids, the JSON file name and a request to
     * save when done. The spinner shown here is hidden on PLAYLIST_EXPANDED or on ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app300438.Radio41790.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio41790_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio41790/radio_playlist_10";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        // The order comes from the saved preference first, so a shuffle choice survives a refresh.
        expander.order = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio41790_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio41790_track_files);
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio41790_track_titles);
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio41790_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio41790_track_types);
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", "Radio41790_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Does nothing before onCreate has found the recycler. The adapter is created once and
     * afterwards only given the new playlist, so the list keeps its view state. The saved scroll
     * position is then reapplied.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio41790));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Autoplay starts only when the service is stopped, or paused on a different playlist. For
        // example, a service paused on this same playlist keeps its place instead of jumping to
        // autoPlayTrack. Either way the pending request is cleared.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!needsAutoPlay) {
                    // With no pending autoplay there is nothing to consume, so the flags are left
                    // as they are.
                    return;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            needsAutoPlay = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Mode settings live in this named preference file, separate from getPreferences, which
        // holds this activity's list position.
        return getSharedPreferences("com.mivorio.dev137436.app300438.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence is the saved PLAYLIST_MODE, then the local playlist's order, then the service's
     * order, and SEQUENTIAL when none is available. A saved name that is no longer a PlaylistOrder
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        Playlist.PlaylistOrder order = null;
        SharedPreferences preferences = getAudioPreferences();
        String savedOrder = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedOrder != null) {
            order = Playlist.PlaylistOrder.valueOf(savedOrder);
        }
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

    private void restoreListPosition() {
        // getPreferences is private to this activity class. A missing listIndex scrolls to the top
        // (0).
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Runs on pause and before a refresh. It stores the first fully visible row as listIndex, with
     * -1 (no fully visible row) stored as 0, plus the playlist's state name and current index when
     * a playlist exists, committed synchronously.
     */
    private void savePlaybackState() {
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

    private boolean isPlayingThisPlaylist() {
        // False before the service is bound or the playlist is loaded. Most UI updates from the
        // service are gated on this, so a service playing another screen's playlist leaves this
        // screen untouched.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Write-settings permission exists only from API 23. Older devices always answer true,
        // which skips the system settings step.
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * expandActionView on the refresh item shows the progress action. Before the menu exists the
     * request is only recorded, and onCreateOptionsMenu calls back in here once refreshItem is
     * set.
     */
    private void showRefreshAction() {
        boolean requested;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            requested = false;
        } else {
            // Show the progress once the menu item exists
            requested = true;
        }
        progressRequested = requested;
    }

    /**
     * Clears any recorded request, so a menu created later does not show the spinner again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressRequested = false;
    }

    /**
     * Does nothing unless the service is on this playlist. The title is written only when the
     * cached title view is null, which playTrack and onStop arrange. The time shows the current
     * position, or "0:00" for -1 or with no track, and the once-a-second progress loop starts when
     * the service is playing.
     */
    private void updateNowPlayingUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                setTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");

                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager's static current playlist is set before the SAVE intent so the service saves
     * this instance to the JSON file. A PLAYLIST_SAVED broadcast follows and is ignored by the
     * receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app300438.Radio41790.PlaylistManager.action.SAVE",
                null, this, Radio41790_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", "Radio41790_playlist.json");
        Radio41790_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        // A negative index means the adapter had no row to report, so the tap is ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track index and its group id is the action code, which
     * onContextItemSelected decodes. Groups 1 to 3 also serve as the permission request codes for
     * ringtone, notification and alarm. Track info is offered only when the item exists, and each
     * sound or share entry only when its flag allows it; the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhone()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio41790_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
        // Decides through the shared static checker with the "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses. If the permission is now
     * granted and a request is still parked, the chain continues to the storage permission step;
     * otherwise the parked request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    checkPermissionAndSet(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control bar and indicator clicks. Play hands the local playlist to the service and starts it
     * at the playlist's current index, or at 0 with no playlist. Pause and stop only send the
     * service's actions.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int idx = (playlist != null)? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);
                    intent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", idx);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist it moves the track itself. Otherwise only
                // the local cursor moves and the list is redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.PlaylistOrder playlistOrder = getPlaylistMode();

                // Toggles between SEQUENTIAL and SHUFFLE. Any value other than SEQUENTIAL turns
                // shuffle off.
                if (playlistOrder == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The current mode comes from the local playlist, then from the saved REPEAT_MODE,
                // then OFF. Each click advances one step: OFF to ONE_TRACK, ONE_TRACK to
                // ALL_TRACKS, ALL_TRACKS back to OFF, with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                if ((playlist != null) && (playlist.repeatMode != null)) {
                    repeatMode = playlist.repeatMode;
                } else {
                    SharedPreferences preferences = getAudioPreferences();
                    String savedMode = (preferences != null) ? preferences.getString("REPEAT_MODE", null) : null;
                    if (savedMode != null) {
                        repeatMode = Playlist.RepeatMode.valueOf(savedMode);
                    }
                }

                switch (repeatMode) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id carries the action, as set up in
        // onCreateTrackContextMenu and by the adapter's row menus. Each handled group returns
        // true; unknown groups and an id of -1 go to the superclass.
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int order = item.getGroupId();

            switch (order) {
                case 6: {
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // The item is parked for onPrepareDialog, which starts the fetch when
                            // the progress dialog (3) is shown.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 1:
                    // Ringtone
                    if (ringtoneAllowed) {
                        // Sound requests pass through two permission steps in order: permission to
                        // write system settings, then storage write permission, and only then
                        // setRingtone. When the first is missing, the system settings screen is
                        // opened and onActivityResult resumes the chain.
                        if (canWriteSettings()) {
                            checkPermissionAndSet(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;

                case 2:
                    // Notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;

                case 3:
                    // Alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                case 4:
                    // Share
                    if (shareAllowed) {
                        Intent intent = null;
                        int errorId = 0;

                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(trackIndex);
                            if (item2 != null) {
                                // Shares the same "listening to" text the track would show. An
                                // empty result falls back to the app name, so the shared text is
                                // never blank.
                                String listeningTo = buildNowPlayingText(item2);

                                // If the text is blank, use the app name
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to,
                                            AppNames.getName(this, appNameId));
                                }

                                // Send the share intent
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                errorId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorId = R.string.error_no_playlist;
                        }

                        if (intent != null) {
                            startActivity(intent);
                        } else if (errorId != 0) {
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Play or select track
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause track
                    if (audioService != null) {
                        // Pause and stop apply only when the service is on this playlist and the
                        // chosen row is its current track. Otherwise the click does nothing but
                        // still returns true.
                        if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    // Stop track
                    if (audioService != null) {
                        if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    // Restart the track from the beginning
                    if ((audioService != null) && (playlist != null)) {
                        boolean stopped = false;

                        // Restart means stop playback, if this row is the track the service is on,
                        // and reset the saved progress for its URI to 0 in the cache. A row that
                        // is not current only has its progress reset, and only when the cache
                        // service is bound. The list is redrawn only if something was reset.
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            audioService.stopPlayback();

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }

                            stopped = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);

                            stopped = true;
                        }

                        if (stopped) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 12:
                    // Download track
                    if ((playlist != null)) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        // Downloads only downloadable, non-live items. Without a bound cache
                        // service the request goes to AudioCacheService as an intent with autoplay
                        // off.
                        if ((item2 != null) && item2.isDownloadable() && !item2.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(item2.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev137436.app300438.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel download
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            // Cancelling needs the bound cache service and is silently skipped
                            // without it.
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;

                case 19:
                    // Delete downloaded track
                    if ((playlist != null)) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            if (cacheService != null) {
                                // Deletes the cached copy directly when the cache service is
                                // bound, or through a DELETE intent otherwise.
                                cacheService.deleteCachedFile(item2.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev137436.app300438.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", item2.uri);

                                startService(intent);
                            }
                        }
                    }
                    break;

                case 11:
                    // Download and play track
                    if ((playlist != null)) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if ((item2 != null) && item2.isDownloadable() && !item2.trackType.isLiveStream()) {
                            // Download and play: a PendingIntent to AudioService's PLAY action
                            // carries the track index, player type, playlist id, the manager's
                            // action prefix, the title, and a nested PendingIntent that reloads
                            // the playlist JSON. It is handed to the cache download with autoplay
                            // on. Each PendingIntent gets its own IdGenerator code so the two are
                            // not treated as one.
                            int requestCode = IdGenerator.next();

                            Intent play = new Intent(
                                    "com.mivorio.dev137436.app300438.audio.action.PLAY",
                                    null, this, AudioService.class);

                            play.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", trackIndex);
                            play.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);

                            Playlist playlistToSend = playlist;
                            if (playlistToSend != null) {
                                play.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_ID", playlistToSend.id);
                            }

                            play.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio41790_PlaylistManager.getActionPrefix());

                            String title = item2.title;
                            if ((title != null) && !title.isEmpty()) {
                                play.putExtra("com.mivorio.dev137436.app300438.extra.TITLE", title);
                            }

                            Intent load = Radio41790_PlaylistManager.createLoadIntent(this, "Radio41790_playlist.json");

                            play.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), load, 0));

                            PendingIntent pi = PendingIntent.getService(
                                    this, requestCode, play, 0);
                            // Without a PendingIntent the download is not requested at all and a
                            // toast reports that the audio service could not be started.
                            if (pi != null) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(item2.uri, false, true, pi);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev137436.app300438.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY_INTENT", pi);

                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Always returns "radio_event", the lowercased activity type with a suffix.
     */
    private static String getEventName() {
        String activityName = "Radio";
        return activityName.toLowerCase() + "_event";
    }

    /**
     * Order matters. The control bar and list are wired up before the saved state is read, the
     * saved title is applied to the inflated title view, and the playlist is built or requested
     * only after the restored flags are known, because they decide its maximum age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio41790_activity_title);

        ViewStub music_controls = (ViewStub)findViewById(R.id.music_controls);
        if (music_controls != null) {
            // Load the music control bar
            music_controls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps the id from its own root, so findViewById calls
            // for the control bar and its buttons find the inflated views.
            music_controls.setInflatedId(View.NO_ID);

            View view = music_controls.inflate();
            if (view == null) {
                music_controls.setVisibility(View.GONE);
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
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the app name id
        if (appNameId == -1) {
            appNameId = AppNames.getNameResId(this);
        }

        boolean getTrackInfo;
        // getTrackInfo is true when the dialog was open or a fetch was in progress. It forces the
        // playlist load below to ask for a maximum age of 0.
        if (savedInstanceState != null) {
            getTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = getTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                getTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            getTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start. After recreation it stays -1, so a
            // rotation does not restart a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            intent.getBooleanExtra("fromNotification", false);
        }

        needsAutoPlay = false;

        // When the manager is idle, an expandable playlist is requested from the saved JSON with a
        // one-day maximum age (24 * 60 * 60 * 1000 = 86,400,000 ms), and the receiver installs it
        // later. A non-expandable playlist is built at once from the four resource arrays and
        // shown immediately.
        if (!Radio41790_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio41790_track_types,
                            R.array.Radio41790_track_files);

            if (this.playlistExpandable) {
                needRefresh = true;

                // Load the playlist
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || getTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Create the expander
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio41790/radio_playlist_10";

                // Set the elements
                expander = expander.fromResources(this,
                        R.array.Radio41790_track_files,
                        R.array.Radio41790_track_titles,
                        R.array.Radio41790_track_descriptions,
                        R.array.Radio41790_track_types);

                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.order = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();

                playlist = expander.build();

                setupAdapter();
            }
        } else {
            // While the manager is busy no new request is sent; the pending load or expansion will
            // still broadcast its result here. On a fresh start the refresh item follows
            // expandability, and a running expansion shows the spinner.
            if (savedInstanceState == null) {
                this.playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio41790_track_types,
                                R.array.Radio41790_track_files);
                needRefresh = this.playlistExpandable;
            }

            if (Radio41790_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set the content volume stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyThemeColor(-1);
    }

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch and clears the
     * pending item. Dialog 2 is the info dialog built around trackInfoView, which is kept so
     * onPrepareDialog can fill it each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case 3:
                // Progress while getting the track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;

                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                // Track info
                LayoutInflater inflater = LayoutInflater.from(this);

                int layout = R.layout.audio_track_info;
                trackInfoView = inflater.inflate(layout, null);

                // OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops
                // recording the scroll position and a recreated activity does not consider the
                // dialog open.
                DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, close)
                        .setOnCancelListener(cancel)
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean handled = false;

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Set up share button
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh buttons
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressRequested) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, handled);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * Cancels any info fetch so its callback has nothing pending. Unbinding has already happened
     * in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Returning true stops here; false lets the superclass see the item too. The shuffle items
        // change the mode and then still go to the superclass. The repeat items are handled here
        // only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // Set the current shuffle mode
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);

                handled = false;
                break;

            case R.id.shuffle_mode_off:
                // Set the current shuffle mode
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);

                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // Set the current repeat mode
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    // Set the current repeat mode
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // Set the current repeat mode
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
                break;

            case R.id.share: {
                // Get the message and generate the intent
                String statusText = "";
                // Shared text prefers the service's now-playing text unless it is the no_track
                // placeholder, and adds the URI of a remote item. Without a track in the service
                // it uses the local playlist's current item, and with neither it names the app.
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) &&
                            !trackName.equals(this.getString(R.string.no_track))) {
                        statusText = getString(R.string.listening_to, trackName);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.isRemote()) {
                        if (statusText.length() > 0) {
                            statusText += " ";
                        }
                        statusText += item2.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem item2 = playlist.getCurrentItem();
                    statusText = buildNowPlayingText(item2);
                }

                // If the text is blank, use the app name
                if (statusText.length() == 0) {
                    statusText = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                }

                // Send the share intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(intent);
            }

            handled = true;
            break;

            case R.id.refresh:
                // Saves the scroll position before expansion so setupAdapter can restore it when
                // the expanded playlist arrives.
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            default:
                break;
        }

        if (handled) {
            return handled;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Runs on every pause, so the list position is kept even when the activity is later
        // destroyed without onStop.
        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * onPrepareDialog runs each time a managed dialog is shown, so dialog 2 is refilled and dialog
     * 3 starts a new fetch on every showDialog call.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2:
                // Each section (artist, album, year, stream statistics, description) shows its
                // heading, rule line and text together when its field is non-empty, and hides all
                // three otherwise. An empty title falls back to the track_has_no_title string.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title;
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description text
                                // has been laid out; scrolling before that has no height to scroll
                                // into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                break;
            case 3:
                AudioItem audioItem = pendingItem;

                if (audioItem != null) {
                    // Live streams fetch their URL with Downloader, unless it is the URL recorded
                    // in lastBadHtml, in which case the info is shown with empty metadata. Other
                    // items read tags from an asset or a file through the matching task. Every
                    // path ends in showTrackInfo or an error runnable, which also removes the
                    // progress dialog.
                    if (audioItem.trackType.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            Downloader.DownloadListener callback =
                                    new Radio41790DownloadListener(this, audioItem);

                            Downloader downloader = new Downloader(callback);
                            pendingTask = downloader;
                            downloader.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = audioItem;

                        TrackInfoCallback callback =
                                new Radio41790TrackInfoCallback(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            pendingTask = assetInfoTask;
                            try {
                                String path = audioItem.uri;
                                // Asset paths are relative to the playlist folder when it is set.
                                // For example, folder "music" and URI "a.mp3" give "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                // openFd throws IOException for a missing asset, which is caught
                                // below. Compressed assets fail the same way, because openFd needs
                                // an uncompressed entry.
                                AssetFileDescriptor assetDescriptor = getAssets().openFd(path);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetDescriptor});
                            } catch (IOException e) {
                                // On failure the pending pair is cleared and the info is still
                                // shown through a posted runnable, so the progress dialog does not
                                // stay open.
                                e.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Radio41790ShowInfoTask(this, audioItem));
                                }
                            }
                        } else {
                            FileInfoTask fileInfoTask = new FileInfoTask(callback);
                            pendingTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item, for example when the dialog is re-shown after the item
                    // was cleared, an error runnable is posted so the progress dialog can be
                    // closed.
                    if (handler != null) {
                        handler.post(new Radio41790ErrorTask(this));
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the storage requests from checkPermissionAndSet. On grant, the sound is set
     * for the parked track index. The pending pair is cleared after every result, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                // For all other requests, chain the call to the base
                // case so that the other requests can be handled
                // appropriately.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For expandable playlists the manager's saved status decides what to reload: EXPANDED expands
     * again, and SAVED loads the JSON with a one-day maximum age. Any other status triggers
     * nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Read the playlist status
            PlaylistStatus status = Radio41790_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;

                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change. The flag is
        // reset on the next onPause.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match the ones onCreate reads. The scroll offset is taken from
     * the live view only while the info dialog is showing; otherwise no scroll key is written and
     * onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                // Save the scroll position
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();

                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressRequested);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The stream mode is read again on every start so a change made elsewhere takes effect
        // when returning.
        streamMode = PodcastPreferences.getStreamMode(this);

        // Binds with a START intent and player type 3 unless a bind is already live or in
        // progress. The connection callback then installs playlists and runs any pending autoplay.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev137436.app300438.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);

            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so repeated starts never register twice.
        if (audioServiceReceiver == null) {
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev137436.app300438.Radio41790.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app300438.Radio41790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app300438.Radio41790.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app300438.Radio41790.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app300438.Radio41790.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Has no effect until the service connects, because it requires the service to be on this
        // playlist.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the expandable playlist unless the manager is already saving or expanding, which
        // would write the file anyway.
        if (playlistExpandable && !Radio41790_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even while a bind is only in progress, matching the bindService call made in
        // onStart or playTrack.
        if (serviceBound || serviceBinding) {
            this.unbindService(audioConnection);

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

        // Cached views are dropped so the next start looks them up again. A null title view also
        // lets updateNowPlayingUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int vibrantDark) {
        // -1 means no vibrant color; the control bar then keeps its background. The dark swatch is
        // passed on unchanged, and -1 there makes applyThemeColor use the theme's text color.
        if (vibrant != -1) {
            toolbarColor = vibrant;

            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(vibrantDark);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for other playlists are ignored entirely, so this screen reflects only
            // the service playing its own list.
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev137436.app300438.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 0);

                // Update the button status
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and the new title at once and resets the
                    // time to zero. Blinking stops and the time is forced visible, since the last
                    // blink may have hidden it.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinkHelper != null) {
                            if (currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);

                        if (blinkHelper != null) {
                            if (currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused is the only state that starts the blink. The progress loop ends by
                    // itself because the service no longer reports playing.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    case Stopped:
                        // Reset the seek bar
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            if (currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is blanked when stopped unless it already shows the no_track
                        // placeholder.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            // Clear the status text
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, so per-track play or pause markers follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app300438.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app300438.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    String text = TimeFormatter.format(seekPosition);
                    setTimeText(text);
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app300438.extra.SEEK_POSITION", 0);
                    String text = TimeFormatter.format(seekPosition);
                    setTimeText(text);
                }
            } else if ("com.mivorio.dev137436.app300438.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the button status
                String trackText = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.NOW_PLAYING_TEXT");
                if (trackText == null || trackText.length() == 0) {
                    trackText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        trackText = "";
                    }
                }

                setTrackTitle(trackText);
            } else if ("com.mivorio.dev137436.app300438.broadcast.ERROR".equals(action)) {
                String trackText = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.ERROR_MESSAGE");
                if (trackText != null) {
                    setTrackTitle(trackText);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app300438.Radio41790.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Sync is decided before the playlist field is replaced. The new list goes to the
                // service only when the service has no playlist or holds the one this screen had.
                // For example, a service playing another screen's list keeps it.
                boolean syncWithAudioService = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    syncWithAudioService = false;
                }

                Playlist.PlaylistOrder playlistOrder;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                playlistOrder = getPlaylistMode();

                Playlist loadedPlaylist = Radio41790_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist always starts with repeat OFF and with the order from
                    // getPlaylistMode, then takes over the service's position and state before the
                    // adapter is rebuilt.
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;

                    restorePlaylistState(playlist);

                    setupAdapter();

                    // The loaded playlist is written back at once through savePlaylist.
                    savePlaylist();

                    if (syncWithAudioService) {
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // Like onServiceConnected, resumes the blink when the service is already
                    // paused on this playlist.
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app300438.Radio41790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A load that produced nothing falls back to a full expansion from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app300438.Radio41790.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Same steps as a load, without an explicit save because the expansion request
                // asked the manager to save after expanding. The refresh spinner is hidden whether
                // or not a playlist arrived.
                boolean syncWithAudioService = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSameAs(playlist))) {
                    syncWithAudioService = false;
                }

                Playlist.PlaylistOrder playlistOrder;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                playlistOrder = getPlaylistMode();

                Playlist loadedPlaylist = Radio41790_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;

                    restorePlaylistState(playlist);

                    setupAdapter();

                    if (syncWithAudioService) {
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev137436.app300438.Radio41790.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev137436.app300438.Radio41790.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING has an
                    // effect, hiding the spinner.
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
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the service's playback state, then redraws the list if anything changed. The radio
     * field must be set before execute, because doInBackground dereferences it first.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Radio41790 radio;

        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = radio.playlist;
            boolean changed = false;

            if ((currentPlaylist != null) && (radio.cacheService != null)) {
                boolean ssdEnabled = CacheSettings.isCacheEnabled();
                boolean cachingEnabled = CacheSettings.isAutoDownloadEnabled();

                // With a service, an item flagged downloaded whose file is gone loses the flag,
                // and a DOWNLOADED record without the flag gains it or falls back to NONE. Queued
                // items start downloading when auto-download is on. A PLAYING or STREAMING record
                // that is not the selected track of the playing list becomes STOPPED, so a track
                // played by another screen shows STOPPED here.
                if (radio.audioService != null) {
                    boolean playingPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem selected;
                    if (playingPlaylist) {
                        selected = radio.audioService.getCurrentItem();
                    } else {
                        // The playlist being shown is not playing
                        selected = AudioItem.empty();
                    }

                    int count = radio.playlist.size();
                    // The cancel check runs on each pass, so onStop's cancel ends a long list
                    // early.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean selectedTrack = item.isSameAs(selected);
                            if (radio.cacheService.isInCache(fromUri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = ssdEnabled && radio.isCachedFilePresent(cacheItem.fileName);
                                    if (!fileExists) {
                                        // The downloaded file is gone, so set downloaded to false
                                        radio.cacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = ssdEnabled && radio.isCachedFilePresent(cacheItem.fileName);
                                    if (fileExists) {
                                        radio.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        radio.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if ((cachingEnabled) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Downloads only if item is downloadable and not live
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        radio.cacheService.downloadFile(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) &&
                                        (!playingPlaylist || !selectedTrack)) {
                                    // Must change the cache state if stopped
                                    radio.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The selected track takes STREAMING or PLAYING while playing, or
                            // PAUSED while paused. Other states leave its record unchanged.
                            if (playingPlaylist && selectedTrack) {
                                // This track is currently selected, so update the cache state for it
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run. A downloaded item whose file
                    // still exists is skipped, and so is any record not in the DOWNLOADED state.
                    int count = radio.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (radio.cacheService.isInCache(fromUri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    if (ssdEnabled && radio.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // The downloaded file is gone, so set downloaded to false
                                    radio.cacheService.setItemFlag(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (ssdEnabled && radio.isCachedFilePresent(cacheItem.fileName)) {
                                        radio.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        radio.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.cacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only when the pass changed something and was not cancelled.
            // After cancel, onPostExecute is not delivered, and the check also covers a cancel
            // that lands between the two.
            if (!isCancelled() && result && (radio.recyclerView != null)) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
