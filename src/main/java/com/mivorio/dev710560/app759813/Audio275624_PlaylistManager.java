/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome both as a broadcast and as a PlaylistStatus kept in a private
 * SharedPreferences file, which other components can poll through the static helpers. A successful
 * load or expand replaces the static currentPlaylist, and later expand and save requests read it,
 * so one of them needs a playlist loaded or set first. Cancel intents are caught in onStartCommand
 * on the main thread, where they set a flag and stop the loader and expander the worker is using;
 * the volatile fields carry that state between the two threads.
 */
package com.mivorio.dev710560.app759813;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling playlist tasks in a background thread.
 * Playlists can be created (parsed, etc), saved to persistent storage and loaded from
 * persistent storage. 
 */
public class Audio275624_PlaylistManager extends IntentService {

    /**
     * Actions matched in onHandleIntent; ACTION_CANCEL instead takes effect in onStartCommand, so
     * it does not wait behind work already queued.
     */
    private static final String ACTION_LOAD
 = "com.mivorio.dev710560.app759813.Audio275624.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev710560.app759813.Audio275624.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev710560.app759813.Audio275624.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev710560.app759813.Audio275624.PlaylistManager.action.CANCEL";

    /**
     * Intent extra keys; EXTRA_FILENAME, EXTRA_STATUS and EXTRA_PLAYLIST_ID are also attached to
     * the outgoing broadcasts, and only the last two are public for receivers to read.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app759813.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app759813.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app759813.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev710560.app759813.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app759813.PlaylistManager.extra.PLAYLIST_ID";
    // In milliseconds
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app759813.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app759813.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app759813.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Names the SharedPreferences file that holds the status, and also prefixes the public
	 * broadcast actions below.
	 */
	private static final String STATUS_PREF_FILE = "com.mivorio.dev710560.app759813.Audio275624.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    public static final String BROADCAST_PLAYLIST_LOADED = STATUS_PREF_FILE + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = STATUS_PREF_FILE + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = STATUS_PREF_FILE + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = STATUS_PREF_FILE + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev710560.app759813.Audio275624.PlaylistManager.broadcast.ERROR";

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; getCurrentPlaylist and setCurrentPlaylist share it with other classes, and here it
     * changes only after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Written on the worker thread but read in onStartCommand and onDestroy on the main thread,
     * hence volatile; each load or save replaces loader with a new instance.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent; nothing in this class resets it, and onStartCommand calls stopSelf
     * right after setting it.
     */
    private volatile boolean cancelled;
    
    /**
     * In-memory copy of the last status passed to setStatus, used by broadcastError and the
     * NOT_LOADED broadcast; other components read the persisted copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio275624_PlaylistManager() {
        super("Audio275624_PlaylistManager");
    }

    static com.mivorio.dev710560.app759813.Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the loader succeeds and the file is fresh enough, otherwise
     * null with status set to STALE, NOT_FOUND or ERROR_LOADING; when the loader reports a cancel
     * or failure itself, the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before load runs, so age is measured from the start of this call.
                long now = System.currentTimeMillis();
                
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or failed: nothing to return
                } else {
                    long age = now - loader.timestamp;
                    
                    // A maxAgeMillis of zero or less turns the age limit off, and a negative age,
                    // from a timestamp later than now, counts as stale. Example: with the
                    // 86,400,000 ms default and a timestamp 7,200,000 ms before now, age is
                    // 7,200,000 and the playlist is FRESH; at 90,000,000 it is STALE.
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // Max age was specified and playlist is older than that
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must come first to give
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * Reads the persisted status so callers can check progress without a service instance; with no
     * stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences ps = context.getSharedPreferences(STATUS_PREF_FILE, ContextWrapper.MODE_PRIVATE);
        
        if (ps != null) {
            // setStatus stores status.name(), so the stored string maps back through valueOf.
            if (ps.contains(PREF_STATUS)) status = PlaylistStatus.valueOf(ps.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }

    /**
     * Lets other classes set the playlist that later SAVE and EXPAND requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Needs a non-null playlist and a non-empty filename. A rejected argument or an IOException
     * from save ends in ERROR_SAVING and an error broadcast carrying the filename, which may be
     * null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean saved = false;

    	if (playlist != null && filename != null && !"".equals(filename)) {
        	// SAVING is set before writing, so onDestroy leaves this loader uncancelled during the
        	// save.
        	setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;

            try {
                loader.save(this, filename);
            	saved = true;

            	setStatus(PlaylistStatus.SAVED);
                
                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                
                sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
            }
    	}

    	if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	}
    }
    
    /**
     * Keeps the in-memory field and the shared preference in step; commit writes synchronously, so
     * a getStatus call right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
        SharedPreferences ps = getSharedPreferences(STATUS_PREF_FILE, ContextWrapper.MODE_PRIVATE);
        
        if (ps != null) {
        	SharedPreferences.Editor editor = ps.edit();
            if (editor != null) {
            	editor.putString(PREF_STATUS, status.name());
            	editor.commit();
            }
        }
    }
    
    /**
     * Sends BROADCAST_ERROR with the current status name, so callers must call setStatus first;
     * the filename and playlistId extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        
        sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers read the persisted status, so they reflect the most recent setStatus even when
     * no service instance is running.
     */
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

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order; each branch sets an
     * in-progress status first, then a final status and a broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to 24 hours, 24*60*60*1000 = 86,400,000 ms; sending
                // zero or a negative value turns off the age check in loadPlaylist.
                Long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
	            	Playlist playlist = loadPlaylist(filename, maxAge);

