/*
 * Shows a radio playlist in a RecyclerView with a play, pause and stop bar, and drives playback
 * through a bound AudioService that both sides keep in step through the shared playlist field and
 * local broadcasts. onCreate either builds the list from string-array resources at once or asks
 * Radio41792_PlaylistManager to load or expand it, and the answer comes back as a PLAYLIST_*
 * broadcast that replaces the playlist and hands it to the service. onStart binds the service and
 * registers the three receivers, and onStop saves, unbinds and unregisters them, so each start is
 * paired with one stop. Track context menus lead to track info dialogs, cache downloads and a
 * permission chain that ends in SetRingtoneService.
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

/**
 * Acts as its own click listener for the bottom bar buttons and as the adapter's track click and
 * context menu listener, so a row tap, a button and a menu choice all reach methods of this one
 * instance.
 */
public class Radio41792 extends MivorioActivity
	implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextListener {

	// Permission request codes.
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;

	// Datafile where the playlist is stored.
	private static final String FILENAME = "Radio41792_playlist.json";

	// Request code when launching the write settings page.
	private static final int REQUEST_PERMISSION = 50;

	// Dialog IDs
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	// Uri of the last stream whose metadata could not be read.
	volatile String lastBadHtml;

	// General broadcast manager.
	private LocalBroadcastManager broadcastManager;

	// Receivers for broadcasts from other services.
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Holds the last primary swatch other than -1 and is painted on the bottom bar.
	 */
	private int toolbarColor;

	// Audio controls
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Playlist-related
	private Playlist playlist;

	/**
	 * Returns the playlist's order, else the service's, else sequential.
	 */
	private Playlist.PlaylistOrder getPlaylistMode() {
		Playlist.PlaylistOrder order = null;
		if (order == null) {
			// The playlist's own order wins, then the service's, then SEQUENTIAL; for example,
			// with no playlist yet and a service in SHUFFLE, the result is SHUFFLE.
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
	 * On connect it stores the service, refreshes the bottom bar, reconciles the two playlists and
	 * runs any pending auto-play, in that order, since auto-play needs the reconciled list handed
	 * to the service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be the app's ServiceBinder; the service instance comes from its
			// serviceRef, and the later steps check audioService for null before using it.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) (binder.serviceRef.get());
			serviceBound = true;

			updateNowPlayingUi();

			// Restart the blinking time display if playback is paused.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHandler != null) {
					blinkHandler.start();
				}
			}

			// The audio service always has priority.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					// Only a list isSameAs ours is adopted; the adapter is switched to the same
					// instance so rows reflect the service's current index and state.
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// The service has no list yet, so hand it ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// An explicit track from the launching intent takes priority over a plain pending
				// auto-play; both flags are cleared so a later reconnect does not play again, and
				// the return skips the track-0 branch.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private boolean cacheServiceBound;

	private AudioCacheService audioCacheService;

	/**
	 * On connect the cache service gets its current file set and is asked to load this activity's
	 * cache file, in that order; disconnect clears the bound flag and trackInfoDialog.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) (binder.serviceRef.get());
			cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio41792_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			trackInfoDialog = null;
		}
	};

	/**
	 * Cancelled and cleared in onStop so a sync does not outlive the visible activity.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and telephony for ringtones; each failure shows its own toast and returns. Only when
	 * all pass is SetRingtoneService started with the item, the playlist folder and the sound
	 * type. For example, index -1 gives a null item and the "could not get selected item" toast.
	 */
	private void setAsSound(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// A ringtone needs a phone; notification and alarm sounds are still allowed on
					// a device without telephony.
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev137436.app300438.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev137436.app300438.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev137436.app300438.SetRingtoneService.RINGTONE_TYPE", type);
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
				getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a RingtoneManager type to its display string for the toasts; any type other than alarm,
	 * ringtone or notification throws IllegalArgumentException, for example type 7 gives "Invalid
	 * type: 7".
	 */
	private String soundTypeName(int type) {
		int resId;
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * statusText is recorded even when the view is missing, so the text is still saved in instance
	 * state and restored in onCreate.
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

	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Selects a track and, if the audio service is available, hands it the playlist and
	 * starts playing the track.
	 *
	 * @param index the index of the track in the open playlist.
	 */
	private void playTrackAt(int index) {
		// The index is set on the playlist first so that the list handed to the service below
		// already points at the chosen track.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		// Nothing starts unless the adapter has an item at the index and the service is bound;
		// otherwise only the playlist's current index changes.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			// The play request carries the track index as an extra, so the service starts that
			// track of the list just set.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", index);
			startService(intent);

			// updateNowPlayingUi only writes the title while trackTitleView is null, so clearing
			// it here makes the refresh below show the new track's text.
			trackTitleView = null;

			// If the service is not yet connected, the same play intent is used to bind, and
			// onServiceConnected refreshes the UI once the connection arrives.
			if (!serviceBound) {
				// Bind so that we receive updates from the audio service.
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlayingUi();
		}
	}

	/**
	 * A color of -1 means derive the control color from the toolbar theme's text color; any other
	 * value is used as given. controlColorAlt is computed alongside, while the views below take
	 * controlColor.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			controlColor = color;
		}

		controlColorAlt = controlColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			controlColorAlt = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), controlColor);
		}

		ImageView iconView = (ImageView) findViewById(R.id.play);
		if (iconView != null) {
			iconView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.pause);
		if (iconView != null) {
			iconView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(controlColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(controlColor);
		}
		iconView = (ImageView) findViewById(R.id.stop);
		if (iconView != null) {
			iconView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// Audio service stuff.
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	private AudioService audioService;

	/**
	 * Last title text shown, kept so the Stopped handling can tell the no-track text from a track
	 * title and so it survives recreation.
	 */
	private String statusText;

	/**
	 * Updates the UI to reflect what is playing, if the audio service is playing this playlist.
	 */
	private void updateNowPlayingUi() {
		// Does nothing unless the service is playing this activity's list, so another list's
		// playback never overwrites this bar.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				// A position of -1 shows "0:00"; any other value is formatted by TimeFormatter.
				int pos = audioService.getPosition();
				setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				// Starts the once-a-second progressUpdater chain only while playing; the runnable
				// reposts itself and stops when playback stops.
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updateControlsVisibility(audioService.isPlaying());
		}
	}

	/**
	 * Updates the visibility of the Play and Pause buttons.
	 *
	 * @param isPlaying if <code>true</code> and this playlist is playing, shows the Pause button;
	 *                  otherwise shows the Play button.
	 */
	private void updateControlsVisibility(boolean isPlaying) {
		// Pause shows only when both conditions hold; for example, isPlaying true while the
		// service plays another list still shows Play.
		boolean active = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (active) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (active) {
				pauseButton.setVisibility(View.VISIBLE);
				// Returning here leaves Pause visible; falling through hides it.
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/** Returns true if the audio service is playing this playlist. */
	private boolean isPlayingThisPlaylist() {
		// Identity is checked with Playlist.isSameAs against the service's current list, and false
		// when either side is missing.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Returns <code>true</code> if a file exists in the cache directory.
	 * If there is no audio cache service, returns <code>false</code>.
	 *
	 * @param fileName the name of the file (<em>not</em> the full file path).
	 */
	static boolean isFileExisting(Radio41792 activity, String fileName) {
		// Static and taking the activity so CacheSyncTask can call it; a null or empty name, or no
		// cache service, gives false without touching the file system.
		return activity.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(activity.audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Returns true if <code>file</code> does not match the last stream whose metadata failed.
	 */
	private boolean isNewHtml(String file) {
		// A null uri gives false, as does the uri stored in lastBadHtml; onPrepareDialog then
		// shows the empty stream info instead of downloading.
		return file != null && !file.equals(lastBadHtml);
	}

	/** Lets the adapter reuse the playlist the service already has, syncing its current track. */
	private void syncPlaylistWithService(Playlist loadedList) {
		// Requires both a service and a list; with either missing the service keeps whatever list
		// it had.
		if (audioService != null && loadedList != null) {
			Playlist serviceList = audioService.getPlaylist();
			// A null service list skips index and state copying, but the loaded list is still
			// handed to the service below.
			if (serviceList != null) {
				Playlist.prepare();
				// When the service list matches the activity's playlist field, index copying is
				// skipped; otherwise a list that is not isSameAs loadedList leaves the service
				// untouched by returning early.
				if (!serviceList.matches((Object) playlist)) {
					if (!serviceList.isSameAs(loadedList)) {
						return;
					}
					// The service's index is kept only if it still points at the item the service
					// is playing; otherwise the item is searched in the loaded list, first as an
					// item and then by uri. For example, a stale index 4 with the playing item
					// found by uri at 2 gives 2.
					int currentIndex = serviceList.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentIndex = loadedList.indexOf(item);
							if (currentIndex == -1) {
								currentIndex = loadedList.indexOfUri(item.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1 or out of range is not applied, so the loaded list keeps its
					// own current index.
					if (loadedList.isValidIndex(currentIndex)) {
						loadedList.setCurrentIndex(currentIndex);
					}
				}
				// The loaded list takes the service's playback state, so rows and saved state show
				// the real player state.
				loadedList.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loadedList);
			audioService.playerType = 3;
		}
	}

	/**
	 * Blinking may have left the time hidden, so it is forced visible after stopping the blinker.
	 */
	private void stopBlinking() {
		if (blinkHandler != null && timeCurrentView != null) {
			blinkHandler.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	// Receivers

	/** Receives broadcasts from the audio service. */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only react when the service is playing our playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev137436.app300438.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.STATE");
				intent.getIntExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 0);

				// The STATE extra must be an exact PlaybackState name; a missing or unknown name
				// makes Enum.valueOf throw.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// A new track is preparing: show its text, show Pause, stop any blinking and
					// reset seek bar and time to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControlsVisibility(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updateControlsVisibility(false);
						stopBlinking();
						// A track title left over from playback is cleared, but the no-track text
						// is left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateNowPlayingUi();
						updateControlsVisibility(true);
						stopBlinking();
						break;
					// Paused shows Play and starts the time display blinking until stopBlinking or
					// a new state ends it.
					case Paused:
						updateControlsVisibility(false);
						if (blinkHandler != null) {
							blinkHandler.start();
						}
						break;
					default:
						break;
				}

				// Every state change redraws all rows so per-row play indicators follow the
				// service.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev137436.app300438.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is updated only if it has been looked up; the time text is updated
				// in both branches.
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.mivorio.dev137436.app300438.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
					return;
				}
				int progress = intent.getIntExtra("com.mivorio.dev137436.app300438.extra.SEEK_POSITION", 0);
				setCurrentTimeText(TimeFormatter.format(progress));
				return;
			}
			if ("com.mivorio.dev137436.app300438.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// After playback stops, keep a status text other than 'No Track' out of the title.
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.NOW_PLAYING_TEXT");
				// A null or empty text becomes the no-track string, so the title is never left
				// blank by this broadcast.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			// The condition holds only for ERROR; TRACK_CHANGED and any other action fall through
			// with no change. An error message replaces the title.
			if (!"com.mivorio.dev137436.app300438.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev137436.app300438.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/** Receives broadcasts from the audio cache service. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to the playlist manager's results: a loaded or expanded list replaces the playlist, a
	 * failed load triggers an expansion, and an expansion error hides the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app300438.Radio41792.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Transferred means the service exists and either has no list or has one isSameAs
				// the current playlist; for example, a service playing a different list leaves it
				// false, so the new list is not forced on it.
				boolean playlistIsTransferred = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					playlistIsTransferred = false;
				}
				// Repeat resets to OFF, while the order is read from the old playlist before it is
				// replaced, so the shuffle setting carries over to the new list.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder playlistOrder = getPlaylistMode();

				// Replace the playlist.
				Playlist loadedList = Radio41792_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.order = playlistOrder;
					// Order matters: sync with the service first, then redraw with the synced
					// index, then save the list that now holds it.
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					savePlaylist();

					// Only reached with a transferred list, which implies audioService is
					// non-null.
					if (playlistIsTransferred) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHandler != null) {
							blinkHandler.start();
						}
					}
				}
				return;
			}
			// A failed load falls back to expanding the list from resources.
			if ("com.mivorio.dev137436.app300438.Radio41792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// Same replacement as for a loaded list, except that nothing is saved here because the
			// expand request asked the manager to save after expanding; the refresh indicator is
			// hidden even when no list came back.
			if ("com.mivorio.dev137436.app300438.Radio41792.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistIsTransferred = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					playlistIsTransferred = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder playlistOrder = getPlaylistMode();

				// Replace the playlist.
				Playlist expandedList = Radio41792_PlaylistManager.getCurrentPlaylist();
				if (expandedList != null) {
					playlist = expandedList;
					playlist.repeatMode = repeatMode;
					playlist.order = playlistOrder;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();

					if (playlistIsTransferred) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshItem();
				return;
			}
			// The condition holds only for ERROR; PLAYLIST_SAVED gets no handling. The STATUS
			// extra must be an exact PlaylistStatus name or valueOf throws.
			if (!"com.mivorio.dev137436.app300438.Radio41792.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev137436.app300438.Radio41792.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stringResult = intent.getStringExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.STATUS");
				if (stringResult != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(stringResult);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshItem();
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
			if (!"com.mivorio.dev137436.app300438.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev137436.app300438.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Returns the shared audio preferences.
	 */
	private SharedPreferences getPrefs() {
		// A fixed file name, so any component opening the same preferences file sees the
		// PLAYLIST_MODE and REPEAT_MODE written here.
		return getSharedPreferences("com.mivorio.dev137436.app300438.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Creates the adapter once, with this activity as both listeners, and later only swaps its
	 * playlist; it then restores the scroll position and runs any pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (recycler == null) {
			return;
		}

		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new AudioListAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio41792));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			// An explicit track plays only if the service is stopped, or paused on a different
			// list; a service paused on this same list is left alone. For example, autoPlayTrack 3
			// with the service stopped plays track 3, and the value is reset to -1 either way.
			if (autoPlayTrack >= 0) {
				boolean sameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Reads as isStopped() || (isPaused() && !sameAsServicePlaylist). A service paused
				// on this same list is not restarted.
				if (audioService.isStopped() || audioService.isPaused() && !sameAsServicePlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Returning here leaves autoPlayPending unchanged when it was already false.
				if (!autoPlayPending) {
					return;
				}
				boolean sameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameAsServicePlaylist) {
					playTrackAt(0);
				}
			}
			// Reached only with both a playlist and a service, so pending auto-play is cleared
			// once it has been considered.
			autoPlayPending = false;
		}
	}

	// Other state stuff

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	int trackInfoScrollY;
	/**
	 * True from when the info dialog is shown until it is dismissed; onCreate uses it to request
	 * the playlist load with a max age of 0.
	 */
	boolean showingTrackInfo;

	/**
	 * Whether the list is expanded by the playlist manager rather than built directly from
	 * resources; it decides saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;

	private boolean activityPaused;

	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * refreshPending remembers a refresh indicator requested before the menu item exists;
	 * refreshNeeded decides whether the refresh item stays in the menu.
	 */
	private boolean refreshPending;
	private boolean refreshNeeded;
	/**
	 * Track index from the launching intent, -1 meaning none; consumed once by onServiceConnected
	 * or refreshPlaylistView.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Request code and track index of a ringtone flow waiting on a permission; -1 means none, and
	 * every end of the flow resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionSound = -1;

	/**
	 * The running info task, cancelled when the progress dialog is cancelled and in onDestroy;
	 * pendingTrackItem is the track it is for and is saved as "GettingTrackInfo".
	 */
	TrackInfoTask pendingTask;
	private AudioCacheController trackInfoDialog;
	private View trackInfoView;
	AudioItem pendingTrackItem;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	private StreamMode playerType = StreamMode.STREAM;

	private Toast toast = null;

	/**
	 * Ignores null or empty text and reuses one Toast, so quick repeated taps replace the message
	 * instead of queuing toasts.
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
	 * Starting values kept until applyThemeColor runs at the end of onCreate.
	 */
	private int controlColor = -536870913;
	private int controlColorAlt = -536870913;
	/**
	 * -1 means not yet set; onCreate fills it from AppNames.getNameResId, and it is passed to
	 * AppNames.getName for the share fallback text.
	 */
	int defaultColor = -1;

	/**
	 * Created with the activity, so task callbacks post their dialog work through it instead of
	 * touching dialogs directly.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Example: title "Song", album "A", artist "B", no year gives "Song (A, B)". A visible uri
	 * follows after a space. With no title the uri alone is used. A null item, or one with neither
	 * title nor uri, gives "".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String listeningTo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Only fields that are present join the parentheses, comma-separated; for example,
				// title "Song" with only year "1999" gives "Song (1999)".
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist) {
							details += ", " + artist;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasArtist) {
						details += artist;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}

				// Remote items add their uri after a space, so a shared text names the stream
				// address as well as the title.
				if (item.isRemote()) {
					listeningTo = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					listeningTo = title;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					listeningTo = item.uri;
				}
			}
		}
		// Text is wrapped in the listening_to string only when non-empty; an empty result lets
		// callers fall back to the app name.
		return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
	}

	// Blinks the current time while playback is paused.
	private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (titleVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				titleVisible = !titleVisible;
			}
		}
	});

	private boolean titleVisible = false;

	// Sharing
	private boolean shareAllowed = false;
	private boolean shareAvailable = false;

	// Ringtones
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE gives false, which hides the ringtone entry and blocks ringtone setting
		// in setAsSound.
		return telephonyManager == null || telephonyManager.getPhoneType()
				!= TelephonyManager.PHONE_TYPE_NONE;	// Default to true if there is no telephony service.
	}

	/**
	 * Returns <code>true</code> if we have permission to write system settings.
	 */
	private boolean canWriteSettings() {
		// Below Android M there is no write-settings permission to ask for, so the result is
		// always true there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Shows a standard permission dialog.
	 *
	 * @param message the message to display.
	 * @param okListener the button listener.
	 * @param cancelListener the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons report to okListener, which tells them apart by its which argument; the
		// cancel listener covers back presses and outside taps.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Requests storage permission if needed, then sets the sound.
	 *
	 * @param permissionRequest the request code passed back to onRequestPermissionsResult().
	 * @param pendingPermissionSound the index of the track to set.
	 */
	private void requestStoragePermission(final int permissionRequest, final int pendingPermissionSound) {
		// The request is stored first, so onRequestPermissionsResult and the rationale dialog
		// still know which sound and track to set.
		pendingPermissionType = permissionRequest;
		this.pendingPermissionSound = pendingPermissionSound;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionType = -1;
										Radio41792.this.pendingPermissionSound = -1;
										return;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio41792.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										return;
									default:
										pendingPermissionType = -1;
										Radio41792.this.pendingPermissionSound = -1;
										return;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								Radio41792.this.pendingPermissionSound = -1;
							}
						});
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					permissionRequest);
			return;
		}
		// We have permission.
		switch (permissionRequest) {
			case PERMISSION_REQUEST_RINGTONE:
				setAsSound(pendingPermissionSound, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_NOTIFICATION:
				setAsSound(pendingPermissionSound, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_ALARM:
				setAsSound(pendingPermissionSound, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionType = -1;
		this.pendingPermissionSound = -1;
	}

	/**
	 * Asks the user to allow writing system settings, which is done on the system settings page.
	 *
	 * @param permissionRequest the pending request.
	 * @param pendingPermissionSound the index of the track to set.
	 */
	private void requestSettingsPermission(int permissionRequest, final int pendingPermissionSound) {
		// OK opens the system write-settings page for this package; the result returns to
		// onActivityResult with REQUEST_PERMISSION, which continues with the storage permission
		// step.
		pendingPermissionType = permissionRequest;
		this.pendingPermissionSound = pendingPermissionSound;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								Radio41792.this.pendingPermissionSound = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev137436.app300438"));
								startActivityForResult(intent, REQUEST_PERMISSION);
								return;
							default:
								pendingPermissionType = -1;
								Radio41792.this.pendingPermissionSound = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						Radio41792.this.pendingPermissionSound = -1;
					}
				});
	}

	/** Shows the track info dialog for a stream. */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Pending task and item are cleared before posting, so a later cancel of the progress
		// dialog does not cancel a finished task.
		pendingTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			// Dialog work is posted to uiHandler because this is called from a download callback.
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_PROGRESS);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcastText;
		// A null info, or the ShoutcastInfo.empty() instance compared by reference, gives the
		// plain title and no stream block.
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// With a song title the dialog title stacks station and song with a blank line
			// between; for example, "Jazz FM" and "Tune" give "Jazz FM", an empty line, then
			// "Tune".
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Streams have no artist, album or year here, so these are emptied and onPrepareDialog
		// hides those rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/** Updates controls when the user switches shuffle on or off. */
	private void setShuffleMode(Playlist.PlaylistOrder mode, String message) {
		// Both the activity's list and the service's list get the mode, so getPlaylistMode returns
		// it whichever one is consulted later.
		if (playlist != null) {
			playlist.order = mode;
		}
		Playlist audPlaylist;
		if (audioService != null) {
			audPlaylist = audioService.getPlaylist();
		} else {
			audPlaylist = null;
		}
		if (audPlaylist != null) {
			audPlaylist.order = mode;
		}

		// Store this preference in the shared pref file.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so the mode is on disk before the toast shows; a
				// null or empty message shows no toast.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/** Updates controls when the user changes the repeat mode. */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service gets the mode first and the activity's list second, and the choice is stored
		// under REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Store this preference in the shared pref file.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the settings page, a granted permission continues into the storage permission step
		// only if both pending values are still set; a refusal clears them.
		if (requestCode == REQUEST_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionSound != -1) {
					requestStoragePermission(pendingPermissionType, pendingPermissionSound);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionSound = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the current list to the service and starts its current index, or 0 with
			// no playlist, as player type 3.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);
					startService(intent);
					eventName();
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
				// With the service on this list, previous and next go to the service; otherwise
				// only the list's current index moves and the rows are redrawn, with a toast when
				// there is no list.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE using getPlaylistMode, so it also works
				// before a playlist exists.
				if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the cycle
				// starts from OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/** Called when the user taps a track in the list. */
	@Override
	public final void onTrackClick(int position) {
		// Negative positions are ignored, so a tap without a valid row starts nothing.
		if (position < 0) {
			return;
		}

		// Start playing the item.
		playTrackAt(position);

		eventName();
		getActivityTitleForAnalytics();
	}

	private static String eventName() {
		// Always returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/** Fills the context menu for a track. */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each entry's group id encodes the action and its item id carries the row position;
		// onContextItemSelected reads both. Ringtone also requires telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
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

	/** Handles an option chosen from the context menu. */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position; -1 is passed straight to the superclass.
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				// Write-settings permission is sought first, and storage permission follows either
				// at once or after returning from the settings page.
				case 1:		// ringtone
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSION_REQUEST_RINGTONE, index);
						} else {
							requestSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
						}
					}
					break;
				case 2:		// notification
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, index);
						} else {
							requestSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
						}
					}
					break;
				case 3:		// alarm
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSION_REQUEST_ALARM, index);
						} else {
							requestSettingsPermission(PERMISSION_REQUEST_ALARM, index);
						}
					}
					break;
				// With no now-playing text, the message falls back to listening_to with the app
				// name.
				case 4: {	// share
					if (shareAllowed) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(index);
							if (track != null) {
								String nowPlayingText = buildNowPlayingText(track);
								String msg = nowPlayingText.length() == 0
										? getString(R.string.listening_to, AppNames.getName(this, defaultColor))
										: nowPlayingText;
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				}
				// Only the item is stored before showing the progress dialog; onPrepareDialog then
				// starts the lookup for it.
				case 6: {	// track info
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							pendingTrackItem = track;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;
				}
				// Download-and-play wraps a play intent in a PendingIntent handed to the cache
				// service, so playback can start once the file is downloaded. The play intent
				// carries the playlist id, the manager's action prefix and a load PendingIntent so
				// the service can reload the list if this activity is gone.
				case 11: {	// download and play
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = track.title;
							Intent playIntent = new Intent("com.mivorio.dev137436.app300438.audio.action.PLAY", null, this,
									AudioService.class);
							playIntent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_MANAGER_PREFIX",
									Radio41792_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev137436.app300438.extra.TITLE", title);
							}
							Intent loadIntent = Radio41792_PlaylistManager.createLoadIntent(this, FILENAME);

							// Lets the service reload the playlist if this activity is gone.
							playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							// Android matches PendingIntents by request code and intent, not
							// extras, so each one takes its own code from IdGenerator.next().
							PendingIntent launchPlayback = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (launchPlayback != null) {
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent with the same autoplay extras starts the service.
								if (audioCacheService != null) {
									audioCacheService.downloadFile(track.uri, false, true, launchPlayback);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", track.uri);
									downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY_INTENT", launchPlayback);
									startService(downloadIntent);
								}
								eventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Plain download, only for downloadable non-live tracks; AUTOPLAY is false when
				// going through an intent.
				case 12: {	// download
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
							if (audioCacheService == null) {
								Intent downloadIntent = new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY", false);
								startService(downloadIntent);
							} else {
								audioCacheService.downloadFile(track.uri);
							}
						}
					}
					break;
				}
				// Cancel only works through a bound cache service; without one nothing happens.
				case 13: {	// cancel download
					if (playlist != null && audioCacheService != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							audioCacheService.cancelDownload(track.uri);
						}
					}
					break;
				}
				case 14:	// play
				case 15:	// play
					playTrackAt(index);
					eventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop only act when the service plays this list and the chosen row is
				// its current track.
				case 16:	// pause
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:	// stop
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				// On the playing row, playback stops and its saved progress resets to 0; on any
				// other row only the progress resets, which needs the cache service. Rows are
				// redrawn only when something changed.
				case 18: {	// reset
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(index), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Delete goes to a bound cache service, or else through a DELETE intent to the
				// cache service.
				case 19: {	// delete
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							if (audioCacheService == null) {
								Intent deleteIntent = new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", track.uri);
								startService(deleteIntent);
							} else {
								audioCacheService.deleteCachedFile(track.uri);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio41792_activity_title);

		// Set up the bottom bar.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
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

		// A fixed-size RecyclerView skips relaying itself out when adapter contents change.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = AppNames.getNameResId(this);
		}

		// Restore the state.
		boolean trackInfoRequested;
		// A shown info dialog or a pending info lookup marks a track info request, which later
		// chooses a max age of 0 for the playlist load.
		if (state != null) {
			trackInfoRequested = state.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;
			lastBadHtml = state.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) state.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoRequested = true;
			}

			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

			statusText = state.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshPending = state.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoRequested = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Auto-play is taken from the intent only on a fresh start, so recreation, for example
			// after rotation, does not start the track again.
			autoPlayTrack = state == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is not already busy, an expandable list is requested with a max age of
		// 86400000 ms (24 hours), or 0 during a track info request, while a plain list is built
		// from resources at once.
		if (!Radio41792_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio41792_track_types,
					R.array.Radio41792_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				startPlaylistLoad(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
			} else {
				// Playlist that doesn't need expansion.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Radio41792/radio_playlist_12";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
						R.array.Radio41792_track_files,
						R.array.Radio41792_track_titles,
						R.array.Radio41792_track_descriptions,
						R.array.Radio41792_track_types);
				resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				resourceExpander.order = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is already busy: a fresh start recomputes expandability and a restart
			// keeps the restored flags; an expansion in progress shows the refresh indicator and
			// its result arrives by broadcast.
			if (state == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio41792_track_types,
						R.array.Radio41792_track_files);
			}
			if (Radio41792_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Let the volume buttons control music volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		applyThemeColor(-1);
	}

	/**
	 * Starts the manager with LOAD; the result comes back as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev137436.app300438.Radio41792.PlaylistManager.action.LOAD",
				null, this, Radio41792_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", FILENAME);
		loadIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	@Override
	protected void onToolbarSwatchReady(int primarySwatch, int secondarySwatch) {
		// A primary swatch of -1 leaves the bar color unchanged; a secondary swatch of -1 makes
		// applyThemeColor derive the color from the theme.
		if (primarySwatch != -1) {
			toolbarColor = primarySwatch;
			LinearLayout bottomBar = (LinearLayout) findViewById(R.id.music_controls);
			if (bottomBar != null) {
				bottomBar.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(secondarySwatch);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is shown only when sharing is available, and is removed otherwise.
		if (shareAvailable) {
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

		// The refresh item is kept only when refreshNeeded; a refresh requested before the menu
		// existed is shown now that the item exists.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// Always answers with a no-current-track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position and playback state are saved before the list is rebuilt by
				// expansion.
				savePlaybackState();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				// With no playlist the repeat items count as unhandled and go to the superclass.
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
			case R.id.share: {
				String nowPlayingText = "";
				// The service's now-playing text is used unless it is empty or the no-track text,
				// and a remote item's uri is appended after a space; without a service track, the
				// list's current item is used through buildNowPlayingText.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += item1.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}

				String msg = nowPlayingText.length() == 0
						? getString(R.string.listening_to, AppNames.getName(this, defaultColor))
						: nowPlayingText;

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				// handled stays false, so super.onOptionsItemSelected also receives the shuffle
				// items.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio41792_activity_title);
	}

	/**
	 * Returns the type of this activity for analytics gathering.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public void onPause() {
		super.onPause();
		// Scroll position and playback state are stored on every pause, so they are on disk before
		// the activity can be killed.
		savePlaybackState();
		activityPaused = false;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, which is stored as 0.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}
			// getPreferences is this activity's own file, separate from the shared file used by
			// getPrefs.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to 0 when nothing was saved, so a first run starts at the top.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	// Updates the seek bar and time display once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				int progress = audioService.getPosition();
				if (progress != -1) {
					setCurrentTimeText(TimeFormatter.format(progress));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		activityPaused = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first grant result is checked; on a grant the stored track is set as that
		// sound, and the pending values are cleared in every case, including a denial. Unknown
		// codes go to the superclass.
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionSound, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionSound, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionSound, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionSound = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are refreshed on restart: an EXPANDED status runs a new expansion
		// and SAVED reloads with a 24-hour max age; any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio41792_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// The keys mirror the reads in onCreate; the pending item is written only while a lookup
		// is running, and onCreate treats its presence as a track info request.
		if (pendingTrackItem != null) {
			state.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is shown; otherwise no
		// TrackInfoScrollY is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", refreshPending);
		state.putBoolean("NeedRefreshAction", refreshNeeded);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

		state.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The stream mode is reread on each start, so a preference change takes effect without
		// recreating the activity.
		playerType = PodcastPreferences.getStreamMode(this);
		// Binds only once per start; BIND_AUTO_CREATE creates the service if needed, and the
		// connection callback does the playlist reconciliation.
		if (!serviceBound && !serviceBindRequested) {
			// Bind so that we receive updates from the audio service.
			serviceBindRequested = true;

			Intent playIntent = new Intent("com.mivorio.dev137436.app300438.audio.action.START", null,
					this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Install broadcast handlers.
		if (audioServiceReceiver == null) {
			IntentFilter theFilter = new IntentFilter("com.mivorio.dev137436.app300438.broadcast.STATE_CHANGED");
			theFilter.addAction("com.mivorio.dev137436.app300438.broadcast.NOW_PLAYING_TEXT_CHANGED");
			theFilter.addAction("com.mivorio.dev137436.app300438.broadcast.POSITION_CHANGED");
			theFilter.addAction("com.mivorio.dev137436.app300438.broadcast.TRACK_CHANGED");
			theFilter.addAction("com.mivorio.dev137436.app300438.broadcast.ERROR");
			theFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, theFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter theFilter = new IntentFilter("com.mivorio.dev137436.app300438.SetRingtoneService.RINGTONE_SET");
			theFilter.addAction("com.mivorio.dev137436.app300438.SetRingtoneService.ERROR");
			theFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, theFilter);
			}
		}

		// Playlist management.
		if (playlistManagerReceiver == null) {
			IntentFilter theFilter = new IntentFilter("com.mivorio.dev137436.app300438.Radio41792.PlaylistManager.broadcast.PLAYLIST_LOADED");
			theFilter.addAction("com.mivorio.dev137436.app300438.Radio41792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			theFilter.addAction("com.mivorio.dev137436.app300438.Radio41792.PlaylistManager.broadcast.PLAYLIST_SAVED");
			theFilter.addAction("com.mivorio.dev137436.app300438.Radio41792.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			theFilter.addAction("com.mivorio.dev137436.app300438.Radio41792.PlaylistManager.broadcast.ERROR");
			theFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, theFilter);
			}
		}

		// Refreshes the bar now in case the service is already connected and playing this list.
		updateNowPlayingUi();
	}

	private void expandPlaylist() {
		// The manager's current playlist is set to a newly built list with this path, order, OFF
		// repeat and id before the EXPAND request starts, and the EXPANDED broadcast reads the
		// manager's current playlist back.
		Intent expandIntent = new Intent("com.mivorio.dev137436.app300438.Radio41792.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio41792_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio41792/radio_playlist_12";
		playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		playlistExpander.order = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.id = getClass().getName();
		Radio41792_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		expandIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio41792_track_files);
		expandIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio41792_track_titles);
		expandIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio41792_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio41792_track_types);
		expandIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", FILENAME);
		// The manager saves after expanding, which is why the EXPANDED handling does not save
		// itself.
		expandIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		// Shows the refresh indicator, or records it as pending when the menu item does not exist
		// yet.
		showRefreshItem();
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev137436.app300438.Radio41792.PlaylistManager.action.SAVE",
				null, this, Radio41792_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", FILENAME);
		// The list goes into the manager's shared slot before the SAVE request is sent.
		Radio41792_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * Collapsing the action view stops the indicator; the pending flag is cleared too so a later
	 * menu build does not show it again.
	 */
	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	/**
	 * Without a menu item the request is remembered in refreshPending, and onCreateOptionsMenu
	 * expands the item once it exists.
	 */
	private void showRefreshItem() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		refreshPending = pending;
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio41792_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also covers a bind requested but not yet connected, and both flags are reset
		// so onStart binds again.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next start looks them up afresh.
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	public void onDestroy() {
		// Any running info task is cancelled and the service reference dropped before the
		// superclass tears down.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	//
	//  Dialog stuff
	//

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position; OK and cancel both clear showingTrackInfo.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running task and removes the dialog so the next request
				// builds a new one; with no task running nothing happens.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS);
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs on every showDialog; the info dialog is refilled from the trackInfo fields, with
		// each section's heading, line and text hidden when its value is null or empty.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title shows the track_has_no_title string.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout, when the description's
						// height is known; it restores the saved offset.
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
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			// The progress dialog starts the info lookup for pendingTrackItem; live streams
			// download metadata, assets and files read tags, and with no item the dialog is
			// removed.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					// A stream uri that failed before skips the download and shows empty info at
					// once.
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						Downloader.DownloadListener streamListener = new Downloader.DownloadListener() {
							@Override
							public void onDownloaded(ShoutcastInfo result) {
								// The result is typed ShoutcastInfo, so the check fails only for
								// null; a null result marks the uri as bad and shows empty info.
								if (result instanceof ShoutcastInfo) {
									showTrackInfo(item, (ShoutcastInfo) result);
								} else {
									lastBadHtml = item.uri;
									showTrackInfo(item, ShoutcastInfo.empty());
								}
							}
						};
						Downloader downloader = new Downloader(streamListener);
						pendingTask = downloader;
						downloader.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				pendingTrackItem = item;
				// Used for both asset and file tracks. A null result, when the tags could not be
				// read, falls back to the playlist item.
				TrackInfoCallback fileListener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo result) {
						pendingTask = null;
						pendingTrackItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_PROGRESS);
									trackInfoTitle = result != null ? result.title : item.title;
									trackInfoAlbum = result != null ? result.album : item.album;
									trackInfoArtist = result != null ? result.artist : item.artist;
									trackInfoYear = result != null ? result.year : item.year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};
				// An asset's path is folder + "/" + uri when the playlist has a non-empty folder;
				// for example, folder "radio" and uri "a.mp3" give "radio/a.mp3".
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(fileListener);
					pendingTask = assetTask;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingTrackItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_PROGRESS);
									fillTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				// Any non-asset, non-stream track is read by uri with a FileInfoTask and reported
				// through the same callback.
				FileInfoTask fileTask = new FileInfoTask(fileListener);
				pendingTask = fileTask;
				fileTask.execute(new String[]{item.uri});
				return;
			}
			// No pending item, as after the lookup has been cleared, simply removes the progress
			// dialog.
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_PROGRESS);
					}
				});
			}
		}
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
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from the string-array resource activity_000_classes.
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the ad into the same layout used in onCreate.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts, so read-only or absent storage blocks setting sounds.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Brings the cache states of the playlist items in line with the files and the player. */
	final class CacheSyncTask extends AsyncTask {
		Radio41792 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean listChanged = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean cacheAllowed = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isSameAsAudioPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// For a different list the current item is AudioItem.empty(), which the
					// equality checks below compare against.
					AudioItem currentItem = isSameAsAudioPlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();

					int playlistCount = activity.playlist.size();
					// The loop stops early when the task is cancelled, and what was already
					// changed stays changed.
					for (int index = 0; index < playlistCount && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean equalsCurrentUri = item.isSameAs(currentItem);
							if (activity.audioCacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A record marked downloaded whose file is missing, or with
								// caching off, loses its flag; a DOWNLOADED state with the file
								// present gains the flag, or otherwise resets to NONE. For
								// example, caching off with a downloaded file clears the flag.
								if (cacheItem.downloaded) {
									if (!(cacheAllowed && isFileExisting(activity, cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										listChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheAllowed && isFileExisting(activity, cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									listChanged = true;
								}
								CacheItem.CacheState newState = cacheItem.state;
								// With auto-download on, a QUEUED downloadable non-live track
								// starts downloading; a PLAYING or STREAMING record that is not
								// the service's current track becomes STOPPED.
								if (autoDownload && newState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((newState == CacheItem.CacheState.PLAYING
										|| newState == CacheItem.CacheState.STREAMING)
										&& (!isSameAsAudioPlaylist || !equalsCurrentUri)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									listChanged = true;
								}
							}

							// The service's current track gets STREAMING or PLAYING while playing,
							// or PAUSED while paused; in any other state it is skipped without a
							// change.
							if (isSameAsAudioPlaylist && equalsCurrentUri) {
								CacheItem.CacheState playState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, playState);
								listChanged = true;
							}
						}
					}
				} else {
					// Without a service only the downloaded flags and DOWNLOADED states are
					// reconciled; play states are left as they are.
					int playlistCount = activity.playlist.size();
					for (int index = 0; index < playlistCount && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (cacheAllowed && isFileExisting(activity, cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheAllowed && isFileExisting(activity, cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								listChanged = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return listChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean listChanged = (Boolean) o;
			// Redraws only when not cancelled and something changed; the Boolean from
			// doInBackground is unboxed here.
			if (!isCancelled() && listChanged && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
