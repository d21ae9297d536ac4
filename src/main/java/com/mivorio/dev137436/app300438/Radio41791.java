/*
 * An Android screen for a radio playlist that plays tracks through a bound AudioService. It also
 * caches tracks through AudioCacheService and loads, expands and saves the playlist through
 * Radio41791_PlaylistManager. onCreate either builds the playlist from resource arrays right away
 * or asks the manager to load it. The manager's answer arrives as a local broadcast that
 * PlaylistManagerReceiver applies: it stores the playlist, reconciles it with the service's
 * playlist and refreshes the RecyclerView. onStart binds the audio service and registers the
 * receivers, and onStop unbinds and unregisters them, so player updates reach the screen only
 * while it is started. From the track context menu the user can set a track as ringtone,
 * notification or alarm sound (after write-settings and storage permission steps), share it,
 * download it or view its info, the info view coming through dialog ids 3 (progress) and 2
 * (result).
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

public class Radio41791 extends MivorioActivity
  implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextListener
{
  private static boolean ready = true;
  /**
   * Shared by every instance; isParentReachable asks it with the key "material".
   */
  private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();
  /**
   * Background colour last received in onToolbarSwatchReady and applied to the controls bar.
   */
  private int swatchColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing so it can be saved
   * in the instance state and compared against the no_track placeholder.
   */
  private String statusText;
  /**
   * Null until onServiceConnected runs and again after onDestroy, so every use in this class is
   * guarded by a null check or by isPlayingThisPlaylist.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcaster;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated once in onCreateDialog for dialog 2 and filled on each onPrepareDialog; also read in
   * onSaveInstanceState for the scroll offset.
   */
  private View trackInfoView;
  /**
   * The trackInfo fields hold what dialog 2 displays; they are written by setTrackInfo and
   * round-tripped through the instance state so the dialog can be rebuilt after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched while progress dialog 3 is up; saved as "GettingTrackInfo",
   * and a restored non-null value makes onCreate load the playlist with a zero age limit.
   */
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * URL for which canQueryStream answers false; saved under "LastBad7Html". Being volatile, a
   * write from any thread becomes visible to the UI thread.
   */
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  /**
   * When true, service connection or refreshPlaylistView starts track 0 and clears it; onCreate
   * resets it to false.
   */
  private boolean pendingAutoPlay;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView playlistView;
  protected LinearLayoutManager listLayoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Remembers a progress request made before the options menu existed; onCreateOptionsMenu replays
   * it.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist comes from
   * an expandable source.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private AudioCacheController pendingRequest;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 means not yet resolved; onCreate fills it from AppNames and share fallbacks use it.
   */
  int appNameId = -1;
  /**
   * This field and pendingTrackIndex carry a sound-setting request across permission dialogs and
   * activity results; -1 in either means nothing is pending.
   */
  private int permissionRequestCode = -1;
  private int pendingTrackIndex = -1;
  private StreamMode streamMode = StreamMode.STREAM;
  private Toast toast = null;
  /**
   * Both colours are replaced by applyControlColor as soon as onCreate calls it.
   */
  private int themeColor = -536870913;
  private int themeTint = -536870913;
  /**
   * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop;
   * serviceBindRequested covers the gap between bindService and the callback so binding is not
   * requested twice.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * These feature flags start false and gate which entries onCreateTrackContextMenu adds and which
   * onContextItemSelected acts on.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = false;
  private boolean shareMenuEnabled = false;
  /**
   * Phase of the paused-time blink; stopBlink leaves the view visible whatever this holds.
   */
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the "AutoPlayTrack" intent extra, read only on a fresh start; -1 means no
   * automatic start.
   */
  private int autoPlayTrack = -1;
  /**
   * On connect this stores the service, refreshes the controls and restarts the blink if our
   * playlist is paused. It then reconciles playlists: if the service already holds a non-empty
   * playlist that isSameAs ours, the activity adopts the service's instance so both share one
   * current index and state. If the service's playlist is empty or null, ours is handed to it.
   */
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      Radio41791.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      Radio41791.this.serviceBound = true;
      Radio41791.this.syncPlayerUi();
      if (Radio41791.this.audioService != null && Radio41791.this.isPlayingThisPlaylist()
          && Radio41791.this.audioService.getState() == AudioService.PlaybackState.Paused) {
        Radio41791.this.startBlink();
      }
      if (Radio41791.this.playlist != null && Radio41791.this.audioService != null) {
        Playlist servicePlaylist = Radio41791.this.audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // A non-empty service playlist for a different list is left alone, so opening this
          // screen never replaces what another screen is playing.
          if (Radio41791.this.playlist.isSameAs(servicePlaylist)) {
            Radio41791.this.playlist = servicePlaylist;
            Radio41791.this.audioService.playerType = 3;
            Radio41791.this.audioService.setAutoStart(false);
            AudioListAdapter adapter = (AudioListAdapter) Radio41791.this.playlistView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          Radio41791.this.audioService.setPlaylist(Radio41791.this.playlist);
          Radio41791.this.audioService.playerType = 3;
          Radio41791.this.audioService.setAutoStart(false);
        }
        // An explicit autoPlayTrack wins over pendingAutoPlay; both are cleared so a later
        // reconnect does not start playback again.
        if (Radio41791.this.autoPlayTrack >= 0) {
          Radio41791.this.playTrack(Radio41791.this.autoPlayTrack);
          Radio41791.this.autoPlayTrack = -1;
          Radio41791.this.pendingAutoPlay = false;
          return;
        }
        if (Radio41791.this.pendingAutoPlay) {
          Radio41791.this.playTrack(0);
          Radio41791.this.pendingAutoPlay = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; the audioService reference stays until onDestroy.
      Radio41791.this.serviceBound = false;
    }
  };
  /**
   * On connect the cache service is pointed at "audio_cache.dat" before the load of
   * "Radio41791_cache.dat" is requested, in that order.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      Radio41791.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      Radio41791.this.cacheBound = true;
      Radio41791.this.audioCacheService.setCurrentFile("audio_cache.dat");
      Radio41791.this.audioCacheService.requestLoad("Radio41791_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      Radio41791.this.cacheBound = false;
      Radio41791.this.pendingRequest = null;
    }
  };
  // Toggles the elapsed time view on and off while playback is paused
  private BlinkHandler blinkTimer = new BlinkHandler(new Runnable()
  {
    @Override
    public final void run() {
      if (Radio41791.this.timeCurrentView != null) {
        TextView view;
        int visibility;
        // Each tick flips the view: when blinkVisible is false it becomes INVISIBLE (4), and when
        // true it becomes VISIBLE (0).
        if (Radio41791.this.blinkVisible) {
          view = Radio41791.this.timeCurrentView;
          visibility = 0;
        } else {
          view = Radio41791.this.timeCurrentView;
          visibility = 4;
        }
        view.setVisibility(visibility);
        Radio41791.this.blinkVisible = !Radio41791.this.blinkVisible;
      }
    }
  });
  /**
   * Ticks once a second and reschedules itself only while the service reports playing, so it stops
   * by itself on pause or stop; syncPlayerUi posts it again. A position of -1 is shown as "0:00".
   * The seek bar is updated when present, otherwise only the time text.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run() {
      if (Radio41791.this.audioService != null)
      {
        if (Radio41791.this.seekBar != null)
        {
          int position = Radio41791.this.audioService.getPosition();
          if (position != -1)
          {
            Radio41791.this.seekBar.setProgress(position);
            Radio41791.this.setTimeText(TimeFormatter.format(position));
          }
          else
          {
            Radio41791.this.seekBar.setProgress(position);
            Radio41791.this.setTimeText("0:00");
          }
          if (Radio41791.this.audioService.isPlaying())
            Radio41791.this.seekBar.postDelayed(Radio41791.this.progressUpdater, 1000L);
          return;
        }
        int position = Radio41791.this.audioService.getPosition();
        if (position != -1)
          Radio41791.this.setTimeText(TimeFormatter.format(position));
        else {
          Radio41791.this.setTimeText("0:00");
        }
        if (Radio41791.this.audioService.isPlaying())
          Radio41791.this.timeCurrentView.postDelayed(Radio41791.this.progressUpdater, 1000L);
      }
    }
  };

  /**
   * Builds the share sentence for one item. The title gets a bracketed detail list of artist,
   * album and year in that order, with empty parts skipped: title "Song", artist "A", no album,
   * year "1999" gives "Song (A, 1999)", and album "B" alone gives "Song (B)". Remote items get
   * their uri appended after a space. With no title the uri alone is used. The text is wrapped in
   * the listening_to string, and an empty result (null item, or no title and no uri) returns "".
   */
  private String getShareText(AudioItem item) {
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
        // Only remote items expose their uri; a local item shares just the formatted title.
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }

  /**
   * Stores the request code and track index first, so whichever path finishes later (rationale
   * dialog, permission result or write-settings result) can pick them up. Without
   * WRITE_EXTERNAL_STORAGE (checkSelfPermission not 0, that is not PERMISSION_GRANTED) it either
   * explains first or asks directly, and the grant arrives in onRequestPermissionsResult under the
   * same code. With the permission it maps request code to sound type, 1→1, 2→2 and 3→4, matching
   * getSoundTypeName.
   */
  private void setSoundWithPermission(int requestCode, int trackIndex) {
    this.permissionRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // -2 is the negative button and -1 the positive one; any answer other than positive
            // drops the pending request.
            switch (which) {
              case -2:
                Radio41791.this.permissionRequestCode = -1;
                Radio41791.this.pendingTrackIndex = -1;
                return;
              case -1:
                ActivityCompat.requestPermissions(Radio41791.this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio41791.this.permissionRequestCode);
                return;
              default:
                Radio41791.this.permissionRequestCode = -1;
                Radio41791.this.pendingTrackIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Radio41791.this.permissionRequestCode = -1;
            Radio41791.this.pendingTrackIndex = -1;
          }
        });
        return;
      }
      // The pending fields stay set here; onRequestPermissionsResult clears them.
      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      return;
    }
    // Unknown request codes fall through without setting anything, but the pending state is still
    // cleared below.
    switch (requestCode) {
      case 1:
        setSound(trackIndex, 1);
        break;
      case 2:
        setSound(trackIndex, 2);
        break;
      case 3:
        setSound(trackIndex, 4);
        break;
      default:
        break;
    }
    this.permissionRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing the age limit
   * through as MAX_AGE_MILLISECS. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * to PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev137436.app300438.Radio41791.PlaylistManager.action.LOAD", null, this,
        Radio41791_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", "Radio41791_playlist.json");
    intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Clears the pending task and item first so onSaveInstanceState stops recording an unfinished
   * fetch. The dialog swap is posted through handler: it closes progress dialog 3, fills the
   * trackInfo fields, resets the scroll offset and opens dialog 2.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          Radio41791.this.removeDialog(3);
          Radio41791.this.setTrackInfo(item, info);
          Radio41791.this.trackInfoScrollY = 0;
          Radio41791.this.showingTrackInfo = true;
          Radio41791.this.showDialog(2);
          Radio41791.this.canQueryStream(item.uri);
        }
      });
    }
  }

  /**
   * Writes the order into the activity's playlist and, separately, into the service's playlist,
   * because the two can be different objects. It persists the enum name under PLAYLIST_MODE, which
   * getPlaylistMode reads back with valueOf. A toast appears only for a non-empty message; the
   * options menu passes null.
   */
  private void setPlayOrder(Playlist.PlaylistOrder order, String message) {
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
        editor.putString("PLAYLIST_MODE", order.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Same pattern as setPlayOrder for repeat mode, stored under REPEAT_MODE.
   * PlaylistManagerReceiver resets loaded playlists to OFF.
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
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
    String shoutcast;
    // ShoutcastInfo.empty() is compared by identity. Any other non-null info adds the current song
    // after a blank line, plus a multi-line server summary in which a nonzero status counts
    // as online.
    if (info != null && info != ShoutcastInfo.empty()) {
      String separator = System.getProperty("line.separator");
      // E.g. item title "Morning Show" and song "Track X" give "Morning Show", a blank line, then
      // "Track X"; an empty song title leaves just the item title.
      trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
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
    // Artist, album and year are blanked so onPrepareDialog hides those rows for every track shown
    // through this path.
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * The same listener serves both buttons, so callers tell OK from Cancel by the which argument;
   * back or outside taps reach cancelListener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Pause is shown only when the player is playing and holds this screen's playlist; otherwise
   * play is shown. 8 is GONE and 0 is VISIBLE. The views are looked up lazily and cached in
   * fields.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isPlayingThisPlaylist();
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
   * False when the cache service is not bound or the path is null or empty; otherwise it checks
   * that the file exists at the location the service maps the name to.
   */
  private boolean isCachedFileAvailable(String path) {
    return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
  }

  /**
   * Rejects null and the one URL recorded in lastBadHtml, so a stream whose info fetch went bad is
   * not queried again in this session.
   */
  private boolean canQueryStream(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Write-settings access cannot be granted through requestPermissions, so OK opens the system's
   * manage-write-settings screen for this package with request code 50. onActivityResult then
   * rechecks canWriteSettings and resumes through setSoundWithPermission with the stored code and
   * index, which may still have to ask for storage.
   */
  private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
    this.permissionRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case -2:
            Radio41791.this.permissionRequestCode = -1;
            Radio41791.this.pendingTrackIndex = -1;
            return;
          case -1:
          {
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.mivorio.dev137436.app300438"));
            Radio41791.this.startActivityForResult(intent, 50);
            return;
          }
          default:
            Radio41791.this.permissionRequestCode = -1;
            Radio41791.this.pendingTrackIndex = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Radio41791.this.permissionRequestCode = -1;
        Radio41791.this.pendingTrackIndex = -1;
      }
    });
  }

  // Hands the loaded playlist to the audio service, keeping the currently playing track selected
  private void syncServicePlaylist(Playlist loadedPlaylist) {
    if (audioService != null && loadedPlaylist != null) {
      Playlist activePlaylist = audioService.getPlaylist();
      if (activePlaylist != null) {
        // When the service's playlist matches ours, index reconciliation is skipped and only the
        // playback state is copied before the handover.
        Playlist.prepare();
        if (!activePlaylist.matches(playlist)) {
          // The service is playing some other list, so it keeps it and nothing is handed over.
          if (!activePlaylist.isSameAs(loadedPlaylist)) {
            return;
          }
          // The service's own index is trusted only if its item is the one really playing.
          // Otherwise the playing item is looked up in the loaded list, first with indexOf and
          // then by uri. If the loaded list moved that track from 4 to 5, the selection follows it
          // to 5. A miss (-1) leaves the loaded list's index unchanged.
          int index = activePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem playingItem = audioService.getCurrentItem();
            if (playingItem != null) {
              index = loadedPlaylist.indexOf(playingItem);
              if (index == -1) {
                index = loadedPlaylist.indexOfUri(playingItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (loadedPlaylist.isValidIndex(index)) {
            loadedPlaylist.setCurrentIndex(index);
          }
        }
        loadedPlaylist.playbackState = audioService.getState();
      }
      // Reached both after reconciliation and when the service had no playlist at all.
      audioService.setPlaylist(loadedPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * One Toast is reused so a quick series of messages replaces the text instead of queueing
   * separate toasts.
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
   * -1 means take the text colour of the toolbar theme. If that theme attribute is missing
   * (resource id 0), themeColor keeps its previous value. themeTint is derived from themeColor
   * through the same theme when available. The colour is applied with SRC_IN to the play, pause
   * and stop icons and as text colour to the title and time views.
   */
  private void applyControlColor(int color) {
    if (color == -1) {
      int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeRes != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
        this.themeColor = color;
      }
    } else {
      this.themeColor = color;
    }
    themeTint = this.themeColor;
    int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeRes != 0) {
      themeTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeRes), this.themeColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.themeColor);
    }
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(this.themeColor);
    }
    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks in order: external storage mounted, playlist present, index valid with an item, not a
   * live stream, and for a ringtone (type 1) a phone radio. Each failure shows its own long toast.
   * On success SetRingtoneService does the work; its RINGTONE_SET or ERROR broadcast goes to
   * SetRingtoneReceiver.
   */
  private void setSound(int trackIndex, int soundType) {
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
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && soundType == 1) {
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
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
  }

  /**
   * The time view is looked up lazily and cached; nothing happens if the layout lacks it.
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
   * Moves the local selection first, then acts only if the adapter has an item at that index and
   * the service is connected. It hands over this playlist, starts the service's play action with
   * TRACK_INDEX, and either binds (the controls refresh from onServiceConnected) or refreshes the
   * controls at once.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
    if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Nulling the cached title view makes syncPlayerUi fetch the new now-playing text, since it
      // sets the title only when that field is null.
      trackTitleView = null;
      // serviceBindRequested is set before binding so onStart does not bind a second time while
      // the connection is still pending.
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      syncPlayerUi();
    }
  }

  /**
   * statusText is updated even when no title view exists, so saving state and the no_track
   * comparisons still see the latest text.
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
   * Maps sound types to display names: 1 ringtone, 2 notification, 4 alarm. Any other value, 3
   * included, throws IllegalArgumentException, which is why callers turn request code 3 into type
   * 4 first.
   */
  private String getSoundTypeName(int soundType) {
    int nameRes;
    if (soundType != 4) {
      switch (soundType) {
        case 1:
          nameRes = R.string.ringtone;
          break;
        case 2:
          nameRes = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
      }
    } else {
      nameRes = R.string.alarm_sound;
    }
    return getString(nameRes);
  }

  private static String getAnalyticsEventName() {
    // Evaluates to "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Rebuilds the playlist from the resource arrays through the manager. The descriptor with path,
   * order, repeat OFF and the class name as id must be set as the manager's current playlist
   * before EXPAND is sent. SAVE_AFTER_EXPANDING asks the manager to save the result, so the
   * PLAYLIST_EXPANDED handler does not save again. The refresh spinner stays until
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev137436.app300438.Radio41791.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio41791_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Radio41791/radio_playlist_11";
    builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    builder.order = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();
    Radio41791_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio41791_track_files);
    intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio41791_track_titles);
    intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio41791_track_descriptions);
    intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio41791_track_types);
    intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", "Radio41791_playlist.json");
    intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();
  }

  /**
   * Creates the adapter on the first call and only swaps its playlist afterwards, then restores
   * the saved scroll position. Auto-start fires only if the service is stopped, or paused on a
   * different list (&& binds tighter than ||), so a playing track is never interrupted.
   * autoPlayTrack is consumed even when it did not fire, and pendingAutoPlay is cleared once the
   * service is known.
   */
  private void refreshPlaylistView() {
    if (playlistView == null) {
      return;
    }
    if (playlistView.getAdapter() == null) {
      playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio41791));
    } else {
      AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !sameList) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!pendingAutoPlay) {
          return;
        }
        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !sameList) {
          playTrack(0);
        }
      }
      pendingAutoPlay = false;
    }
  }

  /**
   * Preferences file shared under a fixed name for play order and repeat mode, separate from the
   * activity's own getPreferences file used for the list position.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.mivorio.dev137436.app300438.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * A saved PLAYLIST_MODE name wins, and valueOf throws if the stored name matches no constant.
   * Without one the order falls back to the current playlist, then the service's order, then
   * SEQUENTIAL.
   */
  private Playlist.PlaylistOrder getPlaylistMode() {
    Playlist.PlaylistOrder order = null;
    SharedPreferences preferences = getAudioPreferences();
    String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
    if (savedMode != null) {
      order = Playlist.PlaylistOrder.valueOf(savedMode);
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
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      // Defaults to the top (0) when nothing has been saved.
      int position = preferences.getInt("listIndex", 0);
      if (this.listLayoutManager != null) {
        this.listLayoutManager.scrollToPosition(position);
      }
    }
  }

  /**
   * Stores the first fully visible row; -1, meaning no row is fully visible, is stored as 0.
   * Alongside it go the playlist's playback state name and current index.
   */
  private void saveListPosition() {
    if (listLayoutManager != null) {
      int firstVisiblePosition = listLayoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisiblePosition == -1) {
        firstVisiblePosition = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisiblePosition);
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
   * Forces the time back to visible so a blink stopped mid-phase does not leave it hidden.
   */
  private void stopBlink() {
    if (blinkTimer != null && timeCurrentView != null) {
      blinkTimer.stop();
      timeCurrentView.setVisibility(0);
    }
  }

  /**
   * Gate for most UI updates: true only when the service is bound and its playlist isSameAs the
   * one shown here.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    // Before API 23 the write-settings check does not exist, so access is assumed.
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

  /**
   * "phone" is the telephony service; a missing manager counts as having telephony, and only phone
   * type 0 (none) returns false.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }

  private static boolean isExternalStorageMounted() {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Expands the refresh item's action view when the menu exists; otherwise it records the request
   * in startProgressWhenReady for onCreateOptionsMenu to replay.
   */
  private void startRefreshProgress() {
    boolean pending;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    } else {
      pending = true;
    }
    startProgressWhenReady = pending;
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  private void startBlink() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * Acts only when the service plays this playlist. With a track loaded it sets the title (only if
   * the title view is not cached yet), shows the current position and posts progressUpdater while
   * playing. Without a track it shows "0:00". The buttons are updated in both cases.
   */
  private void syncPlayerUi() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.postDelayed(progressUpdater, 1000L);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * The playlist must be set as the manager's current playlist before SAVE is sent, because the
   * intent carries only the file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev137436.app300438.Radio41791.PlaylistManager.action.SAVE", null, this,
        Radio41791_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", "Radio41791_playlist.json");
    Radio41791_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  public final void onTrackClick(int trackIndex) {
    // Negative indices from the adapter are ignored.
    if (trackIndex < 0) {
      return;
    }
    playTrack(trackIndex);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's group id names the action and its item id carries the track index;
   * onContextItemSelected decodes both. Group 6 opens track info, and groups 1–4 are ringtone,
   * notification, alarm and share, each behind its feature flag, with the ringtone also needing
   * telephony.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio41791_activity_title);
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
    return parentReachability.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request code 50 comes back from the write-settings screen. If access is now granted and a
   * request is pending it continues to the storage step; otherwise the pending request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
          setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
        }
      } else {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play hands this playlist to the service and starts it at the current index, or 0 without a
   * playlist. Pause and stop forward to the service. Previous and next go to the service when it
   * plays this list; otherwise they only move the local selection and redraw the rows. Shuffle
   * flips the saved mode. Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a null mode
   * treated as OFF.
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
          intent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);
          startService(intent);
          getAnalyticsEventName();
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
          if (isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            return;
          }
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.next) {
          if (isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            return;
          }
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.indicator_shuffle) {
          if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
            setPlayOrder(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
          }
          setPlayOrder(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          return;
        }
        if (id == R.id.indicator_repeat) {
          Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
              ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
   * An item id of -1 or an unknown group goes to the superclass; every group handled here returns
   * true whether or not it acted.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId != -1) {
      int groupId = item.getGroupId();
      if (groupId != 6) {
        switch (groupId) {
          case 1:
            // Write-settings access is obtained first, and setSoundWithPermission then handles
            // storage, so both checks complete before setSound runs.
            if (ringtoneEnabled) {
              if (canWriteSettings()) {
                setSoundWithPermission(1, itemId);
                break;
              }
              requestWriteSettingsAndSet(1, itemId);
            }
            break;
          case 2:
            if (notificationEnabled) {
              if (canWriteSettings()) {
                setSoundWithPermission(2, itemId);
                break;
              }
              requestWriteSettingsAndSet(2, itemId);
            }
            break;
          case 3:
            if (alarmEnabled) {
              if (canWriteSettings()) {
                setSoundWithPermission(3, itemId);
                break;
              }
              requestWriteSettingsAndSet(3, itemId);
            }
            break;
          case 4:
            if (shareEnabled) {
              Intent intent = null;
              if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                  String text = getShareText(selected);
                  // A share with nothing to describe falls back to "listening to" plus the app's
                  // name.
                  String shareText = text.length() == 0
                      ? getString(R.string.listening_to, AppNames.getName(this, appNameId)) : text;
                  intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", shareText);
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
          case 11:
            // Download the track and start playing it once it is cached
            if (this.playlist != null) {
              AudioItem selected = this.playlist.getItem(itemId);
              if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = this.playlist;
                String title = selected.title;
                Intent playIntent = new Intent("com.mivorio.dev137436.app300438.audio.action.PLAY",
                    null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null) {
                  playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_MANAGER_PREFIX",
                    Radio41791_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.mivorio.dev137436.app300438.extra.TITLE", title);
                }
                Intent loadIntent = Radio41791_PlaylistManager.createLoadIntent(this, "Radio41791_playlist.json");
                playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (autoplayIntent != null) {
                  if (audioCacheService != null) {
                    audioCacheService.downloadFile(selected.uri, false, true, autoplayIntent);
                  } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", selected.uri);
                    downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(downloadIntent);
                  }
                  getAnalyticsEventName();
                  getActivityTitleForAnalytics();
                } else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
              }
            }
            break;
          case 12:
            // Download only, without playing afterwards; live streams and items that are not
            // downloadable are skipped.
            if (this.playlist != null) {
              AudioItem selected = this.playlist.getItem(itemId);
              if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                if (audioCacheService == null) {
                  Intent downloadIntent = new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", selected.uri);
                  downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY", false);
                  startService(downloadIntent);
                } else {
                  audioCacheService.downloadFile(selected.uri);
                }
              }
            }
            break;
          case 13:
            // Cancelling needs the bound cache service; nothing happens without it.
            if (this.playlist != null && audioCacheService != null) {
              AudioItem selected = this.playlist.getItem(itemId);
              if (selected != null) {
                audioCacheService.cancelDownload(selected.uri);
              }
            }
            break;
          case 14:
          case 15:
            playTrack(itemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
          case 16:
            // Pause and stop are sent only when the chosen row is the current track of the
            // playlist the service is playing.
            if (audioService != null && this.playlist != null
                && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
              audioService.playerType = 3;
              audioService.setAutoStart(false);
              startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
          case 17:
            if (audioService != null && this.playlist != null
                && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
              audioService.playerType = 3;
              audioService.setAutoStart(false);
              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
          case 18:
            // Resets saved progress to 0. If the row is the current track of the playing list,
            // playback is stopped first. The rows are redrawn only when something changed; without
            // a cache service a row that is not current is left as is.
            if (audioService != null && this.playlist != null) {
              boolean changed = false;
              if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                audioService.stopPlayback();
                if (audioCacheService != null) {
                  audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                }
                changed = true;
              } else if (audioCacheService != null) {
                audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                changed = true;
              }
              if (changed) {
                RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
            break;
          case 19:
            if (this.playlist != null) {
              AudioItem selected = this.playlist.getItem(itemId);
              if (selected != null) {
                if (audioCacheService == null) {
                  Intent deleteIntent = new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DELETE",
                      null, getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", selected.uri);
                  startService(deleteIntent);
                } else {
                  audioCacheService.deleteCachedFile(selected.uri);
                }
              }
            }
            break;
          default:
            return super.onContextItemSelected(item);
        }
      } else if (this.playlist != null) {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null) {
          trackInfoItem = selected;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcaster = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio41791_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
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
    playlistView = (RecyclerView) findViewById(R.id.recycler);
    playlistView.setHasFixedSize(true);
    listLayoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(listLayoutManager);
    if (appNameId == -1) {
      appNameId = AppNames.getNameResId(this);
    }
    boolean restoringTrackInfo;
    // Restores the track-info dialog contents and menu flags. A pending track-info fetch counts as
    // restoring the dialog even if it was not showing.
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        restoringTrackInfo = true;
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
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null) {
      // The auto-play extra is honoured only on a fresh start, so recreation after rotation does
      // not restart the track.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      intent.getBooleanExtra("fromNotification", false);
    }
    pendingAutoPlay = false;
    // When the manager is idle, an expandable source loads the saved JSON with a one-day age limit
    // (86,400,000 ms = 24 × 60 × 60 × 1000), or zero while a track-info dialog is being restored.
    // Otherwise the playlist is built from resources on the spot. While the manager is busy, the
    // flags are recomputed on a fresh start and the spinner is shown if an expansion is running;
    // the broadcast will deliver the playlist.
    if (!Radio41791_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio41791_track_types,
          R.array.Radio41791_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio41791/radio_playlist_11";
        Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio41791_track_files,
            R.array.Radio41791_track_titles,
            R.array.Radio41791_track_descriptions,
            R.array.Radio41791_track_types);
        resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        resourceBuilder.order = getPlaylistMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.id = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio41791_track_types,
            R.array.Radio41791_track_files);
      }
      if (Radio41791_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }
    // 3 is the music stream, so the volume keys adjust media volume on this screen.
    setVolumeControlStream(3);
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null) {
      displayRotation = defaultDisplay.getRotation();
    }
    applyControlColor(-1);
  }

  /**
   * Id 2 is the track-info dialog; its OK and cancel both clear showingTrackInfo. Id 3 is an
   * indeterminate progress dialog whose cancel aborts the running info task and removes itself, so
   * the next showDialog(3) builds a new one.
   */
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
                Radio41791.this.showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface di) {
                Radio41791.this.showingTrackInfo = false;
              }
            }).create();
        break;
      case 3:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface di) {
            if (Radio41791.this.trackInfoTask != null) {
              Radio41791.this.trackInfoTask.cancel(true);
              Radio41791.this.trackInfoTask = null;
              Radio41791.this.trackInfoItem = null;
              Radio41791.this.removeDialog(3);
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

  /**
   * When sharing is enabled the share item is forced into the bar (2 is always-show) with its
   * icon; otherwise it is removed. The refresh item is kept only if needRefreshAction is set, and
   * a spinner requested earlier is started now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(2);
        if (shareItem != null) {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running info task and drops the service reference; unbinding itself happens in
   * onStop.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Refresh saves the scroll position before re-expanding so the rebuilt list can return to it.
   * The repeat items need a playlist and are otherwise passed on. Share prefers the service's
   * now-playing text (skipping the no_track placeholder) plus the uri of a remote item, then the
   * current playlist item, then the app name. The shuffle items report unhandled, so the
   * superclass also sees them after the order is set.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        getAnalyticsEventName();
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
        String text = "";
        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0
              && !trackTitle.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, trackTitle);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = getShareText(playlist.getCurrentItem());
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
        setPlayOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setPlayOrder(Playlist.PlaylistOrder.SHUFFLE, null);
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
   * The list position is saved on every pause, so returning to the screen scrolls back to it.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // For dialog 2 every section (artist, album, year, server info, description) is shown when its
    // text is non-empty and its heading, divider and text are set GONE otherwise. The scroll
    // restore is posted so it runs after the new text is laid out, and it happens only when a
    // description is shown.
    if (id == 2) {
      if (this.showingTrackInfo && trackInfoView != null) {
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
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
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, Radio41791.this.trackInfoScrollY);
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
      // For dialog 3 a fetch is started each time the dialog is prepared. Live streams are queried
      // with Downloader unless canQueryStream rejects the URL, in which case the info is shown at
      // once with empty server data. Assets are read through an AssetFileDescriptor, and other
      // items go to FileInfoTask. The task is kept in trackInfoTask so cancelling the dialog can
      // stop it.
      AudioItem item = this.trackInfoItem;
      if (item != null) {
        if (item.trackType.isLiveStream()) {
          if (canQueryStream(item.uri)) {
            this.trackInfoItem = item;
            Downloader.DownloadListener callback = new TrackDownloadListener(this, item);
            Downloader streamTask = new Downloader(callback);
            trackInfoTask = streamTask;
            streamTask.execute(new String[]{item.uri});
            return;
          }
          showTrackInfo(item, ShoutcastInfo.empty());
          return;
        }
        this.trackInfoItem = item;
        TrackInfoCallback callback = new TrackInfoLoadedListener(this, item);
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(callback);
          trackInfoTask = assetTask;
          try {
            String uri = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            // E.g. folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder opens
            // "a.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            // A failed open clears the pending fetch and posts an error notice instead of leaving
            // the progress dialog waiting.
            trackInfoTask = null;
            this.trackInfoItem = null;
            if (handler != null) {
              handler.post(new TrackInfoErrorNotice(this, item));
            }
            return;
          }
        }
        FileInfoTask remoteTask = new FileInfoTask(callback);
        trackInfoTask = remoteTask;
        remoteTask.execute(new String[]{item.uri});
        return;
      }
      if (handler != null) {
        handler.post(new NoTrackInfoNotice(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * A sound is set only if the first result is 0 (PERMISSION_GRANTED); an empty result array, as
   * from an interrupted request, sets nothing. Code 3 maps to sound type 4 (alarm). The pending
   * request is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setSound(this.pendingTrackIndex, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setSound(this.pendingTrackIndex, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setSound(this.pendingTrackIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * For an expandable playlist, a manager status of EXPANDED triggers a new expansion and SAVED a
   * reload with the one-day age limit; other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio41791_PlaylistManager.getStatus(this);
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
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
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

  /**
   * The scroll offset is read from the live dialog only while it shows; otherwise the last stored
   * trackInfoScrollY is not written. The remaining fields are saved unconditionally and read back
   * in onCreate.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Binding waits for onServiceConnected; serviceBindRequested stops a second bind while that is
    // pending. The receivers are registered only when their field is null, and onStop unregisters
    // and nulls them, so each start registers exactly one of each. syncPlayerUi here does nothing
    // until the service is bound.
    streamMode = PodcastPreferences.getStreamMode(this);
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev137436.app300438.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app300438.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev137436.app300438.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev137436.app300438.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev137436.app300438.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev137436.app300438.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcaster.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app300438.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev137436.app300438.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcaster.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app300438.Radio41791.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev137436.app300438.Radio41791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev137436.app300438.Radio41791.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev137436.app300438.Radio41791.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev137436.app300438.Radio41791.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcaster.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    syncPlayerUi();
  }

  @Override
  public void onStop() {
    super.onStop();
    // The playlist is saved only when it is expandable and the manager is not already saving or
    // expanding.
    if (playlistExpandable && !Radio41791_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // A pending bind is unbound too, which withdraws it before the callback arrives. The cached
    // views are nulled so the next syncPlayerUi looks them up again and refreshes the title.
    if (serviceBound || serviceBindRequested) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcaster.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcaster.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcaster.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  /**
   * A background of -1 leaves the controls bar colour unchanged; the control colour, including -1
   * for the theme default, always goes to applyControlColor.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {
    if (backgroundColor != -1) {
      swatchColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(swatchColor);
      }
    }
    applyControlColor(controlColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * The activity field must be set before execute, as doInBackground reads the activity's playlist
   * and both services from the worker thread. The Boolean result says whether any cache entry
   * changed; onPostExecute then redraws the rows unless the task was cancelled.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Radio41791 activity;

    // Brings the cache states of the playlist's items in line with the files on disk and the player
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean playlistChanged = false;

      if (currentPlaylist != null && activity.audioCacheService != null)
      {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        // With the audio service known, the loop also queues auto-downloads, stops rows marked
        // playing or streaming that are not the current track, and writes the current track's live
        // state. Without it only the downloaded flag is reconciled with the files on disk.
        if (activity.audioService != null)
        {
          boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another list, items are compared against AudioItem.empty(); the
          // current-track status update below also requires sameList.
          AudioItem activePlayingItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int count = activity.playlist.size();
          playlistChanged = false;

          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrentTrack = item.isSameAs(activePlayingItem);

              if (activity.audioCacheService.isInCache(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                // A row flagged as downloaded loses the flag when caching is off or its file is
                // gone. A row in state DOWNLOADED without the flag gains it if the file exists, or
                // drops to NONE otherwise.
                if (cacheItem.downloaded)
                {
                  if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
                  {
                    activity.audioCacheService.setItemFlag(uri, false);
                    playlistChanged = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                  {
                    activity.audioCacheService.setItemFlag(uri, true);
                  }
                  else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  playlistChanged = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                if ((autoDownload) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isDownloadable()) && (!item.trackType.isLiveStream()))
                  {
                    activity.audioCacheService.downloadFile(item.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!sameList) || (!isCurrentTrack)))
                {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  playlistChanged = true;
                }
              }

              // The current track gets STREAMING or PLAYING while playing and PAUSED while paused;
              // in any other player state it is left unchanged.
              if ((sameList) && (isCurrentTrack))
              {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    service = activity.audioCacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    service = activity.audioCacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!activity.audioService.isPaused())
                  {
                    continue;
                  }
                  service = activity.audioCacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setItemStatus(uri, newState);
                playlistChanged = true;
              }
            }
          }
        }
        else {
          int count = activity.playlist.size();
          playlistChanged = false;

          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;

              if (activity.audioCacheService.isInCache(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                if (cacheItem.downloaded)
                {
                  if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                  {
                    // A downloaded item whose file is present needs no change, so playlistChanged
                    // stays as it was.
                    continue;
                  }
                  activity.audioCacheService.setItemFlag(uri, false);
                }
                else
                {
                  // Only items in state DOWNLOADED without the flag are corrected; every other
                  // state is skipped.
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  {
                    continue;
                  }
                  if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                  {
                    activity.audioCacheService.setItemFlag(uri, true);
                  }
                  else
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                playlistChanged = true;
              }
            }
          }
        }
      }

      return playlistChanged;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean playlistChanged = (Boolean) result;
      if ((!isCancelled()) && (playlistChanged) && (activity.playlistView != null))
      {
        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!"com.mivorio.dev137436.app300438.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev137436.app300438.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's current playlist with repeat
   * reset to OFF and the saved play order, reconcile it with the service and refresh the list.
   * PLAYLIST_NOT_LOADED falls back to expanding from resources. An ERROR broadcast with status
   * ERROR_EXPANDING hides the spinner, and valueOf throws if the status name matches no constant.
   * PLAYLIST_SAVED needs no action.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loaded = "com.mivorio.dev137436.app300438.Radio41791.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean send = true;

      if (loaded)
      {
        // && binds tighter than ||: the playlist is pushed only when the service exists and either
        // has no playlist or holds this same list, so a null service never reaches the push below.
        if ((audioService == null) || (audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))
          send = false;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlaylistOrder playOrder = getPlaylistMode();
        Playlist loadedPlaylist = Radio41791_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.order = playOrder;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          // Loaded playlists are saved again straight away, whereas after EXPAND the manager
          // already saved because SAVE_AFTER_EXPANDING was set.
          savePlaylist();
          if (send) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          syncPlayerUi();
          if ((audioService != null) && isPlayingThisPlaylist()
              && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startBlink();
          }
        }
        return;
      }
      if ("com.mivorio.dev137436.app300438.Radio41791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dev137436.app300438.Radio41791.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((audioService == null) || (audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))
          send = false;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlaylistOrder playOrder = getPlaylistMode();
        Playlist loadedPlaylist = Radio41791_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.order = playOrder;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          if (send) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshAction();
        return;
      }
      if (!"com.mivorio.dev137436.app300438.Radio41791.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev137436.app300438.Radio41791.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusName = intent.getStringExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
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
   * Every broadcast is ignored unless the service plays this screen's playlist, so another
   * screen's playback never changes these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev137436.app300438.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.STATE");
        intent.getIntExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlaybackState constant, since valueOf rejects anything else
        // with an exception. Preparing shows pause and zeroes progress. Stopped zeroes progress
        // and blanks the title unless it already shows no_track. Playing resyncs, which restarts
        // progressUpdater. Paused starts the blink. The rows are redrawn afterwards in every case.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlink();
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            syncPlayerUi();
            updatePlayPauseButtons(true);
            stopBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlink();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev137436.app300438.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing SEEK_POSITION extra reads as 0 and shows "0:00".
          int position = intent.getIntExtra("com.mivorio.dev137436.app300438.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
          return;
        }
        int position = intent.getIntExtra("com.mivorio.dev137436.app300438.extra.SEEK_POSITION", 0);
        setTimeText(TimeFormatter.format(position));
        return;
      }
      if ("com.mivorio.dev137436.app300438.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String message = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.NOW_PLAYING_TEXT");
        // An empty or missing text shows the no_track placeholder. New text that arrives while the
        // player is stopped is blanked unless the title already shows no_track.
        if ((message != null) && (message.length() != 0)) {
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
              && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
          {
            message = "";
          }
        } else {
          message = getString(R.string.no_track);
        }
        setTrackTitle(message);
        return;
      }
      // TRACK_CHANGED matches no branch; only ERROR shows its message in the title, and a null
      // message leaves the title unchanged.
      if (!"com.mivorio.dev137436.app300438.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev137436.app300438.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.ERROR_MESSAGE");
        if (errorMessage != null)
        {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
}
