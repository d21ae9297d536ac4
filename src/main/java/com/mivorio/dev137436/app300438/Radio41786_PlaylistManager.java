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
 * Runs LOAD, EXPAND and SAVE intents one at a time on a worker thread and reports results as local
 * broadcasts. The status is also kept in shared preferences, so other components can query it
 * through readStatus without a running instance.
 */
public class Radio41786_PlaylistManager extends IntentService
{
	private static final String	ACTION_PREFIX			 = "com.mivorio.dev137436.app300438.Radio41786.PlaylistManager.";

	/**
	 * Static, so every service instance shares it. A successful load or expand replaces it, and
	 * SAVE and EXPAND both read from it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Current status of the operation that the service is performing.
	 */
	private volatile PlaylistStatus	status					 = PlaylistStatus.UNKNOWN;

	/**
	 * Set to true when a cancel request is received by the service.
	 */
	private volatile boolean	cancelled;

	/** Local broadcast manager for sending broadcasts. */
	private LocalBroadcastManager	localBroadcastManager;

	/** Loader used to load or save a playlist file. */
	private volatile Playlist.PlaylistLoader	loader;

	/** Expander used to expand a playlist of files. */
	private volatile Playlist.PlaylistExpander	expander;

	/**
	 * Creates a new {@code Radio41786_PlaylistManager}.
	 */
	public Radio41786_PlaylistManager()
	{
		super("Radio41786_PlaylistManager");
	}

	/**
	 * Creates an intent for requesting that the specified playlist file be loaded.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result;

		result = new Intent("com.mivorio.dev137436.app300438.Radio41786.PlaylistManager.action.LOAD",
				null,
				context,
		        Radio41786_PlaylistManager.class);
		result.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the age check in loadFile. Without this extra, onHandleIntent
		// falls back to one day.
		result.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return result;
	}

	/**
	 * Loads a playlist from the specified file, unless the file is older than the maximum age.
	 */
	private Playlist loadFile(
			String filename,
			long maxAgeMillisecs)
	{
		// Holds only the outcome of the catch paths; the field of the same name is updated through
		// setStatus.
		PlaylistStatus status;
		long now;
		long age;
		Playlist result;

		result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Check for this playlist file.
				now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader is cancelled or has failed, this returns null and leaves the
				// status as the caller set it, which is LOADING from onHandleIntent.
				if ((!loader.isCancelled()) &&
					(!loader.hasFailed()))
				{
					// Reject the file if it is older than the maximum age.
					age = now - loader.timestamp;
					// The age check applies only when maxAgeMillisecs > 0. A modification time in
					// the future gives a negative age and is also rejected. Example: with 86400000
					// ms (one day), a file written 25 hours ago has age 90000000 and is STALE.
					if ((maxAgeMillisecs > 0l) &&
						((age < 0l) ||
						(age > maxAgeMillisecs)))
					{
						setStatus(PlaylistStatus.STALE);
						return result;
					}

					// Load it.
					result = loader.getPlaylist(this);

					// Hand the loaded playlist to the audio service.
					setStatus(PlaylistStatus.FRESH);
					// The audio service gets the playlist before the caller broadcasts
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(result);
				}
				return result;
			}
			catch (FileNotFoundException e)
			{
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}

