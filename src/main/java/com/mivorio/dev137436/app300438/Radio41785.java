/*
 * Shows a radio playlist in a RecyclerView and plays it through a bound AudioService, keeping the
 * play, pause and stop buttons, the title and the elapsed time in step with that service. The
 * playlist is either built at once from resource arrays in onCreate, or requested from
 * Radio41785_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * handles. onStart binds the audio service and registers three receivers; onStop saves an
 * expandable playlist, unbinds and unregisters them, so audioService, playlist and the cached
 * views are shared state that is only valid between those calls. Context menu actions on a row set
 * a system sound after permission checks, share a listening line, show a track info dialog filled
 * by background tasks, or drive downloads in AudioCacheService.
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

public class Radio41785
        extends MivorioActivity
        implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener,
        AudioListAdapter.OnTrackContextListener {
    /**
     * Dialog ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * them. The track info dialog shows gathered metadata, and the progress dialog is a spinner
     * that stays up while that metadata is fetched.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int PROGRESS_DIALOG_ID = 3;

    private static boolean enabled = true;
    /**
     * Shared by all instances of this screen; isParentReachable asks it whether the parent can be
     * reached, passing the "material" key.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    /**
     * Last toolbar swatch background, applied to the music_controls layout in
     * onToolbarSwatchReady. A swatch value of -1 leaves the previous colour in place.
     */
    private int controlsBackgroundColor;
    /**
     * Text last given to setTrackTitle. It is saved and restored with the instance state so the
     * title survives recreation, and it is compared with the no_track string to decide whether a
     * stop blanks the title.
     */
    private String statusText;
    /**
     * Set in audioConnection's onServiceConnected from the binder and cleared in onDestroy. It is
     * null before the first bind completes, which is why nearly every caller checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set in cacheConnection's onServiceConnected. While it is null, the download, delete and
     * cancel paths fall back to starting AudioCacheService with an intent, or do nothing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a running sync does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * rows, and onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * The values the track info dialog displays. applyShoutcastInfo or the metadata callbacks fill
     * them, onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog
     * reapplies trackInfoScrollY after the description is set.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up. It is saved as a
     * Parcelable, so a recreated activity's onPrepareDialog starts the fetch again. It is cleared
     * when a result arrives or the wait is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it with interruption.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose Shoutcast fetch gave null; the download listener writes
     * it. isNewBadHtml compares against it so the same failing stream is not downloaded again.
     * volatile makes the write visible to whichever thread reads it next.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded by the playlist manager. It decides whether
     * onCreate loads through the manager, whether onRestart reloads, and whether onStop saves.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Both are created in onCreate. layoutManager supplies the first fully visible row that
     * saveListState stores and is the target of restoreScrollPosition.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu. It is null until onCreateOptionsMenu runs, or when
     * needRefreshAction is false; startRefreshAnimation and stopRefreshAnimation expand and
     * collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh animation was asked for while refreshItem did not exist yet.
     * onCreateOptionsMenu replays the request once it finds the item. It is kept in the instance
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be shown. Its OK button and its cancel reset
     * it, and onPrepareDialog fills the rows only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It may be replaced by the service's own instance when both describe
     * the same tracks, so that index and state are shared with the player.
     */
    private Playlist playlist;
    private AudioCacheController cacheServiceRef;
    /**
     * Views found by id on first use and cached; onStop clears trackTitleView and seekBar so they
     * are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Starts at -1 and is set in onCreate from AppNames.getNameResId; it is passed to
     * AppNames.getName for the fallback share text.
     */
    int accentColor = -1;
    /**
     * The pending sound request and its list row, kept across permission dialogs and the settings
     * screen. Request code 1, 2 or 3 maps to ringtone, notification or alarm; -1 means nothing is
     * pending. The completion and cancel paths reset both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private StreamMode playbackSource = StreamMode.STREAM;
    private Toast toast = null;
    private int textColor = 0xDFFFFFFF;
    private int themeColor = 0xDFFFFFFF;
    /**
     * serviceBinding marks that a bindService call has been made, and serviceBound that the
     * connection is live. onStart binds only when neither is set, and onStop unbinds when either
     * is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate the ringtone, notification, alarm and share entries of the track context menu.
     * onCreateTrackContextMenu adds an entry, and onContextItemSelected acts on it, only when its
     * flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuVisible = false;
    /**
     * Phase of the paused-time blink; each blinkTimer tick shows or hides the time and flips this
     * value.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread together with the activity; background results are posted through
     * it so the dialog calls run on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra on a fresh start, or -1 for none.
     * refreshList or onServiceConnected use it once and then set it back to -1.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder hands over a service reference whose get() result is used as is; the
            // checks below allow for it being null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Once the service can be queried, the title, time and buttons are refreshed. If the
            // service is paused on this screen's list, the time also starts blinking.
            updateNowPlayingUi();
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already holds the same tracks, this screen adopts the service's
            // instance so index and state come from the player. If the service has no list or an
            // empty one, it is handed this screen's list. A different, non-empty list in the
            // service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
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
                // A pending auto-play row takes priority over autoPlayPending. Both are cleared so
                // the start happens once per launch intent.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here; audioService keeps its last reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Keeps the cache service and sets its current file before asking it to load this
            // screen's cache file, in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Radio41785_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the flag and cacheServiceRef; the cacheService field keeps its last
            // reference.
            cacheServiceBound = false;
            cacheServiceRef = null;
        }
    };
    // Toggles the current time text on and off while playback is paused
    private BlinkHandler blinkTimer = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            // Visibility 0 is View.VISIBLE and 4 is View.INVISIBLE, so the hidden time keeps its
            // space and the control bar does not shift while it blinks.
            if (currentTimeView != null) {
                TextView view;
                int visibility;
                if (blinkVisible) {
                    view = currentTimeView;
                    visibility = 0;
                } else {
                    view = currentTimeView;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Redraws the playback position and reposts itself every 1000 ms while the service reports
     * playing, so the loop ends by itself once playback stops. A position of -1 means the player
     * has none, and 0:00 is shown.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(getTimeTextFor(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text updates, and the repost goes through
                // currentTimeView instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(getTimeTextFor(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share or now-playing line. Example: title "Song", artist "A", year "1999" gives
     * "Song (A, 1999)". Album "B" with year "1999" and no artist gives "Song (B, 1999)". A remote
     * item gets " " plus its uri appended. With no title the uri alone is used, and with neither
     * "" is returned.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With none of artist, album or year the bare title is used, without parentheses.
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
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For a remote item the uri follows after one space, for example "Song (A)" then a
                // space then the stream uri.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result is wrapped in the listening_to string. An empty text stays empty so the share
        // handlers can fall back to the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores the request first so the permission callbacks can finish it. Without
     * WRITE_EXTERNAL_STORAGE it either explains first, when the platform says a rationale is due,
     * or requests at once; the answer arrives in onRequestPermissionsResult under the same request
     * code. When the permission is already held, request codes 1, 2 and 3 become sound types 1, 2
     * and 4, and the pending state is cleared.
     */
    private void handleStoragePermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other value means the permission is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE. The negative button shares
                            // this listener, lands in default and drops the pending request.
                            case -1:
                                ActivityCompat.requestPermissions(Radio41785.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Code 3 maps to type 4, the alarm type in getSoundTypeName, so request codes and sound
        // types are not the same numbers.
        switch (requestCode) {
            case 1:
                setAsSound(itemIndex, 1);
                break;
            case 2:
                setAsSound(itemIndex, 2);
                break;
            case 3:
                setAsSound(itemIndex, 4);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing maxAgeMillis under
     * the MAX_AGE_MILLISECS extra: 86400000 ms (one day) from onCreate and onRestart, and 0 from
     * onCreate while track info is shown or being restored. The answer reaches
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev137436.app300438.Radio41785.PlaylistManager.action.LOAD", null, this,
                Radio41785_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", "Radio41785_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from the Shoutcast download listener. It clears the fetch state at once, then posts
     * the dialog work to the handler so removeDialog and showDialog run on the main thread. The
     * scroll offset starts at 0 for a fresh result.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(PROGRESS_DIALOG_ID);
                    applyShoutcastInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Writes the order to the local list and to the service's list, since they can be different
     * instances. It then stores the order under PLAYLIST_MODE, which getPlaylistMode reads first.
     * A null or empty message shows no toast, which is how the options menu items call it.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder order, String message) {
        if (playlist != null) {
            playlist.order = order;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's list may be the same object as playlist, in which case this write repeats
        // the one above.
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service takes the mode through setRepeatMode and the local list by its field; the mode
     * is also stored under REPEAT_MODE. As with setPlaylistMode, a null message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPrefs();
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
     * Fills the dialog fields for a live stream. When Shoutcast data came back (not null and not
     * ShoutcastInfo.empty()), the title gains the current song and a five-line block lists status,
     * current and unique listeners, peak, maximum and bitrate; otherwise only the item title and
     * description show. Artist, album and year are set to "" so values from an earlier file track
     * do not linger.
     */
    private void applyShoutcastInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            // Two separators put a blank line between the station title and the song, giving
            // "Station", an empty line, then "Song".
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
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
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener that tells them apart by its which argument; a cancel by
        // back or an outside touch goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only when playing is true and the service holds this screen's list; otherwise
     * play shows. Visibility 8 is View.GONE, so the two buttons take turns in the same spot.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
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
     * Resolves the path through the cache service and checks the file on storage. A missing
     * service or a null or empty name counts as absent.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * True unless the uri is null or matches the last stream recorded as failing. A failing stream
     * is therefore skipped until a different stream fails and replaces it.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    private static String getTimeTextFor(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Used when Settings.System cannot be written. OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult continues the pending request from
     * there; the other button or a cancel drops it.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev137436.app300438"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track and state
    private void syncWithService(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list differs from this screen's list but has the same tracks
                // as the loaded one, the service's position is carried over. Its current index is
                // used if that slot still holds the playing item; otherwise the playing item is
                // looked up in the loaded list by equality, then by uri. If the service's list
                // matches neither, nothing changes.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    // Example: the service is at index 3 but the playing item now sits at 5 in its
                    // list, so the slot check fails and the lookup in the loaded list supplies the
                    // index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's own current index
                    // unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes the service's playback state whenever the service had a
                // list.
                loaded.playbackState = audioService.getState();
            }
            // Reached when the service had no list, or its list matched this screen's or the
            // loaded one; the player then continues from the loaded instance.
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so quick messages replace each other instead of queueing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * -1 asks for the toolbar theme's text colour; if the theme attribute is missing, textColor
     * keeps its previous value. themeColor is that colour tinted for the theme, or textColor when
     * there is no theme.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.textColor = color;
            }
        } else {
            this.textColor = color;
        }
        themeColor = this.textColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            themeColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), this.textColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps each icon's shape and fills it with the colour.
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: storage mounted, a playlist, a valid index, not a live stream, and for
     * a ringtone (type 1) a telephony radio. Each failure shows its own toast. The result comes
     * back as a SetRingtoneService broadcast.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no file that can be assigned as a sound, so the request
                    // stops here with a toast naming the sound type.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // A device without a phone radio cannot take a ringtone; notification and
                    // alarm sounds still go ahead.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // The service receives the item, the playlist folder and the type, and reports
                    // back on the SetRingtoneService broadcast actions that SetRingtoneReceiver is
                    // registered for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev137436.app300438.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev137436.app300438.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev137436.app300438.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up on first use and caches it; if the layout has no such view the text is
     * dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the local list to index. When the adapter has an item there and the service exists,
     * the list is handed to the service and a play intent carrying TRACK_INDEX is started. If the
     * adapter or the service is missing, only the local index moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so updateNowPlayingUi reads the new now-playing text, since it sets the
            // title only while this view is null.
            trackTitleView = null;
            // The play intent is started before the bind. When the bind completes,
            // onServiceConnected refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * Stores the text in statusText even when the view cannot be found, so it is still saved with
     * the instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Type 1 gives the ringtone name, 2 the notification sound and 4 the alarm sound. Any other
     * value throws IllegalArgumentException; for example 3 gives "Invalid type: 3".
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Builds "radio_event" from the fixed word.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist definition and registers it as the manager's current playlist. It then
     * asks the manager to expand it from the four resource arrays and save the result to the JSON
     * file. The reply is PLAYLIST_EXPANDED, whose handler stops the animation started here; an
     * ERROR with status ERROR_EXPANDING stops it too.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app300438.Radio41785.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio41785_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio41785/radio_playlist_5";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The manager reads this static slot when it handles the EXPAND intent, so it must be set
        // before startService.
        Radio41785_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio41785_track_files);
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio41785_track_titles);
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio41785_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio41785_track_types);
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", "Radio41785_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, or else swaps in the current playlist, then scrolls to the
     * saved row. Auto-play needs both a playlist and a service; without them the request waits for
     * onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio41785));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: play starts when the service is stopped, or when it is
                // paused on a different list, so a paused track of this same list is not
                // restarted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The request is used up whether or not a track was started.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Preferences file shared under the AudioActivity name; it holds PLAYLIST_MODE and
     * REPEAT_MODE. The per-activity getPreferences file holds the list position instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev137436.app300438.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of lookup: the stored value, then the local list's order, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        SharedPreferences preferences = getPrefs();
        String stored = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        // A stored string that is not a PlaylistOrder name makes valueOf throw
        // IllegalArgumentException.
        Playlist.PlaylistOrder order = stored != null ? Playlist.PlaylistOrder.valueOf(stored) : null;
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
     * Reads listIndex from this activity's own preferences, where saveListState wrote it; with no
     * saved value it scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row along with the local playlist's state name and current
     * index; called from onPause and before a refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 is RecyclerView.NO_POSITION, returned when no row is fully visible; it is stored
            // as 0.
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
     * Stops the timer and forces the time visible again, since the blink may have left it
     * INVISIBLE.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(0);
        }
    }

    /**
     * Compares lists only: true when the service holds a list that isSameAs this one, whatever its
     * playback state. Receivers and buttons use it to tell whether the service is working on this
     * screen's list.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23. Earlier releases grant the setting at install
     * time, so the answer there is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Puts the seek bar at 0 and the time at 0:00, looking the seek bar up first if it has not
     * been found yet.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE. A missing TelephonyManager counts as
     * having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * "mounted" is Environment.MEDIA_MOUNTED, the state in which external storage can be written.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows the progress. With no menu item yet, the
     * request is recorded in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing unless the service holds this screen's list. If a track is loaded, the time is
     * drawn at once and the one-second progress loop starts while the service is playing; the
     * buttons follow the playing state.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // The title is fetched only when the view is not cached, which playTrack and
                // onStop arrange by clearing it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current list to the manager through its static slot and then starts the SAVE
     * intent; PLAYLIST_SAVED is the reply.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app300438.Radio41785.PlaylistManager.action.SAVE", null, this,
                Radio41785_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", "Radio41785_playlist.json");
        // Must precede startService, because the manager saves whatever this slot holds.
        Radio41785_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A negative index means no row position and is ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Item ids carry the row index and group ids name the action, and onContextItemSelected
     * switches on them: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The ringtone entry
     * also needs a phone radio. An invalid index adds nothing.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is offered only when the row holds an item; otherwise the header
                // falls back to the generic title.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio41785_activity_title);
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

    /**
     * Delegates to the shared themeHelper with this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. The permission is read again
     * rather than taken from resultCode. If writing is now allowed, the pending sound request
     * continues with the storage check; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    handleStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the local list to the service and starts it at the local current index, or at 0
     * without a list. Pause and stop forward to the service. Each button does nothing while
     * audioService is null.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // Prev and next go to the service when it holds this list; otherwise they only
                    // move the local index and redraw the rows, and nothing starts playing.
                    if (isCurrentPlaylistPlaying()) {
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
                    return;
                }
                if (id == R.id.next) {
                    if (isCurrentPlaylistPlaying()) {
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
                    return;
                }
                // Toggles on the mode getPlaylistMode reports: SEQUENTIAL becomes SHUFFLE, and
                // anything else becomes SEQUENTIAL.
                if (id == R.id.indicator_shuffle) {
                    if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                        setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, so two taps from OFF land on
                // ALL_TRACKS. Without a playlist the cycle starts from OFF.
                if (id == R.id.indicator_repeat) {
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
        }
    }

    /**
     * The item id is the row index from onCreateTrackContextMenu; -1 means no row, and the item
     * goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The info entry only stores the item and opens the progress dialog; onPrepareDialog
        // starts the actual fetch, so the same path also runs after recreation.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingTrackInfoItem = selected;
                    showDialog(PROGRESS_DIALOG_ID);
                }
            }
            return true;
        }
        // Sound entries need WRITE_SETTINGS first; once that is held, handleStoragePermission
        // handles the storage permission and then sets the sound.
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Shares the row's listening line as plain text and falls back to the app name line
            // when the row gives no text. A missing item or playlist shows a toast and opens no
            // chooser.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String text = getNowPlayingText(selected);
                            // Example: an item with no title and no uri yields "", so the text
                            // becomes listening_to with the app name.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppNames.getName(this, accentColor)) : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
            // Downloads the track and plays it afterwards. A play intent naming the playlist, the
            // manager prefix, the title and a PendingIntent that reloads the saved playlist is
            // itself wrapped as a PendingIntent and passed to the cache service. Live streams and
            // non-downloadable items are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                        // Each PendingIntent takes its own request code from IdGenerator.next, so
                        // two requests for the same service are not matched to one existing
                        // PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev137436.app300438.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio41785_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev137436.app300438.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio41785_PlaylistManager.createLoadIntent(this, "Radio41785_playlist.json");
                        playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // A null PendingIntent leads to the unable-to-start toast below.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carrying the same uri, autoplay flag and PendingIntent starts
                            // the service.
                            if (cacheService != null) {
                                cacheService.downloadFile(selected.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without playing afterwards, again skipping live streams and items that
            // cannot be downloaded.
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(selected.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the entry does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            // Both entries play the chosen row the same way a tap does.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause, and stop below, act only when the row is the current track of the service's
            // list, so they cannot stop another screen's playback.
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
            // Resets the row's stored progress to 0. If it is the track now playing from this
            // list, playback stops first. Rows are redrawn only when something changed, which also
            // needs the cache service in the other case.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file, through the bound service or else by a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(selected.uri);
                        }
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
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio41785_activity_title);
        // The control bar comes from a ViewStub inflated with radio_controls. If inflation gives
        // no view, the stub is set to GONE (8).
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(8);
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
        // The RecyclerView is required by the layout; later code calls it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Set once per instance; -1 marks "not yet set".
        if (accentColor == -1) {
            accentColor = AppNames.getNameResId(this);
        }
        boolean restoringInfo;
        // Restores the dialog, refresh and title state. A saved pending item counts as restoring
        // info even if the dialog flag was false, which makes the playlist load below use an age
        // of 0.
        if (bundle != null) {
            restoringInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // With a pending item, onPrepareDialog for the restored progress dialog starts the
            // fetch again.
            if (pendingTrackInfoItem != null) {
                restoringInfo = true;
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
            restoringInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is honoured only on a fresh start, so a rotation does not replay the
            // auto-play.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is idle, an expandable playlist is requested from it and arrives later
        // through PlaylistManagerReceiver, which onStart registers. A plain one is built here from
        // the resource arrays and shown at once. If the manager is busy, no new request is sent
        // and only the refresh state is set up.
        if (!Radio41785_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio41785_track_types,
                    R.array.Radio41785_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day; 0 is passed while track info is shown or being restored.
                loadPlaylist(!showingTrackInfo && !restoringInfo ? 86400000L : 0L);
            } else {
                // The built list uses the fixed OFF repeat mode and the stored or default order,
                // and its id is this class name, the same as in refreshPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio41785/radio_playlist_5";
                Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Radio41785_track_files,
                        R.array.Radio41785_track_titles,
                        R.array.Radio41785_track_descriptions,
                        R.array.Radio41785_track_types);
                withTracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                withTracks.order = getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = getClass().getName();
                playlist = withTracks.build();
                refreshList();
            }
        } else {
            // On recreation these flags come from the bundle instead, so they are recomputed only
            // on a fresh start.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio41785_track_types,
                        R.array.Radio41785_track_files);
            }
            if (Radio41785_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 picks the toolbar theme's text colour until onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach it;
                // it is created again each time the dialog itself is created.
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
            case PROGRESS_DIALOG_ID:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the wait cancels the fetch and removes the dialog, so the next
                    // request builds a fresh one. With no task running, the cancel only dismisses
                    // the dialog.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(PROGRESS_DIALOG_ID);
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
        // The menu is inflated here and passed on to the superclass with false as its last
        // argument.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, keeping share in the toolbar. When
                // shareMenuVisible is false the item is removed.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set; a refresh animation
        // requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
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
        // Cancels a running info fetch and drops the pending item and the service reference, so
        // late callbacks find nothing to show.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    // Prefers the service's now-playing text, skipping the no_track placeholder,
                    // and appends the uri of a remote current item after a space.
                    String text = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + current.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // Without a loaded service track, the local current item is described
                        // instead.
                        text = getNowPlayingText(playlist.getCurrentItem());
                    }
                    // An empty text falls back to listening_to with the app name.
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, AppNames.getName(this, accentColor)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            // The shuffle items leave handled false, so the superclass also receives them after
            // the mode is set.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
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

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog. For the info dialog it fills the rows from the fields; artist,
        // album, year, Shoutcast and description each have a heading, a rule and a text that
        // appear together (0, VISIBLE) or vanish together (8, GONE). An empty title shows the
        // track_has_no_title string.
        if (id == TRACK_INFO_DIALOG_ID) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // An empty string counts as missing, so applyShoutcastInfo's "" values hide these
                // rows.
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
                        // The scroll is posted so it runs after layout, when the restored
                        // trackInfoScrollY can take effect.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
        } else if (id == PROGRESS_DIALOG_ID) {
            // For the progress dialog it starts the fetch. Live streams go to the Shoutcast
            // Downloader unless this uri failed last time. Assets are opened from the assets
            // folder, prefixed with the playlist folder, and read by AssetInfoTask; other tracks
            // go to FileInfoTask by uri.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A stream that failed before skips the download and shows the dialog with
                    // empty Shoutcast info straight away.
                    if (isNewBadHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        Downloader.DownloadListener shoutcastListener = new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(ShoutcastInfo info) {
                                // A null result marks the stream as failing so later requests skip
                                // the download; the dialog still opens with the item's own title.
                                if (info == null) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        Downloader shoutcastTask = new Downloader(shoutcastListener);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // ShoutcastInfo.empty() makes applyShoutcastInfo take its branch with no
                    // Shoutcast block.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrackInfoItem = item;
                TrackInfoCallback fileListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo metadata) {
                        infoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(PROGRESS_DIALOG_ID);
                        trackInfoTitle = metadata != null ? metadata.title : item.title;
                        trackInfoAlbum = metadata != null ? metadata.album : "";
                        trackInfoArtist = metadata != null ? metadata.artist : "";
                        trackInfoYear = metadata != null ? metadata.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG_ID);
                    }
                };
                // The metadata callback builds the dialog from metadata or, when that is null,
                // from the item's own title with empty album, artist and year.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null or
                        // empty folder uses the uri alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(PROGRESS_DIALOG_ID);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG_ID);
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask fileTask = new FileInfoTask(fileListener);
                infoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, and the spinner is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(PROGRESS_DIALOG_ID);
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
        // Uses the same code-to-type mapping as handleStoragePermission, where 3 gives alarm type
        // 4. A denied result, or an empty one from an interrupted request, sets nothing; in every
        // case the pending state is cleared.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the stopped state, only expandable playlists are reconsidered. An
        // EXPANDED status starts a fresh expansion and SAVED a reload with a one-day age; other
        // statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio41785_PlaylistManager.getStatus(this);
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Reads the live scroll offset of the info dialog so that a rotation reopens it at the
        // same spot; otherwise the last stored offset is written.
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
        playbackSource = PodcastPreferences.getStreamMode(this);
        // Binding with BIND_AUTO_CREATE creates the service if needed. The bind intent carries the
        // START action and the PLAYER_TYPE extra; the connection callback does the rest.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev137436.app300438.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only if absent, so a second onStart without an
        // onStop does not register it twice. All three use the local broadcast manager, so they
        // hear broadcasts from within this app's process.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app300438.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app300438.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app300438.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app300438.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app300438.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app300438.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app300438.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app300438.Radio41785.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app300438.Radio41785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app300438.Radio41785.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app300438.Radio41785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app300438.Radio41785.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding; after
        // that the bind and the receivers are released.
        if (playlistExpandable && !Radio41785_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even while a bind is still in flight, as the connection was already registered
        // with bindService.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing these forces fresh lookups, and lets updateNowPlayingUi set the title again on
        // the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 keeps the current control bar colour; the foreground always goes to
        // applyThemeColor, where -1 means the theme default.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Handles the manager's replies. LOADED and EXPANDED both adopt the manager's current playlist
     * with the fixed repeat mode and the stored order, reconcile it with the service and redraw.
     * NOT_LOADED starts a fresh expansion, and an ERROR carrying ERROR_EXPANDING stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev137436.app300438.Radio41785.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            if (loaded) {
                // The service is handed the new list directly only when it exists and either has
                // no list or holds one matching the old local list; with audioService null the
                // flag is false too.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getPlaylistMode();
                Playlist managed = Radio41785_PlaylistManager.getCurrentPlaylist();
                if (managed != null) {
                    playlist = managed;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncWithService(playlist);
                    refreshList();
                    // After a load the list is saved back, so the stored file carries the applied
                    // order; the expansion branch below has no such step.
                    savePlaylist();
                    // updateService is true only when audioService was non-null above, so this
                    // call has a service to talk to.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // A missing or unusable saved file leads to a full expansion from resources, which
            // also restarts the refresh animation.
            if ("com.mivorio.dev137436.app300438.Radio41785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                refreshPlaylist();
                return;
            }
            if ("com.mivorio.dev137436.app300438.Radio41785.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getPlaylistMode();
                Playlist managed = Radio41785_PlaylistManager.getCurrentPlaylist();
                if (managed != null) {
                    playlist = managed;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncWithService(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action; only ERROR is examined, and only ERROR_EXPANDING
            // does anything.
            if (!"com.mivorio.dev137436.app300438.Radio41785.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev137436.app300438.Radio41785.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException on a status name that PlaylistStatus
                    // does not define.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
     * Ignores broadcasts while the service is working on another screen's list. STATE_CHANGED
     * drives the buttons, the blink and the title; POSITION_CHANGED sets the seek bar and time;
     * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev137436.app300438.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // A stop clears progress and the title, unless the title already shows
                    // no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A pause freezes the time and blinks it until a Preparing, Playing or Stopped
                    // state stops the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // After a state broadcast the adapter is notified so every visible row is redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates reach the time text even before the seek bar has been looked up; a
            // missing extra reads as 0, shown as 0:00.
            if ("com.mivorio.dev137436.app300438.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app300438.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(getTimeTextFor(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev137436.app300438.extra.SEEK_POSITION", 0);
                setCurrentTimeText(getTimeTextFor(position));
                return;
            }
            if ("com.mivorio.dev137436.app300438.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // New text that arrives while stopped is blanked if the title shows something
                    // other than no_track, matching the Stopped case; a null or empty text turns
                    // into no_track.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED is received but needs no action here; only ERROR changes the title.
            if (!"com.mivorio.dev137436.app300438.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev137436.app300438.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache service's item states in line with the files on storage and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads; doInBackground dereferences it,
         * so it has to be set before execute.
         */
        Radio41785 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Work needs both a playlist and a cache service; otherwise the task reports no
            // change.
            if (currentPlaylist != null && activity.cacheService != null) {
                // storageAvailable comes from isCacheEnabled and decides whether cached files
                // count as present; connected comes from isAutoDownloadEnabled and decides whether
                // queued items start downloading.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean connected = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For a different list in the service, AudioItem.empty() is compared against,
                    // and the current-row branch below also requires samePlaylist.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A set downloaded flag is dropped when the file is gone or
                                // caching is off. A DOWNLOADED state without the flag is either
                                // confirmed by setting the flag or reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items that can be downloaded and are not live start
                                // downloading when auto download is on. A PLAYING or STREAMING
                                // mark on a row that is not the service's current track becomes
                                // STOPPED.
                                if (connected && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused.
                            if (samePlaylist && isCurrent) {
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
                                    // A player that is neither playing nor paused leaves the row's
                                    // state unchanged.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded flags are reconciled with the
                    // files on storage; player states are left alone.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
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
            // Whether any cache entry was changed, which onPostExecute uses to decide on a redraw.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the main thread; a cancelled task, no change or a missing list skips the
            // redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
