package com.mivorio.dev710560.app759813;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio275622 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ItemClickListener {
    private static boolean enabled = true;

    /**
     * Static, so one helper is shared by every instance of this screen; it is read only by
     * isParentReachable, which passes it this activity and the "material" key.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Swatch color from onToolbarSwatchReady, used as the background of the music controls; it is
     * set only when a color other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitleText, kept even when the title view is missing. It is saved
     * as "StatusText", restored in onCreate, and compared with the no_track placeholder by the
     * service receiver before the title is blanked.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in playbackConnection. It stays null until the first
     * connection, keeps its value after a disconnect, and is nulled in onDestroy, so callers check
     * it before use.
     */
    private AudioService audioService;
    /**
     * Each receiver field is filled and registered in onStart only while null, and unregistered
     * and nulled in onStop, so a receiver is registered at most once between a start and the
     * following stop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the return value of bindService in onStart and again when the connection arrives;
     * onStop unbinds only while it is true, then clears it.
     */
    private boolean audioCacheBound;
    /**
     * Null until cacheConnection connects. The download and delete context actions fall back to
     * sending an intent to AudioCacheService while it is null; cancel and the position reset just
     * skip their cache step.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Running cache sync started by cacheConnection; onStop cancels it and clears the field, and
     * onPostExecute checks isCancelled, so a cancelled pass does not redraw the list.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root view of the track info dialog, created with dialog 2 in onCreateDialog. onPrepareDialog
     * fills its sections and onSaveInstanceState reads the offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description. It is restored from saved state, reset to 0
     * whenever a new info result is shown, and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text for the title section of the track info dialog. This and the following strings are
     * filled by fillTrackInfo or the info listeners, saved in onSaveInstanceState and restored in
     * onCreate, so the dialog can be rebuilt after recreation; an empty or null value hides its
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is pending. Non-null means dialog 3 is waiting for a result:
     * onSaveInstanceState stores it under "GettingTrackInfo", and in onCreate its presence can
     * make the playlist load with a maximum age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Lookup started by onPrepareDialog(3). Cancelling the progress dialog or destroying the
     * activity cancels it, and showTrackInfo drops the reference once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of a stream whose lookup last failed; isNewHtml returns false for it, so
     * onPrepareDialog(3) shows empty info at once instead of fetching again. Declared volatile, so
     * a write from any thread is visible to the next read on the UI thread. It survives recreation
     * under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays describe a playlist that Audio275622_PlaylistManager has to load
     * or expand. It selects the loading path in onCreate, the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are ready, by
     * onServiceConnected or refreshList, each clearing it after its check; onCreate resets it to
     * false.
     */
    private boolean pendingExpand;
    private boolean retainingInstance;
    /**
     * Set in onCreate and dereferenced without checks by several handlers, so the layout must
     * provide it. Its adapter is the PlaylistAdapter created by refreshList.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept so savePlaybackState can read the first fully visible row and refreshList can scroll
     * back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu, held only when needRefreshAction was true at menu
     * creation; null otherwise, in which case showRefreshAction just records a request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh progress request made while refreshMenuItem was null; onCreateOptionsMenu
     * honours it once the item exists. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh entry is kept in the options menu; it is set for expandable playlists
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. It is set before showDialog(2),
     * cleared by the dialog's OK button or cancel, and saved so the dialog content can be
     * restored.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown by the list. It starts null and can be replaced by the service's instance
     * in onServiceConnected or by the manager's in PlaylistManagerReceiver, so handlers check it
     * before use.
     */
    private Playlist playlist;
    private CacheStore cacheLoader;
    /**
     * Looked up again by each updateSeekBar call and nulled in onStop, so a bar from an earlier
     * layout is not kept across a stop.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTimeText, setTotalTimeText and setTrackTitleText. trackTitleView
     * is nulled in onStop and playTrackAt, which tells updateSeekBar to reload the title from the
     * service.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to SourceLabels.getLabel to build the fallback share text when an item yields no
     * description.
     */
    int sourceType = -1;
    /**
     * Kind of sound waiting for permission: 1 ringtone, 2 notification, 3 alarm, -1 for none; it
     * also serves as the permission request code. Together with pendingPosition, the playlist
     * index, it is cleared after each outcome.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the same toast instead
     * of creating another.
     */
    private Toast statusToast = null;
    /**
     * Tint for active controls and text; overwritten by applyToolbarColors, which also derives
     * iconColor for the inactive shuffle and repeat indicators.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop; serviceBinding
     * marks a bind request that has been issued. onStart binds only when neither is set, and
     * onStop unbinds if either is.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Fixed switches for the context actions. With these values the ringtone, notification and
     * alarm entries are never added and their groups do nothing, while both share entries are
     * offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareItemEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the next blink tick applies to the current time view; each tick then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the UI thread, so posted runnables run on that
     * thread after the current callback returns.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Runs each time the playback service connects: it takes the service instance, refreshes the
     * seek bar, restarts the blink when this playlist is paused, makes the activity and the
     * service share a playlist, and repaints the shuffle and repeat indicators from preferences.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service, and the rest of this method uses
            // audioService without a null check.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // Called before the playlists are reconciled below, so the seek bar is set up against
            // the playlist the activity held when the connection arrived.
            updateSeekBar();

            // A paused service on this playlist resumes the blinking current time that marks the
            // pause.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused
                    && isPlayingCurrentPlaylist()) {
                if (progressHider != null) {
                    progressHider.start();
                }
            }

            // If the service holds a non-empty playlist that is the same as this one, its instance
            // is adopted so both share one object; if the service has none or an empty one, this
            // playlist is handed over. A different non-empty playlist in the service is left as it
            // is.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {

                    // Adopt the service's copy when it holds the same playlist
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        // The same pair of resets follows every hand-over of a playlist to the
                        // service in this class.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the adopted instance so the rows show the
                        // service's current track and state.
                        PlaylistAdapter sameAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (sameAdapter != null) {
                            sameAdapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // The service receives the activity's playlist only when it has none of its
                    // own or an empty one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Deferred first-track start, taken here only when both the playlist and the
                // service are present.
                if (pendingExpand) {
                    playTrackAt(0);
                    pendingExpand = false;
                }
            }

            // Indicators are drawn from the saved preferences rather than from either playlist's
            // fields.
            Playlist.ShuffleMode mode = loadShuffleMode();
            updateShuffleIndicator(mode);
            Playlist.RepeatMode rmode = loadRepeatMode();
            updateRepeatIndicator(rmode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Runs when the cache service connects: it selects this screen's cache file and then starts a
     * CacheSyncTask over the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            audioCacheBound = true;
            // Selecting the file comes first because the sync task reads and writes entries
            // through the service right after.
            audioCacheService.switchCache("Audio275622_cache.dat");
            // Brings the cache entries in line with the playlist and the player once the cache
            // service is there; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio275622.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // The service reference itself is left in place; only the bound flag and cacheLoader
            // are cleared.
            audioCacheBound = false;
            cacheLoader = null;
        }
    };

    // Toggles the current time display on and off while playback is paused
    private BlinkController progressHider = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it: starting from false, the first
            // tick hides the time, the second shows it again, and so on until progressHider is
            // stopped.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the playback position once a second and mirrors it on the seek bar and
     * current time. It reposts itself only while the service reports playing, so it ends by itself
     * on pause or stop and is started again by updateSeekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 is the service's answer when it has no position; the text then falls back
                    // to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Background pass that brings the cache entries of the playlist's tracks in line with the
     * files on disk and with the player. It clears stale downloaded flags, starts queued downloads
     * when auto-download is on, turns PLAYING or STREAMING entries that are no longer current into
     * STOPPED, and writes the current track's live state. doInBackground returns whether any entry
     * changed, and onPostExecute redraws the list in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the pass reads the activity's fields from the
         * background thread.
         */
        Audio275622 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] paramsGroup) {
            boolean cacheChanged;

            // The playlist reference is read once, so a swap of activity.playlist during the pass
            // does not mix two lists.
            Playlist syncPlaylist = activity.playlist;
            if (syncPlaylist != null && activity.audioCacheService != null) {
                // Both cache preferences are read once per pass rather than per track.
                boolean autoCleanup = CachePreferences.isAutoCleanupEnabled();
                boolean autoQueue = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // realPlaylist tells whether the service plays this very playlist; when it
                    // does not, currentTrack is AudioItem.empty() and the playing-state branch
                    // below is skipped.
                    boolean realPlaylist = syncPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = realPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = syncPlaylist.size();
                    cacheChanged = false;

                    // isCancelled is checked on each step, so the cancel from onStop ends the pass
                    // early; the partial result is not drawn because onPostExecute also checks it.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = syncPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean currentlyPlaying = audioItem.isSameTrack(currentTrack);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Unmark cached entries unless auto-cleanup is on and the file still exists
                                if (cacheItem.downloaded && !(autoCleanup && activity.isCachedFilePresent(uri))) {
                                    // With auto-cleanup off the condition holds for every
                                    // downloaded entry, so each is unmarked whether or not its
                                    // file exists; with it on, only entries whose file is gone are
                                    // unmarked.
                                    activity.audioCacheService.putBoolean(uri, false);
                                    cacheChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are downloaded only when auto-download is on and
                                // the item is downloadable and not a live stream, with the same
                                // arguments the context menu uses for a download without autoplay.
                                if (autoQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!realPlaylist || !currentlyPlaying)) {
                                    activity.audioCacheService.putTyped(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // If the track is currently playing, we may need to update its status
                            if (realPlaylist && currentlyPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.putTyped(uri, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        activity.audioCacheService.putTyped(uri, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.putTyped(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flags are reconciled, by the same rule
                    // as above.
                    int trackCount = syncPlaylist.size();
                    cacheChanged = false;

                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = syncPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).downloaded
                                    && !(autoCleanup && activity.isCachedFilePresent(uri))) {
                                activity.audioCacheService.putBoolean(uri, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else {
                if (syncPlaylist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                // With no playlist or no cache service nothing is checked and nothing changes.
                cacheChanged = false;
            }
            return new Boolean(cacheChanged);
        }

        /**
         * Runs on the UI thread; the adapter is redrawn only when the pass changed an entry and
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share line for an item: the title followed by album, artist and year in
     * parentheses, joined by ", " and skipping empty parts, and for remote items a space and the
     * URI. An item with no title is described by its URI alone, and a null item by an empty
     * string. The result is placed into the listening_to string.
     */
    private String describeItem(AudioItem audioItem) {
        String trackTitle = "";
        String description;
        if (audioItem != null) {
            trackTitle = audioItem.title;
            // Without a title neither the details nor the remote URI are added.
            if (trackTitle == null || trackTitle.length() <= 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    trackTitle = audioItem.uri;
                } else {
                    trackTitle = "";
                }
                description = trackTitle;
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", no album, artist "Ann" and year "1999" give "Song (Ann,
                // 1999)"; with none of the three the title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasAlbum) {
                        trackTitle = trackTitle + album;
                        if (hasArtist) {
                            trackTitle = trackTitle + ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle = trackTitle + artist;
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle = trackTitle + year;
                    }
                    trackTitle = trackTitle + ")";
                }
                // Example: a remote item described so far as "Song (Ann)" becomes "Song (Ann)"
                // followed by a space and its URI.
                if (audioItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + audioItem.uri;
                }
                description = trackTitle;
            }
        } else {
            description = trackTitle;
        }
        // Both branches feed the same formatted string, so callers receive the listening_to text
        // even for a null item.
        return getString(com.mivorio.dev710560.app759813.R.string.listening_to, description);
    }

    /**
     * Fills the track info fields for a stream. When a result other than TrackInfo2.empty(),
     * compared by reference, is given, the song title is added under the item title and a status
     * block lists online state, listeners, peak, maximum and bitrate; otherwise only the item
     * title is used. Artist, album and year are cleared in both cases and the description comes
     * from the item, so onPrepareDialog hides the empty sections.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Tune" give "Radio", a blank line, then
            // "Tune", using the platform line separator.
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // online gives the stream status line. Each figure goes on its own line, and the
            // bitrate line has no trailing separator.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.online
                            ? getString(com.mivorio.dev710560.app759813.R.string.metadata_status_online)
                            : getString(com.mivorio.dev710560.app759813.R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(com.mivorio.dev710560.app759813.R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(com.mivorio.dev710560.app759813.R.string.metadata_peak_listeners,
                            info.peakListeners)).append(lineSeparator)
                    .append(getString(com.mivorio.dev710560.app759813.R.string.metadata_max_listeners,
                            info.maxListeners)).append(lineSeparator)
                    .append(getString(com.mivorio.dev710560.app759813.R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            // An empty status string makes onPrepareDialog hide the stream section.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Receives a lookup result. The pending task and item are dropped at once, and the dialog swap
     * is posted to the handler: the progress dialog is removed, the fields are filled, and the
     * info dialog is shown scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog dismisses the progress dialog and drops it from the managed
                    // dialogs, so it is not restored if the activity is recreated.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    // Reset before showDialog because onPrepareDialog posts a scroll to this
                    // offset.
                    trackInfoScrollY = 0;
                    // onPrepareDialog fills the view only while this flag is true, so it is set
                    // before showDialog.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the pending lookup: the task and its item are dropped, so onSaveInstanceState no
     * longer records one.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Resets the saved description scroll, so the next info dialog opens at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // An invalid position or a missing playlist leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Group 6 opens the track info lookup through dialog 3.
                contextMenu.add(6, position, 0, com.mivorio.dev710560.app759813.R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(com.mivorio.dev710560.app759813.R.string.audio_context_menu_title);
            }

            // A ringtone also needs a telephony radio; hasTelephony reports false when the phone
            // type is NONE.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, com.mivorio.dev710560.app759813.R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(2, position, 0, com.mivorio.dev710560.app759813.R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(3, position, 0, com.mivorio.dev710560.app759813.R.string.audio_context_menu_alarm_sound);
            }

            if (shareItemEnabled) {
                contextMenu.add(4, position, 0, com.mivorio.dev710560.app759813.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev710560.app759813.R.string.Audio275622_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev710560.app759813.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the system "modify system settings" screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    checkPermissionThenSet(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the activity's playlist to the service and asks it to start at the
            // playlist's current index, or 0 without a playlist, with player type 0.
            if (id == com.mivorio.dev710560.app759813.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playbackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    playbackIntent.putExtra("com.mivorio.dev710560.app759813.extra.TRACK_INDEX", position);
                    playbackIntent.putExtra("com.mivorio.dev710560.app759813.extra.PLAYER_TYPE", 0);
                    startService(playbackIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.mivorio.dev710560.app759813.R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == com.mivorio.dev710560.app759813.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == com.mivorio.dev710560.app759813.R.id.prev) {
                // isPlayingCurrentPlaylist tells only that the service holds this playlist, not
                // that audio is playing, so a paused service also receives the previous action.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // Without the service on this playlist the local cursor moves and the list is
                    // redrawn so the highlighted row follows.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev710560.app759813.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.mivorio.dev710560.app759813.R.id.next) {
                // Same split as previous: the service's next action, or a MANUAL advance of the
                // local cursor.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev710560.app759813.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.mivorio.dev710560.app759813.R.id.indicator_shuffle) {
                // The toggle reads the saved mode rather than the playlist's field, so it flips
                // between SEQUENTIAL and SHUFFLE even before a playlist exists.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev710560.app759813.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev710560.app759813.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.mivorio.dev710560.app759813.R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step saved and
                // announced by a toast.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev710560.app759813.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev710560.app759813.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev710560.app759813.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position;
        boolean result = false;
        position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 need the write-settings permission first: with it
                // checkPermissionThenSet goes on to the storage permission, without it
                // requestWriteSettingsPermission stores the request and onActivityResult resumes
                // it.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    result = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    result = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    result = true;
                    break;
                case 4:
                    // Share: the item is described by describeItem, with the source label as
                    // fallback, and sent as plain text with ACTION_SEND. A missing item or
                    // playlist gives a toast instead and nothing is sent.
                    if (shareItemEnabled) {
                        String shareString = "";
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                shareString = describeItem(audioItem);
                                if (shareString.length() == 0) {
                                    shareString = getString(com.mivorio.dev710560.app759813.R.string.listening_to,
                                            SourceLabels.getLabel(this, sourceType));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                            } else {
                                Toast.makeText(this, com.mivorio.dev710560.app759813.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.mivorio.dev710560.app759813.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    result = true;
                    break;
                case 6:
                    // The item must be stored before showDialog(3), because onPrepareDialog(3)
                    // reads trackInfoItem to start the lookup.
                    if (playlist != null) {
                        AudioItem itemToPlay = playlist.getItem(position);
                        if (itemToPlay != null) {
                            itemToPlay.type.isLiveStream();
                            trackInfoItem = itemToPlay;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;
                // Download and play: live streams and items that are not downloadable are skipped.
                // With the cache service bound it is called directly; otherwise a DOWNLOAD intent
                // with AUTOPLAY true is sent, and AudioCacheServiceReceiver plays the track when
                // the resulting broadcast carries that flag.
                case 11:
                    if (playlist != null) {
                        AudioItem itemToPlay = playlist.getItem(position);
                        if (itemToPlay != null && itemToPlay.isDownloadable()) {
                            if (!itemToPlay.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(itemToPlay.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev710560.app759813.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI", itemToPlay.uri);
                                    intent.putExtra("com.mivorio.dev710560.app759813.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    result = true;
                    break;
                // Download only: the same path with autoplay off in both the direct call and the
                // intent.
                case 12:
                    if (playlist != null) {
                        AudioItem itemToPlay = playlist.getItem(position);
                        if (itemToPlay != null && itemToPlay.isDownloadable()) {
                            if (!itemToPlay.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(itemToPlay.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev710560.app759813.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI", itemToPlay.uri);
                                    intent.putExtra("com.mivorio.dev710560.app759813.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                case 13:
                    // Cancelling has no intent fallback; it happens only while the cache service
                    // is bound.
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem itemToPlay = playlist.getItem(position);
                            if (itemToPlay != null) {
                                audioCacheService.cancelDownload(itemToPlay.uri);
                            }
                        }
                    }
                    result = true;
                    break;
                // Groups 14 and 15 both start the chosen track.
                case 14:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                case 16:
                    // Pause reaches the service only when the chosen row is the current track of
                    // the service's playlist; any other row does nothing.
                    if (audioService != null && playlist != null) {
                        boolean clickedCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (clickedCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    result = true;
                    break;
                case 17:
                    // Stop follows the same rule as pause.
                    if (audioService != null && playlist != null) {
                        boolean clickedCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (clickedCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    result = true;
                    break;
                case 18:
                    // Resets a track's saved position to 0 in the cache store, and rewinds the
                    // player too when the row is the service's current track. The list is redrawn
                    // only if something was written.
                    boolean updated = false;
                    if (audioService != null && playlist != null) {
                        boolean clickedCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        boolean deleted;

                        // If we're playing this item, rewind it before resetting its saved position
                        if (clickedCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                // getUrl(position) is the key under which the cache service keeps
                                // the track's saved position.
                                audioCacheService.putInt(playlist.getUrl(position), 0);
                            }
                            deleted = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUrl(position), 0);
                            deleted = true;
                        } else {
                            deleted = false;
                        }
                        updated = deleted;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    result = true;
                    break;
                case 19:
                    // Deletes the cached file, through the bound service or, when unbound, a
                    // DELETE intent carrying the URI.
                    if (playlist != null) {
                        AudioItem itemToPlay = playlist.getItem(position);
                        if (itemToPlay != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(itemToPlay.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app759813.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI", itemToPlay.uri);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(com.mivorio.dev710560.app759813.R.string.Audio275622_activity_title);
        ViewStub controls = findViewById(com.mivorio.dev710560.app759813.R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(com.mivorio.dev710560.app759813.R.layout.music_controls);
            // -1 equals View.NO_ID, so inflation leaves the id of the layout's root view as the
            // layout defines it.
            controls.setInflatedId(-1);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility.
        if (playButton == null) {
            playButton = findViewById(com.mivorio.dev710560.app759813.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(com.mivorio.dev710560.app759813.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(com.mivorio.dev710560.app759813.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(com.mivorio.dev710560.app759813.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(com.mivorio.dev710560.app759813.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(com.mivorio.dev710560.app759813.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list is expected in the layout; it is used without null checks from here on.
        recyclerView = findViewById(com.mivorio.dev710560.app759813.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore state if previous instance exists
        boolean needPlaylistRefresh = false;
        // Keys match those written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup or an open info dialog both make the playlist load below with a
            // maximum age of 0 instead of one day.
            needPlaylistRefresh = trackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored text is shown at once; setTrackTitleText stores it in statusText
                // again.
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingExpand = false;

        // Skipped while the manager is already loading or expanding, so a recreated activity does
        // not start a second request.
        if (!Audio275622_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is worked out from the track types and files arrays each time this
            // branch runs, overriding any restored value.
            playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev710560.app759813.R.array.Audio275622_track_types, com.mivorio.dev710560.app759813.R.array.Audio275622_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Saved playlists are reused for up to one day
                if (!showingTrackInfo && !needPlaylistRefresh) {
                    loadPlaylist(86400000L);
                } else {
                    loadPlaylist(0);
                }
            } else {
                // A playlist that needs no expansion is built in place from the four resource
                // arrays, with the saved shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio275622/playlist_759813_710560_275622";
                Playlist.PlaylistExpander tracks = expander.withResources(this, com.mivorio.dev710560.app759813.R.array.Audio275622_track_files, com.mivorio.dev710560.app759813.R.array.Audio275622_track_titles,
                        com.mivorio.dev710560.app759813.R.array.Audio275622_track_descriptions, com.mivorio.dev710560.app759813.R.array.Audio275622_track_types);
                tracks.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                tracks.shuffleMode = loadShuffleMode();
                tracks.repeatMode = loadRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // With the manager busy, a fresh start computes expandability itself and a restored
            // one keeps its saved values; while the manager is expanding, refresh progress is
            // requested.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev710560.app759813.R.array.Audio275622_track_types, com.mivorio.dev710560.app759813.R.array.Audio275622_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio275622_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(this, (LinearLayout) findViewById(com.mivorio.dev710560.app759813.R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev710560.app759813.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        // OK and cancel both clear the flag, so onSaveInstanceState records the
                        // dialog as closed.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // Progress dialog shown while the track info is fetched
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.mivorio.dev710560.app759813.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and forgets its item, so
                // onSaveInstanceState no longer records one; with no task running it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev710560.app759813.R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(com.mivorio.dev710560.app759813.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.mivorio.dev710560.app759813.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev710560.app759813.R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.mivorio.dev710560.app759813.R.id.refresh);
            // A refresh progress requested before this menu existed is shown now that the item is
            // known.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Without the refresh entry the field is cleared, so showRefreshAction falls back to
            // recording a request.
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev710560.app759813.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();

        // goto_current_track shows the no_current_track toast and nothing else.
        if (id == com.mivorio.dev710560.app759813.R.id.goto_current_track) {

            Toast.makeText(this, com.mivorio.dev710560.app759813.R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;

        } else if (id == com.mivorio.dev710560.app759813.R.id.refresh) {

            // The scroll position is saved first so refreshList can scroll back to it once the
            // expanded playlist arrives.
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            result = true;

        } else if (id == com.mivorio.dev710560.app759813.R.id.share) {

            String shareString = "";
            // Share prefers the service's now-playing text, except when it is the no_track
            // placeholder; a remote current item adds a space and its URI.
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(com.mivorio.dev710560.app759813.R.string.no_track))) {
                    shareString = getString(com.mivorio.dev710560.app759813.R.string.listening_to, trackTitle);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isRemote()) {
                    if (shareString.length() > 0) {
                        shareString += " ";
                    }
                    shareString += item2.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareString = describeItem(playlist.getCurrentItem());
            }
            if (shareString.length() == 0) {
                shareString = getString(com.mivorio.dev710560.app759813.R.string.listening_to, SourceLabels.getLabel(this, sourceType));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareString);
            startActivity(intent);
            result = true;

        } else if (id == com.mivorio.dev710560.app759813.R.id.shuffle_mode_off) {

            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

        } else if (id == com.mivorio.dev710560.app759813.R.id.shuffle_mode_on) {

            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

        } else if (id == com.mivorio.dev710560.app759813.R.id.repeat_mode_all) {

            // Repeat entries act only when a playlist exists, while the shuffle entries act
            // without one.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }

        } else if (id == com.mivorio.dev710560.app759813.R.id.repeat_mode_off) {

            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }

        } else if (id == com.mivorio.dev710560.app759813.R.id.repeat_mode_single) {

            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }

        } else if (id == com.mivorio.dev710560.app759813.R.id.stop) {

            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            result = true;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // If we're showing track info, restore the state to display the info
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                TextView titleTextView = trackInfoView.findViewById(com.mivorio.dev710560.app759813.R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(com.mivorio.dev710560.app759813.R.string.track_has_no_title));
                    }
                }

                // Each section has a heading, a divider line and a text view; the three are shown
                // or hidden together.
                View artistHeading = trackInfoView.findViewById(com.mivorio.dev710560.app759813.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.mivorio.dev710560.app759813.R.id.artist_line);
                textView = trackInfoView.findViewById(com.mivorio.dev710560.app759813.R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(com.mivorio.dev710560.app759813.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.mivorio.dev710560.app759813.R.id.album_line);
                textView = trackInfoView.findViewById(com.mivorio.dev710560.app759813.R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(com.mivorio.dev710560.app759813.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.mivorio.dev710560.app759813.R.id.year_line);
                textView = trackInfoView.findViewById(com.mivorio.dev710560.app759813.R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev710560.app759813.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev710560.app759813.R.id.shoutcast_line);
                textView = trackInfoView.findViewById(com.mivorio.dev710560.app759813.R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev710560.app759813.R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(com.mivorio.dev710560.app759813.R.id.description_line);
                textView = trackInfoView.findViewById(com.mivorio.dev710560.app759813.R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved offset is applied only when a description exists, and the
                        // scroll is posted so it runs after this call, once the new text is set.
                        final ScrollView scrollView = trackInfoView.findViewById(com.mivorio.dev710560.app759813.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams go to CacheTask, assets to AssetInfoTask through a file descriptor, and
            // other items to FileInfoTask with their URI; each records itself in trackInfoTask so
            // cancelling the dialog can stop it.
            final AudioItem item = trackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Example: when a stream's lookup failed before, lastBadHtml holds its URI,
                    // isNewHtml returns false, and the dialog shows the title with no stream
                    // section.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        // Audio275622_StreamInfoListener passes the result to showTrackInfo, which ends the
                        // pending lookup, and remembers a failing address in lastBadHtml so it is
                        // not fetched again.
                        CacheTask cacheTask = new CacheTask(new Audio275622_StreamInfoListener(this, item));
                        trackInfoTask = cacheTask;
                        cacheTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = item;
                    // Audio275622_TrackInfoListener runs on the UI thread. It rewrites every field the info
                    // dialog reads, so nothing from an earlier track survives, and shows dialog 2.
                    Audio275622_TrackInfoListener fileInfoListener = new Audio275622_TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null
                            // or empty folder leaves the URI as the asset path.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failed open ends the pending lookup, so nothing is saved as still
                            // in progress.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                // Shows the item's own title and description only.
                                handler.post(new Audio275622_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(fileInfoListener);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    // With no item there is nothing to look up. The progress dialog is removed,
                    // and the failure shown as a toast, through the handler rather than inside
                    // its own prepare call.
                    handler.post(new Audio275622_TrackInfoErrorToast(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(com.mivorio.dev710560.app759813.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                MenuItem modeItem = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? com.mivorio.dev710560.app759813.R.id.shuffle_mode_off :
                        com.mivorio.dev710560.app759813.R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(com.mivorio.dev710560.app759813.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                // Any mode outside the three known ones falls back to the off entry.
                int id = com.mivorio.dev710560.app759813.R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = com.mivorio.dev710560.app759813.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = com.mivorio.dev710560.app759813.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = com.mivorio.dev710560.app759813.R.id.repeat_mode_all;
                        break;
                    default:
                        id = com.mivorio.dev710560.app759813.R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = repeatMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio275622_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.mivorio.dev710560.app759813.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding prevents a second bind request while the first connection is still
        // pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent serviceIntent = new Intent("com.mivorio.dev710560.app759813.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev710560.app759813.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside the player; its connection selects this screen's
        // cache file.
        if (!audioCacheBound) {
            // audioCacheBound takes bindService's result, so onStop unbinds even if the connection
            // has not arrived yet.
            audioCacheBound = bindService(new Intent("com.mivorio.dev710560.app759813.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts, handled by AudioServiceReceiver only while the service holds
            // this playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759813.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app759813.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app759813.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app759813.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app759813.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759813.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app759813.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759813.Audio275622.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app759813.Audio275622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app759813.Audio275622.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app759813.Audio275622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app759813.Audio275622.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            // Cache results that can start playback through AudioCacheServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759813.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev710560.app759813.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter);
        }

        // While audioService is still null this only disables the bar; onServiceConnected calls it
        // again once the service arrives.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A save or expansion already running in the manager is left to finish instead of starting
        // another save.
        if (playlistExpandable && !Audio275622_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (progressHider != null) {
            progressHider.stop();
        }

        // Only an established or pending binding is undone, since unbindService throws
        // IllegalArgumentException for a connection that is not bound.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Nulling trackTitleView makes the next updateSeekBar reload the title from the service.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh progress and clears any deferred request.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = findViewById(com.mivorio.dev710560.app759813.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev710560.app759813.R.layout.audio_main);
    }

    private void applyToolbarColors(int bodyTextColor) {
        // -1 means no color was supplied: take it from the toolbar theme
        if (bodyTextColor == -1) {
            int baseToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (baseToolbarTheme != 0) {
                int color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, baseToolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = bodyTextColor;
        }

        // iconColor stays equal to the accent when the toolbar theme attribute does not resolve.
        iconColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView playButton = findViewById(com.mivorio.dev710560.app759813.R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(com.mivorio.dev710560.app759813.R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = findViewById(com.mivorio.dev710560.app759813.R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }
        TextView timeCurrent = findViewById(com.mivorio.dev710560.app759813.R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView toolbarButton = findViewById(com.mivorio.dev710560.app759813.R.id.prev);
        if (toolbarButton != null) {
            toolbarButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        toolbarButton = findViewById(com.mivorio.dev710560.app759813.R.id.next);
        if (toolbarButton != null) {
            toolbarButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        toolbarButton = findViewById(com.mivorio.dev710560.app759813.R.id.indicator_shuffle);
        if (toolbarButton != null) {
            toolbarButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        toolbarButton = findViewById(com.mivorio.dev710560.app759813.R.id.indicator_repeat);
        if (toolbarButton != null) {
            toolbarButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(com.mivorio.dev710560.app759813.R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Below API 23 no extra permission is needed; from API 23 Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            // In Android M, we have to request setting system settings
            if (!Settings.System.canWrite(this)) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted before handing the
     * item to setRingtoneFromItem. If it is missing, either a rationale dialog or the system
     * request follows, with the sound kind as request code, and onRequestPermissionsResult
     * finishes the job using pendingPosition.
     */
    private void checkPermissionThenSet(int type, final int position) {
        pendingType = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(com.mivorio.dev710560.app759813.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored sound kind, which
                                        // onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio275622.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already held: 1 ringtone, 2 notification and 3 alarm are set at once and
            // the pending request is cleared.
            switch (type) {
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Starts a fresh expansion: a playlist built from an expander carrying only the path, modes
     * and class name is placed in the manager's static slot, then an EXPAND intent passes the four
     * resource arrays and the file name, with saving after expansion. Completion arrives as
     * PLAYLIST_EXPANDED, and refresh progress is shown meanwhile.
     */
    private void expandPlaylist() {
        final Intent playlistIntent = new Intent(
                "com.mivorio.dev710560.app759813.Audio275622.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio275622_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio275622/playlist_759813_710560_275622";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        // The playlist travels through the manager's static field, not through the intent.
        Audio275622_PlaylistManager.setCurrentPlaylist(expander.build());

        playlistIntent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev710560.app759813.R.array.Audio275622_track_files);
        playlistIntent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev710560.app759813.R.array.Audio275622_track_titles);
        playlistIntent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev710560.app759813.R.array.Audio275622_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev710560.app759813.R.array.Audio275622_track_types);
        playlistIntent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", "Audio275622_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        showRefreshAction();
    }

    /**
     * Reports telephony unless the phone type is NONE; a missing TelephonyManager counts as
     * telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * getText(uri) gives the cached file's path, and the file's presence on disk decides. It is
     * called from the CacheSyncTask background thread.
     */
    private boolean isCachedFilePresent(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getText(uri)).exists();
    }

    /**
     * True for a non-null URI other than the last failed one; null gives false.
     */
    private boolean isNewHtml(String uri) {
        boolean result = false;
        if (uri != null) {
            if (!uri.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * True when the service holds the same playlist as the activity, whether or not it is
     * currently playing; false while either is null.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age; the outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent playlistIntent = new Intent("com.mivorio.dev710560.app759813.Audio275622.PlaylistManager.action.LOAD", null, this, Audio275622_PlaylistManager.class);

        playlistIntent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", "Audio275622_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(playlistIntent);

    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible
    private void mergeServicePlaylist(Playlist loadedPlaylist) {
        // Both receivers call this after assigning the loaded list to playlist, so the matches
        // check compares the service's list with the loaded one.
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // A service list that already matches is handed over with only the player state
                // copied.
                if (!audioServicePlaylist.matches(playlist)) {
                    // A service holding some other playlist is left alone and nothing is handed
                    // over.
                    if (!audioServicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Example: the service's list points at index 4 but its item there differs
                    // from the service's current item; that item is looked up in the loaded list,
                    // first as an item and then by URI, and the index 2 found there becomes the
                    // loaded list's current index.
                    int position = audioServicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = loadedPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An index that was not found, -1, or is out of range leaves the loaded list's
                    // own index.
                    if (loadedPlaylist.isValidIndex(position)) {
                        loadedPlaylist.setCurrentIndex(position);
                    }
                }
                // The service's playback state is copied so the rows draw the right state.
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            // A service with no playlist receives the loaded one directly.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reads REPEAT_MODE from the shared AudioActivity preferences, defaulting to OFF. The
     * playlist, the service and OFF are consulted only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app759813.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same pattern for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app759813.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Moves the playlist cursor to position, then, if the service is known and the adapter has an
     * item there, hands the playlist to the service and starts playback at that index. Without a
     * service only the cursor moves.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The adapter must be set; the item it returns for position decides whether playback
        // starts.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent playbackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playbackIntent.putExtra("com.mivorio.dev710560.app759813.extra.TRACK_INDEX", position);
                startService(playbackIntent);
                // Nulling the title view makes the next updateSeekBar reload the title from the
                // service.
                trackTitleView = null;
                // When the connection has not arrived yet, the play intent also serves as the bind
                // intent; otherwise the seek bar is updated at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Stores the request and asks the user to open the system write-settings screen for this
     * package; the answer returns through onActivityResult with code 50, and a refusal or cancel
     * clears the request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        showConfirmDialog(getString(com.mivorio.dev710560.app759813.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app759813"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Stores, in this activity's own preferences, the first fully visible row, 0 when none is
     * fully visible, and with a playlist its player state and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows the current playlist: the adapter is created on the first call and repointed on later
     * ones, the saved list position is restored, and a deferred first-track start is taken if the
     * service is idle.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev710560.app759813.R.layout.audio_list_row_audio275622));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore previous list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingExpand && playlist != null && audioService != null) {
                boolean serviceAtThis = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a stopped service, or one paused on another playlist, starts track 0; a
                // service paused on this playlist keeps its place.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceAtThis)) {
                    playTrackAt(0);
                }
                pendingExpand = false;
            }
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent, because
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent playlistIntent = new Intent("com.mivorio.dev710560.app759813.Audio275622.PlaylistManager.action.SAVE", null, this, Audio275622_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", "Audio275622_playlist.json");
        Audio275622_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(com.mivorio.dev710560.app759813.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Applies a repeat mode everywhere it is kept: service, local playlist, indicator and the
     * REPEAT_MODE preference; a non-empty toastText is also shown.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app759813.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets an item as ringtone, notification or alarm through SetRingtoneService, passing the
     * item, the playlist folder and the RingtoneManager type. Each failed check shows its own
     * toast: no external storage, no playlist, an invalid index, a live stream, or a ringtone on a
     * device without telephony.
     */
    private void setRingtoneFromItem(int playlistItemIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(playlistItemIndex) ? playlist.getItem(playlistItemIndex) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // pass this check on any device.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev710560.app759813.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev710560.app759813.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev710560.app759813.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    com.mivorio.dev710560.app759813.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(com.mivorio.dev710560.app759813.R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            com.mivorio.dev710560.app759813.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev710560.app759813.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(com.mivorio.dev710560.app759813.R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * PLAYLIST_MODE preference. SHUFFLE reshuffles the local list on each call.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameList = false;

                if (playlist != null) {
                    sameList = audioServicePlaylist.hasSameOrder(playlist);
                }
                // The service's list is shuffled only when its order differs from the local one,
                // so a service list that already has the local order keeps it.
                if (!sameList) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app759813.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(com.mivorio.dev710560.app759813.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so it is saved and restored.
     */
    private void setTrackTitleText(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = findViewById(com.mivorio.dev710560.app759813.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button value; dismissing the
     * dialog without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Expands the refresh action view if the menu item exists, otherwise records the request for
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Empty or null text is ignored.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(toastText);
                statusToast.show();
            }
        }
    }

    /**
     * Shows pause instead of play only when the caller reports an active player and the service
     * holds this playlist; any other case shows play.
     */
    private void updatePlayPauseButtons(boolean controlling) {
        boolean activeService = controlling && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(com.mivorio.dev710560.app759813.R.id.play);
        }
        if (playButton != null) {
            if (activeService) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(com.mivorio.dev710560.app759813.R.id.pause);
        }
        if (pauseButton != null) {
            if (activeService) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF shows the repeat icon in iconColor; ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the repeat icon, both tinted with accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = findViewById(com.mivorio.dev710560.app759813.R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(com.mivorio.dev710560.app759813.R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(com.mivorio.dev710560.app759813.R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(com.mivorio.dev710560.app759813.R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(com.mivorio.dev710560.app759813.R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Syncs the player bar with the service. The bar is enabled only while the service holds this
     * playlist; with a track loaded its max is the duration, progress and both times come from the
     * service, and the one-second updater is started when playing. A user drag seeks the service
     * and updates the time text.
     */
    private void updateSeekBar() {
        seekBar = findViewById(com.mivorio.dev710560.app759813.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is reloaded only when the view reference was dropped, by onStop or
                    // playTrackAt, so a title set by a broadcast is not overwritten on every
                    // update.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play or pause is chosen from the service's isPlaying.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and tints it with iconColor; SHUFFLE only retints the
     * current icon with accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(com.mivorio.dev710560.app759813.R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(com.mivorio.dev710560.app759813.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(com.mivorio.dev710560.app759813.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A track downloaded (or found in the cache) with autoplay is played, if it is in this
     * screen's playlist; AudioService plays the downloaded copy.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 when there is no playlist or the URI is not in it, so broadcasts for tracks
            // outside this playlist start nothing.
            int position = playlist != null ? playlist.indexOf(intent.getStringExtra("com.mivorio.dev710560.app759813.extra.FROM_URI")) : -1;
            if (intent.getBooleanExtra("com.mivorio.dev710560.app759813.extra.AUTOPLAY", false) && position >= 0) {
                playTrackAt(position);
            }
        }
    }

    /**
     * Mirrors playback broadcasts on the controls, but only while the service holds this playlist.
     * State changes update title, buttons, blink and times and redraw the list; position changes
     * move the bar; text changes set the title; errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev710560.app759813.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev710560.app759813.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app759813.extra.PLAYER_TYPE", 0);

                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing stops the blink, shows the title and the pause button, and
                        // resets the time to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (progressHider != null) {
                                if (currentTimeView != null) {
                                    progressHider.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets bar and time, shows play, stops the blink and blanks the
                        // title unless it is the no_track placeholder.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(com.mivorio.dev710560.app759813.R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (progressHider != null) {
                                if (currentTimeView != null) {
                                    progressHider.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // Clear the track title unless it is the "no track" placeholder
                            if (statusText != null) {
                                if (!statusText.equals(getString(com.mivorio.dev710560.app759813.R.string.no_track))) {
                                    setTrackTitleText("");
                                }
                            }
                            break;
                        // Playing restarts the seek bar and its one-second updater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (progressHider != null) {
                                if (currentTimeView != null) {
                                    progressHider.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused shows play and starts the blinking current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressHider != null) {
                                progressHider.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // The rows are redrawn after every state change so the playing row reflects
                    // the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app759813.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev710560.app759813.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev710560.app759813.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String messageText = intent.getStringExtra("com.mivorio.dev710560.app759813.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no_track placeholder.
                    if (messageText == null || messageText.length() == 0) {
                        messageText = getString(com.mivorio.dev710560.app759813.R.string.no_track);
                    } else if (audioService != null) {
                        // While stopped, blank the title unless it is the "no track" placeholder
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(com.mivorio.dev710560.app759813.R.string.no_track))) {
                                    messageText = "";
                                }
                            }
                        }
                    }
                    setTrackTitleText(messageText);
                } else if (!"com.mivorio.dev710560.app759813.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev710560.app759813.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app759813.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }

        }
    }

    /**
     * Handles the manager's results. A loaded or expanded playlist replaces the local one with the
     * saved modes, is merged with the service's, shown, and reflected in both indicators; a failed
     * load triggers an expansion; an expansion, successful or failed, hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistStatus status;
            if ("com.mivorio.dev710560.app759813.Audio275622.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean atThis = true;

                // atThis is computed before playlist is replaced: it is false without a service or
                // when the service holds a different list, and true when the service has no list
                // or the same one as before.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    atThis = false;
                }
                Playlist.RepeatMode rmode = loadRepeatMode();
                Playlist.ShuffleMode mode = loadShuffleMode();
                // The loaded list is read from the manager's static slot, not from the broadcast.
                Playlist loadedPlaylist = Audio275622_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = rmode;
                    playlist.shuffleMode = mode;
                    mergeServicePlaylist(playlist);

                    refreshList();

                    ImageButton button = findViewById(com.mivorio.dev710560.app759813.R.id.indicator_shuffle);
                    if (button != null) {
                        mode = loadShuffleMode();
                        switch (mode) {
                            case SEQUENTIAL:
                                button.setImageDrawable(getResources().getDrawable(com.mivorio.dev710560.app759813.R.drawable.ic_shuffle_black_24dp));
                                button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                                break;
                            case SHUFFLE:
                                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                                break;
                            default:
                                button.setImageDrawable(getResources().getDrawable(com.mivorio.dev710560.app759813.R.drawable.ic_shuffle_black_24dp));
                                button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                                break;
                        }
                    }

                    ImageView repeatIndicator = findViewById(com.mivorio.dev710560.app759813.R.id.indicator_repeat);
                    if (repeatIndicator != null) {
                        rmode = loadRepeatMode();
                        switch (rmode) {
                            case OFF:
                                repeatIndicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev710560.app759813.R.drawable.ic_repeat_black_24dp));
                                repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                                break;
                            case ONE_TRACK:
                                repeatIndicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev710560.app759813.R.drawable.ic_repeat_one_black_24dp));
                                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                                break;
                            case ALL_TRACKS:
                                repeatIndicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev710560.app759813.R.drawable.ic_repeat_black_24dp));
                                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(Audio275622.this, R.attr.colorPrimary));
                                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                                break;
                            default:
                                repeatIndicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev710560.app759813.R.drawable.ic_repeat_black_24dp));
                                repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                                break;
                        }
                    }

                    // The loaded list is written back through the manager, then the seek bar and
                    // blink are brought up to date for it.
                    savePlaylist();
                    if (atThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (progressHider != null) {
                                progressHider.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app759813.Audio275622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by an expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app759813.Audio275622.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean atThis = true;

                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    atThis = false;
                }
                Playlist.RepeatMode rmode = loadRepeatMode();
                Playlist.ShuffleMode mode = loadShuffleMode();
                Playlist loadedPlaylist = Audio275622_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = rmode;
                    playlist.shuffleMode = mode;
                    mergeServicePlaylist(playlist);

                    refreshList();

                    ImageButton button = findViewById(com.mivorio.dev710560.app759813.R.id.indicator_shuffle);
                    if (button != null) {
                        mode = loadShuffleMode();
                        switch (mode) {
                            case SEQUENTIAL:
                                button.setImageDrawable(getResources().getDrawable(com.mivorio.dev710560.app759813.R.drawable.ic_shuffle_black_24dp));
                                button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                                break;
                            case SHUFFLE:
                                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                                break;
                            default:
                                button.setImageDrawable(getResources().getDrawable(com.mivorio.dev710560.app759813.R.drawable.ic_shuffle_black_24dp));
                                button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                                break;
                        }
                    }

                    ImageView repeatIndicator = findViewById(com.mivorio.dev710560.app759813.R.id.indicator_repeat);
                    if (repeatIndicator != null) {
                        rmode = loadRepeatMode();
                        switch (rmode) {
                            case OFF:
                                repeatIndicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev710560.app759813.R.drawable.ic_repeat_black_24dp));
                                repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                                break;
                            case ONE_TRACK:
                                repeatIndicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev710560.app759813.R.drawable.ic_repeat_one_black_24dp));
                                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                                break;
                            case ALL_TRACKS:
                                repeatIndicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev710560.app759813.R.drawable.ic_repeat_black_24dp));
                                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(Audio275622.this, R.attr.colorPrimary));
                                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                                break;
                            default:
                                repeatIndicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev710560.app759813.R.drawable.ic_repeat_black_24dp));
                                repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                                break;
                        }
                    }

                    if (atThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress is hidden whether or not a playlist came back.
                hideRefreshAction();
            } else if (!"com.mivorio.dev710560.app759813.Audio275622.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app759813.Audio275622.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.STATUS");

                if (errorMessage != null) {
                    // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING changes
                    // the screen.
                    status = PlaylistStatus.valueOf(errorMessage);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev710560.app759813.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app759813.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other value throws
     * IllegalArgumentException, and setRingtoneFromItem passes only the three handled types.
     */
    private String getTypeName(int ringtoneType) {
        String result = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(com.mivorio.dev710560.app759813.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(com.mivorio.dev710560.app759813.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(com.mivorio.dev710560.app759813.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

}
