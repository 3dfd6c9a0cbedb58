/*
 * Runs playlist jobs in the background: it loads a playlist from a file, expands the current one
 * from string-array resources, and saves it. Each LOAD, EXPAND or SAVE intent is handled in turn
 * on the IntentService worker thread. CANCEL is acted on in onStartCommand on the main thread,
 * through volatile flags and job objects that the worker checks. Every status change is kept in a
 * field and also committed to SharedPreferences, so other components can read it through the
 * static getStatus. The static currentPlaylist holds the result of the last successful load or
 * expand and is the input to EXPAND and SAVE. Outcomes are reported as broadcasts.
 */
package com.mivorio.dev710560.app759813;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275631_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance in the process and outlives this service; EXPAND
     * and SAVE find nothing to work on until a LOAD succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread and read on the worker thread, hence volatile; nothing here
     * resets it, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the current LOAD or SAVE job, so that onStartCommand and onDestroy can
     * mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio275631_PlaylistManager() {
        super("Audio275631_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist2) {
        currentPlaylist = currentPlaylist2;
    }

    /**
     * Reads the persisted status, not this instance's field, so it reports the last status any job
     * wrote, whether or not a job is running now.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A missing STATUS key yields UNKNOWN; a stored string that matches no constant makes
     * Enum.valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev710560.app759813.Audio275631.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING, so destroying the service does not cancel
        // a save that is in progress.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
            this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs before the intent is queued, so a CANCEL takes effect while the
        // worker is still busy with an earlier job; the intent is still passed on to super, and
        // onHandleIntent then ignores it.
        if (intent != null && "com.mivorio.dev710560.app759813.Audio275631.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist expanded;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app759813.Audio275631.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 hours.
                long maxAge = intent.getLongExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loadPlaylist returns; the expander test
                    // also matches an expander left cancelled by an earlier EXPAND in this
                    // instance.
                    if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev710560.app759813.Audio275631.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is replaced before sending, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast2 = new Intent();
                        broadcast2.setAction("com.mivorio.dev710560.app759813.Audio275631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast2.addCategory("android.intent.category.DEFAULT");
                        broadcast2.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.STATUS", this.status.name());
                        broadcast2.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast2);
                    }
                }
            } else if ("com.mivorio.dev710560.app759813.Audio275631.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist2 = currentPlaylist;
                if (playlist2 != null) {
                    String playlistId = playlist2.id;
                    // Each of the four ids must name a string-array resource; getStringArray
                    // throws Resources.NotFoundException for any other id, including the default
                    // 0.
                    int filesResId = intent.getIntExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename2 = intent.getStringExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME");
                    // A missing filename gives null, and !"".equals(null) is true, so the flag
                    // alone decides; savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename2) && intent.getBooleanExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // If cancelled before expanding starts, the method returns at once and nothing
                    // is built.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist2.id);
                        expanded = null;
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources == null) {
                            expanded = null;
                        } else {
                            // The expander is kept in the field so that a CANCEL or onDestroy can
                            // stop it partway; the remaining metadata is copied over from the
                            // current playlist below.
                            this.expander = new Playlist.PlaylistExpander(playlist2.id, playlist2.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.description = playlist2.description;
                                playlistExpander.link = playlist2.link;
                                playlistExpander.author = playlist2.author;
                                playlistExpander.imageUrl = playlist2.imageUrl;
                                expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expanded = null;
                            }
                        }
                    }
                    // Runs after expanding has finished; a cancel that arrived during expand wins
                    // over a result that was built.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expanded != null) {
                                Intent broadcast3 = new Intent();
                                broadcast3.setAction("com.mivorio.dev710560.app759813.Audio275631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast3.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = expanded;
                                broadcast3.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                sendBroadcast(broadcast3);
                            }
                            // The save runs after the EXPANDED broadcast, so the status moves
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, filename2);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev710560.app759813.Audio275631.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev710560.app759813.Audio275631.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is fresh
     * enough; every other path returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile != null) {
            try {
                // now is read before loading, so time spent in load does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                Playlist.PlaylistLoader playlistLoader = this.playlistFile;
                playlistLoader.load(this, filename);
                if (!this.playlistFile.isCancelled()) {
                    if (!this.playlistFile.hasFailed()) {
                        // a positive maxAge marks older playlists as stale
                        long stale = now - this.playlistFile.timestamp;
                        // With maxAge 86400000 and a timestamp 2 hours old, stale is 7200000, so
                        // the result is FRESH; 30 hours old gives 108000000, so STALE. A timestamp
                        // later than now makes stale negative, which is also STALE, and a maxAge
                        // of 0 or less turns the check off.
                        if (maxAge <= 0 || (stale >= 0 && stale <= maxAge)) {
                            playlist = this.playlistFile.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex2) {
                ex2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // An empty filename is rejected here as well as a null one, so no loader is ever created
        // for an unnamed file.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field, which onDestroy will not cancel while the status is SAVING.
        this.playlistFile = new Playlist.PlaylistLoader(playlist);
        if (this.playlistFile != null) {
            try {
                Playlist.PlaylistLoader playlistLoader = this.playlistFile;
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev710560.app759813.Audio275631.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is set first so that broadcasts built afterwards carry the new status; commit
     * writes synchronously, so getStatus in another component sees the value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app759813.Audio275631.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * The current status name is always attached, while filename and playlist id are attached only
     * when non-null, so receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev710560.app759813.Audio275631.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }
}
