/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file and checks its age, EXPAND builds a full playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. The latest status is also kept in
 * private shared preferences, so other components can poll it through the static helpers. The
 * loaded or expanded playlist lives in a static field, so EXPAND and SAVE only have something to
 * work on after a LOAD or setCurrentPlaylist.
 */
package com.mivorio.dev137436.app300438;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Responsible for asynchronously loading, expanding and saving playlists.
 */
public class Radio41791_PlaylistManager extends IntentService
{
	/**
	 * Action and broadcast names all start with this prefix, which getActionPrefix returns.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev137436.app300438.Radio41791.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev137436.app300438.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String PREFS_NAME = "com.mivorio.dev137436.app300438.Radio41791.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Instance copy of the persisted status. It is volatile because onDestroy runs on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save, so cancellation reaches only the latest loader.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL on the main thread. onHandleIntent checks it after a load and before an
	 * expand.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives the service instance, which an IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Reads from shared preferences rather than the field, so it works while the service is not
	 * running. It returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist)
	{
		Radio41791_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public Radio41791_PlaylistManager()
	{
		super("Radio41791_PlaylistManager");
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so the file is accepted however
	 * old its timestamp. An intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio41791_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while a
		// load or expand is still running on the worker thread. The intent is still passed to
		// super, and onHandleIntent ignores it.
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which cancels whatever is still
				// running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// Don't cancel while a save is in progress
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
		{
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// The expander is cancelled even during a save, unlike the loader above.
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * commit writes synchronously, so a getStatus call from another component right afterwards
	 * sees the new value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	private void putStatus(final String preference, final PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(preference, status.name());
				editor.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				Playlist playlist = null;

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// Checked after the load returns, because a cancel can arrive mid-load. An
					// expander left over from an earlier EXPAND also counts.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						// The status name carried here tells receivers why: STALE, NOT_FOUND or
						// ERROR_LOADING. It stays LOADING when the loader failed or stopped
						// without throwing.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
					else
					{
						if (playlist != null)
						{
							// Tell anyone who might be interested that we loaded the playlist (local
							// broadcast doesn't need permission unlike normal broadcast)
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so a receiver that calls
							// getCurrentPlaylist gets the new playlist.
							setCurrentPlaylist(playlist);
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so the whole expand works on one playlist even if the static field is
				// replaced meanwhile.
				final Playlist originalPlaylist = currentPlaylist;

				if (originalPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					Playlist playlist = null;
					final String playlistId = originalPlaylist.id;

					// Each extra names a string-array resource, and the four arrays are handed to
					// the expander together.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test. savePlaylist then reports
					// ERROR_SAVING for it.
					final boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else
					{
						final Resources res = getResources();

						if (res != null)
						{
							// Stored in the field before expanding, so a CANCEL or onDestroy on
							// the main thread can reach it mid-expand.
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);

							if (expander != null)
							{
								final String[] trackUrlsArray = res.getStringArray(filesResId);
								final String[] trackTitlesArray = res.getStringArray(titlesResId);
								final String[] trackDescriptionsArray = res.getStringArray(descriptionsResId);
								final String[] trackTypesArray = res.getStringArray(trackTypesResId);
								// Settings carry over from the original playlist, so the expanded
								// one resolves URLs the same way.
								expander.coldCacheRelativeUrl = originalPlaylist.coldCacheRelativeUrl;
								expander.defaultTrackTypeName = originalPlaylist.defaultTrackTypeName;
								expander.hlsUrlPrefix = originalPlaylist.hlsUrlPrefix;
								expander.resolvePlaylistUrl = originalPlaylist.resolvePlaylistUrl;
								playlist = expander.expand(trackUrlsArray, trackTitlesArray, trackDescriptionsArray, trackTypesArray).build();
							}
						}
					}

					// Cancellation is tested before the null test, so a cancelled expand reports
					// CANCELLED_EXPANDING even if it built a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(playlist);

						// Tell anyone who might be interested that we expanded the playlist (local
						// broadcast doesn't need permission unlike normal broadcast)
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);

						// Saving happens in the same worker call, after the expanded broadcast.
						// Status then moves through SAVING to SAVED or ERROR_SAVING.
						if (doSave)
						{
							savePlaylist(playlist, filename);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds. If no load or expand has set it,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Do nothing - cancellation dealt with in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds)
	{
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null)
		{
			try
			{
				// Taken before the load, so age is measured from the moment the request started.
				final long now = System.currentTimeMillis();

				playlistFile.load(this, filename);

				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					final long ageMilliseconds = (long)(now - playlistFile.timestamp);

					// With a max age of 86400000, a timestamp 90,000,000 ms before now gives an
					// age above the limit, so the result is STALE and null. A timestamp later than
					// now gives a negative age and is also STALE. A max age of 0 or less skips
					// both tests.
					if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds))
					{
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh playlist reaches AudioService; stale or failed loads do
						// not.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				// FileNotFoundException extends IOException, so it must be caught first to yield
				// NOT_FOUND rather than ERROR_LOADING.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			if (playlist != null)
			{
				setStatus(PlaylistStatus.SAVING);
				// The new loader replaces the field while status is SAVING, so onDestroy leaves it
				// running.
				playlistFile = new Playlist.PlaylistLoader(playlist);

				if (playlistFile != null)
				{
					try
					{
						playlistFile.save(this, filename);
						{
							setStatus(PlaylistStatus.SAVED);

							// Tell anyone who might be interested that we saved the playlist (local
							// broadcast doesn't need permission unlike normal broadcast)
							broadcastPlaylistSaved(filename);
						}
					}
					catch (final IOException e)
					{
						e.printStackTrace();
						setStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(filename, null);
					}
				}
			}
		}
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		// Sent only after save returns without throwing.
		final Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		// The status name is read at send time, so every caller sets the status first. Filename
		// and playlist id are added only when non-null; an expand error, for example, carries only
		// the id.
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}
}
