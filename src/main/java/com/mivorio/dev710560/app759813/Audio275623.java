/*
 * An Android screen that shows one audio playlist in a RecyclerView and controls a bound playback
 * service and a bound download-cache service, through direct calls and start intents. onStart
 * binds both services and registers four broadcast receivers, and onStop saves state, cancels the
 * cache sync pass, unbinds and unregisters them. The list comes from one of two places. Either
 * onCreate builds it straight from string-array resources, or, when those resources make it
 * expandable, a separate playlist manager service loads or expands it. The manager then broadcasts
 * back, and the receiver swaps the new list in and hands it to the player. Player broadcasts drive
 * the seek bar, the play/pause buttons, the title and a blinking time while paused, and are
 * ignored unless the player is on this screen's list. Shuffle and repeat modes live in shared
 * preferences and are copied onto both this list and the service's list.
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
import android.text.format.DateUtils;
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev710560.app759813.CacheItem.CacheState;
import com.mivorio.dev710560.app759813.Playlist.PlaylistExpander;
import com.mivorio.dev710560.app759813.Playlist.PlaylistLoadMode;
import com.mivorio.dev710560.app759813.Playlist.RepeatMode;
import com.mivorio.dev710560.app759813.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The adapter created in refreshList receives this activity three times: as the context, as the
 * track-select listener that starts playback, and as the item-click listener that builds the
 * per-row context menu.
 */
public class Audio275623 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ItemClickListener
{
    private static boolean initialized = true;
    /**
     * Holds the vibrant swatch color passed to onToolbarSwatchReady, which paints the music
     * controls background with it; a vibrant value of -1 leaves both the field and the background
     * unchanged.
     */
    private int swatchColor;
    /**
     * Static, so one helper instance is shared by every instance of this screen; isParentReachable
     * asks it with this activity and the fixed key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Vertical offset of the track info ScrollView. onSaveInstanceState writes it only while the
     * dialog is showing, onCreate reads it back with 0 as default, and onPrepareDialog applies it.
     * showTrackInfo and prepareTrackInfoDialog reset it to 0 so a new track opens at the top.
     */
    int scrollY;
    /**
     * These six strings are what the track info dialog shows. onPrepareDialog hides the heading,
     * separator line and text of any section whose string is null or empty, and they survive
     * recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched or is about to be fetched. It is non-null from a
     * TRACK_INFO menu choice until showTrackInfo, clearTrackInfo, a cancel or onDestroy clears it.
     * It is saved as "GettingTrackInfo", so a recreated screen knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task, set to a CacheTask, AssetInfoTask or FileInfoTask in
     * onPrepareDialog. Cancelling the progress dialog or destroying the activity cancels it with
     * interruption and drops the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A uri that isDifferentFromLastBad compares against. A live item whose uri equals it gets
     * empty info shown instead of a new fetch. Declared volatile so a write made on another thread
     * is seen by the thread that reads it. It is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is open; the dialog's OK button and cancel clear it. In onCreate,
     * a restored true value lets a saved playlist of any age be loaded, so the list does not
     * change under an open dialog.
     */
    boolean showingTrackInfo;

    /**
     * Set from Playlist.isExpandable over the track type and file arrays. When true, the list goes
     * through the manager service, the refresh menu item is kept, onStop saves the list and
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or onServiceConnected starts track 0 and then clears it. onCreate
     * sets it to false, and no other shown assignment sets it to true.
     */
    private boolean restorePending;

    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item of the options menu. It is null until onCreateOptionsMenu runs, and also
     * when the menu removed that item, so the refresh animation helpers check it first.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to animate refresh made while refreshItem was still null.
     * onCreateOptionsMenu replays it once the item exists, and it is kept across recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * lists, and it is saved and restored with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * Passed to SourceLabels.getLabel to build share text when no title is available; no shown
     * code changes it from -1.
     */
    int sourceIndex = -1;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and reapplied in onCreate. Stop handling compares it with the no_track string
     * to decide whether to blank the title.
     */
    private String statusText;
    /**
     * The list this screen shows and hands to the player. Manager broadcasts replace it, and
     * onServiceConnected may swap in the service's own object when both hold the same playlist,
     * after which changes to one are seen through both.
     */
    private Playlist playlist;

    /**
     * Set from bindService's result in onStart and again on connect; onStop unbinds the cache
     * connection only while it is true.
     */
    private boolean cacheServiceBound;

    private CacheStore cacheLoader;

    /**
     * Ids for the two managed dialogs that onCreateDialog builds and onPrepareDialog fills.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Request codes that also select the sound kind. They equal the context-menu groups RINGTONE,
     * NOTIFICATION and ALARM, which onContextItemSelected passes on as the literals 1, 2 and 3.
     */
    private static final int PERMISSIONS_FOR_RINGTONE = 1;
    private static final int PERMISSIONS_FOR_NOTIFICATION = 2;
    private static final int PERMISSIONS_FOR_ALARM = 3;

    /**
     * Request code for the system write-settings screen. It is kept apart from 1 to 3 so
     * onActivityResult can tell this return from the permission request codes.
     */
    private static final int PERMISSION_FROM_WRITE_SETTINGS = 50;

    /**
     * These two carry the chosen sound kind and track index across a permission or settings round
     * trip; -1 means nothing is pending. Every decline, cancel or finished result resets both to
     * -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    // Player widgets.
    private SeekBar seekBar;
    /**
     * View references are looked up lazily by the setters and cleared in onStop, so they are
     * fetched again after the screen comes back.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Read from PodcastPreferences on each onStart; the intents sent in shown code still pass
     * player type 0.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One toast is reused by showToast, so repeated shuffle or repeat taps replace the text on
     * screen instead of queueing toasts.
     */
    private Toast toast = null;

