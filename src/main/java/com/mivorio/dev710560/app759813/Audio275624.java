/*
 * Shows one playlist of audio tracks with player controls and per-track actions: setting a
 * ringtone, notification or alarm sound, sharing, a details dialog and cache downloads. The
 * playlist is either built here from resource arrays or loaded and expanded by
 * Audio275624_PlaylistManager, whose broadcasts deliver it. Playback runs in the bound
 * AudioService and download state lives in the bound AudioCacheService; onStart binds both and
 * registers four receivers, and onStop undoes all of it. Most methods share currentPlaylist,
 * audioService and cacheService and check each for null, because the services connect
 * asynchronously. Shuffle and repeat modes persist in SharedPreferences.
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

/**
 * The activity handles button clicks through onClick and the PlaylistAdapter callbacks
 * onTrackSelected and onCreateItemContextMenu, so one object owns every UI path into playback.
 */
public class Audio275624 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ItemClickListener {
    /**
     * Dialog ids for showDialog and removeDialog: the track info dialog and the indeterminate
     * progress dialog shown while its data is fetched. onCreateDialog builds each until
     * removeDialog drops it, and onPrepareDialog refreshes it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    /**
     * Context menu group ids. onContextItemSelected dispatches on the group, while the item id
     * carries the playlist position. onCreateItemContextMenu adds entries in the information,
     * ringtone, notification, alarm and share groups.
     */
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_GROUP_ID = 2;
    private static final int ALARM_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int INFO_GROUP_ID = 6;
    private static final int CACHE_DOWNLOAD_GROUP_ID = 11;
    private static final int CACHE_DOWNLOAD_ONLY_GROUP_ID = 12;
    private static final int CACHE_CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int REFRESH_AUDIO_GROUP_ID = 14;
    private static final int PLAY_AUDIO_GROUP_ID = 15;
    private static final int PAUSE_AUDIO_GROUP_ID = 16;
    private static final int STOP_AUDIO_GROUP_ID = 17;
    private static final int CACHE_REFRESH_GROUP_ID = 18;
    private static final int CACHE_DELETE_FILE_GROUP_ID = 19;

    /**
     * Name of the shared preferences file holding the shuffle and repeat modes, read by
     * getShuffleMode and getRepeatMode and written by setShuffleMode and setRepeatMode.
     */
    private static final String AUDIO_ACTIVITY_NAME = "com.mivorio.dev710560.app759813.AudioActivity";
    /**
     * This key and the repeat key store enum name() strings in that file, so a renamed constant
     * makes valueOf throw on the next read. The list position, player state and track keys below
     * go into the activity's own getPreferences file through savePlaylistState.
     */
    private static final String PLAYLIST_SHUFFLE_KEY = "PLAYLIST_MODE";
    private static final String PLAYLIST_REPEAT_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_FIRST_VISIBLE_POSITION_KEY = "listIndex";
    private static final String PLAYLIST_PLAYER_STATE_KEY = "playerState";
    private static final String PLAYLIST_CURRENT_TRACK_KEY = "currentTrack";

    private static boolean firstLaunch = true;

    /**
     * Set by playerConnection once AudioService connects. Together with bindRequested it keeps
     * onStart from binding twice and tells onStop to unbind.
     */
    private boolean serviceBound = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when playerConnection connects and cleared only in onDestroy.
     */
    private AudioService audioService;
    /**
     * Set when startRefreshAnimation runs before the options menu has created refreshItem;
     * onCreateOptionsMenu then starts the animation. The flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;
    /**
     * True when the playlist comes from Audio275624_PlaylistManager; onCreateOptionsMenu keeps the
     * refresh item only then.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be visible. Its OK button or a cancel clears it, it
     * is saved across recreation, and onPrepareDialog checks it before filling the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Replaced by onCreate, by PlaylistManagerReceiver and by playerConnection, which may adopt
     * the service's own playlist object.
     */
    private Playlist currentPlaylist;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private CacheStore cacheLoader;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Views are looked up lazily and cached. onStop drops titleView and seekBar so that they are
     * found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index passed to SourceLabels.getLabel for the share text when no track text can be built.
     */
    int sourceLabelIndex = -1;
    /**
     * The pending sound request, kept across the rationale dialog, the write-settings screen and
     * the permission result. pendingRequest holds the code 1, 2 or 3 and pendingPosition holds the
     * playlist position; -1 means nothing is pending. Both are reset to -1 when a request is
     * declined or completed.
     */
    private int pendingRequest = -1;
    private int pendingPosition = -1;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so each message replaces the text of the same toast instead
     * of creating a new one.
     */
    private Toast toast = null;
    /**
     * The last text passed to setTitleText. It is saved and restored across recreation and
     * compared with the no_track string to decide whether the title is cleared when playback
     * stops.
     */
    private String statusText;

