/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time. The active playlist is kept in a static field shared by every instance and by the static
 * accessors. Each step's status is kept in a volatile field and also written to private
 * SharedPreferences under "STATUS", so other components can query it through the static helpers.
 * onHandleIntent dispatches on the action: LOAD reads a file through a PlaylistLoader and checks
 * its age, EXPAND builds a new playlist from the current one plus four string-array resources and
 * can save it, and SAVE writes the current playlist. CANCEL is handled in onStartCommand, which
 * sets a flag and cancels the live loader or expander.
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
 * Every outcome is reported by a broadcast whose action and extras use the package-prefixed
 * strings below, and the status is always set before the broadcast goes out.
 */
public class Audio275628_PlaylistManager extends IntentService {

    /**
     * Static so it outlives each service instance; it is replaced only after a successful LOAD or
     * EXPAND, and it is read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent assigns it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so every later LOAD or EXPAND
     * handled by the same instance reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; broadcastError and the PLAYLIST_NOT_LOADED broadcast read
     * it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio275628_PlaylistManager() {
        super("Audio275628_PlaylistManager");
    }

    /**
     * Returns null until a LOAD or EXPAND has succeeded in this process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads the specified playlist file and updates the status accordingly.
     *
     * @param playlist The filename of the playlist to load
     * @param maxAgeMillis The maximum age of the playlist, in milliseconds. If it is positive and the playlist is
     * older than this (or its time lies in the future), the playlist is considered stale and is not returned.
     * @return the loaded playlist, or null if it could not be loaded or is stale
     */
    private Playlist loadPlaylist(String playlist, long maxAgeMillis) {
        Playlist ret = null;

        // Stored in the field rather than a local so a CANCEL arriving on the main thread can
        // reach the loader that is running.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before loading, so time spent reading the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, playlist);
                // A loader that is cancelled or has failed, without throwing, leaves the status
                // unchanged and returns null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example with the default one-day limit: loaded at 90,000,000 ms past
                    // timestamp, diff exceeds 86,400,000, so the playlist is STALE. A negative
                    // diff (time in the future) is also stale. A maxAgeMillis of 0 or less skips
                    // the age check.
                    final long diff = now - loader.timestamp;
                    if (maxAgeMillis <= 0 || (diff >= 0 && diff <= maxAgeMillis)) {
                        ret = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass; a
                // missing file gives NOT_FOUND and not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return ret;
    }

    /**
     * Reads the persisted status, so callers get an answer even when the service is not running;
     * if the key was never written, the result is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev710560.app759813.Audio275628.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not an enum constant
            // name.
            ret = PlaylistStatus.valueOf(status);
        }

        return ret;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast; only a successful save returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Assigned to the shared field; onDestroy skips cancelling it while the status is
            // SAVING, so a save in progress is not interrupted.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent savedIntent = new Intent();
                savedIntent.setAction("com.mivorio.dev710560.app759813.Audio275628.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", filename);

                sendBroadcast(savedIntent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit(), which writes synchronously on the worker thread, so a getStatus call made
     * right after returns the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app759813.Audio275628.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // Notify listeners that an error occurred
        final Intent errIntent = new Intent();
        errIntent.setAction("com.mivorio.dev710560.app759813.Audio275628.PlaylistManager.broadcast.ERROR");
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field, so the caller's setStatus must come first, as it does at every
        // call site.
        errIntent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errIntent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errIntent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Stop any loading or expanding that is still in progress
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app759813.Audio275628.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // We want to load the playlist
                String playlist = intent.getStringExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME");
                // With no extra, the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                long maxAge = intent.getLongExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if (playlist != null && !"".equals(playlist)) {
                    Playlist loadedPlaylist = loadPlaylist(playlist, maxAge);
                    // A cancelled loader, or a cancelled expander (including one left over from an
                    // earlier EXPAND on this instance), is reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlist, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                // Notify the activity that the playlist has been loaded
                                final Intent loadIntent = new Intent();
                                loadIntent.setAction("com.mivorio.dev710560.app759813.Audio275628.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending, so a receiver that calls getCurrentPlaylist
                                // sees the new playlist.
                                currentPlaylist = loadedPlaylist;
                                loadIntent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", playlist);
                                sendBroadcast(loadIntent);
                            }
                        } else {
                            // Notify the activity that the playlist could not be loaded
                            final Intent loadIntent = new Intent();
                            loadIntent.setAction("com.mivorio.dev710560.app759813.Audio275628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING if the loader failed without
                            // throwing.
                            loadIntent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.STATUS", status.name());
                            loadIntent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", playlist);
                            sendBroadcast(loadIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlist, null);
                }
            } else if ("com.mivorio.dev710560.app759813.Audio275628.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // We want to expand the current playlist
                final Playlist playlist = currentPlaylist;
                Playlist expanded = null;
                String playlistId = null;

                if (playlist != null) {
                    playlistId = playlist.id;
                    // Determine where the arrays with the playlist strings can be found
                    int filesResId = intent.getIntExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME");
                    // A missing filename is null, and "".equals(null) is false, so save then
                    // depends only on the boolean extra; savePlaylist rejects the null filename
                    // with ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    String playlistPath = playlist.name;

                    // A CANCEL that arrived before this intent was handled skips expansion;
                    // expanded stays null, and the !cancelled check below stops a second error
                    // broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        Resources res = (playlist != null ? getResources() : null);
                        if (res != null) {
                            // Stored in the field so a CANCEL during expand can reach it through
                            // expander.cancel().
                            expander = new Playlist.PlaylistExpander(playlist.id, playlistPath);
                            if (expander != null) {
                                String[] playlistFiles = res.getStringArray(filesResId);
                                String[] playlistTitles = res.getStringArray(titlesResId);
                                String[] playlistDescriptions = res.getStringArray(descriptionsResId);
                                String[] playlistTypes = res.getStringArray(typesResId);

                                expanded = expander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTypes).build();
                            }
                        }
                    }

                    // Checked before the result, so a cancellation during expand discards a
                    // playlist that was still built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            // Notify the activity that the playlist has been expanded
                            final Intent expIntent = new Intent();
                            expIntent.setAction("com.mivorio.dev710560.app759813.Audio275628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // and the extra carries the expanded playlist's id.
                            currentPlaylist = expanded;
                            expIntent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(expIntent);
                        }
                        // Saving comes after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev710560.app759813.Audio275628.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the static current playlist; if none has been loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev710560.app759813.Audio275628.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start request before the intent is queued, so CANCEL
        // takes effect while the worker is still busy with an earlier intent.
        if (intent != null && "com.mivorio.dev710560.app759813.Audio275628.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // The loader's state is set directly rather than through a method, the same way
                // onDestroy does it.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy and its own cancellation checks; the CANCEL
            // intent is still queued below, but onHandleIntent does nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
