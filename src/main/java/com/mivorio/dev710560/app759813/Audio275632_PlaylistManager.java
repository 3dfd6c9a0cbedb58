package com.mivorio.dev710560.app759813;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each load, expand or save intent one at a time on the IntentService worker thread. The
 * status is written to SharedPreferences so other components can read it through the static checks
 * below, and results go out as broadcasts.
 */
public class Audio275632_PlaylistManager
                 extends IntentService {

    /**
     * Used both as the SharedPreferences file name and as the prefix of every action and broadcast
     * string. Changing it renames them all and leaves any stored status behind.
     */
    private static final String PreferencesTag = "com.mivorio.dev710560.app759813.Audio275632.PlaylistManager";

    /**
     * getStatus passes the stored value to valueOf, so only PlaylistStatus constant names may be
     * written under this key.
     */
    private static final String StatusPreferenceName = "STATUS";


    //region Intent receivers and senders
    public static final String Action = PreferencesTag + ".action";

    // intent to load a playlist from file
    public static final String ActionLoad = Action + ".LOAD";

    // intent to expand a just-loaded playlist
    public static final String ActionExpand = Action + ".EXPAND";

    // intent to save a currently loaded playlist
    public static final String ActionSave = Action + ".SAVE";

    // intent to cancel load, expand or save

    public static final String ActionCancel = Action + ".CANCEL";

    // Id of the playlist an expansion or error refers to
    public static final String ExtraPlaylistId = "com.mivorio.dev710560.app759813.PlaylistManager.extra.PLAYLIST_ID";

    // File name to load playlist from or save it to
    public static final String ExtraFileName = "com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME";

    // String array resource id of the track descriptions
    public static final String ExtraDescriptionsResId = "com.mivorio.dev710560.app759813.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // String array resource id of the track titles
    public static final String ExtraTitlesResId = "com.mivorio.dev710560.app759813.PlaylistManager.extra.TITLES_RES_ID";

    // String array resource id of the track files
    public static final String ExtraFilesResId = "com.mivorio.dev710560.app759813.PlaylistManager.extra.FILES_RES_ID";

    // String array resource id of the track types
    public static final String ExtraTrackTypesResId = "com.mivorio.dev710560.app759813.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // whether to save the playlist to the given file after expanding it
    public static final String ExtraSaveAfterExpanding = "com.mivorio.dev710560.app759813.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // maximum age of a saved playlist before it counts as stale
    public static final String ExtraMaxAgeInMilliSecs = "com.mivorio.dev710560.app759813.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // status of the manager when a broadcast is sent
    public static final String ExtraStatus = "com.mivorio.dev710560.app759813.PlaylistManager.extra.STATUS";


    private static final String Broadcast = PreferencesTag + ".broadcast";

    // broadcast when the playlist in memory is loaded
    public static final String ActionPlaylistLoaded = Broadcast + ".PLAYLIST_LOADED";
    /**
     * Sent whenever a load that was not cancelled yields no playlist: stale, not found, read
     * error, or a failed loader. ExtraStatus says which one.
     */
    public static final String ActionPlaylistLoadingCancelled = Broadcast + ".PLAYLIST_NOT_LOADED";

    // broadcast when the expansion needed for the playlist is done
    public static final String ActionPlaylistExpanded = Broadcast + ".PLAYLIST_EXPANDED";

    // broadcast when the playlist in memory is saved
    public static final String ActionPlaylistSaved = Broadcast + ".PLAYLIST_SAVED";

    // broadcast when an error occurred in loading, expanding or saving
    public static final String ActionError = Broadcast + ".ERROR";

    //endregion

    private volatile Playlist.PlaylistLoader fileTask;
    /**
     * These are volatile because onStartCommand runs on the main thread and cancels them while
     * onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * Nothing here ever clears this flag, so once set it stays set for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    // is the playlist currently loaded, expanded or saved
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * This is static, so the playlist outlives the service instance, which stops once its queue is
     * empty. Expanding depends on it still being set from an earlier load.
     */
    private static Playlist currentPlaylist;

    public Audio275632_PlaylistManager() {
        super("Audio275632_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the load was cancelled or failed, or the file is stale, missing or
     * unreadable. A cancelled or failed loader leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

        Playlist playlist;

        playlist = null;

        //region Load or reload the file
        fileTask = new Playlist.PlaylistLoader();

        if (fileTask != null ) {
            try {

                // The time is taken before the load, so the time spent reading does not count
                // toward the playlist's age.
                long nowMillis = System.currentTimeMillis();

                // load
                fileTask.load(this, fileName);

                // Cancelled or failed?
                if (fileTask.isCancelled() || fileTask.hasFailed()) {

                    playlist = null;

                } else {

                    // Example: with the default maximum of 86,400,000 ms (one day), a file stamped
                    // 90,000,000 ms ago is stale.
                    long ageMillis = nowMillis - fileTask.timestamp;

                    // A maximum of zero or less turns the age check off. A negative age, meaning a
                    // timestamp in the future, counts as stale.
                    if (maxAgeMillis > 0
                            && (ageMillis < 0 || ageMillis > maxAgeMillis)) {

                        setStatus(PlaylistStatus.STALE);

                        playlist = null;

                    } else {

                        playlist = fileTask.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                }

            } catch (FileNotFoundException e) {

                setStatus(PlaylistStatus.NOT_FOUND);

                playlist = null;

            } catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

                playlist = null;
            }
        }
        //endregion

        return playlist;
    }



    //region Playlist Loading and Expanding
    ////////////////////////////////////////////////////////////////////////////
    //
    // Loading and expanding
    //
    ////////////////////////////////////////////////////////////////////////////

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // get the preferences
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences(PreferencesTag, 0);

        // Returns UNKNOWN when no status was ever stored.
        if (preferences != null && preferences.contains(StatusPreferenceName)) {
            String statusName = preferences.getString(StatusPreferenceName, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * A null playlist, or a null or empty file name, skips the save and ends in ERROR_SAVING with
     * an error broadcast. So does an IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        // If the playlist is loaded, save it to file
        if (playlist != null && fileName != null && ! "".equals(fileName)) {

            setStatus(PlaylistStatus.SAVING);

            // start saving it
            fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask != null) {

                try {

                    fileTask.save(this, fileName);

                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(ActionPlaylistSaved);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(ExtraFileName, fileName);

                    // broadcast it
                    sendBroadcast(intent);

                    // Returning here skips the error path below.
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        // trouble
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus status) {

        // The field is set first because broadcastError reads it. commit writes synchronously, so
        // getStatus sees the new value as soon as this returns.
        this.status = status;

        // get the preferences
        SharedPreferences preferences =
                getSharedPreferences(PreferencesTag, 0);

        if (preferences != null) {
            // remember the new status
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(StatusPreferenceName, status.name());
                preferencesEditor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(ActionError);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the current status field, so callers must call setStatus before
        // broadcastError.
        intent.putExtra(ExtraStatus, status.name());
        if (fileName != null) {
            intent.putExtra(ExtraFileName, fileName);
        }

        if (playlistId != null) {
            intent.putExtra(ExtraPlaylistId, playlistId);
        }

        // broadcast it
        sendBroadcast(intent);
    }

    /**
     * These checks read the stored status rather than the field, so they work without a reference
     * to the running service. They return false when nothing has been stored.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {

        // check if in the middle of expanding
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = getStatus(contextWrapper);

        // check if in the middle of loading or expanding
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = getStatus(contextWrapper);

        // check if in the middle of saving or expanding
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    //endregion



    //region Service lifecycle functions
    ////////////////////////////////////////////////////////////////////////////
    //
    // Service lifecycle functions
    //
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // While saving, the loader is left alone, so a save in progress is not marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (fileTask != null) {
                if (fileTask.isPending() || fileTask.isRunning()) {
                    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expandTask != null) {
            if (expandTask.isPending() || expandTask.isRunning()) {
                expandTask.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Here is where intents are received, usually load, expand or save playlist
     * @param intent the intent holding the action and its extras
     */
    @Override
    protected void onHandleIntent(Intent intent) {

            // make sure we actually have an intent
            if (intent != null) {

                final String action = intent.getAction();

                //region Playlist Loading

                ////////////////////////////////////////////////////////////////////////////
                //
                // Playlist Loading
                //
                ////////////////////////////////////////////////////////////////////////////
                if (ActionLoad.equals(action)) {

                    // LOADING is stored first so isLoadingOrExpanding reports true for the whole
                    // load.
                    setStatus(PlaylistStatus.LOADING);

                    // file to load the playlist from
                    String defaultFileName = intent.getStringExtra(ExtraFileName);

                    // playlists older than this are treated as stale (default one day)
                    long maxPlaylistAgeInMilliSeconds = intent.getLongExtra(ExtraMaxAgeInMilliSecs, 24*60*60*1000);

                    // no file name given
                    if (defaultFileName == null || "".equals(defaultFileName)) {

                        setStatus(PlaylistStatus.ERROR_LOADING);

                        broadcastError(defaultFileName, null);

                    } else {

                        // load the file
                        Playlist playlist = loadPlaylist(defaultFileName, maxPlaylistAgeInMilliSeconds);

                        // Broadcast error and get out if cancelled
                        if (cancelled
                                || fileTask != null && fileTask.isCancelled()
                                || expandTask != null && expandTask.isCancelled()) {

                            // Cancellation is checked after the load, so a cancelled request
                            // reports CANCELLED_LOADING even if a playlist was read. A cancelled
                            // expander left from an earlier expand also counts here.
                            setStatus(PlaylistStatus.CANCELLED_LOADING);

                            broadcastError(defaultFileName, null);

                        } else {

                            // On success the status stays at FRESH, as set by loadPlaylist.
                            if (playlist != null) {
                                if (playlist != null) {

                                    Intent playlistLoadedIntent = new Intent();
                                    playlistLoadedIntent.setAction(ActionPlaylistLoaded);
                                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                    // keep the loaded playlist
                                    setCurrentPlaylist(playlist);

                                    playlistLoadedIntent.putExtra(ExtraFileName, defaultFileName);

                                    sendBroadcast(playlistLoadedIntent);
                                }

                            } else {

                                // let the world know we couldn't load the playlist
                                Intent playlistNotLoadedIntent = new Intent();
                                playlistNotLoadedIntent.setAction(ActionPlaylistLoadingCancelled);
                                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                playlistNotLoadedIntent.putExtra(ExtraStatus, status.name());
                                playlistNotLoadedIntent.putExtra(ExtraFileName, defaultFileName);

                                sendBroadcast(playlistNotLoadedIntent);
                            }
                        }
                    }

                } else if (ActionExpand.equals(action)) {

                    setStatus(PlaylistStatus.EXPANDING);

                    Playlist playlist = getCurrentPlaylist();

                    // have a playlist to expand
                    if (playlist != null ) {

                        // The id is kept now because the playlist reference may be set to null
                        // below, and error broadcasts still need it.
                        String playlistId = playlist.id;

                        // A missing extra gives 0, which is not a valid resource id, so
                        // getStringArray below throws. All four extras are required.
                        int filesResId = intent.getIntExtra(ExtraFilesResId, 0);
                        int titlesResId = intent.getIntExtra(ExtraTitlesResId, 0);
                        int descriptionsResId = intent.getIntExtra(ExtraDescriptionsResId, 0);
                        int trackTypesResId = intent.getIntExtra(ExtraTrackTypesResId, 0);
                        String fileName = intent.getStringExtra(ExtraFileName);

                        // An empty file name turns saving off. A null one does not, because
                        // "".equals(null) is false, so savePlaylist then fails with ERROR_SAVING.
                        boolean saveAfterExpanding = ! "".equals(fileName) && intent.getBooleanExtra(ExtraSaveAfterExpanding, false);

                        if (cancelled) {

                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                            broadcastError(null, playlist.id);

                            return;

                        } else if (playlist != null) {

                            Resources res = getResources();
                            if (res != null) {

                                // create a new playlist expander
                                expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                                // Start expanding it
                                if (expandTask != null) {

                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // The expander is built from the id and name only, so the
                                    // remaining metadata is copied over by hand.
                                    expandTask.description = playlist.description;
                                    expandTask.category = playlist.category;
                                    expandTask.author = playlist.author;
                                    expandTask.imageUrl = playlist.imageUrl;

                                    // Expanding runs synchronously on this worker thread. A null
                                    // result is reported as ERROR_EXPANDING below.
                                    playlist = expandTask.expand(files, titles, descriptions, trackTypes).build();

                                } else {
                                    playlist = null;
                                }

                            } else {
                                playlist = null;
                            }
                        }

                        // Broadcast error and get out if cancelled
                        if (expandTask != null && expandTask.isCancelled()) {

                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                            broadcastError(null, playlistId);

                        } else if (playlist == null) {

                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, playlistId);

                        } else {

                            // EXPANDED is stored before the optional save. savePlaylist then moves
                            // the status on to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);

                            if (playlist != null) {

                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(ActionPlaylistExpanded);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // keep the expanded playlist
                                setCurrentPlaylist(playlist);

                                playlistLoadedIntent.putExtra(ExtraPlaylistId, playlist.id);

                                sendBroadcast(playlistLoadedIntent);
                            }

                            if (saveAfterExpanding) {

                                savePlaylist(playlist, fileName);
                            }
                        }

                    } else {

                        // No playlist is in memory, so an expand needs a successful load earlier
                        // in this process.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, null);
                    }

                } else if (ActionSave.equals(action)) {

                    // The status is set before the playlist and file name are checked.
                    // savePlaylist sets SAVING again, or ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);

                    // get the current local playlist
                    Playlist playlist = getCurrentPlaylist();

                    // get the file name
                    String fileName = intent.getStringExtra(ExtraFileName);

                    savePlaylist(playlist, fileName);

                } else if (ActionCancel.equals(action)) {
                    // cancelling is handled in onStartCommand
                }
                //endregion

            }
    }

    /**
     * Cancels are handled here on the main thread because a cancel queued for onHandleIntent would
     * wait behind the very work it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ActionCancel.equals(action)) {

                cancelled = true;

                // cancel loading, expanding or saving
                if (fileTask != null) {
                    // The loader is cancelled by writing its state directly. The expander is
                    // cancelled through cancel().
                    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }

                // Stopping leads to onDestroy, which cancels any pending or running tasks again.
                stopSelf();
            }
        }

        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    //endregion


}
