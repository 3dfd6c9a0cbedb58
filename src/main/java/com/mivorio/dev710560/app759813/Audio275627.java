/*
 * Runs a player screen for one playlist whose tracks come from resource arrays, listing them in a
 * RecyclerView and driving playback through a bound AudioService. Loading, expanding and saving
 * the playlist go to Audio275627_PlaylistManager, whose replies come back as broadcasts that
 * PlaylistManagerReceiver turns into a new playlist, a refreshed adapter and a hand-off to the
 * player service. Playback state, position and now-playing text return the same way through
 * AudioServiceReceiver. onStart binds the player and cache services and registers four receivers,
 * and onStop releases them, so the service fields can be null outside that window and their uses
 * check for it. Shuffle and repeat choices live in a shared preferences file that is reread on
 * each use. Track details pass through progress dialog 3 into dialog 2, and setting a ringtone,
 * notification or alarm sound goes through write-settings and storage permission steps before
 * SetRingtoneService starts.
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
import android.text.TextUtils;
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

public class Audio275627 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ItemClickListener {
	/**
	 * Last text given to setTrackTitle, kept even while the title view is missing. It is saved and
	 * restored with the instance state. The Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare
	 * it with the no_track string to decide whether to blank the title.
	 */
	private String statusText;
	private boolean retainingConfig;
	/**
	 * Refresh action found in onCreateOptionsMenu; null before the menu exists and when the
	 * refresh action was removed. startRefreshAnimation and stopRefreshAnimation expand and
	 * collapse its action view only when it is set.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Text for the sections of dialog 2, filled by showTrackInfo and read by onPrepareDialog,
	 * where an empty value hides that section's heading, divider and text. All six are written to
	 * the saved state, so a reopened dialog shows the same content after a restart.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
    String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    /**
     * Also read by savePlaylistPosition, which stores the first fully visible row, and by
     * refreshPlaylistView, which scrolls back to it.
     */
    protected LinearLayoutManager layoutManager;
	/**
	 * Keeps the refresh action in the options menu; set when the playlist is expandable and
	 * carried across restarts in the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that the refresh spinner was requested before the menu item existed, so
	 * onCreateOptionsMenu can start it once the item is found.
	 */
	private boolean startProgressWhenReady;
	private CacheStore cacheLoader;
	/**
	 * Created for each cache-service connection and cancelled in onStop, so a pass over the
	 * playlist does not run past the point where the cache is unbound.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Result of Playlist.isExpandable over the track type and file arrays. When true, the playlist
	 * goes through the manager's load and expand actions and is saved in onStop; otherwise it is
	 * built directly in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers clear it. It
	 * is saved, so after a restart the playlist is loaded with a max age of 0 while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the info text, captured from the live view in onSaveInstanceState
	 * and reapplied after the text is set in onPrepareDialog; new info resets it to 0.
	 */
	int trackInfoScrollY;
	private static boolean isFirstRun = true;
	private Playlist playlist;
	protected RecyclerView playlistView;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	private TextView trackTitleView;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * These four context-menu flags are set only in the constructor. With the values there, the
	 * track menu offers track info and share, and the ringtone, notification and alarm handlers
	 * stay behind false flags.
	 */
	private boolean shareAllowed;
	private boolean ringtoneAllowed;
	private boolean notificationSoundAllowed;
	private boolean alarmSoundAllowed;
	private boolean shareVisible;
	/**
	 * When true, the next refreshPlaylistView with a bound service, or the next player connection,
	 * starts track 0 and clears it; onCreate sets it false.
	 */
	private boolean pendingAutoPlay;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Set when the player connection reports the service and cleared in onDestroy. It is null
	 * before the first connection, so uses check it directly or through isPlayingThisPlaylist.
	 */
	private AudioService audioService;
	/**
	 * Set on cache connection and cleared in onStop. While it is null, the download and delete
	 * context actions fall back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private PlayerType playerType;
	int lastThemeRes;
	/**
	 * Ringtone action code (1 ringtone, 2 notification, 3 alarm) and row index, held while a
	 * permission dialog, the system permission prompt or the write-settings screen is open. -1
	 * means nothing is pending, and the handlers for each outcome reset both.
	 */
	private int pendingPermissionRequest;
	private int pendingTrackIndex;
	/**
	 * A single Toast reused by showToast, so repeated messages change the text of the same toast
	 * instead of creating a new one each time.
	 */
	private Toast toast;
    /**
     * Tints for control icons and text. The constructor values are replaced by applyColorTheme in
     * onCreate and again when the toolbar swatch arrives.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBinding is set before bindService, and serviceBound once the connection reports.
     * onStart binds only when both are false; onStop unbinds when either is set, because a bind
     * was already requested.
     */
    private boolean serviceBound;
	private boolean serviceBinding;
    private int toolbarColor;
	/**
	 * Item whose details are being fetched. It is set before showDialog(3) and saved as
	 * GettingTrackInfo so a restart resumes the lookup. It is cleared when the result is shown or
	 * when the lookup is cancelled or fails.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running lookup; it is cancelled when dialog 3 is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Stream URL for which dialog 3 skips the network lookup and shows empty info. volatile makes
	 * a write on any thread visible to the main-thread reads in isDifferentFromBadHtml. It is kept
	 * across restarts under LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * Display rotation read at the end of onCreate; it stays -1 when no display is returned.
	 */
	private int lastRotation;

    /**
     * -1 in the three int fields marks an unset value. The two colors are placeholders until
     * applyColorTheme runs in onCreate.
     */
    public Audio275627() {
		super();
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
		lastThemeRes = -1;
		playerType = PlayerType.STREAM;
		toast = null;
        activeColor = 0xdfffffff;
        inactiveColor = 0xdfffffff;
        serviceBound = false;
		serviceBinding = false;
        ringtoneAllowed = false;
        notificationSoundAllowed = false;
        alarmSoundAllowed = false;
        shareAllowed = true;
        shareVisible = true;
		lastRotation = -1;
    }

	/**
	 * Parent screens come from the activity_000_classes string array; isParentReachable checks
	 * reachability through parentChecker.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		String [] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
		return parentClasses;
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);		
	}

	/**
	 * Builds the controls and restores any saved track-info and menu state. It then does one of
	 * three things: starts the playlist through the manager, builds it in place, or, when the
	 * manager is already busy from an earlier instance, only mirrors the manager's state. Service
	 * binding waits for onStart.
	 */
	@Override
	@SuppressWarnings({"deprecation", "RedundantCast"})
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio275627_activity_title);
        ViewStub musicStub = findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
			// of taking one from the stub.
			musicStub.setInflatedId(-1);
            View inflated = musicStub.inflate();
            if (inflated == null) {
                musicStub.setVisibility(View.GONE);
            }
        }
		// Play and pause are cached in fields because updatePlayPauseVisibility toggles them on
		// each state broadcast; the other buttons only need their click listener.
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

		// The adapter is attached later, in refreshPlaylistView. setHasFixedSize tells
		// RecyclerView that adapter changes do not alter the view's own size.
		playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

		// True when track info was being shown or fetched before the restart
		boolean restoringTrackInfo = false;
		// Restores the dialog text, the bad-stream URL, the pending lookup item and the menu flags
		// written by onSaveInstanceState. The managed dialogs themselves come back through the
		// activity's own state restore.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Example: a lookup pending at rotation (GettingTrackInfo present) makes this true
			// even if dialog 2 was closed; otherwise it follows showingTrackInfo.
			restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = (int) savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Puts the last status back on the title view before the service reconnects and
				// sends fresh text.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        // With no load or expand running in the manager, this instance chooses how to get the
        // playlist. Otherwise it starts nothing and relies on the manager's broadcasts.
        pendingAutoPlay = false;
		if (!Audio275627_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio275627_track_types, R.array.Audio275627_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours, passed as MAX_AGE_MILLISECS. While track info is
				// showing or pending, the limit drops to 0.
				long maxAge = 86400000;
				if (showingTrackInfo || restoringTrackInfo) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
                // A non-expandable playlist is built here from the files, titles, descriptions and
                // types arrays, using the saved shuffle and repeat modes. There is no manager
                // round trip, and needRefreshAction keeps its restored value.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio275627/playlist_759813_710560_275627";

                expander = expander.withResources(this, R.array.Audio275627_track_files, R.array.Audio275627_track_titles, R.array.Audio275627_track_descriptions, R.array.Audio275627_track_types);
                expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
			}
		} else {
			// The flags are recomputed only on a fresh start; after a restart the saved values are
			// kept. The spinner restarts when the running work is an expand, and
			// startRefreshAnimation defers it if the menu is not built yet.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio275627_track_types, R.array.Audio275627_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio275627_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front, even when
		// nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView = findViewById(R.id.contentAdLayout);
		AdHelper.attach(this, adView);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
		// -1 asks applyColorTheme to take the active tint from the toolbar theme;
		// onToolbarSwatchReady calls it again with the swatch's title color.
		applyColorTheme(-1);
    }

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", empty album and year
     * "1999" give "Song (A, 1999)", and a remote item appends a space and its URI. With no title,
     * the URI or an empty string replaces the whole credit part. The result is always wrapped in
     * the listening_to string, including for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String credit1 = item.artist;
                String credit2 = item.album;
                String credit3 = item.year;

                boolean hasCredit1 = credit1 != null && credit1.length() > 0;
                boolean hasCredit2 = credit2 != null && credit2.length() > 0;
                boolean hasCredit3 = credit3 != null && credit3.length() > 0;
                // Credits are joined with ", " in artist, album, year order, skipping empty ones;
                // the nested branches decide which credit starts without a comma.
                if (hasCredit1 || hasCredit2 || hasCredit3) {
                    String creditText = " (";
                    if (hasCredit1) {
                        creditText += credit1;
                        if (hasCredit2) {
                            creditText += ", " + credit2;
                        }
                        if (hasCredit3) {
                            creditText += ", " + credit3;
                        }
                    } else {
                        if (hasCredit2) {
                            creditText += credit2;
                            if (hasCredit3) {
                                creditText += ", " + credit3;
                            }
                        } else {
                            if (hasCredit3) {
                                creditText += credit3;
                            }
                        }
                    }
                    creditText += ")";
                    text += creditText;
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        }
        String listeningText = getString(R.string.listening_to, text);
        return listeningText;
    }

	/**
	 * Takes the action code (1 ringtone, 2 notification, 3 alarm) and the row, after the
	 * write-settings check. Without WRITE_EXTERNAL_STORAGE it requests the permission, through an
	 * explanation dialog first when shouldShowRequestPermissionRationale is true. The action code
	 * is the request code, so onRequestPermissionsResult can map the answer back. With the
	 * permission granted, it starts the service for the matching RingtoneManager type at once and
	 * clears the pending values.
	 */
	private void setRingtoneWithPermission(int ringtonePermission, int selectedIndex) {
		pendingPermissionRequest = ringtonePermission;
		pendingTrackIndex = selectedIndex;
        boolean permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!permissionGranted) {
            boolean showExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showExplanation) {
                String fileSavePermissionRequest = getString(R.string.file_save_permission_request);
                showPermissionDialog(fileSavePermissionRequest, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The listener runs later, so it reads the code from
                                // pendingPermissionRequest, which still holds ringtonePermission
                                // unless another request replaced it.
                                ActivityCompat.requestPermissions(Audio275627.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            // Any other button, here the negative one, abandons the request.
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtonePermission);
            }
        } else {
            switch (ringtonePermission) {
                case 1:
                    startSetRingtoneService(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(selectedIndex, RingtoneManager.TYPE_ALARM);
                    break;
                // Any other code starts nothing but still clears the pending values below.
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }
	
	/**
	 * Asks the manager to load Audio275627_playlist.json. The answer arrives as PLAYLIST_LOADED,
	 * or as PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver turns into an expand.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev710560.app759813.Audio275627.PlaylistManager.action.LOAD", null, this, Audio275627_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", "Audio275627_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

    /**
     * Receives a finished lookup for item; info may be null or TrackInfo2.empty() when there is no
     * stream data. The task and pending item are cleared at once, so a state save after this no
     * longer records a lookup. The dialog swap is posted to handler, which was created with the
     * activity on the main thread, so the dialog calls run there.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String newLine = System.getProperty("line.separator");
                    // The check uses reference inequality with TrackInfo2.empty(); a null or empty
                    // result shows only the item's title and description.
                    if (info != null && info != TrackInfo2.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title "Radio One" and song title "Live Set" give
                            // "Radio One", two line separators, then "Live Set".
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // An online stream is shown as online.
                        String onLineText = info.online ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

                        // Online status, current and unique listeners, peak, maximum and bitrate,
                        // one per line, form the section onPrepareDialog shows under the shoutcast
                        // heading.
                        trackInfoShoutcast = onLineText + newLine + currentListeners + newLine + peakListeners + newLine + maxListeners + newLine + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // These three stay empty for every result handled here, so onPrepareDialog
                    // hides the artist, album and year sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 3 is removed first so a later showDialog(3) builds a fresh progress
                    // dialog. showDialog(2) then runs onPrepareDialog, which copies the fields
                    // above into the views.
                    showDialog(2);
                    isDifferentFromBadHtml(item.uri);
                }
            });
        }
    }

	/**
	 * Blanks the track info fields before a helper fills them for dialog 2.
	 */
	void clearTrackInfo() {
		trackInfoTitle = "";
		trackInfoAlbum = "";
		trackInfoArtist = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
	}

	/**
	 * New info always opens at the top of dialog 2.
	 */
	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Ends the finished lookup, so onSaveInstanceState no longer saves it as pending.
	 */
	void prepareTrackInfoDialog() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * Gate for every AudioServiceReceiver action and for the seek, previous and next handling. It
	 * is true only with a bound service and a local playlist that isSamePlaylist reports equal to
	 * the service's playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Shows pause only when isPlaying is true and this playlist is the one playing, and play
	 * otherwise, so playback of another playlist leaves this screen showing play.
	 */
	private void updatePlayPauseVisibility(boolean isPlaying) {
		final boolean playingThis = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThis) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThis) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * True for a non-null URL that differs from lastBadHtml. With lastBadHtml null, any non-null
	 * URL counts as different; a null URL never does.
	 */
	private boolean isDifferentFromBadHtml(String url) {
		String lastBad = lastBadHtml;
        return url != null && !url.equals(lastBad);
    }
	
	/**
	 * Each tick flips currentTimeView between visible and invisible. blinkOn starts false, so the
	 * first tick hides the time. Paused playback starts the blinking, and the state handlers that
	 * stop it also make the time visible again.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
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
	
	private boolean blinkOn;
	/**
	 * Created during construction, so it posts to the main thread's looper; showTrackInfo and the
	 * dialog 3 fallbacks use it.
	 */
	private final Handler handler = new Handler();

	/**
	 * A track of this playlist downloaded, or already cached, with autoplay is played; the
	 * service plays the downloaded copy.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Both DOWNLOADED and ALREADY_IN_CACHE are handled alike, since only the extras are read.
		 * A URI missing from this playlist gives index -1, which starts nothing.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			int selectedIndex = playlist != null ? playlist.indexOf(intent.getStringExtra("com.mivorio.dev710560.app759813.extra.FROM_URI")) : -1;
			if (intent.getBooleanExtra("com.mivorio.dev710560.app759813.extra.AUTOPLAY", false) && selectedIndex >= 0) {
				playTrackAt(selectedIndex);
			}
		}
	}
	
	/**
	 * Applies player broadcasts to the controls only while this playlist is the service's
	 * playlist, so playback started from another playlist leaves these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean thisPlaylistIsPlaying = isPlayingThisPlaylist();
			if (thisPlaylistIsPlaying) {
				if ("com.mivorio.dev710560.app759813.broadcast.STATE_CHANGED".equals(action)) {
					String player_state = intent.getStringExtra("com.mivorio.dev710560.app759813.extra.STATE");
					intent.getIntExtra("com.mivorio.dev710560.app759813.extra.PLAYER_TYPE", 0);
					// valueOf needs the STATE extra to be an exact PlaybackState name; a missing
					// or unknown name throws.
					switch (AudioService.PlaybackState.valueOf(player_state)) {
					// A new track is starting: show pause, reset the bar and the time to 0:00, and
					// stop any blinking left over from a paused track.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
                        setCurrentTimeText("0:00");
						break;
					// The seek bar is looked up again because onStop sets it to null. The title is
					// blanked unless it already shows no_track, so that message survives a stop.
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
                        setCurrentTimeText("0:00");
						updatePlayPauseVisibility(false);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
						}
						break;
					// updateSeekBar reloads the duration and position and restarts the
					// once-a-second progressUpdater.
					case Playing:
						updateSeekBar();
						updatePlayPauseVisibility(true);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Pausing leaves the time blinking until the next state change or onStop.
					case Paused:
						updatePlayPauseVisibility(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					default:
						break;
					}
                    // Rows are rebound after each state change so the list reflects the current
                    // track's state.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				} else if ("com.mivorio.dev710560.app759813.broadcast.POSITION_CHANGED".equals(action)) {
					// Position updates are dropped while seekBar is null, between onStop and the
					// next updateSeekBar.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev710560.app759813.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev710560.app759813.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String trackTitle = intent.getStringExtra("com.mivorio.dev710560.app759813.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. Non-empty text that arrives while the player is
					// stopped is blanked unless no_track is showing, matching the Stopped handler.
					if (trackTitle == null || trackTitle.length() == 0) {
						trackTitle = getString(R.string.no_track);
					} else {
						final AudioService as = audioService;
						if (as != null) {
							AudioService.PlaybackState playState = as.getPlaybackState();
							if (playState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
								trackTitle = "";
							}
						}
					}
					setTrackTitle(trackTitle);
				} else if ("com.mivorio.dev710560.app759813.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev710560.app759813.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev710560.app759813.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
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

	/**
	 * Receives the manager's answers. LOADED and EXPANDED both swap in the manager's current
	 * playlist, NOT_LOADED falls back to expanding, and ERROR matters only for a failed expand.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app759813.Audio275627.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced. By operator precedence the test reads
				// audioService == null || (service playlist != null && not the same as the old
				// local playlist). So the service gets the new playlist only when it is bound and
				// either has no playlist or already holds this one.
				boolean updateServicePlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateServicePlaylist = false;
				}
				// The saved shuffle and repeat choices override whatever modes the loaded playlist
				// carries.
				Playlist.RepeatMode previousRepeat = loadRepeatMode();
				Playlist.ShuffleMode previousShuffle = loadShuffleMode();
				Playlist savedPlaylist = Audio275627_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = previousRepeat;
					playlist.shuffleMode = previousShuffle;
					// Syncing first lets the service keep its current track; the view, icons and
					// save request then work on the same object.
					syncPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					savePlaylist();
					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// After a load, the seek bar and the blinking are brought in line with a
					// service paused on this playlist.
					updateSeekBar();
					if (audioService != null) {
						boolean playingThisPlaylist = isPlayingThisPlaylist();
						
						if (playingThisPlaylist) {
							AudioService.PlaybackState playbackState = audioService.getPlaybackState();
							if (playbackState == AudioService.PlaybackState.Paused) {
								if (blinkController != null) {
									blinkController.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev710560.app759813.Audio275627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file was used, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev710560.app759813.Audio275627.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as PLAYLIST_LOADED but without a save request, since expandPlaylist
				// already sends SAVE_AFTER_EXPANDING. The spinner stops whether or not a playlist
				// arrived.
				boolean updateServicePlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateServicePlaylist = false;
				}
				Playlist.RepeatMode previousRepeat = loadRepeatMode();
				Playlist.ShuffleMode previousShuffle = loadShuffleMode();
				Playlist savedPlaylist = Audio275627_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = previousRepeat;
					playlist.shuffleMode = previousShuffle;
					syncPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev710560.app759813.Audio275627.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app759813.Audio275627.PlaylistManager.broadcast.ERROR".equals(action)) {
				// STATUS must be an exact PlaylistStatus name; only ERROR_EXPANDING has an effect,
				// which is to stop the spinner.
				String statusString = intent.getStringExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
		
		/**
		 * Hands the new playlist to the player while keeping its place. If the service holds a
		 * different playlist entirely, it returns and leaves the service untouched. For the same
		 * playlist, the old current index is kept if it still points at the service's current
		 * item; otherwise the item, then its URI, is searched in the new list. Example: old index
		 * -1 and current URI "b.mp3" found at position 2 of the new list set its current index to
		 * 2.
		 */
		private void syncPlaylist(Playlist playlist) {
			if (audioService != null) {
				if (playlist != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
					if (oldPlaylist != null) {
                        Playlist.prepare();
						if (!oldPlaylist.matches(Audio275627.this.playlist)) {
							if (!oldPlaylist.isSamePlaylist(playlist)) {
								return;
							}
							int oldTrackIndex = oldPlaylist.getCurrentIndex();
							if (oldTrackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldTrackIndex), audioService.getCurrentItem())) {
								AudioItem aItem = audioService.getCurrentItem();
								if (aItem != null) {
									oldTrackIndex = playlist.indexOf(aItem);
									if (oldTrackIndex == -1) {
										oldTrackIndex = playlist.indexOf(aItem.uri);
									}
								} else {
									oldTrackIndex = -1;
								}
							}
							if (playlist.isValidIndex(oldTrackIndex)) {
								playlist.setCurrentIndex(oldTrackIndex);
							}
						}
						// The new playlist records the service's playback state before it replaces
						// the service's playlist.
						AudioService.PlaybackState playState = audioService.getPlaybackState();
						playlist.playerState = playState;
					}
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
				}
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Share is pinned to the toolbar when visible. The refresh item is kept and remembered only
	 * when needRefreshAction is set, and a spinner requested earlier is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareVisible) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries from the stored modes each time the menu opens, so changes made
	 * with the toolbar buttons show in the menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = loadRepeatMode();
				int checkedId;
				switch (mode) {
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
	 * Runs on every showDialog. For dialog 2 it copies the track-info fields into the views and
	 * hides each empty section; for dialog 3 it starts the lookup for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// The views exist only after onCreateDialog(2), and nothing is filled while
			// showingTrackInfo is false.
			if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						titleTextView.setText(getString(R.string.track_has_no_title));
					} else {
						titleTextView.setText(trackInfoTitle);
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, shoutcast and description each follow one rule: an empty
				// value hides the heading, divider and text; otherwise the text is set and all
				// three are shown.
				if (TextUtils.isEmpty(trackInfoArtist)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				} else {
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
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (TextUtils.isEmpty(trackInfoAlbum)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				} else {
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
				}

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (TextUtils.isEmpty(trackInfoYear)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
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
                }

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (TextUtils.isEmpty(trackInfoShoutcast)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				} else {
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
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (TextUtils.isEmpty(trackInfoDescription)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}					
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new text is laid out; it only
						// happens when a description exists.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
			break;
		// Dialog 3 is shown while the info is fetched. A cancelled fetch reports nothing.
		case 3:
			// Live streams use a CacheTask unless their URI equals lastBadHtml, in which case
			// empty info is shown at once. Other items read file details from an asset descriptor
			// or from their URI.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isDifferentFromBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						CacheTask task = new CacheTask(new Audio275627_StreamInfoListener(this, item));
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
                        showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					Audio275627_TrackInfoListener fileInfoListener = new Audio275627_TrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(fileInfoListener);
						trackInfoTask = task;
						try {
							String fileName = item.uri;
							String folder = playlist.folder;
							// Example: folder "tracks" and URI "a.mp3" open "tracks/a.mp3"; an
							// empty or null folder uses the URI alone.
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fileName)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio275627_TrackInfoFallback(this, item));
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(fileInfoListener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item, for example after a restart, the progress dialog is
				// removed and the failure toast is shown.
				if (handler != null) {
					handler.post(new Audio275627_TrackInfoErrorToast(this));
				}
			}
			break;					
		default:
			break;
		}
	}

	/**
	 * Managed dialogs are built once per id and reused by showDialog until removeDialog. Dialog 2
	 * keeps its inflated layout in trackInfoView for onPrepareDialog and the scroll save, and both
	 * of its exits clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
			break;

		case 3:
			ProgressDialog progDialog = new ProgressDialog(this);
			dialog = progDialog;
			progDialog.setMessage(getString(R.string.getting_track_info));
			progDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running task and removes the dialog, so
			// the next request builds a new one. With no task running, the cancel changes nothing
			// here.
			progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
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
	
    /**
     * Reads the stored REPEAT_MODE name, default OFF, from the shared AudioActivity preferences;
     * an unknown stored name makes valueOf throw. The playlist, service and OFF fallbacks apply
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app759813.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            String modeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
        return mode;
    }

	/**
	 * Same scheme for PLAYLIST_MODE, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app759813.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			String modeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * Applies the mode to this playlist and to the service's playlist, then updates the icon, the
	 * stored preference and an optional toast. The service copy is shuffled only when hasSameOrder
	 * reports an order different from this playlist's, or when there is no local playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist aPlaylist = null;
		if (audioService != null) {
			aPlaylist = audioService.getPlaylist();
		}
		if (aPlaylist != null) {
			aPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean repeatUnshuffled = false;
				if (playlist != null) {
					repeatUnshuffled = !aPlaylist.hasSameOrder(playlist);
				} else {
					repeatUnshuffled = true;
				}
				if (repeatUnshuffled) {
					aPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev710560.app759813.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes the change before returning, so the next loadShuffleMode reads the
				// new value.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Shuffle on keeps the current drawable and tints it with the active color; off, or any other
	 * value, resets the drawable and uses the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

    /**
     * The repeat mode goes to the service, the local playlist, the icon and the stored preference
     * in that order, followed by an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev710560.app759813.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The toast is created once with empty text; after that only its text is changed before each
	 * show.
	 */
	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS share the plain drawable
	 * and differ only by tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Items left unhandled go to the superclass. These include both shuffle entries, and the
	 * repeat entries when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Share text comes from the service when it has a track: its now-playing text unless that
		// equals no_track, plus the URI for a remote item. Otherwise it comes from the playlist's
		// current item, and if still empty, from SourceLabels for lastThemeRes.
		case R.id.share:
				String nowPlayingText = "";
				final AudioService as = audioService;
				if (as != null && as.hasTrack()) {
					String trackTitle = as.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem aItem = as.getCurrentItem();
					if (aItem != null && aItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += aItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem aItem = playlist.getCurrentItem();
						nowPlayingText = buildNowPlayingText(aItem);
					}
				}
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to, SourceLabels.getLabel(this, lastThemeRes));
			}

			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(emailIntent);
			handled = true;
			break;

		// The scroll position is saved before the playlist is rebuilt from resources.
		case R.id.refresh:
			savePlaylistPosition();
			expandPlaylist();
			getEventKey();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

		case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
            break;

        case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

        case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

        case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		default:
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * Rebuilds the playlist in the manager from the resource arrays. A fresh playlist with only
	 * the path and the saved modes is published through setCurrentPlaylist. Then EXPAND is sent
	 * with the four array ids, the file name and a save-after flag. PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status ends the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app759813.Audio275627.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio275627_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio275627/playlist_759813_710560_275627";

        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = this.getClass().getName();
        Playlist immutablePlaylist = expander.build();
        Audio275627_PlaylistManager.setCurrentPlaylist(immutablePlaylist);
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILES_RES_ID", R.array.Audio275627_track_files);
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio275627_track_titles);
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio275627_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio275627_track_types);
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", "Audio275627_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
		startRefreshAnimation();
	}
	
	/**
	 * Expands the refresh item's action view as a progress indicator and clears the parked
	 * request.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			// The menu is not ready yet; start once it is created
			startProgressWhenReady = true;
		}
	}
	
    /**
     * The pending flag is cleared even without a menu item, so a later onCreateOptionsMenu does
     * not restart the spinner.
     */
    private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
        startProgressWhenReady = false;
    }

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Background pass that checks each playlist entry in the cache against the files on disk and
	 * the player's state. It returns whether anything changed, so onPostExecute can rebind rows.
	 * The activity field must be set before execute, as cacheConnection does, and the loops stop
	 * early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio275627 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean viewsNeedInvalidation = false;
			final AudioCacheService syncCache = activity.cacheService;
			if (activity.playlist != null && syncCache != null) {
				// When CachePreferences.isEnabled() is false, the file check is skipped and
				// fileExists stays false, so each entry marked downloaded is reset to not
				// downloaded.
				boolean allowDelete = CachePreferences.isEnabled();
				boolean autoSync = CachePreferences.isAutoDownloadEnabled();
				final AudioService as = activity.audioService;
				if (as != null) {
					boolean thisPlaylistIsPlaying = activity.playlist.isSamePlaylist(as.getPlaylist());
					// When another playlist is playing, the comparison item is AudioItem.empty(),
					// and the current-track branch below is skipped because thisPlaylistIsPlaying
					// is false.
					AudioItem currentItem = thisPlaylistIsPlaying ? as.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uriString = item.uri;
							boolean equalsCurrent = item.isSameTrack(currentItem);
							// First, fix the cache entry if it needs updating
							if (syncCache.contains(uriString)) {
								CacheItem cacheItem = syncCache.getItem(uriString);
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (allowDelete && uriString != null && uriString.length() > 0) {
										String cacheFileName = syncCache.getText(uriString);
										File file = new File(cacheFileName);
										fileExists = file.exists();
									}
									if (!fileExists) {
										syncCache.putBoolean(uriString, false);
										viewsNeedInvalidation = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// A queued entry starts downloading only when auto-download is on,
								// and only for a downloadable, non-live item. An entry still
								// marked playing or streaming that is no longer the current track
								// is set to STOPPED.
								if (autoSync && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										syncCache.download(item.uri, false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!thisPlaylistIsPlaying || !equalsCurrent) {
										syncCache.putTyped(uriString, CacheItem.CacheState.STOPPED);
										viewsNeedInvalidation = true;
									}
								}
							}
							// The current track's entry is then set from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and unchanged otherwise.
							if (thisPlaylistIsPlaying && equalsCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										syncCache.putTyped(uriString, CacheItem.CacheState.STREAMING);
										viewsNeedInvalidation = true;
									} else {
										syncCache.putTyped(uriString, CacheItem.CacheState.PLAYING);
										viewsNeedInvalidation = true;
									}
								} else if (activity.audioService.isPaused()) {
									syncCache.putTyped(uriString, CacheItem.CacheState.PAUSED);
									viewsNeedInvalidation = true;
								}
							}
						}
					}
				} else {
					// With no player bound, only the downloaded-file check runs.
					final int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uriString = item.uri;
							if (syncCache.contains(uriString)) {
								CacheItem cacheItem = syncCache.getItem(uriString);
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (allowDelete && uriString != null && uriString.length() > 0) {
										String cacheFileName = syncCache.getText(uriString);
										File file = new File(cacheFileName);
										fileExists = file.exists();
									}
									if (!fileExists) {
										syncCache.putBoolean(uriString, false);
										viewsNeedInvalidation = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cache = activity.cacheService;
				}
			}
			return new Boolean(viewsNeedInvalidation);
		}

		/**
		 * Runs on the main thread; a cancelled task leaves the rows as they are.
		 */
		@Override
		protected final void onPostExecute(Object invalidate) {
			Boolean b = (Boolean) invalidate;
			if (!isCancelled()) {
				if (b && activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Binds the player, guarded by both bind flags, and the cache service, whose flag holds
	 * bindService's return value. Each receiver is registered only when its field is null, and
	 * onStop sets them to null so the next onStart registers again. The final updateSeekBar keeps
	 * the bar disabled until the service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent playerIntent = new Intent("com.mivorio.dev710560.app759813.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.mivorio.dev710560.app759813.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound with the player; its connection selects this activity's
		// cache file.
		if (!cacheServiceBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev710560.app759813.AudioCache.action.START", null, this, AudioCacheService.class);
			cacheServiceBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759813.Audio275627.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev710560.app759813.Audio275627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev710560.app759813.Audio275627.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev710560.app759813.Audio275627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev710560.app759813.Audio275627.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}			
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app759813.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev710560.app759813.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(audioCacheServiceReceiver, filter);
		}
		updateSeekBar();
	}

	/**
	 * The scroll offset is read from the live view only while dialog 2 is showing. Otherwise no
	 * offset is saved, and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
	 * The list position is stored on every pause so refreshPlaylistView can scroll back after a
	 * restart.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		retainingConfig = false;
	}

	/**
	 * Reverses onStart. It saves an expandable playlist unless the manager is busy saving or
	 * expanding, cancels the cache pass, stops blinking, unbinds both services, unregisters the
	 * four receivers and drops cached views. With seekBar null, a still-posted progressUpdater
	 * returns without posting again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio275627_PlaylistManager.isSavingOrExpanding(this)) {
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
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheService = null;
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
		stopRefreshAnimation();
	}

	/**
	 * Cancels any running lookup and drops the pending item and the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

    /**
     * When returning to an expandable playlist, the manager's status decides the refresh: EXPANDED
     * rebuilds again, SAVED reloads the file with a 24-hour max age, and other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio275627_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
    }
	
	/**
	 * Stores, in this activity's private preferences, the first fully visible row (-1 when no row
	 * is fully visible becomes 0), plus the playlist's player state and current track.
	 */
	@SuppressWarnings("deprecation")
	private void savePlaylistPosition() {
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
	 * retainingConfig stays true from here until the next onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Before API 23 (M), writing system settings needs no runtime grant, so this reports true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. On
     * return, the pending action moves on to the storage permission step if writing is now
     * allowed; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Publishes the current playlist to the manager and asks it to write
     * Audio275627_playlist.json.
     */
    private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app759813.Audio275627.PlaylistManager.action.SAVE", null, this, Audio275627_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", "Audio275627_playlist.json");
		Audio275627_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument.
	 */
	private void showPermissionDialog(String text, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

    /**
     * Request codes 1, 2 and 3 come from setRingtoneWithPermission and pick the RingtoneManager
     * type. An empty grant array, as after an interrupted prompt, counts as denied. The pending
     * values are cleared for every code, including codes passed to the superclass.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * After the user confirms, opens the system write-settings page for this package; the result
     * returns through onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int ringtonePermission, final int selectedIndex) {
        pendingPermissionRequest = ringtonePermission;
        pendingTrackIndex = selectedIndex;
        String settingsChangePermissionRequest = getString(R.string.write_settings_permission_request);
        showPermissionDialog(settingsChangePermissionRequest, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app759813"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row with an item, a non-live
     * item, and telephony for the ringtone type only. It shows a toast at the first failure.
     * Example: an alarm sound on a device without telephony still proceeds. The service receives
     * the item, the playlist folder and the type.
     */
    private void startSetRingtoneService(int selectedIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(selectedIndex)) {
                    audioItem = playlist.getItem(selectedIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev710560.app759813.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev710560.app759813.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev710560.app759813.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have a name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	/**
	 * Looks the bar up on every call, since onStop clears it. The bar stays disabled unless this
	 * playlist is playing. With a track, the duration becomes the max and the position and total
	 * are shown, with -1 shown as 0:00; while playing, progressUpdater is posted after 1000 ms.
	 * The title is refreshed only when trackTitleView was cleared.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String timeString = TimeFormatter.format(position);
						setCurrentTimeText(timeString);
                    } else {
						seekBar.setProgress(0);
						String timeString = "0:00";
						setCurrentTimeText(timeString);
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						String timeString = TimeFormatter.format(duration);
						setTotalTimeText(timeString);
					} else {
						String timeString = "0:00";
						setTotalTimeText(timeString);
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on each call. Only user-made changes seek or update the
				// time, so progress set by the updater does not feed back into seekTo.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							String timeString = TimeFormatter.format(progress);
							setCurrentTimeText(timeString);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				
				updatePlayPauseVisibility(audioService.isPlaying());
			}
		}
	}

	/**
	 * Play hands this playlist to the service with its current index. Previous and next go to the
	 * service only when it is playing this playlist; otherwise they move the local current index
	 * and rebind rows. The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View button) {
		if (button != null) {
			final int id = button.getId();
			if (id == R.id.play) {
				if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.startIndex = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist, index 0 is sent.
					startIntent.putExtra("com.mivorio.dev710560.app759813.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.mivorio.dev710560.app759813.extra.PLAYER_TYPE", 0);
					startService(startIntent);
					getEventKey();
					getActivityTitleForAnalytics();
                }
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent stopIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
			} else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent stopIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
			} else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
		}
	}

    /**
     * statusText is stored even when the view cannot be found, so the saved state still carries
     * the title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Reposts itself every 1000 ms while the service reports playing, and stops once playback
     * stops or seekBar is cleared.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String timeString = TimeFormatter.format(position);
						setCurrentTimeText(timeString);
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Attaches the adapter the first time and afterwards swaps its playlist, then scrolls to the
	 * stored row. It also handles a pending autoplay: track 0 starts when the service is stopped,
	 * or paused on another playlist. Without a bound service the flag stays set for
	 * onServiceConnected.
	 */
	private void refreshPlaylistView() {
        if (playlistView != null) {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio275627);
                playlistView.setAdapter(adapter);
            } else {
                adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingAutoPlay && playlist != null) {
                final AudioService as = audioService;
                if (as != null) {
                    Playlist aPlaylist = as.getPlaylist();
                    boolean autoPlay = as.isStopped() || (as.isPaused() && !playlist.isSamePlaylist(aPlaylist));
                    if (autoPlay) {
                        playTrackAt(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the row current, fetches the item from the adapter and asks the service to play it by
     * index. Clearing trackTitleView makes the next updateSeekBar show the new title. If the
     * player is not bound yet, the play intent is also used to bind. A row with no adapter item
     * starts nothing.
     */
    private void playTrackAt(int selectedIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(selectedIndex);
        }
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(selectedIndex);
        }
		if (selectedItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent startPlaybackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startPlaybackIntent.putExtra("com.mivorio.dev710560.app759813.extra.TRACK_INDEX", selectedIndex);
				startService(startPlaybackIntent);
                trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(startPlaybackIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

    /**
     * Negative indices from the adapter are ignored.
     */
    @Override
    public final void onTrackSelected(int hitIndex) {
        if (hitIndex >= 0) {
            playTrackAt(hitIndex);
            getEventKey();
			getActivityTitleForAnalytics();
		}
    }

	/**
	 * Returns "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Each entry's group id names the action and its item id carries the track index, which
	 * onContextItemSelected reads back. Track info needs an item; the ringtone entry also needs
	 * telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }			
            if (shareAllowed) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

	/**
	 * Dispatches on the group id. Groups 1 to 3 pass the write-settings check before the storage
	 * permission; 4 shares the row's text; 6 opens dialog 3. 11 and 12 download with and without
	 * autoplay, and 13 cancels a download. 14 and 15 play; 16 and 17 pause or stop only the
	 * current row of the playing playlist; 18 rewinds; 19 deletes the cached file. Unknown groups
	 * return the superclass result directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled = false;
		// The menu item id is the track index set in onCreateItemContextMenu, and -1 goes to the
		// superclass.
		int selectedIndex = menuItem.getItemId();
		if (selectedIndex != -1) {
			switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, selectedIndex);
                        } else {
                            requestWriteSettingsPermission(1, selectedIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, selectedIndex);
                        } else {
                            requestWriteSettingsPermission(2, selectedIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, selectedIndex);
                        } else {
                            requestWriteSettingsPermission(3, selectedIndex);
                        }
                    }
                    break;

                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(selectedIndex);
                            if (selectedItem != null) {
                                String text = buildNowPlayingText(selectedItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, SourceLabels.getLabel(this, lastThemeRes));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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

                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selectedIndex);
                        if (item != null) {
                            item.type.isLiveStream();
                            pendingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                // Without a bound cache, the download is sent as an intent with AUTOPLAY true. A
                // DOWNLOADED or ALREADY_IN_CACHE broadcast with AUTOPLAY true and a URI from this
                // playlist then makes AudioCacheServiceReceiver play the track.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selectedIndex);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app759813.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev710560.app759813.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventKey();
							getActivityTitleForAnalytics();
						}
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selectedIndex);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app759813.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev710560.app759813.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(selectedIndex);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case 14:
                    playTrackAt(selectedIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
					break;

                case 15:
                    playTrackAt(selectedIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
					break;

                case 16:
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = isPlayingThisPlaylist() && playlist.isCurrentIndex(selectedIndex);
                        if (playingThisPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = isPlayingThisPlaylist() && playlist.isCurrentIndex(selectedIndex);
                        if (playingThisPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                // For the current row of the playing playlist, the player seeks to 0 and, with a
                // bound cache, 0 is stored for the track URL. For other rows only the stored 0 is
                // written. Rows rebind only when something changed.
                case 18:
                    if (audioService != null) {
                        boolean clearCache = false;
                        if (playlist != null) {
                            if (isPlayingThisPlaylist() && playlist.isCurrentIndex(selectedIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.putInt(playlist.getUrl(selectedIndex), 0);
                                }
                                clearCache = true;
                            } else {
                                if (cacheService != null) {
                                    cacheService.putInt(playlist.getUrl(selectedIndex), 0);
                                    clearCache = true;
                                }
                            }
                            if (clearCache) {
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
					break;

                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selectedIndex);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app759813.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
					return super.onContextItemSelected(menuItem);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio275627_activity_title);
    }

    /**
     * -1 as the background color means no swatch color. Otherwise the control strip takes the
     * toolbar color, and the title color becomes the active tint.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicLayout = findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(titleTextColor);
    }

    /**
     * The parameter shadows the field, hence this.activeColor. -1 takes the primary text color of
     * the toolbar theme. The inactive tint is that theme's secondary text color, or the active
     * tint when there is no theme. Transport icons, title and times use the active tint; shuffle
     * and repeat use the inactive one until their update methods mark an on mode.
     */
    private void applyColorTheme(int activeColor) {
        if (activeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.activeColor = activeColor;
        }
        inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
        }
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeColor);
        }

        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleMode = findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null) {
            shuffleMode.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatMode = findViewById(R.id.indicator_repeat);
        if (repeatMode != null) {
            repeatMode.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeColor);
        }
    }

	/**
	 * On connect, the seek bar and blinking are synced. The service's playlist is adopted when it
	 * is the same one, so the activity and the service share one object. A service with no
	 * playlist, or an empty one, receives this screen's playlist. A pending autoplay and the mode
	 * icons follow.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			AudioService.PlaybackState playbackState = audioService.getPlaybackState();
			if (playbackState == AudioService.PlaybackState.Paused && isPlayingThisPlaylist()) {
				if (blinkController != null) {
					blinkController.start();
				}
			}
			if (playlist != null && audioService != null) {
                Playlist aPlaylist = audioService.getPlaylist();
                if (aPlaylist != null && aPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(aPlaylist)) {
                        playlist = aPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(aPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
				if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
            }
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * The cache switches to this screen's file before the sync pass starts, so the pass checks
	 * this playlist's entries.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheServiceBound = true;
			cacheService.switchCache("Audio275627_cache.dat");
			// The cache entries are checked against the playlist once the service is connected.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio275627.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};
}
