/*
 * Runs an audio player screen: a track list in a RecyclerView, play, pause, previous and next
 * buttons, a seek bar, and shuffle and repeat toggles, all driving a bound AudioService. The
 * playlist is either built at once from four resource arrays or, when expandable, loaded or
 * expanded by Audio275631_PlaylistManager, which answers through broadcasts that
 * PlaylistManagerReceiver turns into a new playlist handed to the service. onStart binds the audio
 * and cache services and registers four receivers; onStop saves the playlist, unbinds and
 * unregisters, so each service call first checks for null. Shuffle and repeat modes live in shared
 * preferences and are pushed to the activity's and the service's playlists. A per-track context
 * menu opens a track info dialog, sets a track as a system sound after permission steps, shares
 * it, and drives cache downloads.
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

public class Audio275631 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.TrackSelectListener,
		PlaylistAdapter.ItemClickListener {
	/**
	 * Dialog ids for the legacy showDialog, onCreateDialog and onPrepareDialog path; the progress
	 * dialog is shown first and its preparation starts the info load that later opens
	 * DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * The three sound request codes serve both as permission request codes and, in
	 * setSoundWithStoragePermission, as the selector of the RingtoneManager type;
	 * SET_SOUND_TYPE_REQUEST is the activity result code for the write-settings screen.
	 */
	private static final int SET_RINGTONE_REQUEST = 1;
	private static final int SET_NOTIFICATION_REQUEST = 2;
	private static final int SET_ALARM_REQUEST = 3;
	private static final int SET_SOUND_TYPE_REQUEST = 50;
	/**
	 * Preferences file holding PLAYLIST_MODE and REPEAT_MODE; the list scroll position and player
	 * state go to getPreferences instead, a separate file.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev710560.app759813.AudioActivity";
	/**
	 * File name given to the playlist manager on every load, save and expand request, so all three
	 * act on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio275631_playlist.json";
	/**
	 * Path set on each PlaylistExpander this activity builds, both for the resource-built playlist
	 * and for the expand skeleton.
	 */
	private static final String PLAYLIST_KEY = "Audio275631/playlist_759813_710560_275631";
	/**
	 * Cache file the cache service is switched to each time it connects, before the sync task
	 * reads any entries.
	 */
	private static final String CACHE_FILENAME = "Audio275631_cache.dat";

	/**
	 * Texts shown in the track info dialog; fillTrackInfo writes them, onSaveInstanceState and
	 * onCreate carry them across recreation, and onPrepareDialog hides any section whose text is
	 * null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	/**
	 * Scroll offset of the info dialog's scroll view; captured when state is saved, reset to 0 for
	 * freshly loaded info, and applied by a post so it runs after layout.
	 */
	int trackInfoScrollY;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set by the context menu before the progress dialog is
	 * shown and saved as a parcelable, so a recreated activity fetches it again when the dialog is
	 * re-prepared.
	 */
	AudioItem pendingTrackInfoItem;
	// Task that loads the track info shown in the track info dialog.
	TrackInfoTask trackInfoTask;
	/**
	 * URI for which no new stream info request is made; isNewBadHtml compares against it, and it
	 * is saved and restored under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog is up; its OK button and cancel clear it, and onCreate uses it to
	 * accept a saved playlist of any age.
	 */
	boolean showingTrackInfo;
	protected RecyclerView recyclerView;
	private View trackInfoDialogView;
	/**
	 * Null until the audio service connects and set back to null in onDestroy; disconnecting only
	 * clears serviceBound, not this reference.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * May be swapped for the service's own playlist object when both hold the same playlist, so
	 * the list shows the service's order and current index.
	 */
	private Playlist playlist;
	private CacheStore loader;
	/**
	 * At most one sync task exists; it is created on cache service connect when null and cancelled
	 * and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private SeekBar seekBar;
	/**
	 * Set from the bindService return value, so it is already true before the connection callback
	 * arrives, and onStop unbinds on it.
	 */
	private boolean cacheBound;
	/**
	 * Chooses between a playlist managed by the playlist manager service and one built directly
	 * from resources; saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether the refresh menu item is kept; saved across recreation along with
	 * startProgressWhenReady.
	 */
	private boolean needRefresh;
	/* Play the first track once the playlist is available. */
	private boolean pendingRefresh;
	private int lastRotation = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Remembers a refresh animation requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Null until the options menu is built, and also when the refresh item was removed because no
	 * refresh is needed.
	 */
	private MenuItem refreshItem;
	protected LinearLayoutManager layoutManager;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Id handed to SourceLabels.getLabel when a share text would otherwise be empty.
	 */
	int fallbackSourceId = -1;
	/**
	 * Hold the pending sound request code and the playlist index of the chosen track across
	 * permission dialogs and the settings screen; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast is reused so quick mode toggles replace the shown text instead of queuing toasts.
	 */
	private Toast toast = null;
	/**
	 * Last text given to setTrackTitle; saved and restored so the title survives recreation.
	 */
	private String statusText;
	/**
	 * Both tints start as translucent white and are replaced by applyColorTheme in onCreate and
	 * again when the toolbar swatch is ready.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * bindRequested marks a bindService call that may not have connected yet, so onStop unbinds in
	 * that case too and onStart does not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Each flag both adds its context menu entry and guards the matching action when it is
	 * selected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Toggled by the blinker on each tick to alternate the current time between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;
	private static boolean isFirstLaunch = true;
	/**
	 * Created with the activity on the main thread, so runnables posted to it from background work
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();

	/**
	 * On connect, takes the service from the binder, refreshes the seek bar, starts blinking if
	 * the service is paused on this playlist, then reconciles playlists: the activity adopts the
	 * service's playlist when it is the same one, or hands its own over when the service has none.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is cast to ServiceBinder; the service object comes from its
			// serviceReference.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();

			// If service is paused, we have to animate the text.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused
					&& isPlayingCurrentPlaylist()) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Playlist may not have been loaded yet.
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the playlists differ the service keeps its own, so it can go on playing
					// another activity's list while this one shows its own tracks.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Adopting the service's instance makes later index and order changes act
						// on the same object the service plays from.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Service doesn't have a playlist. Give it ours.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A pending first-track play waits here when the playlist was loaded before the
				// service connected; it is cleared once started.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}

			// Icons are drawn from the saved preferences, not from the service's modes.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}

	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The cache service is also reached through the ServiceBinder's serviceReference.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// Switching first makes the sync task read and write this activity's cache entries.
			cacheService.switchCache(CACHE_FILENAME);
			// Brings the cache states of the items up to date now that the service is here.
			if (cacheSyncTask == null) {
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio275631.this;
				cacheSyncTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			loader = null;
		}

	};

	/**
	 * Blinks the current time while playback is paused; started on a Paused state and stopped on
	 * Playing, Stopped, Preparing and in onStop.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// blinkOn starts false, so the first tick hides the time and the next one shows
				// it.
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}

		}
	});

	/**
	 * Updates the seek bar and time label once a second; it reposts itself only while the service
	 * reports playing, so the loop ends on pause or stop and updateSeekBar restarts it.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int seek = audioService.getPosition();
					// A position of -1 shows "0:00" as the time label.
					if (seek != -1) {
						seekBar.setProgress(seek);
						setCurrentTime(TimeFormatter.format(seek));
					} else {
						seekBar.setProgress(seek);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for an item: the title, then album, artist and year in parentheses
	 * joined by commas, then the URI for remote items, all wrapped by the listening_to string. For
	 * example title "Song", no album, artist "Band", year "1999", local file gives "Song (Band,
	 * 1999)" before wrapping.
	 */
	private String describeTrack(final AudioItem item) {
		String description = "";
		if (item != null) {
			description = item.title;
			// Without a title, describe the track by its URI.
			if (description != null && description.length() > 0) {
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					// Append in parens.
					description += " (";
					if (hasAlbum) {
						description += album;
						if (hasArtist) {
							description += ", " + artist;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasArtist) {
						description += artist;
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasYear) {
						description += year;
					}
					description += ")";
				}
				if (item.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			} else {
				final String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					description = item.uri;
				} else {
					description = "";
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SET_SOUND_TYPE_REQUEST:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					setSoundWithStoragePermission(pendingRequestCode,
							pendingRingtoneType);
				}
			} else {
				// Permission denied.
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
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
	public void onClick(final View v) {
		if (v == null) {
			return;
		}
		final int id = v.getId();
		if (id == R.id.play) {
			// Play hands the activity's playlist to the service and starts its play action at the
			// playlist's current index, or 0 without a playlist, with player type 0.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				final Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra(
						"com.mivorio.dev710560.app759813.extra.TRACK_INDEX",
						(playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra(
						"com.mivorio.dev710560.app759813.extra.PLAYER_TYPE",
						0);
				startService(intent);

				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service holds this playlist, previous and next go to the service; otherwise
			// only the local current index moves and the list is redrawn, with no playback.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null,
						this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null,
						this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggle shuffle mode.
			if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
			// new mode.
			final Playlist.RepeatMode mode = getSavedRepeatMode();
			switch (mode) {
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int which = item.getItemId();
		boolean doneHere;
		if (which != -1) {
			switch (item.getGroupId()) {
			case 1:
				// Set as ringtone.
				if (ringtoneAllowed) {
					// With write-settings access the flow goes straight to the storage permission
					// step; otherwise the user is first asked to grant write-settings access on
					// the system screen.
					if (canWriteSettings()) {
						setSoundWithStoragePermission(SET_RINGTONE_REQUEST,
								which);
					} else {
						setSoundWithSettingsPermission(SET_RINGTONE_REQUEST,
								which);
					}
				}
				break;
			case 2:
				// Set as notification sound.
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundWithStoragePermission(SET_NOTIFICATION_REQUEST,
								which);
					} else {
						setSoundWithSettingsPermission(
								SET_NOTIFICATION_REQUEST, which);
					}
				}
				break;
			case 3:
				// Set as alarm sound.
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundWithStoragePermission(SET_ALARM_REQUEST, which);
					} else {
						setSoundWithSettingsPermission(SET_ALARM_REQUEST,
								which);
					}
				}
				break;
			case 4:
				// Share track info.
				if (shareAllowed) {
					// The share text is built from describeTrack, with the fallback source label
					// when it comes out empty; no share starts when there is no playlist or no
					// item at that index.
					String description = null;
					final Intent intent;
					if (playlist != null) {
						final AudioItem item2 = playlist.getItem(which);
						if (item2 != null) {
							description = describeTrack(item2);
							if (description.length() == 0) {
								description = getString(R.string.listening_to,
										SourceLabels.getLabel(this,
												fallbackSourceId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				// Track info.
				if (playlist != null) {
					final AudioItem item2 = playlist.getItem(which);
					if (item2 != null) {
						item2.type.isLiveStream();
						// The item is stored before the progress dialog is shown because
						// onPrepareDialog reads it to start the load.
						pendingTrackInfoItem = item2;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 11:
				// Download to cache, play
				if (playlist != null) {
					final AudioItem item3 = playlist.getItem(which);
					// Live streams and items that are not downloadable are skipped. A bound cache
					// service is called directly; otherwise a DOWNLOAD intent carries the URI and
					// AUTOPLAY true, and AudioCacheServiceReceiver plays the track once its
					// download broadcast arrives.
					if (item3 != null && item3.isDownloadable()
							&& !item3.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(item3.uri, false, true);
						} else {
							final Intent intent = new Intent(
									"com.mivorio.dev710560.app759813.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev710560.app759813.extra.FROM_URI",
									item3.uri);
							intent.putExtra(
									"com.mivorio.dev710560.app759813.extra.AUTOPLAY",
									true);
							startService(intent);
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				// Download only
				if (playlist != null) {
					final AudioItem item4 = playlist.getItem(which);
					if (item4 != null && item4.isDownloadable()
							&& !item4.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(item4.uri, false, false);
						} else {
							final Intent intent = new Intent(
									"com.mivorio.dev710560.app759813.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev710560.app759813.extra.FROM_URI",
									item4.uri);
							intent.putExtra(
									"com.mivorio.dev710560.app759813.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancel download
				if (playlist != null && cacheService != null) {
					final AudioItem item5 = playlist.getItem(which);
					if (item5 != null) {
						cacheService.cancelDownload(item5.uri);
					}
				}
				break;
			case 14:
				// Groups 14 and 15 both play the track at the given index.
				playTrack(which);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(which);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause, if it is the selected track of the playing playlist.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(which)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass()));
					}
				}
				break;
			case 17:
				// Stop, if it is the selected track of the playing playlist.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(which)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(),
								null, this, audioService.getClass()));
					}
				}
				break;
			case 18:
				// Rewind the track to its start.
				if (audioService != null && playlist != null) {
					boolean updateList = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(which)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.putInt(playlist.getUrl(which), 0);
						}
						updateList = true;
					} else {
						if (cacheService != null) {
							cacheService.putInt(playlist.getUrl(which), 0);
							updateList = true;
						}
					}

					if (updateList) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete completely
				if (playlist != null) {
					final AudioItem item6 = playlist.getItem(which);
					if (item6 != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(item6.uri);
						} else {
							final Intent intent = new Intent(
									"com.mivorio.dev710560.app759813.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev710560.app759813.extra.FROM_URI",
									item6.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			doneHere = true;
		} else {
			doneHere = super.onContextItemSelected(item);
		}
		return doneHere;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio275631_activity_title);

		final ViewStub controlStub = findViewById(R.id.music_controls);
		if (controlStub != null) {
			// Inflates the control bar into the stub; with NO_ID the inflated layout keeps its own
			// root id.
			controlStub.setLayoutResource(R.layout.music_controls);
			controlStub.setInflatedId(ViewStub.NO_ID);
			final View view = controlStub.inflate();
			if (view == null) {
				controlStub.setVisibility(View.GONE);
			}
		}

		// The button fields are only looked up when null, so a later lookup by
		// updatePlayPauseButtons reuses them.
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

		final ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// Shuffle indicator/toggle.
		final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Find the recycler view.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean haveTrackInfo = false;

		// restore state.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				haveTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// No first-track play is pending after recreation; it is reset before any playlist work
		// starts.
		pendingRefresh = false;
		// When the playlist manager is idle, an expandable playlist is requested from it and
		// arrives later by broadcast; a fixed one is built here from the resource arrays and shown
		// at once.
		if (!Audio275631_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio275631_track_types,
					R.array.Audio275631_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// While track info is shown or pending, any saved playlist
				// is used; otherwise it may be at most a day old.
				final long maxAgeMillis;
				if (showingTrackInfo || haveTrackInfo) {
					maxAgeMillis = 0;
				} else {
					// One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
					maxAgeMillis = 24 * 60 * 60 * 1000L;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// The resource-built playlist takes the saved shuffle and repeat modes and this
				// class's name.
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
						this);
				builder.path = PLAYLIST_KEY;
				final Playlist.PlaylistExpander resourceBuilder = builder
						.withResources(this, R.array.Audio275631_track_files,
								R.array.Audio275631_track_titles,
								R.array.Audio275631_track_descriptions,
								R.array.Audio275631_track_types);
				resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshTrackList();
			}
		} else {
			// While the manager is busy, a fresh start recomputes whether the playlist is
			// expandable; after recreation the saved values stand. The result arrives through
			// PlaylistManagerReceiver once onStart registers it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio275631_track_types,
						R.array.Audio275631_track_files);
				needRefresh = playlistExpandable;
			}
			// Restart the refresh animation while expanding.
			if (Audio275631_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Want control of the stream volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 means theme colors until onToolbarSwatchReady supplies real ones.
		applyColorTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoDialogView = factory.inflate(R.layout.audio_track_info,
					null);
			dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoDialogView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			final ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancel only acts while a load task is still set; after a finished load the
					// task is already cleared.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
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
		// Only show refresh for expandable playlists.
		if (needRefresh) {
			refreshItem = menu
					.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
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

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.goto_current_track:
			// The go-to-current-track item only shows the no_current_track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
			break;
		case R.id.share:
			// Share the current item.
			String description = "";
			if (audioService != null && audioService.hasTrack()) {
				final String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0
						&& !nowPlayingText.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to,
							nowPlayingText);
				}
				// Streams also share their URI.
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item2.uri;
				}
			} else if (playlist != null) {
				// Fall back to playlist current item.
				if (playlist.getCurrentIndex() != -1) {
					description = describeTrack(playlist.getCurrentItem());
				}
			}
			if (description.length() == 0) {
				description = getString(R.string.listening_to,
						SourceLabels.getLabel(this, fallbackSourceId));
			}
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(intent);
			handled = true;
			break;

		case R.id.refresh:
			// Saves the list position and player state before the playlist is rebuilt by the
			// manager.
			savePlaybackState();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.repeat_mode_all:
			// The repeat items are handled only with a playlist; without one they go to the
			// superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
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
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Writes the list position, player state and current index each time the activity leaves
		// the foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoDialogView != null) {
				TextView t = (TextView) trackInfoDialogView
						.findViewById(R.id.title_text);
				if (t != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						t.setText(getString(R.string.track_has_no_title));
					} else {
						t.setText(trackInfoTitle);
					}
				}
				final View artistHeading = trackInfoDialogView
						.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoDialogView
						.findViewById(R.id.artist_line);
				t = (TextView) trackInfoDialogView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoArtist);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide artist info and its line.
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoDialogView
						.findViewById(R.id.album_heading);
				final View albumLine = trackInfoDialogView
						.findViewById(R.id.album_line);
				t = trackInfoDialogView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoAlbum);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide album info and its line.
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoDialogView
						.findViewById(R.id.year_heading);
				final View yearLine = trackInfoDialogView
						.findViewById(R.id.year_line);
				t = trackInfoDialogView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoYear);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide year info and its line.
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = trackInfoDialogView
						.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoDialogView
						.findViewById(R.id.shoutcast_line);
				t = (TextView) trackInfoDialogView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoShoutcast);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide shoutcast info and its line.
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoDialogView
						.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoDialogView
						.findViewById(R.id.description_line);
				t = (TextView) trackInfoDialogView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoDescription);
						t.setVisibility(View.VISIBLE);
						final ScrollView sv = (ScrollView) trackInfoDialogView
								.findViewById(R.id.scrollview);
						if (sv != null) {
							// Posting delays the scroll until the text has been laid out, so the
							// saved offset can be reached.
							sv.post(new Runnable() {
								@Override
								public final void run() {
									sv.scrollTo(0,
											Audio275631.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					// Hide description heading and its line.
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The load starts here, each time the progress dialog is shown. Live items ask
			// CacheTask unless the URI equals lastBadHtml. Assets go to AssetInfoTask and other
			// files to FileInfoTask. Stream results reach showTrackInfo, which fills and shows the
			// dialog through the main-thread handler; tag results fill it in
			// TrackInfoLoadedListener.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						final CacheTask shoutcastTask = new CacheTask(
								new AudioInfoDownloadListener(this, item));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
					} else {
						// Do not make a new request for bad html.
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					final TrackInfoLoadedListener mc = new TrackInfoLoadedListener(this, item);
					if (item.isAsset()) {
						final AssetInfoTask metadataTask = new AssetInfoTask(mc);
						trackInfoTask = metadataTask;
						try {
							// Assets live in the playlist folder, if there is one.
							String filename = item.uri;
							// Example: folder "music" and URI "intro.mp3" open the asset
							// "music/intro.mp3"; a null or empty folder uses the URI as it is.
							final String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								filename = (folder + "/" + filename);
							}
							metadataTask.execute(new AssetFileDescriptor[]{getAssets()
									.openFd(filename)});
						} catch (IOException e) {
							// When the asset cannot be opened, the task and item are cleared and a
							// fallback runnable is posted instead of waiting for a load.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoFallbackRunnable(this, item));
							}
						}
					} else {
						// File system.
						final FileInfoTask fileInfoTask = new FileInfoTask(mc);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// Without a pending item, for instance after recreation with none saved, the
				// progress dialog is removed and a toast tells that no track info could be got.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem shuffleItem = menu
				.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem item = shuffleMenu
						.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		final MenuItem repeatItem = menu
				.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				final Playlist.RepeatMode mode = getSavedRepeatMode();
				final int id;
				switch (mode) {
				default:
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				}
				final MenuItem item = repeatMenu
						.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		case SET_RINGTONE_REQUEST: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRingtoneType,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case SET_NOTIFICATION_REQUEST: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRingtoneType,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case SET_ALARM_REQUEST: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();
			final PlaylistStatus status = Audio275631_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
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
	public void onSaveInstanceState( final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoDialogView != null) {
			View v = trackInfoDialogView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction",
				needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Player type is read again on each start so a changed preference takes effect.
		streamType = PodcastPreferences.getPlayerType(this);
		// bindRequested keeps a second bind from starting while the first one is still connecting.
		if (!serviceBound && bindRequested == false) {
			bindRequested = true;
			final Intent intent = new Intent(
					"com.mivorio.dev710560.app759813.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra(
					"com.mivorio.dev710560.app759813.extra.PLAYER_TYPE",
					0);
			// Binding with BIND_AUTO_CREATE creates the service if needed; the connection callback
			// then finishes the setup.
			this.bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound alongside, so cacheServiceConnection selects this activity's
		// cache file. cacheBound is true from the bind call until onStop.
		if (!cacheBound) {
			final Intent cacheIntent = new Intent(
					"com.mivorio.dev710560.app759813.AudioCache.action.START",
					null, this, AudioCacheService.class);
			cacheBound = this.bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null; onStop unregisters and clears
		// them, so each start registers them once.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.mivorio.dev710560.app759813.broadcast.STATE_CHANGED");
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

		// Ringtone broadcast.
		final IntentFilter filter3 = new IntentFilter(
				"com.mivorio.dev710560.app759813.SetRingtoneService.RINGTONE_SET");
		filter3.addAction("com.mivorio.dev710560.app759813.SetRingtoneService.ERROR");
		filter3.addCategory(Intent.CATEGORY_DEFAULT);

		if (ringtoneReceiver == null) {
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter3);
			}
		}

		// Playlist manager broadcast
		final IntentFilter filter4 = new IntentFilter(
				"com.mivorio.dev710560.app759813.Audio275631.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter4.addAction("com.mivorio.dev710560.app759813.Audio275631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter4.addAction("com.mivorio.dev710560.app759813.Audio275631.PlaylistManager.broadcast.PLAYLIST_SAVED");
		filter4.addAction("com.mivorio.dev710560.app759813.Audio275631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter4.addAction("com.mivorio.dev710560.app759813.Audio275631.PlaylistManager.broadcast.ERROR");
		filter4.addCategory(Intent.CATEGORY_DEFAULT);

		if (playlistReceiver == null) {
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter4);
			}
		}

		// Cache broadcast
		final IntentFilter filter5 = new IntentFilter(
				"com.mivorio.dev710560.app759813.AudioCache.broadcast.DOWNLOADED");
		filter5.addAction("com.mivorio.dev710560.app759813.AudioCache.broadcast.ALREADY_IN_CACHE");
		filter5.addCategory(Intent.CATEGORY_DEFAULT);

		if (cacheReceiver == null) {
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter5);
		}

		// Usually runs before the service has connected, leaving the seek bar disabled until
		// onServiceConnected calls updateSeekBar again.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable
				&& !Audio275631_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (blinker != null) {
			blinker.stop();
		}

		// Unbinds also when only a bind was requested, since bindService registered the connection
		// even before it connected.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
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
		trackTitleView = null;

		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public final void onTrackSelected(final int index) {
		if (index >= 0) {
			playTrack(index);
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtones only on devices with a phone.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Decided by the shared static helper for the "material" key.
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private static String analyticsEventName() {
		// Returns "audio_event": "Audio" lower-cased plus the suffix.
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio275631_activity_title);
	}

	private void savePlaylist() {
		// The playlist itself goes through the manager's static setter, set before the service
		// starts; the intent carries only the file name.
		final Intent intent = new Intent(
				"com.mivorio.dev710560.app759813.Audio275631.PlaylistManager.action.SAVE", null, this,
				Audio275631_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		Audio275631_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private boolean isNewBadHtml(final String url) {
		// False for a null URL and for the URL stored in lastBadHtml, which is how repeated stream
		// requests for it are skipped.
		return url != null && !url.equals(lastBadHtml);
	}

	private boolean isCachedFileAvailable(final String uri) {
		// The cache service's text for the URI is taken as a file path; true only when a non-empty
		// URI maps to an existing file.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getText(uri)).exists();
	}

	private boolean hasPhoneService() {
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on
		// devices without a phone, returns false.
		TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (phoneManager == null)
				|| (phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void setSoundWithSettingsPermission(final int requestCode,
			final int which) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = which;
		final String message = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Return here once the user has decided.
					final Intent intent = new Intent(
							"android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri
							.parse("package:com.mivorio.dev710560.app759813"));
					startActivityForResult(intent, SET_SOUND_TYPE_REQUEST);
					break;
				// Every button other than positive clears the pending request; the inner which is
				// the dialog button, not the track index.
				default:
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};
		showPermissionDialog(message, clickListener, cancelListener);
	}

	private void loadPlaylist(final long timeLimitMillis) {
		// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no stored playlist
		// is recent enough, which leads to expandPlaylist; 0 accepts a saved playlist of any age.
		final Intent intent = new Intent(
				"com.mivorio.dev710560.app759813.Audio275631.PlaylistManager.action.LOAD", null, this,
				Audio275631_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra(
				"com.mivorio.dev710560.app759813.PlaylistManager.extra.MAX_AGE_MILLISECS",
				timeLimitMillis);
		startService(intent);
	}

	private void expandPlaylist() {
		// Gives the manager an empty playlist skeleton with the saved modes through its static
		// setter and passes the four resource array ids, asking it to save after expanding. The
		// answer is PLAYLIST_EXPANDED or ERROR, and both stop the animation started here.
		final Intent intent = new Intent(
				"com.mivorio.dev710560.app759813.Audio275631.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio275631_PlaylistManager.class);

		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
				this);
		builder.path = PLAYLIST_KEY;
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.className = getClass().getName();
		Audio275631_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(
				"com.mivorio.dev710560.app759813.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio275631_track_files);
		intent.putExtra(
				"com.mivorio.dev710560.app759813.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio275631_track_titles);
		intent.putExtra(
				"com.mivorio.dev710560.app759813.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio275631_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev710560.app759813.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio275631_track_types);
		intent.putExtra(
				"com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra(
				"com.mivorio.dev710560.app759813.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshAnimation();
	}

	private void refreshTrackList() {
		// Creates the adapter the first time and later only swaps its playlist, then scrolls to
		// the row saved by savePlaybackState.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio275631));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// A pending first-track play starts only when the service is stopped, or paused on a
			// different playlist; either way the pending flag is cleared once the service is
			// there.
			if (pendingRefresh && playlist != null && audioService != null) {
				final boolean samePlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		// Reads PLAYLIST_MODE with SEQUENTIAL as default; valueOf never returns null, so the
		// fallbacks below are reached only when no preferences object is returned.
		Playlist.ShuffleMode m2 = null;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			// SEQUENTIAL is the default shuffle mode
			m2 = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (m2 == null) {
			if (playlist != null) {
				m2 = playlist.shuffleMode;
			} else if (audioService != null) {
				m2 = audioService.getShuffleMode();
			} else {
				m2 = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return m2;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		// Reads REPEAT_MODE with OFF as default, with the same fallbacks as the shuffle mode.
		Playlist.RepeatMode m2 = null;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			// OFF is the default repeat mode
			m2 =  Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		if (m2 == null) {
			if (playlist != null) {
				m2 = playlist.repeatMode;
			} else if (audioService != null) {
				m2 = audioService.getRepeatMode();
			} else {
				m2 = Playlist.RepeatMode.OFF;
			}
		}
		return m2;
	}

	private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
		// SEQUENTIAL and unknown modes reset the shuffle drawable with the inactive tint; SHUFFLE
		// only changes the tint to active.
		final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
		// Shuffles the activity's playlist when turning shuffle on, then sets the mode on the
		// service's playlist too. The service's one is shuffled only when hasSameOrder reports a
		// different order, and always when the activity has no playlist. The mode is committed to
		// preferences and a toast is shown only for a non-empty message.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		final Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// Do not shuffle the same playlist twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIcon(final Playlist.RepeatMode mode) {
		// ONE_TRACK uses the repeat-one drawable; OFF, ALL_TRACKS and unknown modes use the plain
		// repeat drawable, active-tinted only for ALL_TRACKS.
		final ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (mode) {
			case OFF:
				repeatView.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatView.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		// Sets the mode on the service and the activity's playlist, redraws the icon and commits
		// REPEAT_MODE; the menu paths pass a null message, so no toast.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void savePlaybackState() {
		// Without a fully visible row the saved position is 0; player state and current index are
		// written only when a playlist exists.
		if (layoutManager != null) {
			int firstVisible = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True whenever the service holds the same playlist, whatever its playback state.
		return (audioService != null && playlist != null && playlist
				.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean canWriteSettings() {
		// Below API 23 writing system settings needs no runtime grant, so it counts as allowed.
		return (Build.VERSION.SDK_INT >= 23) ? Settings.System
				.canWrite(this) : true;
	}

	private void fillTrackInfo(final AudioItem item, final TrackInfo2 md) {
		// TrackInfo2.empty() is compared by identity and, like null, means no stream data. With
		// data, the title gets two line breaks and the song title; for example item title "Radio"
		// and song "Tune" give "Radio", an empty line, then "Tune". Artist, album and year are
		// always emptied, so those sections stay hidden.
		if (md != null && md != TrackInfo2.empty()) {
			final String nl = System
					.getProperty("line.separator");
			if (md.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + nl + nl
						+ md.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// The online flag picks online or offline. The five lines are status, current and
			// unique listeners, peak, max and bitrate.
			String statusMessage = md.online ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline);
			trackInfoShoutcast = statusMessage
					+ nl
					+ getString(R.string.metadata_current_listeners,
							md.currentListeners, md.uniqueListeners)
					+ nl
					+ getString(R.string.metadata_peak_listeners,
							md.peakListeners)
					+ nl
					+ getString(R.string.metadata_max_listeners,
							md.maxListeners)
					+ nl
					+ getString(R.string.metadata_bitrate,
							md.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Forgets the finished info task and its item, so a recreation does not fetch it again.
	 */
	void clearTrackInfoTask() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	void showTrackInfo(final AudioItem item, final TrackInfo2 md) {
		// No longer in the task
		clearTrackInfoTask();
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, md);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Hands the loaded playlist to the audio service, keeping the service's
	 * current track selected.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist old = audioService.getPlaylist();
			if (old != null) {
				Playlist.prepare();
				// matches compares with the playlist field, which both callers have already set to
				// newPlaylist. Otherwise the hand-over goes on only when the service's old
				// playlist is the same playlist as the new one; if not, the service keeps its own.
				if (!old.matches(playlist)) {
					if (!old.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keeps the old current index when it still points at the service's current
					// item; otherwise looks the item up in the new playlist, first as an item and
					// then by URI. Example: the service plays the track at index 3 of the old
					// list, and the new list holds it at 5, so the new list's current index
					// becomes 5.
					int index = old.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(old.getItem(index),
									audioService.getCurrentItem())) {
						final AudioItem curItem = audioService.getCurrentItem();
						if (curItem != null) {
							index = newPlaylist.indexOf(curItem);
							if (index == -1) {
								index = newPlaylist.indexOf(curItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Same state as the service.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void setSoundWithStoragePermission(final int requestCode, final int which) {
		// Remembers the request and index, then needs WRITE_EXTERNAL_STORAGE: when missing, it
		// either explains first or asks at once, and the answer arrives in
		// onRequestPermissionsResult. When already granted the sound is set now and the pending
		// request is cleared.
		pendingRequestCode = requestCode;
		pendingRingtoneType = which;
		if (ContextCompat.checkSelfPermission(Audio275631.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio275631.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain first, then request the permission.
				String message = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio275631.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						default:
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};
				showPermissionDialog(message, clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(Audio275631.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
			case SET_RINGTONE_REQUEST:
				setAsSound(which, RingtoneManager.TYPE_RINGTONE);
				break;
			case SET_NOTIFICATION_REQUEST:
				setAsSound(which, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_ALARM_REQUEST:
				setAsSound(which, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(final boolean playing0) {
		// Exactly one of play and pause is visible; playing only counts when the service holds
		// this playlist.
		final boolean playing = (playing0 && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(final int vibrant, final int belowToolbar) {
		// -1 means no vibrant swatch, leaving the control bar background as it is; belowToolbar is
		// passed on and, when -1, selects theme colors.
		if (vibrant != -1) {
			toolbarColor = vibrant;
			final LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyColorTheme(belowToolbar);
	}

	/**
	 * Colors the player controls; -1 takes the toolbar theme's primary color.
	 */
	private void applyColorTheme(final int color) {
		// The inactive tint is the toolbar theme's secondary text color derived from the active
		// one; with no toolbar theme both tints are equal. Shuffle and repeat get the inactive
		// tint here until their update methods tint them by mode.
		if (color == -1) {
			final int theme = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (theme != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(
						ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;

		final int toolbarTheme = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		// Draw play, pause buttons
		final ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackView = findViewById(R.id.track_title);
		if (trackView != null) {
			trackView.setTextColor(activeColor);
		}
		final TextView currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}

		// Draw prev, next buttons.
		final ImageView prevView = findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextView = findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	private void startRefreshAnimation() {
		// Without the refresh menu item the animation is deferred through startProgressWhenReady,
		// which onCreateOptionsMenu reads.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		// The deferred flag is cleared even when no menu item exists yet, so a later menu build
		// does not start the animation.
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private void setAsSound(final int which, final int ringtoneType) {
		// Needs mounted external storage, a playlist, a valid index and a track that is not a live
		// stream; a ringtone also needs phone service. It then starts SetRingtoneService with the
		// item, the playlist folder and the sound type, and shows a toast in every other case.
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				final AudioItem item;
				if (playlist.isValidIndex(which)) {
					item = playlist.getItem(which);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev710560.app759813.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev710560.app759813.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev710560.app759813.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(
									this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(
							this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeLabel(final int type) {
		// Only the three RingtoneManager types used in this class are accepted; any other value
		// throws IllegalArgumentException.
		final String soundTypeLabel;
		switch (type) {
			case RingtoneManager.TYPE_ALARM: {
				soundTypeLabel = getString(R.string.alarm_sound);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				soundTypeLabel = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_RINGTONE: {
				soundTypeLabel = getString(R.string.ringtone);
				break;
			}
			default: {
				throw new IllegalArgumentException(
						"Invalid type: " + Integer.toString(type));
			}
		}
		return soundTypeLabel;
	}

	private void showToast(final String text) {
		// Null or empty text shows nothing.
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

	private void updateSeekBar() {
		// Looks the seek bar up again on each call since onStop drops it. It is enabled only while
		// the service holds this playlist: max is the duration, a missing position or duration
		// shows "0:00", the progress loop restarts while playing, and the buttons follow the
		// playing state.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The seek bar is only enabled for the playlist the service plays.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when the cached title view was
					// dropped, as after onStop or playTrack.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int seek = audioService
							.getPosition();
					if (seek != -1) {
						seekBar.setProgress(seek);
						setCurrentTime(TimeFormatter
								.format(seek));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					final int total = audioService
							.getDuration();
					if (total != -1) {
						setTotalTime(TimeFormatter
								.format(total));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only drags by the user seek; progress set by code arrives with fromUser
						// false, so updates from the service do not seek again.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter
									.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void setCurrentTime(final String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(final String val) {
		// statusText is set before the view lookup, so the text is saved even when the view is not
		// found.
		statusText = val;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(val);
		}
	}

	private void setTotalTime(final String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Cause the audio service to play the track at the given index. Bind
	 * if needed.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			// The local current index is set first; the item is looked up through the adapter, so
			// without an adapter or a bound service nothing is sent.
			playlist.setCurrentIndex(index);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev710560.app759813.extra.TRACK_INDEX",
					index);
			startService(intent);
			// Force the title of the new track to be shown.
			trackTitleView = null;
			// When not bound yet, the same play intent is also used to bind, and the connection
			// callback updates the seek bar.
			if (!serviceBound) {
				bindRequested = true;
				Audio275631.this.bindService(intent,
						audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev710560.app759813.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev710560.app759813.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's current playlist with the saved modes, hand it to
	 * the service and redraw list and icons; LOADED also saves it again and restores the seek bar
	 * and blinking. NOT_LOADED starts an expand, and an ERROR broadcast stops the animation when
	 * its status is ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app759813.Audio275631.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// The service keeps its playlist unless it plays ours.
				final boolean isPlaying = !(audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeat = getSavedRepeatMode();
				final Playlist.ShuffleMode shuffle = getSavedShuffleMode();
				final Playlist current = Audio275631_PlaylistManager
						.getCurrentPlaylist();
				if (current != null) {
					playlist = current;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev710560.app759813.Audio275631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev710560.app759813.Audio275631.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				final boolean isPlaying = !(audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeat = getSavedRepeatMode();
				final Playlist.ShuffleMode shuffle = getSavedShuffleMode();
				final Playlist current = Audio275631_PlaylistManager
						.getCurrentPlaylist();
				if (current != null) {
					playlist = current;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if (!"com.mivorio.dev710560.app759813.Audio275631.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.mivorio.dev710560.app759813.Audio275631.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				final String playlistAction = intent
						.getStringExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.STATUS");
				if (playlistAction != null) {
					// The status extra is an enum name; a null extra is skipped.
					final PlaylistStatus status = PlaylistStatus
							.valueOf(playlistAction);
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
	}

	/**
	 * A track of this playlist downloaded, or already cached, with autoplay is played; the
	 * service plays the downloaded copy.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			// The index of the FROM_URI extra in the playlist, -1 without a playlist or when the
			// URI is not in it; AUTOPLAY defaults to false, so downloads without it are not
			// played.
			final int index = playlist != null ? playlist.indexOf(intent.getStringExtra("com.mivorio.dev710560.app759813.extra.FROM_URI")) : -1;
			if (intent.getBooleanExtra("com.mivorio.dev710560.app759813.extra.AUTOPLAY", false) && index >= 0) {
				playTrack(index);
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this playlist. State changes set
	 * buttons, blinking, seek bar and title, then redraw the list; position, now playing text and
	 * error broadcasts update the seek bar or the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			final String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev710560.app759813.broadcast.STATE_CHANGED".equals(action)) {
					final String stateStr = intent
							.getStringExtra("com.mivorio.dev710560.app759813.extra.STATE");
					intent.getIntExtra(
							"com.mivorio.dev710560.app759813.extra.PLAYER_TYPE",
							0);
					switch (AudioService.PlaybackState.valueOf(stateStr)) {
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Stopped:
						// The seek bar may have been dropped in onStop, so it is looked up again
						// before being reset.
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is cleared unless it already shows the no_track text.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						// Preparing shows the new track's title and the pause button and resets
						// time and seek bar to zero.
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
					default:
						break;
					}
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev710560.app759813.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (seekBar != null) {
						final int seekPosition = intent.getIntExtra(
								"com.mivorio.dev710560.app759813.extra.SEEK_POSITION",
								0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if ("com.mivorio.dev710560.app759813.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String nowPlayingText = intent
							.getStringExtra("com.mivorio.dev710560.app759813.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track text.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						// When stopped, the text only replaces the no-track text.
						if (statusText != null
								&& !statusText
										.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);
				} else if (!"com.mivorio.dev710560.app759813.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev710560.app759813.broadcast.ERROR".equals(action)) {
					final String error = intent
							.getStringExtra("com.mivorio.dev710560.app759813.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist's items in line with the cached
	 * files and the audio service.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute; the task reads the activity's playlist and services from the
		 * background thread.
		 */
		Audio275631 activity;

		/**
		 * Returns TRUE when any cache entry changed. A downloaded flag is cleared when the cached
		 * files are not checked (CachePreferences.isAutoCleanupEnabled off) or the file is gone.
		 * QUEUED items are downloaded when CachePreferences.isAutoDownloadEnabled and the item is
		 * downloadable and not live. PLAYING or STREAMING entries other than
		 * the service's current item become STOPPED, and the current item then takes STREAMING,
		 * PLAYING or PAUSED from the service.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			final Playlist list = activity.playlist;
			if (list != null && activity.cacheService != null) {
				final boolean checkCachedFiles = CachePreferences.isAutoCleanupEnabled();
				final boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// currentItem is AudioItem.empty() when the service plays another playlist, so
					// no item counts as current.
					final boolean samePlaylist = list
							.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem currentItem = samePlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					final int count = list.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = list.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrent = item.isSameTrack(currentItem);
							if (activity.cacheService.contains(uri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded
										&& !(checkCachedFiles && activity.isCachedFileAvailable(uri))) {
									activity.cacheService.putBoolean(uri, false);
									changed = true;
								}
								final CacheItem.CacheState status = cacheItem.state;
								// Queued items are downloaded without autoplay; a PLAYING or
								// STREAMING entry becomes STOPPED unless it is the service's
								// current item of this playlist.
								if (downloadQueued && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									activity.cacheService.putTyped(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged when stopped.
							if (samePlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.putTyped(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.putTyped(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.putTyped(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the downloaded flags are checked.
					final int count = list.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = list.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (activity.cacheService.contains(uri)
									&& activity.cacheService.getItem(uri).downloaded
									&& !(checkCachedFiles && activity.isCachedFileAvailable(uri))) {
								activity.cacheService.putBoolean(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			final Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
