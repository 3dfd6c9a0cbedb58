package com.mivorio.dev710560.app759813;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Playlist screen "Desert Sounds". One of its tracks is a podcast feed, so the list always comes
 * through Audio275632_PlaylistManager: a saved copy up to a day old is loaded, otherwise the
 * resource arrays are expanded (the feed replaced by its episodes) and saved. Playback runs in
 * AudioService, whose broadcasts drive the player bar while it plays this list. A row's context
 * menu shares the track or shows its info: tags for bundled and downloadable tracks (artist,
 * album, genre), the status page for the live stream.
 */
public class Audio275632 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ItemClickListener {

    private static final String APP = "com.mivorio.dev710560.app759813.";
    private static final String EXTRA_TRACK_INDEX = APP + "extra.TRACK_INDEX";
    private static final String STATE_CHANGED = APP + "broadcast.STATE_CHANGED";
    private static final String POSITION_CHANGED = APP + "broadcast.POSITION_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED = APP + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String TRACK_CHANGED = APP + "broadcast.TRACK_CHANGED";
    private static final String PLAYER_ERROR = APP + "broadcast.ERROR";

    /** The assets folder of the bundled tracks: the first segment of the playlist path. */
    private static final String FOLDER = "Audio275632";
    private static final String PLAYLIST_PATH = FOLDER + "/playlist_759813_710560_275632";
    private static final String PLAYLIST_FILE = "Audio275632_playlist.json";
    private static final long PLAYLIST_MAX_AGE = 24L * 60 * 60 * 1000;
    private static final String CACHE_FILE = "Audio275632_cache.dat";
    /** Shuffle and repeat are kept here under PLAYLIST_MODE and REPEAT_MODE for all audio screens. */
    private static final String MODE_PREFERENCES = APP + "AudioActivity";

    private static final int DIALOG_TRACK_INFO = 2, DIALOG_GETTING_TRACK_INFO = 3;
    private static final int GROUP_SHARE = 4, GROUP_TRACK_INFO = 6;

    private static final MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    private final Handler handler = new Handler();

    private Playlist playlist;
    private PlaylistAdapter adapter;
    private LinearLayoutManager layoutManager;
    /** The saved scroll position is applied once, when the first list arrives. */
    private boolean listPositionRestored;

    private AudioService audioService;
    private boolean playerBound, cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private MenuItem refreshMenuItem;
    /** An expand is running; the refresh item shows its progress view meanwhile. */
    private boolean refreshing;

    private TextView trackTitleView, currentTimeView, totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    /** Kept so it can be restored after rotation: the now-playing text or an error message. */
    private String statusText;
    private int accentColor = Color.WHITE, iconColor = Color.WHITE;
    private Toast modeToast;

