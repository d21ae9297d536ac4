/*
 * Runs a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView and
 * drives playback through a bound AudioService by sending it play, pause, stop, previous and next
 * intents. State comes back through local broadcasts. AudioServiceReceiver updates the title, time
 * text, seek bar and play/pause buttons. PlaylistManagerReceiver swaps in playlists that the
 * playlist manager service loaded or expanded, hands them to the player and saves them. The player
 * binding and the three receivers are set up in onStart (playTrack may also bind) and released in
 * onStop. Context menu entries set sounds after permission checks, share a track, show a track
 * info dialog filled by background tasks, or drive AudioCacheService, while order, repeat mode,
 * list position and dialog state are persisted.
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

public class Radio41788 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextListener {

	private static boolean initialized = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();

	/**
	 * Name resource for share text fallbacks; -1 until onCreate resolves it through AppNames.
	 */
	int appNameId;
	private int swatchColor;
	/**
	 * Together with pendingSoundIndex, remembers a sound request across permission dialogs and
	 * activity results. -1 in both means nothing is pending. Types 1, 2 and 3 are ringtone,
	 * notification and alarm, the same numbers used as context menu groups and as permission
	 * request codes.
	 */
	private int pendingSoundType = -1;
	private int pendingSoundIndex = -1;
	/**
	 * Last text given to setTitleText, even when no title view was found; saved and restored with
	 * the instance state.
	 */
	private String statusText;
	private StreamMode streamMode = StreamMode.STREAM;
	/**
	 * Created lazily by showToast on the first non-empty message and reused for later ones.
	 */
	private Toast toast = null;
	private Radio41788.CacheSyncTask cacheSyncTask;
	private LocalBroadcastManager broadcastManager;
	private Radio41788.AudioServiceReceiver audioReceiver;
	private Radio41788.SetRingtoneReceiver ringtoneReceiver;
	private Radio41788.PlaylistManagerReceiver playlistReceiver;
	private int textColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * Set and cleared by playerConnection's callbacks and cleared again in onStop after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	/**
	 * True from the moment bindService is called until onStop unbinds, so onStart does not bind a
	 * second time while a connection is still pending.
	 */
	private boolean bindRequested = false;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareContextEnabled = false;
	private boolean showShareAction = false;
	private View trackInfoView;
	private boolean blinkOn = false;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Created with the activity, so posted runnables run on the thread that created it; background
	 * callbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Track index from the AutoPlayTrack extra, -1 for none. It is consumed once, by whichever of
	 * onServiceConnected or refreshPlaylistView first sees both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	private int rotation = -1;
	private Playlist playlist;

	int scrollY;
	/**
	 * Receives the AudioService once bound, then reconciles the playlist the service holds with
	 * the one this activity built, and runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The service comes from the binder's reference, which can yield null; the null checks
			// below rely on that.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			// On a rebind to a service already paused on this playlist, the time text starts
			// blinking again.
			if (audioService != null && isPlaylistActive()) {

				if (audioService.getState() == AudioService.PlaybackState.Paused) {

					if (blinker != null) {

						blinker.start();
					}
				}
			}

			// Both sides are needed: the service has nothing to play without a playlist, and the
			// playlist has nobody to play it without a service.
			if (playlist != null && audioService != null) {

				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty service takes this playlist without auto-starting; a service holding a
				// different playlist is left untouched.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {

					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);

				} else if (playlist.isSameAs(servicePlaylist)) {

					// A matching playlist in the service replaces ours, so the activity, the
					// adapter and the service share one instance with its current index and state.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					AudioListAdapter recyclerAdapter = (AudioListAdapter) recycler.getAdapter();

					if (recyclerAdapter != null) {

						recyclerAdapter.setPlaylist(servicePlaylist);
					}
				}

				// An explicit track wins over autoPlayPending; both flags are cleared so auto-play
				// happens only once.
				if (autoPlayTrack >= 0) {

					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;

				} else if (autoPlayPending) {

					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};
	/**
	 * Binds the cache service and immediately points it at this screen's cache files.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// The current file is set before the load request, so the load applies to the right
			// cache.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.requestLoad("Radio41788_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheController = null;
		}
	};

	/**
	 * Contents of track info dialog 2, filled by showTrackInfo or the track info callback and
	 * written to the instance state, so the dialog can be rebuilt after recreation.
	 */
	boolean trackInfoShowing;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI compared by isNewHtml; a live stream whose URI equals it skips the metadata download.
	 * Saved under LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the track resources are expandable by the playlist manager; decides the save in
	 * onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retained;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * A refresh animation that was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps its refresh item.
	 */
	private boolean refreshNeeded;
	private AudioCacheController cacheController;
	/**
	 * Each run flips the time text between visible and invisible, making it blink while playback
	 * is paused.
	 */
	private BlinkHandler blinker = new BlinkHandler(new Runnable() {
		@Override
		public final void run() {

			if (currentTimeView != null) {

				currentTimeView.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Polls the service position and shows it; it reposts itself every 1000 ms only while the
	 * service reports playing, so it stops on its own after a pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {

			if (audioService != null) {

				if (seekBar != null) {

					int seekPosition = audioService.getPosition();

					// -1 is the service's "no position" value; the time text then shows 0:00
					// instead of a formatted time.
					if (seekPosition != -1) {

						seekBar.setProgress(seekPosition);
						Radio41788.this.setTimeText(TimeFormatter.format(seekPosition));

					} else {

						seekBar.setProgress(seekPosition);
						Radio41788.this.setTimeText("0:00");
					}

					// Without a seek bar the same polling is driven through the time view instead.
					if (audioService.isPlaying()) {

						seekBar.postDelayed(this, 1000L);
					}

				} else {

					int seekPosition = audioService.getPosition();

					if (seekPosition != -1) {

						Radio41788.this.setTimeText(TimeFormatter.format(seekPosition));

					} else {

						Radio41788.this.setTimeText("0:00");
					}

					if (audioService.isPlaying()) {

						currentTimeView.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * -1 marks the name resource as unresolved until onCreate.
	 */
	public Radio41788() {
		this.appNameId = -1;
	}

	/**
	 * "Radio" lowercased plus "_event" gives "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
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
	 * Mirrors player broadcasts into the controls, but only while the service is playing this
	 * activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only react to broadcasts for the playlist shown here
			if (!Radio41788.this.isPlaylistActive()) {
				return;
			}

			if ("com.mivorio.dev137436.app300438.broadcast.STATE_CHANGED".equals(action)) {

				String newState = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.STATE");
				intent.getIntExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant; Enum.valueOf throws on an
				// unknown or null name.
				switch (AudioService.PlaybackState.valueOf(newState)) {
				// A new track is starting: the title comes from the service, blinking stops and
				// time and seek bar reset to zero, with the pause button already shown.
				case Preparing:

					if (audioService != null) {

						setTitleText(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);

					if (blinker != null && currentTimeView != null) {

						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null) {

						seekBar.setProgress(0);
					}

					setTimeText("0:00");
					break;
				case Stopped:

					// onStop clears the seek bar reference, so it is looked up again here.
					if (seekBar == null) {

						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null) {

						seekBar.setProgress(0);
					}

					setTimeText("0:00");
					updatePlayPauseButtons(false);

					if (blinker != null && currentTimeView != null) {

						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					// After a stop the title is blanked unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {

						Radio41788.this.setTitleText("");
					}

					break;
				case Playing:

					updatePlaybackUi();

					updatePlayPauseButtons(true);

					if (blinker != null && currentTimeView != null) {

						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					break;
				// Paused keeps the last position and makes the time text blink.
				case Paused:

					updatePlayPauseButtons(false);

					if (blinker != null) {

						blinker.start();
					}

					break;
				default:

					break;
				}

				// Every state change redraws all rows so per-track indicators follow the player.
				RecyclerView.Adapter adapter = recycler.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev137436.app300438.broadcast.POSITION_CHANGED".equals(action)) {

				// The position extra defaults to 0, which formats as the start of the track.
				if (seekBar != null) {

					int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app300438.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);

					setTimeText(TimeFormatter.format(seekPosition));

				} else {

					int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app300438.extra.SEEK_POSITION", 0);

					setTimeText(TimeFormatter.format(seekPosition));
				}

			} else if ("com.mivorio.dev137436.app300438.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.NOW_PLAYING_TEXT");

				// An empty text becomes no_track; while stopped with some other title showing, the
				// new text is blanked instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {

					nowPlayingText = getString(R.string.no_track);

				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {

					nowPlayingText = "";
				}

				setTitleText(nowPlayingText);

			} else if (!"com.mivorio.dev137436.app300438.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev137436.app300438.broadcast.ERROR".equals(action)) {

				// Only the ERROR action passes the test above; its message, when present, replaces
				// the title.
				String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					Radio41788.this.setTitleText(errorMessage);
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
	 * Applies the playlist manager's results: loaded and expanded playlists replace the current
	 * one, a failed load starts an expansion, and an expansion error ends the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev137436.app300438.Radio41788.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed against the old playlist, before it is replaced: true when the service
				// is bound and has no playlist or one matching ours. Only then does the service
				// get the new playlist.
				boolean wasPlaying = audioService != null
						&& (audioService.getPlaylist() == null ||
						(audioService.getPlaylist() != null && audioService.getPlaylist().isSameAs(Radio41788.this.playlist)));

				// Repeat is forced to OFF, while the order is read from the current playlist
				// before it is swapped out.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder playlistOrder = getPlaybackOrder();
				Playlist sharedPlaylist = Radio41788_PlaylistManager.getCurrentPlaylist();

				// The manager hands playlists over through a static holder rather than the intent;
				// null means nothing to apply.
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					Radio41788.this.playlist.repeatMode = repeatMode;
					Radio41788.this.playlist.order = playlistOrder;

					// Attaching first lets the service's current track carry over before the list
					// is redrawn and the result saved back to Radio41788_playlist.json.
					inlineAttachPlaylist(Radio41788.this.playlist);
					refreshPlaylistView();
					savePlaylist();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					Radio41788.this.updatePlaybackUi();

					if (audioService != null && Radio41788.this.isPlaylistActive()) {

						if (audioService.getState() == AudioService.PlaybackState.Paused) {

							if (blinker != null) {

								blinker.start();
							}
						}
					}
				}

			} else if ("com.mivorio.dev137436.app300438.Radio41788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// A failed load falls back to building the playlist from the bundled resource
				// arrays.
				expandPlaylist();

			} else if ("com.mivorio.dev137436.app300438.Radio41788.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same as the loaded case, but without savePlaylist: expandPlaylist's intent
				// already sets SAVE_AFTER_EXPANDING. The refresh animation is stopped either way.
				boolean wasPlaying = audioService != null
						&& (audioService.getPlaylist() == null ||
						(audioService.getPlaylist() != null && audioService.getPlaylist().isSameAs(Radio41788.this.playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder playlistOrder = getPlaybackOrder();
				Playlist sharedPlaylist = Radio41788_PlaylistManager.getCurrentPlaylist();

				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					Radio41788.this.playlist.repeatMode = repeatMode;
					Radio41788.this.playlist.order = playlistOrder;

					inlineAttachPlaylist(Radio41788.this.playlist);
					refreshPlaylistView();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();

			} else if (!"com.mivorio.dev137436.app300438.Radio41788.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev137436.app300438.Radio41788.PlaylistManager.broadcast.ERROR".equals(action)) {

				// The status must name a PlaylistStatus constant, or valueOf throws; only
				// ERROR_EXPANDING has an effect.
				String statusString = intent.getStringExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.STATUS");

				if (statusString != null) {

					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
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

	/**
	 * Builds the share text. Example: title "Song", artist "A", year "1999" gives "Song (A,
	 * 1999)". A shareable URI is appended after a space. Without a title only the URI is used, and
	 * "" if there is none. A non-empty result is wrapped in listening_to.
	 */
	private String describeItem(AudioItem audioItem) {
		String description = "";

		if (audioItem != null) {
			String audioText = audioItem.title;

			if (audioText != null && audioText.length() > 0) {

				String artistName = audioItem.artist;
				String albumName = audioItem.album;
				String year = audioItem.year;
				boolean hasName = (artistName != null && artistName.length() > 0);
				boolean hasAlbum = (albumName != null && albumName.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// With only album "B" and year "2001", a title "Song" becomes "Song (B, 2001)";
				// with none of the three, no parentheses are added.
				if (hasName || hasAlbum || hasYear) {
					audioText += " (";

					if (hasName) {
						audioText += artistName;

						if (hasAlbum) {
							audioText += ", " + albumName;
						}

						if (hasYear) {
							audioText += ", " + year;
						}

					} else if (hasAlbum) {
						audioText += albumName;

						if (hasYear) {
							audioText += ", " + year;
						}

					} else if (hasYear) {
						audioText += year;

					}

					audioText += ")";
				}

				// A remote item gets its URI after the text; a local one does not.
				if (audioItem.isRemote()) {

					if (audioText.length() > 0) {

						audioText += " ";
					}

					audioText += audioItem.uri;
				}

				description = audioText;

			} else {

				String audioUri = audioItem.uri;

				if (audioUri != null && audioUri.length() > 0) {

					description = audioItem.uri;
				}
			}
		}

		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	/**
	 * Sets a playlist item as a system sound once storage permission is granted, or asks for it.
	 * The request is stored first because the dialog callbacks and onRequestPermissionsResult read
	 * it back from the fields.
	 */
	private void setSoundAfterPermission(int soundType, int verifiedIndex) {

		pendingSoundType = soundType;
		pendingSoundIndex = verifiedIndex;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// When the system wants a rationale, our confirm dialog is shown first and the
			// permission is requested only after OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {

						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The sound type, 1 to 3, doubles as the request code, so
							// onRequestPermissionsResult knows which sound to set.
							ActivityCompat.requestPermissions(Radio41788.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingSoundType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingSoundType = -1;
							pendingSoundIndex = -1;
							break;
						}
					}
				},
						new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingSoundType = -1;
						pendingSoundIndex = -1;
					}
				});

			} else {

				// Without a rationale the permission is requested directly, with the same type as
				// request code.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
			}

		} else {

			// Maps the menu types to RingtoneManager types; for example 2 sets the item as
			// TYPE_NOTIFICATION. Other values do nothing.
			switch (soundType) {
			case 1:
				setSoundForItem(verifiedIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSoundForItem(verifiedIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setSoundForItem(verifiedIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			// The request is finished, so the pending pair is reset for the next one.
			pendingSoundType = -1;
			pendingSoundIndex = -1;
		}

	}

	/**
	 * Asks the playlist manager service to load Radio41788_playlist.json, passing the age limit as
	 * MAX_AGE_MILLISECS. PlaylistManagerReceiver listens for the manager's LOADED and NOT_LOADED
	 * broadcasts.
	 */
	private void requestPlaylistLoad(long downloadThreshold) {

		Intent loadIntent = new Intent("com.mivorio.dev137436.app300438.Radio41788.PlaylistManager.action.LOAD", null, this, Radio41788_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", "Radio41788_playlist.json");
		loadIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.MAX_AGE_MILLISECS", downloadThreshold);

		startService(loadIntent);
	}

	/**
	 * Fills the track info fields from an item and optional stream metadata and shows dialog 2 in
	 * place of the progress dialog.
	 */
	void showTrackInfo(final AudioItem _trackInfoItem, final ShoutcastInfo shoutcastInfo) {
		// Clearing these first stops onSaveInstanceState from saving a fetch that has already
		// finished.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			// Posted so the dialog calls run on the handler's thread, whatever thread the download
			// callback arrives on.
			handler.post(new Runnable() {

				@Override
				public final void run() {

					removeDialog(3);

					String shoutcastText;
					String title;

					// No metadata, or the shared empty instance compared by reference, leaves only
					// the item title and no stream section.
					if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {

						title = _trackInfoItem.title;
						shoutcastText = "";

					} else {

						// With metadata, the song title goes two line breaks below the item title,
						// and the stream text lists status, current and unique listeners, peak,
						// maximum and bitrate on separate lines.
						String newline = System.getProperty("line.separator");

						title = _trackInfoItem.title;

						if (shoutcastInfo.getSongTitle().length() > 0) {

							title += newline + newline + shoutcastInfo.getSongTitle();
						}

						// A non-zero status picks the online string, zero the offline one.
						shoutcastText = getString((shoutcastInfo.status != 0)
								? R.string.metadata_status_online
								: R.string.metadata_status_offline) + newline
								+ getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline
								+ getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline
								+ getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline
								+ getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}

					// Stream items have no artist, album or year, so those dialog sections stay
					// hidden.
					trackTitle = title;
					trackShoutcast = shoutcastText;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = _trackInfoItem.description;

					scrollY = 0;
					trackInfoShowing = true;
					// onPrepareDialog copies these fields into the dialog view before it appears.
					showDialog(2);

					Radio41788.this.isNewHtml(_trackInfoItem.uri);
				}
			});
		}
	}

	/**
	 * Applies the order to this playlist and to the service's playlist, which can be a different
	 * instance, and persists it under PLAYLIST_MODE. A null or empty message shows no toast.
	 */
	private void setPlaybackOrder(Playlist.PlaylistOrder playbackOrder, String userMessage) {
		if (playlist != null) {
			playlist.order = playbackOrder;
		}

		Playlist nowPlaying = null;

		if (audioService != null) {
			nowPlaying = audioService.getPlaylist();
		}

		if (nowPlaying != null) {
			nowPlaying.order = playbackOrder;
		}

		// commit writes synchronously, so the value is stored before the method returns.
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playbackOrder.name());
				editor.commit();
			}
		}

		if (userMessage != null && userMessage.length() > 0) {

			showToast(userMessage);
		}
	}

	/**
	 * Like setPlaybackOrder, but the service gets the mode through its own setter and it is
	 * persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatModeId, String userMessage) {

		if (audioService != null) {
			audioService.setRepeatMode(repeatModeId);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatModeId;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatModeId.name());
				editor.commit();
			}
		}

		if (userMessage != null && userMessage.length() > 0) {
			showToast(userMessage);
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument; a
	 * back-press or outside tap goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		dialog.create().show();
	}

	/**
	 * The pause button shows only when show is true and the service is playing this playlist; in
	 * every other case the play button shows. Buttons are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean show) {

		final boolean showPauseButton = (show && isPlaylistActive());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {

			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {

			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml; null, or the URI stored there, gives
	 * false.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Asks the user to open the system write-settings screen; onActivityResult resumes the stored
	 * request under request code 50. Cancel or dismiss clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int soundType, int selectedIndex) {

		pendingSoundType = soundType;
		pendingSoundIndex = selectedIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {

				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// The URI names this package so the settings screen opens on this app's entry.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev137436.app300438"));
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingSoundType = -1;
					pendingSoundIndex = -1;
					break;
				}
			}
		},
				new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingSoundType = -1;
				pendingSoundIndex = -1;
			}
		});
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {

		if (message != null && message.length() > 0) {

			// Once made, the toast has its text replaced and is shown again for each message.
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
	 * Tints the play, pause and stop icons and colours the title and time text.
	 */
	private void applyToolbarColor(int color) {
		// -1 means "use the toolbar theme's text colour"; if the theme attribute is missing, the
		// previous textColor stays.
		if (color == -1) {
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (resId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
			}

		} else {
			textColor = color;
		}

		accentColor = textColor;
		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (resId != 0) {
			accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId), textColor);
		}

		ImageView imgView = (ImageView) findViewById(R.id.play);

		if (imgView != null) {
			imgView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		imgView = (ImageView) findViewById(R.id.pause);

		if (imgView != null) {
			imgView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView txtView = (TextView) findViewById(R.id.track_title);

		if (txtView != null) {
			txtView.setTextColor(textColor);
		}

		txtView = (TextView) findViewById(R.id.time_current);

		if (txtView != null) {
			txtView.setTextColor(textColor);
		}

		imgView = (ImageView) findViewById(R.id.stop);

		if (imgView != null) {
			imgView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * soundType here is a RingtoneManager type, not the 1 to 3 menu type. Checks run in order:
	 * external storage mounted, playlist present, valid index, not a live stream, and for
	 * ringtones a phone radio. The first failure shows a long toast.
	 */
	private void setSoundForItem(int itemIndex, int soundType) {

		if (isExternalStorageMounted()) {

			if (playlist != null) {

				// An out-of-range index gives null instead of reaching getItem.
				final AudioItem audioItem = (playlist.isValidIndex(itemIndex)) ? playlist.getItem(itemIndex) : null;

				if (audioItem != null) {

					// Live streams cannot be stored as a sound, so they are refused with the
					// sound's name in the message.
					if (audioItem.trackType.isLiveStream()) {

						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
						.show();

					} else if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {

						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
						.show();

					} else {

						// The item, its folder and the type go to SetRingtoneService, which
						// reports back through the broadcasts SetRingtoneReceiver listens for.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev137436.app300438.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev137436.app300438.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev137436.app300438.SetRingtoneService.RINGTONE_TYPE", soundType);

						startService(intent);
					}

				} else {

					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}

			} else {

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {

			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the time view up lazily; without one the call does nothing.
	 */
	private void setTimeText(String timeText) {

		if (currentTimeView == null) {

			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {

			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Plays a list position: marks it current, hands the playlist to the service without
	 * auto-start and sends PLAY with the index. Nothing is sent when the adapter has no item there
	 * or the service is not bound.
	 */
	private void playTrack(int position) {

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// The adapter gives the item; recycler must already exist, which onCreate sets up.
		AudioListAdapter recyclerAdapter = (AudioListAdapter) recycler.getAdapter();
		AudioItem currentAudioItem = (recyclerAdapter != null) ? (AudioItem) recyclerAdapter.getItem(position) : null;

		if (currentAudioItem != null && audioService != null) {

			// setPlaylist comes before the play intent so the service resolves TRACK_INDEX against
			// this playlist.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio41788.this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", position);
			startService(playIntent);

			// Dropping the title view makes updatePlaybackUi look it up again and reload the
			// now-playing text.
			titleView = null;

			// When not yet bound, the same intent is used to bind; onServiceConnected then
			// refreshes the UI.
			if (!serviceBound) {

				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);

			} else {

				updatePlaybackUi();
			}
		}

	}

	/**
	 * Stores the text in statusText first, so it survives even when the view is missing; the view
	 * is looked up lazily.
	 */
	private void setTitleText(String titleText) {

		statusText = titleText;

		if (titleView == null) {

			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {

			titleView.setText(titleText);
		}
	}

	/**
	 * Accepts only the three RingtoneManager types and throws IllegalArgumentException for
	 * anything else.
	 */
	private String getSoundTypeName(int soundType) {
		int stringId;

		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(stringId);
	}

	/**
	 * Publishes an empty playlist shell to the manager, then asks it to expand the four resource
	 * arrays into Radio41788_playlist.json and save the result. The refresh animation runs until
	 * the EXPANDED or ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {

		Intent expandIntent = new Intent("com.mivorio.dev137436.app300438.Radio41788.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio41788_PlaylistManager.class);

		// The shell uses the current playback order, repeat OFF and this class's name as id, which
		// isSameAs comparisons later rely on.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio41788/radio_playlist_8";
		playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		playlistExpander.order = getPlaybackOrder();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.id = getClass().getName();

		// The shell is set before the service is started so the manager finds it waiting.
		Radio41788_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		// The service gets resource ids, not strings, and reads the arrays itself.
		expandIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILES_RES_ID", R.array.Radio41788_track_files);
		expandIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio41788_track_titles);
		expandIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio41788_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio41788_track_types);

		expandIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", "Radio41788_playlist.json");
		expandIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Binds the current playlist to the list, restores the scroll position, then runs any pending
	 * auto-play. recycler is null only before onCreate sets it up.
	 */
	private void refreshPlaylistView() {

		if (recycler == null) {
			return;
		}

		// The adapter is created once, then only given new playlists so it keeps its place in the
		// list.
		if (recycler.getAdapter() == null) {

			recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio41788));

		} else {

			AudioListAdapter recyclerAdapter = (AudioListAdapter) recycler.getAdapter();

			if (recyclerAdapter != null) {
				recyclerAdapter.setPlaylist(playlist);
			}
		}

		// Restoring here scrolls back to the saved row each time a playlist is (re)bound.
		restoreListPosition();

		// Auto-play needs both a playlist and a bound service; otherwise onServiceConnected
		// handles it later.
		if (playlist != null && audioService != null) {

			if (autoPlayTrack >= 0) {

				boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());

				// Plays unless the service is already playing, or is paused on this same playlist
				// and should simply resume.
				if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {

					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;

			} else if (autoPlayPending) {

				boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {

					int currentPosition = 0;
					playTrack(currentPosition);
				}

			} else {

				// Nothing was pending, so no flag needs clearing.
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * A preferences file shared by name, unlike the activity-private preferences used for the list
	 * position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev137436.app300438.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.PlaylistOrder getPlaybackOrder() {

		// The order comes from the playlist, then the service, and is sequential without either
		Playlist.PlaylistOrder playbackOrderId = null;

		if (playbackOrderId == null) {

			if (playlist != null) {
				playbackOrderId = playlist.order;

			} else if (audioService != null) {
				playbackOrderId = audioService.getPlaylistOrder();

			} else {
				playbackOrderId = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}

		return playbackOrderId;
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {

			int playlistPosition = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {

				layoutManager.scrollToPosition(playlistPosition);
			}
		}

	}

	/**
	 * Stores the first fully visible row, plus the playlist's playback state and current index, in
	 * the activity's private preferences.
	 */
	private void saveListPosition() {

		if (layoutManager != null) {

			int playlistPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

			// With no fully visible row, for example an empty list, row 0 is stored.
			if (playlistPosition == RecyclerView.NO_POSITION) {
				playlistPosition = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {

				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", playlistPosition);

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
	 * True only when the service is bound and holds a playlist isSameAs ours; most UI updates
	 * depend on this.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Before API 23 no runtime grant exists for system settings, so writing counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings;

		if (Build.VERSION.SDK_INT >= 23) {

			canWriteSettings = Settings.System.canWrite(this);

		} else {

			canWriteSettings = true;
		}

		return canWriteSettings;
	}

	/**
	 * A device whose phone type is PHONE_TYPE_NONE cannot take calls; with no TelephonyManager it
	 * is treated as a phone.
	 */
	private boolean isPhoneDevice() {
		boolean isPhoneDevice;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			isPhoneDevice = (phoneType != TelephonyManager.PHONE_TYPE_NONE);

		} else {
			isPhoneDevice = true;
		}

		return isPhoneDevice;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise progressPending makes
	 * onCreateOptionsMenu start it later.
	 */
	private void startRefreshAnimation() {
		boolean startAnimationWhenReady = true;

		if (refreshItem != null) {

			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startAnimationWhenReady = false;
		}

		progressPending = startAnimationWhenReady;
	}

	/**
	 * Clearing progressPending also cancels any animation still waiting for the menu.
	 */
	private void stopRefreshAnimation() {

		if (refreshItem != null) {

			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		progressPending = false;
	}

	private void updatePlaybackUi() {
		// skip this step if the service is not ready
		if (audioService == null || !isPlaylistActive()) {
			return;
		}

		// With no loaded track only the time is reset, to 0:00.
		if (audioService.hasTrack()) {

			// The title is refreshed only when the view reference was dropped, as playTrack and
			// onStop do.
			if (titleView == null) {

				setTitleText(audioService.getNowPlayingText());
			}

			int seekPosition = audioService.getPosition();

			if (seekPosition != -1) {

				setTimeText(TimeFormatter.format(seekPosition));

			} else {

				setTimeText("0:00");
			}

			// Starts the once-a-second position polling while playing.
			if (audioService.isPlaying() && currentTimeView != null) {

				currentTimeView.postDelayed(progressRunnable, 1000L);
			}

		} else {
			setTimeText("0:00");
		}

		// Both branches end by matching the buttons to whether the service is playing.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Asks the playlist manager to write the current playlist to Radio41788_playlist.json.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev137436.app300438.Radio41788.PlaylistManager.action.SAVE", null, this, Radio41788_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", "Radio41788_playlist.json");

		// Set before the service starts because the playlist is passed through the manager's
		// static holder, not the intent.
		Radio41788_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	// Hands the loaded playlist to the service, keeping the service's current track selected
	private void inlineAttachPlaylist(Playlist loadedPlaylist) {

		if (audioService != null && loadedPlaylist != null) {

			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {

				Playlist.prepare();

				// If the service's playlist no longer matches ours but is the same list as the
				// loaded one, the loaded list takes over the service's current track. A service
				// playing an unrelated list keeps it, and nothing is replaced.
				if (!servicePlaylist.matches(playlist)) {

					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}

					int currentIndex = servicePlaylist.getCurrentIndex();

					// A stale index (-1, or pointing at a different item than the service is
					// playing) is recomputed: first by item, then by URI. For example, service
					// index 4 holding another item leads to searching the loaded list for the
					// playing item.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {

						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {

							currentIndex = loadedPlaylist.indexOf(currentItem);

							if (currentIndex == -1) {
								currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}

						} else {

							currentIndex = -1;
						}
					}

					if (loadedPlaylist.isValidIndex(currentIndex)) {
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The loaded list adopts the service's state even when its index was not carried
				// over.
				loadedPlaylist.playbackState = audioService.getState();
			}

			// Reached when the service had no playlist or a related one, and always sets the
			// loaded list as the service's playlist.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file at the
	 * service's path exists.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Negative positions, such as RecyclerView's NO_POSITION, are ignored.
	 */
	@Override
	public final void onTrackClick(int position) {

		if (position < 0) {

			return;
		}

		this.playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses its group id as the action and the track position as the item id, which
	 * onContextItemSelected reads back. Nothing is added for an invalid position.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		AudioItem audioItem;

		if (playlist != null && playlist.isValidIndex(position)) {

			audioItem = playlist.getItem(position);

			if (audioItem != null) {

				menu.setHeaderTitle(audioItem.title);
				// Group 6 opens the track info dialog, and is only offered when the item exists.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);

			} else {

				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only on devices with a phone radio; setSoundForItem checks this
			// again.
			if (ringtoneEnabled && isPhoneDevice()) {

				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {

				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {

				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareContextEnabled) {

				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio41788_activity_title);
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
		return Radio41788.navHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * After the write-settings screen returns, a granted permission resumes the stored request,
	 * which may now ask for storage permission; a refusal clears it. Other request codes go to
	 * super only.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 50) {

			if (canWriteSettings()) {
				if (pendingSoundType != -1 && pendingSoundIndex != -1) {

					setSoundAfterPermission(pendingSoundType, pendingSoundIndex);
				}
			} else {

				pendingSoundType = -1;
				pendingSoundIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes control clicks. Play resumes at the playlist's current index; previous and next go
	 * through the service when it plays this list, or else move this list's index locally and
	 * redraw.
	 */
	@Override
	public void onClick(View v) {

		if (v != null) {
			int id = v.getId();

			// Play re-sends the playlist every time, so pressing it while another list plays
			// switches the service to this one.
			if (id == R.id.play) {

				if (audioService != null) {

					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio41788.this, audioService.getClass());
					// Without a playlist, play starts at index 0.
					int currentPosition = (playlist != null) ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", currentPosition);
					playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}

			} else if (id == R.id.pause) {

				if (audioService != null) {

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio41788.this, audioService.getClass());
					startService(pauseIntent);
				}

			} else if (id == R.id.stop) {

				if (audioService != null) {

					Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio41788.this, audioService.getClass());
					startService(stopIntent);
				}

			} else if (id == R.id.prev) {

				// Previous and next are only sent to the service while it plays this playlist;
				// otherwise the service would move through some other list.
				if (isPlaylistActive()) {

					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio41788.this, audioService.getClass());
					startService(prevIntent);

				} else if (this.playlist != null) {

					// Only the highlighted row moves; nothing starts playing.
					this.playlist.previous();
					RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();

					if (recyclerAdapter != null) {
						recyclerAdapter.notifyDataSetChanged();
					}

				} else {

					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.next) {

				if (isPlaylistActive()) {

					Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio41788.this, audioService.getClass());
					startService(nextIntent);

				} else if (this.playlist != null) {

					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();

					if (recyclerAdapter != null) {
						recyclerAdapter.notifyDataSetChanged();
					}

				} else {

					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.indicator_shuffle) {

				// A toggle: SEQUENTIAL turns shuffle on, and any other order turns it off.
				Playlist.PlaylistOrder playbackOrder = getPlaybackOrder();

				if (playbackOrder == Playlist.PlaylistOrder.SEQUENTIAL) {
					setPlaybackOrder(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaybackOrder(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {

				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or
				// mode counts as OFF.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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

	/**
	 * Handles the context menu. The item id is the track position set when the menu was built, and
	 * the group id selects the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int menuId = item.getItemId();

		if (menuId != -1) {

			int groupId = item.getGroupId();
			// Positions are not checked here for most groups; they rely on the playlist handling
			// its getItem index.
			int position = menuId;
			boolean trackEvent = false;
			Intent intent = null;

			switch (groupId) {
			case 1:

				// With write-settings access the storage step follows; without it the user is
				// first sent to the settings screen. A disabled option does nothing.
				if (ringtoneEnabled && canWriteSettings()) {

					setSoundAfterPermission(1, position);

				} else if (ringtoneEnabled) {

					requestWriteSettingsPermission(1, position);
				}

				break;
			case 2:
				if (notificationEnabled && canWriteSettings()) {

					setSoundAfterPermission(2, position);

				} else if (notificationEnabled) {

					requestWriteSettingsPermission(2, position);
				}

				break;
			case 3:
				if (alarmEnabled && canWriteSettings()) {

					setSoundAfterPermission(3, position);

				} else if (alarmEnabled) {

					requestWriteSettingsPermission(3, position);
				}

				break;
			case 4:

				// Group 4 shares the item through an ACTION_SEND chooser; a missing item or
				// playlist gives an error toast.
				if (shareContextEnabled) {

					String shareText = "";

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {

							shareText = describeItem(audioItem);

							// An item that gives no text at all falls back to "listening to" plus
							// the app name.
							if (shareText.length() == 0) {

								shareText = getString(R.string.listening_to, AppNames.getName(this, appNameId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);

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

			// The item is stored before dialog 3 opens because onPrepareDialog starts the info
			// fetch from trackInfoItem.
			case 6:

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {

						trackInfoItem = audioItem;
						showDialog(3);
					}
				}

				break;

			case 11:

				// Download then play: the cache service gets a PendingIntent that later sends PLAY
				// for this position to AudioService, with the playlist id, the manager action
				// prefix, the title and a PendingIntent that reloads the playlist.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					// Live streams and non-downloadable items are skipped.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
						int updateNotificationId = IdGenerator.next();
						Playlist itemPlaylist = playlist;
						String trackName = audioItem.title;
						// Each PendingIntent takes a fresh request code from IdGenerator, so the
						// system does not match it with an earlier one built from an equal intent.
						Intent receiverIntent = new Intent("com.mivorio.dev137436.app300438.audio.action.PLAY", null, this, AudioService.class);
						receiverIntent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", position);
						receiverIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);

						if (itemPlaylist != null) {
							receiverIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_ID", itemPlaylist.id);
						}

						receiverIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_MANAGER_PREFIX", Radio41788_PlaylistManager.getActionPrefix());

						if (trackName != null && !trackName.isEmpty()) {

							receiverIntent.putExtra("com.mivorio.dev137436.app300438.extra.TITLE", trackName);
						}

						Intent loadIntent = Radio41788_PlaylistManager.createLoadIntent(this, "Radio41788_playlist.json");
						receiverIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						// getService may return null; the user then gets an error toast instead of
						// a download.
						PendingIntent pendingIntent = PendingIntent.getService(this, updateNotificationId, receiverIntent, 0);

						if (pendingIntent != null) {

							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with AUTOPLAY carries the same PendingIntent.
							if (cacheService != null) {

								cacheService.downloadFile(audioItem.uri, false, true, pendingIntent);

							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY_INTENT", pendingIntent);
								this.startService(cacheIntent);
							}

							trackEvent = true;

						} else {

							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			// Download only: the same path as group 11 without the PendingIntent, with AUTOPLAY
			// false.
			case 12:

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
						Intent downloadIntent;

						if (cacheService != null) {

							cacheService.downloadFile(audioItem.uri);

						} else {

							downloadIntent = new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY", false);

							startService(downloadIntent);
						}
					}
				}

				break;
			// Cancelling needs the bound cache service; without one nothing happens.
			case 13:

				if (playlist != null && cacheService != null) {

					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {

						cacheService.cancelDownload(audioItem.uri);
					}
				}

				break;
			// Both groups play the chosen position, as a list click does.
			case 14:
			case 15:

				this.playTrack(position);
				trackEvent = true;

				break;
			// Pause and stop only act when the chosen row is the current track of the playlist the
			// service is playing.
			case 16:

				if (audioService != null && playlist != null) {
					boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());

					// setAutoStart(false) before the intent keeps the service from restarting
					// playback on its own.
					if (isPlaylistActive && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio41788.this, audioService.getClass());
						startService(pauseIntent);
					}
				}

				break;
			case 17:

				if (audioService != null && playlist != null) {
					boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());

					if (isPlaylistActive && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio41788.this, audioService.getClass());
						startService(stopIntent);
					}
				}

				break;
			// Resets a track's saved progress to 0. On the playing track, playback stops first; on
			// any other track, only the progress is reset, and that needs the cache service.
			case 18:

				if (audioService != null && playlist != null) {
					boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
					boolean listChanged = false;

					if (isPlaylistActive && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();

						if (cacheService != null) {

							String streamUrl = playlist.getUri(position);
							cacheService.setItemProgress(streamUrl, 0);
						}

						listChanged = true;

					} else if (cacheService != null) {

						// The row is redrawn only when something changed.
						String streamUrl = playlist.getUri(position);
						cacheService.setItemProgress(streamUrl, 0);
						listChanged = true;
					}

					if (listChanged) {

						RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();

						if (recyclerAdapter != null) {
							recyclerAdapter.notifyDataSetChanged();
						}
					}
				}

				break;
			// Deletes the cached copy, directly through the bound cache service or otherwise
			// through a DELETE intent.
			case 19:

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						Intent deleteIntent;

						if (cacheService != null) {

							cacheService.deleteCachedFile(audioItem.uri);

						} else {

							deleteIntent = new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", audioItem.uri);

							startService(deleteIntent);
						}
					}
				}

				break;
			default:
				return super.onContextItemSelected(item);
			}

			if (trackEvent) {
				getEventName();
				getActivityTitleForAnalytics();
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the controls, sets up the list, restores the track info and status state, then
	 * either builds the playlist from resources, asks the manager to load or expand it, or waits
	 * for work the manager already has in progress.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set Toolbar title
		this.setToolbarTitle(R.string.Radio41788_activity_title);

		// Inflate controls, save references and set listeners
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated view keeps the id from its own layout.
			viewStub.setInflatedId(ViewStub.NO_ID);

			View inflated = viewStub.inflate();

			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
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

		// Set up RecyclerView
		recycler = (RecyclerView) findViewById(R.id.recycler);

		// The layout must contain the recycler; later code calls it without null checks.
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// A value other than -1 is kept, so the lookup runs only once.
		if (appNameId == -1) {
			appNameId = AppNames.getNameResId(Radio41788.this);
		}

		boolean hasTrackInfo;

		// Keys mirror onSaveInstanceState. A saved in-progress item also counts as track info,
		// which changes the load age below.
		if (savedInstanceState != null) {
			hasTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = hasTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			// A fetch interrupted by recreation counts as track info, so onPrepareDialog can
			// restart it for dialog 3.
			if (trackInfoItem != null) {
				hasTrackInfo = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTitleText(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		} else {

			hasTrackInfo = false;
		}

		Intent intent = getIntent();

		if (intent != null) {
			// The auto-play extra is read only on first creation, so a recreation after rotation
			// does not start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded from its saved file and a
		// fixed one is built at once from the resource arrays.
		if (!Radio41788_PlaylistManager.isLoadingOrExpanding(this)) {

			// Determine if the playlist is expandable
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio41788_track_types, R.array.Radio41788_track_files);

			if (playlistExpandable) {

				// An expandable playlist keeps the refresh menu item.
				refreshNeeded = true;

				// The age limit is 86400000 ms, one day, unless track info is showing or pending;
				// then 0 is passed.
				requestPlaylistLoad((!trackInfoShowing && !hasTrackInfo) ? 86400000L : 0L);

			} else {

				// Built with the same path, order, repeat mode and id as expandPlaylist, so
				// isSameAs matches the lists either way builds.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Radio41788/radio_playlist_8";

				playlistExpander = playlistExpander.fromResources(this,
						R.array.Radio41788_track_files,
						R.array.Radio41788_track_titles,
						R.array.Radio41788_track_descriptions,
						R.array.Radio41788_track_types);

				playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				playlistExpander.order = getPlaybackOrder();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.id = this.getClass().getName();

				playlist = playlistExpander.build();
				refreshPlaylistView();
			}

		} else {

			// The manager is busy, so its broadcast will deliver the playlist; only a first
			// creation recomputes the flags, since a recreation restored them from the saved
			// state.
			if (savedInstanceState == null) {

				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio41788_track_types, R.array.Radio41788_track_files);
			}

			// An expansion in progress shows the refresh animation again.
			if (Radio41788_PlaylistManager.isExpanding(this)) {

				startRefreshAnimation();
			}
		}

		// Configure the volume
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {

			// The display rotation at creation is recorded in the rotation field.
			rotation = display.getRotation();
		}

		// -1 applies the toolbar theme's own text colour until onToolbarSwatchReady delivers one.
		applyToolbarColor(-1);
	}

	/**
	 * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while info is
	 * fetched; other ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;

		switch (id) {
		// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach
		// its fields and scroll position.
		case 2: {

			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int which) {

					trackInfoShowing = false;
				}
			})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {

					trackInfoShowing = false;
				}
			})
					.create();

			break;
		}
		// Cancelling this dialog cancels the running info task and forgets its item, so a late
		// result does not reopen the info dialog.
		case 3: {
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(this.getString(R.string.getting_track_info));
			progress.setIndeterminate(true);

			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {

					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;

						removeDialog(3);
					}
				}
			});

			dialog = progress;
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Share stays only when showShareAction is set; refresh stays only when refreshNeeded, and
	 * then a waiting animation is started.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {

			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}

		} else {

			menu.removeItem(R.id.share);
		}

		// The refresh item is kept in refreshItem so the animation can expand and collapse it
		// later; without it startRefreshAnimation only sets the flag.
		if (refreshNeeded) {

			refreshItem = menu.findItem(R.id.refresh);

			if (progressPending) {

				startRefreshAnimation();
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

	/**
	 * Cancels any info fetch and drops the service reference before the base teardown.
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
	 * Handles the options menu. Refresh saves the list position and then re-expands the playlist
	 * from resources.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();

		switch (id) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:

			if (playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}

			break;
		case R.id.repeat_mode_off:

			if (playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}

			break;
		case R.id.repeat_mode_single:

			if (playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}

			break;
		// Share prefers what the service is playing: "listening to" plus its now-playing text,
		// with a remote item's URI appended; the no_track text counts as empty.
		case R.id.share:
			String shareText = "";

			if (audioService != null && audioService.hasTrack()) {

				String title = audioService.getNowPlayingText();

				if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {

					shareText = this.getString(R.string.listening_to, title);
				}

				AudioItem audioItem = audioService.getCurrentItem();

				if (audioItem != null && audioItem.isRemote()) {

					if (shareText.length() > 0) {
						shareText += " ";
					}

					shareText += audioItem.uri;
				}

			} else if (playlist != null && playlist.getCurrentIndex() != -1) {

				// Without a loaded track, the playlist's current item is described instead; with
				// index -1 nothing is.
				shareText = this.describeItem(playlist.getCurrentItem());
			}

			// Empty text always falls back to the app name, so the chooser never gets an empty
			// message.
			if (shareText.length() == 0) {

				shareText = this.getString(R.string.listening_to, AppNames.getName(this, appNameId));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

			startActivity(sendIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:

			this.setPlaybackOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);

			break;
		case R.id.shuffle_mode_on:

			this.setPlaybackOrder(Playlist.PlaylistOrder.SHUFFLE, null);

			break;
		case R.id.stop:

			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}

			handled = true;
			break;
		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position each time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retained = false;
	}

	/**
	 * Fills dialog 2 from the track fields, or starts the fetch behind progress dialog 3.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		if (id == 2) {

			// The view exists only after onCreateDialog built dialog 2.
			if (trackInfoShowing && trackInfoView != null) {

				TextView trackInfoText = (TextView) trackInfoView.findViewById(R.id.title_text);
				String title = (trackTitle != null && trackTitle.length() > 0)
						? trackTitle
						: this.getString(R.string.track_has_no_title);

				if (trackInfoText != null) {
					trackInfoText.setText(title);
				}

				View trackInfoLabel = trackInfoView.findViewById(R.id.artist_heading);
				View trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
				TextView trackInfoHeading = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// The artist, album, year, stream and description sections each appear only when
				// their text is non-empty; heading, divider and text are hidden together
				// otherwise.
				boolean setVisibility = (trackArtist != null && trackArtist.length() > 0);

				if (trackInfoLabel != null) {
					if (setVisibility) {
						trackInfoLabel.setVisibility(View.VISIBLE);
					} else {
						trackInfoLabel.setVisibility(View.GONE);
					}
				}

				if (trackInfoLine != null) {
					if (setVisibility) {
						trackInfoLine.setVisibility(View.VISIBLE);
					} else {
						trackInfoLine.setVisibility(View.GONE);
					}
				}

				if (trackInfoHeading != null) {
					if (setVisibility) {
						trackInfoHeading.setText(trackArtist);
						trackInfoHeading.setVisibility(View.VISIBLE);
					} else {
						trackInfoHeading.setVisibility(View.GONE);
					}
				}

				trackInfoLabel = trackInfoView.findViewById(R.id.album_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.album_line);
				trackInfoHeading = (TextView) trackInfoView.findViewById(R.id.album_text);
				setVisibility = (trackAlbum != null && trackAlbum.length() > 0);

				if (trackInfoLabel != null) {
					if (setVisibility) {
						trackInfoLabel.setVisibility(View.VISIBLE);
					} else {
						trackInfoLabel.setVisibility(View.GONE);
					}
				}

				if (trackInfoLine != null) {
					if (setVisibility) {
						trackInfoLine.setVisibility(View.VISIBLE);
					} else {
						trackInfoLine.setVisibility(View.GONE);
					}
				}

				if (trackInfoHeading != null) {
					if (setVisibility) {
						trackInfoHeading.setText(trackAlbum);
						trackInfoHeading.setVisibility(View.VISIBLE);
					} else {
						trackInfoHeading.setVisibility(View.GONE);
					}
				}

				trackInfoLabel = trackInfoView.findViewById(R.id.year_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.year_line);
				trackInfoHeading = (TextView) trackInfoView.findViewById(R.id.year_text);
				setVisibility = (trackYear != null && trackYear.length() > 0);

				if (trackInfoLabel != null) {
					if (setVisibility) {
						trackInfoLabel.setVisibility(View.VISIBLE);
					} else {
						trackInfoLabel.setVisibility(View.GONE);
					}
				}

				if (trackInfoLine != null) {
					if (setVisibility) {
						trackInfoLine.setVisibility(View.VISIBLE);
					} else {
						trackInfoLine.setVisibility(View.GONE);
					}
				}

				if (trackInfoHeading != null) {
					if (setVisibility) {
						trackInfoHeading.setText(trackYear);
						trackInfoHeading.setVisibility(View.VISIBLE);
					} else {
						trackInfoHeading.setVisibility(View.GONE);
					}
				}

				trackInfoLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
				trackInfoHeading = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				setVisibility = (trackShoutcast != null && trackShoutcast.length() > 0);

				if (trackInfoLabel != null) {
					if (setVisibility) {
						trackInfoLabel.setVisibility(View.VISIBLE);
					} else {
						trackInfoLabel.setVisibility(View.GONE);
					}
				}

				if (trackInfoLine != null) {
					if (setVisibility) {
						trackInfoLine.setVisibility(View.VISIBLE);
					} else {
						trackInfoLine.setVisibility(View.GONE);
					}
				}

				if (trackInfoHeading != null) {
					if (setVisibility) {
						trackInfoHeading.setText(trackShoutcast);
						trackInfoHeading.setVisibility(View.VISIBLE);
					} else {
						trackInfoHeading.setVisibility(View.GONE);
					}
				}

				trackInfoLabel = trackInfoView.findViewById(R.id.description_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.description_line);
				trackInfoHeading = (TextView) trackInfoView.findViewById(R.id.description_text);
				setVisibility = (trackDescription != null && trackDescription.length() > 0);

				if (trackInfoLabel != null) {
					if (setVisibility) {
						trackInfoLabel.setVisibility(View.VISIBLE);
					} else {
						trackInfoLabel.setVisibility(View.GONE);
					}
				}

				if (trackInfoLine != null) {
					if (setVisibility) {
						trackInfoLine.setVisibility(View.VISIBLE);
					} else {
						trackInfoLine.setVisibility(View.GONE);
					}
				}

				if (trackInfoHeading != null) {
					if (setVisibility) {
						trackInfoHeading.setText(trackDescription);
						trackInfoHeading.setVisibility(View.VISIBLE);

						// Restore the scroll position saved with the instance state
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						// Scrolling is posted so it happens after the new text is laid out;
						// scrollY is 0 for new info and the saved value after recreation.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {

									scrollView.scrollTo(0, scrollY);
								}
							});
						}
					} else {
						trackInfoHeading.setVisibility(View.GONE);
					}
				}
			}

		} else if (id == 3) {

			// Picks one of three fetches: stream metadata for live streams, tags from an asset, or
			// tags from a file.
			AudioItem _trackInfoItem = trackInfoItem;

			if (_trackInfoItem != null) {

				final AudioItem finalTrackInfoItem = _trackInfoItem;

				// A live stream whose URI equals lastBadHtml is shown at once without metadata.
				if (_trackInfoItem.trackType.isLiveStream()) {

					if (isNewHtml(_trackInfoItem.uri)) {

						trackInfoItem = _trackInfoItem;

						Downloader.DownloadListener shoutcastListener = new Downloader.DownloadListener() {
							@Override
							public final void onDownloaded(ShoutcastInfo shoutcastInfo) {

								showTrackInfo(finalTrackInfoItem, shoutcastInfo);
							}
						};

						// The task is stored so a cancel of the progress dialog or onDestroy can
						// stop it.
						Downloader download = new Downloader(shoutcastListener);
						trackInfoTask = download;
						download.execute(new String[]{_trackInfoItem.uri});

					} else {

						showTrackInfo(_trackInfoItem, ShoutcastInfo.empty());
					}

				} else {

					trackInfoItem = _trackInfoItem;

					// Shared by the asset and file tasks; it clears the pending task, then fills
					// the fields on the handler and swaps the progress dialog for dialog 2.
					TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
						@Override
						public final void onTrackInfo(final TrackInfo info) {

							// A null info gives empty artist, album and year, leaving only the
							// title and description.
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {

										removeDialog(3);

										trackTitle = finalTrackInfoItem.title;
										trackArtist = info != null ? info.artist : "";
										trackAlbum = info != null ? info.album : "";
										trackYear = info != null ? info.year : "";
										trackShoutcast = "";
										trackDescription = finalTrackInfoItem.description;

										scrollY = 0;
										trackInfoShowing = true;
										showDialog(2);
									}
								});
							}
						}
					};

					if (_trackInfoItem.isAsset()) {

						AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
						trackInfoTask = assetTask;

						try {
							String filePath = _trackInfoItem.uri;
							// Assets sit under the playlist folder when it is set; for example
							// folder "a" and URI "b.mp3" open "a/b.mp3".
							String audioFolder = playlist != null ? playlist.folder : null;

							if (audioFolder != null && !"".equals(audioFolder)) {

								filePath = audioFolder + "/" + filePath;
							}

							assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filePath)});

						} catch (IOException e) {

							// An asset that cannot be opened still shows the dialog, with just the
							// title and description.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {

										showTrackInfo(finalTrackInfoItem, ShoutcastInfo.empty());
									}
								});
							}
						}

					} else {

						FileInfoTask fileInfo = new FileInfoTask(trackInfoListener);
						trackInfoTask = fileInfo;
						fileInfo.execute(new String[]{_trackInfoItem.uri});
					}
				}
			} else if (handler != null) {
				// With no item to fetch, the progress dialog is removed on the next handler pass.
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

	/**
	 * Request codes 1 to 3 come from setSoundAfterPermission; an empty or denied result sets
	 * nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setSoundForItem(pendingSoundIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setSoundForItem(pendingSoundIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:

			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setSoundForItem(pendingSoundIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Cleared in every case, including denial and unknown codes, so a stale request never runs
		// later.
		pendingSoundType = -1;
		pendingSoundIndex = -1;
	}

	/**
	 * On coming back, an expandable playlist is refreshed from the manager's last status: expanded
	 * lists are expanded again, saved ones reloaded with the one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio41788_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {

				this.expandPlaylist();

			} else if (playlistStatus == PlaylistStatus.SAVED) {

				this.requestPlaylistLoad(86400000L);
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

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears it
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate reads back under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// An in-progress fetch item is saved, so the fetch can be restarted after recreation.
		if (trackInfoItem != null) {

			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

		// The scroll offset is read from the live view, and only while the dialog shows.
		if (trackInfoShowing && trackInfoView != null) {

			View someView = trackInfoView.findViewById(R.id.scrollview);

			if (someView != null) {
				scrollY = someView.getScrollY();
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player with START, registers the player, ringtone and playlist receivers on the
	 * local broadcast manager, then syncs the controls.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// The stream mode is read again from PodcastPreferences on every start.
		streamMode = PodcastPreferences.getStreamMode(this);

		// Both flags are checked so a bind still in flight is not duplicated.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev137436.app300438.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// A null receiver means none is registered; onStop nulls each one after unregistering it.
		if (audioReceiver == null) {

			// register broadcast receiver
			IntentFilter filter = null;
			filter = new IntentFilter("com.mivorio.dev137436.app300438.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app300438.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app300438.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app300438.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app300438.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Radio41788.AudioServiceReceiver();

			if (audioReceiver != null) {

				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = null;
			filter = new IntentFilter("com.mivorio.dev137436.app300438.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev137436.app300438.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio41788.SetRingtoneReceiver();

			if (ringtoneReceiver != null) {

				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = null;
			filter = new IntentFilter("com.mivorio.dev137436.app300438.Radio41788.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app300438.Radio41788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app300438.Radio41788.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app300438.Radio41788.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app300438.Radio41788.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Radio41788.PlaylistManagerReceiver();

			if (playlistReceiver != null) {

				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs before the binding completes as well; it does nothing until the service is
		// connected.
		this.updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels
	 * cache syncing, unbinds, unregisters the receivers and drops view references.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio41788_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if (cacheSyncTask != null) {

			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind that was requested but not yet connected.
		if (serviceBound || bindRequested) {

			this.unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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

		// Dropped so they are looked up again after the next start.
		titleView = null;
		seekBar = null;

		this.stopRefreshAnimation();
	}

	/**
	 * A vibrant colour other than -1 fills the controls' background; the muted colour then tints
	 * the controls, where -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {

		if (vibrantColor != -1) {

			swatchColor = vibrantColor;
			LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);

			if (playerLayout != null) {

				playerLayout.setBackgroundColor(swatchColor);
			}
		}

		applyToolbarColor(mutedColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	// Reconciles the cache state of every playlist item with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the playlist and both services through
		 * it.
		 */
		Radio41788 activity;

		/**
		 * Returns true when any cache flag or state changed, so onPostExecute redraws the list.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if (currentPlaylist != null && activity.cacheService != null) {

				boolean storageReady = CacheSettings.isCacheEnabled();
				boolean online = CacheSettings.isAutoDownloadEnabled();

				// With the player bound, playing state is reconciled too; otherwise only the
				// download flags and states are checked.
				if (activity.audioService != null) {

					// When another playlist is active, the empty item is used, so no row counts as
					// current.
					boolean isActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;

					for (int i = 0; i < size && !isCancelled(); i++) {

						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {

							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);

							if (activity.cacheService.isInCache(uri)) {

								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// A download flag with the cache disabled or the file missing is
								// cleared. For example, flag true and cache off leads to
								// setItemFlag false and changed true.
								if (cacheItem.downloaded) {

									if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {

										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}

								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

									// A DOWNLOADED state without the flag gets the flag when the
									// file is present, and otherwise falls back to NONE.
									if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {

										activity.cacheService.setItemFlag(uri, true);

									} else {

										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// With auto-download on, queued downloadable items that are not
								// live streams start downloading.
								if (online && state == CacheItem.CacheState.QUEUED) {

									if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {

										activity.cacheService.downloadFile(audioItem.uri);
									}

								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActive || !isCurrent)) {

									// Only the current track of the active playlist may stay
									// PLAYING or STREAMING; any other becomes STOPPED.
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's state follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isActive && isCurrent) {

								if (activity.audioService.isPlaying()) {

									if (activity.audioService.isStreaming()) {

										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);

									} else {

										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}

									changed = true;

								} else if (activity.audioService.isPaused()) {

									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}

				} else {

					// Without the player only download flags are checked; rows in other states are
					// skipped by continue.
					int size = activity.playlist.size();
					changed = false;

					for (int i = 0; i < size && !isCancelled(); i++) {

						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {

							String uri = audioItem.uri;

							if (activity.cacheService.isInCache(uri)) {

								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// A flag whose file is present is left alone; otherwise it is
								// cleared.
								if (cacheItem.downloaded) {

									if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}

									activity.cacheService.setItemFlag(uri, false);

								} else {

									// Only rows in the DOWNLOADED state are checked, as in the
									// branch above.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {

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

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only if the task finished uncancelled, something changed and the list
		 * exists.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			if (!isCancelled() && changed && activity.recycler != null) {

				RecyclerView.Adapter adapter = activity.recycler.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
