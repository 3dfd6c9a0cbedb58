/*
 * Runs playlist work off the main thread: loading a playlist file, expanding the current playlist
 * from string-array resources, and saving it back to a file, with each outcome reported as a
 * broadcast. The working playlist lives in a static field that load and expand replace and that
 * save reads, so a load normally precedes an expand or save. Every step records a status both in
 * memory and in shared preferences, which lets other components poll progress through the static
 * helpers without a service instance. Cancel requests are caught in onStartCommand on the main
 * thread, so they can flag a loader or expander while a queued intent is still running.
 */
package com.mivorio.dev710560.app759813;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275626_PlaylistManager extends IntentService {

	/**
	 * Intent actions handled by onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev710560.app759813.Audio275626.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev710560.app759813.Audio275626.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev710560.app759813.Audio275626.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev710560.app759813.Audio275626.PlaylistManager.action.CANCEL";

	/**
	 * Result broadcasts, each sent with CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED carry the
	 * status name in EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app759813.Audio275626.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app759813.Audio275626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app759813.Audio275626.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app759813.Audio275626.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app759813.Audio275626.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app759813.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev710560.app759813.PlaylistManager.extra.STATUS";
	/**
	 * Read as a long; when absent the load uses one day, and a value of zero or less accepts a
	 * cache of any age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app759813.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app759813.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app759813.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app759813.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app759813.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app759813.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Preferences file holding the last status name under PREF_STATUS; setStatus is its only
	 * writer here.
	 */
	private static final String PREF_FILE = "com.mivorio.dev710560.app759813.Audio275626.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static so the playlist outlives a single service instance and can be read through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread; once true it stays true for this instance.
	 */
	private volatile boolean cancelled = false;

	/**
	 * In-memory copy of the last status; onDestroy reads it to spare a loader that is saving.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The same loader field serves both loading and saving, since savePlaylist replaces it with a
	 * loader wrapping the playlist.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio275626_PlaylistManager() {
		super(Audio275626_PlaylistManager.class.getSimpleName());
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; a stored string that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences(PREF_FILE,
				Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts for both combined checks, since an expand may be followed by a save.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio275626_PlaylistManager.currentPlaylist = playlist;
	}

	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // This runs before the intent is queued, so a cancel takes effect at once instead of
	    // waiting behind the running intent; the intent still goes to super and reaches
	    // onHandleIntent, where it is ignored.
	    if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	
            	if (expander != null) {
            		expander.cancel();
            	}
            	
            	// Stopping the service leads to onDestroy, which cancels any pending or running
            	// expander again.
            	stopSelf();
            }
	    }
	    
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		
		// A loader is left alone while saving so an in-progress save can finish; the expander is
		// cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && 
					(loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && 
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status is set first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Checked after the load returns, so any cancel flag wins over a playlist that
					// was built.
					if (cancelled || 
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// currentPlaylist is replaced before the broadcast so receivers calling
						// getCurrentPlaylist see the new one; status stays FRESH as set by
						// loadPlaylist.
						if (playlist != null) {
							if (playlist != null) {
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent
										.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistLoadedIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								playlistLoadedIntent.putExtra(EXTRA_FILENAME,
										filename);
								sendBroadcast(playlistLoadedIntent);
							}
						} else {
							// Status here is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the loader reported failure.
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS,
									status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME,
									filename);
							sendBroadcast(playlistNotLoadedIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Works on a snapshot of the static field for the rest of this intent.
				Playlist playlistToExpand = currentPlaylist;

				String playlistId = null;
				
				Playlist playlist = null;
				if (playlistToExpand != null) {
					
					playlistId = playlistToExpand.id;
					
					Resources res;
					
					// Each of the four resource ids defaults to 0 when its extra is missing, and
					// all four are passed to getStringArray.
					final int fileNamesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Both a non-empty filename and the flag are required; a null filename passes
					// this check, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrived before expansion starts skips building entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null && (res = getResources()) != null) {
						
						// Kept in the field so onStartCommand and onDestroy can cancel it while
						// expand runs.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name); 
         
	                	if (expander != null) { 
	                		String[] fileNames = res.getStringArray(fileNamesResId);
	                		String[] titles = res.getStringArray(titlesResId);
	                		String[] descriptions = res.getStringArray(descriptionsResId);
	                		String[] trackTypes = res.getStringArray(trackTypesResId);

	                		// settings of the current playlist carry over to the expanded one
	                		Playlist.PlaylistExpander playlistExpander = expander;
	                		playlistExpander.author = playlistToExpand.author;
	                		playlistExpander.imageUrl = playlistToExpand.imageUrl;
	                		playlistExpander.category = playlistToExpand.category;
	                		playlist = playlistExpander
	                				.expand(fileNames, titles, descriptions, trackTypes)
	                				.build();
        	            }  
					}
					
					// Cancellation is checked before the result, so a cancelled expander yields
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = playlist;
							playlistExpandedIntent.putExtra(
									EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(playlistExpandedIntent);
						}
						
						// Saving happens in the same worker call after the expanded broadcast,
						// moving status from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}					
				} else {
					// Without a current playlist there is nothing to expand, so the error carries
					// no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the cached file is fresh; every other path returns null with
	 * the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMillis) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// call.
				long now = System.currentTimeMillis();
				loader
						.load(this, filename);

				// A cancelled or failed loader sets no new status here, leaving LOADING in place.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: now 10,000,000 and timestamp 9,000,000 give an age of 1,000,000,
					// within a one-day max of 86,400,000, so FRESH; a timestamp later than now
					// gives a negative age and STALE unless the max age is zero or less.
					long cacheAgeInMillis = (now - loader.timestamp);

					// a non-positive max age accepts a cache of any age
					if (maxAgeMillis <= 0
							|| (cacheAgeInMillis >= 0 && cacheAgeInMillis <= maxAgeMillis)) {

						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass, so a missing file gets its
				// own status.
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
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field means onDestroy during SAVING sees this loader and leaves it
			// running.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
	
					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent
							.setAction(Audio275626_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					playlistSavedIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra(
							Audio275626_PlaylistManager.EXTRA_FILENAME,
							filename);
					sendBroadcast(playlistSavedIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Every failure path, including rejected arguments and a save that threw, ends here with
		// ERROR_SAVING and an error broadcast.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously on the calling thread, so the stored status is current before
	 * any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status; 
		
		SharedPreferences prefs = getSharedPreferences(PREF_FILE,
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status, so callers set the status before calling this;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent
				.setAction(Audio275626_PlaylistManager.BROADCAST_ERROR);
		errorIntent
				.addCategory(Intent.CATEGORY_DEFAULT);

		errorIntent.putExtra(
				Audio275626_PlaylistManager.EXTRA_STATUS,
				status.name());

		if (filename != null) {
			errorIntent.putExtra(
					Audio275626_PlaylistManager.EXTRA_FILENAME,
					filename);
		}

		if (playlistId != null) {
			errorIntent.putExtra(
					Audio275626_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistId);
		}

		sendBroadcast(errorIntent);
	}
}
