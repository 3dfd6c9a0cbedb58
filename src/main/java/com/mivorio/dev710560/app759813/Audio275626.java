/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, seek, shuffle and
 * repeat controls, plus per-track context actions: set as a sound, share, track info, and cache
 * download or delete. onStart binds AudioService and AudioCacheService and registers four
 * broadcast receivers; onStop undoes all of it, and the service callbacks and broadcasts drive
 * every UI update in between. The playlist is built from resource arrays in onCreate, or loaded or
 * expanded by Audio275626_PlaylistManager, whose result broadcasts replace the playlist field and
 * hand it to the audio service. Shuffle and repeat modes are stored in a shared-preferences file
 * and read back through loadShuffleMode and loadRepeatMode. Most controls act on the service only
 * while isPlayingCurrentPlaylist holds, that is, while the service holds this activity's list.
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
 * Implements all three listener interfaces, so one instance handles button clicks, adapter track
 * selection and context-menu building; refreshList passes `this` to PlaylistAdapter three times
 * for that reason.
 */
public class Audio275626 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ItemClickListener {
	private static boolean initialized = true;
	/**
	 * Static, so every instance shares one helper; isParentReachable is the only method here that
	 * uses it.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	/**
	 * Set from a non-default swatch in onToolbarSwatchReady and used as the background of the
	 * music control panel.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
	 * "StatusText" and compared with the no_track string to decide whether a stop should blank the
	 * title.
	 */
	private String statusText;
	/**
	 * Assigned from the binder in audioConnection and cleared in onDestroy. serviceBound, not this
	 * reference, records whether the binding is currently live.
	 */
	private AudioService audioService;
	/**
	 * Set when the cache service connects and cleared in onStop after unbinding; the context-menu
	 * cache actions fall back to startService intents while it is null.
	 */
	private AudioCacheService cacheService;
	/**
	 * onStart sets this to the result of bindService, before the connection arrives, so onStop
	 * unbinds even a binding that has not connected yet.
	 */
	private boolean cacheBound;
	/**
	 * Each receiver field is null while unregistered. onStart registers a receiver only when its
	 * field is null, and onStop unregisters it and nulls the field, so each is registered at most
	 * once per start.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * The view fields below are looked up lazily with findViewById. onStop clears titleView and
	 * seekBar so the next use fetches them again from the current layout.
	 */
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Content of track-info dialog 2, written by showTrackInfo or restored from instance state and
	 * read by onPrepareDialog; the scroll offset is captured in onSaveInstanceState.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is running or about to run. It is saved as "GettingTrackInfo", so a
	 * recreated activity shows dialog 3 again and loads the playlist with a max age of 0.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Inflated once in onCreateDialog(2) and reused: onPrepareDialog fills its rows and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Running lookup task started by onPrepareDialog(3); cancelled by the progress dialog's cancel
	 * listener and by onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewHtml: a live stream whose uri equals this skips the network lookup. It is
	 * volatile, so a write from any thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable says the resource arrays need the playlist manager. It gates
	 * reloading in onRestart and saving in onStop, and it survives recreation through instance
	 * state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshList starts track 0 and clears the flag;
	 * onCreate resets it to false.
	 */
	private boolean syncPending;
	/**
	 * Set true while the framework retains a non-configuration instance and reset in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Started on each cache-service connection and cancelled in onStop, so its background loop
	 * ends when the activity stops.
	 */
	private CacheStatusTask cacheStatusTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only while the options menu keeps the refresh item, that is, while refreshPending
	 * is true.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh-animation request made before the menu item existed; onCreateOptionsMenu
	 * replays it, and the flag is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set when the playlist must be loaded or expanded
	 * by the manager.
	 */
	private boolean refreshPending;
	/**
	 * True while dialog 2 is meant to be open; the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's own playlist. On connect it may be swapped for the service's instance, and a
	 * manager broadcast replaces it with the loaded or expanded list.
	 */
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service object. This cast requires the service
			// to return a ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateProgressBar();

