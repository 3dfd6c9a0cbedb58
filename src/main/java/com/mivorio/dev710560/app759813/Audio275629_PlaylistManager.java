/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL intent actions. Each step records a PlaylistStatus both in a volatile
 * field and in a private SharedPreferences file, so the static helpers can read progress from any
 * ContextWrapper. Outcomes are reported as broadcasts. A loaded or expanded playlist is kept in a
 * static field shared across service instances. EXPAND works on whatever that field holds, so a
 * LOAD or setCurrentPlaylist call must come first. CANCEL is intercepted in onStartCommand on the
 * main thread and flags the loader and expander the worker may still be using.
 */
package com.mivorio.dev710560.app759813;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275629_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy read and flag these objects on the main thread
	 * while onHandleIntent replaces and uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, in onStartCommand; this class has no code that clears it.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last setStatus call; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy
	 * its name into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives one service instance and stays readable through getCurrentPlaylist
	 * after the service stops.
	 */
	private static Playlist currentPlaylist;

	public Audio275629_PlaylistManager() {
		super("Audio275629_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load skips the status update, leaves status at LOADING and
				// returns null; the caller then checks loader.isCancelled.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With the default maxAgeMillis of 86,400,000, a timestamp 25 hours before
					// startTime gives age 90,000,000, which is STALE and returns null. A timestamp
					// after startTime gives a negative age, which is also stale. A maxAgeMillis of
					// zero or less turns the age check off.
					long age = startTime - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (final FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the same preferences file that setStatus writes and returns UNKNOWN when no status has
	 * been stored. Enum.valueOf throws IllegalArgumentException if the stored string is not a
	 * constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = ctx.getSharedPreferences(
				"com.mivorio.dev710560.app759813.Audio275629.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusStr = PlaylistStatus.UNKNOWN.name();
			statusStr = prefs.getString("STATUS", statusStr);
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null or empty filename fails before any loader is created. The error broadcast then
		// carries no FILENAME extra when filename is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Set again here because the EXPAND path calls this method directly, after its status has
		// moved to EXPANDED.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent intent = new Intent();
				intent.setAction("com.mivorio.dev710560.app759813.Audio275629.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(
						"com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(intent);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field is set first because broadcastError reads it. commit() writes synchronously, so a
	 * getStatus right after this call sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev710560.app759813.Audio275629.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra uses the field that setStatus has just updated. FILENAME and PLAYLIST_ID
	 * are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev710560.app759813.Audio275629.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.mivorio.dev710560.app759813.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			intent.putExtra(
					"com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					"com.mivorio.dev710560.app759813.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * These three helpers read the persisted status, so they report the last recorded state even
	 * when no service instance is running.
	 */
	static boolean isExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left unflagged, so an in-progress save is not
		// marked cancelled.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Returns early when the intent is null.
		if (intent == null)
			return;

		final String action = intent.getAction();

		if ("com.mivorio.dev710560.app759813.Audio275629.PlaylistManager.action.LOAD"
				.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent
					.getStringExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME");
			final long maxAgeMillis = intent
					.getLongExtra(
							"com.mivorio.dev710560.app759813.PlaylistManager.extra.MAX_AGE_MILLISECS",
							24L * 60L * 60L * 1000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is tested before the null result, so a cancelled load reports
			// CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
			if (cancelled
					|| ((loader != null) && (loader.isCancelled()) || ((expander != null) && expander
							.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (newPlaylist == null) {
				// The STATUS extra here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
				// when the loader reported failure.
				final Intent notLoadedIntent = new Intent();
				notLoadedIntent
						.setAction("com.mivorio.dev710560.app759813.Audio275629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent
						.putExtra(
								"com.mivorio.dev710560.app759813.PlaylistManager.extra.STATUS",
								status.name());
				notLoadedIntent
						.putExtra(
								"com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME",
								filename);
				sendBroadcast(notLoadedIntent);
			} else if (newPlaylist != null) {
				final Intent loadedIntent = new Intent();
				loadedIntent
						.setAction("com.mivorio.dev710560.app759813.Audio275629.PlaylistManager.broadcast.PLAYLIST_LOADED");
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Assigned before the broadcast so receivers calling getCurrentPlaylist see the
				// new playlist. The status stays FRESH, as set by loadPlaylist.
				currentPlaylist = newPlaylist;
				loadedIntent
						.putExtra(
								"com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME",
								filename);
				sendBroadcast(loadedIntent);
			}
		} else if ("com.mivorio.dev710560.app759813.Audio275629.PlaylistManager.action.EXPAND"
				.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;
			// Copied into a local so a concurrent setCurrentPlaylist cannot change the source
			// midway through expansion.
			final Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				final String playlistId = sourcePlaylist.id;
				final int filesResId = intent
						.getIntExtra(
								"com.mivorio.dev710560.app759813.PlaylistManager.extra.FILES_RES_ID",
								0);
				final int titlesResId = intent
						.getIntExtra(
								"com.mivorio.dev710560.app759813.PlaylistManager.extra.TITLES_RES_ID",
								0);
				final int descResId = intent
						.getIntExtra(
								"com.mivorio.dev710560.app759813.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				final int trackTypesResId = intent
						.getIntExtra(
								"com.mivorio.dev710560.app759813.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);
				final String filename = intent
						.getStringExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME");
				// An empty filename disables saving. A null filename passes this test, and
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent
								.getBooleanExtra(
										"com.mivorio.dev710560.app759813.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
								sourcePlaylist.name);
						if (expander != null) {
							final String files[] = res
									.getStringArray(filesResId);
							final String titles[] = res
									.getStringArray(titlesResId);
							final String descriptions[] = res
									.getStringArray(descResId);
							final String trackTypes[] = res
									.getStringArray(trackTypesResId);
							// Metadata is copied from the source, while the track data comes from
							// the four string-array resources named in the extras.
							expander.description = sourcePlaylist.description;
							expander.imageUrl = sourcePlaylist.imageUrl;
							expander.author = sourcePlaylist.author;
							expander.link = sourcePlaylist.link;
							playlist = expander.expand(files, titles, descriptions,
									trackTypes).build();
						}
					}
				}

				// An expander cancel takes precedence over a null result, so a cancelled expansion
				// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					// EXPANDED is recorded first; the optional save below then moves the status on
					// to SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					if (playlist != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent
								.setAction("com.mivorio.dev710560.app759813.Audio275629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaces the shared playlist before broadcasting, so a later SAVE action
						// writes the expanded version.
						currentPlaylist = playlist;
						expandedIntent
								.putExtra(
										"com.mivorio.dev710560.app759813.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
						sendBroadcast(expandedIntent);
					}

					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
			}
		} else if ("com.mivorio.dev710560.app759813.Audio275629.PlaylistManager.action.SAVE"
				.equals(action)) {
			// SAVE writes whatever the static playlist holds at this moment; with none loaded,
			// savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			final String filename = intent
					.getStringExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		} else if ("com.mivorio.dev710560.app759813.Audio275629.PlaylistManager.action.CANCEL"
				.equals(action)) {
			// Ignore - handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null)
				&& "com.mivorio.dev710560.app759813.Audio275629.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())) {
			// This runs on the main thread before the intent is queued, so the flags reach a
			// worker that is still busy with an earlier intent.
			cancelled = true;

			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if (expander != null) {
				expander.cancel();
			}

			// super.onStartCommand still queues the CANCEL intent, which onHandleIntent then
			// ignores.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