    /**
     * applyToolbarColors recomputes both colors. Active tints the buttons and time texts and shows
     * a mode that is on; inactive tints the shuffle and repeat indicators when their mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Set in playerConnection from the binder and cleared in onDestroy; an unbind keeps the
     * reference.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true on connect. bindRequested is true from the bind call until onStop,
     * so onStart does not bind twice while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioCacheService cacheService;

    /**
     * These flags gate both the context-menu entries and their handlers. With the values set here,
     * only sharing and track info are offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * When true, onCreateOptionsMenu shows share as an always-visible toolbar action with its
     * icon; when false, the item is removed.
     */
    private boolean showShareItem = true;

    /**
     * Tells the next blink tick whether to show or hide the current time; each tick flips it.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity on its thread; showTrackInfo and the track-info error paths post
     * to it so dialog changes run there, outside the callback that triggered them.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Each receiver is non-null only while registered, between onStart and onStop, and is
     * recreated on the next onStart.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * The cache reconciliation pass started when the cache service connects; onStop cancels it and
     * drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once in onCreateDialog for the info dialog, then read by onPrepareDialog to fill
     * fields and by onSaveInstanceState to read the scroll offset.
     */
    private View infoView;

    /**
     * Registered in onStart for the result actions of the ringtone service and unregistered in
     * onStop.
     */
    public final class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app759813.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app759813.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns the player service's broadcasts into changes of the seek bar, times, title, play/pause
     * buttons and list rows.
     */
    public final class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped when the service has no list, this screen has none, or the
            // two are different playlists, so playback started elsewhere never moves these
            // controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev710560.app759813.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev710560.app759813.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app759813.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException when the STATE extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        // onStop nulls the seek bar reference, so a broadcast arriving after a
                        // restart looks it up again before resetting it.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        // The blinker runs only while paused. Setting VISIBLE right after stop
                        // shows the time at once, whatever the last blink tick left.
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked only when it shows something other than the
                        // no_track string; a "no track" message that is already shown stays.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))
                                ) {
                            setTrackTitle("");
                        }

                        break;

                    // Paused keeps the position shown and only starts the blinker, which makes the
                    // time flash until a Stopped, Preparing or Playing state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;

                    // Preparing shows the service's now-playing text and resets position and time
                    // to zero before playback starts, so the previous track's position does not
                    // linger.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;

                    // updateSeekBar re-reads duration and position from the service and schedules
                    // progressUpdater, which then ticks once a second while playing.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                }

                // Refresh the rows so they show the new play state.
                RecyclerView.Adapter adapter = (recyclerView != null) ? recyclerView.getAdapter() : null;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev710560.app759813.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes in the same units the service uses for getDuration, which
                // updateSeekBar set as the seek bar's maximum, so it can be applied directly.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev710560.app759813.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            else if ("com.mivorio.dev710560.app759813.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev710560.app759813.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string. Non-empty text is blanked
                // while the service is stopped, unless the title currently shows no_track, which
                // matches the Stopped branch above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))
                                ) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev710560.app759813.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app759813.broadcast.ERROR".equals(action)) {
                // The error text replaces the title; an error broadcast without a message leaves
                // the title as it was.
                String message = intent.getStringExtra("com.mivorio.dev710560.app759813.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Plays a track of this playlist that was downloaded, or found in the cache, with autoplay;
     * the service plays the downloaded copy.
     */
    public final class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Finds the broadcast uri in this list; the position is -1 when there is no list or
            // the uri belongs to another playlist, and then nothing plays even with autoplay set.
            final int position = (playlist != null) ?
                    playlist.indexOf(intent.getStringExtra("com.mivorio.dev710560.app759813.extra.FROM_URI")) : -1;
            if (intent.getBooleanExtra("com.mivorio.dev710560.app759813.extra.AUTOPLAY", false) && position >= 0) {
                playTrack(position);
            }
        }
    }

    /**
     * Handles the manager service's answers to the load and expand requests sent by loadPlaylist
     * and expandPlaylist, as well as its save and error reports.
     */
    public final class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app759813.Audio275623.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Must be computed before playlist is replaced below, because isSamePlaylist
                // compares the service's list with the old playlist. It is true when the service
                // has no list yet or is playing the old one.
                boolean playing = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The current modes are captured before the swap and written onto the incoming
                // list, so a loaded list does not override the user's shuffle and repeat choice.
                RepeatMode oldRepeat = getRepeatMode();
                ShuffleMode oldShuffle = getShuffleMode();
                // The manager publishes its result in a static slot that expandPlaylist and
                // savePlaylist also write. A null result leaves the current list and controls
                // untouched.
                Playlist newPlaylist = Audio275623_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Sends a SAVE request for the list just loaded, which also puts this list
                    // back into the manager's shared slot.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // After the swap, isPlayingCurrentPlaylist can give a different answer, so the
                    // seek bar and buttons are rebound.
                    updateSeekBar();

                    // Same as the Paused broadcast: the time blinks while the service is paused
                    // on this list.
                    boolean pausedAfterPlaying = (audioService != null) &&
                            isPlayingCurrentPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused);
                    if (pausedAfterPlaying) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev710560.app759813.Audio275623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a full expansion from the resource arrays, which
                // also starts the refresh animation.
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app759813.Audio275623.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app759813.Audio275623.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED, but without a save request here, since
                // expandPlaylist asked the manager to save after expanding, and without restarting
                // the blinker.
                boolean playing = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode oldRepeat = getRepeatMode();
                ShuffleMode oldShuffle = getShuffleMode();
                Playlist newPlaylist = Audio275623_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh animation ends on every EXPANDED broadcast, even one with no list in
                // the shared slot.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev710560.app759813.Audio275623.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, which is ending the animation.
                // PlaylistStatus.valueOf throws for a status name that is not one of its
                // constants.
                String status = intent.getStringExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /*
     * Hands the new playlist to the audio service, keeping the service's
     * current track selected in it where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without both a service and a list. If the service has no list yet, it is
        // skipped straight to receiving this one.
        if (audioService != null && newPlaylist != null) {
            Playlist oldServicePlaylist = audioService.getPlaylist();
            // All index transfer below depends on the service already holding a list whose current
            // track can be carried over.
            if (oldServicePlaylist != null) {
                Playlist.prepare();
                // The match is tested against the list still shown, not the new one. A service
                // list that neither matches it nor is the same playlist as the new one belongs to
                // other playback, so the method returns and the service keeps it.
                if (!oldServicePlaylist.matches(playlist)) {
                    if (!oldServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only while the item at that index is
                    // the service's current item. Otherwise the current item is searched in the
                    // new list, first as an item and then by uri. Example: the track playing at
                    // index 3 appears at index 5 after reloading, so 5 is selected.
                    int newIndex = oldServicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(oldServicePlaylist.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1, or any other index the new list rejects, leaves the new
                    // list's own current index unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Copies the service's playback state so that savePlaylistState later writes the
                // state actually in effect.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reconciles the cache service's per-uri entries with the files on disk and with what the
     * player is doing, on a background thread. The activity field must be set before execute. The
     * result is a Boolean that is true when any entry was written, and onPostExecute then redraws
     * the rows.
     */
    private final class CacheSyncTask extends AsyncTask {
        Audio275623 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;
            // With no list or no cache service yet, nothing is checked and false is returned, so
            // no redraw follows.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean checkCacheWithAudioService = CachePreferences.isAutoCleanupEnabled();
                boolean downloadQueuedFiles = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item, and the play-state updates below are skipped because
                    // playingPlaylist is false.
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Cancellation is checked before each item, so onStop's cancel ends the
                        // loop at the next item and onPostExecute is not called.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded entry keeps its flag only when auto-cleanup checking
                                // is on and the file named by getText(uri) exists. Otherwise the
                                // flag is written as false and the rows are refreshed afterwards.
                                if (cacheItem.downloaded && !(checkCacheWithAudioService && (activity.cacheService != null && uri != null && uri.length() > 0 && new File(
                                        activity.cacheService.getText(uri)).exists()))) {
                                    activity.cacheService.putBoolean(uri, false);
                                    result = true;
                                }

                                CacheState state = cacheItem.state;
                                // Queued entries start downloading only with auto-download on, for
                                // downloadable items that are not live streams. The call uses the
                                // same arguments as context group 12, which downloads without
                                // autoplay.
                                if (downloadQueuedFiles && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.download(item.uri, false, false);
                                } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                    if (!playingPlaylist || !isCurrentItem) {
                                        activity.cacheService.putTyped(uri, CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current track gets STREAMING, PLAYING or PAUSED from the live
                            // service state, even when it had no cache entry; a stopped service
                            // leaves its entry as it is.
                            if (playingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.putTyped(uri, CacheState.STREAMING);
                                        result = true;
                                    }
                                    else {
                                        activity.cacheService.putTyped(uri, CacheState.PLAYING);
                                        result = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.putTyped(uri, CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded-flag pass runs, and play
                    // states are left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded && !(checkCacheWithAudioService && (activity.cacheService != null && uri != null && uri.length() > 0 && new File(
                                        activity.cacheService.getText(uri)).exists()))) {
                                    activity.cacheService.putBoolean(uri, false);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask passes its result to onPostExecute as an Object.
            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            // Redraws only for a pass that finished and changed something, and only while the list
            // view still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Each tick flips the current time between visible and invisible. The Paused broadcast, a
     * paused service on connect and a reloaded paused list start it; the other states and onStop
     * stop it, and the state handlers then force the time visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reads the position from the service and shows it. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
                else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }

                // It reposts itself only while the service plays, so the chain ends by itself
                // after a pause or stop; updateSeekBar starts it again when needed.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * False for a null uri and for the uri last recorded as bad. Example: lastBadHtml is null and
     * the uri is "a", so the result is true and a fetch is started.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Starts a full expansion in the manager service. The answer arrives as PLAYLIST_EXPANDED or
     * ERROR, handled by PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app759813.Audio275623.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio275623_PlaylistManager.class
                );

        // The list put in the shared slot has only path, modes and class name, not the track
        // arrays. The resource ids travel in the intent instead, for the manager to build the list
        // from.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio275623/playlist_759813_710560_275623";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Playlist placeholderPlaylist = expander.build();
        Audio275623_PlaylistManager.setCurrentPlaylist(placeholderPlaylist);

        // SAVE_AFTER_EXPANDING makes the manager write the result to the same JSON file that
        // loadPlaylist reads.
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275623_track_files);
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275623_track_titles);
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275623_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275623_track_types);
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", "Audio275623_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved JSON list. A maxAgeMillis of 86400000, one day, is used
     * on a normal start; the reply comes as one of the broadcasts handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev710560.app759813.Audio275623.PlaylistManager.action.LOAD",
                null,
                this,
                Audio275623_PlaylistManager.class
                );

        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME",
                "Audio275623_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds the share or now-playing text from an item. The title is followed by a bracketed
     * artist, album and year, with missing parts left out; remote items add their uri. An item
     * without a title uses its uri or nothing. The result is always wrapped in the listening_to
     * string.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                boolean haveArtist;
                boolean haveAlbum;
                boolean haveYear;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                haveArtist = (artist != null && artist.length() > 0);
                haveAlbum = (album != null && album.length() > 0);
                haveYear = (year != null && year.length() > 0);

                // Example: title "Song", no artist, album "LP", year "1999" gives "Song (LP,
                // 1999)". With only an artist "A", it gives "Song (A)".
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying += " (";
                    if (haveArtist) {
                        nowPlaying += artist;

                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }

                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        nowPlaying += album;

                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                // Remote items also carry their uri after one space, so the shared text points to
                // the stream or file.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else {
                // Only reached when the title is null or empty. In that case the uri alone is
                // used, without the bracketed details.
                String uri = item.uri;
                if (uri == null || uri.length() <= 0) {
                    nowPlaying = "";
                }
                else {
                    nowPlaying = item.uri;
                }
            }
        }

        // Even an empty result goes through this format string, so callers receive the string's
        // fixed text rather than an empty string.
        return getString(R.string.listening_to, nowPlaying);
    }

    /*
     * Asks the user to allow writing system settings and, if agreed,
     * opens the system screen for it. The result arrives in onActivityResult.
     */
    private void requestWriteSettingsThenSet(int requestCode, final int trackIndex) {
        // Stored before the prompt so that onActivityResult, after the system screen closes, knows
        // which sound kind and track to set.
        this.pendingPermissionCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package uri names this app, so the system screen opens on
                                // this app's own write-settings toggle.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app759813"));
                                startActivityForResult(intent, PERMISSION_FROM_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
                );
    }

    /*
     * Process the response from the permission request dialog.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults
    ) {
        // Each granted case sets the sound for pendingTrackIndex. A denied or empty result does
        // nothing, and other request codes go to the base class.
        switch (requestCode) {
            case PERMISSIONS_FOR_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneToItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSIONS_FOR_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneToItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_FOR_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneToItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, granted or not, so a later result cannot act on a stale
        // track.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen, the permission is checked again rather than
        // trusting the result code. If it is granted and both pending values are set, the flow
        // continues into the storage-permission step with the same code; otherwise it is
        // abandoned.
        switch (requestCode) {
            case PERMISSION_FROM_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio275623_activity_title);

        // The controls layout is inflated into the stub. An inflated id of -1 keeps the id the
        // inflated layout declares, and the stub is hidden if inflation yields no view.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons switches
        // their visibility on every state change.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view is dereferenced without a check, so the content layout must contain
        // R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoLinked = false;

        // After recreation, the info dialog contents, title text and refresh flags come back
        // before deciding how to get the list.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored item means a fetch was running. The framework reshows the managed
            // progress dialog, and its onPrepareDialog starts the fetch again for this item.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                // Track info was still being fetched.
                trackInfoLinked = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        restorePending = false;
        // When the manager is idle, the list is either loaded from the saved file for expandable
        // playlists or built here from resources. When the manager is busy, its coming broadcast
        // supplies the list.
        if (!Audio275623_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio275623_track_types,
                    R.array.Audio275623_track_files
                    );

            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved playlist of any age is accepted while track info is
                // shown or being fetched; otherwise it may be at most a day old.
                if (showingTrackInfo || trackInfoLinked) {
                    loadPlaylist(0l);
                }
                else {
                    loadPlaylist(86400000L);
                }
            }
            else {
                // A list that is not expandable is built synchronously from the four string arrays
                // and shown at once; no manager service is involved.
                PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Audio275623/playlist_759813_710560_275623";

                expander = expander.withResources(
                        this,
                        R.array.Audio275623_track_files,
                        R.array.Audio275623_track_titles,
                        R.array.Audio275623_track_descriptions,
                        R.array.Audio275623_track_types);
                expander.loadMode = PlaylistLoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();

                playlist = expander.build();

                refreshList();
            }
        }
        else {
            // Only a fresh start computes expandability again; after recreation the restored flag
            // and refresh setting are kept. A running expansion resumes the refresh animation.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio275623_track_types,
                        R.array.Audio275623_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio275623_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Allow the media volume to be set with the volume buttons.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );

        // Records the display rotation at creation; the cast assumes the window service returns a
        // WindowManager.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the colors from the toolbar theme; onToolbarSwatchReady
        // later repaints with the real toolbar color.
        applyToolbarColors(-1); // Set with defaults initially.
    }

    /**
     * Builds each managed dialog the first time it is shown; onPrepareDialog fills it on every
     * show, so the contents here stay generic.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Both OK and cancel clear showingTrackInfo, so the saved state stops reporting an
                // open dialog and onCreate stops accepting a saved list of any age.
                dialog = builder.setCancelable(true).setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch. removeDialog then drops the
                // dialog, so the next showDialog builds a new one. Nothing happens when no task
                // exists.
                progressDialog.setOnCancelListener (new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio275623.this.trackInfoTask != null) {
                            Audio275623.this.trackInfoTask.cancel(true);
                            Audio275623.this.trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Fields are filled only while showingTrackInfo is true, so a restored dialog
                // whose flag was cleared keeps the views from its last fill.
                if (showingTrackInfo && infoView != null) {
                    TextView titleText = infoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title falls back to the track_has_no_title string, so the
                        // dialog never shows a blank title.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading;
                    View line;
                    TextView textView;

                    heading = infoView.findViewById(R.id.artist_heading);
                    line = infoView.findViewById(R.id.artist_line);
                    textView = infoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = infoView.findViewById(R.id.album_heading);
                    line = infoView.findViewById(R.id.album_line);
                    textView = infoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = infoView.findViewById(R.id.year_heading);
                    line = infoView.findViewById(R.id.year_line);
                    textView = infoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = infoView.findViewById(R.id.shoutcast_heading);
                    line = infoView.findViewById(R.id.shoutcast_line);
                    textView = infoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = infoView.findViewById(R.id.description_heading);
                    line = infoView.findViewById(R.id.description_line);
                    textView = infoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.
                            final ScrollView scrollView = infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the new text has been laid
                                // out; ScrollView limits scrollTo to its content size, which may
                                // still be the old size at this point.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, scrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

            case GETTING_TRACK_INFO_DIALOG:
                // Chooses how track info is fetched. Live items use CacheTask on the uri unless it
                // equals lastBadHtml. Assets use AssetInfoTask on an asset descriptor, and other
                // items use FileInfoTask; both report the tags to Audio275623_TrackInfoListener.
                final AudioItem item = pendingTrackItem;
                // A null item, for example after the fetch was cancelled but the dialog was shown
                // again, leads to the error toast branch below.
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingTrackItem = item;
                            // Audio275623_StreamInfoListener shows the result and keeps a failing uri in
                            // lastBadHtml.
                            CacheTask cacheTask = new CacheTask(new Audio275623_StreamInfoListener(this, item));
                            trackInfoTask = cacheTask;
                            cacheTask.execute(item.uri);
                        } else {
                            // A uri already recorded as bad gets empty info at once: the dialog
                            // then shows only the item's title and description.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingTrackItem = item;
                        Audio275623_TrackInfoListener listener = new Audio275623_TrackInfoListener(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask metadataTask = new AssetInfoTask(listener);
                            trackInfoTask = metadataTask;
                            try {
                                String filename = item.uri;
                                // The asset name is prefixed with the playlist folder when there
                                // is one. Example: folder "music" and uri "a.mp3" open
                                // "music/a.mp3".
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor fd = this.getAssets().openFd(filename);
                                metadataTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                // Unable to get the file descriptor, so just handle it gracefully.
                                e.printStackTrace();
                                // The task and item are cleared before the fallback is posted, so
                                // a save in between records no running fetch.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio275623_TrackInfoFallback(this, item));
                                }
                            }
                        }
                        else {
                            // Items that are neither live nor assets are read by uri through
                            // FileInfoTask, which reports to the same listener.
                            FileInfoTask fileInfoTask = new FileInfoTask(listener);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no pending item there is nothing to fetch. The removal and the toast
                    // are posted because this dialog is being prepared right now.
                    if (handler != null) {
                        handler.post(new Audio275623_TrackInfoErrorToast(this));
                    }
                }
                break;
        }
    }

    /**
     * Ends the fetch: the task and the pending item are dropped, so onSaveInstanceState no
     * longer records one.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Resets the offset so the next info dialog opens at the top instead of at the last saved
     * position.
     */
    void prepareTrackInfoDialog() {
        scrollY = 0;
    }

    /**
     * Called by the fetch listeners with a result. The task state is cleared at once, and the
     * dialog work is posted to the handler, so it runs on the activity's thread after the current
     * callback ends.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not dismissed, so a later fetch builds a new
                    // one whose cancel listener sees the new task.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String newline = System.getProperty("line.separator");
                    // Metadata is shown only for a non-null result other than TrackInfo2.empty().
                    if (info != null && info != TrackInfo2.empty()) {
                        // A non-empty song title is appended after a blank line. Example: item
                        // "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
                        if (!info.getSongTitle().isEmpty()) {
                            trackInfoTitle = item.title + newline +
                                    newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Produces five lines: online or offline (from online), current and unique
                        // listeners, peak, maximum, and bitrate.
                        trackInfoShoutcast = (info.online ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied on this path, so their sections are
                    // hidden; the description comes from the playlist item, not from the fetched
                    // info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * The refresh item is kept only for expandable lists. An animation requested before the menu
     * existed starts now, because refreshItem is found at this point.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The inner null check repeats the outer one, so both calls always run together:
        // always-show plus the share icon.
        if (showShareItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Without needRefreshAction the field is nulled too, so startRefreshAnimation only records
        // the request instead of touching a removed item.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Refresh saves the scroll position and player state before expanding again, so the
        // rebuilt list can be scrolled back to where the user was.
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Repeat choices count as handled only when a list exists. The shuffle choices leave
            // handled false, so the base class also receives them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            // Stop goes to the service as a start intent carrying its own stop action; without a
            // bound service nothing is sent, though the item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio275623.this, audioService.getClass()));
                }

                handled = true;
                break;
            // Share text comes from the first available source: the service's now-playing text
            // plus the uri of a remote track, then the list's current item, then the label for
            // sourceIndex.
            case R.id.share:
                String spokenTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    // The no_track string is excluded so that an idle player is not shared as a
                    // title.
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        spokenTitle = getString(R.string.listening_to, text);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if (spokenTitle.length() > 0) {
                            spokenTitle += " ";
                        }
                        spokenTitle += nowPlayingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service has no track and the list has a selected track.
                    AudioItem item2 = playlist.getCurrentItem();
                    spokenTitle = formatNowPlaying(item2);
                }

                // Reached only when the service path produced nothing, for example with the
                // no_track text and a local track.
                if (spokenTitle.length() == 0) {
                    spokenTitle = getString(R.string.listening_to, SourceLabels.getLabel(this, sourceIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, spokenTitle);
                startActivity(intent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the modes stored in preferences each time the menu
     * opens, so they reflect changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                MenuItem checkItem = submenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkItem = submenu.findItem(id);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The first call creates the adapter; later calls only give it the new list. Afterwards the
     * view scrolls to the row saved by savePlaylistState in the activity-private preferences, or
     * to row 0 when none was saved.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio275623
                        ));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The scroll position is restored on every refresh, including a list swap after
            // loading, so the user stays near the row they last saw.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending restore plays track 0 when the service is stopped, or when it is paused on
            // another playlist, and is then consumed.
            if (restorePending && playlist != null && audioService != null) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
                restorePending = false;
            }
        }
    }

    /**
     * statusText is set before the view lookup, so the text is saved and reapplied even when the
     * title view does not exist yet.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
                titleView.setText(title);
        }
    }

    /**
     * Sets the mode on this list and on the service's list. The service list is shuffled
     * separately only when this.playlist is null or hasSameOrder is false. The mode is stored
     * under "PLAYLIST_MODE" with commit(), so getShuffleMode sees it at once.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String msg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reorders this list at once; switching to SEQUENTIAL only
            // changes the field here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist playlist = (audioService != null) ?
                audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev710560.app759813.AudioActivity",
                Context.MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String prefsString = "PLAYLIST_MODE";
                String modeName = shuffleMode.name();
                editor.putString(prefsString, modeName);
                editor.commit();
            }
        }
        // The menu passes null, so only the indicator button shows a toast.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Repeat mode is pushed to the service through its setter, set on this list, shown on the
     * indicator, and committed under "REPEAT_MODE" so getRepeatMode returns it next time.
     */
    private void setRepeatMode(RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev710560.app759813.AudioActivity",
                Context.MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String prefsString = "REPEAT_MODE";
                String modeName = repeatMode.name();
                editor.putString(prefsString, modeName);
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The stored name is read from the named preferences file, not the activity-private one used
     * for the list position, with SEQUENTIAL as default. valueOf throws for a stored name that is
     * not a ShuffleMode constant.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences p = getSharedPreferences(
                "com.mivorio.dev710560.app759813.AudioActivity",
                Context.MODE_PRIVATE
        );
        if (p != null) {
            String mode = p.getString(
                    "PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name()
            );
            shuffleMode = ShuffleMode.valueOf(mode);
        }
        // valueOf never returns null, so the list, the service and the SEQUENTIAL default are
        // consulted only when no preferences object is returned.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Mirrors getShuffleMode: the "REPEAT_MODE" preference with OFF as default comes first. The
     * list, then the service, then OFF are used only without a preferences object.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev710560.app759813.AudioActivity",
                Context.MODE_PRIVATE
        );
        if (prefs != null) {
            String mode = prefs.getString(
                    "REPEAT_MODE",
                    RepeatMode.OFF.name()
            );
            repeatMode = RepeatMode.valueOf(mode);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the list's player state
     * name and current index, in the activity-private preferences. A list whose playerState is
     * null would throw at name().
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Everything the info dialog and the refresh state need is saved here, so onCreate can restore
     * it after a configuration change.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is written only while the dialog is open; otherwise onCreate reads the
        // default 0.
        if (showingTrackInfo && infoView != null) {
            View scroller = infoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                scrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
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

    /**
     * Saving on every pause keeps the stored row and track current even if the process is killed
     * afterwards.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Expandable lists are refreshed on return: a list reported as EXPANDED is expanded again, a
     * SAVED one is reloaded if at most a day old, and any other status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio275623_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds the player and cache services and registers the four receivers. Each step is guarded
     * by a flag or a null check, so calling onStart again without onStop does not register twice.
     */
    protected void onStart() {
        super.onStart();
        Context context = this;

        streamType = PodcastPreferences.getPlayerType(context);

        // The bind is skipped while already bound or while a request is pending;
        // onServiceConnected later sets up the list and controls.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev710560.app759813.audio.action.START",
                    null,
                    context,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app759813.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound together with the player; its connection selects this
        // screen's cache file.
        if (!this.cacheServiceBound) {
            // bindService returns false when binding fails; the flag then stays false, so the next
            // onStart tries again.
            this.cacheServiceBound = bindService(new Intent("com.mivorio.dev710560.app759813.AudioCache.action.START", null,
                    context, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when absent; onStop unregisters and nulls them
        // so the next start registers fresh ones.
        if (this.audioServiceReceiver == null) {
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

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759813.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app759813.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759813.Audio275623.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app759813.Audio275623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app759813.Audio275623.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app759813.Audio275623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app759813.Audio275623.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759813.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev710560.app759813.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // Uses the service if it is already connected; otherwise onServiceConnected runs the same
        // update once the bind completes.
        updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable list, stops the cache pass and blinker, unbinds both
     * services, unregisters the four receivers and drops view references.
     */
    protected void onStop() {
        super.onStop();

        // No save is requested while the manager is saving or expanding, so this request does not
        // overlap the one it is already working on.
        if (this.playlistExpandable
                && !Audio275623_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (blinker != null) {
            blinker.stop();
        }

        // Unbinding also covers a bind that was requested but never connected. audioService itself
        // is kept until onDestroy.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.cacheServiceBound) {
            this.unbindService(cacheConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver= null;
        }

        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver= null;
        }

        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (this.cacheReceiver != null) {
            unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // Nulling titleView also makes the next updateSeekBar reset the title from the service's
        // now-playing text.
        titleView = null;
        this.seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any running info fetch and drops the service reference, so late callbacks find no
     * item or service to act on.
     */
    protected void onDestroy() {
        super.onDestroy();

        if (this.trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        this.audioService = null;
    }

    /**
     * The menu item id carries the track index and the group id selects the action; this matches
     * how onCreateItemContextMenu adds its entries. INVALID_POSITION goes straight to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        final int index = item.getItemId();
        if (index != AdapterView.INVALID_POSITION) {
            switch (item.getGroupId()) {
                case RINGTONE:
                    if (this.ringtoneEnabled) {
                        // On Android M and later, without write-settings access, the system
                        // settings round trip comes first; the literal codes equal the
                        // PERMISSIONS_FOR constants that later select the sound kind.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                !canWriteSettings()) {
                            requestWriteSettingsThenSet(1, index);
                        }
                        else {
                            setRingtoneWithPermission(1, index);
                        }
                    }
                    result = true;
                    break;

                case NOTIFICATION:
                    if (this.notificationEnabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                !canWriteSettings()) {
                            requestWriteSettingsThenSet(2, index);
                        }
                        else {
                            setRingtoneWithPermission(2, index);
                        }
                    }
                    result = true;
                    break;

                case ALARM:
                    if (this.alarmEnabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                !canWriteSettings()) {
                            requestWriteSettingsThenSet(3, index);
                        }
                        else {
                            setRingtoneWithPermission(3, index);
                        }
                    }
                    result = true;
                    break;

                // Shares the chosen row's formatted text with any app that accepts plain text, or
                // shows a toast when the item or list is missing.
                case SHARE:
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(index);
                            if (selectedItem != null) {
                                String spokenTitle = formatNowPlaying(selectedItem);
                                if (spokenTitle.length() == 0) {
                                    spokenTitle = getString(R.string.listening_to, SourceLabels.getLabel(this, sourceIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, spokenTitle);
                            }
                            else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    result = true;
                    break;

                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // actual fetch.
                case TRACK_INFO:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(index);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            pendingTrackItem = selectedItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    result = true;
                    break;

                // Groups 14 and 15 both play the chosen row the same way as a tap on it.
                case 14:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;

                case 15:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;

                // Downloads with autoplay. Through a bound cache service, the third argument is
                // true; otherwise a DOWNLOAD intent is sent with AUTOPLAY true, the extra that
                // AudioCacheServiceReceiver checks before playing.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(index);
                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev710560.app759813.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev710560.app759813.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    result = true;
                    break;

                // Same download paths as group 11, with autoplay off in both.
                case 12:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(index);
                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev710560.app759813.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev710560.app759813.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    result = true;
                    break;

                // Cancelling a download needs the bound cache service; without it the choice does
                // nothing but still counts as handled.
                case 13:
                    if (this.playlist != null) {
                        if (cacheService != null) {
                            AudioItem selectedItem = this.playlist.getItem(index);
                            if (selectedItem != null) {
                                cacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                    }
                    result = true;
                    break;

                case 16:
                    // Groups 16 and 17 pause or stop the service only when it plays this list and
                    // the index is its current one. Autoplay is switched off first.
                    boolean playingItem = false;
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        playingItem = true;
                    }
                    if (playingItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(
                                audioService.getPauseAction(),
                                null,
                                Audio275623.this,
                                audioService.getClass()
                        ));
                    }
                    result = true;
                    break;

                case 17:
                    playingItem = false;
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        playingItem = true;
                    }
                    if (playingItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(
                                audioService.getStopAction(),
                                null,
                                Audio275623.this,
                                audioService.getClass()
                        ));
                    }
                    result = true;
                    break;

                // Rewinds. On the current track of the list the player is on, the service seeks to
                // 0 and the cached position is also set to 0; for any other row only the cached
                // position under the track's url is reset. The rows are redrawn when anything
                // changed.
                case 18:
                    boolean changed = false;
                    if (audioService != null && playlist != null) {
                        playingItem = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            playingItem = true;
                        }

                        if (playingItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.putInt(playlist.getUrl(index), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.putInt(playlist.getUrl(index), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;

                // Deletes the cached copy, either directly through the bound service or through a
                // DELETE intent carrying the uri.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(index);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev710560.app759813.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;

                // Unknown groups return the base result directly instead of going through result.
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Called by the adapter when a row is tapped; a negative index is ignored.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index >= 0) {
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String type;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return type;
    }

    /**
     * The intent carries only the file name; the list itself travels through the manager's static
     * slot, which is set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev710560.app759813.Audio275623.PlaylistManager.action.SAVE",
                null,
                this,
                Audio275623_PlaylistManager.class
        );

        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME",
                "Audio275623_playlist.json");
        Audio275623_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The track index becomes each entry's item id, so onContextItemSelected gets it back. An
     * invalid index adds no entries, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids 1 to 3 equal the PERMISSIONS_FOR constants, which lets the same number flow from
     * menu choice to permission result.
     */
    private static final int RINGTONE     = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM        = 3;
    private static final int SHARE        = 4;
    private static final int TRACK_INFO   = 6;

    /**
     * Stores the pending action, then asks for storage permission. A rationale dialog is shown
     * first when the system asks for one. When permission is already held, the sound is set at
     * once and the pending values are cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending sound kind, so
                                        // onRequestPermissionsResult knows which type to set.
                                        ActivityCompat.requestPermissions(
                                                Audio275623.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode
                                        );
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                // Just go for normal permission request without additional
                // explanation.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        }
        else {
            // Permission is already held, so the sound kind from requestCode is applied at once. A
            // code other than 1 to 3 sets nothing but still clears the pending values.
            switch (requestCode) {
                case PERMISSIONS_FOR_RINGTONE:
                    setRingtoneToItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_FOR_NOTIFICATION:
                    setRingtoneToItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_FOR_ALARM:
                    setRingtoneToItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The checks run in this order: external storage mounted, a list present, a valid index, not a
     * live stream, and telephony for the ringtone type. Only an item that passes all of them is
     * sent to SetRingtoneService with its playlist folder and the type.
     */
    private void setRingtoneToItem(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.playlist != null) {
                AudioItem item = (this.playlist.isValidIndex(trackIndex)) ?
                        this.playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String name = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, name),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    else {
                        Intent intent = new Intent(
                                this,
                                SetRingtoneService.class
                        );

                        intent.putExtra("com.mivorio.dev710560.app759813.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app759813.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app759813.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String name = getRingtoneTypeName(ringtoneType);
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, name),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Selects the row in the list, gives the whole list to the service and sends the play action
     * with the index. If the service is not bound yet, it also binds with the same intent. Without
     * an adapter item or a service, only the selection changes.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The adapter is read without a null check on recyclerView, so this needs the view set in
        // onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ?
                (AudioItem) adapter.getItem(position): null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    Audio275623.this,
                    audioService.getClass()
                );
            intent.putExtra("com.mivorio.dev710560.app759813.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;

            // When not yet bound, the seek bar update waits for onServiceConnected; otherwise it
            // runs now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, Audio275623.this.playerConnection, BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * True only when both sides exist and the service's list is the same playlist as the one
     * shown. Receivers, buttons and the seek bar all use this test.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Player buttons: play, pause and stop send service actions; previous and next go to the
     * service only when it plays this list. The indicator buttons cycle the modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(
                            this.audioService.getPlayAction(),
                            null,
                            Audio275623.this,
                            this.audioService.getClass());
                    // Play starts from the list's current index, or 0 when there is no list.
                    int position = 0;
                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev710560.app759813.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev710560.app759813.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(
                            this.audioService.getPauseAction(),
                            null,
                            Audio275623.this,
                            this.audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(
                            this.audioService.getStopAction(),
                            null,
                            Audio275623.this,
                            this.audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            this.audioService.getPrevAction(),
                            null,
                            Audio275623.this,
                            this.audioService.getClass());
                    startService(intent);
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            this.audioService.getNextAction(),
                            null,
                            Audio275623.this,
                            this.audioService.getClass());
                    startService(intent);
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                        );
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                        );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * A color of -1 takes the primary text color of the toolbar theme. The inactive color is the
     * theme's secondary color derived from the active one, or the active color itself when the
     * theme attribute does not resolve.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int id2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (id2 != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, id2));
            }
        }
        else {
            activeColor = toolbarColor;
        }

        inactiveColor = activeColor;
        int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, id),
                    activeColor
            );
        }

        ImageView imageView;
        TextView textView;

        imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Exactly one of play and pause is visible when both exist. Pause shows only while playing the
     * list this screen shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean usePauseButton = false;

        if (playing && isPlayingCurrentPlaylist()) {
            usePauseButton = true;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (usePauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (usePauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only changes the tint to the active color and keeps the current icon; the other
     * modes reset the icon and use the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses its own icon. OFF and ALL_TRACKS share the plain repeat icon and differ only
     * in tint.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    // ImageView keeps one color filter, so the call on the next line replaces this
                    // one and ALL_TRACKS ends with the active tint.
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The same click listener handles both buttons, so every caller must switch on which to tell
     * OK from cancel.
     */
    private void showConfirmDialog(
            String prompt,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        new AlertDialog.Builder(this).setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Treated as having telephony when no TelephonyManager is available or when the phone type is
     * anything but NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Null or empty text shows nothing; otherwise the single shared toast is updated and shown.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * On connect, the service comes from get() on the binder's serviceReference. The blinker
     * resumes if the service is paused on this list, and the shown list and the service list are
     * reconciled.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused
                    && isPlayingCurrentPlaylist()) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, receives this list without autoplay.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When both hold the same playlist, the screen adopts the service's object, so
                    // modes and current index are shared with playback from then on.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A pending restore starts track 0 once the list and service are connected.
                if (restorePending) {
                    playTrack(0);
                    restorePending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; the service reference stays, and onStop still unbinds because
        // bindRequested may be set.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * The cache service is connected to this screen's own cache file before reconciling;
     * onServiceDisconnected clears the bound flag and cacheLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Selects this screen's own cache file before the sync pass reads any entry.
            cacheService.switchCache("Audio275623_cache.dat");
            // The entries are brought in line with the list and the player once the service is
            // there; onStop cancels the pass.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio275623.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Expands the refresh item's action view when the item exists, or records the request so
     * onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * A vibrant color of -1 keeps the current controls background; the toolbar color is applied to
     * the icons and text either way.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int toolbarColor) {
        if (vibrantColor != -1) {
            this.swatchColor = vibrantColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColors(toolbarColor);
    }

    /**
     * Both time setters look their view up lazily, so they work before the first lookup and after
     * onStop clears the references.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The seek bar is looked up again on every call. It is enabled only while the service plays
     * this list. The maximum is set to the track's duration, and a missing position or duration
     * shows "0:00". While playing, the one-second updater is scheduled.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only while it plays this list; the time text follows
                // the drag whenever a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Before Android M there is no runtime write-settings permission, so access is reported as
     * granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio275623_activity_title);
    }

    protected boolean isDetailActivity() {
        return false;
    }
}
