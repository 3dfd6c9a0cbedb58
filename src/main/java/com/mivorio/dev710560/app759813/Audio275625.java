/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives a separately bound AudioService through start intents and direct
 * calls. onStart binds the playback and cache services and registers four broadcast receivers.
 * Playback broadcasts update the seek bar, buttons and title. Playlist-manager broadcasts replace
 * the shown playlist after a load or an expansion and pass it on to the service. Shuffle and
 * repeat modes are kept in shared preferences and read back whenever a playlist is built. A
 * per-track context menu offers track info dialogs, system sound assignment behind permission
 * checks, sharing, and cache actions; the services bound and receivers registered in onStart are
 * released in onStop.
 */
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

public class Audio275625
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackSelectListener,
        PlaylistAdapter.ItemClickListener
{
    /////////////////////////////////////////////////////////////////////////////////////
    // Class.
    /////////////////////////////////////////////////////////////////////////////////////

    private static boolean initialized = true;
    /**
     * Static, so every instance of this screen shares one helper; in this class it is used only by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /////////////////////////////////////////////////////////////////////////////////////
    // Private.
    /////////////////////////////////////////////////////////////////////////////////////

    @SuppressWarnings("FieldCanBeLocal")
    private int toolbarColor;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation, and the Stopped and now-playing handlers compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set when the playback connection is established and cleared in onDestroy; a disconnect only
     * resets serviceBound. Nearly every path tests this for null before calling into the service,
     * because binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the moment bindService reports success in onStart, set again on connection, and
     * reset on disconnect or in onStop; onStop unbinds only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Started once the cache connection is established and cancelled in onStop; its background
     * loop stops early once cancelled.
     */
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * playlistExpandable is true when the track resources can be expanded by the playlist manager,
     * which enables the refresh menu and save-on-stop. pendingAutoPlay is checked after the
     * service connects and after the playlist view refreshes. retainingInstance marks a
     * configuration-change retain between onRetainCustomNonConfigurationInstance and the next
     * onPause.
     */
    private boolean playlistExpandable, pendingAutoPlay, retainingInstance;
    /**
     * Looked up in onCreate without a null check, so the layout must contain R.id.recycler;
     * receivers and click handlers later call getAdapter on it directly.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item of the current options menu, or null before the menu exists or when refresh
     * was removed; the spinner methods expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was requested before the menu existed; onCreateOptionsMenu starts it
     * once refreshMenuItem is available, and the flag survives recreation through the saved state.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
     * and is saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * The playlist shown by the adapter. It may be the same object the service holds, because
     * onServiceConnected adopts the service's instance when both describe the same playlist.
     */
    private Playlist playlist;

    private CacheStore cacheLoader;

    // For track info dialog.
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, reset to 0 for fresh info and saved so a recreated
     * dialog scrolls back to the same place.
     */
    int trackInfoScrollY;
    /**
     * Text for the sections of dialog 2; onPrepareDialog shows a section only when its string is
     * non-null and non-empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being looked up; non-null means a lookup is pending, so it is saved
     * as a Parcelable and onPrepareDialog for dialog 3 restarts the lookup after recreation.
     */
    AudioItem gettingTrackItem;
    /**
     * The running lookup task, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URI by isDifferentFromLastHtml to decide whether a stream
     * lookup is started; volatile because the field may be touched outside the main thread, and it
     * is carried across recreation.
     */
    volatile String lastPageHtml;
    /**
     * True while dialog 2 should be shown; its OK and cancel handlers reset it, and onCreate uses
     * it to pick a zero max age for the playlist load.
     */
    boolean showingTrackInfo;

    /////////////////////////////////////////////////////////////////////////////////////
    // Package.
    /////////////////////////////////////////////////////////////////////////////////////

    int defaultSourceId = -1;

    // Music controls.
    private SeekBar seekBar;
    /**
     * These views are looked up lazily and cached; onStop clears trackTitleView and seekBar so the
     * next use looks them up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Pending permission request.
    private int pendingType = -1;
    /**
     * pendingType (1 ringtone, 2 notification, 3 alarm) and pendingIndex hold the target of a
     * sound assignment while a permission dialog or the system settings screen is open; -1 in
     * either means nothing is pending.
     */
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    // Utility.
    private Toast toast = null;
    /**
     * Replaced by applyToolbarColor, which onCreate calls at its end, before any icon is tinted
     * with it.
     */
    private int iconColor = ~(1 << 29);
    /**
     * The colour for inactive indicators, derived from iconColor by applyToolbarColor; it starts
     * equal to iconColor.
     */
    private int tintColor = ~(1 << 29);
    /**
     * serviceBound is true between connection and disconnect or onStop. bindRequested is true from
     * the bindService call until onStop, so onStart does not bind a second time while a connection
     * is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Context menu options.
    private boolean ringtoneAllowed = false;
    /**
     * These flags gate both the context menu entries and the actions taken in
     * onContextItemSelected; with the initial values only the share entry appears besides track
     * info.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the toolbar menu or is
     * removed.
     */
    private boolean shareMenuShown = true;

    // Utility.
    private boolean blinkVisible = false;

    // Handlers.
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /////////////////////////////////////////////////////////////////////////////////////
    // Service.
    /////////////////////////////////////////////////////////////////////////////////////

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            // The binder is expected to be a ServiceBinder whose serviceReference holds the
            // AudioService instance, so the activity calls the service's methods directly rather
            // than through messages.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;

            // Now that audioService is set, the seek bar is enabled and filled when the service
            // holds this playlist, or disabled otherwise.
            updateSeekBar();

            // After a reconnect to a service that is paused on this playlist, the current-time
            // label starts blinking, the same as when a Paused broadcast arrives.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused
                    && isPlayingThisPlaylist()) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            //
            // Apply saved playlist if it was set, otherwise use default.
            //

            if (playlist != null && audioService != null) {
                // An empty or missing service playlist is replaced with this one without autoplay.
                // If the service already holds the same playlist, its instance is adopted so the
                // current index and play state shown match the service, and the adapter is pointed
                // at it. A different non-empty playlist is left alone.
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // Runs only inside the block above, so a pending auto play needs both a playlist
                // and a connected service; the flag is cleared after the first play.
                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators reflect the persisted modes, which getShuffleMode and getRepeatMode read
            // from shared preferences before consulting the playlist or service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // audioService is kept, so later null checks still pass; only serviceBound changes,
            // which makes playTrackAt bind again.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; connecting also switches it to this screen's cache file and
     * starts a sync of cache entries against the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            // Same ServiceBinder pattern as the playback connection: the service object is taken
            // from the binder's reference.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            // Each screen selects its own cache file by name, so the entries synced below belong
            // to this playlist.
            cacheService.switchCache("Audio275625_cache.dat");
            // The cache entries are checked against the playlist once the service is connected.
            cacheTask = new CacheSyncTask();
            // The task reads the activity's fields from its background thread, so it is given this
            // instance before execute.
            cacheTask.activity = Audio275625.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // cacheService is left set here; onStop clears it when it unbinds.
            cacheLoader = null;
        }
    };

    /////////////////////////////////////////////////////////////////////////////////////
    // Broadcast listeners.
    /////////////////////////////////////////////////////////////////////////////////////

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            // A track of this playlist downloaded, or already cached, with autoplay is played;
            // the service plays the downloaded copy.
            int index = (playlist != null ? playlist.indexOf(intent.getStringExtra("com.mivorio.dev710560.app759813.extra.FROM_URI")) : -1);
            // Broadcasts without the autoplay flag, or for a URI this playlist does not hold
            // (indexOf gives -1), are ignored here.
            if (intent.getBooleanExtra("com.mivorio.dev710560.app759813.extra.AUTOPLAY", false) && index >= 0)
            {
                playTrackAt(index);
            }
        }
    }

    /**
     * Mirrors playback state, position, now-playing text and errors from the service into the
     * controls and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String action = intent.getAction();

            // Every service broadcast is ignored unless the service holds this screen's playlist,
            // so another screen's playback never changes these controls.
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev710560.app759813.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.mivorio.dev710560.app759813.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app759813.extra.PLAYER_TYPE", 0);
                    // valueOf needs the extra to name a PlaybackState constant exactly; a missing
                    // or unknown name throws before any view is touched.
                    AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(stateName);
                    switch (currentState) {

                        // A new track is starting: the title is taken from the service, the pause
                        // button is shown, blinking stops and the time label is made visible again
                        // because blinking may have left it hidden, and the position resets to
                        // 0:00.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(TextView.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }

                        case Playing: {
                            // updateSeekBar refreshes the maximum, position and total time and
                            // schedules progressUpdater while the service is playing.
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(TextView.VISIBLE);
                            }
                            break;
                        }

                        // The play button returns and the current time starts blinking until the
                        // next Preparing, Playing or Stopped broadcast stops it.
                        case Paused: {
                            updatePlayPauseVisibility(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                        }

                        case Stopped: {
                            // onStop clears seekBar, so a broadcast arriving after a restart may
                            // need to look it up again.
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);
                            if (blinkTask != null && currentTimeView != null)
                            {
                                blinkTask.stop();
                                currentTimeView.setVisibility(TextView.VISIBLE);
                            }
                            // After a stop the title is blanked, unless it currently shows the
                            // no_track message, which is kept. For example, a shown title of
                            // "Song" becomes empty, while the no_track text stays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        }
                    }

                    // Rows are redrawn so that each row's play state follows the new playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
                else if ("com.mivorio.dev710560.app759813.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null) {
                        // updateSeekBar sets the bar's maximum from getDuration, so this position
                        // is in the same units, and the same value drives the text label through
                        // TimeFormatter.
                        int position = intent.getIntExtra("com.mivorio.dev710560.app759813.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev710560.app759813.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String npText = intent.getStringExtra("com.mivorio.dev710560.app759813.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track. A real text arriving while the
                    // service is stopped and the title shows something other than no_track is
                    // replaced by an empty title, matching the Stopped handling.
                    if (npText == null || npText.length() == 0)
                    {
                        npText = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            npText = "";
                        }
                    }
                    setTrackTitle(npText);
                }
                else if ("com.mivorio.dev710560.app759813.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev710560.app759813.broadcast.ERROR".equals(action))
                {
                    // A service error message replaces the title; a null message leaves the
                    // current title in place.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app759813.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the two results of the ringtone service; neither branch changes
     * this screen.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app759813.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev710560.app759813.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces the shown one, a
     * missing file triggers an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Set only by the loaded and expanded branches; in both it only decides whether the
            // new playlist is handed to the service again with start index 0, and nothing starts
            // playing.
            boolean doAutoPlay = false;

            if ("com.mivorio.dev710560.app759813.Audio275625.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares against the
                // playlist this screen showed until now: true when the service has no playlist or
                // holds that same playlist.
                doAutoPlay = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist))));

                // Combine persisted repeat and shuffle modes with loaded file items.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The result is taken from the manager's static current playlist rather than from
                // the broadcast, so the manager must have set it before sending PLAYLIST_LOADED.
                Playlist loadedPlaylist = Audio275625_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The persisted modes overwrite whatever modes the loaded file carried, so
                    // preferences always win over the saved playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // setPlaylistForService keeps the service's current track when it can, then
                    // the adapter shows the new list and the saved scroll position.
                    setPlaylistForService(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist, now carrying the persisted modes, is written back
                    // through the manager.
                    savePlaylistFile();

                    if (doAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Like the reconnect path, a service paused on this playlist resumes the
                    // blinking time label.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }

                }

            }
            else if ("com.mivorio.dev710560.app759813.Audio275625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file: the playlist is rebuilt from resources, and the manager
                // answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app759813.Audio275625.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev710560.app759813.Audio275625.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as PLAYLIST_LOADED except that no save is requested here;
                // expandPlaylist already asked the manager to save after expanding.
                doAutoPlay = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist))));

                // Combine persisted repeat and shuffle modes with loaded file items.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio275625_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistForService(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (doAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager has no playlist to return.
                stopRefreshSpinner();

            }
            else if ("com.mivorio.dev710560.app759813.Audio275625.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING has an effect (stopping the spinner); a missing status or
                // any other status is ignored, while an unknown status name makes valueOf throw.
                PlaylistStatus playlistStatus = null;
                String statusName = intent.getStringExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                    }

                }

            }

        }
    }

    /**
     * Lower-casing the literal gives "audio_event" on every call.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // Overrides.
    /////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability of the parent screen is delegated to the shared static helper with the
        // "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio275625_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // The inflated layout must contain the recycler, seek bar, buttons, time labels and the
        // music_controls stub looked up below.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio275625_activity_title);

        // The stub is inflated with the music_controls layout; setInflatedId(View.NO_ID) keeps the
        // inflated root's own id, which onToolbarSwatchReady later finds as R.id.music_controls.
        ViewStub controls = findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            // If nothing comes back from inflation, the stub is hidden so no empty control bar
            // takes space.
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // All control buttons route their clicks to onClick; each lookup is null-checked so a
        // layout without one of them still works.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setOnClickListener(this);

        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setOnClickListener(this);

        // setHasFixedSize tells the RecyclerView that adapter changes never change its size, so
        // notifyDataSetChanged does not force a relayout of the list itself.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //
        // Restore the track info dialog state.
        //

        boolean justRestoredTrackInfo = false;

        // Restores the track info state and flags. justRestoredTrackInfo is true when a lookup was
        // pending or dialog 2 was showing, and it makes the playlist load below use a zero max
        // age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastPageHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            justRestoredTrackInfo = (gettingTrackItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // setTrackTitle stores the restored text back into statusText and shows it if the
                // title view exists.
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        //
        // Here we might need to set the playlist.
        //

        boolean expanding = Audio275625_PlaylistManager.isLoadingOrExpanding(this);

        // Nothing starts playing on creation; only code that sets this flag later would trigger
        // playTrackAt(0).
        pendingAutoPlay = false;
        if (!expanding) {
            // An expandable playlist is loaded through the manager service; a fixed one is built
            // right here from the resource arrays and shown at once without the manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio275625_track_types, R.array.Audio275625_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The max age is 0 when track info is involved and otherwise 1000*60*60*24 =
                // 86,400,000 ms, that is one day; the manager receives it as MAX_AGE_MILLISECS.
                long maxAge = ((showingTrackInfo || justRestoredTrackInfo) ? 0 : (1000 * 60 * 60 * 24));
                loadPlaylist(maxAge);
            }
            else {
                // Built with the track files, titles, descriptions and types arrays plus the
                // persisted modes; the class name ties the playlist to this activity.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio275625/playlist_759813_710560_275625";
                Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Audio275625_track_files, R.array.Audio275625_track_titles, R.array.Audio275625_track_descriptions, R.array.Audio275625_track_types);
                trackExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.className = getClass().getName();
                playlist = trackExpander.build();

                refreshPlaylistView();
            }
        }
        else {
            // The manager is still busy from an earlier instance. On a fresh start the
            // expandability flags are recomputed; after recreation the saved values are kept.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio275625_track_types, R.array.Audio275625_track_files);
            }
            // The options menu may not exist yet, in which case startRefreshSpinner only sets
            // progressPending for onCreateOptionsMenu to pick up.
            if (Audio275625_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, adLayout);

        // The current display rotation is recorded once here.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects colours from the toolbar theme; a later palette swatch calls this again with
        // a concrete text colour.
        applyToolbarColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outputState)
    {
        // The pending item is saved only while a lookup is running, so a restored null means no
        // lookup needs restarting.
        super.onSaveInstanceState(outputState);
        if (gettingTrackItem != null) {
            outputState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outputState.putString("LastBad7Html", lastPageHtml);
        outputState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while dialog 2 is shown;
        // otherwise the field's last value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outputState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outputState.putString("TrackInfoTitle", trackInfoTitle);
        outputState.putString("TrackInfoAlbum", trackInfoAlbum);
        outputState.putString("TrackInfoArtist", trackInfoArtist);
        outputState.putString("TrackInfoYear", trackInfoYear);
        outputState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outputState.putString("TrackInfoDescription", trackInfoDescription);

        outputState.putBoolean("StartProgressWhenActionReady", progressPending);
        outputState.putBoolean("NeedRefreshAction", refreshNeeded);
        outputState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The spinner, refresh and expandability flags and the title text let onCreate and the
        // menu rebuild the same state.
        outputState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while that
        // info is fetched; other ids go to the superclass.
        switch (id) {
            case 2: {
                // trackInfoView is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).
                        setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag on OK or cancel keeps a later save from
                                // reopening the dialog after recreation.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            }

            case 3: {
                // The progress dialog can be cancelled, which is the only way to stop a running
                // lookup from the user's side.
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // The task is cancelled and the pending item cleared, so a save no longer
                        // restarts the lookup; removeDialog drops the managed dialog so the next
                        // showDialog(3) creates a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default: {
                return super.onCreateDialog(id);
            }

        }

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is set. Each optional section shows its
        // heading, divider and text only when its string is non-empty and is hidden otherwise, so
        // blank strings from onTrackInfoReady or clearTrackInfo collapse those sections.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title falls back to the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out; it
                            // restores trackInfoScrollY, which is 0 for fresh info and the saved
                            // offset after recreation. Only the description branch restores
                            // scrolling.
                            final ScrollView scrollScrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollScrollView != null) {
                                scrollScrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }

                }

            }
        }
        else if (id == 3) {
            // Preparing dialog 3 starts the lookup, so every showDialog(3), including the
            // automatic one after recreation, begins with gettingTrackItem as its input.
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                // A live stream is looked up only when its URI differs from lastPageHtml; a null
                // URI makes isDifferentFromLastHtml return false, so such a stream goes straight
                // to empty info.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        gettingTrackItem = item;
                        CacheTask audioInfoTask = new CacheTask(new TrackInfoResultListener(this, item));
                        // The task is stored before execute so cancelling dialog 3 or onDestroy
                        // can cancel it.
                        trackInfoTask = audioInfoTask;
                        audioInfoTask.execute(new String[]{item.uri});
                    }
                    else {
                        // An equal URI skips the network lookup; onTrackInfoReady recognises this
                        // exact empty object and shows only the title and description.
                        onTrackInfoReady(item, TrackInfo2.empty());
                    }
                }
                else {
                    gettingTrackItem = item;
                    final TrackInfoDialogCallback callback = new TrackInfoDialogCallback(this, item);

                    // Asset tracks are opened as file descriptors; the path is the playlist folder
                    // joined with the URI when the folder is non-empty, for example folder "a" and
                    // URI "b.mp3" give "a/b.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String trackFile = item.uri;
                            String assetFolder = playlist.folder;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                trackFile = assetFolder + "/" + trackFile;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFile)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        // Tracks that are not assets are read by a FileInfoTask from their URI.
                        FileInfoTask fileInfoTask = new FileInfoTask(callback);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.uri});
                    }

                }

            }
            else {
                // No pending item, for example after a restore without one: an error runnable is
                // posted instead of starting a task.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Receives stream info (or the empty marker) from the live-stream path and turns it into
     * dialog 2 text.
     */
    void onTrackInfoReady(final AudioItem item, final TrackInfo2 shoutcastInfo)
    {
        // The pending lookup is cleared first, so a save after this point does not restart it.
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            // The work is posted to the handler, created on the main thread with the activity, so
            // dialog calls run there even when this method is invoked from a task callback.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed rather than dismissed, so it is rebuilt for
                    // the next lookup.
                    removeDialog(3);
                    String ls = System.getProperty("line.separator");
                    // Reference comparison: it recognizes only the exact object
                    // TrackInfo2.empty() returns, as passed by the call above.
                    if (shoutcastInfo == null || shoutcastInfo == TrackInfo2.empty()) {
                        // With no stream data the title is the item title and the stream section
                        // is blank, which hides it.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // A non-empty song title is appended after two line separators, for
                        // example "Station" followed by a blank line and "Song".
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + ls + ls + shoutcastInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // The status, listener and bitrate lines are joined with the platform line
                        // separator; an online stream shows the online status.
                        trackInfoShoutcast = (shoutcastInfo.online ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + ls +
                                getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(shoutcastInfo.currentListeners),
                                        Integer.valueOf(shoutcastInfo.uniqueListeners)) + ls +
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)) + ls +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)) + ls +
                                getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
                    }
                    // Stream info carries no artist, album or year, so those sections are blanked
                    // and hidden; the description always comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Fresh info opens at the top, and showingTrackInfo makes onPrepareDialog fill
                    // the views before showing.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Blanks the track info fields before a helper fills them for dialog 2.
     */
    void clearTrackInfo()
    {
        // Blank strings, not nulls, so onPrepareDialog hides each optional section through its
        // length check and the title falls back to track_has_no_title.
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * New info always opens at the top of dialog 2.
     */
    void refreshTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Ends the finished lookup, so onSaveInstanceState no longer saves it as pending.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The options menu is rebuilt from audio_list_options_menu each time, and the items not
        // wanted are removed afterwards.
        MenuInflater mif = getMenuInflater();
        mif.inflate(R.menu.audio_list_options_menu, menu);

        // When shown, share is forced into the toolbar with its own icon; otherwise it is removed
        // from the menu.
        if (shareMenuShown) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Refresh exists only for expandable playlists. The item is kept so the spinner can expand
        // its action view, and a spinner requested before the menu existed starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mif, menu, false);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Stays false for unhandled items, so they reach the superclass at the end.
        boolean consumed = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // The scroll position is saved first so refreshPlaylistView can restore it when
                // the expanded playlist arrives.
                savePlaylistPosition();

                //
                // Expand the list.
                //

                expandPlaylist();
                consumed = true;

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            case R.id.goto_current_track:
            {
                // This item only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }

            case R.id.share:
            {
                // Share text priority: the service's current title wrapped in listening_to, plus
                // the URI when the item is remote; else the playlist's current item through
                // buildNowPlayingText; else a label for defaultSourceId. For example a remote item
                // titled "Song" gives the listening_to text with "Song", then a space and the URI.
                String npText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        npText = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (npText.length() > 0) npText += " ";
                        npText += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    npText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (npText.length() == 0) {
                    npText = getString(R.string.listening_to, SourceLabels.getLabel(this, defaultSourceId));
                }
                consumed = true;
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, npText);
                startActivity(intent);
                break;
            }

            // The shuffle sub-items leave consumed false, so after switching modes the item is
            // also passed to the superclass.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                // Repeat changes from the menu apply only when a playlist exists; no toast is
                // shown because the message is null.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }

            case R.id.stop:
            {
                // Stop is sent as a start intent with the service's stop action, reaching the
                // service even if the binding drops.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio275625.this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            }
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        //
        // Shuffle mode.
        //

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        // The checked sub-item mirrors the persisted shuffle mode, read fresh each time the menu
        // opens.
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem menuItem1 = shuffleMenu.findItem(itemId);
                if (menuItem1 != null) {
                    menuItem1.setChecked(true);
                }
            }
        }

        //
        // Repeat mode.
        //

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int itemId;
                Playlist.RepeatMode appliedRepeatMode = getRepeatMode();
                switch (appliedRepeatMode) {
                    // Any mode other than ONE_TRACK or ALL_TRACKS checks the off item.
                    default:
                    case OFF: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem menuItem2 = repeatMenu.findItem(itemId);
                if (menuItem2 != null) {
                    menuItem2.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind while the first connection is still pending; onStop
        // resets both flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev710560.app759813.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app759813.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound with the player; its connection selects this activity's
        // cache file.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev710560.app759813.AudioCache.action.START", null, this, AudioCacheService.class);
            // cacheBound follows bindService's result, so a failed bind leaves it false and onStop
            // does not unbind a connection that was never made.
            cacheBound = bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and clears
        // all four, so every start registers them once.
        if (audioServiceReceiver == null) {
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759813.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app759813.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759813.Audio275625.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app759813.Audio275625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app759813.Audio275625.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app759813.Audio275625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app759813.Audio275625.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759813.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev710560.app759813.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            // This filter's two actions reach AudioCacheServiceReceiver, which can start playback
            // of a downloaded track.
            registerReceiver(cacheReceiver, filter);
        }

        // Refreshes the controls with whatever the service reports; before connection the bar is
        // disabled.
        updateSeekBar();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands the whole playlist to the service and asks for the playlist's
                    // current index, or 0 without a playlist; the service decides what to play
                    // from there.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app759813.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app759813.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // Pause is sent whether or not the service holds this playlist.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                // If the service holds this playlist it moves tracks itself; otherwise only the
                // local current index moves and the rows are redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // advance is told the move is manual, so the playlist can treat it differently
                    // from an automatic advance.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                Playlist.ShuffleMode newShuffleState = getShuffleMode();
                if (newShuffleState == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
                // each step.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Plays the track at index in this playlist, binding to the service again if the binding was
     * lost.
     */
    private void playTrackAt(int index)
    {
        // The local current index moves first, even when nothing is sent to the service below.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter or no item at that index nothing is
        // sent.
        AudioItem selectedItem = (playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null);
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // The service gets this playlist without autoplay; TRACK_INDEX picks the track to
                // play.
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app759813.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes updateSeekBar take the now-playing text
                // from the service again.
                trackTitleView = null;

                // startService has already run; binding is needed only to talk to the service
                // directly afterwards, and updateSeekBar otherwise refreshes the controls at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTextColor)
    {
        // -1 means no background swatch; the control bar keeps its colour, while the text colour
        // is passed on, where -1 again means theme colours.
        if (swatchBackgroundColor != -1) {
            toolbarColor = swatchBackgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(swatchTextColor);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The first fully visible row and playback position are saved whenever the screen leaves
        // the foreground.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is retained for a configuration change; the next onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable) {
            // The playlist is saved on stop unless the manager is already saving or expanding it.
            if (!Audio275625_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        // The sync task reads activity fields, so it is cancelled before the services below are
        // unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (blinkTask != null) {
            blinkTask.stop();
        }

        // A pending bind has already registered the connection, so it is unbound even if
        // onServiceConnected never ran.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // cacheService is cleared only here, so cache actions fall back to intents until the next
        // connection.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Views are forgotten so the lazy lookups find them again after a restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists react: an expanded status triggers a new expansion, and a
        // saved status reloads the file with a one-day max age of 86,400,000 ms.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio275625_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A running lookup is cancelled so it no longer reports to this destroyed instance.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used when requestWriteSettingsAndSet opens the write-settings
        // screen. Granted means the storage check continues with the pending target; refused
        // clears it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    checkStoragePermissionAndSet(pendingType, pendingIndex);
                }
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {

            // Codes 1 to 3 are the pendingType values passed as request codes; a grant assigns the
            // matching sound type to pendingIndex.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }

        }

        // The pending target is cleared after every result, granted or not, including codes
        // handled by the superclass.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    public void onTrackSelected(int position)
    {
        // Negative positions, such as a missing adapter position, are ignored.
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Each entry uses its action as the group id and the playlist index as the item id;
        // onContextItemSelected reads them back the same way.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone; hasTelephony counts a missing
            // TelephonyManager as having one.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item id -1 carries no playlist index, so the superclass handles it.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: { // Ringtone.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        // Write-settings permission comes first; with it,
                        // checkStoragePermissionAndSet handles storage, and without it the user is
                        // asked to grant write settings before the same path continues in
                        // onActivityResult.
                        checkStoragePermissionAndSet(1, itemId);
                    }
                    else {
                        requestWriteSettingsAndSet(1, itemId);
                    }
                }
                break;
            }
            case 2: { // Notification sound.
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(2, itemId);
                    }
                    else {
                        requestWriteSettingsAndSet(2, itemId);
                    }
                }
                break;
            }
            case 3: { // Alarm sound.
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(3, itemId);
                    }
                    else {
                        requestWriteSettingsAndSet(3, itemId);
                    }
                }
                break;
            }
            case 4: { // Share.
                if (shareAllowed) {
                    Intent intent = null;

                    // A share intent is built only for an existing item; otherwise a toast
                    // explains why nothing is shared.
                    if (playlist != null)
                    {
                        AudioItem sharedItem = playlist.getItem(itemId);
                        if (sharedItem != null)
                        {
                            String subject = buildNowPlayingText(sharedItem);
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to, SourceLabels.getLabel(this, defaultSourceId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: { // Track info.
                if (playlist != null)
                {
                    AudioItem clickedItem = playlist.getItem(itemId);
                    if (clickedItem != null)
                    {
                        clickedItem.type.isLiveStream();
                        // The item is stored before showDialog(3) because onPrepareDialog reads it
                        // to start the lookup.
                        gettingTrackItem = clickedItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: { // Download and play.
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(itemId);
                    if (clickedItem != null) {
                        // Only downloadable, non-live items. Without a bound cache service the
                        // DOWNLOAD intent starts it with the URI and AUTOPLAY true;
                        // AudioCacheServiceReceiver plays the track when a broadcast carrying that
                        // flag names a URI in this playlist.
                        if (clickedItem.isDownloadable() && !clickedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(clickedItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev710560.app759813.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI", clickedItem.uri);
                                intent.putExtra("com.mivorio.dev710560.app759813.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            }
            case 12: { // Download.
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(itemId);
                    if (clickedItem != null) {
                        if (clickedItem.isDownloadable() && !clickedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // Same as download and play, but the intent path sets AUTOPLAY to
                                // false, so the receiver does not play the track.
                                cacheService.download(clickedItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev710560.app759813.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI", clickedItem.uri);
                                intent.putExtra("com.mivorio.dev710560.app759813.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case 13: { // Cancel download.
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem clickedItem = playlist.getItem(itemId);
                    if (clickedItem != null) {
                        cacheService.cancelDownload(clickedItem.uri);
                    }
                }
                break;
            }
            case 14: { // Stream.
                // Stream and play both go through playTrackAt with the item id as the index.
                playTrackAt(itemId);

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }
            case 15: { // Play.
                playTrackAt(itemId);

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }
            case 16: { // Pause.
                // Pause and stop act only when the service plays this playlist and the index is
                // its current track.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    // startIndex 0 and no autoplay are set before the command so the service does
                    // not restart the track by itself.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: { // Stop.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 18: { // Mark unplayed.
                // The stored value for the track's URL is set to 0. When the track is the
                // service's current one the service also seeks to 0 and the rows redraw even
                // without the cache service; otherwise the redraw happens only if the cache
                // service is bound.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.putInt(playlist.getUrl(itemId), 0);
                        }
                        changed = true;
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.putInt(playlist.getUrl(itemId), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: { // Delete file.
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(itemId);
                    if (clickedItem != null)
                    {
                        // Deletion uses the bound service when available, else a DELETE intent
                        // with the URI.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(clickedItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev710560.app759813.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI", clickedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Unknown groups fall through to the superclass; handled groups always report the item
            // as consumed.
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Private methods.
    //////////////////////////////////////////////////////////////////////////////////////

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // no phone.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The preference wins: a missing key reads as OFF, so the fallbacks to the playlist, the
        // service and OFF run only if prefs is null. setRepeatMode writes the same file and key.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app759813.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String valueName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(valueName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same rules as getRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as the default; a
        // stored name that is not a ShuffleMode constant makes valueOf throw.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app759813.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String valueName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(valueName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void savePlaylistPosition()
    {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is fully visible;
            // refreshPlaylistView scrolls back to it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state name and current track index are stored with the list
                        // position; commit writes synchronously.
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True when the service holds the same playlist, whether it is playing, paused or stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        String result;
        // Only the three RingtoneManager types have a name; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return result;
    }

    private void expandPlaylist()
    {
        // The manager's current playlist is set to a fresh build carrying the path, the persisted
        // modes and this class name; the track resource array ids travel in the intent, and
        // SAVE_AFTER_EXPANDING asks the manager to save the result.
        Intent intent = new Intent("com.mivorio.dev710560.app759813.Audio275625.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio275625_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio275625/playlist_759813_710560_275625";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio275625_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275625_track_files);
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275625_track_titles);
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275625_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275625_track_types);
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", "Audio275625_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshSpinner();
    }

    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.mivorio.dev710560.app759813.Audio275625.PlaylistManager.action.SAVE", null, this, Audio275625_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", "Audio275625_playlist.json");

        // The manager reads the playlist from its static field, so it is set before the save
        // intent is sent; the PLAYLIST_SAVED reply needs no handling.
        Audio275625_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Request codes: 1 ringtone, 2 notification sound, 3 alarm sound.
    private void checkStoragePermissionAndSet(final int requestCode, final int index)
    {
        // The target is recorded first, because the rationale dialog and
        // onRequestPermissionsResult act on these fields rather than on the arguments.
        pendingType = requestCode;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request is made only after the user confirms; otherwise
            // the system dialog is requested at once with requestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingType is used as the request code, so
                                        // onRequestPermissionsResult maps it back to ringtone,
                                        // notification or alarm.
                                        ActivityCompat.requestPermissions(Audio275625.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    }
                                    // showConfirmDialog gives the OK listener to both buttons, so
                                    // any answer other than OK lands here and clears the target.
                                    default: {
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Storage is already granted: the sound is set immediately and the pending target
            // cleared.
            switch (requestCode) {
                case 1: {
                    setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    private void requestWriteSettingsAndSet(final int requestCode, final int index)
    {
        // The target is kept for onActivityResult, which resumes the flow once the settings screen
        // returns.
        pendingType = requestCode;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // OK opens the system write-settings screen for this package, with
                                // result code 50 checked in onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app759813"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    private void setRingtoneOrSound(int index, int ringtoneType)
    {
        // "mounted" is the Environment.MEDIA_MOUNTED state. The checks run in order: storage
        // mounted, playlist present, valid index and item, not a live stream, and a phone for the
        // ringtone type; each failure shows its own toast.
        if (("mounted").equals(Environment.getExternalStorageState())) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }
                if (selectedItem != null) {
                    if (!selectedItem.type.isLiveStream()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The item, the playlist folder and the sound type go to
                            // SetRingtoneService; its results come back as broadcasts to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(Audio275625.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev710560.app759813.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.mivorio.dev710560.app759813.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev710560.app759813.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }
                        else {
                            Toast.makeText(Audio275625.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Audio275625.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Audio275625.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio275625.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio275625.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void refreshPlaylistView()
    {
        if (recyclerView != null) {
            // The adapter is created once with this activity as its listeners; later playlists
            // replace its data instead of creating a new adapter.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275625));
            }
            else {
                PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // The scroll position saved by savePlaylistPosition is restored, with 0 when none
                // was saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // A pending auto play starts only while the service is stopped, or is paused on
                // another playlist; in every case the flag is cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.mivorio.dev710560.app759813.Audio275625.PlaylistManager.action.LOAD", null, Audio275625.this, Audio275625_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", "Audio275625_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Hands a new playlist to the service while keeping the service's track when the service
     * already plays this screen's playlist.
     */
    private void setPlaylistForService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist podcastPlaylist = audioService.getPlaylist();
            if (podcastPlaylist != null) {
                Playlist.prepare();
                // A service holding a playlist that matches neither the old nor the new one is
                // left untouched by the early return.
                if (!podcastPlaylist.matches(playlist)) {
                    if (!podcastPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track if it still matches, else look it up.
                    int currentIndex = podcastPlaylist.getCurrentIndex();
                    // The service's index is kept when its item there is the service's current
                    // item. Otherwise the current item is searched in the new list, first as an
                    // item and then by URI, and -1 means no match. For example, a kept index 3
                    // becomes the new list's current index, while -1 leaves the new list's index
                    // as it was.
                    if (currentIndex == -1 || !AudioItem.areSame(podcastPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's playback state before the hand-over.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateSeekBar()
    {
        // Looked up on every call, since onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service holds this playlist, so user seeks cannot
            // move another screen's playback.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the track duration; a position or duration of -1 shows 0:00.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself every 1000 ms while the service keeps
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only on this playlist's playback; programmatic
                // setProgress calls do not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseVisibility(boolean playing)
    {
        // Pause shows only while this playlist is playing; in every other case play shows.
        boolean isPlayingOurs = playing && isPlayingThisPlaylist();

        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingOurs) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingOurs) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startRefreshSpinner()
    {
        // The spinner is the expanded action view of the refresh item; without a menu yet,
        // progressPending remembers the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void stopRefreshSpinner()
    {
        // Collapses the spinner if the menu exists and always clears the pending request.
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    private void applyToolbarColor(int color)
    {
        // -1 takes the toolbar theme's primary text colour; if the theme attribute does not
        // resolve, iconColor keeps its previous value.
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            iconColor = color;
        }

        // tintColor starts equal to iconColor and becomes the theme's secondary text colour
        // derived from it when the theme resolves.
        tintColor = iconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }

        // Play, pause, previous, next and both time labels use iconColor; the shuffle and repeat
        // indicators use tintColor until their update methods mark active modes with iconColor.
        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = findViewById(R.id.track_title);
        if (text != null) text.setTextColor(iconColor);

        text = findViewById(R.id.time_current);
        if (text != null) text.setTextColor(iconColor);

        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        text = findViewById(R.id.time_total);
        if (text != null) text.setTextColor(iconColor);
    }

    private boolean canWriteSettings()
    {
        // Before Android M, writing system settings needs no runtime grant, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Active shuffle is drawn in iconColor and keeps the current drawable; SEQUENTIAL and
            // any other value reset the drawable and use tintColor.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatModeIndicator = findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null) {
            // OFF uses tintColor; ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS keeps
            // the plain repeat drawable; both active modes finish with iconColor.
            switch (repeatMode) {
                case OFF: {
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatModeIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The mode goes to the service, the playlist, the icon and the preferences; commit writes
        // synchronously, so an immediate getRepeatMode returns the new mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app759813.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        // Button clicks pass a message and get a toast; menu selections pass null and stay silent.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Switching to SHUFFLE shuffles this playlist; switching to SEQUENTIAL only changes the
        // mode and leaves the current order.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist podcastPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (podcastPlaylist != null) {
            podcastPlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when there is no local playlist or
            // hasSameOrder reports that its order differs from the local one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !podcastPlaylist.hasSameOrder(playlist))) {
                podcastPlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app759813.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private boolean isDifferentFromLastHtml(String url)
    {
        // A null URL returns false, and so does a URL equal to lastPageHtml.
        return (url != null && !url.equals(lastPageHtml));
    }

    private boolean isCachedFile(String url)
    {
        // The text stored for the URL is used as a file path; false without a bound cache service
        // or with an empty URL.
        return (cacheService != null && url != null && url.length() > 0 && new File(cacheService.getText(url)).exists());
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the title view cannot be found, so the text still
        // survives recreation.
        statusText = title;
        if (trackTitleView == null) trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons, so callers switch on which to tell OK from
        // cancel; back or outside touch goes to the cancel listener.
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, okListener).
                setNegativeButton(android.R.string.cancel, okListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so a new message replaces the text shown instead of queuing
            // another toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private String buildNowPlayingText(AudioItem item)
    {
        // With a title, non-empty artist, album and year are added in brackets, for example title
        // "Song", artist "Ann" and album "Live" give "Song (Ann, Live)", and a remote item adds a
        // space and its URI. Without a title the URI stands in, with no brackets and no second
        // URI.
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() == 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                }
                else {
                    title = "";
                }
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String openText = " (";
                    String separator = "";
                    if (hasArtist) {
                        openText += artist;
                        separator = ", ";
                        if (hasAlbum) {
                            openText += separator + album;
                        }
                        if (hasYear) {
                            openText += separator + year;
                        }
                    }
                    else if (hasAlbum) {
                        openText += album;
                        separator = ", ";
                        if (hasYear) {
                            openText += separator + year;
                        }
                    }
                    else if (hasYear) {
                        openText += year;
                        separator = ", ";
                    }
                    openText += ")";
                    title += openText;
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            return getString(R.string.listening_to, title);
        }
        // A null item still produces the listening_to text, with an empty title.
        return getString(R.string.listening_to, "");
    }

    /**
     * Reconciles cache entries with the playlist and the service on a background thread, then
     * redraws the rows when anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio275625 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean result = false;
            final AudioCacheService cacheService = activity.cacheService;
            if (activity.playlist != null && cacheService != null) {
                // keepCache keeps downloaded flags only for files that still exist; when it is
                // false every downloaded flag in the playlist is cleared.
                boolean keepCache = CachePreferences.isAutoCleanupEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The service's current item counts only when the service holds this playlist;
                    // otherwise an empty item is compared against each row.
                    AudioItem serviceItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    // The loop checks isCancelled on each step, so onStop's cancel ends the sync
                    // between items.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            boolean isServiceItem = playlistItem.isSameTrack(serviceItem);
                            // Check downloaded first, don't change to Queued if we are removing and queued!
                            if (cacheService.contains(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // A downloaded entry is cleared unless the cache is kept and the
                                // file still exists.
                                if (cacheItem.downloaded) {
                                    // A downloaded flag is cleared and the change noted unless
                                    // keepCache is on and the file still exists.
                                    if (!keepCache || !activity.isCachedFile(url)) {
                                        cacheService.putBoolean(url, false);
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto download on, a queued downloadable non-live item is
                                // downloaded.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        cacheService.download(playlistItem.uri, false, false);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING state left over from earlier is reset
                                    // to STOPPED unless the row is the service's current item on
                                    // this playlist.
                                    if (!samePlaylist || !isServiceItem) {
                                        cacheService.putTyped(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The service's current row gets its live state: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; a stopped service writes
                            // nothing here.
                            if (samePlaylist && isServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.putTyped(url, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    }
                                    else {
                                        cacheService.putTyped(url, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    cacheService.putTyped(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded flags are reconciled, with the same
                    // keepCache rule.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            if (cacheService.contains(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!keepCache || !activity.isCachedFile(url)) {
                                        cacheService.putBoolean(url, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The Boolean tells onPostExecute whether any entry was written.
            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when the task was not cancelled and at least one entry
            // changed.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Each run shows the service position and reposts itself after 1000 ms while the
            // service plays; it stops when playback stops or seekBar is null after onStop.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible; the Preparing, Playing
     * and Stopped handlers stop it and make the label visible again.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(TextView.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(TextView.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
}
