/*
 * Shows a fixed playlist of audio tracks in a RecyclerView with play, pause, previous, next,
 * shuffle and repeat controls, and drives playback through a bound AudioService and track caching
 * through a bound AudioCacheService. onStart binds both services and registers four broadcast
 * receivers, and onStop saves, unbinds and unregisters them again. The playlist is either built
 * directly from array resources or, when it is expandable, loaded or expanded by
 * Audio275628_PlaylistManager, which hands the result back through a static field and a broadcast.
 * Shuffle and repeat modes are kept in a shared preferences file and are pushed to both the local
 * playlist and the service's playlist. Row context menus share a track, show its info through
 * dialogs 3 and 2, drive downloads, or set it as a system sound after a write-settings then
 * storage permission chain.
 */
package com.mivorio.dev710560.app759813;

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

import com.mivorio.dev710560.app759813.AudioService.PlaybackState;
import com.mivorio.dev710560.app759813.CacheItem.CacheState;
import com.mivorio.dev710560.app759813.Playlist.PlaylistExpander;
import com.mivorio.dev710560.app759813.Playlist.PlaylistLoadMode;
import com.mivorio.dev710560.app759813.Playlist.AdvanceReason;
import com.mivorio.dev710560.app759813.Playlist.RepeatMode;
import com.mivorio.dev710560.app759813.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Handles its own control buttons through onClick and receives row taps and row context menus from
 * PlaylistAdapter through the two listener interfaces.
 */