    /**
     * Whether the track resource arrays must be expanded by Audio275624_PlaylistManager. When
     * true, the playlist is loaded from and saved to the JSON file, and onRestart and onStop act
     * on it.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    /**
     * Feature switches checked both when the context menu is built and when one of its entries is
     * chosen, so a switch that is off hides the entry and also ignores it.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Connection to AudioCacheService. On connect, the service is taken from the binder's
     * serviceReference, pointed at this screen's cache file, and a CacheSyncTask reconciles the
     * playlist against it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Selects this activity's cache data file before the sync task below reads the
            // service.
            cacheService.switchCache("Audio275624_cache.dat");
            // The background pass reconciles the entries once the service is there; onStop
            // cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio275624.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flags are reset here; onStart binds again whenever cacheBound is false.
            cacheBound = false;
            cacheLoader = null;
        }
    };
    /**
     * Drives the blinking of the current time label while playback is paused. It is created in
     * onCreate, started by startTimeBlink, and stopped by stopTimeBlink and onStop.
     */
    private BlinkController blinkController;
    /**
     * True from the bindService call until onStop unbinds. A bind that has not connected yet is
     * therefore still unbound in onStop and is not requested a second time in onStart.
     */
    private boolean bindRequested = false;
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the dialog
     * work in showTrackInfo, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once per second while it plays. updatePlayerControls starts the
     * chain, and it reposts itself only while isPlaying is true and seekBar is set.
     */
    private Runnable progressUpdater;
    private int displayRotation = -1;