		return result;
	}

	/**
	 * Reads the stored status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Returns UNKNOWN when nothing has been stored yet.
		final PlaylistStatus		 DEF	  = PlaylistStatus.UNKNOWN;
		PlaylistStatus				 result;
		String						 name;
		SharedPreferences			 preferences;

		name = DEF.name();
		result = DEF;
		// The preference file name must match the one in storeStatus.
		preferences = context.getSharedPreferences(
				"com.mivorio.dev137436.app300438.Radio41786.PlaylistManager",
		        Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains("STATUS"))
			{
				name = preferences.getString(
						"STATUS",
				        name);
				// valueOf throws IllegalArgumentException if the stored name is not a
				// PlaylistStatus constant.
				result = PlaylistStatus.valueOf(name);
			}
		}
		return result;
	}

	/**
	 * Gets the prefix of this service's action names.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Sets the current playlist.
	 *
	 * @param playlist The new current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist.
	 */
	private void savePlaylist(
			Playlist playlist,
			String filename)
	{
		// A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
		// with an error broadcast, as does an IOException.
		if ((playlist != null) &&
			(filename != null) &&
			(!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replacing the loader field lets onStartCommand and onDestroy reach the saving
			// loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the current status (also saves it for later retrieval).
	 *
	 * @param status The new status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// Updates the field first, because broadcastError reads it, then persists the value for
		// readStatus.
		this.status = status;
		storeStatus(
				"STATUS",
		        status);
	}

	/**
	 * Broadcasts that a save has finished.
	 *
	 * @param filename The filename that is being saved.
	 */
	private void broadcastSaved(String filename)
	{
		Intent intent;

		intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app300438.Radio41786.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME",
		                filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Stores the current status into a SharedPreferences
	 *
	 * @param key The key or name of the preference.
	 * @param value The current value of the preference.
	 */
	private void storeStatus(
			String key,
			PlaylistStatus value)
	{
		SharedPreferences preferences;
		SharedPreferences.Editor editor;

		preferences = getSharedPreferences(
				"com.mivorio.dev137436.app300438.Radio41786.PlaylistManager",
		        Context.MODE_PRIVATE);
		if (preferences != null)
		{
			editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(
						key,
				                value.name());
				// commit writes synchronously, so readStatus sees the new value once this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts information about a failure during an activity.
	 *
	 * @param filename The filename or null.
	 * @param playlistId The id of the playlist or null.
	 */
	private void broadcastError(
			String filename,
	        String playlistId)
	{
		Intent intent;

		intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app300438.Radio41786.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the field status, so callers must call setStatus before this.
		intent.putExtra(
				"com.mivorio.dev137436.app300438.PlaylistManager.extra.STATUS",
		                status.name());
		if (filename != null)
			intent.putExtra(
					"com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME",
			                filename);
		if (playlistId != null)
			intent.putExtra(
					"com.mivorio.dev137436.app300438.PlaylistManager.extra.PLAYLIST_ID",
			                playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Gets the current playlist.
	 *
	 * @return Current playlist .
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Checks whether the playlist is currently being expanded.
	 *
	 * @param context A context, such as the current activity.
	 * @return true if the playlist is expanding.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		// These predicates read only the persisted status.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether the playlist is currently being loaded or expanded.
	 *
	 * @return true if the playlist is loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status;

		status = getStatus(context);
		return (
				(status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Checks whether the playlist is currently being saved or expanded.
	 *
	 * @param context A context, such as the current activity.
	 * @return true if the playlist is saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status;

		status = getStatus(context);
		return (
				(status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Called before the service is created.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called before the service is terminated.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel a loading operation, unless just saving the playlist.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
				if (
						(loader.isRunning()) ||
				        (loader.isPending()))
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancel an expanding operation.
		if (expander != null)
		{
			if ((expander.isPending()) ||
				(expander.isRunning()))
				expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Called by Android when an intent is available to be handled. Called on a separate thread. Note: intent may be
	 * null in some circumstances.
	 *
	 * @param intent The intent being handled (if not null).
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent is ignored.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app300438.Radio41786.PlaylistManager.action.LOAD".equals(action))
			{
				// Set first so isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				// Load a playlist from the specified filename.
 				final String filename     		     = intent.getStringExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME");
				long maxAgeMillisecs                 = intent.getLongExtra(
						"com.mivorio.dev137436.app300438.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);

				// A null or empty filename gives ERROR_LOADING and an error broadcast.
				if (
					(filename != null) &&
				    (!"".equals(filename)))
				{
					final Playlist playlist = loadFile(filename, maxAgeMillisecs);

					// Only report the result if nothing was cancelled.
					if ((!cancelled) &&
						((loader == null) || (!loader.isCancelled())) &&
						((expander == null) || (!expander.isCancelled())))
					{
						// Did we find a playlist that could be loaded?
						if (playlist != null)
						{
							// If loaded playlist is not null, then broadcast it.
							if (playlist != null)
							{
								Intent	intentToBroadcast;

								intentToBroadcast = new Intent();
								intentToBroadcast.setAction("com.mivorio.dev137436.app300438.Radio41786.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending so receivers can call getCurrentPlaylist.
								setCurrentPlaylist(playlist);
								intentToBroadcast.putExtra(
										"com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME",
								                filename);
								intentToBroadcast.putExtra(
										"com.mivorio.dev137436.app300438.PlaylistManager.extra.PLAYLIST_ID",
								                playlist.id);
								localBroadcastManager.sendBroadcast(intentToBroadcast);
							}
						}
						else
						{
							// Otherwise, broadcast that no playlist was loaded,
							// with the reason in the status.
							Intent intentToBroadcast;

							intentToBroadcast = new Intent();
							intentToBroadcast.setAction("com.mivorio.dev137436.app300438.Radio41786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The reason is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
							// when the loader was cancelled or failed.
							intentToBroadcast.putExtra(
									"com.mivorio.dev137436.app300438.PlaylistManager.extra.STATUS",
							                status.name());
							intentToBroadcast.putExtra(
									"com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME",
							                filename);
							localBroadcastManager.sendBroadcast(intentToBroadcast);
						}
					}
					else
					{
						// Cancelled load activity.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(
								filename,
						                null);
					}
				}
				else
				{
					// No filename given.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(
							filename,
					                null);
				}
			}
			else if ("com.mivorio.dev137436.app300438.Radio41786.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Add the files from the specified resources to the current playlist.
				final Playlist inPlaylist = currentPlaylist;
				// EXPAND needs a current playlist; without one the error broadcast carries no id.
				if (inPlaylist != null)
				{
					final String playlistId = inPlaylist.id;
					// All four resource ids must name string arrays. A missing extra leaves 0,
					// which getStringArray cannot resolve.
					final int filesResId = intent.getIntExtra(
							"com.mivorio.dev137436.app300438.PlaylistManager.extra.FILES_RES_ID",
							        0);
					final int titlesResId = intent.getIntExtra(
							"com.mivorio.dev137436.app300438.PlaylistManager.extra.TITLES_RES_ID",
							        0);
					final int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev137436.app300438.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							        0);
					final int trackTypesResId = intent.getIntExtra(
							"com.mivorio.dev137436.app300438.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							        0);
					final String filename = intent.getStringExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (
							(!"".equals(filename)) &&
							(intent.getBooleanExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									        false)));
					Playlist playlist;
					Resources resources;
					String[] fileNames;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;

					// Default to no result.
					playlist = null;

					if (cancelled)
					{
						// Activity cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(
								null,
						                inPlaylist.id);
					}
					else
					{
						if (inPlaylist != null)
						{
							resources = getResources();
							if (resources != null)
							{
								expander = new Playlist.PlaylistExpander(
										inPlaylist.id,
								                inPlaylist.name);
								if (expander != null)
								{
									fileNames = resources.getStringArray(filesResId);
									titles = resources.getStringArray(titlesResId);
									descriptions = resources.getStringArray(descriptionsResId);
									trackTypes = resources.getStringArray(trackTypesResId);

									// Take over the playlist's properties.
									expander.description = inPlaylist.description;
									expander.imageUrl = inPlaylist.imageUrl;
									expander.author = inPlaylist.author;
									expander.category = inPlaylist.category;

									// Expand the playlist with the tracks from the resources.
									playlist = expander
											.expand(
													fileNames,
													titles,
													descriptions,
													trackTypes)
											.build()
									;
								}
							}
						}
					}

					// Cancellation is checked before success, so a cancelled expansion never
					// broadcasts a result.
					if ((expander != null) && (expander.isCancelled()))
					{
						// Activity cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(
								null,
						                playlistId);
					}
					else if (playlist != null)
					{
						// If successful, broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service receives the expanded playlist, which also
						// becomes the current playlist.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							Intent intentToBroadcast;

							intentToBroadcast = new Intent();
							intentToBroadcast.setAction("com.mivorio.dev137436.app300438.Radio41786.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							intentToBroadcast.putExtra(
									"com.mivorio.dev137436.app300438.PlaylistManager.extra.PLAYLIST_ID",
							                playlist.id);
							localBroadcastManager.sendBroadcast(intentToBroadcast);
						}

						// Save now, if necessary.
						if (saveAfterExpanding)
							savePlaylist(
									playlist,
							             filename);
					}
					else if (!cancelled)
					{
						// Error.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(
								null,
						                playlistId);
					}
				}
				else
				{
					// No playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(
							null,
					                null);
				}
			}
			else if ("com.mivorio.dev137436.app300438.Radio41786.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, this ends in ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev137436.app300438.Radio41786.PlaylistManager.action.CANCEL".equals(action))
			{
				// Ignore. Cancel is handled in onStartCommand.
			}
		}
	}

	/**
	 * Called on the main thread when this service is started. In particular, this is called when an Intent is received
	 * by the service.
	 *
	 * @param intent the intent that received.
	 * @param flags additional data about the start request.
	 * @param startId unique integer representing each call to the start service.
	 * @return start mode (see IntentService).
	 */
	@Override
	public int onStartCommand(
			Intent intent,
	        int flags,
	        int startId)
	{
		// Runs on the main thread, so a cancel takes effect while the worker thread is still busy
		// instead of waiting in the queue. cancelled is never reset, so later LOAD or EXPAND
		// intents handled by this instance take the cancelled path.
		if (
				(intent != null) &&
        		("com.mivorio.dev137436.app300438.Radio41786.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{
			cancelled = true;

			// If the cancel was pressed during a load, cancel the loader.
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			// If the cancel was pressed during an expander, cancel the expander.
			if (expander != null)
				expander.cancel();

			// Stop the service.
			stopSelf();
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(
				intent,
		        flags,
		        startId);
	}
}
