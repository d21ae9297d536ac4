/*
 * Activity that lists a radio playlist in a RecyclerView, drives an AudioService through play,
 * pause, stop, previous and next intents, and offers per-track context actions such as sharing,
 * downloading, setting a ringtone and showing track info. The playlist is either built straight
 * from resource arrays in onCreate or loaded and expanded by Radio41781_PlaylistManager, which
 * replies through local broadcasts handled by PlaylistManagerReceiver. onStart binds the player
 * service and registers the receivers, and onStop unregisters and unbinds them. Once the service
 * connects, playerConnection makes the activity and service share one playlist and runs any
 * pending autoplay. Playback state arrives through AudioServiceReceiver and drives the title, time
 * text, blinking and button visibility.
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

public class Radio41781 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextListener {

	/**
	 * Starts at -1 as "not yet set"; onCreate replaces it with AppNames.getNameResId, and the
	 * share fallbacks pass it to AppNames.getName.
	 */
	int accentColor = -1;
	/**
	 * Primary toolbar colour from onToolbarSwatchReady, painted as the background of the music
	 * controls.
	 */
	private int toolbarColor;
	/**
	 * Context-menu group (1 ringtone, 2 notification, 3 alarm) waiting on a permission, or -1 when
	 * nothing is pending; it is also the request code passed to requestPermissions, so
	 * onRequestPermissionsResult can map the answer back to a sound type.
	 */
	private int pendingPermissionGroup = -1;
	/**
	 * Playlist index of the track waiting on a permission, or -1; it is cleared together with
	 * pendingPermissionGroup on every outcome.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Last text given to setTrackTitle; it is saved in the bundle and shown again in onCreate
	 * after recreation.
	 */
	private String statusText;
	private StreamMode playerType = StreamMode.STREAM;
	/**
	 * Playlist shown in the list; when the service already holds an equal playlist, this field is
	 * replaced by the service's instance so that both share the current index.
	 */
	private Playlist playlist;
	/**
	 * One Toast is created lazily and reused, so a new message replaces the one on screen instead
	 * of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Text colour for the control icons and labels, set by applyThemeColor.
	 */
	private int toolbarThemeColor = 0xdfffffff;
	/**
	 * Tint that applyThemeColor derives from the toolbar theme and toolbarThemeColor.
	 */
	private int toolbarAccentColor = 0xdfffffff;
	private static boolean enabled = true;
	/**
	 * Becomes true in onServiceConnected and false on disconnect or in onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set whenever bindService is called, so that onStart does not bind a second time before the
	 * connection arrives; onStop unbinds if either this flag or serviceBound is set.
	 */
	private boolean bindRequested = false;
	/**
	 * These flags decide which entries onCreateTrackContextMenu adds and whether
	 * onContextItemSelected acts on groups 1 to 4 and on the share menu item.
	 */
	private boolean showRingtoneAction = false;
	private boolean showNotificationAction = false;
	private boolean showAlarmAction = false;
	private boolean showShareAction = false;
	private boolean showShareMenuItem = false;
	/**
	 * Toggled on every blinker tick, so the time label alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so work posted from background info tasks runs on the thread that
	 * created it.
	 */
	private final Handler handler = new Handler();
	/**
	 * The seek bar and the title view are looked up lazily and cleared in onStop, so they are
	 * found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private AudioService audioService;
	/**
	 * Each receiver is registered in onStart only while its field is null and set back to null in
	 * onStop; a non-null value means it is currently registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Obtained in onCreate; onStart and onStop rely on it being set before they register or
	 * unregister receivers.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioCacheService audioCacheService;
	private AudioCacheController cacheController;
	private boolean cacheBound;
	/**
	 * Cancelled and dropped in onStop, so no sync keeps running against a stopped activity.
	 */
	private CacheSyncTask cacheTask;
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it is used once by
	 * refreshList or onServiceConnected and then reset.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true and no explicit autoPlayTrack is set, the first track (index 0) is played once the
	 * playlist and the service are both available.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean configChanging;
	/**
	 * Refresh menu item, kept only while refreshNeeded is true; expanding its action view marks a
	 * playlist expansion in progress.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when the playlist is expandable, which keeps the refresh item in the options menu.
	 */
	private boolean refreshNeeded;
	private boolean playlistExpandable;
	/**
	 * Records that showRefreshAction ran before the menu existed; onCreateOptionsMenu applies it
	 * once refreshMenuItem is set, and it is saved across recreation.
	 */
	private boolean refreshActionPending;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
	/**
	 * Item whose info is being fetched for progress dialog 3; it is saved in the bundle so the
	 * fetch can restart after recreation.
	 */
	AudioItem pendingTrackItem;
	private View trackInfoView;
	/**
	 * Info task in flight; it is cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared with a stream URI by hasNewHtml: shoutcast info is only downloaded for a URI that
	 * differs from this value, which is kept across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * The trackInfo fields hold the content of dialog 2: they are filled before showDialog(2),
	 * read in onPrepareDialog and saved in the bundle so the dialog can be rebuilt.
	 */
	boolean trackInfoShowing;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * maxAge milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast handled by PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev137436.app300438.Radio41781.PlaylistManager.action.LOAD", null, this, Radio41781_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", "Radio41781_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev137436.app300438.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev137436.app300438.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Stores group and index first, so that the dialog callbacks and onRequestPermissionsResult
	 * can recover them. If storage write permission is missing, it either explains why through a
	 * dialog or requests the permission directly, and the request resumes in
	 * onRequestPermissionsResult. If the permission is held, the sound is set at once.
	 */
	private void setRingtoneWithPermission(int group, int id) {
		pendingPermissionGroup = group;
		pendingRequestCode = id;
		if (ContextCompat.checkSelfPermission(Radio41781.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio41781.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The positive button requests the permission; the negative button, any other
				// button and cancelling the dialog all reset the pending group and index to -1.
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_NEGATIVE:
								pendingPermissionGroup = -1;
								pendingRequestCode = -1;
								break;
							case Dialog.BUTTON_POSITIVE:
								// The stored group is used as the request code, so cases 1 to 3 in
								// onRequestPermissionsResult turn the answer into the matching
								// RingtoneManager type.
								ActivityCompat.requestPermissions(Radio41781.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionGroup);
								break;
							default:
								pendingPermissionGroup = -1;
								pendingRequestCode = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionGroup = -1;
						pendingRequestCode = -1;
					}
				});
			} else
				ActivityCompat.requestPermissions(Radio41781.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
		} else {
			// Groups 1, 2 and 3 map to ringtone, notification and alarm; any other group sets
			// nothing but still clears the pending state below.
			switch (group) {
				case 1:
					setRingtoneOfType(id, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneOfType(id, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneOfType(id, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Nothing is waiting for a result on this path, so the pending state is cleared
			// straight away.
			pendingPermissionGroup = -1;
			pendingRequestCode = -1;
		}
	}

	/**
	 * Background pass that reconciles the cache service's entries with the playlist and the player
	 * state, and returns a Boolean telling whether any entry changed. activity must be assigned
	 * before execute, because doInBackground reads it without a null check.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {

		Radio41781 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changes = false;

			// The pass needs both a playlist and a connected cache service; otherwise it reports
			// no changes.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean shouldCache = CacheSettings.isCacheEnabled();
				boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// The current-track test only applies when the service is playing this same
					// playlist; otherwise a placeholder item from AudioItem.empty() stands in for
					// the current track.
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentTrack = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = activity.playlist.size();

					for (int i = 0; i < count; i++) {
						// Checking for cancellation on every item lets cacheTask.cancel in onStop
						// end the loop early.
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean itemIsCurrentTrack = item.isSameAs(currentTrack);

							// Only URIs the cache already knows are reconciled; other tracks are
							// skipped apart from the current-track update below.
							if (activity.audioCacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A downloaded flag is kept only while caching is enabled and a
								// non-empty file name points at a file that exists; otherwise the
								// flag is cleared.
								if (cacheItem.downloaded) {
									boolean okToKeep = shouldCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!okToKeep) {
										activity.audioCacheService.setItemFlag(uri, false);
										changes = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean okToKeep = shouldCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (okToKeep)
										activity.audioCacheService.setItemFlag(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

									changes = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued entries start downloading, but
								// only for downloadable items that are not live streams.
								if (autoQueue && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !itemIsCurrentTrack)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changes = true;
								}
							}

							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused; a stopped service leaves the
							// entry unchanged.
							if (isCurrentPlaylist && itemIsCurrentTrack) {
								AudioService service = activity.audioService;
								if (service.isPlaying()) {
									CacheItem.CacheState newState = (service.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									activity.audioCacheService.setItemStatus(uri, newState);
									changes = true;
								} else if (service.isPaused()) {
									CacheItem.CacheState newState = CacheItem.CacheState.PAUSED;
									activity.audioCacheService.setItemStatus(uri, newState);
									changes = true;
								}
							}
						}
					}
				} else {
					// Without the player service, only the downloaded-flag checks run, because
					// there is no current track to compare with.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean okToKeep = shouldCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!okToKeep) {
										activity.audioCacheService.setItemFlag(uri, false);
										changes = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean okToKeep = shouldCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (okToKeep)
										activity.audioCacheService.setItemFlag(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

									changes = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			// The boolean is boxed into the Object result that onPostExecute receives.
			return changes;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object changes) {
			// The list is redrawn only when the task was not cancelled and something changed.
			Boolean b = (Boolean) changes;
			if (!isCancelled() && b && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Builds "title (album, artist, year)", skipping empty parts and adding the URI for remote
	 * items. For example, title "Song", artist "X" and year "1999" give "Song (X, 1999)". With no
	 * title the URI alone is used, and with nothing to describe "" is returned.
	 */
	private String describeTrack(AudioItem item) {
		String s = "";

		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String itemAlbum = item.album;
				String itemArtist = item.artist;
				String itemYear = item.year;

				boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
				boolean hasYear = itemYear != null && itemYear.length() > 0;

				// Parentheses are added only when at least one of album, artist or year is
				// present; a title alone stays bare, for example "Song".
				if (hasAlbum || hasArtist || hasYear) {
					itemTitle += " (";
					if (hasAlbum) {
						itemTitle += itemAlbum;
						if (hasArtist) {
							itemTitle += ", " + itemArtist;
						}
						if (hasYear) {
							itemTitle += ", " + itemYear;
						}
					} else if (hasArtist) {
						itemTitle += itemArtist;
						if (hasYear) {
							itemTitle += ", " + itemYear;
						}
					} else if (hasYear) {
						itemTitle += itemYear;
					}
					itemTitle += ")";
				}

				// Remote items always get their URI appended after a space.
				if (item.isRemote()) {
					if (itemTitle.length() > 0)
						itemTitle += " ";
					itemTitle += item.uri;
				}

				s = itemTitle;
			} else {
				// With no title, the URI is used as is, without album, artist or year.
				String itemFilename = item.uri;
				if (itemFilename != null && itemFilename.length() > 0)
					s = item.uri;
			}
		}

		// An empty description stays empty, so callers can test for length 0 and fall back to the
		// app name.
		return s.length() > 0 ? getString(R.string.listening_to, s) : "";
	}

	/**
	 * Applies results from the playlist manager: loaded or expanded playlists replace the shown
	 * one, a failed load falls back to expanding from resources, and an expansion error stops the
	 * refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app300438.Radio41781.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: the service is treated as playing this
				// list when it has no playlist yet or holds an equal one.
				boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Loaded playlists always start with repeat OFF and take their order from the
				// saved preference through getPlaylistMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder shuffleMode = getPlaylistMode();
				Playlist thePlaylist = Radio41781_PlaylistManager.getCurrentPlaylist();
				if (thePlaylist != null) {
					playlist = thePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;
					// setPlaylistSafely hands the new list to the service while keeping the
					// service's current track selected, before the adapter is refreshed.
					setPlaylistSafely(playlist);
					refreshList();
					// The loaded playlist is saved again so the manager's file reflects it.
					savePlaylist();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// A paused service shows the blinking time, the same as after the service
					// connects.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			} else if ("com.mivorio.dev137436.app300438.Radio41781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so the playlist is rebuilt and expanded from
				// resources.
				reloadPlaylist();
			} else if ("com.mivorio.dev137436.app300438.Radio41781.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED except that nothing is saved or blinked here, and
				// the refresh indicator is collapsed afterwards.
				boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder shuffleMode = getPlaylistMode();
				Playlist thePlaylist = Radio41781_PlaylistManager.getCurrentPlaylist();
				if (thePlaylist != null) {
					playlist = thePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;
					setPlaylistSafely(playlist);
					refreshList();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if (!"com.mivorio.dev137436.app300438.Radio41781.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev137436.app300438.Radio41781.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that
					// PlaylistStatus does not define.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps) {
						case ERROR_EXPANDING:
							hideRefreshAction();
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
	 * Clears the pending fetch state, then on the handler thread closes progress dialog 3, fills
	 * the trackInfo fields and opens info dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo si) {
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(3);
					String shoutcastInfo;
					// The test is by reference against ShoutcastInfo.empty(), so only that exact
					// instance counts as "no info".
					if (si != null && si != ShoutcastInfo.empty()) {
						String dir = System.getProperty("line.separator");
						// When the stream reports a song, it goes below the track title after a
						// blank line made from two line separators.
						if (si.getSongTitle().length() > 0)
							trackInfoTitle = item.title + dir + dir + si.getSongTitle();
						else
							trackInfoTitle = item.title;
						// A non-zero status is shown as online; the listener counts and bitrate
						// follow, one per line.
						shoutcastInfo = (si.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + dir;
						shoutcastInfo += getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners) + dir;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, si.peakListeners) + dir;
						shoutcastInfo += getString(R.string.metadata_max_listeners, si.maxListeners) + dir;
						shoutcastInfo += getString(R.string.metadata_bitrate, si.bitrate);
					} else {
						// no shoutcast info
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}

					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);

					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Shows the service position on the seek bar and the time label, then reposts itself every
	 * 1000 ms while the service is playing; once playback stops it stops rescheduling itself.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				int pos;
				if (seekBar != null) {
					pos = audioService.getPosition();
					// A position of -1 shows "0:00" instead of a formatted time.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(formatTime(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					pos = audioService.getPosition();
					if (pos != -1)
						setCurrentTimeText(formatTime(pos));
					else
						setCurrentTimeText("0:00");
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private static String formatTime(int milliseconds) {
		return TimeFormatter.format(milliseconds);
	}

	/**
	 * Applies the order to the activity's playlist and to the service's playlist, then stores its
	 * name under PLAYLIST_MODE, where getPlaylistMode reads it back. commit writes synchronously,
	 * and the toast appears only for a non-empty message.
	 */
	private void setPlaylistMode(Playlist.PlaylistOrder shuffleMode, String toastMessage) {
		if (playlist != null)
			playlist.order = shuffleMode;
		Playlist p = null;
		if (audioService != null)
			p = audioService.getPlaylist();
		if (p != null)
			p.order = shuffleMode;

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Applies the repeat mode to the service and the playlist, stores its name under REPEAT_MODE,
	 * and toasts a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * For sounds that need the system write-settings permission: the positive button opens the
	 * system screen with request code 50, and onActivityResult resumes the flow. The pending state
	 * is kept on that path so it survives until the result arrives.
	 */
	private void requestSettingsPermission(final int group, int id) {
		pendingPermissionGroup = group;
		pendingRequestCode = id;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_NEGATIVE:
						pendingPermissionGroup = -1;
						pendingRequestCode = -1;
						break;
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev137436.app300438"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingPermissionGroup = -1;
						pendingRequestCode = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionGroup = -1;
				pendingRequestCode = -1;
			}
		});
	}

	/**
	 * The same listener serves both buttons, so it tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(Radio41781.this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Buttons show as playing only when the service is on this playlist, so another playlist's
	 * playback leaves the play button visible. Play and pause are never visible at the same time.
	 */
	private void updateControlsVisibility(boolean active) {
		active &= isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (active)
				playButton.setVisibility(View.GONE);
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (active) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A value of -1 derives the text colour from the toolbar theme attribute; if that attribute
	 * does not resolve (0), the previous toolbarThemeColor stays. The accent is then tinted from
	 * the same theme, and the colour is applied to the play, pause and stop icons and to the title
	 * and time labels.
	 */
	private void applyThemeColor(int newColor) {
		if (newColor == -1) {
			int theme = ThemeUtils.getThemeResId(Radio41781.this, R.attr.toolbar_theme);
			if (theme != 0) {
				toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Radio41781.this, theme));
			}
		} else
			toolbarThemeColor = newColor;

		toolbarAccentColor = toolbarThemeColor;
		int theme = ThemeUtils.getThemeResId(Radio41781.this, R.attr.toolbar_theme);
		if (theme != 0)
			toolbarAccentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(Radio41781.this, theme), toolbarThemeColor);

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(toolbarThemeColor);
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(toolbarThemeColor);
		iv = (ImageView) findViewById(R.id.stop);
		if (iv != null)
			iv.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The time label is looked up lazily, so calls made before the layout exists are ignored.
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);

		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int stringId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(stringId);
	}

	/**
	 * Selects position in the playlist, then starts the service's play action with that index and
	 * binds if needed. The item comes from the adapter, so recyclerView must already be set; a
	 * missing item or a missing service plays nothing.
	 */
	private void playTrack(int position) {
		int trackIndex = position;

		if (playlist != null)
			playlist.setCurrentIndex(position);

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item == null)
			return;

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// the track title view is looked up again on the next update
			trackTitleView = null;
			// Because trackTitleView is null, updatePlaybackUi writes the service's now-playing
			// text, since it only sets the title when that view is not cached.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else
				updatePlaybackUi();
		}
	}

	/**
	 * On connect, stores the service, refreshes the controls and resumes blinking if paused. It
	 * then shares one playlist instance between activity and service: it adopts the service's copy
	 * when that copy is equal, gives its own when the service has none or an empty one, and leaves
	 * a different non-empty playlist alone. Any pending autoplay runs last.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// An explicit track from the launching intent wins over the pending first-track
				// autoplay, and both are cleared so they run once.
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
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, stores the cache service, points it at its data file and asks it to load this
	 * activity's cache file; on disconnect it drops the controller.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio41781_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheController = null;
		}
	};

	/**
	 * Each tick of the blinker shows or hides the time label, producing the paused blink.
	 */
	private BlinkHandler blinker = new BlinkHandler(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlinking() {
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Runs only when the time label exists, and leaves it VISIBLE so it is not stuck hidden
	 * halfway through a blink.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Resets the seek bar and time label to zero, looking up the seek bar if it is not cached.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Returns "radio_event", the lower-cased prefix plus "_event".
	 */
	private static String buildEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position < 0)
			return;

		playTrack(position);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the playlist position and its group id selects the action, which
	 * onContextItemSelected reads back. Positions outside the playlist add nothing. The ringtone
	 * entry also needs telephony, and the info entry (group 6) appears only for an existing item.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (showRingtoneAction && hasTelephony())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (showNotificationAction)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (showAlarmAction)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (showShareAction)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Dispatches on the group id with the item id as playlist index; an item id of -1 goes to the
	 * base class. Groups with an action flag return true even when the flag stops them from
	 * acting.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int intentGroup = item.getGroupId();
		int index = item.getItemId();

		if (index == -1)
			return super.onContextItemSelected(item);

		switch (intentGroup) {
			// Groups 1 to 3 first need the system write-settings permission, then storage
			// permission through setRingtoneWithPermission.
			case 1:
				if (showRingtoneAction) {
					if (canWriteSettings())
						setRingtoneWithPermission(intentGroup, index);
					else
						requestSettingsPermission(intentGroup, index);
				}
				break;
			case 2:
				if (showNotificationAction) {
					if (canWriteSettings())
						setRingtoneWithPermission(intentGroup, index);
					else
						requestSettingsPermission(intentGroup, index);
				}
				break;
			case 3:
				if (showAlarmAction) {
					if (canWriteSettings())
						setRingtoneWithPermission(intentGroup, index);
					else
						requestSettingsPermission(intentGroup, index);
				}
				break;
			case 4:
				if (showShareAction) {
					Intent shareIntent = null;

					int messageId = 0;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String textToShare = describeTrack(audioItem);
							// An empty description falls back to "listening to" plus the app name.
							if (textToShare.length() == 0) {
								textToShare = getString(R.string.listening_to, AppNames.getName(Radio41781.this, accentColor));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
						} else
							messageId = R.string.error_could_not_get_selected_item;
					} else
						messageId = R.string.error_no_playlist;

					if (shareIntent != null)
						startActivity(shareIntent);
					else if (messageId != 0)
						Toast.makeText(Radio41781.this, messageId, Toast.LENGTH_LONG).show();
				}
				break;
			// Download then autoplay: a PendingIntent that plays this track is handed to the cache
			// service, or sent in a DOWNLOAD intent when the service is not connected.
			case 11: // DOWNLOAD AND PLAY
				if (playlist != null) {
					AudioItem ai = playlist.getItem(index);
					if (ai != null && ai.isDownloadable() && !ai.trackType.isLiveStream()) {
						// The request code comes from IdGenerator.next(); PendingIntents whose
						// request codes and intents match are treated as one, and extras do not
						// count for that match.
						int requestCode = IdGenerator.next();
						PendingIntent pi = Radio41781.this.createPlayTrackPendingIntent(playlist, ai.title, index, requestCode);

						if (pi != null) {
							if (audioCacheService != null)
								audioCacheService.downloadFile(ai.uri, false, true, pi);
							else {
								Intent intent = new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", ai.uri);
								intent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY_INTENT", pi);
								startService(intent);
							}
							buildEventName();
							getActivityTitleForAnalytics();
						} else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Same download path without autoplay; live streams and non-downloadable items are
			// skipped.
			case 12: // DOWNLOAD TO CACHE
				if (playlist != null) {
					AudioItem ai = playlist.getItem(index);
					if (ai != null && ai.isDownloadable() && !ai.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(ai.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", ai.uri);
							intent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13: // CANCEL DOWNLOAD
				if (playlist != null && audioCacheService != null) {
					AudioItem ai = playlist.getItem(index);
					if (ai != null)
						audioCacheService.cancelDownload(ai.uri);
				}
				break;
			case 14: // PLAY TRACK
			case 15:
				playTrack(index);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // PAUSE TRACK
			{
				// Pause applies only when the service is on this playlist and this index is its
				// current track.
				boolean isCurrent = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				if (isCurrent) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
			case 17: // STOP TRACK
			{
				// Stop applies under the same rule as pause: the service's playlist and the
				// current index must match.
				boolean isCurrent = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				if (isCurrent) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
			case 18: // CLEAR TRACK FROM CACHE
			{
				// Clearing the current track first stops playback; in both cases the cache
				// progress is reset to 0 and the list redrawn. Nothing happens without the player
				// service.
				boolean shouldRefresh = false;
				if (audioService != null && playlist != null) {
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (isCurrent) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
						shouldRefresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
						shouldRefresh = true;
					}
					if (shouldRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
			break;
			// Deletes the cached file through the bound cache service, or sends a DELETE intent
			// when it is not connected.
			case 19: // DELETE FILE
				if (playlist != null) {
					AudioItem ai = playlist.getItem(index);
					if (ai != null) {
						if (audioCacheService != null)
							audioCacheService.deleteCachedFile(ai.uri);
						else {
							Intent intent = new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", ai.uri);
							startService(intent);
						}
					}
				}
				break;
			// Stores the item and shows progress dialog 3; onPrepareDialog starts the actual
			// fetch.
			case 6: // TRACK INFO
				if (playlist != null) {
					AudioItem ai = playlist.getItem(index);
					if (ai != null) {
						pendingTrackItem = ai;
						showDialog(3);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Creates the adapter on the first call and later swaps in the playlist, then restores the
	 * scroll position. Autoplay runs only when the service is stopped, or paused on another
	 * playlist, so current playback is not interrupted; the request is cleared either way.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio41781));
		else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist == null || audioService == null)
			return;

		if (autoPlayTrack >= 0) {
			boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
				playTrack(autoPlayTrack);
			}

			autoPlayTrack = -1;
			autoPlayPending = false;
		} else if (autoPlayPending) {
			boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
				playTrack(0);
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Player preferences are kept in a named shared file, separate from the activity's own
	 * getPreferences file.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev137436.app300438.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved PLAYLIST_MODE wins; otherwise the playlist's order, then the service's, then
	 * SEQUENTIAL. An unknown saved name makes valueOf throw.
	 */
	private Playlist.PlaylistOrder getPlaylistMode() {
		Playlist.PlaylistOrder shuffleMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null)
			shuffleMode = Playlist.PlaylistOrder.valueOf(savedMode);
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.order;
			else if (audioService != null)
				shuffleMode = audioService.getPlaylistOrder();
			else
				shuffleMode = Playlist.PlaylistOrder.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the index stored by saveListState, or 0 when none is stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			final int index = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Stores the first completely visible row, using 0 when no row is fully visible (-1), plus the
	 * playlist's playback state and current index.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor edit = settings.edit();
				if (edit != null) {
					edit.putInt("listIndex", index);
					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before Android M, write-settings access comes with installation, so it is reported as
	 * granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(Radio41781.this);
		return true;
	}

	/**
	 * A missing TelephonyManager is treated as telephony being present; only PHONE_TYPE_NONE
	 * counts as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh action view when the menu exists; otherwise it records the request for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshActionPending = false;
		} else
			refreshActionPending = true;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshActionPending = false;
	}

	/**
	 * Hands newPlaylist to the service, keeping the service's current track selected in it. If the
	 * service holds a playlist that does not match the activity's current one and differs from
	 * newPlaylist, it returns without handing anything over, so another list's playback is left
	 * alone. The playback state is copied from the service.
	 */
	private void setPlaylistSafely(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.matches((Object) playlist)) {
					if (!current.isSameAs(newPlaylist))
						return;

					// keep the track the service is on selected in the new playlist
					int index = current.getCurrentIndex();
					// The service's index is trusted only when it points at the service's current
					// item; otherwise the item is searched in newPlaylist, first as an item and
					// then by URI.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else
							index = -1;
					}
					// An index that cannot be found (-1) leaves newPlaylist's own selection
					// unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen; if access is now granted, the stored group and
		// index continue to the storage-permission step, otherwise the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionGroup != -1 && pendingRequestCode != -1) {
					setRingtoneWithPermission(pendingPermissionGroup, pendingRequestCode);
				}
			} else {
				pendingPermissionGroup = -1;
				pendingRequestCode = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the context-menu groups; the track index comes from
		// pendingRequestCode. The pending state is cleared afterwards for every code.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneOfType(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneOfType(pendingRequestCode, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionGroup = -1;
		pendingRequestCode = -1;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio41781_activity_title);
	}

	/**
	 * A primary colour of -1 leaves the controls background as it is; the text colour goes to
	 * applyThemeColor, where -1 again means "derive from the theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null)
				ll.setBackgroundColor(toolbarColor);
		}
		applyThemeColor(textColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static ParentChecker with the "material" key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Sets up the controls and list, restores saved state, reads the autoplay request and then
	 * obtains the playlist, either from the manager service or built directly from resources. The
	 * recycler view must exist in audio_main, because later methods use it without null checks.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio41781_activity_title);

		// Set up music player
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// All three buttons route to onClick, which tells them apart by view id.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(Radio41781.this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(Radio41781.this);
		}
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(Radio41781.this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppNames.getNameResId(this);
		}

		boolean restoringTrackInfo;
		// A saved pendingTrackItem means an info fetch was interrupted, so it counts as restoring
		// track info, the same as a dialog that was showing.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		// Check incoming intent for a track to play
		Intent intent = getIntent();
		if (intent != null) {
			// The autoplay extra is honoured only on a fresh launch, so recreating the activity
			// does not restart the track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded from the saved file with a
		// maximum age of 86400000 ms (one day), or 0 while track info is being restored. A
		// non-expandable playlist is built from the resource arrays and shown at once.
		if (!Radio41781_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio41781_track_types, R.array.Radio41781_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				startPlaylistLoad((!trackInfoShowing && !restoringTrackInfo ? 86400000L : 0L));
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio41781/radio_playlist_0";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio41781_track_files, R.array.Radio41781_track_titles, R.array.Radio41781_track_descriptions, R.array.Radio41781_track_types);
				loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				loaded.order = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();

				playlist = loaded.build();

				// Set the playlist as the source for the list adapter
				refreshList();
			}
		} else {
			// While the manager is busy, the flags are recomputed only on a fresh launch, since
			// the bundle already restored them; an ongoing expansion shows the refresh indicator.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio41781_track_types, R.array.Radio41781_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Radio41781_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Derives the control colours from the theme until onToolbarSwatchReady supplies one.
		applyThemeColor(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingTrackItem != null)
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The scroll offset is read from the live dialog only while it shows; otherwise the stored
		// value is not written.
		if (trackInfoShowing && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", refreshActionPending);
		bundle.putBoolean("NeedRefreshAction", refreshNeeded);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Dialog 2 shows track info in an inflated view kept in trackInfoView for onPrepareDialog; OK
	 * or cancel clears trackInfoShowing. Dialog 3 is an indeterminate progress dialog whose cancel
	 * stops the pending fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(Radio41781.this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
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
			case 3: {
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
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs before every showDialog. For dialog 2 it fills each section and hides its heading, rule
	 * and text when the value is empty. For dialog 3 it starts the fetch that matches the item,
	 * and each path ends in showTrackInfo or the callback below, which replace the progress dialog
	 * with dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (trackInfoShowing && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String s = trackInfoTitle;
						if (s == null || s.length() == 0)
							s = getString(R.string.track_has_no_title);
						textView.setText(s);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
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
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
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
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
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
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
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
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting the scroll lets it run after layout, so the saved offset
								// is applied to measured content.
								scrollView.post(new Runnable() {

									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3: {
				final AudioItem item = pendingTrackItem;

				if (item != null) {
					// Live streams only get shoutcast info when hasNewHtml accepts their URI;
					// otherwise the dialog opens with the basic details.
					if (item.trackType.isLiveStream()) {
						if (hasNewHtml(item.uri)) {
							pendingTrackItem = item;
							Downloader shoutcastInfoTask = new Downloader(new Downloader.DownloadListener() {
								@Override
								public void onDownloaded(ShoutcastInfo info) {
									showTrackInfo(item, info);
								}
							});
							pendingTask = shoutcastInfoTask;
							shoutcastInfoTask.execute(new String[]{item.uri});
							return;
						}
						// show track info without specifics
						showTrackInfo(item, ShoutcastInfo.empty());
						return;
					}

					pendingTrackItem = item;
					// Clears the pending state, then on the handler thread swaps the progress
					// dialog for dialog 2. A missing or empty info title falls back to the item's
					// title, and null info leaves artist, album and year empty.
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							pendingTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										if (info != null) {
											trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
											trackInfoArtist = info.artist;
											trackInfoAlbum = info.album;
											trackInfoYear = info.year;
										} else {
											// no file info
											trackInfoTitle = item.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
										}
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										trackInfoShowing = true;
										showDialog(2);
									}
								});
							}
						}
					};

					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						pendingTask = assetInfoTask;
						try {
							String filePath = item.uri;
							String subFolder = playlist != null ? playlist.folder : null;
							// The playlist folder is prefixed when set, so folder "radio" and URI
							// "a.mp3" open "radio/a.mp3"; a null or empty folder uses the URI
							// alone.
							String assetPath = subFolder != null && !"".equals(subFolder) ? subFolder + "/" + filePath : filePath;
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							return;
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
							}
							return;
						}
					}

					// Items that are neither live streams nor assets are read by FileInfoTask from
					// their URI.
					FileInfoTask remoteFileInfoTask = new FileInfoTask(callback);
					pendingTask = remoteFileInfoTask;
					remoteFileInfoTask.execute(new String[]{item.uri});
				} else {
					// With no pending item, the progress dialog is removed on the next handler
					// turn.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
			}
			break;
		}
	}

	/**
	 * True for any non-null value not equal to lastBadHtml; while lastBadHtml is null, every
	 * non-null URI counts as new.
	 */
	private boolean hasNewHtml(String newHtml) {
		return newHtml != null && !newHtml.equals(lastBadHtml);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item stays only when showShareMenuItem is set, and then always shows as an
		// action with its icon.
		if (showShareMenuItem) {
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
		// The refresh item is kept while refreshNeeded, and an expansion requested before the menu
		// existed is applied now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshActionPending)
				showRefreshAction();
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
		// Cases that leave result false, including both shuffle entries, fall through to the base
		// class, whose answer is returned.
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.repeat_mode_off: {
				// Repeat changes need a playlist and show no toast.
				if (playlist != null) {
					Playlist.RepeatMode repeatMode;
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					result = true;
				}
			}
			break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode;
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					result = true;
				}
			}
			break;
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode;
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					result = true;
				}
			}
			break;
			case R.id.shuffle_mode_off: {
				Playlist.PlaylistOrder shuffleMode = Playlist.PlaylistOrder.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
			}
			break;
			case R.id.refresh: {
				// Saves the scroll position before reloading, so refreshList can restore it after
				// the expanded playlist arrives.
				saveListState();
				reloadPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				result = true;
			}
			break;
			case R.id.shuffle_mode_on: {
				Playlist.PlaylistOrder shuffleMode = Playlist.PlaylistOrder.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
			}
			break;
			case R.id.share: {
				String textToShare = "";
				// Prefers the service's now-playing text, unless it equals the no_track
				// placeholder, plus the URI for remote items; otherwise it describes the
				// playlist's current item, and finally falls back to the app name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						textToShare = getString(R.string.listening_to, title);
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						if (textToShare.length() > 0)
							textToShare += " ";
						textToShare += item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item2 = playlist.getCurrentItem();
					textToShare = describeTrack(item2);
				}
				if (textToShare.length() == 0) {
					textToShare = getString(R.string.listening_to, AppNames.getName(Radio41781.this, accentColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
				startActivity(shareIntent);
				result = true;
			}
			break;

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
			}
			break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onStart() {
		super.onStart();
		// The stream mode is read from preferences each time the activity starts.
		playerType = PodcastPreferences.getStreamMode(this);
		// Binds with a START intent carrying the player type; bindRequested blocks a second bind
		// until onStop.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev137436.app300438.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created and registered only while their fields are null, so a repeated
		// onStart does not register them twice.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app300438.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app300438.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app300438.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app300438.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app300438.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app300438.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev137436.app300438.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app300438.Radio41781.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev137436.app300438.Radio41781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev137436.app300438.Radio41781.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev137436.app300438.Radio41781.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev137436.app300438.Radio41781.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// Does nothing until the service connects and plays this playlist.
		updatePlaybackUi();
	}

	/**
	 * Seeds the manager with a playlist built from the same expander settings as onCreate, then
	 * asks it to expand from the resource arrays and save the result. The outcome arrives as
	 * PLAYLIST_EXPANDED or ERROR, and the refresh indicator stays expanded until then.
	 */
	private void reloadPlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app300438.Radio41781.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio41781_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio41781.this);
		expander.path = "Radio41781/radio_playlist_0";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.order = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio41781_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILES_RES_ID", R.array.Radio41781_track_files);
		intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio41781_track_titles);
		intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio41781_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio41781_track_types);

		intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", "Radio41781_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves only expandable playlists, and only when the manager is not already saving or
		// expanding.
		if (playlistExpandable && !Radio41781_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds even when the connection never arrived, as long as a bind was requested.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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
		// Cached views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Scroll position is stored on every pause so restoreScrollPosition can return to it.
		saveListState();
		configChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDestroy() {
		// The info task is cancelled before the activity goes away, so its callback does not show
		// a dialog for a dead activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// check to see if we need to load or expand the playlist
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio41781_PlaylistManager.getStatus(Radio41781.this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				reloadPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	private void setTrackTitle(String text) {
		// statusText is recorded even when the view is missing, so it is still saved and restored.
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Requires mounted external storage, a playlist and a valid index. Live streams are refused
	 * for every type, and ringtones are refused without telephony. SetRingtoneService gets the
	 * item, the playlist folder and the type, and reports back through the broadcasts that
	 * SetRingtoneReceiver listens for.
	 */
	private void setRingtoneOfType(int id, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(Radio41781.this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev137436.app300438.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev137436.app300438.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev137436.app300438.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app300438.Radio41781.PlaylistManager.action.SAVE", null, this, Radio41781_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", "Radio41781_playlist.json");
		// The playlist is published to the manager before the SAVE intent starts, since the intent
		// carries only the file name.
		Radio41781_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Updates the controls from player broadcasts, ignoring all of them while the service plays a
	 * different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;

			if ("com.mivorio.dev137436.app300438.broadcast.STATE_CHANGED".equals(action)) {
				// A missing state extra makes valueOf throw, as does a name that PlaybackState
				// does not define.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev137436.app300438.extra.STATE"));
				intent.getIntExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 0);
				switch (playbackState) {
					default:
						break;
					case Playing:
						updatePlaybackUi();
						updateControlsVisibility(true);
						stopBlinking();
						break;
					case Paused:
						updateControlsVisibility(false);
						startBlinking();
						break;
					// Preparing shows the new track's title and resets the time to zero, with the
					// pause button already visible.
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
					// Stopped resets progress and clears the title, unless the title shows the
					// no_track text.
					case Stopped:
						resetProgress();
						updateControlsVisibility(false);
						stopBlinking();
						if (statusText != null) {
							// don't overwrite these statuses
							if (!statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
						}
						break;
				}

				// The list is redrawn after every state change, so row indicators follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev137436.app300438.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra is in milliseconds, defaults to 0 and goes through
					// formatTime.
					int pos = intent.getIntExtra("com.mivorio.dev137436.app300438.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(formatTime(pos));
				} else {
					int pos = intent.getIntExtra("com.mivorio.dev137436.app300438.extra.SEEK_POSITION", 0);
					setCurrentTimeText(formatTime(pos));
				}
			} else if ("com.mivorio.dev137436.app300438.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string; while the service is stopped, other text
				// is blanked unless the title already shows no_track.
				if (newText == null || newText.length() == 0) {
					newText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
					// don't overwrite these statuses
					if (!statusText.equals(getString(R.string.no_track)))
						newText = "";
				}
				setTrackTitle(newText);
			} else if (!"com.mivorio.dev137436.app300438.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev137436.app300438.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Runs only while the service plays this playlist. The title is written only when the view is
	 * not cached, the time label gets the current position, and the progress updater starts after
	 * 1000 ms while playing.
	 */
	private void updatePlaybackUi() {
		if (audioService == null || !isPlayingThisPlaylist())
			return;

		if (audioService.hasTrack()) {
			if (trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());
			int pos = audioService.getPosition();
			if (pos != -1)
				setCurrentTimeText(formatTime(pos));
			else
				setCurrentTimeText("0:00");
			if (audioService.isPlaying() && timeCurrentView != null)
				timeCurrentView.postDelayed(progressUpdater, 1000);
		} else {
			setCurrentTimeText("0:00");
		}

		updateControlsVisibility(audioService.isPlaying());
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int id = view.getId();
		// Play hands the playlist to the service and plays its current index, or index 0 when
		// there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);
				startService(intent);
				buildEventName();
				getActivityTitleForAnalytics();
			}
			return;
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return;
		} else if (id == R.id.prev) {
			// Previous and next go through the service when it plays this list; otherwise they
			// only move the local selection and redraw.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
			return;
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
			return;
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode.
			if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL)
				setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when no
			// playlist is set.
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
			}
		}
	}

	/**
	 * Builds a service PendingIntent that plays trackIndex with the playlist id, the manager's
	 * action prefix and an optional title. It also nests a second PendingIntent that loads the
	 * saved playlist file, which gets its own request code from IdGenerator. Both use flags 0.
	 */
	private PendingIntent createPlayTrackPendingIntent(Playlist playlist, String title, int trackIndex, int requestCode) {
		Intent playIntent = new Intent("com.mivorio.dev137436.app300438.audio.action.PLAY", null, Radio41781.this, AudioService.class);
		playIntent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);
		if (playlist != null)
			playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_ID", playlist.id);
		playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_MANAGER_PREFIX", Radio41781_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty())
			playIntent.putExtra("com.mivorio.dev137436.app300438.extra.TITLE", title);

		Intent loadIntent = Radio41781_PlaylistManager.createLoadIntent(Radio41781.this, "Radio41781_playlist.json");
		playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio41781.this, IdGenerator.next(), loadIntent, 0));
		return PendingIntent.getService(Radio41781.this, requestCode, playIntent, 0);
	}
}
