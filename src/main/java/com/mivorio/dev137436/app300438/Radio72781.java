/*
 * Lists radio tracks from a playlist and drives their playback through a bound AudioService.
 * onCreate either builds the playlist from resource arrays or asks Radio72781_PlaylistManager to
 * load a saved copy. PlaylistManagerReceiver then installs the loaded or expanded playlist,
 * reconciles it with the service through syncServiceToPlaylist and redraws the list with
 * refreshList. onStart binds the service and registers three local broadcast receivers, and onStop
 * unregisters and unbinds them again, so service updates reach AudioServiceReceiver only between
 * those two calls. Track taps, control buttons, the options menu and the per-track context menu
 * become service intents, cache-service requests, ringtone requests or the track-info dialogs.
 * Shuffle and repeat choices are written to shared preferences, and the shuffle choice is read
 * back whenever a playlist is built or installed.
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

public class Radio72781 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextListener {
  private static boolean defaultEnabled = true;
  /**
   * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
   * be reached.
   */
  private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();
  /**
   * 0xffffffff is -1 as an int, so the check in onCreate replaces it with AppNames.getNameResId
   * unless something changed it first; the value is later passed to AppNames.getName when building
   * fallback share text.
   */
  int accentColor = 0xffffffff;

  /**
   * Together with pendingPermissionTrack, this holds the context-menu action (1 ringtone, 2
   * notification, 3 alarm) and the track index while a permission round trip is under way. -1
   * means nothing is pending, and every exit from that round trip resets both to -1.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionTrack = -1;
  private StreamMode playbackMode = StreamMode.STREAM;
  /**
   * Created lazily by showToast and reused, so rapid messages replace each other instead of
   * queuing.
   */
  private Toast toast = null;
  private int textColor = 0xDFFFFFFF;
  private int themeColor;
  private int secondaryColor = 0xDFFFFFFF;
  /**
   * serviceBound turns true only in onServiceConnected, while serviceBindRequested marks that
   * bindService has already been called. Checking both keeps onStart and playTrack from binding
   * twice while a connection is still pending; onStop clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  private boolean allowRingtone = false;
  private boolean allowNotificationSound = false;
  private boolean allowAlarmSound = false;
  private boolean allowShare = false;
  private boolean showShareAction = false;
  /**
   * Flipped on every blink tick, so it decides whether the next tick shows or hides the elapsed
   * time.
   */
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Track index taken from the launching intent's AutoPlayTrack extra, or -1 when there is none.
   * Whichever of onServiceConnected or refreshList first has both a playlist and a service
   * consumes it and sets it back to -1.
   */
  private int autoPlayTrack = -1;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoDescription;
  String trackInfoShoutcast;
  String trackInfoTitle;
  String trackInfoYear;
  AudioItem pendingItem;
  TrackInfoTask trackInfoLoader;
  /**
   * isNewHtml compares a live stream's uri with this value; when they are equal, the metadata
   * download is skipped and the dialog opens without station details. The value survives
   * recreation through the LastBad7Html state key.
   */
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  /**
   * When true, the next point that has both a playlist and a bound service starts track 0;
   * onCreate clears it, and onServiceConnected and refreshList clear it once used.
   */
  private boolean refreshPending;
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * progressWhenReady records that showRefreshAction ran before the options menu existed, so
   * onCreateOptionsMenu expands the refresh item once it is created. needRefreshAction decides
   * whether the refresh item stays in the menu at all.
   */
  private boolean progressWhenReady;
  private boolean needRefreshAction;
  /**
   * True from the moment showTrackInfo opens dialog 2 until that dialog is dismissed or cancelled;
   * onSaveInstanceState and onCreate use it to restore the dialog scroll and to choose the
   * playlist max age.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioCacheController pendingLoader;
  /**
   * Last text given to setTrackTitle. It is saved across recreation and compared with the no_track
   * string to decide whether a stopped player should blank the title.
   */
  private String statusText;
  private SeekBar seekBar;
  private boolean cacheBound;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheSyncTask cacheSyncTask;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Binding callbacks for AudioService. On connect, the service's playlist is adopted when it is
   * the same list as this screen's, or the service receives this screen's playlist when it has
   * none. Then any pending auto-play or refresh request is started.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder must be a ServiceBinder. serviceRef.get() may yield null, which is why the code
      // below checks audioService again before using it.
      Radio72781.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      Radio72781.this.serviceBound = true;
      // Runs before the playlists are reconciled below, so isPlayingThisPlaylist may still be
      // false here; later playTrack calls sync the UI again.
      Radio72781.this.syncPlaybackUi();
      // A service found paused on this list restarts the blinking elapsed-time display, the same
      // cue AudioServiceReceiver gives on a Paused broadcast.
      if (Radio72781.this.audioService != null && Radio72781.this.isPlayingThisPlaylist()
              && Radio72781.this.audioService.getState() == AudioService.PlaybackState.Paused) {
        if (Radio72781.this.blinkTask != null) {
          Radio72781.this.blinkTask.start();
        }
      }
      if (Radio72781.this.playlist != null && Radio72781.this.audioService != null) {
        Playlist servicePlaylist = Radio72781.this.audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // For the same list, the service's instance replaces the local one, so the current index
          // and playback state seen by the adapter are the service's own.
          if (Radio72781.this.playlist.isSameAs(servicePlaylist)) {
            Radio72781.this.playlist = servicePlaylist;
            Radio72781.this.audioService.playerType = 3;
            Radio72781.this.audioService.setAutoStart(false);
            AudioListAdapter adapter = (AudioListAdapter) Radio72781.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // A service whose playlist is missing or empty receives this screen's playlist, but
          // autostart is turned off so nothing begins playing.
          Radio72781.this.audioService.setPlaylist(Radio72781.this.playlist);
          Radio72781.this.audioService.playerType = 3;
          Radio72781.this.audioService.setAutoStart(false);
        }
        // Auto-play takes precedence over refreshPending, and both are cleared so refreshList
        // cannot start a second track afterwards.
        if (Radio72781.this.autoPlayTrack >= 0) {
          Radio72781.this.playTrack(Radio72781.this.autoPlayTrack);
          Radio72781.this.autoPlayTrack = -1;
          Radio72781.this.refreshPending = false;
          return;
        }
        if (Radio72781.this.refreshPending) {
          Radio72781.this.playTrack(0);
          Radio72781.this.refreshPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is dropped; audioService keeps its old reference, which is why
      // playTrack checks serviceBound before deciding to bind again.
      Radio72781.this.serviceBound = false;
    }
  };

  /**
   * Binding callbacks for AudioCacheService. On connect, the service is given the name of its
   * working cache file and asked to load this screen's own cache file.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      Radio72781.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      Radio72781.this.cacheBound = true;
      Radio72781.this.audioCacheService.setCurrentFile("audio_cache.dat");
      Radio72781.this.audioCacheService.requestLoad("Radio72781_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      Radio72781.this.cacheBound = false;
      // pendingLoader is cleared together with the bound flag so no loader outlives the
      // connection.
      Radio72781.this.pendingLoader = null;
    }
  };

  // Toggles the elapsed time view while playback is paused
  private BlinkHandler blinkTask = new BlinkHandler(new Runnable() {
    @Override
    public final void run() {
      // Each run toggles between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the view's layout
      // space, so the neighbouring controls don't shift while it blinks.
      if (Radio72781.this.timeCurrentView != null) {
        if (Radio72781.this.blinkVisible) {
          Radio72781.this.timeCurrentView.setVisibility(0);
        } else {
          Radio72781.this.timeCurrentView.setVisibility(4);
        }
        Radio72781.this.blinkVisible = !Radio72781.this.blinkVisible;
      }
    }
  });

  /**
   * Polls the service once a second while it plays, writing the position to the seek bar when
   * there is one and always to the elapsed-time text. It reschedules itself only while isPlaying()
   * is true, so it stops by itself after a pause or stop. A position of -1 is shown as 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (Radio72781.this.audioService != null) {
        if (Radio72781.this.seekBar != null) {
          int pos = Radio72781.this.audioService.getPosition();
          if (pos != -1) {
            Radio72781.this.seekBar.setProgress(pos);
            Radio72781.this.setCurrentTimeText(TimeFormatter.format(pos));
          } else {
            Radio72781.this.seekBar.setProgress(pos);
            Radio72781.this.setCurrentTimeText("0:00");
          }
          if (Radio72781.this.audioService.isPlaying()) {
            Radio72781.this.seekBar.postDelayed(Radio72781.this.progressUpdater, 1000L);
          }
          return;
        }
        // Without a seek bar the loop posts through timeCurrentView. syncPlaybackUi makes the
        // first post only when that view has been found, so the later posts have a view to use.
        int pos = Radio72781.this.audioService.getPosition();
        if (pos != -1) {
          Radio72781.this.setCurrentTimeText(TimeFormatter.format(pos));
        } else {
          Radio72781.this.setCurrentTimeText("0:00");
        }
        if (Radio72781.this.audioService.isPlaying()) {
          Radio72781.this.timeCurrentView.postDelayed(Radio72781.this.progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Always yields "radio_event", because the literal is lower-cased before the suffix is added.
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the
   * getPreferences(0) file that stores the scroll position.
   */
  private SharedPreferences getPrefs() {
    return this.getSharedPreferences("com.mivorio.dev137436.app300438.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The saved preference wins; otherwise the order comes from the local playlist, then from the
   * service, then SEQUENTIAL. Enum.valueOf throws IllegalArgumentException if the stored text is
   * not a constant name.
   */
  private Playlist.PlaylistOrder getPlaylistMode() {
    Playlist.PlaylistOrder playlistOrder = null;
    SharedPreferences prefs = this.getPrefs();
    String savedOrder = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
    if (savedOrder != null) {
      playlistOrder = Playlist.PlaylistOrder.valueOf(savedOrder);
    }
    if (playlistOrder == null) {
      if (this.playlist != null) {
        playlistOrder = this.playlist.order;
      } else if (this.audioService != null) {
        playlistOrder = this.audioService.getPlaylistOrder();
      } else {
        playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
      }
    }
    return playlistOrder;
  }

  /**
   * Asks the playlist manager service to read Radio72781_playlist.json. maxAgeMillis passes
   * through unchanged as the MAX_AGE extra. The outcome comes back as a PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev137436.app300438.Radio72781.PlaylistManager.action.LOAD", null, this, Radio72781_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", "Radio72781_playlist.json");
    intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    this.startService(intent);
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev137436.app300438.Radio72781.PlaylistManager.action.SAVE", null, this, Radio72781_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", "Radio72781_playlist.json");
    // The playlist reaches the manager through the static setCurrentPlaylist rather than through
    // the intent, so it must be stored before startService is called.
    Radio72781_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(intent);
  }

  /**
   * Updates both the local and the service playlist because they can be separate objects; after
   * onServiceConnected adopts the service's list they are the same object and the second write
   * changes nothing. The choice is then persisted so getPlaylistMode returns it.
   */
  private void setShuffleMode(Playlist.PlaylistOrder order, String toastText) {
    if (this.playlist != null) {
      this.playlist.order = order;
    }
    Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.order = order;
    }
    SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", order.name());
        // commit writes synchronously, so the mode is stored before the toast appears and before
        // any later getPlaylistMode call.
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      this.showToast(toastText);
    }
  }

  /**
   * One Toast is reused, so quick repeated messages replace the text rather than queue.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one listener, which tells them apart by its which argument
    // (BUTTON_POSITIVE is -1, BUTTON_NEGATIVE is -2). Back or an outside touch goes to
    // cancelListener instead.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The service is told through setRepeatMode while the local playlist field is set directly;
   * either may be absent, and the preference is written regardless.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
    SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      this.showToast(toastText);
    }
  }

  /**
   * Moves the local current index, hands the playlist to the service and sends a play intent
   * carrying the index. Nothing beyond the index change happens when the adapter has no item at
   * that position or there is no service reference yet.
   */
  private void playTrack(int position) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(position);
    }
    AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
    if (item != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoStart(false);
      Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      playIntent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", position);
      this.startService(playIntent);
      // syncPlaybackUi writes the title only when this field is null, so clearing it forces the
      // new track's now-playing text to be shown.
      this.trackTitleView = null;
      // audioService can still be set after onServiceDisconnected, so the connection is
      // re-established using the same play intent; BIND_AUTO_CREATE creates the service if needed.
      if (!this.serviceBound) {
        this.serviceBindRequested = true;
        this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        this.syncPlaybackUi();
      }
    }
  }

  /**
   * Shows exactly one of play and pause, and shows pause only when the service plays this screen's
   * playlist. For example, another screen's list playing still shows play here. Visibility 8 is
   * GONE, so the hidden button takes no space.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean isPlayingState = isPlaying && this.isPlayingThisPlaylist();

    if (this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }

    if (this.playButton != null) {
      if (isPlayingState) {
        this.playButton.setVisibility(8);
      } else {
        this.playButton.setVisibility(0);
      }
    }

    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }

    if (this.pauseButton != null) {
      if (isPlayingState) {
        this.pauseButton.setVisibility(0);
      } else {
        this.pauseButton.setVisibility(8);
      }
    }
  }

  private void setCurrentTimeText(String text) {
    if (this.timeCurrentView == null) {
      this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
    }

    if (this.timeCurrentView != null) {
      this.timeCurrentView.setText(text);
    }
  }

  /**
   * statusText is updated even when the view can't be found, so the text still reaches
   * onSaveInstanceState.
   */
  private void setTrackTitle(String title) {
    this.statusText = title;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
    }

    if (this.trackTitleView != null) {
      this.trackTitleView.setText(title);
    }
  }

  /**
   * Returns false whenever the service, the local playlist or a match between them is missing; the
   * playlists are compared with isSameAs rather than by reference.
   */
  private boolean isPlayingThisPlaylist() {
    return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
  }

  /**
   * Brings the title, elapsed time and buttons in line with the service, but only when the service
   * plays this screen's list; otherwise the controls are left untouched. While the service plays,
   * it starts the once-a-second progressUpdater.
   */
  private void syncPlaybackUi() {
    if (this.audioService != null && this.isPlayingThisPlaylist()) {
      if (this.audioService.hasTrack()) {
        // The title is written only when no cached view exists; playTrack and onStop clear the
        // cache so that a new track's text appears.
        if (this.trackTitleView == null) {
          this.setTrackTitle(this.audioService.getNowPlayingText());
        }

        int pos = this.audioService.getPosition();
        this.setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
        if (this.audioService.isPlaying() && this.timeCurrentView != null) {
          this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
        }
      } else {
        this.setCurrentTimeText("0:00");
      }

      this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

  }

  // Hands a freshly loaded playlist to the service, keeping the service's current track
  private void syncServiceToPlaylist(Playlist newPlaylist) {
    if (this.audioService != null && newPlaylist != null) {
      Playlist current = this.audioService.getPlaylist();
      if (current != null) {
        Playlist.prepare();
        // When the service's playlist isn't the current local one but is the same list as the new
        // one, the new list takes over the service's position. The index is kept only if it still
        // points at the service's current item; otherwise the item is looked up by identity, then
        // by uri. Example: the service's list says index 2 but is playing item X, and the new list
        // holds X at 4, so the new current index becomes 4.
        if (!current.matches((Object) this.playlist)) {
          if (!current.isSameAs(newPlaylist)) {
            // A service playing some other list is left alone: returning here skips setPlaylist.
            return;
          }
          int index = current.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // isValidIndex filters out -1 and out-of-range results, leaving the new list's own
          // current index when no match was found.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The playback state is copied whenever the service had a playlist, including when it
        // matched the local one, so the adapter can show the right row state.
        newPlaylist.playbackState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  /**
   * Runs the pending set-as action at once if write-external-storage is already granted (0 is
   * PERMISSION_GRANTED). Otherwise it asks for the permission, first showing a rationale dialog
   * when the platform says one is due. The request code is the action type, so
   * onRequestPermissionsResult can map 1, 2 and 3 back to setAsMedia.
   */
  private void requestStoragePermission(int type, int track) {
    this.pendingPermissionType = type;
    this.pendingPermissionTrack = track;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case -2:
                Radio72781.this.pendingPermissionType = -1;
                Radio72781.this.pendingPermissionTrack = -1;
                break;
              case -1:
                // pendingPermissionType equals the type stored above, so this request uses the
                // same code as the direct request below.
                ActivityCompat.requestPermissions(Radio72781.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio72781.this.pendingPermissionType);
                break;
              default:
                Radio72781.this.pendingPermissionType = -1;
                Radio72781.this.pendingPermissionTrack = -1;
            }

          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Radio72781.this.pendingPermissionType = -1;
            Radio72781.this.pendingPermissionTrack = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
      }
    } else {
      // Action 3 (alarm) becomes setAsMedia type 4; types outside 1 to 3 do nothing but still
      // clear the pending state.
      switch (type) {
        case 1:
          this.setAsMedia(track, 1);
          break;
        case 2:
          this.setAsMedia(track, 2);
          break;
        case 3:
          this.setAsMedia(track, 4);
      }

      this.pendingPermissionType = -1;
      this.pendingPermissionTrack = -1;
    }

  }

  /**
   * WRITE_SETTINGS is not granted through a runtime dialog, so the positive button opens the
   * system's manage-write-settings screen for this package with request code 50. onActivityResult
   * then checks the grant again and continues to the storage step using the stored type and track.
   */
  private void requestWriteSettingsPermission(int type, int track) {
    this.pendingPermissionType = type;
    this.pendingPermissionTrack = track;
    this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case -2:
            Radio72781.this.pendingPermissionType = -1;
            Radio72781.this.pendingPermissionTrack = -1;
            break;
          case -1:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.mivorio.dev137436.app300438"));
            Radio72781.this.startActivityForResult(intent, 50);
            break;
          default:
            Radio72781.this.pendingPermissionType = -1;
            Radio72781.this.pendingPermissionTrack = -1;
        }

      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Radio72781.this.pendingPermissionType = -1;
        Radio72781.this.pendingPermissionTrack = -1;
      }
    });
  }

  /**
   * Creates the adapter on the first call and swaps the playlist into it afterwards, then restores
   * the saved scroll position. With a service present, a pending auto-play track (or track 0 when
   * refreshPending is set) starts only if the service is preparing, or if it is paused on a
   * different list. For example, a service paused on another screen's list starts the track, while
   * a service playing anything does not. Either way the pending request is consumed.
   */
  private void refreshList() {
    boolean startPlay = false;
    if (this.recyclerView == null) {
      return;
    }

    if (this.recyclerView.getAdapter() == null) {
      // This activity serves as the context and as both the click and the context-menu listener
      // for the rows.
      this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio72781));
    } else {
      AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }

    this.restoreScrollPosition();
    if (this.playlist != null && this.audioService != null) {
      if (this.autoPlayTrack >= 0) {
        boolean songChanged = !this.playlist.isSameAs(this.audioService.getPlaylist());
        // && binds tighter than ||, so this reads as preparing, or paused with a different list.
        if (this.audioService.isPreparing() || this.audioService.isPaused() && songChanged) {
          startPlay = true;
        }

        if (startPlay) {
          this.playTrack(this.autoPlayTrack);
        }

        this.autoPlayTrack = -1;
      } else if (this.refreshPending) {
        boolean songChanged = !this.playlist.isSameAs(this.audioService.getPlaylist());
        if (this.audioService.isPreparing() || this.audioService.isPaused() && songChanged) {
          startPlay = true;
        }

        if (startPlay) {
          this.playTrack(0);
        }
      } else {
        return;
      }

      this.refreshPending = false;
    }
  }

  /**
   * Reads listIndex from this activity's private preferences, defaulting to 0 (the top of the
   * list).
   */
  private void restoreScrollPosition() {
    int savedIndex = 0;
    SharedPreferences prefs = this.getPreferences(0);
    if (prefs != null) {
      savedIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(savedIndex);
      }
    }

  }

  /**
   * A result of -1 from findFirstCompletelyVisibleItemPosition (no row fully visible) is stored as
   * 0. The playback state and current index are saved alongside, but restoreScrollPosition reads
   * back only listIndex.
   */
  private void saveScrollPosition() {
    if (this.layoutManager != null) {
      int firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleIndex == -1) {
        firstVisibleIndex = 0;
      }

      SharedPreferences prefs = this.getPreferences(0);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisibleIndex);
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }

    }
  }

  @Override
  public final void onTrackClick(int position) {
    // Negative positions, such as a row no longer bound to the adapter, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
    if (this.playlist != null && this.playlist.isValidIndex(index)) {
      AudioItem item = this.playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (this.allowRingtone && this.isPhoneAvailable()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }

      if (this.allowNotificationSound) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }

      if (this.allowAlarmSound) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (this.allowShare) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }

  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Radio72781_activity_title);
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
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // The "material" key is passed unchanged to the shared ParentChecker.
    return sharedHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 is the return from the write-settings screen. The result code carries no
    // grant, so canWriteSettings is checked again: if granted, the flow continues to the storage
    // permission step; if not, the pending action is dropped.
    if (requestCode == 50) {
      if (this.canWriteSettings()) {
        if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
          this.requestStoragePermission(this.pendingPermissionType, this.pendingPermissionTrack);
        }
      } else {
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  // Music controller buttons
  @Override
  public void onClick(View v) {
    if (v != null) {
      int idRef = v.getId();
      if (idRef == R.id.play) {
        if (this.audioService != null) {
          // The service receives this screen's playlist and its current index, so play restarts
          // this list even if another one was loaded; with no local playlist, index 0 is sent.
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 3;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);
          this.startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (idRef == R.id.pause) {
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      } else if (idRef == R.id.stop) {
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      } else if (idRef == R.id.prev) {
        // Prev and next go to the service only while it plays this list; otherwise only the local
        // current index moves and the list redraws to show the new selection.
        if (this.isPlayingThisPlaylist()) {
          this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        } else if (this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (idRef == R.id.next) {
        if (this.isPlayingThisPlaylist()) {
          this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        } else if (this.playlist != null) {
          this.playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (idRef == R.id.indicator_shuffle) {
        // The toggle reads the effective mode from getPlaylistMode, so a saved preference decides
        // even when the playlist says otherwise.
        if (this.getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
          this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
        } else {
          this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
      } else if (idRef == R.id.indicator_repeat) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or null mode
        // counts as OFF. For example, with no playlist one tap turns on repeat-one, but only the
        // service and the preference change.
        Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
          case OFF:
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                    this.getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                    this.getString(R.string.repeating_all_songs));
            return;
          case ALL_TRACKS:
            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
            break;
          default:
            return;
        }
      }
    }

  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id carries the track index and the group id carries the action, as set up in
    // onCreateTrackContextMenu. Items with id -1 fall through to super.
    int trackIndex = item.getItemId();
    if (trackIndex != -1) {
      int menuId = item.getGroupId();
      // Group 6 (Track Info) is handled in the final else branch. Groups 1–4 come from
      // onCreateTrackContextMenu, 11–19 from the inner switch, and any other group goes to super.
      if (menuId != 6) {
        Intent intent = null;
        switch (menuId) {
          case 1:
            // Set as ringtone
            if (Radio72781.this.allowRingtone) {
              if (Radio72781.this.canWriteSettings()) {
                Radio72781.this.requestStoragePermission(1, trackIndex);
              } else {
                Radio72781.this.requestWriteSettingsPermission(1, trackIndex);
              }
            }
            break;

          case 2:
            // Set as notification sound
            if (Radio72781.this.allowNotificationSound) {
              if (Radio72781.this.canWriteSettings()) {
                Radio72781.this.requestStoragePermission(2, trackIndex);
              } else {
                Radio72781.this.requestWriteSettingsPermission(2, trackIndex);
              }
            }
            break;

          case 3:
            // Set as alarm sound
            if (Radio72781.this.allowAlarmSound) {
              if (Radio72781.this.canWriteSettings()) {
                Radio72781.this.requestStoragePermission(3, trackIndex);
              } else {
                Radio72781.this.requestWriteSettingsPermission(3, trackIndex);
              }
            }
            break;
          case 4:
            // Share
            if (allowShare) {
              if (playlist != null) {
                AudioItem itemInfo = playlist.getItem(trackIndex);
                if (itemInfo != null) {
                  String nowPlaying = buildNowPlayingText(itemInfo);
                  // An item with neither a title nor a uri yields empty text, which falls back to
                  // the generic listening-to line with the app name.
                  if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppNames.getName(this, accentColor));
                  }
                  intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", nowPlaying);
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
          default:
            boolean played = false;
            switch (menuId) {
              case 11:
                // Download and play
                if (Radio72781.this.playlist != null) {
                  AudioItem playItem = Radio72781.this.playlist.getItem(trackIndex);
                  if (playItem != null && playItem.isDownloadable() && !playItem.trackType.isLiveStream()) {
                    // The play intent is wrapped in a PendingIntent so the cache service can fire
                    // it once the file is downloaded. A PendingIntent for loading
                    // Radio72781_playlist.json travels inside it as the PLAYLIST_LOAD_INTENT
                    // extra. Fresh IdGenerator request codes keep the system from handing back an
                    // earlier matching PendingIntent.
                    int cachePendingId = IdGenerator.next();
                    Playlist targetPlaylist = Radio72781.this.playlist;
                    String title = playItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev137436.app300438.audio.action.PLAY", null, Radio72781.this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);
                    if (targetPlaylist != null) {
                      playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_ID", targetPlaylist.id);
                    }

                    playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_MANAGER_PREFIX", Radio72781_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                      playIntent.putExtra("com.mivorio.dev137436.app300438.extra.TITLE", title);
                    }

                    Intent loadIntent = Radio72781_PlaylistManager.createLoadIntent(Radio72781.this, "Radio72781_playlist.json");
                    playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio72781.this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent playPendingIntent = PendingIntent.getService(Radio72781.this, cachePendingId, playIntent, 0);
                    if (playPendingIntent != null) {
                      // A bound cache service is called directly; otherwise a DOWNLOAD intent with
                      // AUTOPLAY true starts the service, which then receives the same
                      // PendingIntent.
                      if (Radio72781.this.audioCacheService != null) {
                        Radio72781.this.audioCacheService.downloadFile(playItem.uri, false, true, playPendingIntent);
                        played = true;
                      } else {
                        Intent cacheIntent = new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DOWNLOAD", null, Radio72781.this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", playItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY_INTENT", playPendingIntent);
                        Radio72781.this.startService(cacheIntent);
                        played = true;
                      }
                    } else {
                      Toast.makeText(Radio72781.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                  }
                }
                break;
              case 12:
                // Download only
                if (Radio72781.this.playlist != null) {
                  AudioItem downloadItem = Radio72781.this.playlist.getItem(trackIndex);
                  if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLiveStream()) {
                    // Without a bound cache service the download goes through a DOWNLOAD intent
                    // with AUTOPLAY false; with one, the direct call is used.
                    if (Radio72781.this.audioCacheService == null) {
                      Intent downloadIntent = new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DOWNLOAD", null, Radio72781.this.getApplicationContext(), AudioCacheService.class);
                      downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", downloadItem.uri);
                      downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY", false);
                      Radio72781.this.startService(downloadIntent);
                    } else {
                      Radio72781.this.audioCacheService.downloadFile(downloadItem.uri);
                    }
                  }
                }
                break;
              case 13:
                // Cancel download
                if (Radio72781.this.playlist != null && Radio72781.this.audioCacheService != null) {
                  AudioItem cancelItem = Radio72781.this.playlist.getItem(trackIndex);
                  if (cancelItem != null) {
                    Radio72781.this.audioCacheService.cancelDownload(cancelItem.uri);
                  }
                }
                break;
              case 14:
              case 15:
                // Groups 14 and 15 both play the chosen track and count as a play for the event
                // calls below.
                Radio72781.this.playTrack(trackIndex);
                played = true;
                break;
              case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);
                  Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(pauseIntent);
                }
                break;
              case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);
                  Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(stopIntent);
                }
                break;
              case 18:
                // Restart from the beginning
                if (Radio72781.this.audioService != null && Radio72781.this.playlist != null) {
                  boolean changed = false;
                  // For the service's current track, playback stops and the stored progress resets
                  // to 0; for any other track only the stored progress resets. Without a cache
                  // service the non-current case changes nothing and skips the redraw.
                  if (Radio72781.this.playlist.isSameAs(Radio72781.this.audioService.getPlaylist()) && Radio72781.this.playlist.isCurrentIndex(trackIndex)) {
                    Radio72781.this.audioService.playerType = 3;
                    Radio72781.this.audioService.setAutoStart(false);
                    Radio72781.this.audioService.stopPlayback();
                    if (Radio72781.this.audioCacheService != null) {
                      Radio72781.this.audioCacheService.setItemProgress(Radio72781.this.playlist.getUri(trackIndex), 0);
                    }

                    changed = true;
                  } else if (Radio72781.this.audioCacheService != null) {
                    Radio72781.this.audioCacheService.setItemProgress(Radio72781.this.playlist.getUri(trackIndex), 0);
                    changed = true;
                  }

                  if (changed) {
                    RecyclerView.Adapter adapter = Radio72781.this.recyclerView.getAdapter();
                    if (adapter != null) {
                      adapter.notifyDataSetChanged();
                    }
                  }
                }
                break;
              case 19:
                // Delete cached file
                if (Radio72781.this.playlist != null) {
                  AudioItem deleteItem = Radio72781.this.playlist.getItem(trackIndex);
                  if (deleteItem != null) {
                    if (Radio72781.this.audioCacheService == null) {
                      Intent deleteIntent = new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DELETE", null, Radio72781.this.getApplicationContext(), AudioCacheService.class);
                      deleteIntent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", deleteItem.uri);
                      Radio72781.this.startService(deleteIntent);
                    } else {
                      Radio72781.this.audioCacheService.deleteCachedFile(deleteItem.uri);
                    }
                  }
                }
                break;
              default:
                return super.onContextItemSelected(item);
            }

            if (played) {
              getEventName();
              getActivityTitleForAnalytics();
            }
            break;
        }
      } else if (Radio72781.this.playlist != null) {
        // Context Menu: Track Info
        AudioItem infoItem = Radio72781.this.playlist.getItem(trackIndex);
        // showDialog(3) leads to onPrepareDialog(3), which starts fetching the info for
        // pendingItem.
        if (infoItem != null) {
          Radio72781.this.pendingItem = infoItem;
          Radio72781.this.showDialog(3);
        }
      }

      // Any non -1 item id counts as handled, even when a disabled flag or a missing playlist
      // meant nothing happened.
      return true;
    } else {
      return super.onContextItemSelected(item);
    }
  }

  /**
   * Inflates the radio controls, wires the buttons, restores the saved dialog and menu state, then
   * gets the playlist. When the manager is idle, an expandable list is loaded from file through
   * the manager and any other list is built from resources in place. When the manager is already
   * loading or expanding, no new load starts; only the refresh spinner is restored.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Radio72781_activity_title);
    ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated root keeps the id from its own layout file.
      stub.setInflatedId(-1);
      View childView = stub.inflate();
      if (childView == null) {
        stub.setVisibility(8);
      }
    }

    if (this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }

    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }

    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    if (this.stopButton == null) {
      this.stopButton = (ImageButton)this.findViewById(R.id.stop);
    }

    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }

    this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
    // Fixed size means adapter updates don't force RecyclerView to ask its parent for a new
    // layout.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.accentColor == -1) {
      this.accentColor = AppNames.getNameResId(this);
    }

    boolean trackInfoBeingLoaded = false;
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // An open info dialog counts as loading too; that choice later sets a zero max age for the
      // playlist load.
      trackInfoBeingLoaded = this.showingTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.pendingItem != null) {
        trackInfoBeingLoaded = true;
      }

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }

      this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = this.getIntent();
    if (intent != null) {
      // AutoPlayTrack is honoured only on a fresh start; after recreation the value is -1 so the
      // track does not start a second time.
      this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      intent.getBooleanExtra("fromNotification", false);
    }

    this.refreshPending = false;
    if (!Radio72781_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio72781_track_types, R.array.Radio72781_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        // One day, 24 times 60 times 60 times 1000, which is 86400000 ms, normally; 0 while track
        // info is shown or being fetched.
        long maxAgeMillis = !this.showingTrackInfo && !trackInfoBeingLoaded ? 86400000L : 0L;
        this.loadPlaylist(maxAgeMillis);
      } else {
        // A non-expandable list is built in memory from the four resource arrays and shown at
        // once, with no round trip through the manager.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio72781/radio_playlist_1";
        builder = builder.fromResources(this, R.array.Radio72781_track_files, R.array.Radio72781_track_titles, R.array.Radio72781_track_descriptions, R.array.Radio72781_track_types);
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.order = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        this.playlist = builder.build();
        this.refreshList();
      }
    } else {
      if (savedInstanceState == null) {
        // The expandable flag is computed again only on a fresh start; after recreation the value
        // restored from the bundle stands.
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio72781_track_types, R.array.Radio72781_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }

      if (Radio72781_PlaylistManager.isExpanding(this)) {
        this.showRefreshAction();
      }
    }

    // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
    // screen.
    this.setVolumeControlStream(3);
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      this.lastRotation = display.getRotation();
    }
    // -1 makes applyThemeColors take the text colour from the toolbar theme.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2:
        // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child views.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(this.trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialogInterface, int which) {
                    Radio72781.this.showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialogInterface) {
                    Radio72781.this.showingTrackInfo = false;
                  }
                })
                .create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            // Cancelling the spinner interrupts the running loader and forgets the item, so a
            // later callback finds no pending state.
            if (Radio72781.this.trackInfoLoader != null) {
              Radio72781.this.trackInfoLoader.cancel(true);
              Radio72781.this.trackInfoLoader = null;
              Radio72781.this.pendingItem = null;
              Radio72781.this.removeDialog(3);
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
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    MenuItem shareMenuItem;
    if (this.showShareAction) {
      shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(2);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(2);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressWhenReady) {
        this.showRefreshAction();
      }
    } else {
      this.refreshMenuItem = null;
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
  public void onDestroy() {
    if (this.trackInfoLoader != null) {
      this.trackInfoLoader.cancel(true);
      this.trackInfoLoader = null;
    }

    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        this.saveScrollPosition();
        this.refreshPlaylist();
        getEventName();
        this.getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.share: {
        String nowPlaying = "";
        // The service's now-playing text comes first, with the uri appended for remote items. For
        // example, title Song on a remote item with uri U gives the listening_to text for Song, a
        // space, then U. Without a service track, the local current item is used.
        if (this.audioService != null && this.audioService.hasTrack()) {
          String currentTitle = this.audioService.getNowPlayingText();
          if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
            nowPlaying = this.getString(R.string.listening_to, currentTitle);
          }

          AudioItem currentItem = this.audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (nowPlaying.length() > 0) {
              nowPlaying = nowPlaying + " ";
            }

            nowPlaying = nowPlaying + currentItem.uri;
          }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          AudioItem currentItem = this.playlist.getCurrentItem();
          nowPlaying = this.buildNowPlayingText(currentItem);
        }

        if (nowPlaying.length() == 0) {
          nowPlaying = this.getString(R.string.listening_to, AppNames.getName(this, this.accentColor));
        }

        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
        this.startActivity(shareIntent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
        break;
      case R.id.stop:
        if (this.audioService != null) {
          Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(stopIntent);
        }
        handled = true;
        break;
    }

    return handled ? true : super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saving here means the list position survives even if the process is killed while in the
    // background.
    saveScrollPosition();
    retainingConfig = false;
  }

  // Fills in the track info dialog (2) or starts fetching the info (3)
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // Each section below follows the same pattern: heading, divider and text are VISIBLE when
      // the value is non-empty and GONE otherwise, so empty fields leave no gap.
      if (this.showingTrackInfo && this.trackInfoView != null) {
        TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null) {
          String title = this.trackInfoTitle;
          if (title != null && title.length() > 0) {
            titleTextView.setText(this.trackInfoTitle);
          } else {
            titleTextView.setText(this.getString(R.string.track_has_no_title));
          }
        }

        View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(0);
          }

          if (artistLineView != null) {
            artistLineView.setVisibility(0);
          }

          if (artistText != null) {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(0);
          }
        } else {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(8);
          }

          if (artistLineView != null) {
            artistLineView.setVisibility(8);
          }

          if (artistText != null) {
            artistText.setVisibility(8);
          }
        }

        View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(0);
          }

          if (albumLineView != null) {
            albumLineView.setVisibility(0);
          }

          if (albumText != null) {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(0);
          }
        } else {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(8);
          }

          if (albumLineView != null) {
            albumLineView.setVisibility(8);
          }

          if (albumText != null) {
            albumText.setVisibility(8);
          }
        }

        View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(0);
          }

          if (yearLineView != null) {
            yearLineView.setVisibility(0);
          }

          if (yearText != null) {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(0);
          }
        } else {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(8);
          }

          if (yearLineView != null) {
            yearLineView.setVisibility(8);
          }

          if (yearText != null) {
            yearText.setVisibility(8);
          }
        }

        View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if (shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(0);
          }

          if (shoutcastLineView != null) {
            shoutcastLineView.setVisibility(0);
          }

          if (shoutcastText != null) {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(0);
          }
        } else {
          if (shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(8);
          }

          if (shoutcastLineView != null) {
            shoutcastLineView.setVisibility(8);
          }

          if (shoutcastText != null) {
            shoutcastText.setVisibility(8);
          }
        }

        View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if (descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(0);
          }

          if (descriptionLineView != null) {
            descriptionLineView.setVisibility(0);
          }

          if (descriptionText != null) {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(0);
            // The scroll is posted so it runs after layout, when the ScrollView knows its content
            // height and the saved offset can be reached.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, Radio72781.this.trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(8);
          }

          if (descriptionLineView != null) {
            descriptionLineView.setVisibility(8);
          }

          if (descriptionText != null) {
            descriptionText.setVisibility(8);
          }
        }
      }
    } else if (id == 3) {
      // Live streams fetch station metadata unless their uri equals lastBadHtml. Assets are opened
      // as a file descriptor relative to the playlist folder, and every other item goes through
      // FileInfoTask. Each loader is stored in trackInfoLoader so that cancelling the spinner or
      // destroying the activity can stop it.
      final AudioItem trackItem = this.pendingItem;
      if (trackItem != null) {
        if (trackItem.trackType.isLiveStream()) {
          if (this.isNewHtml(trackItem.uri)) {
            this.pendingItem = trackItem;
            Downloader.DownloadListener listener = new Downloader.DownloadListener() {
              @Override
              public void onDownloaded(ShoutcastInfo result) {
                Radio72781.this.showTrackInfo(trackItem, (ShoutcastInfo) result);
              }
            };
            Downloader downloader = new Downloader(listener);
            this.trackInfoLoader = downloader;
            downloader.execute(new String[]{trackItem.uri});
            return;
          }
          this.showTrackInfo(trackItem, ShoutcastInfo.empty());
          return;
        }

        this.pendingItem = trackItem;
        TrackInfoCallback listener = new TrackInfoLoadedCallback(this, trackItem);
        if (trackItem.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          this.trackInfoLoader = assetTask;

          try {
            String location = trackItem.uri;
            String folderPath = this.playlist != null ? this.playlist.folder : null;
            // Example: folder radio and uri a.mp3 give radio/a.mp3; a null or empty folder uses
            // the uri alone.
            String assetPath = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + location : location;
            AssetFileDescriptor descriptor = this.getAssets().openFd(assetPath);
            assetTask.execute(new AssetFileDescriptor[]{descriptor});
            return;
          } catch (IOException e) {
            // An unopenable asset still opens the dialog, because showTrackInfo with null info
            // gives just the title and description.
            e.printStackTrace();
            this.trackInfoLoader = null;
            this.pendingItem = null;
            if (this.handler != null) {
              this.handler.post(new Runnable() {
                @Override
                public final void run() {
                  Radio72781.this.showTrackInfo(trackItem, null);
                }
              });
            }
            return;
          }
        }

        FileInfoTask fileTask = new FileInfoTask(listener);
        this.trackInfoLoader = fileTask;
        fileTask.execute(new String[]{trackItem.uri});
        return;
      }

      // With no pending item, for example after the fetch was cancelled, the spinner is removed on
      // a later pass of the message loop.
      if (this.handler != null) {
        this.handler.post(new Runnable() {
          @Override
          public final void run() {
            Radio72781.this.removeDialog(3);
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
          this.setAsMedia(this.pendingPermissionTrack, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          this.setAsMedia(this.pendingPermissionTrack, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          this.setAsMedia(this.pendingPermissionTrack, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    this.pendingPermissionType = -1;
    this.pendingPermissionTrack = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable lists react here. A manager status of EXPANDED runs the expansion again, and
    // SAVED reloads from file with a one-day max age.
    if (this.playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus phase = Radio72781_PlaylistManager.getStatus(this);
      if (phase == PlaylistStatus.EXPANDED) {
        this.refreshPlaylist();
      } else if (phase == PlaylistStatus.SAVED) {
        this.loadPlaylist(86400000L);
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
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Mirrors the keys read back in onCreate. The scroll offset is read from the dialog only while
    // it is showing; otherwise the key is omitted and onCreate falls back to 0.
    if (this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }

    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    View scrollView;

    if (this.showingTrackInfo && this.trackInfoView != null) {
      scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Binding here and unbinding in onStop limits the service connection to the time the screen is
    // visible. bindService doesn't deliver the START intent to onStartCommand; the intent only
    // identifies the service.
    this.playbackMode = PodcastPreferences.getStreamMode(this);
    if (!this.serviceBound && !this.serviceBindRequested) {
      this.serviceBindRequested = true;
      Intent startIntent = new Intent("com.mivorio.dev137436.app300438.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);
      // BIND_AUTO_CREATE: binding creates the service if needed.
      this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }

    // The receivers use LocalBroadcastManager, so only broadcasts sent inside this app reach them;
    // each field is non-null exactly while its receiver is registered.
    if (this.audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app300438.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev137436.app300438.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev137436.app300438.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev137436.app300438.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev137436.app300438.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioReceiver, filter);
      }
    }

    if (this.ringtoneReceiver == null) {
      IntentFilter f = new IntentFilter("com.mivorio.dev137436.app300438.SetRingtoneService.RINGTONE_SET");
      f.addAction("com.mivorio.dev137436.app300438.SetRingtoneService.ERROR");
      f.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, f);
      }
    }

    if (this.playlistReceiver == null) {
      IntentFilter f = new IntentFilter("com.mivorio.dev137436.app300438.Radio72781.PlaylistManager.broadcast.PLAYLIST_LOADED");
      f.addAction("com.mivorio.dev137436.app300438.Radio72781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      f.addAction("com.mivorio.dev137436.app300438.Radio72781.PlaylistManager.broadcast.PLAYLIST_SAVED");
      f.addAction("com.mivorio.dev137436.app300438.Radio72781.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      f.addAction("com.mivorio.dev137436.app300438.Radio72781.PlaylistManager.broadcast.ERROR");
      f.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, f);
      }
    }

    // Usually the service is not bound yet at this point, so this does nothing until
    // onServiceConnected syncs again.
    this.syncPlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();
    // An expandable list is saved unless the manager is already saving or expanding, so two writes
    // to the same file do not run side by side.
    if (this.playlistExpandable && !Radio72781_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylist();
    }

    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    // Unbinding when bound or when a bind was requested. Both flags are reset so the next onStart
    // binds again.
    if (this.serviceBound || this.serviceBindRequested) {
      this.unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceBindRequested = false;
    }

    if (this.audioReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }

    if (this.ringtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }

    if (this.playlistReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }

    // The cached title and seek bar views are dropped so they are looked up again after the next
    // start; hideRefreshAction also clears progressWhenReady.
    this.trackTitleView = null;
    this.seekBar = null;
    this.hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {
    // -1 means no swatch colour. An opaque white swatch, 0xffffffff, is also -1 and is skipped the
    // same way.
    if (color != -1) {
      this.themeColor = color;
      LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.themeColor);
      }
    }
    applyThemeColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Example: title Song, artist A and year 1999 give Song (A, 1999), while title alone gives Song.
   * Remote items get their uri appended after a space, and an item without a title yields its uri.
   * The result is wrapped in the listening_to string, or is empty when nothing is known.
   */
  private String buildNowPlayingText(AudioItem item) {
    String nowPlaying = "";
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

        if (item.isRemote()) {
          nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
        } else {
          nowPlaying = title;
        }
      } else {
        String location = item.uri;
        if (location != null && location.length() > 0) {
          nowPlaying = item.uri;
        }
      }
    }

    return nowPlaying.length() > 0 ? this.getString(R.string.listening_to, nowPlaying) : "";
  }

  /**
   * Accepts setAsMedia types 1, 2 and 4; 3 and any other value throw IllegalArgumentException.
   */
  private String getMediaTypeName(int type) {
    int resId;
    switch (type) {
      case 1:
        resId = R.string.ringtone;
        break;
      case 2:
        resId = R.string.notification_sound;
        break;
      case 3:
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
      case 4:
        resId = R.string.alarm_sound;
    }

    return this.getString(resId);
  }

  // type: 1 = ringtone, 2 = notification sound, 4 = alarm sound
  private void setAsMedia(int index, int type) {
    // Checks external storage, playlist, item, live stream and telephony (ringtone only) in that
    // order, showing a toast on the first failure. Otherwise SetRingtoneService receives the item,
    // the playlist folder and the type.
    if (isExternalStorageMounted()) {
      if (this.playlist != null) {
        AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
        if (item != null) {
          if (item.trackType.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getMediaTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!this.isPhoneAvailable() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev137436.app300438.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev137436.app300438.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.mivorio.dev137436.app300438.SetRingtoneService.RINGTONE_TYPE", type);
          this.startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getMediaTypeName(type)), Toast.LENGTH_LONG).show();
  }

  private static boolean isExternalStorageMounted() {
    // mounted is the value of Environment.MEDIA_MOUNTED, meaning external storage is present and
    // writable.
    return "mounted".equals(Environment.getExternalStorageState());
  }

  private boolean canWriteSettings() {
    // Before API 23 writing system settings needs no runtime grant, so the result stays true
    // there.
    boolean canWriteSettings = true;
    if (Build.VERSION.SDK_INT >= 23) {
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }

  private boolean isPhoneAvailable() {
    TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
    // A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE (0) marks a device without
    // telephony, which blocks the ringtone entry.
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }

  private void showRefreshAction() {
    // When the menu item exists, its action view is expanded now; otherwise progressWhenReady
    // stays true so onCreateOptionsMenu expands it later.
    boolean waitForMenu = true;
    if (this.refreshMenuItem != null) {
      waitForMenu = false;
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
    }

    this.progressWhenReady = waitForMenu;
  }

  private void hideRefreshAction() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }

    this.progressWhenReady = false;
  }

  private void refreshPlaylist() {
    // Builds a base playlist with this screen's path, order and id but without the resource
    // arrays, stores it through setCurrentPlaylist, and asks the manager to expand it from the
    // four arrays and save the result. Completion arrives as PLAYLIST_EXPANDED, which hides the
    // spinner shown here.
    Intent actionIntent = new Intent("com.mivorio.dev137436.app300438.Radio72781.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio72781_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Radio72781/radio_playlist_1";
    builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    builder.order = this.getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = this.getClass().getName();
    Playlist basePlaylist = builder.build();
    Radio72781_PlaylistManager.setCurrentPlaylist(basePlaylist);
    actionIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILES_RES_ID", R.array.Radio72781_track_files);
    actionIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio72781_track_titles);
    actionIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio72781_track_descriptions);
    actionIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio72781_track_types);
    actionIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", "Radio72781_playlist.json");
    actionIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(actionIntent);
    this.showRefreshAction();
  }

  private boolean isNewHtml(String html) {
    // A null uri is never new, so onPrepareDialog skips the download for it.
    return html != null && !html.equals(this.lastBadHtml);
  }

  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    // Loader state is cleared at once; the handler then swaps the spinner for dialog 2. The info
    // is compared by reference with ShoutcastInfo.empty() to decide whether station details exist.
    this.trackInfoLoader = null;
    this.pendingItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          String shoutcast;
          Radio72781.this.removeDialog(3);
          if (info != null && info != ShoutcastInfo.empty()) {
            String eol = System.getProperty("line.separator");
            // With a song title X, the dialog title becomes the track title, two line separators,
            // then X.
            if (info.getSongTitle().length() > 0) {
              Radio72781.this.trackInfoTitle = item.title + eol + eol + info.getSongTitle();
            } else {
              Radio72781.this.trackInfoTitle = item.title;
            }

            // A non-zero status shows online, and the remaining lines list the current, unique,
            // peak and maximum listeners plus the bitrate.
            shoutcast = Radio72781.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + eol + Radio72781.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + eol + Radio72781.this.getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + eol + Radio72781.this.getString(R.string.metadata_max_listeners, info.maxListeners)
                    + eol + Radio72781.this.getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            Radio72781.this.trackInfoTitle = item.title;
            shoutcast = "";
          }

          Radio72781.this.trackInfoShoutcast = shoutcast;
          // Artist, album and year are cleared so an earlier item's values never appear;
          // onPrepareDialog hides empty sections.
          Radio72781.this.trackInfoArtist = "";
          Radio72781.this.trackInfoAlbum = "";
          Radio72781.this.trackInfoYear = "";
          Radio72781.this.trackInfoDescription = item.description;
          Radio72781.this.trackInfoScrollY = 0;
          Radio72781.this.showingTrackInfo = true;
          Radio72781.this.showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }

  }

  private void applyThemeColors(int color) {
    // -1 means the text colour comes from the toolbar theme when that theme can be resolved;
    // otherwise the previous textColor stays. The secondary colour starts as the text colour and
    // is tinted from the same theme.
    if (color != -1) {
      this.textColor = color;
    }
    else {
      int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
      }
    }
    this.secondaryColor = this.textColor;
    int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      this.secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), this.textColor);
    }

    ImageView playView = (ImageView) this.findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleView = (TextView) this.findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.textColor);
    }

    TextView timeView = (TextView) this.findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(this.textColor);
    }

    ImageView stopView = (ImageView) this.findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Ignores every broadcast unless the service plays this screen's list. State changes drive the
   * buttons, blinking and seek bar, then redraw the list so the rows show the new state.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!Radio72781.this.isPlayingThisPlaylist()) {
        return;
      }

      if ("com.mivorio.dev137436.app300438.broadcast.STATE_CHANGED".equals(action)) {
        String stateText = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.STATE");
        intent.getIntExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState name.
        switch (AudioService.PlaybackState.valueOf(stateText)) {
          // Preparing already shows the pause button and resets the time to 0:00 before any
          // position arrives.
          case Preparing:
            if (Radio72781.this.audioService != null) {
              Radio72781.this.setTrackTitle(Radio72781.this.audioService.getNowPlayingText());
            }

            Radio72781.this.updatePlayPauseButtons(true);
            if (Radio72781.this.blinkTask != null && Radio72781.this.timeCurrentView != null) {
              Radio72781.this.blinkTask.stop();
              Radio72781.this.timeCurrentView.setVisibility(0);
            }

            if (Radio72781.this.seekBar != null) {
              Radio72781.this.seekBar.setProgress(0);
            }

            Radio72781.this.setCurrentTimeText("0:00");
            break;
          case Stopped:
            if (Radio72781.this.seekBar == null) {
              Radio72781.this.seekBar = (SeekBar)Radio72781.this.findViewById(R.id.seekbar);
            }

            if (Radio72781.this.seekBar != null) {
              Radio72781.this.seekBar.setProgress(0);
            }

            Radio72781.this.setCurrentTimeText("0:00");
            Radio72781.this.updatePlayPauseButtons(false);
            if (Radio72781.this.blinkTask != null && Radio72781.this.timeCurrentView != null) {
              Radio72781.this.blinkTask.stop();
              Radio72781.this.timeCurrentView.setVisibility(0);
            }

            // A stopped player blanks the title unless it already reads no_track, so an error
            // message or song name disappears but the no-track text stays.
            if (Radio72781.this.statusText != null && !Radio72781.this.statusText.equals(Radio72781.this.getString(R.string.no_track))) {
              Radio72781.this.setTrackTitle("");
            }
            break;
          case Playing:
            Radio72781.this.syncPlaybackUi();
            Radio72781.this.updatePlayPauseButtons(true);
            if (Radio72781.this.blinkTask != null && Radio72781.this.timeCurrentView != null) {
              Radio72781.this.blinkTask.stop();
              Radio72781.this.timeCurrentView.setVisibility(0);
            }
            break;
          // Paused starts blinking the elapsed time; the other states stop it and make the view
          // visible again.
          case Paused:
            Radio72781.this.updatePlayPauseButtons(false);
            if (Radio72781.this.blinkTask != null) {
              Radio72781.this.blinkTask.start();
            }
            break;
          default:
            break;
        }

        RecyclerView.Adapter adapter = Radio72781.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev137436.app300438.broadcast.POSITION_CHANGED".equals(action)) {
        if (Radio72781.this.seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev137436.app300438.extra.SEEK_POSITION", 0);
          Radio72781.this.seekBar.setProgress(position);
          Radio72781.this.setCurrentTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.mivorio.dev137436.app300438.extra.SEEK_POSITION", 0);
          Radio72781.this.setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev137436.app300438.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. While stopped, a title other than no_track is blanked instead
        // of replaced, so a text change arriving after stop doesn't bring a title back.
        String titleText = nowPlaying != null && nowPlaying.length() != 0 ? (Radio72781.this.audioService != null && Radio72781.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio72781.this.statusText != null && !Radio72781.this.statusText.equals(Radio72781.this.getString(R.string.no_track)) ? "" : nowPlaying) : Radio72781.this.getString(R.string.no_track);
        Radio72781.this.setTrackTitle(titleText);
      } else if ("com.mivorio.dev137436.app300438.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("com.mivorio.dev137436.app300438.broadcast.ERROR".equals(action)) {
        String errorText = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.ERROR_MESSAGE");
        if (errorText != null) {
          Radio72781.this.setTrackTitle(errorText);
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
   * LOADED and EXPANDED install the manager's current playlist with repeat OFF and the saved
   * shuffle order. startPlay is computed before the swap: the service gets the new list if it had
   * none or held the same list as the old local one, but playback is not started. LOADED also
   * saves the list and resumes blinking when paused; NOT_LOADED falls back to expansion; EXPANDED
   * and ERROR_EXPANDING hide the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean startPlay;
      Playlist.RepeatMode repeatMode;
      Playlist.PlaylistOrder playlistMode;
      if ("com.mivorio.dev137436.app300438.Radio72781.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        startPlay = Radio72781.this.audioService != null
                && (Radio72781.this.audioService.getPlaylist() == null || Radio72781.this.audioService.getPlaylist().isSameAs(Radio72781.this.playlist));

        repeatMode = Playlist.RepeatMode.OFF;
        playlistMode = Radio72781.this.getPlaylistMode();
        Playlist loadedPlaylist = Radio72781_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          Radio72781.this.playlist = loadedPlaylist;
          Radio72781.this.playlist.repeatMode = repeatMode;
          Radio72781.this.playlist.order = playlistMode;
          Radio72781.this.syncServiceToPlaylist(Radio72781.this.playlist);
          Radio72781.this.refreshList();
          Radio72781.this.savePlaylist();
          if (startPlay) {
            Radio72781.this.audioService.setPlaylist(Radio72781.this.playlist);
            Radio72781.this.audioService.playerType = 3;
          }

          Radio72781.this.syncPlaybackUi();

          if (Radio72781.this.audioService != null && Radio72781.this.isPlayingThisPlaylist() && Radio72781.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            if (Radio72781.this.blinkTask != null) {
              Radio72781.this.blinkTask.start();
            }
          }
        }
      } else if ("com.mivorio.dev137436.app300438.Radio72781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Radio72781.this.refreshPlaylist();
      } else {
        if ("com.mivorio.dev137436.app300438.Radio72781.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
          startPlay = Radio72781.this.audioService != null
                  && (Radio72781.this.audioService.getPlaylist() == null || Radio72781.this.audioService.getPlaylist().isSameAs(Radio72781.this.playlist));

          repeatMode = Playlist.RepeatMode.OFF;
          playlistMode = Radio72781.this.getPlaylistMode();
          Playlist expandedPlaylist = Radio72781_PlaylistManager.getCurrentPlaylist();
          if (expandedPlaylist != null) {
            Radio72781.this.playlist = expandedPlaylist;
            Radio72781.this.playlist.repeatMode = repeatMode;
            Radio72781.this.playlist.order = playlistMode;
            Radio72781.this.syncServiceToPlaylist(Radio72781.this.playlist);
            Radio72781.this.refreshList();
            if (startPlay) {
              Radio72781.this.audioService.setPlaylist(Radio72781.this.playlist);
              Radio72781.this.audioService.playerType = 3;
            }
          }

          Radio72781.this.hideRefreshAction();
        } else if ("com.mivorio.dev137436.app300438.Radio72781.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

        } else if ("com.mivorio.dev137436.app300438.Radio72781.PlaylistManager.broadcast.ERROR".equals(action)) {
          String statusText = intent.getStringExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.STATUS");
          if (statusText != null) {
            // Enum.valueOf throws if the STATUS extra is not a PlaylistStatus name.
            PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
            switch (playlistStatus) {
              case ERROR_EXPANDING:
                Radio72781.this.hideRefreshAction();
                break;
              default:
                break;
            }
          }
        }
      }

    }
  }

  // Reconciles the cache state of every playlist item with the files on disk and the player state
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be assigned before execute(), because doInBackground reads the activity's fields
     * through it without a null check.
     */
    Radio72781 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean madeChanges = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean cacheAllowed = CacheSettings.isCacheEnabled();
        boolean queueAllowed = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When another list plays, currentItem is AudioItem.empty(), and isCurrentItem is only
          // acted on together with isCurrentPlaylist.
          AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = activity.playlist.size();

          for (int i = 0; i < trackCount; i++) {
            // Checked once per item, so a cancel from onStop ends the loop after at most the item
            // in progress.
            if (this.isCancelled()) {
              break;
            }

            AudioItem playlistItem = activity.playlist.getItem(i);
            if (playlistItem != null) {
              String location = playlistItem.uri;
              boolean isCurrentItem = playlistItem.isSameAs(currentItem);
              if (activity.audioCacheService.isInCache(location)) {
                boolean inCache;
                CacheItem cacheItem = activity.audioCacheService.getItem(location);
                boolean fileExists;
                if (cacheItem.downloaded) {
                  if (cacheAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                    File cachedFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                    fileExists = cachedFile.exists();
                    if (!fileExists) {
                      inCache = false;
                    } else {
                      inCache = true;
                    }
                  } else {
                    inCache = false;
                  }

                  if (!inCache) {
                    activity.audioCacheService.setItemFlag(location, false);
                    madeChanges = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                    File cachedFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                    fileExists = cachedFile.exists();
                    if (!fileExists) {
                      inCache = false;
                    } else {
                      inCache = true;
                    }
                  } else {
                    inCache = false;
                  }

                  if (inCache) {
                    activity.audioCacheService.setItemFlag(location, true);
                  } else {
                    activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                  }

                  madeChanges = true;
                }

                CacheItem.CacheState status = cacheItem.state;
                if (queueAllowed && status == CacheItem.CacheState.QUEUED) {
                  if (playlistItem.isDownloadable() && !playlistItem.trackType.isLiveStream()) {
                    activity.audioCacheService.downloadFile(playlistItem.uri);
                  }
                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                  activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
                  madeChanges = true;
                }
              }

              if (isCurrentPlaylist) {
                if (isCurrentItem) {
                  AudioCacheService cacheService;
                  CacheItem.CacheState newStatus;
                  if (activity.audioService.isPlaying()) {
                    if (activity.audioService.isStreaming()) {
                      cacheService = activity.audioCacheService;
                      newStatus = CacheItem.CacheState.STREAMING;
                    } else {
                      cacheService = activity.audioCacheService;
                      newStatus = CacheItem.CacheState.PLAYING;
                    }
                  } else {
                    // A player that is neither playing nor paused, for example stopped or
                    // preparing, leaves the cache status alone and moves to the next item.
                    if (!activity.audioService.isPaused()) {
                      continue;
                    }

                    cacheService = activity.audioCacheService;
                    newStatus = CacheItem.CacheState.PAUSED;
                  }

                  cacheService.setItemStatus(location, newStatus);
                  madeChanges = true;
                }
              }
            }
          }
        } else {
          // Without a player only the file-existence checks run; queue and playing states are left
          // as they are.
          int trackCount = activity.playlist.size();

          for (int i = 0; i < trackCount; i++) {
            if (this.isCancelled()) {
              break;
            }

            AudioItem playlistItem = activity.playlist.getItem(i);
            if (playlistItem != null) {
              String location = playlistItem.uri;
              if (activity.audioCacheService.isInCache(location)) {
                boolean inCache;
                CacheItem cacheItem = activity.audioCacheService.getItem(location);
                boolean fileExists;
                if (cacheItem.downloaded) {
                  if (cacheAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                    File cachedFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                    fileExists = cachedFile.exists();
                    if (!fileExists) {
                      inCache = false;
                    } else {
                      inCache = true;
                    }
                  } else {
                    inCache = false;
                  }

                  if (!inCache) {
                    activity.audioCacheService.setItemFlag(location, false);
                    madeChanges = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                    File cachedFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                    fileExists = cachedFile.exists();
                    if (!fileExists) {
                      inCache = false;
                    } else {
                      inCache = true;
                    }
                  } else {
                    inCache = false;
                  }

                  if (inCache) {
                    activity.audioCacheService.setItemFlag(location, true);
                  } else {
                    activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                  }

                  madeChanges = true;
                }
              }
            }
          }
        }
      } else {
        if (activity.playlist != null) {
          AudioCacheService cacheService = activity.audioCacheService;
        }
      }

      return Boolean.valueOf(madeChanges);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean details = (Boolean) result;
      // The list is redrawn only when some status changed and the task was not cancelled
      // meanwhile.
      if (!this.isCancelled() && details) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
}
