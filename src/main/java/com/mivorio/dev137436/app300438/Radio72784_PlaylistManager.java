/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file and keeps it
 * only if it is fresh enough, EXPAND rebuilds the current playlist from string-array resources,
 * and SAVE writes the current playlist to a file. The static currentPlaylist carries state between
 * these actions: LOAD and EXPAND replace it, and EXPAND and SAVE read it. Each step goes through
 * setStatus, which keeps the status field and a shared-preferences copy in step; results go out as
 * local broadcasts. CANCEL is handled on the main thread in onStartCommand, which sets a flag and
 * cancels the live loader or expander; the worker checks these once its load or expand returns.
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

public class Radio72784_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives any one service instance for as long as the process lives. It is set
	 * by LOAD, EXPAND and setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the last value persisted by setStatus, and fills the STATUS extra of error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// indicates if the operation was cancelled by the user
	private volatile boolean cancelled;
	
	public Radio72784_PlaylistManager() {
		super("Radio72784_PlaylistManager");
	}

	/**
	 * Sets the max age to 0, which makes loadPlaylist skip the age check. An intent built without
	 * that extra falls back to the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filePath)
	{
		Intent intent = new Intent("com.mivorio.dev137436.app300438.Radio72784.PlaylistManager.action.LOAD", null, context, Radio72784_PlaylistManager.class);	
		intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", filePath);
		intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the loader ends neither cancelled nor failed and the file's
	 * age passes the check; otherwise it returns null. If the loader reports cancelled or failed,
	 * no status is set here, so the caller's LOADING remains.
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMillisecs)
	{
		Playlist playlist = null;
        
        // create a loader
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
			try
			{
				// The age is measured from this moment, taken before load runs, against the
				// loader's timestamp.
				long now = System.currentTimeMillis();
				loader.load(this, filePath);
	            
				if (!loader.isCancelled() &&
					!loader.hasFailed())
				{
		        	long age = now - loader.timestamp;
		        	
		        	// With maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms before now,
		        	// age exceeds the limit, so the result is STALE. A negative age (a timestamp
		        	// in the future) is also STALE, and any maxAge of 0 or less accepts every age.
		        	if (maxAgeMillisecs <= 0 ||
		        		(!(age < 0) && !(age > maxAgeMillisecs)))
		        	{
			        	playlist = loader.getPlaylist(this);
			        	setStatus(PlaylistStatus.FRESH);
	                
			        	// AudioService is told before onHandleIntent sets currentPlaylist and
			        	// sends PLAYLIST_LOADED.
			        	AudioService.onPlaylistLoaded(playlist);
		        	}
		        	else
		        	{
		        		setStatus(PlaylistStatus.STALE);
		        	}
				}
			}
	        catch (FileNotFoundException e)
			{
	        	// A missing file is reported as NOT_FOUND rather than ERROR_LOADING. This catch
	        	// must precede the IOException one because FileNotFoundException is its subclass.
	        	setStatus(PlaylistStatus.NOT_FOUND);
			}
		    catch (IOException e)
			{
		    	e.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        
        return playlist;
	}

	/**
	 * Reads the persisted status so any component can query progress without binding. It returns
	 * UNKNOWN when the key was never written, and valueOf throws if the stored name matches no
	 * constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;		
		
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev137436.app300438.Radio72784.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev137436.app300438.Radio72784.PlaylistManager.";
	}
	
	/**
	 * Replaces the shared playlist directly, with no status change or broadcast.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio72784_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty path falls through to ERROR_SAVING plus an error
	 * broadcast, and so does an IOException. Success sets SAVED and returns early, skipping that
	 * tail.
	 */
	private void savePlaylist(Playlist playlist, String filePath)
	{
		if (playlist != null &&
			filePath != null &&
			!"".equals(filePath))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field with a saving loader, so a later cancel targets this one.
			// onDestroy leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filePath);
				setStatus(PlaylistStatus.SAVED);
            	broadcastPlaylistSaved(filePath);
				return;
			}
		    catch (IOException e)
			{
		    	e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filePath, null);
	}
	
	/**
	 * Callers must set the status before broadcasting, since broadcastError and the not-loaded
	 * broadcast read this field.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatusPref("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filePath)
	{
    	Intent intent = new Intent();
    	intent.setAction("com.mivorio.dev137436.app300438.Radio72784.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", filePath);
    	broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit() writes synchronously on the calling thread, which here is the worker thread that
	 * runs each setStatus.
	 */
	private void saveStatusPref(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app300438.Radio72784.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Null path or id extras are left out, so receivers must treat both as optional.
	 */
	private void broadcastError(String filePath, String playlistId)
	{
    	Intent intent = new Intent();
    	intent.setAction("com.mivorio.dev137436.app300438.Radio72784.PlaylistManager.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.STATUS", status.name());
    	if (filePath != null)
    	{
    		intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", filePath);
    	}
    	if (playlistId != null)
    	{
    		intent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
    	broadcastManager.sendBroadcast(intent);
	}
	
    static Playlist getCurrentPlaylist() {
		return currentPlaylist; 
	}

	/**
	 * These checks read the preferences, so they report the last status any instance wrote. After
	 * the process dies mid-operation, LOADING or EXPANDING stays stored until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus managerStatus = Radio72784_PlaylistManager.getStatus(context);
		return (managerStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus managerStatus = Radio72784_PlaylistManager.getStatus(context);	
		return managerStatus == PlaylistStatus.LOADING || managerStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus managerStatus = Radio72784_PlaylistManager.getStatus(context);		
		return managerStatus == PlaylistStatus.SAVING || managerStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper uses this, so none can run before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// unless the manager is saving a playlist,
		// cancel the loader, if the manager is actually doing work
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isPending() || loader.isRunning()))
		{
			// The loader is stopped by setting its state directly, and it checks that state
			// itself.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// cancel the expander, if it's actually expanding a playlist
		if (expander != null &&
			(expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.mivorio.dev137436.app300438.Radio72784.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is persisted before validation, so isLoadingOrExpanding reports true for
				// the whole request.
				setStatus(PlaylistStatus.LOADING);
				
				final String filePath = intent.getStringExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME");
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) (1000 * 60 * 60 * 24) /* one day in milliseconds */);
				
				// if the filePath wasn't specified
				if (filePath == null || "".equals(filePath))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				}
				else
				{
					// load a playlist, only if it has expired
					Playlist playlist = loadPlaylist(filePath, maxAgeMillisecs);
					
					// if cancel was called
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
					}
					else
					{
						if (playlist != null)
	                    {
	                    	if (playlist != null)
	                    	{
	                    		Intent playlistLoadedIntent = new Intent();
	                    		
	                    		playlistLoadedIntent.setAction("com.mivorio.dev137436.app300438.Radio72784.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                    		playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    		
	                    		// Set before the broadcast, so receivers that call
	                    		// getCurrentPlaylist see the new playlist.
	                    		currentPlaylist = playlist;
	                    		
	                    		// attach the filename and playlist identifier to the broadcast
	                    		playlistLoadedIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", filePath);
	                    		playlistLoadedIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                            
	                    		broadcastManager.sendBroadcast(playlistLoadedIntent);
	                    	}
	                    }
	                    else
	                    {
	                    	// Reached with status STALE, NOT_FOUND, ERROR_LOADING, or still
	                    	// LOADING when the loader failed; receivers read which one from the
	                    	// STATUS extra.
	                    	Intent playlistNotVeryLoadedIntent = new Intent();
	                    	playlistNotVeryLoadedIntent.setAction("com.mivorio.dev137436.app300438.Radio72784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                    	playlistNotVeryLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    	playlistNotVeryLoadedIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.STATUS", status.name());
	                    	playlistNotVeryLoadedIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", filePath);
	                    	broadcastManager.sendBroadcast(playlistNotVeryLoadedIntent);
	                    }
					}
				}
			}
			else if ("com.mivorio.dev137436.app300438.Radio72784.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist; without one
				// it sends ERROR_EXPANDING with no path or id.
				Playlist playlist = Radio72784_PlaylistManager.currentPlaylist;
				if (playlist != null)
				{
					Playlist expandedPlaylist = null;

					String playlistId = playlist.id;

					// get the resource IDs for the files, titles, descriptions and track types
					int filesResId = intent.getIntExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String saveFilePath = intent.getStringExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME");
					// "".equals(null) is false, so a null path with the flag set still asks for a
					// save, which savePlaylist turns into ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(saveFilePath)) &&
												  (intent.getBooleanExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));					
					// if the expanding process has been cancelled by the
					// user, broadcast a 'cancelled wile expanding' status
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlist.id);
	                	expandedPlaylist = null;
					}
					else
					{
						if (playlist != null)
						{
							// get the resources
	                        Resources res = getResources();
	                        if (res != null)
	                        {
		                        // now expand the playlist
		                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		                        if (expander != null)
		                        {
		                        	String[] files			= res.getStringArray(filesResId);
		                        	String[] titles			= res.getStringArray(titlesResId);
		                        	String[] descriptions	= res.getStringArray(descriptionsResId);
		                        	String[] trackTypes		= res.getStringArray(trackTypesResId);

		                        	Playlist.PlaylistExpander playlistExpander = expander;
		                        	// Copies the source playlist's metadata onto the expander so
		                        	// the built playlist keeps it.
		                        	playlistExpander.description = playlist.description;
		                        	playlistExpander.order = playlist.order;
		                        	playlistExpander.imageUrl = playlist.imageUrl;
		                        	playlistExpander.repeatMode = playlist.repeatMode;

		                        	expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
		                        }
	                        }
						}
					}
					
					// if the expanding process was cancelled by the user, broadcast a 'cancelled wile expanding' status
					if (cancelled || (expander != null && expander.isCancelled()))
					{
						// Skips a second broadcast when the early cancel check above already
						// reported CANCELLED_EXPANDING.
						if (status != PlaylistStatus.CANCELLED_EXPANDING)
						{
		                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                	broadcastError(null, playlistId);
						}
					}
					else
					{
						if (expandedPlaylist != null)
						{
	                    	// set our status to 'EXPANDED'
	                        setStatus(PlaylistStatus.EXPANDED);
	                		
	                		// Passed expandedPlaylist, before currentPlaylist is replaced.
	                		AudioService.onPlaylistExpanded(expandedPlaylist);
	                    	if (expandedPlaylist != null)
	                    	{
	                    		Intent playlistExpandedIntent = new Intent();
	                    		playlistExpandedIntent.setAction("com.mivorio.dev137436.app300438.Radio72784.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                    		playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    		
	                    		// Replaced only after AudioService has been given the expanded
	                    		// playlist, and before PLAYLIST_EXPANDED is sent.
	                    		currentPlaylist = expandedPlaylist;
	                    		
	                    		// attach the playlist identifier
	                    		playlistExpandedIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	                            
	                    		broadcastManager.sendBroadcast(playlistExpandedIntent);
	                    	}
	                    	
	                    	// intent requested that we save the expanded playlist
	                    	if (saveAfterExpanding)
	                    		savePlaylist(expandedPlaylist, saveFilePath);
	                    }
						else
						{
	                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    	broadcastError(null, playlistId);
						}
					}					
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}					
			}
			else if ("com.mivorio.dev137436.app300438.Radio72784.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Writes whatever currentPlaylist holds; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev137436.app300438.Radio72784.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// if a cancel is requested
			if ("com.mivorio.dev137436.app300438.Radio72784.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				// Never reset, so each later request handled by this instance also ends as
				// cancelled; a new instance starts with false.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
