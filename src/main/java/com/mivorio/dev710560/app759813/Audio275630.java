/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback by sending action intents to AudioService and binding to it.
 * onStart binds the player and cache services and registers the broadcast receivers, and onStop
 * undoes each of these, so live service connections, receivers and the seek bar updates exist only
 * between those two calls. A fixed playlist is built from resource arrays in onCreate, while an
 * expandable one is loaded, expanded and saved through Audio275630_PlaylistManager, whose
 * broadcasts hand the result to PlaylistManagerReceiver. Per-track context actions share text,
 * show track info, manage downloads and can set sounds after a permission chain. Shuffle and
 * repeat modes live in shared preferences and are copied onto both the local and the player's
 * playlist.
 */
package com.mivorio.dev710560.app759813;

import android.Manifest;
import android.app.Activity;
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

/**
 * Acts as the click listener of the six control buttons wired in onCreate, and as the track-select
 * and context-menu listener of the PlaylistAdapter built in refreshPlaylistView, which receives
 * this activity for its first three constructor arguments.
 */
public class Audio275630 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ItemClickListener {
    private static boolean firstRun = true;
    /**
     * Static, so one helper serves every instance of this activity; it is only consulted by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Read by onCreateOptionsMenu to keep or remove the share item; nothing in this class assigns
     * it after this line, so the item is always kept and pinned as an action.
     */
    private boolean shareEnabled = true;
    private boolean retainingInstance;
    /**
     * Set by startRefreshSpin when the refresh menu item does not exist yet, so
     * onCreateOptionsMenu can start the spin once it creates the item; it is also saved and
     * restored across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it to true for an
     * expandable playlist, and it survives recreation through RESTORE_REFRESH.
     */
    private boolean needRefresh;
    /**
     * True when the track arrays describe a playlist that Audio275630_PlaylistManager must load or
     * expand; onStop saves and onRestart reloads the playlist only in that case.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    private int lastRotation = -1;
    /**
     * Passed to SourceLabels.getLabel to build the fallback share text; this class never changes
     * it from -1.
     */
    int themeIndex = -1;

    // Controls
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in playerConnection.onServiceConnected and cleared only in onDestroy, so it can still
     * hold the service between onStop and a later rebind; each use checks it for null first.
     */
    private AudioService playerService;
    private AudioCacheService cacheService;
    private PlayerType playerMode = PlayerType.STREAM;
    private CacheStore cacheLoader;
    /**
     * The activity's own playlist, shown by the adapter and handed to the player by play actions;
     * it is replaced as a whole when the playlist manager reports a loaded or expanded playlist.
     */
    private Playlist playlist;
    /**
     * The refresh menu item, non-null only after onCreateOptionsMenu ran with needRefresh set;
     * startRefreshSpin and stopRefreshSpin act on it.
     */
    private MenuItem refreshItem;
    private boolean playerBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart and
     * playTrack do not bind a second time while one bind is pending; onStop clears it together
     * with playerBound.
     */
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * These views are looked up lazily and cached; titleView and seekBar are nulled in onStop and
     * fetched again afterwards.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    // Blinks the current time while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick flips the visibility: with blinkState false the time is hidden and the
                // flag turns true, so the next tick shows it again, giving an on and off blink.
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    private boolean blinkState = false;
    private CacheCleanupTask cacheCleanupTask;
    /**
     * Tint for enabled controls and active indicators; the initial value is replaced by
     * applyThemeColors, called from onCreate and from onToolbarSwatchReady.
     */
    private int activeTint = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyThemeColors derives
     * it from activeTint.
     */
    private int idleTint = 0xdfffffff;
    /**
     * Last text passed to setTrackTitle; saved under STATUS_TEXT so onCreate can put it back into
     * the title view after recreation.
     */
    private String statusText;
    private boolean shareAllowed = true;
    /**
     * The ringtone, notification and alarm flags start false and nothing in this class sets them,
     * so onCreateItemContextMenu adds those entries, and onContextItemSelected acts on groups 1 to
     * 3, only when a flag is turned on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * -1 means no sound request is waiting; otherwise 1, 2 or 3 for ringtone, notification or
     * alarm, and the same number doubles as the permission request code so
     * onRequestPermissionsResult can map the answer back.
     */
    private int pendingType = -1;
    /**
     * Playlist index of the track a waiting sound request applies to, -1 when none; it is kept
     * across the settings screen and the permission dialog and reset after every outcome.
     */
    private int pendingPosition = -1;
    private AudioServiceReceiver playerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Created on the thread that constructs the activity, the main thread, so posted runnables
     * such as the track-info dialog switch run there.
     */
    private final Handler handler = new Handler();
    /**
     * A single Toast reused by showToast, so consecutive mode changes replace the text of one
     * toast.
     */
    private Toast toast = null;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder has to be a ServiceBinder whose serviceReference holds an AudioService;
            // anything else fails the cast.
            playerService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // Marks the binding done, so playTrack calls setupSeekBar instead of binding again.
            playerBound = true;

