/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome through broadcasts. A caller starts the service with an action intent; onHandleIntent
 * records a status, drives a loader or expander, stores the result in the static current playlist
 * and then broadcasts a loaded, not-loaded, expanded, saved or error intent. Save works on
 * whatever the current playlist holds, so a load, an expand or setCurrentPlaylist must come first
 * for it to succeed. Cancel intents are acted on in onStartCommand on the main thread, flagging
 * the worker and its loader or expander while queued work keeps running.
 */
package com.mivorio.dev710560.app759813;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent one intent at a time on a worker thread, while onStartCommand
 * and onDestroy run on the main thread. Status is also kept in shared preferences so other
 * components can query it through getStatus without holding the service.
 */
public class Audio275627_PlaylistManager
	extends IntentService
{
	/**
	 * Extra keys read from request intents; the filename, playlist id and status keys are also
	 * reused on the result broadcasts.
	 */
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app759813.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app759813.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app759813.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app759813.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app759813.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = "com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app759813.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    static final String EXTRA_STATUS = "com.mivorio.dev710560.app759813.PlaylistManager.extra.STATUS";

    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app759813.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
private static final String ACTION_LOAD = "com.mivorio.dev710560.app759813.Audio275627.PlaylistManager.action.LOAD";
private static final String ACTION_SAVE = "com.mivorio.dev710560.app759813.Audio275627.PlaylistManager.action.SAVE";
private static final String ACTION_EXPAND = "com.mivorio.dev710560.app759813.Audio275627.PlaylistManager.action.EXPAND";
private static final String ACTION_CANCEL = "com.mivorio.dev710560.app759813.Audio275627.PlaylistManager.action.CANCEL";

/**
 * Broadcasts are sent with CATEGORY_DEFAULT and no component or package, so receivers pick them up
 * by action through an intent filter.
 */
public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app759813.Audio275627.PlaylistManager.broadcast.PLAYLIST_LOADED";
public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app759813.Audio275627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app759813.Audio275627.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app759813.Audio275627.PlaylistManager.broadcast.PLAYLIST_SAVED";
public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app759813.Audio275627.PlaylistManager.broadcast.ERROR";

/**
 * One private preferences file holding a single status key, read by getStatus from any context.
 */
private static final String PREFS_NAME = "com.mivorio.dev710560.app759813.Audio275627.PlaylistManager";
private static final String PREFS_STATUS = "STATUS";



/**
 * Written on the worker thread and read on the main thread in onDestroy; it mirrors the stored
 * status and is the value put on broadcasts.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
/**
 * Set by a cancel intent and never cleared in this class, so every later load or expand handled by
 * this instance reports cancellation.
 */
private volatile boolean cancelled;

/**
 * Held in fields so onStartCommand and onDestroy, on the main thread, can reach whatever the
 * worker is running.
 */
private volatile Playlist.PlaylistLoader playlistLoader;
private volatile Playlist.PlaylistExpander playlistExpander;

/**
 * Static, so it outlives any one service instance and is shared with other components through the
 * accessors below.
 */
private static Playlist currentPlaylist;

static Playlist getCurrentPlaylist()
{
	return currentPlaylist;
}

static void setCurrentPlaylist(Playlist playlist)
{
	currentPlaylist = playlist;
}

/**
 * EXPANDING counts as loading here and as saving in isSavingOrExpanding, because an expand may
 * finish with a save.
 */
static boolean isLoadingOrExpanding(ContextWrapper context)
{
	PlaylistStatus playlistStatus = getStatus(context);
	
	return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
}

static boolean isExpanding(ContextWrapper context)
{
	PlaylistStatus playlistStatus = getStatus(context);
	
	return (playlistStatus == PlaylistStatus.EXPANDING);
}

static boolean isSavingOrExpanding(ContextWrapper context)
{
	PlaylistStatus playlistStatus = getStatus(context);
	
	return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
}

static PlaylistStatus getStatus(ContextWrapper context)
{
	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
	
	// Returns UNKNOWN when the key is absent; valueOf needs an exact enum name, which holds
	// because setStatus only stores name().
	SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	if (sharedPreferences != null && sharedPreferences.contains(PREFS_STATUS))
	{
		playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
	}
	
	return playlistStatus;
}

/**
 * Sets the in-memory copy first and then uses commit, which writes synchronously, so a getStatus
 * right after sees the new value.
 */
private void setStatus(PlaylistStatus newStatus)
{
	status = newStatus;
	
	SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	if (sharedPreferences != null)
	{
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor != null)
		{
			editor.putString(PREFS_STATUS, newStatus.name());
			
			editor.commit();
		}
	}
}

public Audio275627_PlaylistManager()
{
	super("Audio275627_PlaylistManager");
	
}

@Override
public void onCreate()
{
	super.onCreate();
	
}