	            	// A cancel seen through the flag, the loader or the expander outweighs any
	            	// playlist that was loaded.
	            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	            	} else {
	                	if (playlist != null) {
	                		if (playlist != null) {
	                            Intent broadcastIntent = new Intent();

	                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                            
	                            // currentPlaylist is replaced only on success, so a failed load
	                            // keeps the previous playlist.
	                            currentPlaylist = playlist;
	                            
	                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                            sendBroadcast(broadcastIntent);
	                		}
	                	} else {
	                        Intent broadcastIntent = new Intent();

	                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // EXTRA_STATUS carries the status loadPlaylist left behind, such as
	                        // STALE or NOT_FOUND, so receivers can tell the cause.
	                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                        
	                        sendBroadcast(broadcastIntent);
	                	}
	            	}
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
    	    	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist playlist = null;
                // The expand builds on the current playlist; with none, it ends in ERROR_EXPANDING
                // with no playlist id.
                Playlist oldPlaylist = currentPlaylist;
                String playlistId = null;
                
                if (oldPlaylist != null) {
                	playlistId = oldPlaylist.id;
                	
                    // Each id defaults to 0 when missing, and getStringArray throws
                    // Resources.NotFoundException for an id that names no array, so all four
                    // extras must be sent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after the expand needs the flag and a filename that is not empty; a
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = (!"".equals(filename))
                    		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		
            	    // A cancel that arrived before this point stops the expand before any
            	    // resources are read.
            	    if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, oldPlaylist.id);
            	    } else if (oldPlaylist != null) {
	        	    	Resources resources = getResources();
	        	    	if (resources != null) {
		        		    // The expander is created with the old playlist's id and name, and the
		        		    // fields below copy its remaining metadata.
		        		    expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
	        		    
		        		    if (expander != null) {
		        		        String[] filesArray = resources.getStringArray(filesResId);
		        		        String[] titlesArray = resources.getStringArray(titlesResId);
		        		        String[] descriptionsArray = resources.getStringArray(descriptionsResId);
		        		        String[] trackTypesArray = resources.getStringArray(trackTypesResId);
		        		        
		        		        expander.description = oldPlaylist.description;
		        		        expander.author = oldPlaylist.author;
		        		        expander.imageUrl = oldPlaylist.imageUrl;
		        		        expander.category = oldPlaylist.category;
		            		    playlist = expander.expand(filesArray, titlesArray, descriptionsArray,
		                        		trackTypesArray).build();
		        		    }
	        	    	}
            	    }
            	    
	        	    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
	        	    	// Already reported when the cancel was seen before expanding
	        	    } else if (expander != null && expander.isCancelled()) {
	        			// An expander cancelled during expand is reported here with the old
	        			// playlist's id.
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	        	    } else if (playlist != null) {
	        			setStatus(PlaylistStatus.EXPANDED);
	        			
	                	if (playlist != null) {
	                        Intent broadcastIntent = new Intent();

	                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        
	                        currentPlaylist = playlist;
	                        
	                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        sendBroadcast(broadcastIntent);
	                	}
	                	
	                	// The save runs after the EXPANDED broadcast, so the final stored status
	                	// becomes SAVED or ERROR_SAVING rather than EXPANDED.
	                	if (saveAfter) savePlaylist(playlist, filename);
	            	} else {
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, playlistId);
	            	}
                } else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
    	    	// savePlaylist sets SAVING again when its inputs are valid; with no current
    	    	// playlist it ends in ERROR_SAVING.
    	    	setStatus(PlaylistStatus.SAVING);
            	
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches work already
     * running on the worker thread instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                // Cancel any processes in progress
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                
                // stopSelf leads to onDestroy, which also stops a loader or expander still pending
                // or running.
                stopSelf();
            }
        }
        
        // Passing every intent to super keeps the IntentService queueing; a queued CANCEL does
        // nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
    	// During a save the loader is not cancelled here; the expander is cancelled in every state
    	// if still active.
    	if (status != PlaylistStatus.SAVING) {
	        if (loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        
        super.onDestroy();
    }
}
