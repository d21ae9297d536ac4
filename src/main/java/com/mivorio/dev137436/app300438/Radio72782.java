/*
 * Shows a list of radio tracks and controls their playback through a bound AudioService, using an
 * AudioCacheService, when one is connected, for downloads and cache state. onCreate either builds
 * the playlist straight from resource arrays or, when those arrays are expandable, asks
 * Radio72782_PlaylistManager for it. The manager's LOADED or EXPANDED broadcast then stores the
 * result in the playlist field, matches it with the service and fills the list through setupList.
 * onStart binds the audio service and registers three local receivers; onStop unregisters them,
 * unbinds, and has an expandable playlist saved. Service broadcasts update the title, time,
 * play/pause buttons and a blinking paused time, while context menu groups start ringtone setting,
 * sharing, downloads, cache changes and a track info dialog.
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

public class Radio72782 extends MivorioActivity implements View.OnClickListener,
		AudioListAdapter.OnTrackClickListener,
		AudioListAdapter.OnTrackContextListener {
	/**
	 * Shared by every instance of this activity; isParentReachable asks it about reachability with
	 * the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private int toolbarColor;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
	 * "StatusText" and compared with the no_track string when the service stops.
	 */
	private String statusText;
	/**
	 * Refresh menu item whose action view is expanded as a progress indicator. It is null before
	 * the menu is built or when the refresh item is removed, and then progressWhenReady records
	 * the request instead.
	 */
	private MenuItem refreshItem;
	/**
	 * True when showRefreshAction ran before the menu existed; onCreateOptionsMenu then calls
	 * showRefreshAction again once refreshItem is set.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. onCreate sets it from
	 * Playlist.isExpandable, and it survives rotation through the bundle.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts once both the service connection and the playlist are ready;
	 * onServiceConnected and setupList clear it after that single use.
	 */
	private boolean playFirstPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * True from the moment bindService is called until onStop, so that onStart does not bind a
	 * second time while the connection is still pending.
	 */
	private boolean serviceBinding;
	/**
	 * Set by the connection callbacks; onStop unbinds while either this flag or serviceBinding is
	 * set.
	 */
	private boolean serviceBound;
	private Playlist playlist;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private Toast toast;
	private int themeColor;
	private int tintColor;
	private int autoPlayTrack;
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private StreamMode playerType;
	/**
	 * Phase of the paused-time blink: true means the next tick shows the time, false means it
	 * hides it.
	 */
	private boolean blinkState;
	private final Handler handler;
	private AudioCacheController pendingTask;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Vertical scroll of the track info dialog. onSaveInstanceState reads it from the live view,
	 * and onPrepareDialog scrolls back to it.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the track info dialog is up. Both dialog buttons and cancel clear it, and
	 * onCreate uses it to force a fresh playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched for the progress dialog (id 3). It is saved as
	 * "GettingTrackInfo", so a restored instance can restart the fetch.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewHtml: a live stream whose uri equals this value skips the Shoutcast
	 * download. It is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private CacheSyncTask cacheTask;
	private boolean shareAction;
	/**
	 * -1 until onCreate resolves it through AppNames. Share text falls back to this name when no
	 * track text exists.
	 */
	int appNameResId;
	/**
	 * Request in flight for a ringtone, notification or alarm (1, 2 or 3, the menu group), or -1
	 * when none is pending. It outlives the permission dialogs and the system settings screen.
	 */
	private int pendingPermissionType;
	/**
	 * Track index paired with pendingPermissionType; both are reset to -1 together on every exit
	 * path.
	 */
	private int pendingTrackIndex;
	private static boolean enabled;
	private boolean cacheBound;
	private View trackInfoView;
	/**
	 * Display rotation read in onCreate, or -1 when no display was available.
	 */
	private int rotation;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	private BlinkHandler blinkTask;
	private Runnable progressUpdater;

	static {
		// Class-wide flag set once when the class loads.
		Radio72782.enabled = true;
	}

	/**
	 * Fills every field with its unset value (-1 for indexes and ids), then builds the two service
	 * connections, the blink callback and the self-reposting progress callback used throughout the
	 * activity.
	 */
	public Radio72782() {
		appNameResId = -1;
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
		playerType = StreamMode.STREAM;
		toast = null;
		// themeColor and tintColor start at the same fixed value until applyThemeColor replaces
		// them.
		themeColor = -536870913;
		tintColor = -536870913;
		serviceBound = false;
		serviceBinding = false;
		ringtoneEnabled = false;
		notificationEnabled = false;
		alarmEnabled = false;
		shareEnabled = false;
		shareAction = false;
		blinkState = false;
		handler = new Handler();
		rotation = -1;
		autoPlayTrack = -1;
		audioConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName name, final IBinder binder) {
				// The binder is expected to be a ServiceBinder. Its serviceRef can yield null, so
				// every later use checks audioService.
				audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
				serviceBound = true;
				// Refreshes the title, time and buttons straight away instead of waiting for the
				// next service broadcast.
				updateProgress();
				if (audioService != null && isPlayingThisList() && audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
				if (playlist != null && audioService != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					// The service has no list (null or empty), so it gets this one without
					// starting playback on its own.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoStart(false);
					}
					else if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						final AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
						if (audioListAdapter != null) {
							audioListAdapter.setPlaylist(servicePlaylist);
						}
					}
					// A track requested through the launch intent wins over playFirstPending. Both
					// are cleared here, so each fires at most once per activity instance.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						playFirstPending = false;
						return;
					}
					if (playFirstPending) {
						playTrack(0);
						playFirstPending = false;
					}
				}
			}

			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				// Only serviceBound is cleared; onStop resets both binding flags and unbinds while
				// either one is set.
				serviceBound = false;
			}
		};
		cacheConnection = new ServiceConnection() {

			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				// The cache service is pointed at the shared cache file and asked to load this
				// activity's own cache file.
				cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef
						.get();
				cacheBound = true;
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.requestLoad("Radio72782_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				// Drops the pending cache controller, because it belonged to the lost connection.
				pendingTask = null;
			}

		};
		// Toggles the visibility of the elapsed time while playback is paused.
		blinkTask = new BlinkHandler(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					final TextView timeView = currentTimeView;
					int visibility;
					if (blinkState) {
						visibility = 0;
					}
					else {
						visibility = 4;
					}
					timeView.setVisibility(visibility);
					blinkState = !blinkState;
				}
			}
		});
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null) {
					if (seekBar != null) {
						final int position = audioService.getPosition();
						if (position != -1) {
							seekBar.setProgress(position);
							setTimeText(TimeFormatter.format(position));
						}
						else {
							seekBar.setProgress(position);
							setTimeText("0:00");
						}
						// Reposting only while playing keeps a paused or stopped player from
						// updating the view once a second.
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
					else {
						// With no seek bar, setTimeText has already looked up currentTimeView,
						// which then carries the repost.
						final int position = audioService.getPosition();
						if (position != -1) {
							setTimeText(TimeFormatter.format(position));
						}
						else {
							setTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							currentTimeView.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * Builds the share or "listening to" line for one item. For title "T", artist "A", album "B"
	 * and no year it gives "T (A, B)", and a remote item with uri "u" gives "T (A, B) u". An item
	 * with no title falls back to its uri alone. An empty result returns "" rather than a
	 * formatted string, so callers can test its length.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String infoText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Brackets appear only when at least one of artist, album or year is present, and
				// the separators are added only between parts that are present.
				if (hasArtist || hasAlbum || hasYear) {
					String info = title + " (";
					if (hasArtist) {
						info += artist;
						if (hasAlbum) {
							info += ", " + album;
						}
						if (hasYear) {
							info += ", " + year;
						}
					}
					else if (hasAlbum) {
						info += album;
						if (hasYear) {
							info += ", " + year;
						}
					}
					else if (hasYear) {
						info += year;
					}
					info += ")";
					title = info;
				}
				if (item.isRemote()) {
					String uri = item.uri;
					if (title.length() > 0) {
						title += " ";
					}
					infoText = title + uri;
				}
				else {
					infoText = title;
				}
			}
			else {
				// Without a title the uri is used whether or not the item is remote.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					infoText = item.uri;
				}
			}
		}
		// getString formats infoText into the listening_to resource; empty input skips formatting,
		// so callers see "" and use their own fallback.
		return infoText.length() > 0 ? getString(R.string.listening_to, infoText) : "";
	}

	/**
	 * Stores the request first, so that the permission callback or onActivityResult can finish it
	 * later. Without write access to external storage it asks for permission, using the ringtone
	 * type as request code; onRequestPermissionsResult then maps codes 1, 2 and 3 back to sound
	 * types.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int index) {
		pendingPermissionType = ringtoneType;
		pendingTrackIndex = index;
		// 0 is PackageManager.PERMISSION_GRANTED; any other value means storage access still has
		// to be asked for.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						// -1 is the positive button and -2 the negative one. Only the positive
						// button goes on to the system permission prompt; every other outcome
						// drops the pending request.
						switch (which) {
						case -2: {
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							return;
						}
						case -1: {
							// pendingPermissionType still holds ringtoneType here, so the request
							// code matches the one the direct request below would use.
							ActivityCompat.requestPermissions(Radio72782.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
							return;
						}
						default: {
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							return;
						}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
			}
			return;
		}
		// Menu groups 1, 2 and 3 map to the ringtone types 1, 2 and 4.
		switch (ringtoneType) {
		case 1: {
			setTrackAsSound(index, 1);
			break;
		}
		case 2: {
			setTrackAsSound(index, 2);
			break;
		}
		case 3: {
			setTrackAsSound(index, 4);
			break;
		}
		default: {
			break;
		}
		}
		// The work ran synchronously here, so nothing is left pending.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist if it is no older than n
	 * milliseconds. onCreate passes 0 while a track info dialog is being restored and otherwise
	 * 24*60*60*1000 = 86,400,000 ms, one day. The answer arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter makes the receiver rebuild the playlist through
	 * expandPlaylist.
	 */
	private void loadPlaylist(long n) {
		final Intent intent = new Intent("com.mivorio.dev137436.app300438.Radio72782.PlaylistManager.action.LOAD", null, this, Radio72782_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", "Radio72782_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
		startService(intent);
	}

	/**
	 * Finishes a track info fetch: it is called by the Downloader listener or directly with
	 * ShoutcastInfo.empty(). Task references are dropped at once. The dialog work is posted to the
	 * handler created with the activity, so it runs on that thread. It closes the progress dialog
	 * (3), fills the trackInfo fields, and shows dialog 2, whose onPrepareDialog reads those
	 * fields.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String trackInfoTitle;
					String trackInfoShoutcast;
					// ShoutcastInfo.empty() is compared by identity, so only that exact object
					// counts as "no metadata".
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						final String lineSeparator = System.getProperty("line.separator");
						String title;
						// With item title "Station" and song title "Song", the dialog title
						// becomes "Station", two line separators, then "Song". An empty song title
						// leaves the item title alone.
						if (shoutcastInfo.getSongTitle().length() > 0) {
							title = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
						}
						else {
							title = item.title;
						}
						trackInfoTitle = title;
						String status;
						// A non-zero status counts as online, and zero counts as offline.
						if (shoutcastInfo.status != 0) {
							status = getString(R.string.metadata_status_online);
						}
						else {
							status = getString(R.string.metadata_status_offline);
						}
						trackInfoShoutcast = status + lineSeparator + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					Radio72782.this.trackInfoTitle = trackInfoTitle;
					Radio72782.this.trackInfoShoutcast = trackInfoShoutcast;
					// This path supplies no artist, album or year, so values left from an earlier
					// track are blanked and their sections hide.
					Radio72782.this.trackInfoArtist = "";
					Radio72782.this.trackInfoAlbum = "";
					Radio72782.this.trackInfoYear = "";
					Radio72782.this.trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Builds a two-button alert where the same listener handles OK and Cancel and tells them apart
	 * by the button constant. The cancel listener covers back presses and taps outside the dialog.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Pause is shown only when playback is running and the service's list is this activity's list;
	 * in every other case Play is shown. 8 is View.GONE and 0 is View.VISIBLE, so exactly one of
	 * the two takes space. The buttons are looked up lazily because onStop does not keep them.
	 */
	private void updateControlButtons(final boolean playing) {
		final boolean showPause = playing && this.isPlayingThisList();
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(8);
			}
			else {
				this.playButton.setVisibility(0);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(0);
			}
			else {
				this.pauseButton.setVisibility(8);
			}
		}
	}

	/**
	 * False without a cache service or with a null or empty name; otherwise it checks that the
	 * file at the service's path exists.
	 */
	private boolean hasCachedFile(final String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A null uri counts as not new, so such an item never starts a Shoutcast download.
	 */
	private boolean isNewHtml(final String s) {
		return s != null && !s.equals(this.lastBadHtml);
	}

	/**
	 * A single Toast is reused, so rapid messages replace the text on screen instead of queueing.
	 * Null or empty text shows nothing.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * Used from API 23 when the app may not change system settings. The positive button opens the
	 * system write-settings screen for this package with request code 50. onActivityResult then
	 * re-checks the permission and, if it is granted, retries setRingtoneWithPermission with the
	 * stored values.
	 */
	private void requestWriteSettingsPermission(int permissionType, int index) {
		pendingPermissionType = permissionType;
		this.pendingTrackIndex = index;
		showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
				case -2: {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					return;
				}
				case -1: {
					final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev137436.app300438"));
					startActivityForResult(intent, 50);
					return;
				}
				default: {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					return;
				}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Hands the loaded playlist to the service, keeping the service's current track and state.
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// Without a service or a new list nothing happens. When the service holds no list at all,
		// the new one is handed over directly.
		if (audioService != null && newPlaylist != null) {
			final Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				// When the service's list matches the list being replaced, no index remapping is
				// done. When it differs and is not even the same as the new list, the service is
				// playing something else and keeps it.
				if (!current.matches(playlist)) {
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					// The service list's own index is trusted only while it still points at the
					// service's current item. Otherwise the new list is searched by item and then
					// by uri; for example, a track playing at index 3 that now sits at index 5
					// makes 5 current.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the service state lets the list rows show playing or paused on the right
				// track.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Applies the order to both the activity's list and the service's list so they cannot drift
	 * apart, then stores its name under "PLAYLIST_MODE". commit writes synchronously, so the value
	 * is on disk before the toast appears.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder playlistOrder, String message) {
		if (playlist != null) {
			playlist.order = playlistOrder;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.order = playlistOrder;
		}
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", playlistOrder.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Pushes the repeat mode to the service and the local list, and stores its name under
	 * "REPEAT_MODE" in the same preferences file used for the order.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * With n == -1 the color comes from the text color of the toolbar theme; if that theme
	 * attribute is missing, the previous themeColor stays. Any other n is used as given. SRC_IN
	 * recolors the play, pause and stop icons to a solid color while keeping their shapes.
	 */
	private void applyThemeColor(int n) {
		if (n == -1) {
			final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				n = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				this.themeColor = n;
			}
		}
		else {
			this.themeColor = n;
		}
		this.tintColor = this.themeColor;
		final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			this.tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), this.themeColor);
		}
		final ImageView imageView = (ImageView)this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
		if (imageView2 != null) {
			imageView2.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView textView = (TextView)this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}
		final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
		if (textView2 != null) {
			textView2.setTextColor(this.themeColor);
		}
		final ImageView imageView3 = (ImageView)this.findViewById(R.id.stop);
		if (imageView3 != null) {
			imageView3.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * soundType is 1, 2 or 4 (ringtone, notification, alarm). The checks run in order: storage
	 * mounted, playlist present, valid index, not a live stream, and telephony for ringtones. Each
	 * failure shows a long toast and stops. The work itself is left to SetRingtoneService, which
	 * gets the item, its folder and the type.
	 */
	private void setTrackAsSound(final int n, final int soundType) {
		if (!isStorageMounted()) {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, this.getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item;
		if (playlist.isValidIndex(n)) {
			item = playlist.getItem(n);
		}
		else {
			item = null;
		}
		if (item == null) {
			Toast.makeText(this, this.getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
			return;
		}
		if (item.trackType.isLiveStream()) {
			Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		// Only ringtones need a phone radio; notification and alarm sounds pass on devices without
		// one.
		if (!this.hasTelephony() && soundType == 1) {
			Toast.makeText(this, this.getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
			return;
		}
		final Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev137436.app300438.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev137436.app300438.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev137436.app300438.SetRingtoneService.RINGTONE_TYPE", soundType);
		this.startService(intent);
	}

	private void setTimeText(final CharSequence text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Marks the index as current and takes the item from the adapter, so recyclerView must already
	 * be set up; nothing plays when the adapter or item is missing. The playlist is handed to the
	 * service before the play intent, so TRACK_INDEX refers to this list.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item;
		if (audioListAdapter != null) {
			item = (AudioItem)audioListAdapter.getItem(index);
		}
		else {
			item = null;
		}
		if (item == null) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Clearing the cached title view makes updateProgress fetch the title again, because
			// it sets the title only while this field is null.
			this.trackTitleView = null;
			// When not yet bound, it binds with the same play intent; onServiceConnected then
			// calls updateProgress instead of this method.
			if (!serviceBound) {
				serviceBinding = true;
				this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			this.updateProgress();
		}
	}

	/**
	 * statusText is stored even when the view cannot be found, so onSaveInstanceState still keeps
	 * the last title.
	 */
	private void setTrackTitle(final String statusText) {
		this.statusText = statusText;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(statusText);
		}
	}

	/**
	 * Maps sound types 1, 2 and 4 to their display names. Any other value throws
	 * IllegalArgumentException, including the ringtone menu group number 3.
	 */
	private String getSoundTypeName(final int n) {
		int stringID = 0;
		switch (n) {
		default: {
			throw new IllegalArgumentException("Invalid type: " + n);
		}
		case 1: {
			stringID = R.string.ringtone;
			break;
		}
		case 2: {
			stringID = R.string.notification_sound;
			break;
		}
		case 4: {
			stringID = R.string.alarm_sound;
			break;
		}
		}
		return this.getString(stringID);
	}

	/**
	 * Lowercases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Describes the wanted playlist (path, current order, repeat off, class name as id) through
	 * the manager's static slot, then starts EXPAND with the four resource array ids.
	 * SAVE_AFTER_EXPANDING makes the manager write the JSON file itself. PLAYLIST_EXPANDED later
	 * reads the result from the same slot and hides the refresh progress that is shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app300438.Radio72782.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio72782_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio72782/radio_playlist_2";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.order = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		int filesResId = R.array.Radio72782_track_files;
		int titlesResId = R.array.Radio72782_track_titles;
		int descriptionsResId = R.array.Radio72782_track_descriptions;
		int typesResId = R.array.Radio72782_track_types;
		Radio72782_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILES_RES_ID",filesResId);
		intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.TITLES_RES_ID",titlesResId);
		intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.DESCRIPTIONS_RES_ID",descriptionsResId);
		intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.TRACK_TYPES_RES_ID",typesResId);
		intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME","Radio72782_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * The list travels to the manager through its static slot instead of the intent, so it must be
	 * set before startService.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.mivorio.dev137436.app300438.Radio72782.PlaylistManager.action.SAVE", null, this, Radio72782_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME","Radio72782_playlist.json");
		Radio72782_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter once, with this activity as both click and context listener, and
	 * afterwards only swaps its playlist, so row views are reused. A pending auto-play starts only
	 * when the service is stopped, or paused on a different list; a list that is paused in the
	 * service is never restarted here.
	 */
	private void setupList() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new AudioListAdapter(this, (AudioListAdapter.OnTrackClickListener)this, this, playlist, R.layout.audio_list_row_radio72782));
		}
		else {
			final AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
			if (audioListAdapter != null) {
				audioListAdapter.setPlaylist(playlist);
			}
		}
		this.restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					this.playTrack(autoPlayTrack);
				}
				// Cleared even when nothing played, so a later reload does not start the track
				// again.
				autoPlayTrack = -1;
			}
			else {
				if (!playFirstPending) {
					return;
				}
				final boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					this.playTrack(0);
				}
			}
			playFirstPending = false;
		}
	}

	/**
	 * A private shared file named after AudioActivity, which holds the order and repeat settings.
	 * It is separate from getPreferences, which is used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.mivorio.dev137436.app300438.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Prefers the activity's own list, then the service's order, and falls back to SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.PlaylistOrder getShuffleMode() {
		Playlist.PlaylistOrder playlistOrder = null;
		if (playlistOrder == null) {
			if (playlist != null) {
				playlistOrder = playlist.order;
			}
			else if (audioService != null) {
				playlistOrder = audioService.getPlaylistOrder();
			}
			else {
				playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}
		return playlistOrder;
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
	 */
	private void restoreListPosition() {
		final SharedPreferences preferences = this.getPreferences(0);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row; -1 (no row fully visible) is stored as 0. With a playlist
	 * it also records the playback state name and the current track index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItemPosition == -1) {
				firstCompletelyVisibleItemPosition = 0;
			}
			final SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null) {
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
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
	 * The blink may have left the time invisible, so it is forced back to View.VISIBLE (0).
	 * Nothing happens before the time view has been looked up.
	 */
	private void stopBlinking() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(0);
		}
	}

	/**
	 * True only when both exist and the service's list is the same list as the activity's.
	 */
	private boolean isPlayingThisList() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below API 23 the WRITE_SETTINGS permission is granted at install time; from 23 on the user
	 * must allow it, and Settings.System.canWrite reports that.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Phone type 0 (PHONE_TYPE_NONE), as on
	 * a Wi-Fi-only tablet, counts as none.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * Compares with the Environment.MEDIA_MOUNTED string; read-only or removed storage fails.
	 */
	private static boolean isStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Shows the refresh item's action view as a progress indicator. Before the menu exists, the
	 * request is parked in progressWhenReady.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			this.progressWhenReady = false;
		}
		else {
			this.progressWhenReady = true;
		}
	}

	/**
	 * Also clears a parked request, so a menu built later starts without the progress view.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		this.progressWhenReady = false;
	}

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * Does nothing unless the service is present and plays this list. It sets the title only when
	 * the title view is not yet cached, writes the time, starts the once-a-second progress chain
	 * while playing, and matches the play/pause buttons to the state.
	 */
	private void updateProgress() {
		if (audioService != null) {
			if (this.isPlayingThisList()) {
				if (audioService.hasTrack()) {
					if (trackTitleView == null) {
						this.setTrackTitle(audioService.getNowPlayingText());
					}
					final int position = audioService.getPosition();
					if (position != -1) {
						this.setTimeText(TimeFormatter.format(position));
					}
					else {
						this.setTimeText("0:00");
					}
					if (audioService.isPlaying() && currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					this.setTimeText("0:00");
				}
				this.updateControlButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Fixed type label reported to the base activity's analytics.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio72782_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of possible parent activities, read from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Overrides without calling super, so leaving the app through Home runs none of the base class
	 * code for this hint.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isParentReachable() {
		return Radio72782.parentChecker.isReachable(this, "material");
	}

	/**
	 * Negative positions mean no row and are ignored.
	 */
	@Override
	public final void onTrackClick(final int n) {
		if (n < 0) {
			return;
		}
		this.playTrack(n);
		getEventName();
		this.getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int n) {
		if (playlist != null && playlist.isValidIndex(n)) {
			final AudioItem item = playlist.getItem(n);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && this.hasTelephony()) {
				contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		// An item id of -1 carries no track index, so the base class handles it.
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		final int groupId = menuItem.getGroupId();
		// Group 6 opens the track info dialog.
		if (groupId == 6) {
			if (playlist != null) {
				final AudioItem item = playlist.getItem(itemId);
				if (item != null) {
					pendingTrackItem = item;
					this.showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
		case 1: {
			if (this.ringtoneEnabled) {
				if (this.canWriteSettings()) {
					this.setRingtoneWithPermission(1, itemId);
				}
				else {
					this.requestWriteSettingsPermission(1, itemId);
				}
			}
			break;
		}
		case 2: {
			if (this.notificationEnabled) {
				if (this.canWriteSettings()) {
					this.setRingtoneWithPermission(2, itemId);
				}
				else {
					this.requestWriteSettingsPermission(2, itemId);
				}
			}
			break;
		}
		case 3: {
			if (this.alarmEnabled) {
				if (this.canWriteSettings()) {
					this.setRingtoneWithPermission(3, itemId);
				}
				else {
					this.requestWriteSettingsPermission(3, itemId);
				}
			}
			break;
		}
		case 4: {
			if (this.shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					final AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						// buildNowPlayingText returns "" when the item has neither title nor uri,
						// and the app name is then shared instead.
						String str = this.buildNowPlayingText(item);
						if (str.length() == 0) {
							str = this.getString(R.string.listening_to, AppNames.getName(this, appNameResId));
						}
						shareIntent = new Intent("android.intent.action.SEND");
						shareIntent.setType("text/plain");
						shareIntent.putExtra("android.intent.extra.TEXT", str);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					this.startActivity(shareIntent);
				}
			}
			break;
		}
		case 11: {
			if (playlist != null) {
				final AudioItem item = playlist.getItem(itemId);
				// Downloads a track and plays it once the download is done. The service gets a
				// PendingIntent for the AudioService play action with index, player type, playlist
				// id, manager prefix, title and a nested reload PendingIntent. IdGenerator.next
				// gives separate request codes, because PendingIntents that differ only in extras
				// would otherwise be treated as the same.
				if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
					final int requestCode = IdGenerator.next();
					final Playlist currentPlaylist = playlist;
					final String title = item.title;
					final Intent playIntent = new Intent("com.mivorio.dev137436.app300438.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_MANAGER_PREFIX", Radio72782_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev137436.app300438.extra.TITLE", title);
					}
					final Intent loadIntent = Radio72782_PlaylistManager.createLoadIntent(this, "Radio72782_playlist.json");
					playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (service != null) {
						// When the cache service is not connected, the same request goes out as a
						// DOWNLOAD intent with the AUTOPLAY extras.
						if (cacheService != null) {
							cacheService.downloadFile(item.uri, false, true, service);
						}
						else {
							final Intent downloadIntent = new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY_INTENT", service);
							this.startService(downloadIntent);
						}
						getEventName();
						this.getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}
		case 12: {
			if (playlist != null) {
				final AudioItem item = playlist.getItem(itemId);
				if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
					// The download without playback follows the same path: a direct call when
					// connected, otherwise a DOWNLOAD intent with AUTOPLAY false.
					if (cacheService == null) {
						final Intent downloadIntent = new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", item.uri);
						downloadIntent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY", false);
						this.startService(downloadIntent);
					}
					else {
						cacheService.downloadFile(item.uri);
					}
				}
			}
			break;
		}
		case 13: {
			// Cancelling needs a connected cache service; without one this does nothing.
			if (playlist != null && cacheService != null) {
				final AudioItem item = playlist.getItem(itemId);
				if (item != null) {
					cacheService.cancelDownload(item.uri);
				}
			}
			break;
		}
		case 14:
		case 15: {
			this.playTrack(itemId);
			getEventName();
			this.getActivityTitleForAnalytics();
			break;
		}
		case 16: {
			// Pause and stop apply only to the track the service is playing from this list; for
			// any other row they do nothing.
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		}
		case 17: {
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		}
		case 18: {
			// Resets the saved progress of a track to 0. If it is the one playing from this list,
			// playback stops first; otherwise the reset happens only with a connected cache
			// service. The rows are redrawn only when something changed.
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
				}
				else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUri(itemId), 0);
					changed = true;
				}
				if (changed) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		case 19: {
			if (playlist != null) {
				final AudioItem item = playlist.getItem(itemId);
				if (item != null) {
					// Deletes the cached file, through a DELETE intent when the cache service is
					// not connected.
					if (cacheService == null) {
						final Intent deleteIntent = new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", item.uri);
						this.startService(deleteIntent);
					}
					else {
						cacheService.deleteCachedFile(item.uri);
					}
				}
			}
			break;
		}
		default: {
			return super.onContextItemSelected(menuItem);
		}
		}
		// Every handled group reports the item as consumed, even when its enabling flag was off.
		return true;
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio72782_activity_title);
		// The controls come from a ViewStub. setInflatedId(-1), View.NO_ID, keeps the ids from
		// radio_controls, and a failed inflate hides the stub.
		final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(8);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)this.findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}


		// Not null-checked; playTrack, setupList and the receivers rely on the recycler being
		// present in audio_main.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);


		if (appNameResId == -1) {
			appNameResId = AppNames.getNameResId(this);
		}

		// flag becomes true when a track info dialog is showing or its fetch is pending after a
		// restore; loadPlaylist then asks for max age 0 instead of one day.
		boolean flag = false;
		if (bundle != null) {
			flag = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = flag;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				flag = true;
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// The auto-play extra is read only on a fresh start, so a rotation does not start the
			// track again.
			autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstPending = false;
		// While the manager is already loading or expanding, no second request is started; its
		// result comes through PlaylistManagerReceiver once onStart has registered it.
		if (!Radio72782_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio72782_track_types,
					R.array.Radio72782_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || flag ? 0 : 24*60*60*1000);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio72782/radio_playlist_2";
				expander = expander.fromResources(this,R.array.Radio72782_track_files,
						R.array.Radio72782_track_titles,
						R.array.Radio72782_track_descriptions,
						R.array.Radio72782_track_types);
				expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				expander.order = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				setupList();
			}
		}
		else {
			// Only a fresh start recomputes these flags; a restored instance already took them
			// from the bundle.
			if (bundle == null) {
				needRefreshAction = (playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio72782_track_types,
						R.array.Radio72782_track_files));
			}
			if (Radio72782_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}
		// 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume while
		// this screen is shown.
		setVolumeControlStream(3);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService("window"))
				.getDefaultDisplay();
		if (defaultDisplay != null)
			rotation = defaultDisplay.getRotation();
		// -1 makes applyThemeColor take the colors from the toolbar theme.
		applyThemeColor(-1);

	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A toolbarColor of -1 leaves the control bar background unchanged. n goes to applyThemeColor,
	 * where -1 again means take the color from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int n) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColor(n);
	}

	/**
	 * Dialog 2 is the track info alert; its inflated view is kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState. Dialog 3 is an indeterminate progress dialog shown
	 * while info is fetched. Cancelling it aborts the fetch and removes the dialog, so a later
	 * showDialog(3) builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(final int n) {
		Dialog create = null;
		switch (n) {
		default: {
			create = super.onCreateDialog(n);
			break;
		}
		case 2: {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			create = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialogInterface, final int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		}
		case 3: {
			((ProgressDialog)(create = new ProgressDialog(this))).setMessage(this.getString(R.string.getting_track_info));
			((ProgressDialog)create).setIndeterminate(true);
			create.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialogInterface) {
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
		}
		return create;
	}

	@Override
	public void onActivityResult(final int n, final int n2, final Intent intent) {
		if (n == 50) {
			if (this.canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					this.setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			}
			else {
				pendingPermissionType = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(n, n2, intent);
	}

	@Override
	public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
		switch (n) {
		default: {
			super.onRequestPermissionsResult(n, array, array2);
			break;
		}
		case 1: {
			if (array2.length > 0 && array2[0] == 0) {
				this.setTrackAsSound(this.pendingTrackIndex, 1);
			}
			break;
		}
		case 2: {
			if (array2.length > 0 && array2[0] == 0) {
				this.setTrackAsSound(this.pendingTrackIndex, 2);
			}
			break;
		}
		case 3: {
			if (array2.length > 0 && array2[0] == 0) {
				this.setTrackAsSound(this.pendingTrackIndex, 4);
			}
			break;
		}
		}
		pendingPermissionType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		boolean b = false;
		switch (itemId) {
		case R.id.refresh: {
			// The scroll position is saved before the rebuild, so setupList can restore it when
			// PLAYLIST_EXPANDED arrives.
			this.saveListPosition();
			this.expandPlaylist();
			getEventName();
			this.getActivityTitleForAnalytics();
			b = true;
			break;
		}
		case R.id.repeat_mode_off: {
			b = false;
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				b = true;
				break;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			b = false;
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				b = true;
				break;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			b = false;
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				b = true;
				break;
			}
			break;
		}
		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
			b = false;
			break;
		}
		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
			b = false;
			break;
		}
		case R.id.goto_current_track: {
			b = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		}
		// Prefers the service's now-playing text, skipping the no_track placeholder, and adds the
		// uri for remote items. Otherwise it uses the current item of the local list, and as a
		// last resort the app name.
		case R.id.share: {
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				final String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
					text = this.getString(R.string.listening_to, nowPlaying);
				}
				final AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					final String uri = currentItem.uri;
					if (text.length() > 0) {
						text += " ";
					}
					text += uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = this.buildNowPlayingText(playlist.getCurrentItem());
			}
			String shareText;
			if (text.length() == 0) {
				shareText = this.getString(R.string.listening_to, AppNames.getName(this, appNameResId));
			}
			else {
				shareText = text;
			}
			final Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", shareText);
			this.startActivity(intent);
			b = true;
			break;
		}
		case R.id.stop: {
			b = true;
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			break;
		}
		}
		return b || super.onOptionsItemSelected(menuItem);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPrepareDialog(final int n, final Dialog dialog) {
		super.onPrepareDialog(n, dialog);
		if (n == 2) {
			if (this.showingTrackInfo && trackInfoView != null) {
				final TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String text;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text = trackInfoTitle;
					}
					else {
						text = this.getString(R.string.track_has_no_title);
					}
					textView.setText(text);
				}
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
				}
				else {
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
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
				}
				else {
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
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
				}
				else {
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
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
				}
				else {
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
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
						// The scroll is posted so that it runs after layout, when the new text has
						// a height; an immediate scrollTo would be cut short. Only a present
						// description restores the scroll.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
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
			}
		}
		else if (n == 3) {
			final AudioItem item = this.pendingTrackItem;
			if (item != null) {
				// Live streams are queried for Shoutcast metadata, other tracks are read as files.
				if (item.trackType.isLiveStream()) {
					// isNewHtml returning false shows the dialog with empty Shoutcast info without
					// going online.
					if (this.isNewHtml(item.uri)) {
						this.pendingTrackItem = item;
						final Downloader.DownloadListener listener = new Downloader.DownloadListener() {
							@Override
							public void onDownloaded(final ShoutcastInfo info) {
								showTrackInfo(item, info);
							}
						};
						final Downloader downloader = new Downloader(listener);
						trackInfoTask = downloader;
						downloader.execute(new String[] { item.uri });
						return;
					}
					this.showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				this.pendingTrackItem = item;
				final TrackInfoCallback listener = new Radio72782TrackInfoCallback(this, item);
				if (item.isAsset()) {
					final AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						final String uri = item.uri;
						final String folder = playlist != null ? playlist.folder : null;
						// A folder "a" and uri "b.mp3" give "a/b.mp3"; a null or empty folder
						// leaves the uri alone.
						final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
						return;
					}
					catch (IOException ex) {
						ex.printStackTrace();
						trackInfoTask = null;
						this.pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									new android.support.v7.app.AlertDialog.Builder((Context)Radio72782.this).setTitle(R.string.track_info_dialog_title).setMessage(getString(R.string.audio_file_does_not_exist, item.uri)).create().show();
								}
							});
						}
						return;
					}
				}
				final FileInfoTask fileInfoTask = new FileInfoTask(listener);
				trackInfoTask = fileInfoTask;
				fileInfoTask.execute(new String[] { item.uri });
				return;
			}
			// No pending item, for example when the progress dialog is shown again with nothing to
			// fetch: the progress dialog closes and a cannot-get-info alert takes its place.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
						new android.support.v7.app.AlertDialog.Builder(Radio72782.this).setTitle(R.string.track_info_dialog_title).setMessage(getString(R.string.cannot_get_info_for_track)).create().show();
					}
				});
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * Only expandable lists react. A manager status of EXPANDED rebuilds the list again, and SAVED
	 * reloads the file with a one-day max age; other statuses leave the list as is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Radio72782_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(24*60*60*1000);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		this.saveListPosition();
		retainingConfig = false;
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getStreamMode(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent intent = new Intent("com.mivorio.dev137436.app300438.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);
			this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app300438.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app300438.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app300438.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app300438.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app300438.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			if ((audioServiceReceiver = new AudioServiceReceiver()) != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev137436.app300438.SetRingtoneService.RINGTONE_SET");
			intentFilter2.addAction("com.mivorio.dev137436.app300438.SetRingtoneService.ERROR");
			intentFilter2.addCategory("android.intent.category.DEFAULT");
			if ((ringtoneReceiver = new SetRingtoneReceiver()) != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter2);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev137436.app300438.Radio72782.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter3.addAction("com.mivorio.dev137436.app300438.Radio72782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter3.addAction("com.mivorio.dev137436.app300438.Radio72782.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter3.addAction("com.mivorio.dev137436.app300438.Radio72782.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter3.addAction("com.mivorio.dev137436.app300438.Radio72782.PlaylistManager.broadcast.ERROR");
			intentFilter3.addCategory("android.intent.category.DEFAULT");
			if ((playlistReceiver = new PlaylistManagerReceiver()) != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter3);
			}
		}
		// If the service is already bound, the screen catches up with any playback that changed
		// while the activity was stopped.
		this.updateProgress();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// Skipped while the manager is already saving or expanding; an expansion writes the
			// file itself.
			final boolean savingOrExpanding = Radio72782_PlaylistManager.isSavingOrExpanding(this);
			if (!savingOrExpanding) {
				// Binding is requested once; serviceBinding stays true until onStop, so a second
				// onStart before the connection arrives does not bind again.
				this.savePlaylist();
			}
		}
		// cancel(true) lets the loop in doInBackground stop at its next isCancelled check, and
		// onPostExecute then makes no change.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds whenever a bind was requested, even if the connection never arrived, then resets
		// both flags so onStart binds again.
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(audioConnection);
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
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping these cached views makes the next updateProgress and progress tick look them up
		// again, which also refreshes the title.
		trackTitleView = null;
		seekBar = null;
		this.hideRefreshAction();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareAction) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(2);
				if (item != null) {
					item.setShowAsAction(2);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				this.showRefreshAction();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		if (id == R.id.prev) {
			if (this.isPlayingThisList()) {
				this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index;
				if (playlist != null) {
					index = playlist.getCurrentIndex();
				}
				else {
					index = 0;
				}
				intent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", index);
				intent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);
				this.startService(intent);
				getEventName();
				this.getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.next) {
			if (this.isPlayingThisList()) {
				this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
				if (adapter2 != null) {
					adapter2.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.indicator_repeat) {
			final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			case OFF: {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
				break;
			}
			case ONE_TRACK: {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
				break;
			}
			case ALL_TRACKS: {
				setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
				break;
			}
			default: {
				break;
			}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			if (this.getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		}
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

	// Brings the cache states of the playlist items in line with the files and the player.
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Must be set before execute; doInBackground reads it without a null check.
		 */
		Radio72782 activity;

		@Override
		protected final Boolean doInBackground(final Void... params) {
			final Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				final boolean downloadEnabled = CacheSettings.isCacheEnabled();
				final boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					final boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// AudioItem.empty() serves as a placeholder that matches no item when another
					// list is playing.
					final AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.isInCache(uri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (!(downloadEnabled && activity.hasCachedFile(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (downloadEnabled && activity.hasCachedFile(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									}
									else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisList || !isCurrent)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playingThisList && isCurrent) {
								final CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										// A service that is neither playing nor paused leaves the
										// current item's state untouched.
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else {
					final int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (activity.cacheService.isInCache(uri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (downloadEnabled && activity.hasCachedFile(cacheItem.fileName)) {
										// With no service, only the downloaded flag is reconciled;
										// play states are left alone.
										continue;
									}
									activity.cacheService.setItemFlag(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (downloadEnabled && activity.hasCachedFile(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									}
									else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				final AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(final Boolean b) {
			if (!isCancelled() && b && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast while the service plays a different list. A STATE_CHANGED extra
		 * that is missing or names no PlaybackState makes Enum.valueOf throw. After any state
		 * change the rows are redrawn so the current row's state shows.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingThisList()) {
				return;
			}
			if ("com.mivorio.dev137436.app300438.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.STATE");
				intent.getIntExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing: {
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updateControlButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				}
				case Stopped: {
					resetProgress();
					updateControlButtons(false);
					stopBlinking();
					// Stopping blanks the title unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(Radio72782.this.getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				case Playing: {
					updateProgress();
					updateControlButtons(true);
					stopBlinking();
					break;
				}
				case Paused: {
					updateControlButtons(false);
					startBlinking();
					break;
				}
				default: {
					break;
				}
				}
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev137436.app300438.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int intExtra = intent.getIntExtra("com.mivorio.dev137436.app300438.extra.SEEK_POSITION", 0);
					seekBar.setProgress(intExtra);
					setTimeText(TimeFormatter.format(intExtra));
					return;
				}
				setTimeText(TimeFormatter.format(intent.getIntExtra("com.mivorio.dev137436.app300438.extra.SEEK_POSITION", 0)));
				return;
			}
			if ("com.mivorio.dev137436.app300438.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String s = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.NOW_PLAYING_TEXT");
				if (s == null || s.length() == 0) {
					s = Radio72782.this.getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(Radio72782.this.getString(R.string.no_track))) {
					s = "";
				}
				setTrackTitle(s);
				return;
			}
			// TRACK_CHANGED takes no action; only ERROR puts its message into the title.
			if (!"com.mivorio.dev137436.app300438.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev137436.app300438.broadcast.ERROR".equals(action)) {
				final String stringExtra = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.ERROR_MESSAGE");
				if (stringExtra != null) {
					setTrackTitle(stringExtra);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app300438.Radio72782.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the field is replaced: true when the service exists and its list
				// is null or the same as the old activity list. For example, a service with no
				// list receives the new one, and a service playing another activity's list keeps
				// it.
				boolean shouldAttach = !(audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode desiredRepeat = Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder desiredOrder = getShuffleMode();
				// The manager hands the result over through a static slot, not through the
				// broadcast. Repeat is then reset to OFF and the order taken from getShuffleMode.
				Playlist desiredPlaylist = Radio72782_PlaylistManager.getCurrentPlaylist();
				if (desiredPlaylist != null) {
					playlist = desiredPlaylist;
					playlist.repeatMode = desiredRepeat;
					playlist.order = desiredOrder;
					syncServicePlaylist(playlist);
					setupList();
					// The loaded list is saved again right away, with repeat set to OFF and the
					// current order.
					savePlaylist();
					if (shouldAttach) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateProgress();
					// Restarts the blink when the service is paused on this list, because a new
					// list does not send a Paused state broadcast.
					if (audioService != null && isPlayingThisList() && audioService
							.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.mivorio.dev137436.app300438.Radio72782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A missing or outdated saved file makes the receiver rebuild the list from the
				// resource arrays.
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev137436.app300438.Radio72782.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same attachment rule as for a loaded list; no save is started here, because the
				// expansion already saved the file.
				boolean shouldAttach = !(audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode desiredRepeat = Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder desiredOrder = getShuffleMode();
				Playlist desiredPlaylist = Radio72782_PlaylistManager.getCurrentPlaylist();

				if (desiredPlaylist != null) {
					playlist = desiredPlaylist;
					playlist.repeatMode = desiredRepeat;
					playlist.order = desiredOrder;
					syncServicePlaylist(playlist);
					setupList();
					if (shouldAttach) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
				return;
			}
			if (!"com.mivorio.dev137436.app300438.Radio72782.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.mivorio.dev137436.app300438.Radio72782.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// Only ERROR_EXPANDING hides the refresh progress; other statuses are ignored. The
				// status string must name a PlaylistStatus, or valueOf throws.
				String error = intent.getStringExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.STATUS");
				if (error != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(error);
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
	 * Registered in onStart for both ringtone service actions; neither one changes any state in
	 * this activity.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app300438.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}
			if ("com.mivorio.dev137436.app300438.SetRingtoneService.ERROR".equals(action)) {}
		}
	}
}
