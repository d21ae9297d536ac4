/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static helpers can read progress from
 * any ContextWrapper without binding to the service. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which later expand and save requests use as input, so a load (or
 * setCurrentPlaylist) has to come first. Cancel requests skip the queue in onStartCommand and flag
 * the service, loader and expander, so in-flight work ends as cancelled.
 */
package com.mivorio.dev137436.app300438;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev137436.app300438.Playlist.PlaylistExpander;
import com.mivorio.dev137436.app300438.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio41792_PlaylistManager extends IntentService {
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * it is only ever set to true, by a cancel request that also stops the service.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last setStatus value; broadcasts read it for EXTRA_STATUS, and onDestroy reads
	 * it to leave a running save alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives each service instance, which IntentService destroys once its queue is
	 * empty; expand and save take their input from here.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the loader of the most recent load or save; each call replaces it, so a cancel only
	 * reaches the latest one.
	 */
	private volatile PlaylistLoader loader;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Kept as a field so a cancel or onDestroy can stop an expansion running on the worker thread.
	 */
	private volatile PlaylistExpander expander;
	private static final String ACTION_PREFIX = "com.mivorio.dev137436.app300438.Radio41792.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev137436.app300438.PlaylistManager.";
	/**
	 * Preferences file shared by the running service and the static status queries; its STATUS_KEY
	 * entry holds a PlaylistStatus constant name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev137436.app300438.Radio41792.PlaylistManager";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String STATUS_KEY = "STATUS";
	
	public Radio41792_PlaylistManager() {
		super("Radio41792_PlaylistManager");
	}

	/**
	 * Builds a load request with a max age of 0, which makes loadPlaylist skip the staleness
	 * check; without this extra, onHandleIntent would fall back to a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio41792_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Falls back to UNKNOWN when nothing has been stored yet; a stored string that names no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_KEY)) {
			String s = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so it must exist before onHandleIntent runs.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
    	// While saving, loader is the saving one and is left to finish; otherwise a pending or
    	// running load is flagged cancelled. A pending or running expansion is always cancelled.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null && (loader.isPending() || loader.isRunning())) {
    			loader.state = PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread because onHandleIntent runs queued intents one
		// by one and would only see it after the current job ends; the intent still goes to super,
		// so it is also queued and later reaches the empty ACTION_CANCEL branch.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
    	Playlist playlist;
    	Intent broadcastIntent;
		
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default limit is one day, 24*60*60*1000 = 86,400,000 ms, used only when the
				// extra is missing.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A null or empty filename fails at once with ERROR_LOADING, without creating a
				// loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over any result, so even a playlist that finished loading
					// before the cancel is dropped and reported as CANCELLED_LOADING.
					if ((cancelled) || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so receivers calling
							// getCurrentPlaylist already see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached when loadPlaylist returned null; EXTRA_STATUS tells receivers
						// why, such as STALE or NOT_FOUND, or LOADING if the loader failed without
						// throwing.
						broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so the whole expansion works from a single playlist even if
				// currentPlaylist is replaced in the meantime.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;
					// All four resource ids have to be supplied: with the default 0,
					// getStringArray throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag set and a non-empty name; a missing name passes this
					// test, but savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					playlist = null;
					// A cancel that arrived before this job started is reported without building
					// anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					}
					else {
						if (sourcePlaylist != null) {
							final Resources expanderResources = getResources();
							if (expanderResources != null) {
								expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
								if (expander != null) {
									String[] files = expanderResources.getStringArray(filesResId);
									String[] titles = expanderResources.getStringArray(titlesResId);
									String[] descriptions = expanderResources.getStringArray(descriptionsResId);
									String[] trackTypeNumbers = expanderResources.getStringArray(trackTypesResId);
									expander.author = sourcePlaylist.author;
									expander.copyright = sourcePlaylist.copyright;
									expander.description = sourcePlaylist.description;
									expander.imageUrl = sourcePlaylist.imageUrl;
									// expand() is the step that a cancel from onStartCommand or
									// onDestroy targets; the isCancelled check below catches that
									// case.
									playlist = expander.expand(files, titles, descriptions, trackTypeNumbers).build();
								}
							}
						}
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancelled before expanding started; already reported above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist, before currentPlaylist is replaced by it.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs only after the expanded broadcast, so listeners learn of
						// the new playlist before any save outcome.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else {
						// Neither cancelled nor produced a playlist, so the expansion failed.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no playlist id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds right now; a null playlist or filename ends
				// as ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Loads the playlist stored in the given file. Returns null if the file is
	 * stale, missing, could not be read or loading was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {  
		// Stored in the field rather than a local so onStartCommand and onDestroy can flag it
		// while load() runs.
		loader = new PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from when the request started, not
				// from when reading finished.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled or failed without throwing, null is returned and the
				// status stays LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long ageMillis = currentTimeMillis - loader.timestamp; 
					// Staleness applies only when maxAgeMillis is positive, and a timestamp in the
					// future (negative age) also counts as stale; for example, a limit of
					// 86,400,000 and a file saved 90,000,000 ms ago gives STALE and null.
					if (maxAgeMillis > 0L && ((ageMillis < 0L) || (ageMillis > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only fresh playlists are reported here, before onHandleIntent stores the
						// playlist in currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// Caught before IOException because FileNotFoundException is a subclass, which
				// lets a missing file be told apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Writes the playlist through a new PlaylistLoader that wraps it and broadcasts SAVED or an
	 * error; a null playlist or a null or empty filename skips writing and reports ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the shared field, so onDestroy sees status SAVING and leaves this loader
			// uncancelled.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				if (saved) {
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} else {
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
    /**
     * Every state change goes through here, so the field and the persisted copy stay equal.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus(STATUS_KEY, status);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() blocks until the value is written, which is acceptable on this worker
				// thread and makes the status visible to getStatus before the next broadcast.
				editor.commit();
			}
		}
    }

    private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcasts carry the current status so receivers can tell load, expand, save and
     * cancel failures apart; filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
    }

}
