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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev710560.app759813.AudioService.PlaybackState;
import com.mivorio.dev710560.app759813.CacheItem.CacheState;
import com.mivorio.dev710560.app759813.Playlist.AdvanceReason;
import com.mivorio.dev710560.app759813.Playlist.PlaylistExpander;
import com.mivorio.dev710560.app759813.Playlist.PlaylistLoadMode;
import com.mivorio.dev710560.app759813.Playlist.RepeatMode;
import com.mivorio.dev710560.app759813.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport and indicator buttons. It also receives row
 * taps and row context-menu requests from PlaylistAdapter, which is built in refreshList with this
 * activity passed as each listener.
 */
public class Audio275629 extends
        MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ItemClickListener {
    /**
     * A single static helper shared by every instance of this activity; the shown code reads it
     * only in isParentReachable.
     */
    private static MivorioActivity.ActivityHelper sharedUiHelper = new MivorioActivity.ActivityHelper();

    /**
     * Each receiver field is non-null only between onStart and onStop. onStart registers a
     * receiver only while its field is null, which keeps it from being registered twice, and
     * onStop unregisters it and clears the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    //当前播放器
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. The download and delete menu actions check it and, when
     * it is null, start AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    //缓存
    private CacheStore cacheService;
    private View trackInfoView;

    /**
     * Both are assigned in onCreate. playTrackAt, onClick and the receivers call
     * recyclerView.getAdapter() without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's own playlist object. It is replaced whenever the manager reports a loaded or
     * expanded playlist, and it is compared with the service's playlist by isSamePlaylist to
     * decide whether the controls act on the service or only move this list's pointer.
     */
    private Playlist playlist;
    /**
     * Holds the last text given to setTrackTitle. It is saved across recreation and compared with
     * the no_track string before the title is blanked.
     */
    private String statusText;
    /**
     * ~0 has every bit set, so this equals -1. It is passed to SourceLabels.getLabel when no track
     * text is available for sharing.
     */
    int defaultColor = ~0;
    /**
     * Runs a cache reconciliation pass after the cache service connects. It is cancelled when the
     * service reconnects and in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    //请求执行权限
    private int pendingRequestCode = -1;
    /**
     * This holds the playlist index that goes with pendingRequestCode (1 ringtone, 2 notification,
     * 3 alarm). A value of -1 in both means no request is in progress, and onActivityResult
     * resumes only when neither is -1.
     */
    private int pendingRequestExtra = -1;

    /**
     * Reassigned from PodcastPreferences in each onStart.
     */
    private PlayerType podcastPrefs = PlayerType.STREAM;

    /**
     * These views are looked up lazily and cached. updateSeekBar looks seekBar up again on every
     * call, and onStop clears seekBar.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Set back to null in playTrackAt and onStop. updateSeekBar loads the title from the service
     * only while this is null, so clearing it makes the next update show the new track's text.
     */
    private TextView trackTitleView;

    /**
     * Exactly one of these two is visible at a time; updatePlayPauseButtons switches between them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    //状态修改Toast
    private Toast statusToast = null;

    //状态数据记录
    private int primaryColor = -536870913;
    /**
     * Both colours start from the same fixed value and are replaced by applyToolbarColors at the
     * end of onCreate. Primary tints active controls, and accent tints the shuffle and repeat
     * indicators when they are off.
     */
    private int accentColor = -536870913;

    //连接变量
    private boolean serviceBinding = false;
    /**
     * serviceBinding becomes true as soon as bindService is requested, and serviceBound becomes
     * true once the connection arrives. onStop unbinds if either is set, so a bind that has not
     * finished connecting is also released.
     */
    private boolean serviceBound = false;

    //信息是否可见
    private boolean showRingtoneMenu = false;
    /**
     * The ringtone, notification and alarm entries start hidden and sharing starts shown.
     * onCreateItemContextMenu checks these flags when it adds entries, and onContextItemSelected
     * checks them again before acting.
     */
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Scroll offset of the track-info dialog. It is captured in onSaveInstanceState, restored in
     * onCreate and applied in onPrepareDialog.
     */
    int trackInfoScrollY;

    //消息运行
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the player once a second. It reschedules itself only while the service reports
            // playing, so the loop ends by itself after a pause or stop. A position of -1 still
            // reaches setProgress, but the clock shows 0:00.
            if (audioService != null && seekBar != null) {
                int progress = audioService.getPosition();

                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Tracks which half of the blink cycle the clock is in.
     */
    private boolean blinkOn = false;
    @SuppressWarnings("all")
    private static boolean firstRun = true;

    //刷新回调控制器
    private BlinkController blinkController = new BlinkController(new Runnable() {

        @Override
        public void run() {
            // Text blink
            if (currentTimeView != null) {
                // Each controller tick flips the clock between visible and invisible. The blink is
                // started when playback of this playlist pauses, and the Preparing, Stopped and
                // Playing states stop it and force the clock back to visible.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    //回调
    private final Handler mainHandler = new Handler();
    //播放连接回调连接
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iService) {
            // The binder is cast to this app's ServiceBinder and dereferenced, so this relies on a
            // local service running in the same process.
            audioService = (AudioService) ((ServiceBinder) iService).serviceReference.get();
            serviceBound = true;
            // Refreshes the seek bar now that a service is available, because any refresh made in
            // onStart may have run before the connection existed.
            updateSeekBar();
            // Restores the blinking clock when the activity reconnects to a paused session of this
            // same playlist.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused
                    && isPlayingPlaylist()) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            // Reconciles the two playlists. If the service has none or an empty one, it receives
            // ours without autoplay. If the service already holds the same playlist, the activity
            // adopts the service's instance and rebinds the adapter to it, so the list shows the
            // service's current index and state.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // When an expand is waiting for a service, the first track starts as soon as
                    // the service is available, and the flag is cleared so this happens only once.
                    if (expandPending) {
                        playTrackAt(0);
                        expandPending = false;
                    }
                }
            }
            // Indicators are repainted from the saved preferences rather than from the service, so
            // they match what the menus show.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }

    };
    /**
     * Set from the return value of bindService in onStart and again on connect. This lets onStop
     * unbind even if the connection has not arrived yet.
     */
    private boolean cacheServiceBound;
    //缓存连接回调
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iService) {
            // The service switches to this activity's own cache file before the sync task reads
            // any entries.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iService).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio275629_cache.dat");
            // Then the cache entries are brought in line with the playlist and playback.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields from its worker thread through this reference,
            // and does not copy them.
            cacheSyncTask.activity = Audio275629.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the cacheService field and the bound flag.
            cacheServiceBound = false;
            cacheService = null;
        }

    };

    //数据申请执行
    private void requestStoragePermissionAndSet(int requestCode, int extra) {
        // The request is stored first, so it survives the rationale dialog and the asynchronous
        // system permission callback. Codes 1, 2 and 3 map to ringtone, notification and alarm,
        // and extra is the playlist row.
        pendingRequestCode = requestCode;
        pendingRequestExtra = extra;
        //检查权限
        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // After an earlier denial, the rationale dialog comes first. OK asks the system
                // using the stored code, so the answer arrives in onRequestPermissionsResult under
                // the same code; Cancel, any other button, or dismissing the dialog clears the
                // pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //判断按钮传递信息
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio275629.this,
                                                new String[]
                                                {Manifest.permission.WRITE_EXTERNAL_STORAGE}
                                                ,
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestExtra = -1;
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestExtra = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            //已有权限
            //设置为当前铃声
            switch (requestCode) {
                // With storage permission already granted, the chosen sound is set at once and the
                // pending pair is cleared, since no callback will follow.
                case 1:
                    //铃声
                    setRingtoneForItem(extra, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    //通知
                    setRingtoneForItem(extra, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    //提醒铃声
                    setRingtoneForItem(extra, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestExtra = -1;
        }
    }

    //播放列表管理
    private void loadPlaylistService(long maxAgeMillis) {
        // Asks the playlist manager to load the saved playlist file if it is not older than
        // maxAgeMillis. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast to PlaylistManagerReceiver, and the second of these triggers an expand.
        Intent intent = new Intent("com.mivorio.dev710560.app759813.Audio275629.PlaylistManager.action.LOAD", null, this, Audio275629_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", "Audio275629_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    //获取当前数据信息
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The finished lookup is dropped first, so a later onPrepareDialog for the progress dialog
        // finds no pending item and does not start a second lookup. The dialog work is posted to
        // mainHandler, which was created with this activity and so runs on its thread whichever
        // thread calls this method.
        infoTask = null;
        pendingInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog opens, so only one of
                    // the two is on screen.
                    removeDialog(3);
                    // The check against TrackInfo2.empty() is by reference, so only that exact
                    // instance counts as "no data"; a different empty-looking object goes through
                    // the stream branch.
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        String ls = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // For example, an item titled "Radio" with song title "Tune" becomes
                            // "Radio", a blank line, then "Tune". With no song title, the item
                            // title is used alone.
                            trackInfoTitle = item.title + ls + ls + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the stream section from the online flag, the current and unique
                        // listener counts, the peak and maximum listener counts, and the bitrate,
                        // one per line.
                        trackInfoShoutcast = (info.online ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + ls + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + ls + getString(R.string.metadata_peak_listeners, info.peakListeners) + ls + getString(R.string.metadata_max_listeners, info.maxListeners) + ls + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // These three are set to empty here, so onPrepareDialog hides the artist,
                    // album and year sections for every lookup shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    //更新重复指示
    private void updateRepeatIndicator(RepeatMode mode) {
        // OFF and ALL_TRACKS share the plain repeat icon and differ only in tint (accent for off,
        // primary for on). ONE_TRACK switches to the single-track icon. Nothing changes if the
        // layout has no indicator view.
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    //重复模式修改
    private void setRepeatMode(RepeatMode mode, String msg) {
        // The mode is applied to the service, to the local playlist, to the indicator and to
        // preferences. It is saved under REPEAT_MODE, which loadRepeatMode reads; commit writes
        // synchronously, so an immediate read sees the new value. A null or empty msg means no
        // toast, which is how the options menu calls this.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app759813.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    //播放列表顺序选择
    private void updateShuffleIndicator(ShuffleMode mode) {
        // SHUFFLE only changes the tint and keeps whatever drawable is already set, while
        // SEQUENTIAL and the default case reset the icon as well.
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    //播放列表模式修改
    private void setShuffleMode(ShuffleMode mode, String msg) {
        // The local playlist is reshuffled each time SHUFFLE is chosen, even if it was already
        // shuffled.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may hold a separate playlist object, so it receives the mode too. When there
        // is no local playlist, the service's copy is shuffled unconditionally.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service copy is shuffled on its own only when hasSameOrder(playlist) is
                    // false, so a service playlist matching the one just shuffled above is left as
                    // is.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Saved under PLAYLIST_MODE, the key that loadShuffleMode reads.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app759813.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();}
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }
    //按钮控制
    private void updatePlayPauseButtons(boolean started) {
        // Pause is shown only when started is true and the service is playing this activity's
        // playlist. If another playlist is playing, this screen shows Play.
        boolean isPlaying = false;
        if (started && isPlayingPlaylist()) {
            isPlaying = true;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyToolbarColors(int color) {
        //颜色应用
        if (color == -1) {
            int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, toolbarThemeRes);
                //应用toolbar主题
                primaryColor = ThemeUtils.getPrimaryTextColor(themeContext);
            }
        } else {
            primaryColor = color;
        }
        accentColor = primaryColor;
        int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, toolbarThemeRes);
            accentColor = ThemeUtils.getSecondaryTextColor(themeContext, primaryColor);
        }
        //更新当前值
        ImageView btn = findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        btn = findViewById(R.id.pause);

        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        btn = findViewById(R.id.prev);

        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        btn = findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imgBtn = findViewById(R.id.indicator_shuffle);
        if (imgBtn != null) {
            imgBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imgBtn = findViewById(R.id.indicator_repeat);
        if (imgBtn != null) {
            imgBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Builds share text from the item's title, adding whichever of artist, album and year are
     * non-empty, in parentheses and separated by commas. For example, title "Intro" with only
     * album "Live" gives "Intro (Live)". Remote items also get a space and their URI. An item with
     * no title uses its URI alone, and a null item gives an empty core. The result is then wrapped
     * in the listening_to format string.
     */
    private String buildTrackTitle(AudioItem item) {
        //构建播放器内容标题（基本信息）
        String title = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                title = item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }
    //铃声设置
    private void setRingtoneForItem(int itemIndex, int type) {
        // Requires mounted external storage and a valid row. Live streams are refused, and the
        // ringtone type additionally needs a phone radio. When all checks pass, SetRingtoneService
        // receives the item, the playlist folder and the RingtoneManager type, and its result
        // broadcasts reach SetRingtoneReceiver.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            //典型意图内容—铃声、通知、警报相关设置
            if (playlist != null) {
                //项目
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();

                    } else {
                        //通信设置
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev710560.app759813.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev710560.app759813.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev710560.app759813.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();

            }

        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and then reused; nothing happens if the layout lacks it.
     */
    private void setCurrentTimeText(String timeText) {
        //修改当前内容时间
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        //完成时间修改
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);

        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void playTrackAt(int position) {
        // The local playlist moves to the row first. The item is then read through the adapter, so
        // nothing plays until refreshList has installed one. Nothing happens either when the
        // service is not available.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null) {
            if (audioService != null) {
                // The service receives this playlist without autoplay, and the play action intent
                // then carries the chosen row as TRACK_INDEX.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                //意图发送
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app759813.extra.TRACK_INDEX", position);
                startService(intent);
                // Cleared so that the next updateSeekBar reloads the title text for the new track.
                trackTitleView = null;

                // Binding with the same intent is needed only if no connection exists yet;
                // otherwise the bar is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * This is the central test used across the activity. It is true only when both the service and
     * a local playlist exist and isSamePlaylist matches them, and it decides whether controls and
     * broadcasts affect this screen.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Set while the track-info dialog is open, and cleared by its OK button or by cancelling it.
     * It is saved across recreation, and onCreate uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;

    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * The item whose details are being fetched. It is non-null only between choosing "track info"
     * and the lookup finishing or being cancelled, and it is saved as a Parcelable across
     * recreation.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask infoTask;
    /**
     * This is read by isNewErrorHtml, possibly from other threads, hence volatile. It is saved and
     * restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * The localized title of this screen, for the analytics hooks of the base activity.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio275629_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Whether the parent screen is reachable is delegated to the shared helper with the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return sharedUiHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The parent activities are listed in a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    //意图激活获取结果
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestExtra != -1) {
                        requestStoragePermissionAndSet(pendingRequestCode, pendingRequestExtra);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestExtra = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, responseCode, intent);
    }

    //返回退出
    @Override
    public void onBackPressed() {
            // Keeps the default back behaviour of the base activity.
            super.onBackPressed();
    }

    /**
     * Returns true only for a non-null value that differs from lastBadHtml. A null argument gives
     * false, and while lastBadHtml is null any non-null URI counts as new.
     */
    private boolean isNewErrorHtml(String html) {
        boolean result = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    //加载列表模式
    private Playlist.ShuffleMode loadShuffleMode() {
        // A missing key defaults to SEQUENTIAL. Enum.valueOf throws if a stored name matches no
        // constant. The null fallback chain (playlist, then service, then SEQUENTIAL) is reached
        // only when getSharedPreferences returns null.
        ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app759813.AudioActivity", 0);

        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Mirrors loadShuffleMode: a missing REPEAT_MODE key defaults to OFF, an unknown stored name
     * makes valueOf throw, and the playlist, then service, then OFF fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        //重复模式加载
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app759813.AudioActivity", 0);

        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The adapter is created once and after that only has its playlist swapped, so the row
     * listeners stay attached. The list then scrolls to listIndex, which savePlaybackState writes
     * to this activity's private preferences and which defaults to row 0.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275629));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int scrollToIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollToIndex);
                }
            }
            // A pending expand starts the first track only when the service is stopped, or when it
            // is paused on a different playlist. A paused session of this same playlist is left
            // alone, and either way the flag is cleared.
            if (expandPending && playlist != null && audioService != null) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }
                expandPending = false;
            }
        }
    }

    private void expandPlaylist() {
        // Expanding has two steps: a base playlist is built with the saved shuffle and repeat
        // modes and stored as the manager's current playlist, and then the manager is started with
        // the resource array ids for files, titles, descriptions and types. It also saves the
        // result to the playlist file and answers with PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.mivorio.dev710560.app759813.Audio275629.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio275629_PlaylistManager.class);
        //意图创建
        //播放列表增加
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Audio275629/playlist_759813_710560_275629";

        expander.loadMode = PlaylistLoadMode.AUTOMATIC;

        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();

        // The playlist goes to the manager through a static setter, not through the intent, so it
        // must be set before startService.
        Audio275629_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275629_track_files);
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275629_track_titles);
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275629_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275629_track_types);
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", "Audio275629_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Shows the refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
        // it.
        showRefreshAction();
    }
    //播放列表到磁盘
    private void savePlaylist() {
        // The playlist to save is passed through the manager's static current-playlist slot, so
        // the setter runs before the SAVE intent is sent.
        Intent intent = new Intent("com.mivorio.dev710560.app759813.Audio275629.PlaylistManager.action.SAVE", null, this, Audio275629_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", "Audio275629_playlist.json");
        Audio275629_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. If the service has no playlist, the
        // new one is simply set.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() runs before the comparisons below.
                Playlist.prepare();
                // When the service's playlist does not match the local one and is also a different
                // playlist from the new one, the method returns early and the service keeps its
                // own playlist untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it points at the item the service is
                    // actually playing. Otherwise the current item is searched for in the new
                    // playlist, first by item and then by URI, so a reordered or reloaded list
                    // still points at the same track. If nothing is found, the index stays -1 and
                    // the new playlist's index is not changed.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOf(serviceItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // Copies the service's play, pause or stop state into the new playlist so that the
                // list rows reflect it.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // startIndex is reset to 0 each time a playlist is handed to the service, which
            // matches playTrackAt and onClick.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Records the first fully visible row, using row 0 when none is fully visible, so
            // refreshList can scroll back to it after the list is rebuilt. The player state and
            // current track are also stored when a playlist exists.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private void showPermissionDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons and tells them apart by the which argument, while
        // the cancel listener covers back-press and outside taps.
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

	private void requestWriteSettingsPermission(int mode, int itemIndex) {
            // The type and row are stored before the dialog appears, because the answer returns
            // much later through onActivityResult with request code 50.
            pendingRequestCode = mode;
            pendingRequestExtra = itemIndex;
            showPermissionDialog(getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // Opens the system write-settings screen for this package. On
                                    // return, onActivityResult checks canWriteSettings again.
                                    intent.setData(Uri.parse("package:com.mivorio.dev710560.app759813"));
                                    startActivityForResult(intent, 50);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingRequestExtra = -1;
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestExtra = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestExtra = -1;
                        }
                    });
    }

    private boolean canWriteSettings() {
        //writing setting
        boolean result;
        // Before API 23 there is no runtime write-settings permission, so writing counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    private boolean hasPhoneService() {
        //支持电话服务
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having phone service; otherwise any phone type
        // other than NONE counts.
        return tm == null ? true : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showToast(String msg) {
        // One Toast is reused, so rapid indicator taps replace the text shown instead of queueing
        // several toasts.
        if ((msg != null) && (msg.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(msg);
                statusToast.show();
            }
        }
    }

    //刷新显示与隐藏
    private MenuItem refreshMenuItem;
    /**
     * True means the refresh progress should be shown as soon as the menu item exists. It is saved
     * across recreation as StartProgressWhenActionReady and replayed in onCreateOptionsMenu.
     */
    private boolean refreshVisible;
    /**
     * Decides whether the refresh item stays in the options menu at all. It is set when the
     * playlist is expandable and restored across recreation.
     */
    private boolean needRefreshAction;

    private void showRefreshAction() {
        //显示刷新
        if (refreshMenuItem != null) {
            // Expanding the action view stands for "refresh in progress". Before the menu exists,
            // only the flag is set.
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshVisible = false;
        } else {
            refreshVisible = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshVisible = false;
    }

    /**
     * Whether the playlist comes from the manager service (load, expand, save) rather than being
     * built in place. onStop and onRestart check it.
     */
    private boolean playlistExpandable;
    //等待显示
    private boolean expandPending;
    private void updateSeekBar() {
    //滑块更新
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is enabled only while the service is playing this playlist. Its maximum is
            // the track duration, and a duration or position of -1 shows 0:00.
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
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
                    // Starts the once-a-second poll only if playback is running; paused or stopped
                    // tracks keep a static bar.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                //滑块控制
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromTouch) {
                        // Only user drags seek the player. The poll and the broadcast handlers
                        // also call setProgress, but they arrive here with fromTouch false and so
                        // never seek.
                        if (fromTouch) {
                            if (audioService != null) {
                                // When the service holds another playlist, a drag only moves the
                                // clock text and the player is not sought.
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                // Uses the service's own playing state, so the buttons agree with the bar after a
                // reconnect.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void setTrackTitle(String text) {
        //基本曲目地址标题
        statusText = text;
        if (trackTitleView == null) {

            trackTitleView = findViewById(R.id.track_title);

        }
        if (trackTitleView != null) {

            trackTitleView.setText(text);

        }

    }

    private String getRingtoneTypeName(int type) {
        //铃声类型目录
        String name;
        // Maps the three RingtoneManager types to their labels, and any other value throws
        // IllegalArgumentException. The three callers pass only these three types.
        switch (type) {
            //三种状态：铃声，通知，警报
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

    @Override
    public void onClick(View v) {

        // Dispatches on the clicked view's id. Play, pause and stop send the service's own action
        // intents; previous and next go through the service only when it plays this playlist, and
        // otherwise just move this list's pointer; the two indicators cycle the modes.
        if (v != null) {

            int id = v.getId();

            if (id == R.id.play) {

                if (audioService != null) {

                    // The service always receives this playlist before Play, so pressing Play on
                    // this screen takes over from whatever the service held.
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,

                            audioService.getClass());

                    // Resumes from this playlist's current index, or from row 0 when no playlist
                    // exists.
                    intent.putExtra("com.mivorio.dev710560.app759813.extra.TRACK_INDEX", playlist != null ? playlist

                            .getCurrentIndex() : 0);

                    intent.putExtra("com.mivorio.dev710560.app759813.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();

                    getActivityTitleForAnalytics();

                }

            } else if (id == R.id.pause) {

                if (audioService != null) {

                    startService(new Intent(

                            audioService.getPauseAction(), null, this, audioService.getClass()));

                }

            } else if (id == R.id.stop) {

                if (audioService != null) {

                    startService(new Intent(

                            audioService.getStopAction(), null, this, audioService.getClass()));

                }

            } else if (id == R.id.prev) {

                // With the service on a different playlist, previous only steps the local pointer
                // and redraws the rows, with no sound.
                if (isPlayingPlaylist()) {

                    startService(new Intent(audioService.getPrevAction(), null, this,

                            audioService.getClass()));

                } else {

                    if (playlist != null) {

                        // The whole list is redrawn because both the old and the new current rows
                        // change appearance.
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {

                            adapter.notifyDataSetChanged();

                        }

                    } else {

                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)

                                .show();

                    }

                }

            } else if (id == R.id.next) {

                if (isPlayingPlaylist()) {

                    startService(new Intent(audioService.getNextAction(), null, this,

                            audioService.getClass()));

                } else {

                    if (playlist != null) {

                        // MANUAL marks this as a user step, not an end-of-track advance.
                        playlist.advance(AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {

                            adapter.notifyDataSetChanged();

                        }

                    } else {

                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)

                                .show();

                    }

                }

            }  else if (id == R.id.indicator_shuffle) {

                // The toggle reads the saved mode rather than the playlist's, so it stays in step
                // with the indicator after recreation.
                ShuffleMode currentMode = loadShuffleMode();

                if (currentMode == ShuffleMode.SEQUENTIAL) {

                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                } else {

                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

                }

            } else if (id == R.id.indicator_repeat) {

                RepeatMode currentMode = loadRepeatMode();

                // Each tap moves one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast naming the new mode.
                switch (currentMode) {

                    case OFF:

                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

                        break;

                    case ONE_TRACK:

                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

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

    @Override
    //菜单选择
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the playlist row and the group id carries the action, as
        // assigned by onCreateItemContextMenu, which itself adds groups 1, 2, 3, 4 and 6. An item
        // id of -1 is handed to the base class. Every group listed here is reported as handled,
        // even when its conditions skip the action.
        boolean handled = false;
        //菜单内容
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {

            case 1:
                // Ringtone actions check the write-settings permission first. Only once it is
                // granted does requestStoragePermissionAndSet check storage, so each stage carries
                // the same code and row forward.
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                handled = true;
                break;

            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                handled = true;
                break;

            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                handled = true;
                break;

            case 4:
                if (showShareMenu) {
                    // Shares plain text built from the row's details. The fallback label applies
                    // only if the built text is empty.
                    Intent shareIntent = null;

                    AudioItem itemToShare;
                    if (playlist != null) {
                        itemToShare = playlist.getItem(itemIndex);

                        if (itemToShare != null) {
                            String text = buildTrackTitle(itemToShare);
                            if (text.length() == 0) {
                                text = getString(
                                        R.string.listening_to, SourceLabels.getLabel(this, defaultColor));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                handled = true;
                break;

            case 6:

                // This step only records the item and opens the progress dialog. onPrepareDialog
                // for dialog 3 starts the actual metadata lookup.
                if (playlist != null) {
                    final AudioItem item2Info = playlist.getItem(itemIndex);

                    if (item2Info != null) {
                        boolean isStream = item2Info.type.isLiveStream();

                        pendingInfoItem = item2Info;

                        showDialog(3);
                    }

                }

                handled = true;

                break;


            case 11:

                if (playlist != null) {
                    final AudioItem item2Store = playlist.getItem(itemIndex);

                    if (item2Store != null) {
                        // Downloads apply only to downloadable files that are not live streams.
                        // Autoplay is requested, and when the service is not bound the same
                        // request goes out as an intent with AUTOPLAY true;
                        // AudioCacheServiceReceiver then plays the row when the download or cache
                        // hit is announced.
                        if (item2Store.isDownloadable() && !item2Store.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2Store.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app759813.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI", item2Store.uri);
                                intent.putExtra("com.mivorio.dev710560.app759813.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }

                    }

                }

                handled = true;

                break;

            case 12:

                if (playlist != null) {

                    final AudioItem item2Cache = playlist.getItem(itemIndex);

                    if (item2Cache != null) {

                        // Same as the previous case but without autoplay, so the file is only
                        // cached.
                        if (item2Cache.isDownloadable() && !item2Cache.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2Cache.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app759813.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI", item2Cache.uri);
                                intent.putExtra("com.mivorio.dev710560.app759813.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                }

                handled = true;

                break;

            case 13:

                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (playlist != null) {

                    if (audioCacheService != null) {

                        AudioItem cancelItem = playlist.getItem(itemIndex);

                        if (cancelItem != null) {

                            audioCacheService.cancelDownload(cancelItem.uri);

                        }

                    }

                }

                handled = true;

                break;

            case 14:

                // Groups 14 and 15 both start playback of the chosen row.
                playTrackAt(itemIndex);

                getEventName();

                getActivityTitleForAnalytics();

                handled = true;

                break;

            case 15:

                playTrackAt(itemIndex);

                getEventName();

                getActivityTitleForAnalytics();

                handled = true;

                break;

            case 16:

                boolean isCurrentItem = false;

                // Pause applies only when the row is the current track of the playlist the service
                // is playing. Autoplay is turned off before the pause intent is sent.
                if (audioService != null && playlist != null) {

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {

                        isCurrentItem = true;

                    }

                }

                if (isCurrentItem) {
                    audioService.startIndex = 0;

                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

                }

                handled = true;

                break;

            case 17:

                isCurrentItem = false;

                // Same test as pause, followed by the stop action.
                if (audioService != null && playlist != null) {

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {

                        isCurrentItem = true;

                    }

                }

                if (isCurrentItem) {

                    audioService.startIndex = 0;

                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                }

                handled = true;

                break;

            case 18:

                // Resets the stored position of the row to 0. The current track is also sought
                // back to the start; any other row only has its cached position cleared, which
                // requires the cache service. The rows are redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean modified = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {

                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        modified = true;

                        if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUrl(itemIndex), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.putInt(playlist.getUrl(itemIndex), 0);
                        modified = true;
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                handled = true;

                break;

            case 19:
                if (playlist != null) {

                    AudioItem itemToDelete = playlist.getItem(itemIndex);

                    if (itemToDelete != null) {

                        if (audioCacheService != null) {

                            // Deletes the cached copy directly when the service is bound, or
                            // otherwise through a DELETE intent carrying the URI.
                            audioCacheService.deleteCachedFile(itemToDelete.uri);

                        } else {

                            Intent intent = new Intent("com.mivorio.dev710560.app759813.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI", itemToDelete.uri);

                            startService(intent);

                        }

                    }

                }

                handled = true;

                break;

        }

        return handled ? true : super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The order matters: controls are inflated and wired before the list and the playlist are
        // set up, and colours are applied last so that they reach views that already exist.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio275629_activity_title);

        ViewStub sp = findViewById(R.id.music_controls);

        if (sp != null) {

            // -1 equals View.NO_ID, so ViewStub leaves the id that the inflated root has in its
            // own layout.
            sp.setLayoutResource(R.layout.music_controls);

            sp.setInflatedId(-1);

            if (sp.inflate() == null) {

                sp.setVisibility(View.GONE);

            }

        }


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

        ImageButton prevButton = findViewById(R.id.prev);

        if (prevButton != null) {

            prevButton.setOnClickListener(this);

        }

        ImageButton nextButton = findViewById(R.id.next);

        if (nextButton != null) {

            nextButton.setOnClickListener(this);

        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {

            shuffleButton.setOnClickListener(this);

        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {

            repeatButton.setOnClickListener(this);

        }

        // The list view must exist in the layout, because it is used below without a null check.
        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);



        boolean displayingTrackInfo = false;

        // Restores the dialog state, the title and the refresh flags written by
        // onSaveInstanceState. A pending lookup also counts as showing track info, which forces a
        // fresh playlist load below.
        if (savedInstanceState != null) {

            displayingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            //错误与等待指示
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                displayingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            //状态显示
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            //加载标志
            refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Any earlier expand request is dropped on creation.
        expandPending = false;
        // If the manager is idle, an expandable playlist is loaded through it; otherwise the
        // playlist is built directly from the four resource arrays and shown at once. If the
        // manager is already busy, its broadcast will deliver the playlist, so only the flags are
        // set here.
        if (!Audio275629_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio275629_track_types, R.array.Audio275629_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, so a saved playlist up to one day old is
                // reused. Showing track info passes 0 instead.
                long maxAge = (showingTrackInfo || displayingTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylistService(maxAge);
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.path = "Audio275629/playlist_759813_710560_275629";
                PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio275629_track_files, R.array.Audio275629_track_titles, R.array.Audio275629_track_descriptions, R.array.Audio275629_track_types);
                resourceExpander.loadMode = PlaylistLoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.className = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // After recreation these flags were already restored from the bundle, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio275629_track_types, R.array.Audio275629_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio275629_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, adContainer);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // Records the screen rotation at creation.
            lastRotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }
    private int lastRotation = -1;

    @Override
    //菜单控制
    public boolean onCreateOptionsMenu(Menu menu) {
        //菜单内容
        boolean result = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshVisible) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, result);

        return result;
    }

    @Override
    //对话窗控制
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder bldr;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                bldr = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView);

                bldr.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both closing paths clear the flag, so a later recreation does not reopen
                        // the sheet.
                        showingTrackInfo = false;
                    }
                });

                bldr.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = bldr.create();
                break;

            case 3:
                ProgressDialog pdlg = new ProgressDialog(this);

                dialog = pdlg;

                pdlg.setMessage(getString(R.string.getting_track_info));

                pdlg.setIndeterminate(true);

                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops a running lookup and removes the
                        // dialog, so it is rebuilt fresh the next time.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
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
    //清理
    protected void onDestroy() {
        super.onDestroy();
        // Stops any metadata lookup so that it cannot call back into a destroyed activity, and
        // drops the service reference.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
    }

    @Override
//菜单选择
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh saves the scroll row first so the rebuilt list lands on the same place. The
        // repeat items act only when a playlist exists. The shuffle items leave handled false, so
        // the base class also sees them.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {

                    setRepeatMode(RepeatMode.ALL_TRACKS, null);

                    handled = true;

                }

                break;

            case R.id.repeat_mode_off:

                if (playlist != null) {

                    setRepeatMode(RepeatMode.OFF, null);

                    handled = true;

                }

                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {

                    setRepeatMode(RepeatMode.ONE_TRACK, null);

                    handled = true;

                }

                break;

            case R.id.share:
                Intent shareIntent = null;
                String text = "";

                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, and appends the URI for remote items. Without a track in the
                // service, it is built from the local current row; if the result is still empty,
                // the generic label is used.
                if (audioService != null && audioService.hasTrack()) {

                    String trackName = audioService.getNowPlayingText();

                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);

                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem current = playlist.getCurrentItem();
                        text = buildTrackTitle(current);
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, SourceLabels.getLabel(this, defaultColor));
                }

                shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                shareIntent.setType("text/plain");

                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);

                handled = true;

                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(ShuffleMode.SEQUENTIAL, null);

                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(ShuffleMode.SHUFFLE, null);

                break;

            case R.id.stop:

                if (audioService != null) {

                    startService(new Intent(

                            audioService.getStopAction(), null, this, audioService.getClass()));

                }

                handled = true;

                break;

        }

        return (handled ? true : super.onOptionsItemSelected(item));
    }

    private boolean retainingInstance;

    //停止时数据处理
    @Override
    protected void onPause() {
        // Saves the scroll row and playback summary each time the activity leaves the foreground.
        // retainingInstance becomes true again only when the framework asks for a retained
        // instance.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    //修改数据准备
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the info sheet, the title falls back to track_has_no_title. Each of the artist,
        // album, year, stream and description sections, with its heading and divider, is shown
        // only when its text is non-empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = trackInfoView.findViewById(R.id.title_text);
                if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                    if (title != null) {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                } else {
                    if (title != null) {
                        title.setText(trackInfoTitle);
                    }
                }

                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the description has been
                            // laid out; scrolling earlier would be limited by the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == 3) {
            // Starting the lookup is tied to showing the progress dialog. Live streams are queried
            // with CacheTask only when isNewErrorHtml says the URI is new, otherwise empty info is
            // shown. Assets are read from an AssetFileDescriptor, and other items by URI with
            // FileInfoTask.
            AudioItem infoItem = pendingInfoItem;

            if (infoItem != null) {
                boolean newError = false;
                if (infoItem.type.isLiveStream()) {
                    newError = isNewErrorHtml(infoItem.uri);

                    if (newError) {
                        final AudioItem theItem = pendingInfoItem = infoItem;

                        CacheTask task = new CacheTask(new Audio275629_StreamInfoListener(this, theItem));
                        infoTask = task;
                        task.execute(new String[]{infoItem.uri});
                    } else {
                        showTrackInfo(infoItem, TrackInfo2.empty());
                    }
                } else {
                    final AudioItem theItem = pendingInfoItem = infoItem;

                    Audio275629_TrackInfoListener callback = new Audio275629_TrackInfoListener(this, theItem);

                    if (infoItem.isAsset()) {
                        AssetInfoTask metadataTask = new AssetInfoTask(callback);
                        infoTask = metadataTask;
                        try {
                            String assetUri = infoItem.uri;

                            // Asset paths are relative to the playlist folder when one is set; for
                            // example, folder "music" and URI "a.mp3" give "music/a.mp3". An empty
                            // or missing folder uses the URI as it is.
                            String folder = playlist != null ? playlist.folder : null;
                            String path;
                            if (folder == null || "".equals(folder)) {
                                path = assetUri;
                            } else {
                                path = folder + "/" + assetUri;
                            }

                            AssetFileDescriptor assetFd = getAssets().openFd(path);
                            metadataTask.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup is abandoned and a
                            // fallback is posted instead of running it inside onPrepareDialog.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Audio275629_TrackInfoFallback(this, theItem));
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(callback);
                        infoTask = fileInfoTask;
                        String uriString = infoItem.uri;

                        fileInfoTask.execute(new String[]{uriString});
                    }
                }
            } else {
                // With no pending item, for example after a recreate where nothing was being
                // fetched, the progress dialog is removed and a failure toast is shown. The call
                // is posted rather than made directly, since this code runs while that dialog is
                // being shown.
                if (mainHandler != null) {
                    mainHandler.post(new Audio275629_TrackInfoErrorToast(this));
                }
            }

        }

    }

    /**
     * Drops the finished lookup and its pending item, as showTrackInfo does before the dialog is
     * shown.
     */
    void clearTrackInfoData() {
        infoTask = null;
        pendingInfoItem = null;
    }

    @Override
    //修改数据准备（菜单部分）
    public boolean onPrepareOptionsMenu(Menu menu) {
        //打开次级菜单
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                ShuffleMode shuffleMode = loadShuffleMode();

                MenuItem item = subMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                int menuId = R.id.repeat_mode_off;

                RepeatMode repeatMode = loadRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(menuId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the ones used by requestStoragePermissionAndSet, and the row comes from
        // pendingRequestExtra. An empty result array means the request was cancelled, and nothing
        // is set then. The pending pair is cleared afterwards for every code, including denials
        // and unrelated requests.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    //设置铃声
                    setRingtoneForItem(pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);

                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneForItem(pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneForItem(pendingRequestExtra, RingtoneManager.TYPE_ALARM);

                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingRequestExtra = -1;


    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist, the ads refresh. If the manager's last status is
        // EXPANDED, the playlist is expanded again; if it is SAVED, it is reloaded from a file up
        // to a day old.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus state = Audio275629_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylistService(DateUtils.DAY_IN_MILLIS);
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

    //获取实例
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework is retaining the instance across a configuration change;
        // onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    //保存实例
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys written here are the ones onCreate reads back. The scroll offset is captured
        // from the live dialog only while the sheet is showing; otherwise the last stored value is
        // kept.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshVisible);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {

        // Binding uses the START action with player type 0. The cache service is bound alongside,
        // and the four receivers are registered for player, ringtone, playlist-manager and cache
        // broadcasts. Finally the bar is refreshed with whatever service reference is already
        // held; onServiceConnected refreshes it again once the connection arrives.
        super.onStart();
        podcastPrefs = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                // The flag is set before bindService, so a second onStart before the connection
                // arrives does not bind twice.
                serviceBinding = true;
                Intent intent = new Intent(
                        "com.mivorio.dev710560.app759813.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev710560.app759813.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound beside the player; onStop unbinds it.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent("com.mivorio.dev710560.app759813.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Player broadcasts cover state, now-playing text, position, track changes and errors;
            // AudioServiceReceiver handles them.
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
            // Playlist-manager broadcasts report loaded, not loaded, saved, expanded and error
            // outcomes for this screen's playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759813.Audio275629.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app759813.Audio275629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app759813.Audio275629.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app759813.Audio275629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app759813.Audio275629.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            // Cache broadcasts report a finished download or a file already in the cache; both
            // carry the URI and the autoplay flag.
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759813.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev710560.app759813.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter);
        }
        updateSeekBar();
    }

    @Override
    //结束服务
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist when leaving, unless the manager is already saving or
        // expanding it.
        if (playlistExpandable) {
            if (!Audio275629_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task is cancelled before the cache service is unbound, because it reads the
        // service's entries.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (blinkController != null) {
            blinkController.stop();
        }

        // Everything acquired in onStart is released here in turn. The cached title and seek bar
        // views are then dropped, and the refresh progress is hidden.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    private int toolbarColor;



    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A real swatch colour becomes the background of the controls bar, and the text colour
        // retints the controls through applyToolbarColors, where -1 selects the theme colour.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout sp = findViewById(R.id.music_controls);

            if (sp != null) {
                sp.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void setContentView() {
        // Inflates the main layout that contains the list, the controls stub and the ad container.
        setContentView(R.layout.audio_main);
    }

    //用户离开方法
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    //列表项目点击后操作
    public void onTrackSelected(int index) {
        // Negative indices from the adapter are ignored.
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {

        // Builds the row menu only for a valid row. The row index becomes each item's id and the
        // group selects the action in onContextItemSelected. A missing item gets the generic
        // header and no info entry, while the ringtone entry also requires a phone radio.
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(index)) {
            item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

            }

            if (showNotificationMenu) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {

                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            }

            if (showShareMenu) {

                menu.add(4, index, 0, R.string.audio_context_menu_share);

            }

        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist, so a
            // session started from another screen leaves this one untouched.
            boolean isPlayingPl = isPlayingPlaylist();
            //是否在播放列表
            if (isPlayingPl) {

                if ("com.mivorio.dev710560.app759813.broadcast.STATE_CHANGED".equals(action)) {

                    String stateString = intent.getStringExtra("com.mivorio.dev710560.app759813.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app759813.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf throws for a
                    // missing or unknown name.
                    PlaybackState state = PlaybackState.valueOf(stateString);

                    // Preparing shows the new title and the Pause button with the clock at 0:00.
                    // Stopped resets the bar and clock, shows Play and blanks the title unless it
                    // already reads no_track. Playing refreshes the whole bar, and Paused shows
                    // Play and starts blinking the clock.
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }

                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows, which show per-track playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app759813.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position pushes from the service move the bar and clock directly, on top of
                    // the once-a-second poll.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev710560.app759813.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev710560.app759813.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track string. While the service is stopped,
                    // incoming text is blanked unless the title already reads no_track, which
                    // matches the Stopped case above.
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app759813.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && (audioService.getPlaybackState() == PlaybackState.Stopped)) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev710560.app759813.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev710560.app759813.broadcast.ERROR".equals(action)) {
                    // Player errors replace the title line; a null message leaves the title alone.
                    String error = intent.getStringExtra("com.mivorio.dev710560.app759813.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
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
            // The URI is looked up in this playlist, so announcements for tracks of other
            // playlists give -1 and are ignored.
            int position = playlist != null ? playlist.indexOf(intent.getStringExtra("com.mivorio.dev710560.app759813.extra.FROM_URI")) : -1;
            if (intent.getBooleanExtra("com.mivorio.dev710560.app759813.extra.AUTOPLAY", false) && position >= 0) {
                playTrackAt(position);
            }
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app759813.Audio275629.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before the playlist field is replaced, so it compares the
                // service's playlist with the previous local one. A service with no playlist, or
                // with the previous local playlist, takes the new one.
                boolean setToService = false;

                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    setToService = true;
                }
                // The loaded playlist carries the saved modes rather than the ones stored in the
                // file.
                Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio275629_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    // The service's current track is carried into the new playlist first. The list
                    // is redrawn, and the indicators repaint from preferences.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());

                    updateRepeatIndicator(loadRepeatMode());

                    // Writes the reconciled playlist back to the file through the manager.
                    savePlaylist();

                    if (setToService) {

                        audioService.setPlaylist(playlist);


                        audioService.startIndex = 0;

                    }

                    updateSeekBar();

                    // Restores the blinking clock if this playlist is loaded while the service has
                    // it paused.
                    if (audioService != null && isPlayingPlaylist() && (audioService.getPlaybackState() == PlaybackState.Paused)) {

                        if (blinkController != null) {

                            blinkController.start();

                        }

                    }


                }

            } else if ("com.mivorio.dev710560.app759813.Audio275629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // With no usable saved playlist, one is built by expanding the resource arrays,
                // and the answer arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.mivorio.dev710560.app759813.Audio275629.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Handled like PLAYLIST_LOADED, except that the manager already saved the result,
                // so nothing is saved here, and the refresh progress is hidden at the end.
                boolean setToService = false;

                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {

                    setToService = true;

                }

                Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();

                Playlist.ShuffleMode loadedShuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio275629_PlaylistManager.getCurrentPlaylist();


                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;

                    playlist.repeatMode = loadedRepeatMode;

                    playlist.shuffleMode = loadedShuffleMode;

                    syncServicePlaylist(playlist);


                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());

                    updateRepeatIndicator(loadRepeatMode());


                    if (setToService) {

                        audioService.setPlaylist(playlist);


                        audioService.startIndex = 0;

                    }

                }

                hideRefreshAction();

            } else if ("com.mivorio.dev710560.app759813.Audio275629.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev710560.app759813.Audio275629.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only an ERROR_EXPANDING status changes the UI, by ending the refresh progress;
                // other statuses are ignored. PlaylistStatus.valueOf throws for an unknown status
                // name.
                String playlistStatusString = intent.getStringExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.STATUS");

                if (playlistStatusString != null) {

                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);

                    switch (playlistStatus) {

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

            // Receives the two result broadcasts of SetRingtoneService that onStart registers;
            // neither branch changes the UI.
            String action = intent.getAction();


            if ("com.mivorio.dev710560.app759813.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev710560.app759813.SetRingtoneService.ERROR".equals(action)) {

            }

        }

    }

    /**
     * Reconciles the cache entries with the playlist and the player off the main thread. It
     * returns whether any entry changed, so onPostExecute knows whether to redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

        Audio275629 activity;


        @Override

        protected Object doInBackground(Object[] params) {

            boolean refreshNeeded = false;
            //是否需要更新
            if (activity.playlist != null && activity.audioCacheService != null) {
                // An entry marked downloaded is reset to not downloaded unless keepStale is true
                // and the file path stored for the URI exists. With keepStale false, every
                // downloaded entry is reset.
                boolean keepStale = CachePreferences.isAutoCleanupEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service is playing another playlist, the comparison item is the
                    // empty item, so no row counts as current.
                    AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();

                    // The loop checks for cancellation on each row, so onStop can end a long pass
                    // between rows.
                    for (int i = 0; i < itemCount; i++) {

                        if (isCancelled()) {

                            break;

                        }

                        AudioItem listItem = activity.playlist.getItem(i);

                        if (listItem != null) {

                            String uri = listItem.uri;

                            boolean isCurrent = listItem.isSameTrack(currentItem);

                            if (activity.audioCacheService.contains(uri)) {

                                CacheItem cacheEntry = activity.audioCacheService.getItem(uri);

                                if (cacheEntry.downloaded


                                        && !(keepStale && (activity.audioCacheService != null &&
                                        uri != null &&
                                        uri.length() > 0 &&
                                        new File(activity.audioCacheService.getText(uri)).exists()))) {
                                    //过期条目
                                    activity.audioCacheService.putBoolean(uri, false);

                                    refreshNeeded = true;

                                }


                                CacheState status = cacheEntry.state;

                                // Queued entries start downloading when auto-download is on, but
                                // only for downloadable files that are not live streams.
                                if (autoDownload && (status == CacheState.QUEUED)) {
                                    //下载
                                    if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(listItem.uri, false, false);
                                    }
                                } else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {

                                    if (!(isPlaylist && isCurrent)) {

                                        activity.audioCacheService.putTyped(uri, CacheState.STOPPED);

                                        refreshNeeded = true;

                                    }

                                }

                            }


                            // The playing row gets its live state: STREAMING or PLAYING while
                            // sound is on, depending on how the service plays it, or PAUSED. A
                            // stopped service leaves the entry unchanged.
                            if (isPlaylist && isCurrent) {

                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService.isStreaming()) {

                                        activity.audioCacheService.putTyped(uri, CacheState.STREAMING);

                                        refreshNeeded = true;

                                    } else {

                                        activity.audioCacheService.putTyped(uri, CacheState.PLAYING);

                                        refreshNeeded = true;

                                    }

                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.putTyped(uri, CacheState.PAUSED);
                                    refreshNeeded = true;

                                }

                            }

                        }

                    }

                } else {

                    // Without a player service, only the downloaded-file check runs; playback
                    // marks are left as they are.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount; i++) {

                        if (isCancelled()) {

                            break;

                        }

                        AudioItem listItem = activity.playlist.getItem(i);

                        if (listItem != null) {

                            String uri = listItem.uri;

                            if (activity.audioCacheService.contains(uri)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded && !(keepStale && (activity.audioCacheService!= null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getText(uri)).exists()))) {

                                    activity.audioCacheService.putBoolean(uri, false);

                                    refreshNeeded = true;

                                }

                            }

                        }

                    }

                }

            }

            // The flag is boxed so that it fits the Object result type of AsyncTask.
            return new Boolean(refreshNeeded);

        }

        @Override

        protected void onCancelled() {

        }

        @Override

        protected void onPostExecute(Object result) {

            boolean refreshNeeded = ((Boolean) result).booleanValue();

            // A cancelled task skips the redraw even if it finished its loop.
            if (!isCancelled()) {

                if (refreshNeeded && activity.recyclerView != null) {

                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {

                        adapter.notifyDataSetChanged();

                    }

                }

            }

        }

    }


}