			// Restart blinking only when the service is paused on this activity's own list; a
			// pause on another list leaves the time display alone.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused
					&& isPlayingCurrentPlaylist()) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}
			// Update our playlist from the service's playlist
			if (playlist != null && audioService != null) {
				// Two cases are handled. An empty service gets this list; an equal list is
				// replaced by the service's instance, so activity and service then share one
				// Playlist object and see the same current index.
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// startIndex 0 with autoplay off hands the list over without starting
					// playback.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(svcPlaylist)) {
					// Adopting the service's object also makes later shuffles reach both at once;
					// see setShuffleMode.
					playlist = svcPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(svcPlaylist);
					}
				}
				// A pending sync starts the first track once the service exists; refreshList does
				// the same when the list arrives after the connection.
				if (syncPending) {
					playTrackAt(0);
					syncPending = false;
				}
			}
			// The indicators are refreshed from preferences after the playlist is settled, because
			// the connection can arrive after onCreate drew them.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// The activity's own cache file is selected before the status task reads entries from
			// the service.
			cacheService.switchCache("Audio275626_cache.dat");
			// Check the cache entries against the playlist once the cache service is connected
			cacheStatusTask = new CacheStatusTask();
			// The activity is set before execute because doInBackground reads every field through
			// it on a worker thread.
			cacheStatusTask.activity = Audio275626.this;
			cacheStatusTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Dropping the loader on disconnect keeps stale cache data from being used.
			cacheItemLoader = null;
		}
	};
	// Blinks the current time while playback is paused
	private BlinkController progressBlinker = new BlinkController(new Runnable(){
		@Override
		public final void run() {
			// Each run flips the time label: with blinkVisible false it hides the label and sets
			// the flag, and the next run shows it again. The run timing comes from
			// BlinkController.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Passed to SourceLabels.getLabel to build a share caption when the composed caption is empty.
	 */
	int shareFallbackId = -1;
	/**
	 * The pair tracks a set-as-sound request across the permission dialogs, the settings screen
	 * and the permission result. The code is 1, 2 or 3 (ringtone, notification, alarm), the type
	 * is the playlist position, and -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	/**
	 * One Toast is created lazily and reused; showToast only swaps its text.
	 */
	private Toast lastToast = null;
	/**
	 * Placeholder values; applyThemeColors overwrites both in onCreate and again when the toolbar
	 * swatch arrives.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private boolean serviceBound = false;
	/**
	 * Set when bindService has been called but no connection has arrived yet. onStart uses it to
	 * avoid binding twice, and onStop unbinds when either flag is set.
	 */
	private boolean serviceStarting = false;
	/**
	 * These are private and nothing in this class reassigns them, so the context menu offers share
	 * and track info but no set-as-sound entries.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	private boolean blinkVisible = false;
	/**
	 * Created with the no-argument constructor on the thread that builds the activity, so posted
	 * runnables run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;
	private CacheStore cacheItemLoader;
	/**
	 * Refreshes the seek bar and time label, then reposts itself after 1000 ms while the service
	 * is playing. A pause or stop ends the loop, and updateProgressBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null || seekBar == null) {
				return;
			}
			int position = audioService.getPosition();
			// -1 from getPosition means no position is available, so the label falls back to
			// "0:00".
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Builds the text for a share caption. Example: title "Song", album "A", no artist, year
	 * "1999" gives "Song (A, 1999)", and a remote item then gets a space and its uri appended. An
	 * item without a title gives its uri alone, and a null item gives empty text; the result is
	 * always wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				text = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Commas go only between parts that are present, so any subset of album, artist
				// and year renders without stray separators.
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Records the pending request, then, without WRITE_EXTERNAL_STORAGE, shows a rationale dialog
	 * or asks directly, and the answer arrives in onRequestPermissionsResult under the same code.
	 * With the permission already held it acts at once; the type argument carries the playlist
	 * position from onContextItemSelected.
	 */
	private void requestStoragePermission(int requestCode, int type) {
		pendingRequestCode = requestCode;
		pendingRequestType = type;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);
				// showConfirmDialog attaches this listener to both buttons, so the switch on
				// `which` tells OK, which requests the permission, from Cancel, which drops the
				// pending request.
				DialogInterface.OnClickListener clickHandler
						= new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission
								ActivityCompat.requestPermissions(Audio275626.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
						}
					}
				};
				// Dismissing with back or an outside tap also drops the pending request, so a
				// later result cannot act on it.
				DialogInterface.OnCancelListener cancelHandler
						= new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				};
				showConfirmDialog(message, clickHandler, cancelHandler);
			} else {
				// No explanation needed, just need to request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Maps request codes 1, 2 and 3 to the ringtone, notification and alarm types of
			// RingtoneManager; any other code does nothing.
			switch (requestCode) {
				case 1:
					setAsSound(type, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(type, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared after acting so onActivityResult cannot replay the request.
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist no older than maxAge milliseconds.
	 * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver,
	 * and the second case triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev710560.app759813.Audio275626.PlaylistManager.action.LOAD",
				null, this, Audio275626_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", "Audio275626_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Clears the lookup state on the calling thread, then posts the dialog update to the handler,
	 * so callers on any thread reach the UI thread. It removes progress dialog 3 before showing
	 * dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable(){
				@Override
				public void run() {
					removeDialog(3);
					// TrackInfo2.empty() is compared by reference. Example: a current song "X"
					// gives the title followed by two line separators and then "X".
					if (info != null && info != TrackInfo2.empty()) {
						// Uses the platform line separator, so the text breaks the same way in the
						// dialog's TextViews on every device.
						String newline = System.getProperty("line.separator");
						boolean hasTitle = (info.getSongTitle().length() > 0);
						boolean hasOnline = info.online;
						if (hasTitle) {
							trackInfoTitle = item.title + newline + newline + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Stacks the stream status, current and unique listeners, peak, maximum
						// and bitrate, one per line.
						trackInfoShoutcast
								= (hasOnline ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ newline
								+ getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) + newline
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + newline
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those rows for info shown through this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Scroll is reset and showingTrackInfo set before showDialog, because
					// onPrepareDialog(2) fills the view only while the flag is true.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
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
	void clearOtherViews() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * SHUFFLE recolors the current drawable without setting one; the other modes reset the icon
	 * and use the inactive color, so the state is carried by color alone.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Applies the mode to the activity's list and to the service's list, then saves it and shows
	 * the message. The service list is reshuffled only when its order differs from the activity's,
	 * so a shared object from onServiceConnected is shuffled once, not twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist svcPlaylist = null;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !svcPlaylist.hasSameOrder(playlist))) {
				svcPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// The same preferences file and key names are read by loadShuffleMode and loadRepeatMode;
		// renaming one side breaks the round trip. commit writes synchronously.
		SharedPreferences prefs
				= getSharedPreferences("com.mivorio.dev710560.app759813.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK gets its own icon; OFF and ALL_TRACKS share the repeat icon and differ only in
	 * tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * The service gets the mode first so a track change in progress follows it, then the local
	 * list, the indicator and the preferences follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs
				= getSharedPreferences("com.mivorio.dev710560.app759813.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Builds a one-off OK and Cancel dialog with one click listener on both buttons; callers tell
	 * the buttons apart by the `which` argument.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickHandler,
								   DialogInterface.OnCancelListener cancelHandler) {
		AlertDialog.Builder dialogBuilder
				= new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickHandler)
				.setNegativeButton(android.R.string.cancel, clickHandler)
				.setOnCancelListener(cancelHandler);
		// show it
		dialogBuilder.create().show();
	}

	/**
	 * Keeps exactly one of play or pause visible. Pause shows only while the service plays this
	 * activity's list; a service playing another list leaves play visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingThis = (isPlaying && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThis) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThis) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null url or one equal to lastBadHtml, true otherwise.
	 */
	private boolean isNewHtml(final String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Explains the need and, on OK, opens the system write-settings screen for this package with
	 * request code 50. onActivityResult then continues to the storage permission if access was
	 * granted.
	 */
	private void requestWriteSettingsPermission(int requestCode, int type) {
		pendingRequestCode = requestCode;
		pendingRequestType = type;
		final String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickHandler
				= new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Ask the user to allow writing system settings
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the settings screen open directly on this app's
						// entry.
						intent.setData(Uri.parse("package:com.mivorio.dev710560.app759813"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestType = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelHandler
				= new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		};
		showConfirmDialog(message, clickHandler, cancelHandler);
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's current track. If matches
	 * reports that the service does not hold this activity's playlist, and isSamePlaylist says
	 * newPlaylist differs from the service's list, the method returns early. In that case the
	 * service keeps its own playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				if (!svcPlaylist.matches(playlist)) {
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Carry the service's current track over to the new playlist
					int index = svcPlaylist.getCurrentIndex();
					// Keeps the service's index when it still points at the service's current
					// item; otherwise that item is searched in the new list, first by object and
					// then by uri.
					if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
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
					// Example: the playing item sits at position 3 of the new list, so index 3
					// becomes current there; -1 is not a valid index and leaves the new list's
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so the new list reports the same playing or paused
				// state to the adapter.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// The service takes the new list in every path that reaches here, including when it
			// had no list at all.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Ignores null or empty messages; otherwise shows the text in the reused toast.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (lastToast == null) {
				lastToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (lastToast != null) {
				lastToast.setText(message);
				lastToast.show();
			}
		}
	}

	private void applyThemeColors(int statusTextColor) {
		// -1 means: take the text color from the toolbar theme
		if (statusTextColor == -1) {
			// Resolves the toolbar theme and takes its primary text color. If the attribute is
			// missing, activeColor keeps its previous value.
			int textTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (textTheme != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, textTheme));
			}
		} else {
			activeColor = statusTextColor;
		}
		// inactiveColor starts equal to activeColor and becomes a secondary shade only when the
		// toolbar theme resolves.
		inactiveColor = activeColor;
		int textTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (textTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, textTheme), activeColor);
		}
		// Buttons, title and times take the active color, while the shuffle and repeat indicators
		// start inactive until updateShuffleIndicator and updateRepeatIndicator recolor them.
		ImageView playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		ImageView prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order that storage is mounted, a playlist and valid item exist, the item is not a
	 * live stream, and the ringtone rule allows it. Only then does it start SetRingtoneService
	 * with the item, playlist folder and sound type; every failed check shows a long toast
	 * instead.
	 */
	private void setAsSound(int position, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					// Cannot set live stream as ringtone
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!isNotGsmPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
						// Ringtones need a device with a phone radio
						String message = getString(R.string.unable_to_set_ringtone_on_wifi);
						// This path is taken only when a telephony manager exists and reports
						// PHONE_TYPE_NONE, and only for ringtone requests.
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						// Launch service to do work
						Intent intent = new Intent(this, SetRingtoneService.class);
						// Results come back as RINGTONE_SET or ERROR broadcasts, both registered
						// for SetRingtoneReceiver in onStart.
						intent.putExtra("com.mivorio.dev710560.app759813.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev710560.app759813.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev710560.app759813.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Makes index current, reads the item through the adapter (so index is an adapter position),
	 * hands the playlist to the service with autoplay off, and sends a play intent carrying
	 * TRACK_INDEX. Nothing happens without an item or a service.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (playlistAdapter != null) {
			item = (AudioItem)playlistAdapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent audioIntent
					= new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			audioIntent.putExtra("com.mivorio.dev710560.app759813.extra.TRACK_INDEX", index);
			startService(audioIntent);
			// Clearing the cached title view makes the next updateProgressBar run show the
			// service's now-playing text.
			titleView = null;
			// When unbound, the bind completes in onServiceConnected, which refreshes the progress
			// bar; when bound, it is refreshed now.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateProgressBar();
			}
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String soundTypeName;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return soundTypeName;
	}

	/**
	 * Stores the text before touching the view, so it survives into instance state even when the
	 * layout has no title view.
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
	 * Builds an empty playlist template with path, saved modes and this class name, stores it as
	 * the manager's current playlist, and sends the IDs of the four resource arrays. The manager
	 * expands and saves the list, answering with PLAYLIST_EXPANDED or ERROR; both stop the refresh
	 * animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app759813.Audio275626.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio275626_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio275626/playlist_759813_710560_275626";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();
		Audio275626_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio275626_track_files);
		intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio275626_track_titles);
		intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio275626_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio275626_track_types);
		intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", "Audio275626_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void refreshList() {
		if (recyclerView != null) {
			// The first call creates the adapter with this activity as its three listeners; later
			// calls only swap the playlist so the scroll state is kept.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
						this, this, this, playlist,
						R.layout.audio_list_row_audio275626));
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			// Set list to previous top item
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			// getPreferences is this activity's private file, separate from the shared mode file;
			// savePlaybackPosition writes "listIndex" there.
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// Plays track 0 when the service is stopped, or paused on a different list; a paused
			// service on this same list is left alone.
			if (syncPending && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
				syncPending = false;
			}
		}
	}

	/**
	 * Reads REPEAT_MODE and defaults to OFF when the key is absent. valueOf throws for a stored
	 * name that is not a constant, so the fallback chain below runs only when no preferences
	 * object is returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs
				= getSharedPreferences("com.mivorio.dev710560.app759813.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same scheme as loadRepeatMode with key PLAYLIST_MODE and default SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs
				= getSharedPreferences("com.mivorio.dev710560.app759813.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void savePlaybackPosition() {
		if (layoutManager != null) {
			// Save list position
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, for example when no row is fully visible, is stored as 0 so refreshList
			// scrolls to the top.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);
					// Also save the playlist's state and current track
					if (playlist != null) {
						// The player state and current index are written with the list position in
						// one commit.
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound, a playlist exists, and isSamePlaylist matches the two lists.
	 * Most controls and all service broadcasts depend on this.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Below API 23 there is no runtime write-settings grant, so access is assumed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean isNotGsmPhone() {
		TelephonyManager mgr
				= (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// True when there is no telephony manager or its phone type is anything other than
		// PHONE_TYPE_NONE.
		return (mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void startRefreshAnimation() {
		// Expanding the refresh item's action view starts the animation; without the item the
		// request is deferred to onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			// Start once the menu item exists
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the action view if present and drops any deferred request, so a later menu build
	 * will not restart it.
	 */
	void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void updateProgressBar() {
		// Looks the seek bar up again on every call, because onStop clears the field.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service holds this list; otherwise it is disabled
			// and keeps its last values.
			boolean enabled = (audioService != null && isPlayingCurrentPlaylist());
			if (enabled) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// Max is the duration, so progress values are positions in the same units that
					// seekTo takes.
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					// -1 means the duration is unknown, so "0:00" is shown.
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the 1000 ms updater loop; progressUpdater keeps reposting while
					// playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Reinstalled on each call; only user drags seek, and only while this list is
				// playing, but the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Publishes the current playlist through the manager's static slot, then asks it to save to
	 * the JSON file; the manager answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app759813.Audio275626.PlaylistManager.action.SAVE",
				null, this, Audio275626_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", "Audio275626_playlist.json");
		Audio275626_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app759813.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev710560.app759813.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this activity's list, so another
	 * activity's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev710560.app759813.broadcast.STATE_CHANGED".equals(action)) {
					// The state name goes through valueOf, which throws if the extra is missing or
					// unknown.
					String stateName = intent.getStringExtra("com.mivorio.dev710560.app759813.extra.STATE");
					intent.getIntExtra("com.mivorio.dev710560.app759813.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						// Preparing shows pause, stops blinking and resets the time to 0:00 before
						// any position arrives.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (progressBlinker != null && currentTimeView != null) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						// Stopping resets the bar and time and blanks the title, unless it already
						// shows the no_track text.
						case Stopped:
							if (seekBar == null) {
								seekBar = findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (progressBlinker != null && currentTimeView != null) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null
									&& !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						// A pause shows play and starts blinking the current time.
						case Paused:
							updatePlayPauseButtons(false);
							if (progressBlinker != null) {
								progressBlinker.start();
							}
							break;
						// updateProgressBar restarts the 1000 ms updater, and the blink is stopped
						// with the label left visible.
						case Playing:
							updateProgressBar();
							updatePlayPauseButtons(true);
							// Stop any blinking that might be in progress
							if (progressBlinker != null && currentTimeView != null) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
					}
					// Rows are redrawn after any state change so the playing marker follows the
					// service.
					RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev710560.app759813.broadcast.POSITION_CHANGED".equals(action)) {
					// Positions arrive only while this list is playing, with 0 when the extra is
					// missing.
					if (seekBar != null) {
						int position
								= intent.getIntExtra("com.mivorio.dev710560.app759813.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev710560.app759813.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String newText
							= intent.getStringExtra("com.mivorio.dev710560.app759813.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string. Non-empty text is blanked while the
					// service is stopped and the title is not no_track, matching the Stopped
					// branch above.
					if (newText == null || newText.length() == 0) {
						newText = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							newText = "";
						}
					}
					setTrackTitle(newText);
				} else if ("com.mivorio.dev710560.app759813.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do for track changes
				} else if ("com.mivorio.dev710560.app759813.broadcast.ERROR".equals(action)) {
					// Error text replaces the title only when present.
					String errorText
							= intent.getStringExtra("com.mivorio.dev710560.app759813.extra.ERROR_MESSAGE");
					if (errorText != null) {
						setTrackTitle(errorText);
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
			// Looks up FROM_URI in this list; without a playlist, or for a uri not in it, index is
			// -1 and nothing plays.
			int index = playlist != null
					? playlist.indexOf(intent.getStringExtra("com.mivorio.dev710560.app759813.extra.FROM_URI")) : -1;
			if (intent.getBooleanExtra("com.mivorio.dev710560.app759813.extra.AUTOPLAY", false) && index >= 0) {
				playTrackAt(index);
			}
		}
	}

	/**
	 * Handles the five playlist-manager broadcasts registered in onStart.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isSamePlaylist is computed against the old list: true when the service has no list
			// or holds one equal to it. It decides whether the service is forced onto the new
			// object after the sync.
			if ("com.mivorio.dev710560.app759813.Audio275626.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Read the saved modes before the new playlist replaces the current one
				boolean isSamePlaylist = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));
				// Saved modes override whatever the loaded file carried.
				Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio275626_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);
					// Make sure views reference updated playlist
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// The loaded list is saved back right away; the expanded branch below skips
					// this step.
					savePlaylist();
					// Ensures a service that was on the old list ends up on the new object even
					// when syncServicePlaylist returned early.
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateProgressBar();
					// Blinking resumes if the service is paused on the freshly loaded list.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState()
							== AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev710560.app759813.Audio275626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list is usable, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev710560.app759813.Audio275626.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Read the saved modes before the new playlist replaces the current one
				boolean isSamePlaylist = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));
				// Same sequence as the loaded branch, without saving or the progress-bar and blink
				// refresh.
				Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio275626_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);
					// Make sure views reference updated playlist
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Always stop the refresh animation once expanding is done
				stopRefreshAnimation();
			} else if ("com.mivorio.dev710560.app759813.Audio275626.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev710560.app759813.Audio275626.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING is acted on; valueOf throws for a status name that is not a
				// constant.
				String statusName = intent.getStringExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	@Override
	public void onTrackSelected(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			// Try to play the clicked item
			playTrackAt(position);
			// Analytics events
			String eventName = getAnalyticsEventName();
			String contentType = getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each menu item's id is the playlist position and its group id picks the action in
		// onContextItemSelected; this method adds groups 1 to 4 and 6.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs isNotGsmPhone to be true, the same device check
			// setAsSound applies.
			if (ringtoneAllowed
					&& isNotGsmPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio275626_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Get parent classes for reachability check
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Reachability is checked against the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 50 is the code from requestWriteSettingsPermission. On a grant the pending request
		// continues to the storage step; on a refusal it is dropped. super runs in every case.
		if (requestCode == 50) {
			// Did the user allow writing system settings?
			if (canWriteSettings()) {
				// Did we have a pending request to change ringtone, notification sound, or alarm sound?
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					requestStoragePermission(pendingRequestCode, pendingRequestType);
				}
			} else {
				// Access was not granted--just cancel pending request, if any
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play always moves the service onto this activity's list and plays the current index,
			// or 0 when there is no playlist, even if the service was playing another list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent audioIntent
							= new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					int currentIndex = 0;
					if (playlist != null) {
						currentIndex = playlist.getCurrentIndex();
					}
					audioIntent.putExtra("com.mivorio.dev710560.app759813.extra.TRACK_INDEX", currentIndex);
					audioIntent.putExtra("com.mivorio.dev710560.app759813.extra.PLAYER_TYPE", 0);
					startService(audioIntent);
					// Analytics events
					String eventName = getAnalyticsEventName();
					String contentType = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent audioIntent
							= new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(audioIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent audioIntent
							= new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(audioIntent);
				}
			} else if (id == R.id.prev) {
				// While the service plays this list, prev and next go to the service; otherwise
				// they only move the local current index and redraw the rows.
				if (isPlayingCurrentPlaylist()) {
					Intent audioIntent
							= new Intent(audioService.getPrevAction(), null,
							this, audioService.getClass());
					startService(audioIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent audioIntent
							= new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(audioIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two modes using the stored value, not the playlist field.
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, each with a confirming
				// toast.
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
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		// The item id carries the playlist position; -1 and unknown groups fall through to super.
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1:
					if (ringtoneAllowed) {
						// Writing system settings must be allowed before storage permission is requested
						if (canWriteSettings()) {
							requestStoragePermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				// Same two-step flow as the ringtone case, under request code 2.
				case 2:
					if (notificationSoundAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3:
					if (alarmSoundAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				// Builds the caption with describeTrack and falls back to the shareFallbackId
				// label; nothing is sent when there is no playlist or item.
				case 4:
					if (shareAllowed) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem clickedItem = playlist.getItem(position);
							if (clickedItem != null) {
								String caption = describeTrack(clickedItem);
								if (caption.length() == 0) {
									caption = getString(R.string.listening_to,
											SourceLabels.getLabel(this, shareFallbackId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, caption);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				case 6:
					// Only stores the item and shows dialog 3; onPrepareDialog(3) starts the
					// actual lookup.
					if (playlist != null) {
						AudioItem clickedItem = playlist.getItem(position);
						if (clickedItem != null) {
							clickedItem.type.isLiveStream();
							pendingTrackInfoItem = clickedItem;
							showDialog(3);
						}
					}
					break;
				// Downloads a non-stream downloadable track and plays it when ready: with autoplay
				// set, AudioCacheServiceReceiver plays it on DOWNLOADED or ALREADY_IN_CACHE. Group
				// 12 differs only in the last download argument and the AUTOPLAY extra.
				case 11:
					if (playlist != null) {
						AudioItem clickedItem = playlist.getItem(position);
						if (clickedItem != null && clickedItem.isDownloadable()
								&& !clickedItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(clickedItem.uri, false, true);
							} else {
								// Start cache service and download
								Intent cacheIntent
										= new Intent("com.mivorio.dev710560.app759813.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI", clickedItem.uri);
								cacheIntent.putExtra("com.mivorio.dev710560.app759813.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
							// Analytics events
							String eventName = getAnalyticsEventName();
							String contentType = getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem clickedItem = playlist.getItem(position);
						if (clickedItem != null && clickedItem.isDownloadable()
								&& !clickedItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(clickedItem.uri, false, false);
							} else {
								// Start cache service and download
								Intent cacheIntent
										= new Intent("com.mivorio.dev710560.app759813.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI", clickedItem.uri);
								cacheIntent.putExtra("com.mivorio.dev710560.app759813.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
				// Cancelling needs a bound cache service; unlike download and delete there is no
				// startService fallback.
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem clickedItem = playlist.getItem(position);
						if (clickedItem != null) {
							cacheService.cancelDownload(clickedItem.uri);
						}
					}
					break;
				// Deletes directly through the bound service, or asks a started cache service to
				// delete by uri.
				case 19:
					if (playlist != null) {
						AudioItem clickedItem = playlist.getItem(position);
						if (clickedItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(clickedItem.uri);
							} else {
								// Start cache service and delete
								Intent cacheIntent
										= new Intent("com.mivorio.dev710560.app759813.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI", clickedItem.uri);
								startService(cacheIntent);
							}
						}
					}
					break;
				// Groups 14 and 15 both play the chosen position.
				case 14: {
					playTrackAt(position);
					// Analytics events
					String eventName = getAnalyticsEventName();
					String contentType = getActivityTitleForAnalytics();
					break;
				}
				case 15: {
					playTrackAt(position);
					// Analytics events
					String eventName = getAnalyticsEventName();
					String contentType = getActivityTitleForAnalytics();
					break;
				}
				// Pause and stop act only on the service's current track of this same list; other
				// positions are ignored.
				case 16:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent audioIntent
									= new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(audioIntent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent audioIntent
									= new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(audioIntent);
						}
					}
					break;
				// Rewinds: the current track seeks to 0, and the stored cache position under its
				// url is reset to 0. Without a cache service a non-current track changes nothing,
				// so the redraw is skipped.
				case 18:
					if (audioService != null && playlist != null) {
						boolean sendBroadcast = true;
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.putInt(playlist.getUrl(position), 0);
							}
						} else {
							if (cacheService != null) {
								cacheService.putInt(playlist.getUrl(position), 0);
							} else {
								sendBroadcast = false;
							}
						}
						if (sendBroadcast) {
							RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
							if (playlistAdapter != null) {
								playlistAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); // MivorioActivity
		setToolbarTitle(R.string.Audio275626_activity_title);
		// The control bar is inflated from a ViewStub; with NO_ID as inflated id, the inflated
		// root keeps the id from its own layout.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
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
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		// Layout order matters here: the layout manager must exist before refreshList scrolls it.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		syncPending = false;
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean needLoadingDialog = false;
		// Restores the track-info dialog state, the title and the refresh flags. A pending lookup
		// item marks that the loading dialog must come back.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				needLoadingDialog = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Now set up playlist and load (or expand) if necessary
		if (!Audio275626_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check whether the playlist has to be expanded by the playlist manager
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio275626_track_types, R.array.Audio275626_track_files);
			// When the manager is idle, an expandable list is loaded through it and shown later by
			// broadcast, while a plain list is built here from the resource arrays and shown at
			// once.
			if (playlistExpandable) {
				// Always set the refresh pending flag for loading or expanding:
				refreshPending = true;
				// Example: with a dialog showing or a lookup pending the max age is 0, otherwise
				// 86400000 ms, that is 24 hours.
				loadPlaylist(showingTrackInfo || needLoadingDialog ? 0L : 86400000L);
			} else {
				// Build the playlist directly from the resource arrays
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio275626/playlist_759813_710560_275626";
				expander = expander.withResources(
						this,
						R.array.Audio275626_track_files,
						R.array.Audio275626_track_titles,
						R.array.Audio275626_track_descriptions,
						R.array.Audio275626_track_types);
				expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// The manager is already working and its broadcast will deliver the list; a fresh
			// start recomputes whether the list is expandable, and the animation resumes while
			// expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio275626_track_types, R.array.Audio275626_track_files);
				refreshPending = playlistExpandable;
			}
			if (Audio275626_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.attach(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
		// Records the display rotation at creation time.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 applies the toolbar theme's colors until onToolbarSwatchReady supplies real ones.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Dialog 2 is a managed dialog built once around trackInfoView; both of its exits
			// clear showingTrackInfo.
			case 2:
				LayoutInflater li = LayoutInflater.from(this);
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener(){
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			// Dialog 3 is an indeterminate progress dialog shown while track info loads.
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface arg0) {
						// Cancelling aborts the lookup, and removeDialog(3) discards the dialog so
						// the next showDialog(3) builds a fresh one.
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater(); // Action bar menu
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Set Share menu item visible or not
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only while a load or expand is pending, and a deferred animation
		// request is replayed now that it exists.
		if (refreshPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Delegates to the base class's three-argument overload, passing the inflater.
		return super.onCreateOptionsMenu(inflater, menu, false); // MivorioActivity
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		// Dropping the service reference ends every later service call made through the null
		// checks.
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Saves the list position before expanding so refreshList returns to the same row.
			case R.id.refresh:
				// Save list position and reload playlist
				savePlaybackPosition();
				expandPlaylist();
				// Analytics events
				String eventName = getAnalyticsEventName();
				String contentType = getActivityTitleForAnalytics();
				handled = true;
				break;
			// Shuffle items leave handled false, so super also receives them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
			// With a service track, the caption uses the service's now-playing text plus the uri
			// of a remote item, even when another list is playing. Otherwise it uses the local
			// current item, and the fallback label covers an empty result.
			case R.id.share:
				String caption = "";
				if (audioService != null && audioService.hasTrack()) {
					String track = audioService.getNowPlayingText();
					if (track != null) {
						if (track.length() > 0 && !track.equals(getString(R.string.no_track))) {
							caption = getString(R.string.listening_to, track);
						}
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null) {
						if (item2.isRemote()) {
							if (caption.length() > 0) {
								caption += " ";
							}
							caption += item2.uri;
						}
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						caption = describeTrack(playlist.getCurrentItem());
					}
				}
				if (caption.length() == 0) {
					caption = getString(R.string.listening_to,
							SourceLabels.getLabel(this, shareFallbackId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, caption);
				startActivity(sendIntent);
				handled = true;
				break;
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent audioIntent
							= new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(audioIntent);
				}
				handled = true;
				break;
		}
		return (handled || super.onOptionsItemSelected(item)); // MivorioActivity
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause, so returning to the screen restores the
		// scroll.
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills dialog 2 from the stored fields; each of the artist, album, year, stream and
		// description sections, with heading and separator, is shown only when its text is
		// non-empty.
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
				View artistHeading
						= trackInfoView.findViewById(R.id.artist_heading);
				View artistLine
						= trackInfoView.findViewById(R.id.artist_line);
				TextView artistText
						= trackInfoView.findViewById(R.id.artist_text);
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
				View albumHeading
						= trackInfoView.findViewById(R.id.album_heading);
				View albumLine
						= trackInfoView.findViewById(R.id.album_line);
				TextView albumText
						= trackInfoView.findViewById(R.id.album_text);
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
				View yearHeading
						= trackInfoView.findViewById(R.id.year_heading);
				View yearLine
						= trackInfoView.findViewById(R.id.year_line);
				TextView yearText
						= trackInfoView.findViewById(R.id.year_text);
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
				View shoutcastHeading
						= trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine
						= trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText
						= trackInfoView.findViewById(R.id.shoutcast_text);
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
				View descriptionHeading
						= trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine
						= trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText
						= trackInfoView.findViewById(R.id.description_text);
				// Only the description section restores the saved scroll, because the scroll view
				// holds the long text.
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
						// Restore the saved scroll position once laid out
						final ScrollView scrollView
								= trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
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
			// Dialog 3 starts the info lookup. A live stream uses CacheTask unless its
			// location equals lastBadHtml, in which case empty Shoutcast info is shown at once. A
			// non-stream item is read from assets or from a file.
			final AudioItem savedItem = pendingTrackInfoItem;
			if (savedItem != null) {
				if (savedItem.type.isLiveStream()) {
					// A uri that matches lastBadHtml shows empty stream info at once instead of
					// fetching.
					if (isNewHtml(savedItem.uri)) {
						pendingTrackInfoItem = savedItem;
						AudioTrackListener listener = new AudioTrackListener(this, savedItem);
						CacheTask infoTask = new CacheTask(listener);
						trackInfoTask = infoTask;
						infoTask.execute(new String[]{savedItem.uri});
					} else {
						showTrackInfo(savedItem, TrackInfo2.empty());
					}
				} else {
					pendingTrackInfoItem = savedItem;
					TrackInfoHandler infoHandler
							= new TrackInfoHandler(this, savedItem);
					// Asset items are opened from the APK; other items are read as files by path.
					if (savedItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(infoHandler);
						trackInfoTask = assetTask;
						try {
							String filename = savedItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
							// or empty folder opens the uri alone.
							String prefixedFilename = folder != null && !"".equals(folder)
									? folder + "/" + filename : filename;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(prefixedFilename)});
						} catch (IOException exc) {
							exc.printStackTrace();
							// A missing asset clears the lookup state and posts TrackInfoUpdater
							// for the item.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoUpdater(this, savedItem));
							}
						}
					} else {
						FileInfoTask fileTask = new FileInfoTask(infoHandler);
						trackInfoTask = fileTask;
						fileTask.execute(new String[]{savedItem.uri});
					}
				}
			} else {
				// Dialog 3 without a pending item posts TrackErrorToast.
				if (handler != null) {
					handler.post(
							new TrackErrorToast(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set shuffle mode menu item selection from preference
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem selectedItem = null;
				// Checks the submenu entries matching the stored modes each time the menu opens,
				// so changes from the indicator buttons show up there too.
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					selectedItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
				} else {
					selectedItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
				}
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		// Set repeat mode menu item selection from preference
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatMenu = repeatModeItem.getSubMenu();
			if (repeatMenu != null) {
				MenuItem selectedItem = null;
				Playlist.RepeatMode mode = loadRepeatMode();
				int repeatModeId;
				switch (mode) {
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						repeatModeId = R.id.repeat_mode_off;
						break;
				}
				selectedItem = repeatMenu.findItem(repeatModeId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from requestStoragePermission, and pendingRequestType supplies the
		// playlist position; an empty result array means the request was cancelled.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted--do the pending action
					setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared on every outcome, including codes handled by super.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are refreshed on restart: EXPANDED re-expands, SAVED reloads with
		// a 24-hour max age, and other statuses change nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Audio275626_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The lookup item is stored only while pending; onCreate uses its presence to show the
		// loading dialog again.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while dialog 2 is showing; otherwise the stored value
		// is kept.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView
					= trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is read on every start, so preference changes take effect after
		// returning to the screen.
		streamMode = PodcastPreferences.getPlayerType(this);
		// Binding with START creates the service if needed; the connection callback then syncs the
		// playlist and controls.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.mivorio.dev710560.app759813.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev710560.app759813.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound with the player; its connection selects this activity's
		// cache file.
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev710560.app759813.AudioCache.action.START",
					null, this, AudioCacheService.class);
			// cacheBound takes bindService's return value, true once the bind request is accepted,
			// before any connection.
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, which keeps registration and
		// onStop's unregistering in step.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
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
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev710560.app759813.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev710560.app759813.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev710560.app759813.Audio275626.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev710560.app759813.Audio275626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev710560.app759813.Audio275626.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev710560.app759813.Audio275626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev710560.app759813.Audio275626.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev710560.app759813.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev710560.app759813.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(audioCacheServiceReceiver, filter);
		}
		// Refreshes the controls in case the service is already bound.
		updateProgressBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Save the playlist unless the playlist manager is already saving or expanding it
		if (playlistExpandable
				&& !Audio275626_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancelling stops the status loop, which checks isCancelled on each track.
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		if (progressBlinker != null) {
			progressBlinker.stop();
		}
		// Unbinds even a bind still in progress, then resets both flags so the next onStart binds
		// again.
		if (serviceBound || serviceStarting) {
			this.unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound) {
			this.unbindService(cacheConnection);
			cacheBound = false;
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
		// The cached views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 leaves the control panel's background unchanged; the text color is still applied,
		// where -1 means the toolbar theme's color.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controlPanel
					= findViewById(R.id.music_controls);
			if (controlPanel != null) {
				controlPanel.setBackgroundColor(toolbarColor);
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

	// Member classes
	final class CacheStatusTask extends AsyncTask {
		/**
		 * Reconciles the cache entries with the playlist and the service's playback on a worker
		 * thread, reading the activity's fields through this reference, and reports whether any
		 * entry changed.
		 */
		Audio275626 activity;

		/**
		 * Returns a Boolean that onPostExecute uses to decide whether the rows need redrawing; the
		 * per-track loops end early when the task is cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			final AudioCacheService cacheService = activity.cacheService;
			Playlist syncPlaylist = activity.playlist;
			if (syncPlaylist != null
					&& cacheService != null) {
				boolean cachingEnabled = CachePreferences.isEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlaying
							= syncPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// A track is current only when the service holds this list; otherwise
					// AudioItem.empty() stands in as the current track.
					AudioItem currentTrack = isPlaying
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = syncPlaylist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = syncPlaylist.getItem(i);
						if (item != null) {
							String currentFile = item.uri;
							boolean isCurrentFile = item.isSameTrack(currentTrack);
							if (cacheService.contains(currentFile)) {
								CacheItem cacheItem
										= cacheService.getItem(currentFile);
								// Clear the cached flag if caching is off or the cached file is gone
								boolean cached = cacheItem.downloaded;
								if (cached) {
									boolean exists = false;
									// exists stays false when caching is off, so every downloaded
									// flag is cleared. Example: caching disabled and three
									// downloaded entries gives three putBoolean(false) calls.
									if (cachingEnabled
											&& cacheService != null
											&& currentFile != null
											&& currentFile.length() > 0) {
										String filepath = cacheService.getText(currentFile);
										exists = new File(filepath).exists();
									}
									if (!exists) {
										cacheService.putBoolean(currentFile, false);
										changed = true;
									}
								}
								// When auto-download is configured, start downloading queued tracks
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are downloaded without autoplay, and only when
								// auto-download is on and the item is a downloadable non-stream.
								if (autoDownload
										&& state
										== CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()
											&& !item.type.isLiveStream()) {
										cacheService.download(item.uri, false, false);
									}
								} else if ((state
										== CacheItem.CacheState.PLAYING)
										|| (state
										== CacheItem.CacheState.STREAMING)) {
									// If not currently playing, mark track as stopped
									if (!isPlaying || !isCurrentFile) {
										// A PLAYING or STREAMING entry that is not this list's
										// current track is reset to STOPPED.
										cacheService.putTyped(currentFile,
												CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// Mark the current track with the service's playback state
							if (isPlaying && isCurrentFile) {
								// The current track is marked STREAMING or PLAYING while playing
								// and PAUSED while paused; a stopped service leaves its entry as
								// it is.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheService.putTyped(currentFile,
												CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										cacheService.putTyped(currentFile,
												CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									cacheService.putTyped(currentFile,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// No audio service, still check that cached files exist
					int trackCount = syncPlaylist.size();
					// Without a service only the downloaded-file check runs; playback states are
					// left unchanged.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = syncPlaylist.getItem(i);
						if (item != null) {
							String currentFile = item.uri;
							if (cacheService.contains(currentFile)) {
								CacheItem cacheItem = cacheService.getItem(currentFile);
								boolean cached = cacheItem.downloaded;
								if (cached) {
									boolean exists = false;
									if (cachingEnabled
											&& cacheService != null
											&& currentFile != null
											&& currentFile.length() > 0) {
										String filepath = cacheService.getText(currentFile);
										exists = new File(filepath).exists();
									}
									if (!exists) {
										cacheService.putBoolean(currentFile, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (syncPlaylist != null && cacheService == null) {
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// Skipped when cancelled; the rows are redrawn only when an entry changed.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
