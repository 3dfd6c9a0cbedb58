package com.mivorio.dev710560.app759813;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist the screens hand over (the same object, so index and order are shared) with
 * MediaPlayer. Screens bind for queries (a ServiceBinder) and start it with the audio actions:
 * PLAY (extra TRACK_INDEX), PAUSE, STOP, NEXT, PREVIOUS; START is the binding intent. A track is a
 * bundled asset under playlist.folder, a local file, a downloaded copy in the cache or an http
 * URL (then it is streaming). Each change is broadcast to the app: STATE_CHANGED (STATE = PlaybackState name, PLAYER_TYPE,
 * CURRENT_ITEM), POSITION_CHANGED (SEEK_POSITION ms, each second while playing and on seek),
 * NOW_PLAYING_TEXT_CHANGED (NOW_PLAYING_TEXT), TRACK_CHANGED and ERROR (ERROR_MESSAGE).
 * Audio focus is asked for before each start; a loss pauses, a loss that may duck lowers the volume.
 */
public class AudioService extends Service implements AudioFocusListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String P = "com.mivorio.dev710560.app759813";
    private static final String ACTION_PLAY = P + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = P + ".audio.action.PAUSE";
    private static final String ACTION_STOP = P + ".audio.action.STOP";
    private static final String ACTION_NEXT = P + ".audio.action.NEXT";
    private static final String ACTION_PREVIOUS = P + ".audio.action.PREVIOUS";
    private static final String BROADCAST = P + ".broadcast.";
    private static final String EXTRA = P + ".extra.";
    private static final float DUCK_VOLUME = 0.2f;

    /** Start offset in ms for the next prepared track; reset to 0 once applied. */
    public int startIndex;

    private Playlist playlist;
    /** The track loaded in the player; null when stopped. */
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean prepared, streaming;
    /** The playlist that the current item was loaded from. */
    private Playlist loadedFrom;
    private PlaybackState state = PlaybackState.Stopped;
    private int playerType;
    /** Whether a pause forced by a focus loss is undone when the focus comes back. */
    private boolean autoPlay = true;
    private boolean pausedByFocusLoss;
    private float volume = 1f;
    private AudioFocusHelper focusHelper;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                sendPosition(getPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper(this, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            switch (action) {
                case ACTION_PLAY:
                    play(intent.getIntExtra(EXTRA + "TRACK_INDEX", 0));
                    break;
                case ACTION_PAUSE:
                    pause();
                    break;
                case ACTION_STOP:
                    stop();
                    break;
                case ACTION_NEXT:
                    if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                        load();
                    }
                    break;
                case ACTION_PREVIOUS:
                    if (playlist != null && playlist.previous()) {
                        load();
                    }
                    break;
                default:
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(focusHelper);
        super.onDestroy();
    }

    /**
     * Plays the item at index (0 when out of range): the paused track resumes, the track already
     * preparing or playing goes on, any other is loaded.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        if (player != null && playlist.isSamePlaylist(loadedFrom) && playlist.getItem(index).isSameTrack(currentItem)) {
            if (state == PlaybackState.Paused) {
                resume();
            } else {
                setState(state);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        load();
    }

    /** Loads the playlist's current item into a new player, which starts once prepared. */
    private void load() {
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        loadedFrom = playlist;
        if (currentItem == null) {
            stop();
            return;
        }
        pausedByFocusLoss = false;
        streaming = currentItem.isRemote();
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setVolume(volume, volume);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(
                        (folder == null || folder.isEmpty()) ? currentItem.uri : folder + "/" + currentItem.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                // A downloaded copy in the cache is played instead of the network.
                String cached = currentItem.isDownloadable() ? new AudioCacheMap().getUrl(currentItem.uri) : null;
                if (cached != null && new File(cached).exists()) {
                    streaming = false;
                    player.setDataSource(cached);
                } else {
                    player.setDataSource(currentItem.uri);
                }
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w("AudioService", "cannot play " + currentItem.uri, e);
            fail();
        }
    }

    private void start() {
        focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
        handler.removeCallbacks(positionTicker);
        handler.post(positionTicker);
    }

    /** Starts the prepared track again; while it is still preparing, it starts once prepared. */
    private void resume() {
        if (prepared) {
            start();
        } else {
            setState(PlaybackState.Preparing);
        }
    }

    /** A track still preparing stays paused once prepared. */
    private void pause() {
        pausedByFocusLoss = false;
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        pausedByFocusLoss = false;
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(focusHelper);
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /** Stops, then reports the error, so the message is what the screens' title is left with. */
    private void fail() {
        String message = getString(R.string.unable_to_play, getNowPlayingText());
        stop();
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startIndex > 0) {
            mp.seekTo(startIndex);
        }
        startIndex = 0;
        if (state == PlaybackState.Preparing) {
            start();
        }
    }

    /**
     * Plays the track the playlist moves on to (in its repeat mode and order; repeating one track
     * plays it again), or stops at the end.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            load();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w("AudioService", "MediaPlayer error " + what + "/" + extra);
        fail();
        return true;
    }

    @Override
    public void onFocusGained() {
        volume = 1f;
        if (player != null) {
            player.setVolume(volume, volume);
        }
        if (pausedByFocusLoss && autoPlay && state == PlaybackState.Paused) {
            resume();
        }
        pausedByFocusLoss = false;
    }

    @Override
    public void onFocusLoss(boolean canDuck) {
        if (canDuck) {
            volume = DUCK_VOLUME;
            if (player != null) {
                player.setVolume(volume, volume);
            }
        } else if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            pause();
            pausedByFocusLoss = true;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType).putExtra(EXTRA + "CURRENT_ITEM", currentItem));
    }

    private void sendPosition(int ms) {
        send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps the very object, so the screen that adopts it shares the index and the order. */
    public void setPlaylist(Playlist p) {
        playlist = p;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** ms, -1 while no track is prepared. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** ms, -1 while no track is prepared. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** The current track's title (its uri when it has none), or the no_track text. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return (currentItem.uri != null && currentItem.uri.length() > 0) ? currentItem.uri : getString(R.string.no_track);
    }

    /** Whether a track is prepared, so duration and position are known. */
    public boolean hasTrack() {
        return player != null && prepared;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    /** Seeks the prepared track; without one it does nothing. */
    public void seekTo(int ms) {
        if (hasTrack()) {
            player.seekTo(ms);
            sendPosition(ms);
        }
    }

    /** Whether playback paused by a focus loss resumes when the focus comes back (default true). */
    public void setAutoPlay(boolean b) {
        autoPlay = b;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Whether the loaded track comes over the network rather than from an asset or a file. */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode m) {
        if (playlist != null) {
            playlist.repeatMode = m;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