    // Track info. The fields below are package-visible for the Audio275632_ track info helpers.
    /** The last live stream whose status page could not be read; it is not fetched again. */
    String errorMessage;
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
    /** Dialog 2 is showing the fields above; cleared when it is closed. */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /** The item being looked up while dialog 3 shows; null when no lookup is pending. */
    private AudioItem trackInfoItem;
    private TrackInfoTask trackInfoTask;
    private ScrollView trackInfoView;

    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                audioService = (AudioService) ((ServiceBinder<?>) binder).serviceReference.get();
                sharePlaylistWithService();
                adapter.setPlaylist(playlist);
                updatePlayerBar();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Object cacheService = binder instanceof ServiceBinder ? ((ServiceBinder<?>) binder).serviceReference.get() : null;
            if (cacheService instanceof AudioCacheService) {
                ((AudioCacheService) cacheService).switchCache(CACHE_FILE);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /** Flips the current time between shown and hidden; started only while paused. */
    private final BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            currentTimeView.setVisibility(currentTimeView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }
    });

    /** Moves the seek bar and the time once a second while this list plays. */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (isPlayingHere() && audioService.isPlaying()) {
                showPosition(audioService.getPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Sets the screen's layout and inflates the player bar into its stub here, before
     * MivorioActivity sets up the toolbar, so onToolbarSwatchReady finds the controls.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
        ViewStub controls = findViewById(R.id.music_controls);
        controls.setLayoutResource(R.layout.music_controls);
        controls.inflate();
        trackTitleView = findViewById(R.id.track_title);
        currentTimeView = findViewById(R.id.time_current);
        totalTimeView = findViewById(R.id.time_total);
        seekBar = findViewById(R.id.seekbar);
        playButton = findViewById(R.id.play);
        pauseButton = findViewById(R.id.pause);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio275632_activity_title);

        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            findViewById(id).setOnClickListener(this);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && isPlayingHere()) {
                    audioService.seekTo(progress);
                    showPosition(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        showPosition(0);
        totalTimeView.setText(TimeFormatter.format(0));
        seekBar.setEnabled(false);

        RecyclerView recyclerView = findViewById(R.id.recycler);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio275632);
        recyclerView.setAdapter(adapter);

        if (savedInstanceState != null) {
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            errorMessage = savedInstanceState.getString("StreamErrorUrl");
            String[] info = savedInstanceState.getStringArray("TrackInfo");
            infoTitle = info[0];
            infoArtist = info[1];
            infoAlbum = info[2];
            infoGenre = info[3];
            infoComment = info[4];
            infoDescription = info[5];
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
            setTrackTitle(savedInstanceState.getString("StatusText"));
        }

        // A load or expand already under way reports to this screen's receiver when it ends.
        if (!Audio275632_PlaylistManager.isLoadingOrExpanding(this)) {
            loadPlaylist();
        } else if (Audio275632_PlaylistManager.isExpanding(this)) {
            setRefreshing(true);
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!playerBound) {
            playerBound = bindService(new Intent(APP + "audio.action.START", null, this, AudioService.class),
                    playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(APP + "AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter = new IntentFilter(STATE_CHANGED);
        filter.addAction(POSITION_CHANGED);
        filter.addAction(NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(TRACK_CHANGED);
        filter.addAction(PLAYER_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        audioServiceReceiver = new AudioServiceReceiver();
        registerReceiver(audioServiceReceiver, filter);

        filter = new IntentFilter(Audio275632_PlaylistManager.ActionPlaylistLoaded);
        filter.addAction(Audio275632_PlaylistManager.ActionPlaylistLoadingCancelled);
        filter.addAction(Audio275632_PlaylistManager.ActionPlaylistExpanded);
        filter.addAction(Audio275632_PlaylistManager.ActionError);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new PlaylistManagerReceiver();
        registerReceiver(playlistManagerReceiver, filter);

        // A load or expand that ended while the screen was stopped was not heard: its list is
        // taken from the manager now.
        if ((playlist == null || refreshing) && !Audio275632_PlaylistManager.isLoadingOrExpanding(this)) {
            PlaylistStatus status = Audio275632_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.FRESH || status == PlaylistStatus.EXPANDED
                    || status == PlaylistStatus.SAVED || status == PlaylistStatus.ERROR_SAVING) {
                showPlaylist(Audio275632_PlaylistManager.getCurrentPlaylist());
            }
            setRefreshing(false);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AdHelper.refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (playlist != null) {
            int position = layoutManager.findFirstVisibleItemPosition();
            getPreferences(MODE_PRIVATE).edit().putInt("listIndex", Math.max(position, 0)).apply();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // While the manager saves or expands, it already holds the list it will write.
        if (playlist != null && !Audio275632_PlaylistManager.isSavingOrExpanding(this)) {
            Audio275632_PlaylistManager.setCurrentPlaylist(playlist);
            startService(new Intent(Audio275632_PlaylistManager.ActionSave, null, this, Audio275632_PlaylistManager.class)
                    .putExtra(Audio275632_PlaylistManager.ExtraFileName, PLAYLIST_FILE));
        }
        handler.removeCallbacks(progressUpdater);
        setBlinking(false);
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        audioService = null;
        unregisterReceiver(audioServiceReceiver);
        unregisterReceiver(playlistManagerReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A lookup still running must not open a dialog on this destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        outState.putString("StreamErrorUrl", errorMessage);
        outState.putStringArray("TrackInfo", new String[]{infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription});
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.getScrollY();
        }
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            findViewById(R.id.music_controls).setBackgroundColor(color);
        }
        if (textColor != -1) {
            accentColor = textColor;
        }
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        iconColor = toolbarTheme != 0
                ? ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor) : accentColor;
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            ((ImageView) findViewById(id)).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
            ((TextView) findViewById(id)).setTextColor(accentColor);
        }
        updateModeIndicators();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio275632_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void loadPlaylist() {
        startService(new Intent(Audio275632_PlaylistManager.ActionLoad, null, this, Audio275632_PlaylistManager.class)
                .putExtra(Audio275632_PlaylistManager.ExtraFileName, PLAYLIST_FILE)
                .putExtra(Audio275632_PlaylistManager.ExtraMaxAgeInMilliSecs, PLAYLIST_MAX_AGE));
    }

    /**
     * Hands the manager an empty playlist carrying this screen's path, modes and class as the
     * template, then has it expand the resource arrays and save the result.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(this);
        template.path = PLAYLIST_PATH;
        template.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        template.shuffleMode = loadShuffleMode();
        template.repeatMode = loadRepeatMode();
        template.className = getClass().getName();
        Audio275632_PlaylistManager.setCurrentPlaylist(template.build());

        startService(new Intent(Audio275632_PlaylistManager.ActionExpand, null, this, Audio275632_PlaylistManager.class)
                .putExtra(Audio275632_PlaylistManager.ExtraFilesResId, R.array.Audio275632_track_files)
                .putExtra(Audio275632_PlaylistManager.ExtraTitlesResId, R.array.Audio275632_track_titles)
                .putExtra(Audio275632_PlaylistManager.ExtraDescriptionsResId, R.array.Audio275632_track_descriptions)
                .putExtra(Audio275632_PlaylistManager.ExtraTrackTypesResId, R.array.Audio275632_track_types)
                .putExtra(Audio275632_PlaylistManager.ExtraFileName, PLAYLIST_FILE)
                .putExtra(Audio275632_PlaylistManager.ExtraSaveAfterExpanding, true));
        setRefreshing(true);
    }

    /** Shows a loaded or expanded list, in the stored modes; null changes nothing. */
    private void showPlaylist(Playlist loaded) {
        if (loaded == null) {
            return;
        }
        playlist = loaded;
        sharePlaylistWithService();
        playlist.shuffleMode = loadShuffleMode();
        playlist.repeatMode = loadRepeatMode();
        adapter.setPlaylist(playlist);
        if (!listPositionRestored) {
            listPositionRestored = true;
            layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
        }
        updatePlayerBar();
    }

    /**
     * When the service holds this screen's list, both use one object, so the current track and
     * the order stay in step. A list with new content (after a refresh) replaces the service's,
     * with the playing track kept current.
     */
    private void sharePlaylistWithService() {
        if (audioService == null || playlist == null) {
            return;
        }
        Playlist playing = audioService.getPlaylist();
        if (playlist.matches(playing)) {
            playlist = playing;
        } else if (playlist.isSamePlaylist(playing)) {
            AudioItem current = audioService.getCurrentItem();
            int index = current != null ? playlist.indexOf(current.uri) : -1;
            if (index != -1) {
                playlist.setCurrentIndex(index);
            }
            audioService.setPlaylist(playlist);
        }
    }

    private void setRefreshing(boolean on) {
        refreshing = on;
        if (refreshMenuItem != null) {
            if (on) {
                MenuItemCompat.expandActionView(refreshMenuItem);
            } else {
                MenuItemCompat.collapseActionView(refreshMenuItem);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio275632_PlaylistManager.ActionPlaylistLoaded.equals(action)) {
                showPlaylist(Audio275632_PlaylistManager.getCurrentPlaylist());
            } else if (Audio275632_PlaylistManager.ActionPlaylistLoadingCancelled.equals(action)) {
                // No saved copy, or one too old: the list is built again from the resources.
                expandPlaylist();
            } else if (Audio275632_PlaylistManager.ActionPlaylistExpanded.equals(action)) {
                setRefreshing(false);
                showPlaylist(Audio275632_PlaylistManager.getCurrentPlaylist());
            } else if (Audio275632_PlaylistManager.ActionError.equals(action)) {
                String status = intent.getStringExtra(Audio275632_PlaylistManager.ExtraStatus);
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(status) || PlaylistStatus.CANCELLED_EXPANDING.name().equals(status)) {
                    setRefreshing(false);
                }
            }
        }
    }

    /** True when the service is bound and plays (or holds) this screen's list. */
    private boolean isPlayingHere() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** Makes the track at the position current and has the service play this list from it. */
    private void playTrack(int position) {
        if (audioService == null || playlist == null || playlist.getItem(position) == null) {
            return;
        }
        playlist.setCurrentIndex(position);
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                .putExtra(EXTRA_TRACK_INDEX, position));
        adapter.notifyDataSetChanged();
    }

    /** Next or previous: through the service while it has this list, else only the cursor moves. */
    private void step(boolean forward) {
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (isPlayingHere()) {
            sendPlayerAction(forward ? audioService.getNextAction() : audioService.getPrevAction());
        } else {
            if (forward) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            } else {
                playlist.previous();
            }
            adapter.notifyDataSetChanged();
        }
    }

    private void sendPlayerAction(String action) {
        startService(new Intent(action, null, this, AudioService.class));
    }

    /**
     * Shows the service's title, time, duration and state while it has this list: the bar is
     * enabled for a prepared track, the time runs while playing and blinks while paused.
     */
    private void updatePlayerBar() {
        boolean here = isPlayingHere();
        boolean prepared = here && audioService.hasTrack();
        handler.removeCallbacks(progressUpdater);
        seekBar.setEnabled(prepared);
        if (prepared) {
            seekBar.setMax(audioService.getDuration());
            showPosition(audioService.getPosition());
            totalTimeView.setText(TimeFormatter.format(audioService.getDuration()));
            if (audioService.isPlaying()) {
                handler.postDelayed(progressUpdater, 1000);
            }
        }
        if (here && !audioService.isStopped()) {
            setTrackTitle(audioService.getNowPlayingText());
        }
        boolean active = here && (audioService.isPlaying()
                || audioService.getPlaybackState() == AudioService.PlaybackState.Preparing);
        playButton.setVisibility(active ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(active ? View.VISIBLE : View.GONE);
        setBlinking(here && audioService.isPaused());
    }

    private void showPosition(int ms) {
        seekBar.setProgress(Math.max(ms, 0));
        currentTimeView.setText(TimeFormatter.format(ms));
    }

    private void setBlinking(boolean on) {
        if (on) {
            blinker.start();
        } else {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String text) {
        statusText = text;
        trackTitleView.setText(text);
    }

    /** Follows the service while it plays this list; broadcasts about other lists are ignored. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isPlayingHere()) {
                return;
            }
            String action = intent.getAction();
            if (STATE_CHANGED.equals(action)) {
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra(APP + "extra.STATE"));
                if (state == AudioService.PlaybackState.Preparing || state == AudioService.PlaybackState.Stopped) {
                    showPosition(0);
                    totalTimeView.setText(TimeFormatter.format(0));
                }
                if (state == AudioService.PlaybackState.Stopped) {
                    setTrackTitle("");
                }
                updatePlayerBar();
                adapter.notifyDataSetChanged();
            } else if (POSITION_CHANGED.equals(action)) {
                showPosition(intent.getIntExtra(APP + "extra.SEEK_POSITION", 0));
            } else if (NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra(APP + "extra.NOW_PLAYING_TEXT");
                setTrackTitle(text != null && text.length() > 0 ? text : getString(R.string.no_track));
            } else if (TRACK_CHANGED.equals(action)) {
                adapter.notifyDataSetChanged();
            } else if (PLAYER_ERROR.equals(action)) {
                String message = intent.getStringExtra(APP + "extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private SharedPreferences modePreferences() {
        return getSharedPreferences(MODE_PREFERENCES, MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        return Playlist.ShuffleMode.valueOf(modePreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private Playlist.RepeatMode loadRepeatMode() {
        return Playlist.RepeatMode.valueOf(modePreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Applies the mode to this list and to the one the service plays (the mode is shared by all
     * audio screens), stores it and says so in a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode) {
        Playlist playing = audioService != null ? audioService.getPlaylist() : null;
        for (Playlist p : new Playlist[]{playlist, playing != playlist ? playing : null}) {
            if (p != null) {
                p.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    p.shuffle();
                }
            }
        }
        modePreferences().edit().putString("PLAYLIST_MODE", mode.name()).apply();
        adapter.notifyDataSetChanged();
        updateModeIndicators();
        showModeToast(mode == Playlist.ShuffleMode.SHUFFLE ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off);
    }

    private void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        modePreferences().edit().putString("REPEAT_MODE", mode.name()).apply();
        updateModeIndicators();
        showModeToast(mode == Playlist.RepeatMode.ONE_TRACK ? R.string.repeating_current_song
                : mode == Playlist.RepeatMode.ALL_TRACKS ? R.string.repeating_all_songs : R.string.repeat_is_off);
    }

    /** An indicator takes the accent colour while its mode is on. */
    private void updateModeIndicators() {
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        shuffle.setColorFilter(loadShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? accentColor : iconColor, PorterDuff.Mode.SRC_IN);
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        ImageButton repeat = findViewById(R.id.indicator_repeat);
        repeat.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        repeat.setColorFilter(repeatMode != Playlist.RepeatMode.OFF ? accentColor : iconColor, PorterDuff.Mode.SRC_IN);
    }

    /** One toast is reused, so quick taps replace the message instead of queueing it. */
    private void showModeToast(int resId) {
        if (modeToast != null) {
            modeToast.cancel();
        }
        modeToast = Toast.makeText(this, resId, Toast.LENGTH_SHORT);
        modeToast.show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.play) {
            playTrack(playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0);
        } else if (id == R.id.pause) {
            if (audioService != null) {
                sendPlayerAction(audioService.getPauseAction());
            }
        } else if (id == R.id.prev || id == R.id.next) {
            step(id == R.id.next);
        } else if (id == R.id.indicator_shuffle) {
            setShuffleMode(loadShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? Playlist.ShuffleMode.SEQUENTIAL : Playlist.ShuffleMode.SHUFFLE);
        } else if (id == R.id.indicator_repeat) {
            // OFF, then the current song, then all songs, then OFF again.
            Playlist.RepeatMode mode = loadRepeatMode();
            setRepeatMode(mode == Playlist.RepeatMode.OFF ? Playlist.RepeatMode.ONE_TRACK
                    : mode == Playlist.RepeatMode.ONE_TRACK ? Playlist.RepeatMode.ALL_TRACKS : Playlist.RepeatMode.OFF);
        }
    }

    @Override
    public void onTrackSelected(int position) {
        playTrack(position);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.getItem(position) != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    /** The item id is the row's position. */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int group = menuItem.getGroupId();
        if (group != GROUP_SHARE && group != GROUP_TRACK_INFO) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (group == GROUP_SHARE) {
            share(describeItem(item));
        } else {
            // Dialog 3 starts the lookup of this item in onPrepareDialog.
            trackInfoItem = item;
            showDialog(DIALOG_GETTING_TRACK_INFO);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        setRefreshing(refreshing);
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? R.id.shuffle_mode_on : R.id.shuffle_mode_off).setChecked(true);
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        menu.findItem(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                : repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            expandPlaylist();
        } else if (id == R.id.share) {
            shareNowPlaying();
        } else if (id == R.id.goto_current_track) {
            int current = playlist != null ? playlist.getCurrentIndex() : -1;
            if (current != -1) {
                layoutManager.scrollToPosition(current);
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.shuffle_mode_off || id == R.id.shuffle_mode_on) {
            setShuffleMode(id == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
        } else if (id == R.id.repeat_mode_off || id == R.id.repeat_mode_single || id == R.id.repeat_mode_all) {
            setRepeatMode(id == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK
                    : id == R.id.repeat_mode_all ? Playlist.RepeatMode.ALL_TRACKS : Playlist.RepeatMode.OFF);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                sendPlayerAction(audioService.getStopAction());
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * "Listening to Title (Album, Artist, Year)", naming only the details the track has, then
     * its uri when that is a web link. A track without a title is named by its uri alone.
     */
    private String describeItem(AudioItem item) {
        String text;
        if (item.title == null || item.title.length() == 0) {
            text = item.uri != null ? item.uri : "";
        } else {
            StringBuilder details = new StringBuilder();
            for (String detail : new String[]{item.album, item.artist, item.year}) {
                if (detail != null && detail.length() > 0) {
                    details.append(details.length() > 0 ? ", " : "").append(detail);
                }
            }
            text = details.length() > 0 ? item.title + " (" + details + ")" : item.title;
            if (item.isRemote()) {
                text += " " + item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Shares what the service plays (with its web link), else this list's current track, else the
     * app's name.
     */
    private void shareNowPlaying() {
        String text;
        if (audioService != null && audioService.hasTrack()) {
            text = getString(R.string.listening_to, audioService.getNowPlayingText());
            AudioItem current = audioService.getCurrentItem();
            if (current != null && current.isRemote()) {
                text += " " + current.uri;
            }
        } else if (playlist != null && playlist.getCurrentItem() != null) {
            text = describeItem(playlist.getCurrentItem());
        } else {
            text = getString(R.string.listening_to, SourceLabels.getLabel(this, 0));
        }
        share(text);
    }

    private void share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            trackInfoView = (ScrollView) LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, (dialog, button) -> showingTrackInfo = false)
                    .setOnCancelListener(dialog -> showingTrackInfo = false)
                    .create();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the lookup, so no info dialog follows.
            progressDialog.setOnCancelListener(dialog -> {
                if (trackInfoTask != null) {
                    trackInfoTask.cancel(true);
                }
                clearTrackInfo();
                removeDialog(DIALOG_GETTING_TRACK_INFO);
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 2 shows the info fields, each section hidden when empty; year and stream status are
     * not used by this screen (a stream's status goes in the comment). Dialog 3 starts the lookup
     * of trackInfoItem, also when it is restored after a rotation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
            showInfoSection(R.id.artist_line, R.id.artist_heading, R.id.artist_text, infoArtist);
            showInfoSection(R.id.album_line, R.id.album_heading, R.id.album_text, infoAlbum);
            showInfoSection(R.id.year_line, R.id.year_heading, R.id.year_text, null);
            showInfoSection(R.id.shoutcast_line, R.id.shoutcast_heading, R.id.shoutcast_text, null);
            showInfoSection(R.id.genre_line, R.id.genre_heading, R.id.genre_text, infoGenre);
            showInfoSection(R.id.comment_line, R.id.comment_heading, R.id.comment_text, infoComment);
            showInfoSection(R.id.description_line, R.id.description_heading, R.id.description_text, infoDescription);
            final ScrollView scrollView = trackInfoView;
            scrollView.post(() -> scrollView.scrollTo(0, trackInfoScrollY));
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            startTrackInfoLookup();
        }
    }

    /**
     * Looks up trackInfoItem with the helper for its kind; each helper ends in dialog 2 or in the
     * error toast. The results that come at once are posted, so dialog 3 is not removed while it
     * is being prepared.
     */
    private void startTrackInfoLookup() {
        final AudioItem item = trackInfoItem;
        if (item == null) {
            handler.post(new Audio275632_TrackInfoErrorToast(this));
        } else if (item.type != null && item.type.isLiveStream()) {
            if (item.uri != null && item.uri.equals(errorMessage)) {
                handler.post(() -> showTrackInfo(item, TrackInfo2.empty()));
            } else {
                CacheTask task = new CacheTask(new Audio275632_StreamInfoListener(this, item));
                trackInfoTask = task;
                task.execute(item.uri);
            }
        } else if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(new Audio275632_TrackInfoListener(this, item));
            try {
                AssetFileDescriptor descriptor = getAssets().openFd(FOLDER + "/" + item.uri);
                trackInfoTask = task;
                task.execute(new AssetFileDescriptor[]{descriptor});
            } catch (IOException e) {
                e.printStackTrace();
                clearTrackInfo();
                handler.post(new Audio275632_TrackInfoFallback(this, item));
            }
        } else {
            FileInfoTask task = new FileInfoTask(new Audio275632_TrackInfoListener(this, item));
            trackInfoTask = task;
            task.execute(item.uri);
        }
    }

    private void showInfoSection(int lineId, int headingId, int textId, String value) {
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        TextView text = trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    /** Ends the pending lookup, so it is no longer saved as "GettingTrackInfo". */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Shows a live stream's info: its title with the song now playing below a blank line, and
     * the status block as the comment. The empty status (no page read) leaves title and
     * description only.
     */
    void showTrackInfo(AudioItem item, TrackInfo2 info) {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        clearTrackInfo();
        String newline = System.getProperty("line.separator");
        infoTitle = item.title;
        infoComment = "";
        if (info != null && info != TrackInfo2.empty()) {
            if (info.getSongTitle().length() > 0) {
                infoTitle = item.title + newline + newline + info.getSongTitle();
            }
            infoComment = getString(info.online ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        infoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
    }

}