            setupSeekBar();
            // When the player is already paused on this activity's playlist, the current time
            // starts blinking at once instead of waiting for the next state broadcast.
            if (playerService.getPlaybackState() == AudioService.PlaybackState.Paused && isPlayingPlaylist()) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && playerService != null) {
                Playlist playerPlaylist = playerService.getPlaylist();
                // Three cases: the player has no tracks and receives this playlist without
                // autoplay; it holds the same playlist and this activity adopts the player's
                // instance; or it plays another playlist and is left alone.
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    playerService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(playerPlaylist)) {
                    // Take over the player's playlist
                    playlist = playerPlaylist;
                    playerService.startIndex = 0;
                    playerService.setAutoPlay(false);

                    // The adapter is switched to the adopted instance as well, so the list and the
                    // player work on one playlist object.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playerPlaylist);
                    }
                }

                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Brings the indicators in line with the stored modes now that the service exists.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Points the cache service at this activity's own cache file before the cleanup task
            // reads cache entries for its tracks.
            cacheService.switchCache("Audio275630_cache.dat");
            // Bring the cache states of the tracks up to date now that the service is here.
            if (cacheCleanupTask == null) {
                cacheCleanupTask = new CacheCleanupTask();
                cacheCleanupTask.activity = Audio275630.this;
                cacheCleanupTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Reschedules itself every 1000 ms only while the player reports playing; once playback pauses
     * or stops the chain ends, and setupSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService != null && seekBar != null) {
                int position = playerService.getPosition();
                // A position of -1 means the player has none, so the time text falls back to
                // "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (playerService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    public Audio275630() {
        super();
    }

    @Override
    public final void onTrackSelected(int index) {
        // A negative index from the adapter is ignored, so no track is started or selected.
        if (index >= 0) {
            playTrack(index);
            Audio275630.getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Builds the per-track context menu: each item's id is the track index and its group id is
        // the action that onContextItemSelected switches on, so the two numbering schemes must
        // stay in step.
        int itemIndex = index;
        // A missing playlist or an index outside it leaves the menu empty.
        if (this.playlist == null) {
            // Do nothing
        } else if (! this.playlist.isValidIndex(itemIndex)) {
            // Do nothing
        } else {
            AudioItem item = this.playlist.getItem(itemIndex);
            // An existing item puts its title in the header and gets the track-info entry (group
            // 6); a null item only gets the generic header.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone entry also needs a phone: hasTelephony must report a phone type other
            // than none.
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(1, itemIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, itemIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, itemIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, itemIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title;
        title = getString(R.string.Audio275630_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String type;
        type = "Audio";
        return type;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean value;
        value = false;
        return value;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] names;
        names = getResources().getStringArray(R.array.activity_000_classes);
        return names;
    }

    @Override
    protected boolean isDetailActivity() {
        boolean value;
        value = false;
        return value;
    }

    @Override
    protected boolean isParentReachable() {
        boolean reachable;
        String theme = "material";
        // Reachability of the parent screen is delegated to the shared helper with the fixed theme
        // name "material".
        reachable = activityHelper.isReachable(this, theme);
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean value;
        value = true;
        return value;
    }

    /**
     * Builds the share line for one track. With title "Song", artist "Band", no album and year
     * "1999" the core is "Song (Band, 1999)"; a remote track gets a space and its URI appended; a
     * track without a title uses its URI alone. The core is then formatted into the listening_to
     * string, even when it is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                text = trackTitle;

                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    // Append artist, album and year in parentheses
                    text += " (";
                    if (hasArtist) {
                        text += trackArtist;
                        if (hasAlbum) {
                            text += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            text += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        text += trackAlbum;
                        if (hasYear) {
                            text += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        text += trackYear;
                    }
                    text += ")";
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound, after write-settings access. It stores the request, then:
     * with storage access granted it sets the sound at once and clears the request; with a
     * rationale due it shows the explanation dialog first; otherwise it asks the system directly.
     * Both asking paths use pendingType as request code, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private void handleStoragePermission(int type, int position) {
        this.pendingType = type;
        this.pendingPosition = position;
        Context context = this;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(context, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Now request the permission
                                Activity activity = Audio275630.this;
                                String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                // The request code must equal the type (1, 2 or 3), because
                                // onRequestPermissionsResult selects the sound type by it.
                                int requestCode = Audio275630.this.pendingType;
                                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                                break;

                            // Cancel, the default branch and the cancel listener all drop the
                            // request, so a later grant cannot set a sound for an old track
                            // choice.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio275630.this.pendingType = -1;
                                Audio275630.this.pendingPosition = -1;
                                break;

                            default:
                                Audio275630.this.pendingType = -1;
                                Audio275630.this.pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio275630.this.pendingType = -1;
                        Audio275630.this.pendingPosition = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, listener, cancel);
            } else {
                final int REQUEST_CODE = this.pendingType;
                String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE);
            }
        } else {
            // We already have the permission, so proceed
            switch (type) {
                // Maps the menu types 1, 2 and 3 onto RingtoneManager's ringtone, notification and
                // alarm types; any other type does nothing but still clears the request.
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingType = -1;
            this.pendingPosition = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one handleSettingsPermission uses for the system write-settings
        // screen. On return the code checks canWriteSettings rather than resultCode; if access is
        // granted and a request is still stored, the chain moves on to the storage step, otherwise
        // the request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Proceed with external storage check
                    if (this.pendingType != -1 && this.pendingPosition != -1) {
                        handleStoragePermission(this.pendingType, this.pendingPosition);
                    }
                } else {
                    // We don't have permission to write settings
                    this.pendingType = -1;
                    this.pendingPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Handles the control bar. Play, pause and stop reach the player only through intents to
        // its own class, and only when the service reference exists; a tap before the first
        // binding does nothing.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (playerService != null) {
                    // The player gets this playlist and starts at its current index, or 0 without
                    // a playlist; the PLAYER_TYPE extra is fixed to 0.
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    Intent intent = new Intent(playerService.getPlayAction(), (Uri) null, this, playerService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev710560.app759813.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev710560.app759813.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Audio275630.getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getPauseAction(), (Uri) null, this, playerService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(), (Uri) null, this, playerService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the player is on this playlist, previous and next go to the service;
                // otherwise only the local selection moves and the list is redrawn, so the next
                // play starts from the new track.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(playerService.getPrevAction(), (Uri) null, this, playerService.getClass());
                    startService(intent);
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
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(playerService.getNextAction(), (Uri) null, this, playerService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode counts as
                // shuffled and becomes SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index set in onCreateItemContextMenu, and the group id is the
     * action. An id of -1 and unknown groups go to super. Every known group reports the event as
     * handled, even when its checks made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Set as ringtone
                    if (this.ringtoneAllowed) {
                        // Sound requests first need write-settings access; without it
                        // handleSettingsPermission opens that step and, through onActivityResult,
                        // returns to handleStoragePermission, which finally reaches setAsSound.
                        if (canWriteSettings()) {
                            handleStoragePermission(1, itemIndex);
                        } else {
                            handleSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                case 2:
                    // Set as notification sound
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, itemIndex);
                        } else {
                            handleSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                case 3:
                    // Set as alarm sound
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, itemIndex);
                        } else {
                            handleSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                case 4: {
                    // Share selected track
                    if (this.shareAllowed) {
                        // The share text comes from buildNowPlayingText; a missing playlist or
                        // track shows an error toast and starts no chooser, and an empty text is
                        // replaced by the default label.
                        String text = "";
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemIndex);
                            if (track != null) {
                                text = buildNowPlayingText(track);
                                if (text.length() == 0) {
                                    String defaultText = getString(R.string.listening_to, SourceLabels.getLabel(this, themeIndex));
                                    text = defaultText;
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    // Track info
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null) {
                            track.type.isLiveStream();
                            // Storing the track before showDialog matters: onPrepareDialog for the
                            // progress dialog reads pendingItem to start the info task.
                            pendingItem = track;
                            showDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case 11: {
                    // Download and play
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        // Downloads only downloadable, non-live tracks. With the cache service
                        // bound the call goes straight to it; otherwise a DOWNLOAD intent starts
                        // it. The last download argument and the AUTOPLAY extra carry the same
                        // flag, true here, so AudioCacheServiceReceiver plays the track once it is
                        // ready.
                        if (track != null && track.isDownloadable() && ! track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app759813.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev710560.app759813.extra.AUTOPLAY", true);

                                startService(intent);
                            }
                            Audio275630.getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    // Download
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        // Same as the case above but with the flag false, so the completion
                        // broadcast does not start playback.
                        if (track != null && track.isDownloadable() && ! track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app759813.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev710560.app759813.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                }
                case 14:
                    // Play
                    playTrack(itemIndex);
                    Audio275630.getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    // Play
                    playTrack(itemIndex);
                    Audio275630.getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: {
                    // Pause
                    if (playerService != null && playlist != null) {
                        // Pause, stop and reset only touch the player when it is on this playlist
                        // and the chosen track is its current one.
                        if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            playerService.startIndex = 0;
                            playerService.setAutoPlay(false);
                            Intent intent = new Intent(playerService.getPauseAction(), (Uri) null, this, playerService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    // Stop
                    if (playerService != null && playlist != null) {
                        if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            playerService.startIndex = 0;
                            playerService.setAutoPlay(false);
                            Intent intent = new Intent(playerService.getStopAction(), (Uri) null, this, playerService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 18: {
                    // Reset the saved position
                    if (playerService != null && playlist != null) {
                        // Resets the stored resume position for the track's URL to 0 in the cache
                        // service. When the track is the player's current one on this playlist,
                        // the player also seeks to 0. The list is redrawn only if something was
                        // reset.
                        boolean updateDisplay = false;
                        if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            playerService.startIndex = 0;
                            playerService.setAutoPlay(false);
                            playerService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.putInt(playlist.getUrl(itemIndex), 0);
                            }
                            updateDisplay = true;
                        } else if (cacheService != null) {
                            cacheService.putInt(playlist.getUrl(itemIndex), 0);
                            updateDisplay = true;
                        }
                        if (updateDisplay) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Delete downloaded file
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null) {
                            // Deletion uses the bound service when present, otherwise a DELETE
                            // intent carrying the track URI.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app759813.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group falls through to here, so the event counts as consumed.
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * First step of setting a sound. It stores the request and explains it in a dialog; OK opens
     * the system screen that grants write-settings access with request code 50, handled in
     * onActivityResult; cancel or dismissal drops the request.
     */
    private void handleSettingsPermission(int type, int position) {
        this.pendingType = type;
        this.pendingPosition = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Ask the user to allow writing system settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI tells the settings screen which app to show.
                        Uri uri = Uri.parse("package:com.mivorio.dev710560.app759813");
                        intent.setData(uri);
                        int requestCode = 50;
                        startActivityForResult(intent, requestCode);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio275630.this.pendingType = -1;
                        Audio275630.this.pendingPosition = -1;
                        break;

                    default:
                        Audio275630.this.pendingType = -1;
                        Audio275630.this.pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Audio275630.this.pendingType = -1;
                Audio275630.this.pendingPosition = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, listener, cancel);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio275630_activity_title);

        // The music controls are inflated into the stub; an inflated id of NO_ID lets the inflated
        // root keep the id from its layout file, which onToolbarSwatchReady looks up later.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached when found, so updatePlayPauseButtons does not search for them again.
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

        // recyclerView is used without a null check here and in many handlers, so the layout must
        // contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean getTrackInfo = false;
        if (savedInstanceState != null) {
            // Restores the track-info dialog state and flags. A saved pendingItem means an info
            // fetch was running, so getTrackInfo turns true and the playlist below is loaded with
            // a maximum age of 0.
            this.showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            getTrackInfo = this.showingTrackInfo;
            this.lastHtml = savedInstanceState.getString(LAST_HTML);
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (this.pendingItem != null) {
                getTrackInfo = true;
            }
            this.trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            this.trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            this.trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            this.trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            this.trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            this.trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            this.statusText = savedInstanceState.getString(STATUS_TEXT);
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean(RESTORE_PROGRESS);
            this.needRefresh = savedInstanceState.getBoolean(RESTORE_REFRESH);
            // Restore whether the playlist is expandable
            this.playlistExpandable = savedInstanceState.getBoolean(RESTORE_EXPANDABLE);
        }

        this.refreshPending = false;
        // When the playlist manager is idle: an expandable playlist is loaded from its saved file,
        // with a maximum age of 0 while track info is pending or shown and 86400000 ms (24 × 60 ×
        // 60 × 1000, one day) otherwise; a fixed playlist is built right away from the four
        // resource arrays and shown.
        if (! Audio275630_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio275630_track_types, R.array.Audio275630_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                loadPlaylist(getTrackInfo || this.showingTrackInfo ? 0L : 86400000L);
            } else {
                // Create the playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio275630/playlist_759813_710560_275630";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio275630_track_files, R.array.Audio275630_track_titles, R.array.Audio275630_track_descriptions, R.array.Audio275630_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                // The stored shuffle and repeat modes go into the new playlist so it starts in the
                // user's last modes.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                this.playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // When the manager is busy the playlist arrives later by broadcast; a fresh start
            // still works out whether the playlist is expandable, while a recreation keeps the
            // restored flags. The refresh spin starts if an expansion is running.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio275630_track_types, R.array.Audio275630_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio275630_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // The info view is kept in trackInfoView so onPrepareDialog can fill it; OK and cancel
        // both clear showingTrackInfo, so a recreation does not show the dialog again.
        switch (id) {
            case DLG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);

                dialog = builder.
                        setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio275630.this.showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio275630.this.showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            }
            case DLG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the info task and removes the dialog, so
                // the next info request builds and prepares a fresh one; nothing happens when no
                // task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share entry stays as an always-visible action with its icon.
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for an expandable playlist; a spin requested before the
        // menu existed starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The running info task is cancelled so it cannot report to a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        playerService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Whenever chosen, this entry only reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            // The shuffle entries leave result false, so super.onOptionsItemSelected still
            // receives them after the mode is set, and they show no toast because the text is
            // null.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries apply only when a playlist exists; without one the item goes to
            // super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.stop: {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(), (Uri) null, this, playerService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }
            case R.id.share: {
                // Share text prefers the player's now-playing text, skipping an empty one or the
                // no_track placeholder, plus the URI of a remote current item; next comes the
                // local playlist's current track; last the default label from SourceLabels.
                String text = null;
                if (playerService != null && playerService.hasTrack()) {
                    text = "";
                    String title = playerService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = playerService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (text == null || text.length() == 0) {
                    text = getString(R.string.listening_to, SourceLabels.getLabel(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.refresh:
                // The visible list position is saved before the expansion replaces the playlist,
                // so refreshPlaylistView can scroll back to it.
                savePositionAndState();
                expandPlaylist();
                Audio275630.getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            default:
                // Do nothing
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position, playback state and current index go to the preferences whenever the
        // activity loses the foreground.
        this.savePositionAndState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs on every showDialog, also for a dialog shown again after
        // recreation, so the info fields are written each time from the stored strings.
        super.onPrepareDialog(id, dialog);

        if (id == DLG_TRACK_INFO) {
            // The title always shows, falling back to track_has_no_title; each of the artist,
            // album, year, status and description sections has a heading, a divider and a text
            // view, shown together only when its field is non-empty and hidden otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackTitle != null && this.trackTitle.length() > 0) {
                        textView.setText(this.trackTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, restoring the offset saved
                        // in onSaveInstanceState, which showTrackInfo sets to 0 for newly fetched
                        // info.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            scrollView.post(runnable);
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DLG_GETTING_TRACK_INFO) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // A live stream is queried only when its URI differs from lastHtml; otherwise
                // showTrackInfo runs at once with TrackInfo2.empty().
                boolean stream = item.type.isLiveStream();
                if (stream) {
                    boolean newHtml = this.isNewHtml(item.uri);
                    if (newHtml) {
                        // Fetch the stream's status info
                        this.pendingItem = item;
                        CacheTask task = new CacheTask(new Audio275630_StreamInfoListener(this, item));
                        infoTask = task;
                        String[] params = new String[] { item.uri };
                        task.execute(params);
                    } else {
                        Audio275630.this.showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    // Get the track info from the file
                    this.pendingItem = item;
                    Audio275630_TrackInfoListener listener = new Audio275630_TrackInfoListener(this, item);

                    // An asset is opened through its file descriptor with the playlist folder as
                    // prefix: folder "audio" and URI "a.mp3" give "audio/a.mp3". If opening fails,
                    // the task and item are dropped and a fallback runnable is posted to the
                    // handler.
                    if (item.isAsset()) {
                        AssetInfoTask metadataTask = new AssetInfoTask(listener);
                        this.infoTask = metadataTask;
                        try {
                            String fileName = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && ! "".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                            metadataTask.execute(new AssetFileDescriptor[] { descriptor });
                        } catch (IOException ioe) {
                            ioe.printStackTrace();

                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio275630_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        // Files that are not assets are read by a FileInfoTask from their URI.
                        FileInfoTask fiTask = new FileInfoTask(listener);
                        this.infoTask = fiTask;
                        String[] params = new String[] { item.uri };
                        fiTask.execute(params);
                    }
                }
            } else if (handler != null) {
                // Without a pending item, the progress dialog removes itself once the current show
                // call has returned, and a toast tells that no track info could be got.
                this.handler.post(new Audio275630_TrackInfoErrorToast(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Codes 1 to 3 come from handleStoragePermission, where the code is the sound type; a
        // grant sets that sound for pendingPosition and a denial does nothing. Other codes go to
        // super.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, do as was intended
                    setAsSound(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                } else {
                    // Permission denied, do nothing
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, do as was intended
                    setAsSound(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                } else {
                    // Permission denied, do nothing
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, do as was intended
                    setAsSound(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                } else {
                    // Permission denied, do nothing
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Reset the pending type and position
        this.pendingType = -1;
        this.pendingPosition = -1;
    }

    /**
     * Starts a track from this activity's list. The index is set on the local playlist first; the
     * item is then read from the adapter, so an index the adapter lacks, or a missing player,
     * leaves playback untouched. Otherwise the player gets this playlist and a play intent
     * carrying the index.
     */
    private void playTrack(int position) {
        int index = position;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && playerService != null) {
            // Start the service to play the track
            playerService.setPlaylist(playlist);
            playerService.startIndex = 0;
            playerService.setAutoPlay(false);
            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.mivorio.dev710560.app759813.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes setupSeekBar write the new now-playing text, since it only
            // sets the title while that field is null.
            this.titleView = null;
            if (! playerBound) {
                // An unbound player is bound with the same intent; the connection callback then
                // sets up the seek bar.
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            // Pick up a playlist that was expanded or saved while we were stopped
            PlaylistStatus status = Audio275630_PlaylistManager.getStatus(this);
            // Only an expandable playlist is checked: EXPANDED runs expandPlaylist again, SAVED
            // reloads the saved file with the one-day limit, and other statuses change nothing.
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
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
        // Marks that the activity is being kept through a configuration change; onPause clears the
        // flag again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys onCreate reads back. The info dialog's scroll offset is read from its
        // scroll view only while the dialog is shown; otherwise no offset is written and
        // onCreate's default of 0 applies.
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, this.pendingItem);
        }
        outState.putString(LAST_HTML, this.lastHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, this.trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, this.trackTitle);
        outState.putString(TRACK_INFO_ALBUM, this.trackAlbum);
        outState.putString(TRACK_INFO_ARTIST, this.trackArtist);
        outState.putString(TRACK_INFO_YEAR, this.trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST, this.trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, this.trackDescription);

        outState.putBoolean(RESTORE_PROGRESS, this.startProgressWhenReady);
        outState.putBoolean(RESTORE_REFRESH, this.needRefresh);
        outState.putBoolean(RESTORE_EXPANDABLE, this.playlistExpandable);
        outState.putString(STATUS_TEXT, this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The preferred player type is read again on each start.
        playerMode = PodcastPreferences.getPlayerType(this);
        // Binds the player with a START intent and PLAYER_TYPE 0; bindRequested stops a second
        // bind while this one is pending.
        if (! playerBound && ! bindRequested) {
            bindRequested = true;
            String actionName = "com.mivorio.dev710560.app759813.audio.action.START";
            Intent intent = new Intent(actionName, (Uri) null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app759813.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside, so cacheConnection selects this activity's cache
        // file. cacheBound is true from the bind call until onStop.
        if (! cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev710560.app759813.AudioCache.action.START", (Uri) null, this, AudioCacheService.class);
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and unregistered and nulled in onStop; the
        // null checks keep a repeated onStart from registering twice.
        if (playerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app759813.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app759813.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app759813.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app759813.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app759813.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playerReceiver = new AudioServiceReceiver();
            if (playerReceiver != null) {
                registerReceiver(playerReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app759813.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev710560.app759813.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app759813.Audio275630.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app759813.Audio275630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app759813.Audio275630.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app759813.Audio275630.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev710560.app759813.Audio275630.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // DOWNLOADED and ALREADY_IN_CACHE both reach AudioCacheServiceReceiver, which plays the
        // track when AUTOPLAY is set.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app759813.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev710560.app759813.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, intentFilter);
        }

        // Runs here and again when the player connects; before that, the seek bar stays disabled
        // unless a service reference from an earlier binding remains.
        setupSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable) {
            if (!Audio275630_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The cleanup task is cancelled and forgotten so the next cache connection starts a new
        // one.
        if (this.cacheCleanupTask != null) {
            this.cacheCleanupTask.cancel(true);
            this.cacheCleanupTask = null;
        }

        if (blinker != null) {
            blinker.stop();
        }

        // A completed or still pending bind is undone here; bindRequested is reset with it.
        if (this.playerBound || this.bindRequested) {
            unbindService(playerConnection);
            this.playerBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(cacheConnection);
            this.cacheBound = false;
        }

        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
            playerReceiver = null;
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

        // View references are dropped so the next start fetches them again through findViewById.
        this.titleView = null;
        this.seekBar = null;
        stopRefreshSpin();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int brightness) {
        // -1 means no swatch colour; otherwise the control bar takes the toolbar colour. The
        // brightness value is passed on as the active tint, with -1 meaning the theme colour.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(brightness);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyThemeColors(int brightness) {
        // Apply the theme colors to the music buttons
        if (brightness == -1) {
            // With -1 the active tint is the primary text colour of the toolbar theme, when that
            // attribute resolves; any other value is used as the colour itself.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.activeTint = brightness;
        }
        this.idleTint = this.activeTint;

        // Derive the tint for the inactive indicators from the toolbar theme
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.idleTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeTint);
        }

        // Play, pause, previous, next, the title and both time labels take the active tint; the
        // shuffle and repeat indicators start with the idle tint until updateShuffleIcon and
        // updateRepeatIcon apply their modes.
        ImageView iv = findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeTint);
        }

        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeTint);
        }

        iv = findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(idleTint, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(idleTint, PorterDuff.Mode.SRC_IN);
        }

        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeTint);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SEQUENTIAL and unknown modes show the plain shuffle icon in the idle tint; SHUFFLE
            // keeps the current drawable and only switches to the active tint.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(idleTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(idleTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            // OFF and unknown modes show the repeat icon in the idle tint; ONE_TRACK switches to
            // the repeat-one icon and ALL_TRACKS keeps the repeat icon, both in the active tint.
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(idleTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(idleTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Applies a shuffle mode to the local playlist, the player's playlist and the preferences.
        // Turning shuffle on reorders the local playlist; turning it off only changes the mode
        // field, so the current order stays.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playerPlaylist;
        if (this.playerService != null) {
            playerPlaylist = this.playerService.getPlaylist();
        } else {
            playerPlaylist = null;
        }
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = shuffleMode;
            // Shuffle the player's copy unless it is the same playlist
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist == null || !playerPlaylist.hasSameOrder(this.playlist))) {
                playerPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        // commit writes synchronously, so getShuffleMode reads the new value right after.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_SHUFFLE_MODE_PREF, shuffleMode.name());
                editor.commit();
            }
        }
        // A toast appears only when text is given: the control buttons pass one, the options menu
        // passes null.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        Playlist.RepeatMode mode = repeatMode;
        // The player gets the mode through its setter while the local playlist only has its field
        // set; both end with the same mode, as does the preference.
        if (this.playerService != null) {
            this.playerService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(mode);

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancel) {
        // OK and cancel share one click listener, which tells them apart by the which argument;
        // the cancel listener covers a dismissal without a button, such as Back.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancel);
        Dialog dialog = builder.create();
        dialog.show();
    }

    private void updatePlayPauseButtons(boolean usePlayer) {
        // The pause button shows, and play hides, only when the caller reports playing and the
        // player holds this playlist; playback of another playlist keeps play visible here.
        boolean stop = usePlayer && isPlayingPlaylist();
        // Update the buttons
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (stop) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (stop) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewHtml(String url) {
        boolean newHtml;
        // True for a URL different from lastHtml; null is never new.
        newHtml = url != null && !url.equals(lastHtml);
        return newHtml;
    }

    private boolean isFileCached(String url) {
        // True only with a bound cache service, a non-empty URL and an existing file at the path
        // the service stores as text for that URL.
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getText(url)).exists();
    }

    /**
     * Called from the stream status listener (Audio275630_StreamInfoListener), and with empty info for a URL in
     * lastHtml. The task and pending item are cleared at once. The dialog switch is posted to the
     * main thread, where the progress dialog goes, the fields are filled, the scroll resets and the
     * info dialog opens.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        clearTrackInfoTask();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio275630.this.removeDialog(DLG_GETTING_TRACK_INFO);
                    Audio275630.this.setTrackInfo(item, trackInfo);
                    Audio275630.this.trackInfoScrollY = 0;
                    Audio275630.this.showingTrackInfo = true;
                    Audio275630.this.showDialog(DLG_TRACK_INFO);
                    Audio275630.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the finished info task and its item, so a recreation does not fetch it again.
     */
    void clearTrackInfoTask() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * With info present, the song title goes below the track title after an empty line: "Radio"
     * and "Tune" give "Radio", two line separators, then "Tune". The status block lists online
     * state (the online flag), listeners, peak, maximum and bitrate, one per
     * line. Artist, album and year are always blank here, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                this.trackTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
            } else {
                this.trackTitle = item.title;
            }
            this.trackShoutcast = new StringBuilder()
                    .append(trackInfo.online
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
                    .toString();
        } else {
            this.trackTitle = item.title;
            this.trackShoutcast = "";
        }
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        // The description comes from the playlist item in both branches.
        this.trackDescription = item.description;
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private boolean canWriteSettings() {
        boolean settings = true;
        // Below Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            settings = Settings.System.canWrite(this);
        }
        return settings;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService. It needs
     * mounted external storage and a valid track; live streams are refused, and a ringtone is
     * refused on a device without telephony. Each refusal shows a toast naming the sound type or
     * the reason.
     */
    private void setAsSound(int position, int type) {
        Context ctx = this;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;

            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String soundType = getSoundTypeName(type);
                        String errorMessage = getString(R.string.unable_to_set_live_stream, soundType);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app759813.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app759813.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        // Sets the type of ringtone
                        intent.putExtra("com.mivorio.dev710560.app759813.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(ctx, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(ctx, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(ctx, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundType = getSoundTypeName(type);
            String formatString = getString(R.string.unable_to_set_no_external_storage, soundType);
            Toast.makeText(ctx, formatString, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static String CLASS_NAME = "Audio";

    /**
     * Yields "audio_event": "Audio" lowercased plus "_event".
     */
    private static String getEventName() {
        String name;
        name = CLASS_NAME.toLowerCase() + "_event";
        return name;
    }

    /**
     * Gives the localized name of a RingtoneManager type for error toasts; any other type throws
     * IllegalArgumentException, so callers must pass only ringtone, notification or alarm.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private void setTrackTitle(String title) {
        // The text is stored before the view is touched, so it is saved with the instance state
        // even while the title view cannot be found.
        this.statusText = title;

        if (this.titleView == null) {
            this.titleView = findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private void expandPlaylist() {
        // Ask the playlist service to expand the playlist
        Context ctx = getApplicationContext();
        Intent intent = new Intent("com.mivorio.dev710560.app759813.Audio275630.PlaylistManager.action.EXPAND", null, ctx, Audio275630_PlaylistManager.class);
        // The manager receives a template playlist built from this activity's path, modes and
        // class name before the EXPAND intent starts it; the resource array ids and file name
        // travel in the intent, and SAVE_AFTER_EXPANDING asks for the result to be saved. The
        // outcome arrives as PLAYLIST_EXPANDED or ERROR.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio275630/playlist_759813_710560_275630";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Playlist templatePlaylist = builder.build();
        Audio275630_PlaylistManager.setCurrentPlaylist(templatePlaylist);
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275630_track_files);
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275630_track_titles);
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275630_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275630_track_types);
        String fileName = "Audio275630_playlist.json";
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spin lasts until PlaylistManagerReceiver handles the expansion result or an
        // ERROR_EXPANDING status.
        startRefreshSpin();
    }

    private void savePlaylist() {
        // Ask the playlist service to save the playlist
        Context ctx = this;
        Intent intent = new Intent("com.mivorio.dev710560.app759813.Audio275630.PlaylistManager.action.SAVE", (Uri) null,
                ctx, Audio275630_PlaylistManager.class);
        String fileName = "Audio275630_playlist.json";
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", fileName);
        // The playlist to save is passed through the manager's static setter, set before the SAVE
        // intent is sent.
        Audio275630_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The adapter is created once and afterwards only given the new playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275630));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the list position, if we have one.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls back to the first fully visible row saved by savePositionAndState, 0 if
                // none was saved.
                int lastIndex = prefs.getInt(LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(lastIndex);
                }
            }

            // See if we need to restart playback
            if ((refreshPending) && (playlist != null) && (playerService != null)) {
                Playlist playerPlaylist = playerService.getPlaylist();
                boolean same = playlist.isSamePlaylist(playerPlaylist);
                // Playback restarts from the first track when the player is stopped, or paused on
                // another playlist.
                if (playerService.isStopped() || ((playerService.isPaused()) && ! (same))){
                    // Restart playing
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the age limit in milliseconds. The
     * result comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the playlist.
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        // Ask the playlist service to load the saved playlist
        Intent intent = new Intent("com.mivorio.dev710560.app759813.Audio275630.PlaylistManager.action.LOAD", (Uri) null, this, Audio275630_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", "Audio275630_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

    /**
     * Hands a new playlist to the player while keeping its place. If the player's playlist neither
     * matches the current one nor is the same as the new one, the player keeps its own playlist
     * untouched. Otherwise the current index is carried over and the player's playback state
     * copied in.
     */
    private void syncPlayerPlaylist(Playlist newPlaylist) {
        if (this.playerService != null && newPlaylist != null) {
            Playlist playerPlaylist = this.playerService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.prepare();
                if (!playerPlaylist.matches(this.playlist)) {
                    if (!playerPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the player's current track selected in the new playlist
                    int index = playerPlaylist.getCurrentIndex();
                    // The player's index is trusted only while its item is still the player's
                    // current item; otherwise that item is searched in the new playlist, first as
                    // an item and then by URI. A current item moved from index 3 to 5 gives 5,
                    // which becomes the current index; an item found nowhere leaves the new
                    // playlist's index as it was.
                    if (index == -1 || !AudioItem.areSame(playerPlaylist.getItem(index), this.playerService.getCurrentItem())) {
                        AudioItem currentItem = this.playerService.getCurrentItem();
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
                newPlaylist.playerState = this.playerService.getPlaybackState();
            }
            this.playerService.setPlaylist(newPlaylist);
            this.playerService.startIndex = 0;
        }
    }

    /**
     * Reads the stored mode, SEQUENTIAL when none is stored; the playlist, player and SEQUENTIAL
     * fallbacks apply only if the preferences object is null. A stored name that is no constant
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mode = null;
        if (settings != null) {
            String modeName = settings.getString(PLAYLIST_SHUFFLE_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.playerService != null) {
                mode = playerService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same as getShuffleMode for the repeat mode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mode = null;
        if (settings != null) {
            String modeName = settings.getString(PLAYLIST_REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.playerService != null) {
                mode = playerService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible, to the activity's own
     * preferences, together with the playlist's playback state and current index.
     */
    private void savePositionAndState() {
        // Save the list position and playlist state
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (this.playlist != null) {
                        editor.putString(PLAYLIST_STATE, this.playlist.playerState.name());
                        editor.putInt(PLAYLIST_CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // See if the player is using this activity's playlist
        return (playerService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(playerService.getPlaylist());
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startRefreshSpin() {
        // Expands the refresh item's action view when the item exists; otherwise the request is
        // remembered in startProgressWhenReady for onCreateOptionsMenu.
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        } else {
            // The menu item isn't available yet, so start once it is
            this.startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpin() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        // Clearing the flag also cancels a spin that was still waiting for the menu.
        this.startProgressWhenReady = false;
    }

    private void setupSeekBar() {
        // The seek bar is looked up fresh on each call. It is enabled only while the player holds
        // this playlist: then its maximum is the track duration, progress and time labels come
        // from the player with -1 shown as "0:00", and the once-per-second updater starts if
        // playing.
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if ((playerService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (playerService.hasTrack()) {
                    seekBar.setMax(playerService.getDuration());

                    // If we don't have a title yet, set it
                    if (this.titleView == null) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }

                    int progress = playerService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = playerService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call; user drags seek the player
                // only while it is on this playlist, but the time label follows the drag in either
                // case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && playerService != null) {
                            if (isPlayingPlaylist()) {
                                playerService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });
                // With this playlist playing the pause button shows; otherwise play.
                updatePlayPauseButtons(playerService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate; changing one loses state
     * saved under the old key.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    /**
     * Name of the shared preferences file holding the shuffle and repeat modes; LIST_INDEX,
     * PLAYLIST_STATE and PLAYLIST_CURRENT_TRACK go to the activity's own getPreferences file
     * instead.
     */
    private static final String PREFS_NAME = "com.mivorio.dev710560.app759813.AudioActivity";
    private static final String LIST_INDEX = "listIndex";
    private static final String RESTORE_PROGRESS = "StartProgressWhenActionReady";
    private static final String RESTORE_REFRESH = "NeedRefreshAction";
    private static final String RESTORE_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    private static final String PLAYLIST_SHUFFLE_MODE_PREF = "PLAYLIST_MODE";
    private static final String PLAYLIST_REPEAT_MODE_PREF = "REPEAT_MODE";

    private static final String PLAYLIST_STATE = "playerState";
    private static final String PLAYLIST_CURRENT_TRACK = "currentTrack";

    /**
     * Managed dialog ids used by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;

    private int toolbarColor;
    /**
     * Strings shown by the track-info dialog; setTrackInfo fills them, onPrepareDialog reads them,
     * and they are saved across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info is being fetched; non-null while a fetch runs, and saved so that a
     * recreation starts the fetch again.
     */
    AudioItem pendingItem;
    private View trackInfoView;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * Running info task, cancelled by onDestroy or by cancelling the progress dialog.
     */
    TrackInfoTask infoTask;
    /**
     * URI that the live-stream check in isNewHtml compares against, saved under LAST_HTML; being
     * volatile, a write from another thread is seen by the main thread.
     */
    volatile String lastHtml;

    // Updates the cache states of the playlist tracks
    final class CacheCleanupTask extends AsyncTask {
        /**
         * Set right after construction and before execute; the background work reads the
         * activity's playlist and services through it.
         */
        Audio275630 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean checkedCache;
            checkedCache = false;
            Playlist playlist = activity.playlist;
            if (playlist == null) {
                // Too early
            } else if (activity.cacheService == null) {
                // Cache not available
            } else {
                // With checkDownloads, a downloaded entry is cleared only when its file is absent.
                // Without it, every downloaded entry is cleared. restartInterrupted makes downloads
                // left QUEUED start again.
                boolean checkDownloads = CachePreferences.isAutoCleanupEnabled();
                boolean restartInterrupted = CachePreferences.isAutoDownloadEnabled();
                // Without a bound player no track can be current, so only downloaded entries are
                // checked.
                if (activity.playerService == null) {
                    int itemCount = playlist.size();
                    // Each loop checks isCancelled, so the cancel from onStop ends the scan
                    // between tracks.
                    for (int i = 0; i < itemCount; i += 1) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if ((activity.cacheService.contains(url)) && (activity.cacheService.getItem(url).downloaded) && (! checkDownloads || ! activity.isFileCached(url))) {
                                activity.cacheService.putBoolean(url, false);
                                checkedCache = true;
                            }
                        }
                    }
                } else {
                    // currentTrack is true when the player holds this playlist; only then is the
                    // player's current item compared with each track.
                    boolean currentTrack = playlist.isSamePlaylist(activity.playerService.getPlaylist());
                    AudioItem currentItem = currentTrack ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; i += 1) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameTrack(currentItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded && (! checkDownloads || ! activity.isFileCached(url))) {
                                    activity.cacheService.putBoolean(url, false);
                                    checkedCache = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A download left QUEUED is restarted when allowed and the track
                                // is downloadable and not live; otherwise a PLAYING or STREAMING
                                // state on a track that is not the player's current one is reset
                                // to STOPPED.
                                if (restartInterrupted && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && ! track.type.isLiveStream()) {
                                        activity.cacheService.download(track.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (! currentTrack || ! isCurrent)) {
                                    activity.cacheService.putTyped(url, CacheItem.CacheState.STOPPED);
                                    checkedCache = true;
                                }
                            }
                            // The player's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused.
                            if (currentTrack && isCurrent) {
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.putTyped(url, CacheItem.CacheState.STREAMING);
                                        checkedCache = true;
                                    } else {
                                        activity.cacheService.putTyped(url, CacheItem.CacheState.PLAYING);
                                        checkedCache = true;
                                    }
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.putTyped(url, CacheItem.CacheState.PAUSED);
                                    checkedCache = true;
                                }
                            }
                        }
                    }
                }
            }
            // The Boolean reports whether any entry changed, so onPostExecute redraws the list
            // only then.
            return new Boolean(checkedCache);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled task leaves the list alone.
            Boolean checkedCache = (Boolean) result;
            if (! isCancelled()) {
                if ((checkedCache) && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get intent action
            String action = intent.getAction();

            if (!"com.mivorio.dev710560.app759813.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app759813.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both take the manager's
     * playlist with the stored modes, sync it to the player and redraw; LOADED also saves it and
     * restarts the pause blink, EXPANDED stops the refresh spin even when no playlist came back.
     * NOT_LOADED starts an expansion, and ERROR stops the spin for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get intent action
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app759813.Audio275630.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The player takes the new playlist if it has none or the same tracks
                boolean needsUpdate = (playerService != null) && ((playerService.getPlaylist() == null) || playerService.getPlaylist().isSamePlaylist(Audio275630.this.playlist));

                // needsUpdate and both modes are taken before the playlist is replaced, so the
                // player is compared with the playlist being replaced.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio275630_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Replace the playlist, keeping the saved repeat and shuffle modes
                    Audio275630.this.playlist = newPlaylist;
                    Audio275630.this.playlist.repeatMode = repeatMode;
                    Audio275630.this.playlist.shuffleMode = shuffleMode;

                    Audio275630.this.syncPlayerPlaylist(Audio275630.this.playlist);

                    Audio275630.this.refreshPlaylistView();
                    Audio275630.this.updateShuffleIcon(getShuffleMode());
                    Audio275630.this.updateRepeatIcon(getRepeatMode());

                    Audio275630.this.savePlaylist();

                    if (needsUpdate) {
                        Audio275630.this.playerService.setPlaylist(Audio275630.this.playlist);
                        Audio275630.this.playerService.startIndex = 0;
                    }

                    // Now see if we need to change the seek bar range and position
                    Audio275630.this.setupSeekBar();
                    if (Audio275630.this.playerService != null && Audio275630.this.isPlayingPlaylist() && Audio275630.this.playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio275630.this.blinker != null) {
                            Audio275630.this.blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app759813.Audio275630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app759813.Audio275630.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The player takes the new playlist if it has none or the same tracks
                boolean needsUpdate = (playerService != null) && ((playerService.getPlaylist() == null) || playerService.getPlaylist().isSamePlaylist(Audio275630.this.playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio275630_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Replace the playlist, keeping the saved repeat and shuffle modes
                    Audio275630.this.playlist = newPlaylist;
                    Audio275630.this.playlist.repeatMode = repeatMode;
                    Audio275630.this.playlist.shuffleMode = shuffleMode;

                    Audio275630.this.syncPlayerPlaylist(Audio275630.this.playlist);

                    Audio275630.this.refreshPlaylistView();
                    Audio275630.this.updateShuffleIcon(getShuffleMode());
                    Audio275630.this.updateRepeatIcon(getRepeatMode());
                    if (needsUpdate) {
                        Audio275630.this.playerService.setPlaylist(Audio275630.this.playlist);
                        Audio275630.this.playerService.startIndex = 0;
                    }
                }

                Audio275630.this.stopRefreshSpin();
            } else if ("com.mivorio.dev710560.app759813.Audio275630.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant, since valueOf throws
                    // otherwise.
                    PlaylistStatus id = PlaylistStatus.valueOf(status);
                    switch (id) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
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
            // The downloaded URI is looked up in this playlist; the position is -1 without a
            // playlist or a match.
            int position = playlist != null ? playlist.indexOf(intent.getStringExtra("com.mivorio.dev710560.app759813.extra.FROM_URI")) : -1;
            if (intent.getBooleanExtra("com.mivorio.dev710560.app759813.extra.AUTOPLAY", false) && position >= 0) {
                playTrack(position);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get intent action
            String action = intent.getAction();

            // Broadcasts from the player are ignored unless it holds this playlist, so playback of
            // another playlist does not change these controls.
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev710560.app759813.broadcast.STATE_CHANGED".equals(action)) {
                    // Get player state
                    String stateName = intent.getStringExtra("com.mivorio.dev710560.app759813.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app759813.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlaybackState constant; valueOf rejects a
                    // missing or unknown name with an exception.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        case Paused:
                            // Paused: the play button returns and the current time starts
                            // blinking.
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Playing:
                            // Playing: setupSeekBar restarts the once-per-second updater; blinking
                            // stops and the time is made visible, since a stopped blink may have
                            // left it hidden.
                            setupSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Stopped:
                            // Stopped: seek bar and time go back to zero, and the status text is
                            // cleared unless it is the no_track placeholder.
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Clear the status text
                            if (Audio275630.this.statusText != null && !Audio275630.this.statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            // Preparing: the now-playing text is shown and the pause button
                            // appears before playback starts.
                            if (playerService != null) {
                                setTrackTitle(playerService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }

                    // The play or pause button changed, so update the play / pause symbols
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
                    String text = intent.getStringExtra("com.mivorio.dev710560.app759813.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track placeholder; a text arriving while the
                    // player is stopped clears a real status instead of being shown.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (playerService != null && playerService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio275630.this.statusText != null && ! Audio275630.this.statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev710560.app759813.broadcast.ERROR".equals(action)) {
                    // A non-null error message replaces the track title.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app759813.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // Display the error message
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
}
