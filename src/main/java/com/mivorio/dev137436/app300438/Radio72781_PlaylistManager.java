/*
 * Runs playlist load, expand and save requests one after another on the IntentService worker
 * thread, and keeps the current playlist in a static field that other code reads or replaces
 * through getCurrentPlaylist and setCurrentPlaylist. A load reads a file with
 * Playlist.PlaylistLoader, rejects it when it is too old, and broadcasts PLAYLIST_LOADED or
 * PLAYLIST_NOT_LOADED. An expand builds a fuller playlist from string-array resources with
 * Playlist.PlaylistExpander and can go straight on to a save. A cancel intent is acted on in
 * onStartCommand on the main thread, so the volatile flag and the current loader and expander are
 * how it reaches a job already running.
 */
package com.mivorio.dev137436.app300438;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles the load, expand, save and cancel intents one at a time on the IntentService worker
 * thread. Each status change is also written to shared preferences, so other components can read
 * it through getStatus, and results go out as local broadcasts.
 */
public class Radio72781_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev137436.app300438.Radio72781.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev137436.app300438.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev137436.app300438.Radio72781.PlaylistManager";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_IN_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Single shared-preferences key under which writeStatus stores the PlaylistStatus name and
	 * from which getStatus reads it.
	 */
	private static final String STATUS = "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Default maximum playlist age for a load intent that has no EXTRA_MAX_AGE_IN_MILLISECS extra:
	 * 1000*60*60*24 = 86,400,000 ms. createLoadIntent always sets 0, which turns the age check
	 * off.
	 */
	private static final long ONE_DAY_IN_MILLISECS = 1000L * 60L * 60L * 24L;


	/**
	 * These four fields are written on the worker thread and read or changed from onStartCommand
	 * and onDestroy on the main thread; volatile lets each thread see the latest object and flag.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Set in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast
	 * helpers can use it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the playlist outlives this service instance. It is replaced by each successful
	 * load or expand and by setCurrentPlaylist, and expand and save read it.
	 */
	private static Playlist loadedPlaylist;

	public Radio72781_PlaylistManager() {
		super("Radio72781_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a saved file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio72781_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is not touched; otherwise a loader that is pending or
		// running is marked cancelled, the state loadPlaylist checks after load returns.
		if (status != PlaylistStatus.SAVING //
				&& loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with the intent that started the service.
	 * When this method returns, IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS,
						ONE_DAY_IN_MILLISECS);
				// A missing or empty filename fails at once with ERROR_LOADING; when it was null,
				// the error broadcast carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
					// Any cancellation, whether through the flag, the loader or an expander left
					// from an earlier expand, wins over a loaded playlist: status becomes
					// CANCELLED_LOADING and loadedPlaylist is not replaced.
					if (cancelled || loader != null && loader.isCancelled() || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent intented = new Intent();
							intented.setAction(BROADCAST_PLAYLIST_LOADED);
							intented.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so receivers of PLAYLIST_LOADED get this
							// playlist from getCurrentPlaylist.
							loadedPlaylist = playlist;
							intented.putExtra(EXTRA_FILENAME, filename);
							intented.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intented);
						}
					} else {
						// EXTRA_STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader reported failure without
						// throwing.
						Intent intented = new Intent();
						intented.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intented.addCategory(Intent.CATEGORY_DEFAULT);
						intented.putExtra(EXTRA_STATUS, status.name());
						intented.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intented);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs an earlier load or setCurrentPlaylist. Without one it ends in
				// ERROR_EXPANDING with no playlist id.
				Playlist playlistUnexpanded = loadedPlaylist;

				if (playlistUnexpanded != null) {
					final String playlistId = playlistUnexpanded.id;
					Playlist playlistExpanded = null;
					// Each id defaults to 0 when its extra is absent, so callers must supply valid
					// string-array resource ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saves only when asked and the filename is not empty. A null filename passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) == false //
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel seen before expanding starts ends the intent here, with no expander
					// built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistUnexpanded.id);
						return;
					} else {
						if (playlistUnexpanded != null) {
							Resources res = getResources();
							if (res != null) {
								// A new expander is made for each expand. Author, image URL,
								// description and website are copied from the loaded playlist, so
								// the expanded playlist keeps them.
								expander = new Playlist.PlaylistExpander(playlistUnexpanded.id,
										playlistUnexpanded.name);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.author = playlistUnexpanded.author;
									expander.imageUrl = playlistUnexpanded.imageUrl;
									expander.description = playlistUnexpanded.description;
									expander.website = playlistUnexpanded.website;
									playlistExpanded = expander.expand(files, titles, descriptions,
											trackTypes).build();
								}
							}
						}
					}
					// Checked before the result, so a cancel from onStartCommand or onDestroy
					// during the expand reports CANCELLED_EXPANDING even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlistExpanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, before loadedPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(playlistExpanded);
						if (playlistExpanded != null) {
							Intent intented = new Intent();
							intented.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intented.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers calling getCurrentPlaylist get
							// the expanded playlist.
							loadedPlaylist = playlistExpanded;
							intented.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
							broadcastManager.sendBroadcast(intented);
						}
						// The save runs inside the same intent, so status moves on from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlistExpanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds now; with no playlist or no filename,
				// savePlaylist sets ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field feeds EXTRA_STATUS in broadcasts, and the stored copy feeds getStatus in other
		// components, so both are updated together.
		status = newStatus;
		writeStatus(STATUS, newStatus);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS always carries the current status name; the filename and playlist id extras
		// are added only when non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Called when the service is started by calling Context.startService - but not when the intent is delivered to onHandleIntent!
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches the job the worker is running instead of waiting behind it. The flag and
			// states set here are read in onHandleIntent and loadPlaylist.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any loader or expander that is still
				// pending or running.
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns null on cancellation, loader failure, a stale file or an exception. Each call
	 * replaces the loader field, so onStartCommand and onDestroy act on the current load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {

				final long loadStartTimeMillis = System.currentTimeMillis();

				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}

				// Age of the saved data at load start. Example: start 1,000,000 and timestamp
				// 900,000 give an elapsed time of 100,000, which passes with a max age of
				// 86,400,000 and is STALE with 50,000. A timestamp after the start gives a
				// negative age, which is also STALE, and a max age of 0 or less skips the check.
				final long timeElapsedMillis = loadStartTimeMillis - loader.timestamp;

				if (maxAgeInMilliSecs > 0 //
						&& (timeElapsedMillis < 0 || timeElapsedMillis > maxAgeInMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told here, before onHandleIntent checks for cancellation, so it
				// hears of the playlist even when the load is then reported as cancelled.
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// SAVED is set only when save returns without an exception; every other path, including a
		// null playlist or an empty filename, ends in ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onStartCommand and onDestroy see the loader doing this
			// save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Reads the status most recently written by any instance of this service, and returns UNKNOWN
	 * when none has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS)) {
				status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * commit writes synchronously, so the new status is stored before the worker goes on to the
	 * next step or broadcast.
	 */
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
}