@Override
public int onStartCommand(Intent intent, int flags, int startId)
{
	// Handled here rather than in the queue because onHandleIntent is busy with the current
	// request; flags and loader state are changed directly so the running work can see them.
	if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
	{
		cancelled = true;
		
		if (playlistLoader != null)
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null)
		{
			playlistExpander.cancel();
		}
		stopSelf();
	}
	
	// The cancel intent is still queued by super and reaches onHandleIntent, which ignores it.
	return super.onStartCommand(intent, flags, startId);
}

@Override
protected void onHandleIntent(Intent intent)
{
	if (intent != null)
	{
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));
			
			if (filename != null && !"".equals(filename))
			{
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Any of the three cancel signals wins over a loaded playlist, which is then
				// discarded.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending so a receiver calling getCurrentPlaylist sees the
						// new playlist.
						setCurrentPlaylist(playlist);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
				else
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
					// still LOADING when the loader reported failure without throwing.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				}
			}
			else
			{
				// A null or empty filename fails without touching the loader.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;
			Playlist playlistToLoad = getCurrentPlaylist();
			
			if (playlistToLoad != null)
			{
				// Captured before expansion so error broadcasts name the playlist being expanded.
				final String expandedPlaylistId = playlistToLoad.id;
				// Missing resource ids default to 0 and are passed to getStringArray as they are.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename forces false whatever the extra says; a null filename still
				// reads the extra, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) ?
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToLoad.id);
				}
				else if (playlistToLoad != null)
				{
					Resources resources = getResources();
					
					if (resources != null)
					{
						// Stored in the field before expanding so a cancel arriving meanwhile can
						// reach it.
						playlistExpander =
								new Playlist.PlaylistExpander(playlistToLoad.id, playlistToLoad.name);
						
						if (playlistExpander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// The new expander starts from the current playlist's id and name;
							// these lines carry over its remaining metadata.
							playlistExpander.author = playlistToLoad.author;
							playlistExpander.description = playlistToLoad.description;
							playlistExpander.category = playlistToLoad.category;
							
							playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// The cancel check comes after expand returns. The error uses the id captured before
				// expansion.
				if (cancelled || (playlistExpander != null && playlistExpander.isCancelled()))
				{
					// Skips a second error broadcast when the check before expansion already
					// reported cancellation.
					if (status != PlaylistStatus.CANCELLED_EXPANDING)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				}
				else
				{
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						
						if (saveAfterExpanding)
						{
							// savePlaylist sends its own saved or error broadcast after the
							// expanded one.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				}
			}
			else
			{
				// No current playlist to expand, so there is no id to report.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// A null current playlist or a missing filename ends in ERROR_SAVING inside
			// savePlaylist.
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancels are handled in onStartCommand, so do nothing here.
		}
	}
}

private Playlist loadPlaylist(String filename, long maxAge)
{
	Playlist playlist = null;
	
	playlistLoader = new Playlist.PlaylistLoader();
	
	if (playlistLoader != null)
	{
		try
		{
			long now = System.currentTimeMillis();
			
			playlistLoader.load(this, filename);
			
			// On cancel or failure the playlist stays null and this method leaves the status
			// unchanged.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
			{
			}
			else
			{
				// A non-positive maxAge accepts a playlist of any age.
				long fileAge = now - playlistLoader.timestamp;
				// Example: now = 1,000,000 and timestamp = 900,000 give fileAge 100,000, within
				// the default day, so FRESH; a timestamp after now gives a negative age and STALE
				// when maxAge is positive.
				if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge))
				{
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			// Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
			// rather than ERROR_LOADING.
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

private void savePlaylist(Playlist playlist, String filename)
{
	if (playlist != null && filename != null && !"".equals(filename))
	{
		// Set again because the expand path arrives here with status EXPANDING.
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces the loader field so a cancel or onDestroy during the save reaches this loader.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null)
		{
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				
				// Success returns early; every other path, including null input and IOException,
				// falls through to ERROR_SAVING.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(filename, null);
}

@Override
public void onDestroy()
{
	// While saving, the loader is left alone so a save in progress is not marked cancelled.
	if (status != PlaylistStatus.SAVING)
	{
		if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
	}
	
	// The expander is cancelled whatever the status, if it is still pending or running.
	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
	{
		playlistExpander.cancel();
	}
	
	super.onDestroy();
}

/**
 * @param filename If the failing operation had a filename.
 */
private void broadcastError(String filename, String playlistId)
{
	Intent broadcast = new Intent();
	broadcast.setAction(BROADCAST_ERROR);
	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
	// Reports the current status field, so callers set the status before calling this.
	broadcast.putExtra(EXTRA_STATUS, status.name());
	
	if (filename != null)
	{
		broadcast.putExtra(EXTRA_FILENAME, filename);
	}
	
	if (playlistId != null)
	{
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	}
	
	sendBroadcast(broadcast);
}

} // PlaylistManager class.
