/*
 * Runs playlist work one intent at a time on a background worker thread. LOAD reads a playlist
 * file and keeps it only if it is recent enough. EXPAND builds a new playlist from the current one
 * plus four string-array resources, and SAVE writes the current playlist to a file. Each stage
 * records its status both in a field and in a private SharedPreferences file, so the static
 * helpers can report progress to any component without a service instance. Results go out as
 * broadcasts in the default category, and the loaded or expanded playlist is kept in a static
 * field that EXPAND and SAVE read, so a successful LOAD or EXPAND must come first.
 */
package com.mivorio.dev710560.app759813;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275625_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.mivorio.dev710560.app759813.Audio275625.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev710560.app759813.Audio275625.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev710560.app759813.Audio275625.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev710560.app759813.Audio275625.PlaylistManager.action.CANCEL";

    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app759813.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_FILENAME = "com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app759813.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app759813.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app759813.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app759813.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app759813.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_STATUS = "com.mivorio.dev710560.app759813.PlaylistManager.extra.STATUS";
    protected static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app759813.PlaylistManager.extra.PLAYLIST_ID";

    protected static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app759813.Audio275625.PlaylistManager.broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app759813.Audio275625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app759813.Audio275625.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app759813.Audio275625.PlaylistManager.broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_ERROR = "com.mivorio.dev710560.app759813.Audio275625.PlaylistManager.broadcast.ERROR";

    private static final String SHARED_PREFS_NAME = "com.mivorio.dev710560.app759813.Audio275625.PlaylistManager";
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    /**
     * Shared across instances and the package; it is set only after a successful load or expand,
     * before the matching broadcast, and failures leave it unchanged.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the main thread by CANCEL and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the most recent loader, used for both loading and saving, so CANCEL and onDestroy can
     * mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    public Audio275625_PlaylistManager() {
        super("Audio275625_PlaylistManager");
    }

    /**
     * Reads the persisted status rather than the field, so it answers from any Context even when
     * no service instance exists. With nothing stored it returns UNKNOWN, and a stored string that
     * names no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(SHARED_PREFS_KEY_STATUS)) {
            String s = prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(s);
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Carries the current status name so receivers can tell which stage failed; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(i);
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the data is
     * young enough, otherwise null. A cancelled or failed load changes no status here, leaving
     * whatever the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        // Assigned to the field before loading so CANCEL or onDestroy on the main thread can
        // cancel this loader mid-load.
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                long timestampMillis = System.currentTimeMillis();
                store.load(this, filename);
                if (!(store.isCancelled() || store.hasFailed())) {
                    long loadedAgeMillis = timestampMillis - store.timestamp;
                    // A max age of zero or less accepts any age, while a negative age (stored
                    // timestamp later than now) counts as stale. With a max of 86400000, data
                    // saved 3600000 ms ago is FRESH; data saved 90000000 ms ago is STALE and
                    // yields null.
                    if ((maxAgeMillis <= 0) || ((loadedAgeMillis >= 0) && (loadedAgeMillis <= maxAgeMillis))) {
                        result = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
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
     * commit() writes synchronously, so getStatus callers see the new status before any broadcast
     * that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * On success it broadcasts PLAYLIST_SAVED and returns. Every other path ends in ERROR_SAVING
     * and an error broadcast: a null playlist, a null or empty filename, or an IOException.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if ((pl != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(pl);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(i);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // do our best to ensure we don't do damage if we are killed,
            // but allow savings to complete if possible
            if (store != null) {
                if (store.isRunning() || store.isPending()) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Unlike the loader, the expander is cancelled even while saving.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel reaches work already running on
     * the worker thread. The CANCEL intent is still passed to super and queued, but onHandleIntent
     * has no branch for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);  // default to 1 day

                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled run reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || ((store != null) && store.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        final Playlist currentPlaylist = playlist;
                        if (currentPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers can fetch the playlist through
                            // getCurrentPlaylist.
                            setCurrentPlaylist(currentPlaylist);
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    } else {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING, and also for a loader
                        // that failed without being cancelled, in which case the status sent is
                        // still LOADING.
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(i);
                    }
                } else {
                    // A missing or empty filename fails before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                String sourcePlaylistId = null;
                Playlist newPlaylist = null;
                if (currentPlaylist != null) {
                    sourcePlaylistId = currentPlaylist.id;
                    // All four resource ids are needed; a missing extra reads as 0, which is not a
                    // valid resource id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the flag extra is true and the filename is not empty. A null
                    // filename with the flag set still reaches savePlaylist, which then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(filename) || !(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                    // A cancel that arrived before expansion began returns here without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources rez = getResources();
                        if (rez != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String[] files = rez.getStringArray(filesResId);
                                String[] titles = rez.getStringArray(titlesResId);
                                String[] descs = rez.getStringArray(descsResId);
                                String[] trackTypes = rez.getStringArray(trackTypesResId);
                                // carry the source playlist's details over to the expanded one
                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.author = currentPlaylist.author;
                                expander.link = currentPlaylist.link;
                                newPlaylist = expander
                                        .expand(files, titles, descs, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation takes precedence over any built playlist, as in LOAD.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        final Playlist pl = newPlaylist;
                        if (pl != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(pl);
                            i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            sendBroadcast(i);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // first and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist has been loaded or expanded, this is null and savePlaylist
                // reports ERROR_SAVING.
                final Playlist currentPlaylist = getCurrentPlaylist();
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

}