    /**
     * Shared by all instances and used by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Remembers the request, then either asks for storage write permission, showing a rationale
     * dialog first when Android says to, or sets the sound at once if the permission is already
     * held. Request codes 1, 2 and 3 stand for ringtone, notification and alarm, and
     * onRequestPermissionsResult maps them the same way. Example: code 2 for position 5 with the
     * permission granted calls setItemAsSound(5, TYPE_NOTIFICATION).
     */
    private void requestSaveFilePermission(int requestCode, int position) {
        pendingRequest = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission under pendingRequest. Cancel, any other button and a
                // back-press cancel all drop the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequest = -1;
                                pendingPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio275624.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequest);
                                break;
                            default:
                                pendingRequest = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission is already held, so the sound is set directly. A code outside 1 to 3
            // does nothing but still clears the pending values.
            switch(requestCode) {
                case 1:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequest = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks Audio275624_PlaylistManager to load the saved JSON playlist no older than ageLimit
     * milliseconds. onCreate passes 86400000 (24 × 60 × 60 × 1000, one day) or 0. The answer
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and PLAYLIST_NOT_LOADED
     * triggers expandPlaylist.
     */
    private void loadPlaylistFile(long ageLimit) {
        Intent svc = new Intent("com.mivorio.dev710560.app759813.Audio275624.PlaylistManager.action.LOAD", null, this,
                Audio275624_PlaylistManager.class);
        svc.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", "Audio275624_playlist.json");
        svc.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
        startService(svc);
    }

    /**
     * Scroll offset of the description in the track info dialog. It is saved in
     * onSaveInstanceState while the dialog shows and applied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by onPrepareDialog; a null or empty field hides its section. They are filled by
     * setTrackInfo or the lookup listeners and survive recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. A non-null value means a lookup is pending, so it
     * is saved as GettingTrackInfo and read back by onPrepareDialog to start the lookup.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream uri equal to this value skips the lookup in onPrepareDialog. The value survives
     * recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Fills the fields that onPrepareDialog shows in the track info dialog. A null info or the
     * shared TrackInfo2.empty() instance (compared by reference) gives just the item title and
     * no stream section. Artist, album and year are always cleared, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 shoutcastInfo) {
        if (shoutcastInfo != null && shoutcastInfo != TrackInfo2.empty()) {
            // The stream's song title goes below the item title after a blank line. For example,
            // title "Radio" with song "Live set" gives "Radio", an empty line, then "Live set".
            String newline = System.getProperty("line.separator");
            // Setup track info titles
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Setup track info
            StringBuilder b = new StringBuilder();
            // online gives the status line.
            b.append(shoutcastInfo.online ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline));
            b.append(newline);
            b.append(getString(R.string.metadata_current_listeners,
                    shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners));
            b.append(newline);
            b.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners));
            b.append(newline);
            b.append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners));
            b.append(newline);
            b.append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
            // Five lines (status, current and unique listeners, peak, maximum, bitrate) joined by
            // the line separator with none after the last. A non-empty result makes
            // onPrepareDialog show the stream section.
            trackInfoShoutcast = b.toString();
        } else {
            // Without stream data the section text is empty, so onPrepareDialog hides that
            // section.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Setup description
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Entry point for the lookup listeners. Task and item are cleared at once so that a recreation
     * no longer records a pending lookup. The dialog work is posted to the handler so it runs on
     * the UI thread: the progress dialog is removed, the fields are filled, the scroll is reset
     * and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    setTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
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
     * Starts the description at the top the next time the dialog is prepared.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Builds the share text for an item: the title, then whichever of artist, album and year are
     * present, in parentheses and joined by ", ", then the uri for remote items. Example: title
     * "Song", artist "A", no album and year "1999" give "Song (A, 1999)"; a remote item adds a
     * space and its uri. An item without a title gives just its uri, a null item gives an empty
     * string, and the result is always wrapped in listening_to.
     */
    private String getNowPlayingText(final AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                text = item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) text += ", " + album;
                        if (hasYear) text += ", " + year;
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Gives the string "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Label used in toasts. Any type other than ringtone, notification or alarm throws
     * IllegalArgumentException; setItemAsSound, its only caller here, passes only those three
     * constants.
     */
    private String getSoundTypeName(int soundType) {
        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position is
     * valid, the item exists, it is not a live stream and, for ringtones only, that the device has
     * a phone radio. The first failing check shows a toast and stops. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the sound type; SetRingtoneReceiver is registered
     * for that service's RINGTONE_SET and ERROR actions.
     */
    private void setItemAsSound(final int position, final int soundType) {
        if ( !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (currentPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (currentPlaylist.isValidIndex(position)) {
            item = currentPlaylist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if ( !isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Intent i = new Intent(Audio275624.this, SetRingtoneService.class);
        i.putExtra("com.mivorio.dev710560.app759813.SetRingtoneService.AUDIO_ITEM", item);
        i.putExtra("com.mivorio.dev710560.app759813.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
        i.putExtra("com.mivorio.dev710560.app759813.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(i);
    }

    /**
     * Stores the text in statusText before touching the view, so it is saved even when the title
     * view is absent. The view is looked up once and cached until onStop or playTrack drops it.
     */
    private void setTitleText(final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The current time label is cached in the same way as the title view.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value. The cancel
     * listener covers dismissal by the back key, which fires no button.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause shows only when playing is true and the service holds this activity's playlist;
     * otherwise play shows. Example: while the service plays a different playlist, the play button
     * stays visible here.
     */
    private void updateControlVisibility(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The cache service maps the uri to a local file path through getText. The result is true only
     * with a bound service, a non-empty uri and a file that exists.
     */
    private boolean hasCachedFile(String fromUri) {
        boolean exists = cacheService != null && fromUri != null && fromUri.length() > 0 &&
                new File(cacheService.getText(fromUri)).exists();
        return exists;
    }

    /**
     * False for a null uri and for the uri whose last lookup failed, so only other uris start a
     * new lookup.
     */
    private boolean isNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Shows the write-settings request. OK opens the system settings page for this package with
     * request code 50, and onActivityResult continues with requestSaveFilePermission once access
     * is granted. onContextItemSelected calls this only when canWriteSettings is false.
     */
    private void requestWriteSettingsPermission(final int requestCode, int position) {
        pendingRequest = requestCode;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequest = -1;
                                pendingPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app759813"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequest = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded playlist to the service. If the service holds a different playlist
     * (not isSamePlaylist), it returns without touching the service. Otherwise it carries the service's
     * current track over to the new list and copies the player state.
     */
    private void syncPlaylistToService(Playlist newPlaylist) {
        // Runs only with both a connected service and a new list. If the service holds no
        // playlist, the new list is handed over as is, without carrying a track or state across.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the receivers call this, currentPlaylist already refers to newPlaylist, so
                // this compares the service's list with the new one. If they match, the track
                // index is not remapped and only the player state is copied.
                if ( !servicePlaylist.matches(currentPlaylist)) {
                    if ( !servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Finds the service's track in the new list. The old index is kept if the
                    // service's item there is still its current item; otherwise the item is
                    // searched for, first as an item and then by uri. Example: the current track
                    // moves from index 4 to 2, indexOf finds 2, and the new list's current index
                    // becomes 2. An index of -1 leaves the new list's own current index unchanged.
                    int oldIndex = servicePlaylist.getCurrentIndex();
                    if (oldIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            oldIndex = newPlaylist.indexOf(item);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // Copies the service's playback state so the new list reflects what is actually
                // playing before the service adopts it.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // Each time this activity gives the service a playlist, startIndex is set to 0 with
            // it.
            audioService.startIndex = 0;
        }
    }

    /**
     * Marks the index as current, hands the playlist to the service with autoplay off, and starts
     * the service with a play action carrying TRACK_INDEX. The item comes from the adapter, so
     * recyclerView must exist and the index must name an adapter row; without an item or a
     * connected service nothing happens. If the service is not bound yet, it is bound and
     * playerConnection refreshes the controls; if it is bound, they are refreshed here.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app759813.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updatePlayerControls take the title from the
            // service, since it sets the title only when titleView is null.
            titleView = null;
            if ( !serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE, a device without a
     * phone radio, makes this false.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio275624_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions are ignored; any other position starts playback of that row.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The playlist position becomes each entry's item id, which onContextItemSelected uses to find
     * the item again. An invalid position leaves the menu empty. A null item gets a generic header
     * and no info entry but still the sound and share entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        int id = position;
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(INFO_GROUP_ID, id, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, the same check that setItemAsSound
            // makes.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(RINGTONE_GROUP_ID, id, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_GROUP_ID, id, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_GROUP_ID, id, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(SHARE_GROUP_ID, id, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Expands the refresh item's action view as the busy indicator. If the options menu is not
     * built yet, the flag makes onCreateOptionsMenu do it later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator and drops any deferred start, so a later menu build does not restart
     * it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Zeroes the seek bar and shows 0:00, looking the bar up again if onStop dropped it.
     */
    private void resetProgressView() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Makes the label visible again, because a blink may have stopped on its invisible phase.
     * Nothing happens until the label has been looked up.
     */
    private void stopTimeBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Looks up the seek bar every time and enables it only when the service holds this playlist.
     * With a track, it sets the maximum to the duration, sets the position and both time labels,
     * and schedules progressUpdater one second ahead while playing; without a track, the bar sits
     * at 0. The seek listener and the play/pause visibility are refreshed on each call.
     */
    private void updatePlayerControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    // A position of -1 from the service means none is known yet, shown as 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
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
                // A user drag seeks the service only if the service still holds this playlist when
                // the drag happens. While a service is connected, the time label follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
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
                updateControlVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Runs when the player service connects: the controls are refreshed, and the time blinks if
     * this playlist is paused.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to a local service
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlayerControls();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused
                    && isCurrentPlaylistPlaying()) {
                startTimeBlink();
            }
            // If the service already holds a non-empty copy of this playlist, the activity adopts
            // the service's object, so both share index and state and the adapter shows it. If the
            // service has no list or an empty one, it receives this activity's list. A different
            // non-empty list in the service is left alone.
            if (currentPlaylist != null && audioService != null) {
                Playlist stored = audioService.getPlaylist();
                if (stored != null && stored.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(stored)) {
                        currentPlaylist = stored;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(stored);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Redraws the shuffle and repeat icons from the saved modes.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio275624_activity_title);

        // Toggles the current time label while playback is paused
        blinkController = new BlinkController(new Runnable() {
            @Override
            public void run() {
                // Each tick flips the label between visible and invisible; blinkOn records which
                // phase comes next, and it flips only while the label exists.
                if (currentTimeView != null) {
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });
        // A position of -1 goes to the bar as is and is shown as 0:00. Rescheduling stops once
        // playback stops or onStop clears seekBar.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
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

        // Inflates the controls layout in place of the stub. NO_ID keeps the inflated root's own
        // id instead of replacing it with an id from the stub.
        ViewStub musicControlsView = findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            musicControlsView.setInflatedId(View.NO_ID);
            View inflated = musicControlsView.inflate();
            if (inflated == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        // All transport and mode buttons route to onClick, which tells them apart by view id; a
        // button absent from the layout is skipped.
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

        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // recyclerView must exist in audio_main, because playTrack, the receivers and onClick read
        // its adapter without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Keys match onSaveInstanceState; a restored statusText is shown again at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        // Chooses how to obtain the playlist unless the manager is already loading or expanding
        // one. For expandable arrays, the manager is asked for its saved file and the answer
        // arrives by broadcast. Otherwise the playlist is built here from the resource arrays with
        // the saved shuffle and repeat modes and shown at once.
        if ( !Audio275624_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio275624_track_types,
                    R.array.Audio275624_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // With the info dialog showing, or a lookup pending after recreation, 0 is passed
                // as the maximum age instead of one day.
                if (!showingTrackInfo && trackInfoItem == null) {
                    loadPlaylistFile(86400000L);
                } else {
                    loadPlaylistFile(0);
                }
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio275624/playlist_759813_710560_275624";
                Playlist.PlaylistExpander filled = builder.withResources(this,
                        R.array.Audio275624_track_files,
                        R.array.Audio275624_track_titles,
                        R.array.Audio275624_track_descriptions,
                        R.array.Audio275624_track_types);
                filled.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.className = getClass().getName();
                currentPlaylist = filled.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy, so no new request is made and its broadcast delivers the
            // result. Without saved state the expandable flag is recomputed here, and the refresh
            // indicator is restored while an expansion runs.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio275624_track_types,
                        R.array.Audio275624_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio275624_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme derive the colours from the theme.
        applyToolbarTheme(-1);
    }

    /**
     * Requests a fresh expansion from the resource arrays. A playlist carrying only the path, load
     * mode, saved modes and class name is handed to the manager first through its static setter.
     * The resource ids and file name travel in the intent, together with SAVE_AFTER_EXPANDING set
     * to true. The answer comes as PLAYLIST_EXPANDED or ERROR, and the refresh indicator runs
     * until then.
     */
    private void expandPlaylist() {
        Intent svc = new Intent("com.mivorio.dev710560.app759813.Audio275624.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio275624_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio275624/playlist_759813_710560_275624";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio275624_PlaylistManager.setCurrentPlaylist(builder.build());
        svc.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio275624_track_files);
        svc.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio275624_track_titles);
        svc.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio275624_track_descriptions);
        svc.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio275624_track_types);
        svc.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", "Audio275624_playlist.json");
        svc.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svc);
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter, passing the activity as each of its first three
     * arguments; later calls only swap in currentPlaylist. The list then scrolls to the first
     * visible position that savePlaylistState last stored, or to 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
                        R.layout.audio_list_row_audio275624));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int idx = prefs.getInt(PLAYLIST_FIRST_VISIBLE_POSITION_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(idx);
                }
            }
            if (refreshPending && currentPlaylist != null && audioService != null) {
                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Each dialog id is built here until removeDialog drops it. showTrackInfo and the cancel
     * handler remove the progress dialog, so it is built afresh for the next lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO_ID: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog interrupts the task, forgets the pending
                        // item so that it is not restored, and removes the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Audio275624.this.removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            case DIALOG_TRACK_INFO_ID: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in trackInfoView because onPrepareDialog and onSaveInstanceState work on it
                // after creation.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a closed dialog is not shown again
                // after recreation.
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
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
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Pins the share action to the bar when sharing is enabled. The refresh item is kept only for
     * manager-loaded playlists, and a refresh animation requested before the menu existed is
     * replayed. Removing the refresh item also nulls refreshItem, so the animation helpers then
     * keep only a flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running lookup and drops the references to the item and the service.
     */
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

    /**
     * Shuffle entries set the mode but leave handled false, so super.onOptionsItemSelected also
     * runs for them; repeat entries act only when a playlist exists. Refresh saves the list
     * position and player state, then asks the manager to expand again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                handled = true;
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // When the service has a track, the share text comes from it: its now-playing text
            // unless that is the no_track text, plus the uri of a remote item. Otherwise the
            // playlist's current item gives the text, and if both give nothing the source label is
            // used. Example: service text "Song" with a remote item gives listening_to("Song"), a
            // space and the item's uri.
            case R.id.share:
                handled = true;
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ( title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track)) ) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    text = getNowPlayingText( currentPlaylist.getCurrentItem() );
                }

                if (text.length() == 0) {
                    String sourceDesc = SourceLabels.getLabel(this, sourceLabelIndex);
                    text = getString(R.string.listening_to, sourceDesc);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            // Sends the stop action to the service; without a connected service the entry does
            // nothing but still counts as handled.
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and the playlist's player state and index each time the activity
     * leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each section shows its heading, divider and text only when its field is
     * non-empty. For the progress dialog, it starts the lookup for trackInfoItem, so every
     * showDialog with that id begins a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                // Update track info
                {
                    TextView trackInfo = trackInfoView.findViewById(R.id.title_text);
                    if (trackInfo != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackInfo.setText(trackInfoTitle);
                        } else {
                            trackInfo.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistInfo = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null)
                            artistHeader.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistInfo != null) {
                            artistInfo.setText(trackInfoArtist);
                            artistInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null)
                            artistHeader.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistInfo != null)
                            artistInfo.setVisibility(View.GONE);
                    }

                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumInfo = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null)
                            albumHeader.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumInfo != null) {
                            albumInfo.setText(trackInfoAlbum);
                            albumInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null)
                            albumHeader.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumInfo != null)
                            albumInfo.setVisibility(View.GONE);
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearInfo = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null)
                            yearHeader.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearInfo != null) {
                            yearInfo.setText(trackInfoYear);
                            yearInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null)
                            yearHeader.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearInfo != null)
                            yearInfo.setVisibility(View.GONE);
                    }

                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastInfo = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null)
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastInfo != null) {
                            shoutcastInfo.setText(trackInfoShoutcast);
                            shoutcastInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null)
                            shoutcastHeader.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastInfo != null)
                            shoutcastInfo.setVisibility(View.GONE);
                    }

                    View headerView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionInfo = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionInfo != null) {
                            descriptionInfo.setText(trackInfoDescription);
                            descriptionInfo.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so that the saved offset is applied after the new text
                                // has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionInfo != null)
                            descriptionInfo.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
            // trackInfoItem comes from the info entry of the context menu, or from saved state
            // after recreation.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams are queried through CacheTask unless the same uri failed last time;
                // in that case the dialog opens straight away with only the title and description.
                if (item.type.isLiveStream()) {

                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        // Audio275624_StreamInfoListener shows the result through showTrackInfo and records a
                        // failing uri in lastBadHtml.
                        CacheTask task = new CacheTask(new Audio275624_StreamInfoListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = item;
                    // Audio275624_TrackInfoListener fills the dialog fields from the tags and shows the dialog.
                    Audio275624_TrackInfoListener l = new Audio275624_TrackInfoListener(this, item);

                    // Asset items are read through an AssetFileDescriptor and other items by their
                    // uri through FileInfoTask; both report to the same listener.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(l);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            // The asset path is folder/uri when the playlist has a non-empty
                            // folder. Example: folder "tracks" and uri "a.mp3" give
                            // "tracks/a.mp3", and no folder gives "a.mp3".
                            String fileDesc = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileDesc)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                // Shows the dialog with the item's description only.
                                handler.post(new Audio275624_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(l);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No item to look up. The dialog is removed, and the failure shown as a toast,
                // from a posted runnable so that showDialog finishes first.
                if (handler != null) {
                    handler.post(new Audio275624_TrackInfoErrorToast(this));
                }
            }
        }
    }

    /**
     * Each time the menu is shown, this checks the submenu entries that match the saved modes; an
     * unexpected repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                switch (getRepeatMode()) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The saved name wins. A missing key gives SEQUENTIAL, and a stored name that is not a
     * ShuffleMode constant makes valueOf throw IllegalArgumentException. The playlist, service and
     * SEQUENTIAL fallbacks apply only when getSharedPreferences yields null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeStr = prefs.getString(PLAYLIST_SHUFFLE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the accent colour; every other mode resets
     * the icon and tints it with the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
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
     * Applies the mode to the activity's playlist and reshuffles it, then applies it to the
     * service's playlist. The service list is reshuffled only when the activity has no list or
     * hasSameOrder reports a different order. The mode is then drawn, saved with a synchronous
     * commit and announced when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist == null || !servicePlaylist.hasSameOrder(currentPlaylist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sp = getSharedPreferences(AUDIO_ACTIVITY_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_SHUFFLE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same scheme as getShuffleMode, with OFF as the default; an unknown stored name makes valueOf
     * throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String playlistModeStr = prefs.getString(PLAYLIST_REPEAT_KEY,
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(playlistModeStr);
        }
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * OFF and any unexpected mode show the plain icon tinted with the inactive colour. ONE_TRACK
     * switches to the repeat-one icon, and ALL_TRACKS keeps the plain icon; both are tinted with
     * the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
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
     * Sets the mode on the service and on the activity's playlist separately, then redraws the
     * icon, saves the name with commit, and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sp = getSharedPreferences(AUDIO_ACTIVITY_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_REPEAT_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Null or empty messages are dropped; others reuse the single toast.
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
     * Stores the first completely visible row, or 0 when there is none (NO_POSITION, for example
     * with an empty list); refreshPlaylistView scrolls back to it. The player state name and
     * current index are added only when a playlist exists. commit writes synchronously, so the
     * values are stored before the call returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == RecyclerView.NO_POSITION) {
                idx = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PLAYLIST_FIRST_VISIBLE_POSITION_KEY, idx);
                    if (currentPlaylist != null) {
                        editor.putString(PLAYLIST_PLAYER_STATE_KEY, currentPlaylist.playerState.name());
                        editor.putInt(PLAYLIST_CURRENT_TRACK_KEY, currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist on a background thread, reading the
     * activity's fields directly. The Boolean result is true when any entry changed, and
     * onPostExecute then redraws the list on the UI thread unless the task was cancelled. onStop
     * cancels the task, and both loops stop before the next item once it is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio275624 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean val = (Boolean) obj;
            if (!isCancelled() && val) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] obj) {
            boolean val;
            // playing means the service holds this playlist. Otherwise currentItem is
            // AudioItem.empty(), and isCurrentItem comes from comparing each row with that value.
            Playlist syncPlaylist = activity.currentPlaylist;
            if (syncPlaylist != null && activity.cacheService != null) {
                boolean doDelete = CachePreferences.isEnabled();
                boolean startDownloads = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playing = syncPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    val = false;
                    int playlistSize = syncPlaylist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = syncPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheState = activity.cacheService.getItem(uri);
                                // A downloaded flag is kept only when caching is enabled and the
                                // file still exists; otherwise it is cleared. Example: an entry
                                // marked downloaded, with caching enabled but the file gone, is
                                // cleared and the list is redrawn.
                                if (cacheState.downloaded && !(doDelete && activity.hasCachedFile(uri))) {
                                    activity.cacheService.putBoolean(uri, false);
                                    val = true;
                                }
                                CacheItem.CacheState oldState = cacheState.state;
                                // Queued entries start downloading when auto download is on, but
                                // only for downloadable items that are not live streams.
                                if (startDownloads && oldState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri,
                                                false, false);
                                    }
                                } else if (oldState == CacheItem.CacheState.PLAYING ||
                                        oldState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // service's current track is reset to STOPPED.
                                    if (!playing || !isCurrentItem) {
                                        activity.cacheService.putTyped(uri, CacheItem.CacheState.STOPPED);
                                        val = true;
                                    }
                                }
                            }
                            // The service's current track then gets its actual state: STREAMING or
                            // PLAYING while it plays, PAUSED while paused. In any other state the
                            // entry is left as it is.
                            if (playing && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.putTyped(uri, CacheItem.CacheState.STREAMING);
                                        val = true;
                                    } else {
                                        activity.cacheService.putTyped(uri, CacheItem.CacheState.PLAYING);
                                        val = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.putTyped(uri, CacheItem.CacheState.PAUSED);
                                    val = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the downloaded flags are checked, using the
                    // same rule.
                    int length2 = syncPlaylist.size();
                    val = false;
                    for (int i = 0; i < length2 && !isCancelled(); i++) {
                        AudioItem item = syncPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri) &&
                                    activity.cacheService.getItem(uri).downloaded
                                    && !(doDelete && activity.hasCachedFile(uri))) {
                                activity.cacheService.putBoolean(uri, false);
                                val = true;
                            }
                        }
                    }
                }
            } else {
                if (syncPlaylist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                val = false;
            }
            return new Boolean(val);
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app759813.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do yet
            } else if ("com.mivorio.dev710560.app759813.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do yet
            }
        }
    }

    /**
     * Receives results from Audio275624_PlaylistManager. A loaded or expanded list becomes
     * currentPlaylist with the saved modes applied, goes through syncPlaylistToService and is
     * redrawn; PLAYLIST_NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean syncService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app759813.Audio275624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided from the previous currentPlaylist before it is replaced: the service is
                // given the new list only when it holds no playlist or the same one as before. A
                // missing service also turns it off, which keeps the later
                // audioService.setPlaylist call from running without a service.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio275624_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylistToService(currentPlaylist);
                    refreshPlaylistView();
                    updateIndicators();
                    // The freshly loaded list is written back through the manager's SAVE action.
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    // Unlike the expanded case, a load also refreshes the controls and restarts
                    // the blink for a paused track.
                    updatePlayerControls();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev710560.app759813.Audio275624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the list is expanded from resources and the refresh
                // indicator starts with it.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app759813.Audio275624.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a load, except that nothing is saved and the controls are not
                // refreshed.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio275624_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylistToService(currentPlaylist);
                    refreshPlaylistView();
                    updateIndicators();
                    if (syncService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the manager gives no playlist, so the indicator stops after every
                // PLAYLIST_EXPANDED broadcast.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev710560.app759813.Audio275624.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev710560.app759813.Audio275624.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach this branch; PLAYLIST_SAVED is received but matches
                // no branch.
                String status = intent.getStringExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant or valueOf throws.
                    // Only ERROR_EXPANDING ends the refresh animation.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A track of this playlist downloaded, or already in the cache, with autoplay is played; the
     * service plays the downloaded copy.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The uri is looked up in the current playlist. A uri that is not in it, or a missing
            // playlist, gives -1, and nothing plays.
            int index = currentPlaylist != null ? currentPlaylist.indexOf(
                    intent.getStringExtra("com.mivorio.dev710560.app759813.extra.FROM_URI")) : -1;
            if (intent.getBooleanExtra("com.mivorio.dev710560.app759813.extra.AUTOPLAY", false) && index >= 0) {
                playTrack(index);
            }
        }
    }

    /**
     * Reacts to AudioService broadcasts only while the service holds this playlist, so playback of
     * another list never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( !isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev710560.app759813.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev710560.app759813.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app759813.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, or valueOf throws.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows pause, stops any blink and zeroes the progress. Stopped
                    // resets the progress, shows play and clears the title unless it is the
                    // no_track text. Playing does a full control refresh, which also restarts
                    // progress polling. Paused shows play and blinks the time.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updateControlVisibility(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgressView();
                        updateControlVisibility(false);
                        stopTimeBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updatePlayerControls();
                        updateControlVisibility(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updateControlVisibility(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app759813.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev710560.app759813.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev710560.app759813.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev710560.app759813.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track text. While the service is stopped and the
                // title shows something other than no_track, the new text is replaced by an empty
                // title, as in the Stopped state.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTitleText(text);
            } else if ("com.mivorio.dev710560.app759813.broadcast.TRACK_CHANGED".equals(action)) {
                // Does nothing yet
            } else if ("com.mivorio.dev710560.app759813.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev710560.app759813.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * With -1, the accent colour comes from the primary text colour of the toolbar theme and stays
     * unchanged if that attribute does not resolve; any other value becomes the accent directly.
     * The inactive colour starts as the accent and is replaced by ThemeUtils' secondary text
     * colour when the attribute resolves. Transport buttons, title and time labels get the accent,
     * and the shuffle and repeat icons get the inactive colour until updateIndicators redraws them
     * by mode.
     */
    private void applyToolbarTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor( ThemeUtils.getThemedContext(this, toolbarThemeId) );
            }
        } else {
            accentColor = toolbarColor;
        }
        inactiveColor = accentColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor );
        }
        ImageView playIndicator = findViewById(R.id.play);
        if (playIndicator != null) {
            playIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIndicator = findViewById(R.id.pause);
        if (pauseIndicator != null) {
            pauseIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView startTimeLabel = findViewById(R.id.time_current);
        if (startTimeLabel != null) {
            startTimeLabel.setTextColor(accentColor);
        }
        ImageView prevIndicator = findViewById(R.id.prev);
        if (prevIndicator != null) {
            prevIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIndicator = findViewById(R.id.next);
        if (nextIndicator != null) {
            nextIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView endTimeLabel = findViewById(R.id.time_total);
        if (endTimeLabel != null) {
            endTimeLabel.setTextColor(accentColor);
        }
    }

    /**
     * A swatch other than -1 is stored and paints the controls background. The toolbarColor
     * argument, not the swatch, then decides the accent colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(toolbarColor);
    }

    private int toolbarColor;
    private int accentColor = ~(1 << 29);
    private int inactiveColor = ~(1 << 29);

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * For manager-loaded playlists, a return from the stopped state rechecks the manager. After an
     * expansion the list is expanded again, after a save the file is reloaded with the one-day age
     * limit, and other states start nothing. The ad is refreshed as well.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio275624_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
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

    /**
     * Codes 1 to 3 match requestSaveFilePermission. An empty grantResults array, as for an
     * interrupted request, or a denial does nothing. The pending request is cleared in every case,
     * other codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        pendingPosition = -1;
    }

    /**
     * 50 is the code requestWriteSettingsPermission uses, and only canWriteSettings is consulted,
     * not the result code. If write access is now granted and a request is pending, the chain
     * moves on to the storage permission; if access is still denied, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingPosition != -1) {
                    requestSaveFilePermission(pendingRequest, pendingPosition);
                }
            } else {
                pendingRequest = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match the restore in onCreate. The scroll offset is read from the live view only while
     * the info dialog shows; otherwise none is saved and onCreate falls back to 0.
     * GettingTrackInfo is written only while a lookup is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoLayout = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoLayout != null) {
                trackInfoScrollY = trackInfoLayout.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Below API level 23 this is always true; from 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Hands currentPlaylist to the manager through its static setter and asks it to save the list
     * to the JSON file. PlaylistManagerReceiver ignores the PLAYLIST_SAVED reply.
     */
    private void savePlaylist() {
        Intent svc = new Intent("com.mivorio.dev710560.app759813.Audio275624.PlaylistManager.action.SAVE", null, this,
                Audio275624_PlaylistManager.class);
        svc.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME",
                "Audio275624_playlist.json");
        Audio275624_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(svc);
    }

    /**
     * bindRequested makes the player bind only once per start, and the cache service is bound
     * while cacheBound is false. The cache bind result goes straight into cacheBound, so the flag
     * is true from the request rather than from the connection. Each receiver is registered only
     * when onStop has cleared it. The final updatePlayerControls disables the seek bar when no
     * service is known yet, and playerConnection refreshes the controls again on connection.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if ( !serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev710560.app759813.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev710560.app759813.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with the player; its connection switches to this screen's
        // cache file.
        if ( !cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev710560.app759813.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev710560.app759813.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app759813.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app759813.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app759813.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app759813.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev710560.app759813.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev710560.app759813.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev710560.app759813.Audio275624.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app759813.Audio275624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app759813.Audio275624.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app759813.Audio275624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev710560.app759813.Audio275624.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev710560.app759813.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev710560.app759813.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, intentFilter);
        }
        updatePlayerControls();
    }

    /**
     * For manager-loaded lists, saves the playlist file unless the manager is busy saving or
     * expanding. It then cancels the cache sync, stops the blink, unbinds both services and
     * unregisters all four receivers, nulling each so that onStart can redo it. Unbinding also
     * covers a bind that never connected.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if ( !Audio275624_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (blinkController != null) {
            blinkController.stop();
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Cached views are dropped so that the setters look them up again; a null seekBar also
        // ends the progress polling chain.
        titleView = null;
        seekBar = null;

        // Also clears a deferred refresh animation.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Play hands the playlist to the service and starts it at the playlist's current index, or at
     * 0 without a playlist. Prev and next go through the service only while it holds this
     * playlist; otherwise they move this list's current index and redraw the rows. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each change with a
     * toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev710560.app759813.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev710560.app759813.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                // isCurrentPlaylistPlaying is true only with a connected service, so audioService
                // is non-null here.
                if (isCurrentPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                switch(getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && currentPlaylist != null &&
                currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The item id is the playlist position set in onCreateItemContextMenu; an id of -1 goes to super.
     * Setting a sound first needs write-settings access through the settings screen, then the
     * storage permission, with codes 1, 2 and 3 naming the sound type.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The sound entries do nothing when their feature switch is off, and the method still
        // returns true for them.
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case RINGTONE_GROUP_ID:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSaveFilePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case NOTIFICATION_GROUP_ID:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSaveFilePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case ALARM_GROUP_ID:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSaveFilePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case SHARE_GROUP_ID:
                    if (shareContextEnabled) {
                        Intent intent = null;
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(itemId);
                            if (audioItem != null) {
                                String text = getNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    String sourceDesc = SourceLabels.getLabel(this,
                                            sourceLabelIndex);
                                    text = getString(R.string.listening_to, sourceDesc);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Setting trackInfoItem before showDialog lets onPrepareDialog start the lookup
                // for this item.
                case INFO_GROUP_ID:
                    if (currentPlaylist != null) {
                        AudioItem menuItem = currentPlaylist.getItem(itemId);
                        if (menuItem != null) {
                            menuItem.type.isLiveStream();
                            trackInfoItem = menuItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                    break;
                // With the service bound, the download starts directly; otherwise an intent starts
                // the service to do it. The third download argument is true here and false for the
                // download-only entry, in step with the AUTOPLAY extra sent on the intent path.
                case CACHE_DOWNLOAD_GROUP_ID: {
                    if (currentPlaylist != null) {
                        AudioItem menuItem = currentPlaylist.getItem(itemId);
                        if (menuItem != null && menuItem.isDownloadable() && !menuItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(menuItem.uri, false, true);
                            } else {
                                Intent svc = new Intent("com.mivorio.dev710560.app759813.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                svc.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI", menuItem.uri);
                                svc.putExtra("com.mivorio.dev710560.app759813.extra.AUTOPLAY", true);
                                startService(svc);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case CACHE_DOWNLOAD_ONLY_GROUP_ID: {
                    if (currentPlaylist != null) {
                        AudioItem menuItem = currentPlaylist.getItem(itemId);
                        if (menuItem != null && menuItem.isDownloadable() && !menuItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(menuItem.uri, false, false);
                            } else {
                                Intent svc = new Intent("com.mivorio.dev710560.app759813.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                svc.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI", menuItem.uri);
                                svc.putExtra("com.mivorio.dev710560.app759813.extra.AUTOPLAY", false);
                                startService(svc);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound service; without one the entry does nothing.
                case CACHE_CANCEL_DOWNLOAD_GROUP_ID:
                    if (currentPlaylist != null && cacheService != null) {
                        AudioItem menuItem = currentPlaylist.getItem(itemId);
                        if (menuItem != null) {
                            cacheService.cancelDownload(menuItem.uri);
                        }
                    }
                    break;
                // The refresh and play entries both start the track at that position.
                case REFRESH_AUDIO_GROUP_ID: {
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case PLAY_AUDIO_GROUP_ID: {
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the chosen row is the current track of the list the
                // service holds; other rows are ignored.
                case PAUSE_AUDIO_GROUP_ID: {
                    if (audioService != null && currentPlaylist != null) {
                        boolean playlistSame = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        if (playlistSame && currentPlaylist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                case STOP_AUDIO_GROUP_ID: {
                    if (audioService != null && currentPlaylist != null) {
                        boolean playlistSame = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        if (playlistSame && currentPlaylist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                // Stores 0 for the item's url in the cache service, and if the row is the
                // service's current track, playback also seeks to 0. Without a cache service and
                // for another row, nothing changes. The rows are redrawn after any change.
                case CACHE_REFRESH_GROUP_ID: {
                    if (audioService != null && currentPlaylist != null) {
                        boolean playlistSame = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        boolean changed = false;
                        if (playlistSame && currentPlaylist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.putInt(currentPlaylist.getUrl(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.putInt(currentPlaylist.getUrl(itemId), 0);
                            changed = true;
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
                // Deletes the cached file directly through a bound service, or through a DELETE
                // intent that starts the service.
                case CACHE_DELETE_FILE_GROUP_ID:
                    if (currentPlaylist != null) {
                        AudioItem menuItem = currentPlaylist.getItem(itemId);
                        if (menuItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(menuItem.uri);
                            } else {
                                Intent svc = new Intent("com.mivorio.dev710560.app759813.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                svc.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI", menuItem.uri);
                                startService(svc);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        // Every handled group reports true, even when a feature switch or a missing service made
        // it do nothing.
        return true;
    }
}
