/*
 * Runs playlist work on the service's single worker thread: LOAD reads a playlist file, EXPAND
 * builds a full playlist from the current one plus string-array resources, and SAVE writes the
 * current playlist to a file. Progress is stored as a status name in private SharedPreferences so
 * other components can query it through the static helpers, and results go out as broadcasts. The
 * static currentPlaylist is shared state: LOAD and EXPAND replace it, while EXPAND and SAVE read
 * it, so they need an earlier load or setCurrentPlaylist. CANCEL is handled on the main thread in
 * onStartCommand, flagging the loader and expander that the worker thread is using.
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

public class Audio275623_PlaylistManager extends IntentService {	

    /**
     * In-memory copy of the last status written by setStatus; broadcastError reads it. It is
     * volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader for the load or save in progress, replaced on each call, so the main-thread cancel
     * paths always reach the newest one.
     */
    private volatile com.mivorio.dev710560.app759813.Playlist.PlaylistLoader store;
    private volatile com.mivorio.dev710560.app759813.Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before doing
     * any work.
     */
    private volatile boolean cancelled;

    /**
     * Not volatile or synchronized; it is written on the worker thread and read by callers on
     * other threads through the static accessors.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return PlaylistStatus.EXPANDING == getStatus(cw);
    }

    /**
     * Returns UNKNOWN when the key is absent. Only setStatus writes the key, using an enum name(),
     * so valueOf gets a valid constant name back.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev710560.app759813.Audio275623.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs!=null && prefs.contains("STATUS")) {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusStr);
        }
        return result;
    }

    /**
     * Lets callers avoid reading the current playlist while it may be about to be replaced.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio275623_PlaylistManager() {
        super("Audio275623_PlaylistManager");
    }

    /**
     * Returns the playlist only when the load succeeds and its stamp is within maxAgeMillis; every
     * other case returns null. Example: with the default 86400000 ms, a stamp 90000000 ms older
     * than the start time gives STALE. A stamp later than the start time gives a negative age,
     * which is also STALE. A maxAgeMillis of zero or below accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        store = new Playlist.PlaylistLoader();
        {
            try {
                // Taken before the load, so the time spent reading does not count toward the
                // file's age.
                long timestamp = System.currentTimeMillis();
                store.load(this, filename);
                {
                    // stop if the load was cancelled or failed
                    if (store.isCancelled()) {
                        // Status stays LOADING here; onHandleIntent detects the cancel through
                        // store.isCancelled() and reports CANCELLED_LOADING.
                        return null;
                    } else if (store.hasFailed()) {
                        // Status also stays LOADING, so the PLAYLIST_NOT_LOADED broadcast carries
                        // LOADING as its reason.
                        return null;
                    }
                }
                long age = timestamp - store.timestamp;
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    result = store.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes through a fresh loader that wraps value. On success it sets SAVED and broadcasts
     * PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or an
     * IOException each end in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist value, String filename) {
        if (null == value || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Setting SAVING before the write makes onDestroy leave this loader alone, so a save is
        // not flagged as cancelled.
        setStatus(PlaylistStatus.SAVING);
        store = new Playlist.PlaylistLoader(value);
        if (null == store) return;
        {
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev710560.app759813.Audio275623.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                // Skips the error status and broadcast that follow the try block.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() is synchronous, so the stored status is written before any broadcast that follows,
     * and receivers calling getStatus see it.
     */
    private void setStatus(PlaylistStatus value) {
        // Updated before the preference write so a broadcastError call right after sees the new
        // value.
        status = value;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app759813.Audio275623.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs!=null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor!=null) {
                prefsEditor.putString("STATUS", value.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Always carries the current status name; the filename and playlist ID extras are added only
     * when non-null, so receivers must allow for them being absent.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev710560.app759813.Audio275623.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) {
            broadcastIntent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistID) {
            broadcastIntent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(broadcastIntent);
    }

	@Override
	public void onCreate() {
	    super.onCreate();
	}
	
	@Override
	public void onDestroy() {
	    // The load loader is flagged as cancelled only when not saving, and only when it is
	    // pending or running.
	    if (PlaylistStatus.SAVING != status && null != store && (store.isPending()||store.isRunning())) {
	        // terminate active load action
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            // terminate active expand action
            expander.cancel();
        }
	    super.onDestroy();
	}

    /**
     * Runs on the main thread as each intent arrives, so CANCEL takes effect at once instead of
     * waiting behind queued work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app759813.Audio275623.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (null != store) {
                    // terminate active load action
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    // terminate active expand action
                    expander.cancel();
                }
                // stopSelf() without a start ID stops the service even if intents are still
                // queued, and onDestroy runs next.
                stopSelf();
            }
        }
        // The super call also queues CANCEL for onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app759813.Audio275623.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // params
                final String filename = intent.getStringExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, which is 24 hours.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // data
                Playlist playlist = null;

                // validate params
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // post action validate
                    if (cancelled || (null != store && store.isCancelled()) || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != playlist) {
                        if (null != playlist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev710560.app759813.Audio275623.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so receivers can read it through
                            // getCurrentPlaylist; the status stays FRESH.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The STATUS extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the loader reported failure.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev710560.app759813.Audio275623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.mivorio.dev710560.app759813.Audio275623.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // data
                Playlist playlist = null;
                // The template is the last loaded or set playlist; without one, expansion cannot
                // start.
                Playlist template = currentPlaylist;
                if (null == template) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistID = template.id;
                String filename = null;

                // params
                int audioFilesResID = intent.getIntExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILES_RES_ID", 0);
                int audioTitlesResID = intent.getIntExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.TITLES_RES_ID", 0);
                int audioDescriptionsResID = intent.getIntExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int audioTrackTypesResID = intent.getIntExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME");
                // A missing filename passes the first test because it is null, not empty.
                // savePlaylist then rejects it with ERROR_SAVING after a successful expand.
                boolean saveAfterExpanding = (!"".equals(filename))
                        && intent.getBooleanExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // validate params & playlist template
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                } else {

                    // get resources
                    Resources res = getResources();
                    if (null != res) {

                        // Takes id and name from the template; its other metadata is copied
                        // below.
                        expander = new Playlist.PlaylistExpander(template.id, template.name);
                        if (null != expander) {


                            // get params from resources
                            String[] audioFiles = res.getStringArray(audioFilesResID);
                            String[] audioTitles = res.getStringArray(audioTitlesResID);
                            String[] audioDescriptions = res.getStringArray(audioDescriptionsResID);
                            String[] audioTrackTypes = res.getStringArray(audioTrackTypesResID);

                            // set expander params from template
                            expander.author = template.author;
                            expander.description = template.description;
                            expander.imageUrl = template.imageUrl;
                            expander.link = template.link;

                            // Expand the playlist
                            Playlist.PlaylistExpander expansion = expander.expand(
                                    audioFiles,
                                    audioTitles,
                                    audioDescriptions,
                                    audioTrackTypes
                            );

                            // The built playlist is published only if the expander was not
                            // cancelled during expand.
                            playlist = expansion.build();
                        }
                    }
                }

                // post action validate
                if (null != expander && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (null != playlist) {
                    // Set before the broadcast so receivers see EXPANDED; it becomes SAVED or
                    // ERROR_SAVING if a save follows.
                    setStatus(PlaylistStatus.EXPANDED);

                    if (null != playlist) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev710560.app759813.Audio275623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the template, so a later SAVE or EXPAND works on the expanded
                        // playlist. The broadcast identifies it by ID rather than by filename.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(broadcastIntent);
                    }

                    // Runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED before
                    // PLAYLIST_SAVED or the save error.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // Reached when getResources returned null or build produced no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if ("com.mivorio.dev710560.app759813.Audio275623.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; if none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // params
                String filename = intent.getStringExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME");
                // process
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev710560.app759813.Audio275623.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
                ;
            }
        }
    }

}