public class Audio275628 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ItemClickListener {
    /**
     * playTrack, the broadcast receivers and PlaylistCacheSyncTask all read this view's adapter,
     * so onCreate sets it before onStart registers receivers or binds services.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by setupList to scroll to the row saved under listIndex, and by savePlaylistState to
     * read the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    private static boolean sShowControls = true;
    /**
     * Static, so every instance of the activity shares the same checker; isParentReachable asks it
     * with the tag "material".
     */
    private static ActivityHelper sParentChecker = new ActivityHelper();
    /**
     * Passed to SourceLabels.getLabel when a share text would otherwise be empty.
     */
    int themeColor = -1;
    /**
     * Set by onToolbarSwatchReady only when the swatch is not -1, and then used as the background
     * of the music controls layout.
     */
    private int toolbarColor;
    /**
     * -1 when no write-settings or storage request is pending. pendingRequestCode is a context
     * menu group (1 ringtone, 2 notification, 3 alarm). pendingPosition is the playlist position
     * of the chosen track.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and then reused, so a new mode message replaces the text of the
     * same toast.
     */
    private Toast toast = null;
    //Color properties
    private int accentColor = -536870913;
    /**
     * Starts from accentColor and is then replaced by the toolbar theme's secondary text color
     * when that theme resolves; tints the indicators when their mode is off.
     */
    private int iconColor = -536870913;
    //Music Controls
    private boolean serviceBound = false;
    /**
     * Holds the result of bindService, so it becomes true as soon as the bind is accepted, before
     * cacheConnection has a service.
     */
    private boolean cacheBound;
    /**
     * Stops onStart from binding a second time while a first bind is still connecting; onStop
     * unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested = false;
    //actions
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Controls whether the share entry (group 4) is added to and handled from the row context
     * menu.
     */
    private boolean shareEnabled = true;
    /**
     * When true the toolbar share item is forced to show as an action with the share icon; when
     * false it is removed from the menu.
     */
    private boolean shareMenuEnabled = true;
    //Player event handling
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so every runnable posted to it runs on the activity's thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Decides whether the playlist comes from Audio275628_PlaylistManager (true) or is built
     * straight from resources (false); it is kept across recreation in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or setupList call starts track 0 and then clears it.
     */
    private boolean pendingRefresh;
    /**
     * Set to true by onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    //Bad address cache
    volatile String lastBadHtml;
    //Track Info
    boolean showingTrackInfo;
    /**
     * These five texts fill dialog 2; an empty or null one hides that section's heading, divider
     * and text. All are saved to and restored from the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info lookup is in progress. A non-null value restored from the bundle makes
     * onCreate treat track info as showing, and dialog 3 reads it to start the lookup.
     */
    AudioItem getTrackInfoItem;
    /**
     * Vertical scroll of the track info dialog, read from the live view in onSaveInstanceState and
     * reapplied when dialog 2 is prepared.
     */
    int trackInfoScrollY;
    /**
     * The running lookup for dialog 3; cancelled when that dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Inflated in onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState to reach
     * the info views.
     */
    private View trackInfoView;
    /**
     * Set when showRefreshAction runs before the options menu exists, so onCreateOptionsMenu
     * expands the refresh item once it is built.
     */
    private boolean startProgressWhenReady;
    /**
     * When true the refresh item stays in the options menu; when false it is removed.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item found in onCreateOptionsMenu; null when the menu has not been built or
     * holds no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Each receiver field is null while that receiver is unregistered; onStart creates and
     * registers it and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver receiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * At most one cache sync runs: a new service connection cancels the old task and onStop
     * cancels the current one.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    /**
     * The list the adapter shows; it may be replaced by the service's instance when both are the
     * same playlist, or by the playlist the manager broadcasts.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheStore cacheManager;
    private SeekBar seekBar;
    private TextView timeViewTotal;
    private TextView timeViewCurrent;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, and saved under
     * "StatusText" so it can be restored.
     */
    private String statusText;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Runs on each connection to AudioService, including the one bound by playTrack.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder hands out the service object through serviceReference, so the activity
            // calls its methods directly.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // The seek bar is refreshed before anything else, so the controls show the service's
            // position and duration as soon as it connects.
            updateSeekBar();
            // A service paused on this playlist makes the current time label blink.
            if (audioService.getPlaybackState() == PlaybackState.Paused && isPlayingCurrentPlaylist()) {
                if (blinkHelper != null) blinkHelper.start();
            }
            // A service with no playlist, or an empty one, takes this playlist without autoplay;
            // one already holding the same playlist lends its instance, so the list and the
            // service share one current index and state.
            if (playlist != null && audioService != null) {
                Playlist playlist2 = audioService.getPlaylist();
                if (playlist2 == null || playlist2.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(playlist2)) {
                    playlist = playlist2;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)
                            recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist2);
                    }
                }
                // A refresh requested before the service was bound starts the first track now.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // The indicators are drawn from the stored preferences, not from the service.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Runs when the cache service connects; it selects this activity's cache file and starts a
     * sync of cache entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            // Selects the cache file used for this activity's entries before the sync reads them.
            audioCacheService.switchCache("Audio275628_cache.dat");
            // Then the cache entries are brought in line with the playlist and playback.
            if (cacheSyncTask != null) {
                // An earlier sync is cancelled, so only one task writes cache states at a time.
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new PlaylistCacheSyncTask();
            // The activity must be set before execute, because doInBackground reads all its data
            // through this field.
            cacheSyncTask.activity = Audio275628.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // cacheManager is dropped with the connection; audioCacheService keeps its last
            // reference.
            cacheBound = false;
            cacheManager = null;
        }
    };
    /**
     * Each call flips the current-time label between visible and invisible. blinkVisible holds the
     * state to apply on the next call. It blinks only while paused; every other state stops it
     * and shows the label.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Trace: blinkVisible false hides the label and sets it to true; the next call shows
            // the label and sets it back to false.
            boolean nextVisible = false;
            if (timeViewCurrent != null) {
                if (blinkVisible) {
                    timeViewCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeViewCurrent.setVisibility(View.INVISIBLE);
                }
                if (!blinkVisible) {
                    nextVisible = true;
                }
                blinkVisible = nextVisible;
            }
        }
    });
    /**
     * Moves the seek bar and current time once a second, rescheduling itself only while the
     * service reports playing, so it stops on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the label then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Posting to the seek bar ties the callback to that view, and no post is made
                    // once seekBar is null.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent screen can be reached, using the tag
        // "material".
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the string array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio275628_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the "listening to" text for a track. Trace: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)"; a remote item then adds a space and its URI. An empty title
     * falls back to the URI alone, or to "" when that is empty too.
     */
    private String describeTrack(AudioItem audioItem) {
        String string;
        if (audioItem != null) {
            string = audioItem.title;
            if (string != null && string.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String detailed = string + " (";
                    if (hasArtist) {
                        detailed = detailed + artist;
                        if (hasAlbum) detailed = detailed + ", " + album;
                        if (hasYear) detailed = detailed + ", " + year;
                    } else if (hasAlbum) {
                        detailed = detailed + album;
                        if (hasYear) detailed = detailed + ", " + year;
                    } else if (hasYear) {
                        detailed = detailed + year;
                    }
                    string = detailed + ")";
                }
                // Remote items also carry their URI, so the shared text points at the stream or
                // file.
                if (audioItem.isRemote()) {
                    if (string.length() > 0) string += " ";
                    string += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    string = audioItem.uri;
                } else {
                    string = "";
                }
            }
        } else {
            string = "";
        }
        // The result is always the formatted listening_to resource, even when the track part is
        // empty.
        return getString(R.string.listening_to, string);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a device with a phone radio, as
            // hasTelephony reports it.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Writing system settings is needed first; only once that is granted does
                        // the storage request follow, and both paths remember the group and
                        // position.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            // Shares the row's describeTrack text as plain text, or shows an error
                            // toast when there is no playlist or no item at that position.
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String describeTrack = describeTrack(audioItem);
                                if (describeTrack.length() == 0) {
                                    describeTrack =
                                            getString(R.string.listening_to,
                                                    SourceLabels.getLabel(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, describeTrack);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is kept in a field because showDialog(3) leads to
                            // onPrepareDialog, which reads it to start the lookup.
                            getTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Only downloadable items that are not live streams can be queued.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A bound cache service is called directly; otherwise the request is
                            // sent as a start intent carrying the URI and the autoplay flag, which
                            // AudioCacheServiceReceiver later reads from the finished broadcast.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent notificationIntent = new Intent("com.mivorio.dev710560.app759813.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                notificationIntent.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI", audioItem.uri);
                                notificationIntent.putExtra("com.mivorio.dev710560.app759813.extra.AUTOPLAY", true);
                                startService(notificationIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent notificationIntent = new Intent("com.mivorio.dev710560.app759813.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            notificationIntent.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI", audioItem.uri);
                            notificationIntent.putExtra("com.mivorio.dev710560.app759813.extra.AUTOPLAY", false);
                            startService(notificationIntent);
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when this row is the current track of the playlist
                    // the service is playing; startIndex is reset and autoplay turned off before
                    // the action is sent.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Resets the stored position for the row to 0. For the service's current track
                    // it also seeks to 0; for any other track it needs the cache service, and the
                    // list is redrawn only if something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUrl(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUrl(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Deletes the row's cached file through the bound service, or through
                            // a DELETE start intent when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev710560.app759813.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    // Groups not handled here return the superclass result straight away instead
                    // of reporting handled.
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Builds the controls and list, restores saved state, then either waits for the playlist
        // manager or loads or builds the playlist, and finally applies theme colors.
        setToolbarTitle(R.string.Audio275628_activity_title);
        // The controls are inflated from a stub; NO_ID leaves the inflated root with the id from
        // its layout file, and a failed inflate hides the stub.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility; the other buttons only need a click listener.
        if (playButton == null) playButton =
                findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton =
                findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) imageButton.setOnClickListener(this);
        ImageButton imageButton2 = findViewById(R.id.next);
        if (imageButton2 != null) imageButton2.setOnClickListener(this);
        ImageButton imageButton3 =
                findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) imageButton3.setOnClickListener(this);
        ImageButton imageButton4 =
                findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) imageButton4.setOnClickListener(this);
        recyclerView = findViewById(R.id.recycler);
        // Row changes never change the RecyclerView's own size, so layout passes can skip
        // measuring it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean showTrackInfo;
        // Restores the track info dialog state, the title text and the refresh flags saved by
        // onSaveInstanceState.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showTrackInfo = showingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            getTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A lookup that was in progress also counts as showing track info, which stops the
            // saved playlist from being reloaded by age below.
            if (getTrackInfoItem != null) showTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfo = false;
        }
        pendingRefresh = false;
        // When the manager is not already loading or expanding, the playlist is either requested
        // from it (expandable) or built here from the four track arrays.
        if (!Audio275628_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio275628_track_types, R.array.Audio275628_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // a saved playlist older than one day is reloaded, unless track info is being restored
                refreshPlaylist(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
            } else {
                // Path, load mode, shuffle and repeat modes and class name are set before build,
                // so the new playlist starts with the stored modes.
                PlaylistExpander playlistExpander = new PlaylistExpander(this);
                playlistExpander.path = "Audio275628/playlist_759813_710560_275628";
                PlaylistExpander setResources =
                        playlistExpander.withResources(
                                this, R.array.Audio275628_track_files, R.array.Audio275628_track_titles, R.array.Audio275628_track_descriptions, R.array.Audio275628_track_types);
                setResources.loadMode = PlaylistLoadMode.AUTOMATIC;
                setResources.shuffleMode = loadShuffleMode();
                setResources.repeatMode = loadRepeatMode();
                setResources.className = getClass().getName();
                playlist = setResources.build();
                setupList();
            }
        } else {
            // While the manager is busy the playlist arrives later through
            // PlaylistManagerReceiver; a fresh start still works out whether it is expandable and
            // so needs the refresh action.
            if (bundle == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio275628_track_types,
                                R.array.Audio275628_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the refresh progress at once, or as soon as the menu
            // exists.
            if (Audio275628_PlaylistManager.isExpanding(this)) showRefreshAction();
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout linearLayout = findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, linearLayout);
        // "window" is the window service name, so this reads the default display's rotation.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing the info dialog either way clears showingTrackInfo, so it is not
                        // reopened after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup, drops the item, and removes the
                // managed dialog so it is not kept.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            getTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each section (artist, album, year, stream info, description) is shown with its
                // heading and divider when its text is non-empty, and all three views are hidden
                // otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out; before layout
                        // the ScrollView has no content height to scroll into.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // getTrackInfoItem is set by the context menu or restored from the bundle. When it is
            // null, the progress dialog is removed and a failure toast is shown.
            final AudioItem item = getTrackInfoItem;
            if (item != null) {
                // Live streams are looked up with CacheTask and a stream info listener, unless the
                // URL is the one stored in lastBadHtml, which goes straight to empty stream info.
                if (item.type.isLiveStream()) {
                    if (isNotLastBadUrl(item.uri)) {
                        getTrackInfoItem = item;
                        CacheTask cacheTask = new CacheTask(new Audio275628_StreamInfoListener(this, item));
                        trackInfoTask = cacheTask;
                        cacheTask.execute(new String[]{item.uri});
                    } else {
                        showShoutcastTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    getTrackInfoItem = item;
                    Audio275628_TrackInfoListener listener = new Audio275628_TrackInfoListener(this, item);
                    // Assets are opened from the playlist folder: folder "audio" and URI "a.mp3"
                    // give "audio/a.mp3", while a null or empty folder uses the URI alone.
                    if (item.isAsset()) {
                        AssetInfoTask assetTagTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTagTask;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTagTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            getTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio275628_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        // Every other item is read by FileInfoTask from its URI.
                        FileInfoTask streamTagTask = new FileInfoTask(listener);
                        trackInfoTask = streamTagTask;
                        streamTagTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio275628_TrackInfoErrorToast(this));
            }
        }
    }

    /**
     * Drops the finished lookup and its pending item, as every track info result does before the
     * dialog is shown.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        getTrackInfoItem = null;
    }

    /**
     * New track info opens scrolled to the top.
     */
    void resetDialogState() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the dialog 2 texts for a live stream. Only null or the shared TrackInfo2.empty() value
     * takes the plain branch, since the check compares identity. Trace: item title "Radio" and
     * song "Tune" give "Radio", two line separators, then "Tune"; the stream text lists status,
     * listeners, peak, maximum and bitrate, one per line.
     */
    private void applyShoutcastInfo(AudioItem item, TrackInfo2 info) {
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(info.online
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Live streams have no artist, album or year, so those sections are hidden; the
        // description comes from the playlist item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state at once, then posts the dialog switch to the handler so it runs on
     * the activity's thread.
     */
    void showShoutcastTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        getTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the fields are filled and dialog 2 is
                    // shown, so onPrepareDialog(2) sees the new texts scrolled to the top.
                    removeDialog(3);
                    applyShoutcastInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * A null URL counts as bad, so it is never looked up.
     */
    private boolean isNotLastBadUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and the path the service
     * gives for it exists on disk.
     */
    private boolean hasCachedFile(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getText(url)).exists();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        getTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio275628_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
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
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (getTrackInfoItem != null) bundle.putParcelable("GettingTrackInfo", getTrackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action with player type 0 is the intent bound here; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev710560.app759813.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app759813.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the player; onStop unbinds it.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev710560.app759813.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, so a repeated onStart without
        // onStop does not register it twice.
        if (receiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759813.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app759813.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app759813.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app759813.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app759813.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            receiver = new AudioServiceReceiver();
            if (receiver != null) {
                registerReceiver(receiver, filter);
            }
        }
        // Listens for the ringtone service's success and error broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759813.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app759813.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Listens for the manager's loaded, not loaded, saved, expanded and error broadcasts,
        // which drive PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759813.Audio275628.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app759813.Audio275628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app759813.Audio275628.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app759813.Audio275628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app759813.Audio275628.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Listens for downloaded and already-in-cache broadcasts, so a download requested with
        // autoplay can start playing.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759813.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev710560.app759813.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter);
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio275628_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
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
        // The cached title view and seek bar are dropped so the next use looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A refresh that began before the menu existed (startProgressWhenReady) is shown as an
        // expanded action view now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Shows only the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position and current track are saved before the manager rebuilds the
                // playlist.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // Share text comes from the service when it has a track: its now-playing text
                // (unless it is the no_track string) plus a remote item's URI. Otherwise it comes
                // from the local current item, and finally from the source label.
                String text = "";
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = describeTrack(playlist.getCurrentItem());
                    }
                } else {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) text = text + " ";
                        text = text + currentItem.uri;
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, SourceLabels.getLabel(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleChoice = shuffleMenu.findItem(loadShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleChoice != null) shuffleChoice.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeatMode = loadRepeatMode();
                int repeatChoiceId;
                switch (repeatMode) {
                    case OFF:
                        repeatChoiceId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatChoiceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatChoiceId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatChoiceId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatChoice = repeatMenu.findItem(repeatChoiceId);
                if (repeatChoice != null) repeatChoice.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the context menu groups for ringtone, notification and alarm.
     * They map to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     * pendingPosition holds the playlist position of the chosen track.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is the context menu group passed to requestPermissions, and only a granted
        // first result sets the sound for the pending position.
        switch (requestCode) {
            case 1:
                // An empty array means the request was interrupted, and then nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every result, granted or not.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and plays its current index, or
                    // index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app759813.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app759813.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next are sent to it;
                // otherwise only the local cursor moves and the list is redrawn.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle and toasts the new state.
                if (loadShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode loadRepeatMode = loadRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new
                // mode.
                switch (loadRepeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Looks up the seek bar again and disables it unless the service is playing this playlist;
     * otherwise it sets max, progress, time labels and the seek listener, and starts the
     * once-a-second updater while playing.
     */
    private void updateSeekBar() {
        seekBar =
                findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when no title view has been looked up
                // since it was last cleared.
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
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
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only user drags seek, and only on this playlist; the time label follows the thumb
            // either way.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress,
                                                            boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
            // Reached only with a bound service, since the null case returned above.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shuffle keeps the current drawable and tints it with the accent color; sequential and any
     * other mode reset the drawable and use the icon color.
     */
    private void updateShuffleIndicator(
            ShuffleMode shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat one uses the repeat-one drawable, and all tracks the repeat drawable, both tinted
     * with the accent color; off and any other mode use the repeat drawable with the icon color.
     */
    private void updateRepeatIndicator(
            RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The text is stored in statusText before the view lookup, so it is kept even when the view is
     * not found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) trackTitleView =
                findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Each time label is looked up once and then reused.
     */
    private void setTotalTimeText(String text) {
        if (timeViewTotal == null) timeViewTotal =
                findViewById(R.id.time_total);
        if (timeViewTotal != null) {
            timeViewTotal.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeViewCurrent == null) timeViewCurrent =
                findViewById(R.id.time_current);
        if (timeViewCurrent != null) {
            timeViewCurrent.setText(text);
        }
    }

    /**
     * With -1 the accent is the primary text color of the toolbar theme and stays as it was when
     * that theme does not resolve; any other value is used directly. iconColor is the theme's
     * secondary text color, with the accent passed along, and falls back to the accent itself.
     */
    private void applyThemeColors(int mainColor) {
        if (mainColor == -1) {
            int attrForThemeColor =
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attrForThemeColor != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, attrForThemeColor));
            }
        } else {
            accentColor = mainColor;
        }
        iconColor = accentColor;
        int attrForThemeColor =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attrForThemeColor != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, attrForThemeColor), accentColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        TextView textView2 =
                findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(accentColor);
        }
        ImageView imageView3 = findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView4 = findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView5 =
                findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView6 =
                findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView3 =
                findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(accentColor);
        }
    }

    /**
     * Asks the manager to load the saved playlist file; j is sent as MAX_AGE_MILLISECS, and
     * onCreate passes either 86400000 (one day) or 0.
     */
    private void refreshPlaylist(long j) {
        Intent intent = new Intent(
                "com.mivorio.dev710560.app759813.Audio275628.PlaylistManager.action.LOAD", null, this,
                Audio275628_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", "Audio275628_playlist.json");
        intent.putExtra(
                "com.mivorio.dev710560.app759813.PlaylistManager.extra.MAX_AGE_MILLISECS", j);
        startService(intent);
    }

    /**
     * Builds a playlist with the stored modes and hands it to the manager through its static
     * setCurrentPlaylist, then sends the four array ids and the file name with
     * SAVE_AFTER_EXPANDING true. The manager answers with PLAYLIST_EXPANDED, and the refresh
     * progress shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev710560.app759813.Audio275628.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio275628_PlaylistManager.class);
        PlaylistExpander playlistExpander = new PlaylistExpander(this);
        playlistExpander.path = "Audio275628/playlist_759813_710560_275628";
        playlistExpander.loadMode = PlaylistLoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode =
                loadRepeatMode();
        playlistExpander.className =
                getClass().getName();
        Audio275628_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra(
                "com.mivorio.dev710560.app759813.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275628_track_files);
        intent.putExtra(
                "com.mivorio.dev710560.app759813.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275628_track_titles);
        intent.putExtra(
                "com.mivorio.dev710560.app759813.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275628_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev710560.app759813.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275628_track_types);
        intent.putExtra(
                "com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", "Audio275628_playlist.json");
        intent.putExtra(
                "com.mivorio.dev710560.app759813.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The current playlist goes to the manager through the static field, then the SAVE action
     * writes it to the playlist file.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.mivorio.dev710560.app759813.Audio275628.PlaylistManager.action.SAVE", null, this,
                Audio275628_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", "Audio275628_playlist.json");
        Audio275628_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Copies the service's position and state into a freshly loaded playlist and hands it to the
     * service. When the service's playlist matches the old one, only the state is copied. When it
     * matches neither the old nor the new playlist, the method returns and the service keeps its
     * own.
     */
    private void mergePlaylistState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only while it still points at the service's
                    // current item; otherwise the new playlist is searched by item, then by URI,
                    // and a miss gives -1, which leaves the index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on first use and later just swaps its playlist, then scrolls to the row
     * saved under listIndex.
     */
    private void setupList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275628));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)
                        recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh starts track 0 only when the service is stopped, or paused on a
            // different playlist.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isSameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameAs)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise it flags the request
     * for onCreateOptionsMenu.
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
     * Stores the first fully visible row (-1, meaning no such row, becomes 0), and when there is a
     * playlist also its playback state name and current index. commit writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        edit.putString("playerState",
                                playlist.playerState.name());
                        edit.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist is the same as this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Sets the local index first, then, when the adapter has an item there and the service is
     * bound, hands the playlist to the service and starts it at index i. trackTitleView is cleared
     * so updateSeekBar takes the new title, and an unbound service is bound with the same play
     * intent.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(i) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app759813.extra.TRACK_INDEX", i);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; valueOf throws IllegalArgumentException for a
     * stored name that is not a mode. The playlist and service fallbacks apply only when
     * getSharedPreferences returns null.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode restoreState = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app759813.AudioActivity", 0);
        if (preferences != null) {
            restoreState =
                    ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (restoreState == null) {
            if (playlist != null) restoreState =
                    playlist.shuffleMode;
            else if (audioService != null) restoreState =
                    audioService.getShuffleMode();
            else restoreState = ShuffleMode.SEQUENTIAL;
        }
        return restoreState;
    }

    /**
     * Same lookup as loadShuffleMode for REPEAT_MODE, defaulting to OFF.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode restoreState = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app759813.AudioActivity", 0);
        if (preferences != null) {
            restoreState =
                    RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (restoreState == null) {
            if (playlist != null) restoreState =
                    playlist.repeatMode;
            else if (audioService != null) restoreState =
                    audioService.getRepeatMode();
            else restoreState = RepeatMode.OFF;
        }
        return restoreState;
    }

    /**
     * Sets the mode on both playlists and shuffles the local one. The service's playlist is
     * shuffled only when its order differs from the local one, so a list with the same order is
     * not shuffled again. Then the indicator is redrawn, the mode stored and the message toasted.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playlist2 = audioService != null ? audioService.getPlaylist() : null;
        if (playlist2 != null) {
            playlist2.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !playlist2.hasSameOrder(playlist))) {
                playlist2.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app759813.AudioActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator, stores the
     * name under REPEAT_MODE and toasts the message.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app759813.AudioActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Pause is shown only when playing is true and the service is on this playlist; play is shown
     * in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThis = false;
        if (playing && isPlayingCurrentPlaylist()) playingThis = true;
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (playingThis) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingThis) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Needs mounted external storage, a playlist and an item at position. Live streams are
     * refused, and a ringtone is refused on devices without a phone radio. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the sound type.
     */
    private void setAsRingtone(int position, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app759813.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app759813.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app759813.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as telephony; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the ringtone, notification and alarm types are accepted; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Before API 23 (M) the write-settings permission needs no runtime grant, so it counts as
     * held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        return Settings.System.canWrite(this);
    }

    /**
     * Remembers the request and asks for confirmation. OK opens the system write-settings screen
     * for this package with request code 50, handled in onActivityResult; Cancel, any other button
     * or dismissing the dialog clears the pending request.
     */
    private void requestWriteSettingsPermission(
            int group, int position) {
        pendingRequestCode = group;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface,
                                              int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse(
                                        "package:com.mivorio.dev710560.app759813"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen reports no grant result, so canWrite is checked again; with
        // permission the storage step follows, otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Remembers the group and position, then asks for storage permission; with it already granted,
     * the sound is set straight away and the pending request is cleared.
     */
    private void requestStoragePermission(
            int group, int position) {
        pendingRequestCode = group;
        pendingPosition = position;
        // Without the storage permission the user is asked, with a rationale first when the system
        // suggests one.
        if (ContextCompat.checkSelfPermission(
                this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface,
                                                      int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The group is the request code, so
                                        // onRequestPermissionsResult knows which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(
                                                Audio275628.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, group);
            }
        } else {
            switch (group) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument, and
     * dismissing the dialog calls onCancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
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

    /**
     * Reacts to the playlist manager. Loaded and expanded playlists replace the local one, get the
     * stored modes, are merged with the service and redrawn. A load miss starts an expansion, and
     * an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app759813.Audio275628.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // Decided before the playlist is replaced: the service gets the new playlist only
                // when it has none or holds the same playlist as the old local one.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                RepeatMode loadRepeatMode = loadRepeatMode();
                ShuffleMode loadShuffleMode = loadShuffleMode();
                Playlist currentPlaylist =
                        Audio275628_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = loadRepeatMode;
                    playlist.shuffleMode = loadShuffleMode;
                    mergePlaylistState(playlist);
                    setupList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Only the loaded branch writes the playlist back to file; the expansion was
                    // requested with SAVE_AFTER_EXPANDING.
                    savePlaylistToFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service makes the time label blink.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (blinkHelper != null) blinkHelper.start();
                    }
                }
            } else if ("com.mivorio.dev710560.app759813.Audio275628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app759813.Audio275628.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                RepeatMode loadRepeatMode2 = loadRepeatMode();
                ShuffleMode loadShuffleMode2 = loadShuffleMode();
                Playlist currentPlaylist2 =
                        Audio275628_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    playlist = currentPlaylist2;
                    playlist.repeatMode = loadRepeatMode2;
                    playlist.shuffleMode = loadShuffleMode2;
                    mergePlaylistState(playlist);
                    setupList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress is hidden once expansion ends, whether or not a playlist
                // was returned.
                hideRefreshAction();
            } else if (!"com.mivorio.dev710560.app759813.Audio275628.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app759813.Audio275628.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra(
                        "com.mivorio.dev710560.app759813.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // The status string must be a PlaylistStatus name; only ERROR_EXPANDING
                    // triggers an action.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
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

    /**
     * A track of this playlist downloaded, or already cached, with autoplay is played; the
     * service plays the downloaded copy.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An unknown URI gives index -1, so only tracks of this playlist with autoplay set
            // start playing.
            int i = playlist != null ? playlist.indexOf(intent.getStringExtra("com.mivorio.dev710560.app759813.extra.FROM_URI")) : -1;
            if (intent.getBooleanExtra("com.mivorio.dev710560.app759813.extra.AUTOPLAY", false) && i >= 0) {
                playTrack(i);
            }
        }
    }

    /**
     * Updates the controls from playback broadcasts, ignoring every broadcast while the service is
     * not playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev710560.app759813.broadcast.STATE_CHANGED".equals(
                        action)) {
                    String stringExtra = intent.getStringExtra(
                            "com.mivorio.dev710560.app759813.extra.STATE");
                    intent.getIntExtra(
                            "com.mivorio.dev710560.app759813.extra.PLAYER_TYPE", 0);
                    switch (PlaybackState.valueOf(stringExtra)) {
                        // Preparing and Playing stop the blink and show the time label; Stopped
                        // also resets progress and time; Paused starts the blink.
                        case Preparing:
                            if (audioService != null) setTrackTitle(
                                    audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null && timeViewCurrent != null) {
                                blinkHelper.stop();
                                timeViewCurrent.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(
                                        R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null && timeViewCurrent != null) {
                                blinkHelper.stop();
                                timeViewCurrent.setVisibility(View.VISIBLE);
                            }
                            // A stop clears the title unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(
                                    getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null && timeViewCurrent != null) {
                                blinkHelper.stop();
                                timeViewCurrent.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) blinkHelper.start();
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after any state change so the rows show the new playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app759813.broadcast.POSITION_CHANGED".equals(
                        action)) {
                    if (seekBar != null) {
                        int intExtra2 = intent.getIntExtra(
                                "com.mivorio.dev710560.app759813.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(intExtra2);
                        setCurrentTimeText(TimeFormatter.format(intExtra2));
                    }
                } else if ("com.mivorio.dev710560.app759813.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                        action)) {
                    String stringExtra2 = intent.getStringExtra(
                            "com.mivorio.dev710560.app759813.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows no_track; while the service is stopped, any
                    // other text is blanked unless the title already reads no_track.
                    if (stringExtra2 == null || stringExtra2.length() == 0) {
                        stringExtra2 = getString(R.string.no_track);
                    } else {
                        boolean clearText = audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped && statusText != null && !statusText.equals(
                                getString(R.string.no_track));
                        if (clearText) stringExtra2 = "";
                    }
                    setTrackTitle(stringExtra2);
                } else if (!"com.mivorio.dev710560.app759813.broadcast.TRACK_CHANGED".equals(
                        action)) {
                    // TRACK_CHANGED is ignored here, and an error message replaces the title.
                    if ("com.mivorio.dev710560.app759813.broadcast.ERROR".equals(action)) {
                        String stringExtra3 = intent.getStringExtra(
                                "com.mivorio.dev710560.app759813.extra.ERROR_MESSAGE");
                        if (stringExtra3 != null) {
                            setTrackTitle(stringExtra3);
                        }
                    }
                }
            }
        }
    }

    /**
     * Brings the cache service's entries for this playlist in line with the cache preferences and
     * playback, off the main thread, and reports whether any entry changed.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio275628 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean changed;
            // Every field is read through the activity reference set before execute.
            Playlist syncPlaylist = activity.playlist;
            if (syncPlaylist != null && activity.audioCacheService != null) {
                boolean autoCleanEnabled = CachePreferences.isAutoCleanupEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = syncPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For a different playlist the current item is AudioItem.empty(), which is
                    // passed to isSameTrack for each row.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = syncPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = syncPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A downloaded flag is kept only when auto cleanup is enabled and
                                // the cached file still exists; in every other case it is set to
                                // false.
                                if (cacheItem.downloaded && !(autoCleanEnabled && activity.hasCachedFile(url))) {
                                    activity.audioCacheService.putBoolean(url, false);
                                    changed = true;
                                }
                                CacheState state = cacheItem.state;
                                // With auto download on, a queued entry for a downloadable,
                                // non-live item starts downloading without autoplay; an entry
                                // marked playing or streaming that is no longer the service's
                                // current track becomes STOPPED.
                                if (autoDownloadEnabled && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.putTyped(url, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing, or PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.putTyped(url, CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.putTyped(url, CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.putTyped(url, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded flags are checked, by the
                    // same rule as above.
                    int size = syncPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = syncPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.contains(url) && activity.audioCacheService.getItem(url).downloaded
                                    && !(autoCleanEnabled && activity.hasCachedFile(url))) {
                                activity.audioCacheService.putBoolean(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            // The boxed result reaches onPostExecute, which redraws the list only when it is true.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean bool = (Boolean) obj;
            // Nothing is redrawn after a cancel, or when no entry changed.
            if (!isCancelled() && bool && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
