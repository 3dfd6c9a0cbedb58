/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, chosen by the
 * intent's action, and reports each outcome as a broadcast with filename, playlist id or status
 * extras. Each step writes a PlaylistStatus both to a volatile field and to private
 * SharedPreferences, so the static status queries can read it from any context, even with no
 * running service. The static currentPlaylist links the jobs: LOAD and EXPAND replace it before
 * broadcasting, and EXPAND and SAVE read from it. A CANCEL intent is caught in onStartCommand on
 * the main thread, which flags and cancels whatever loader or expander the worker thread holds.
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

public class Audio275630_PlaylistManager extends IntentService {

/**
 * Written on the worker thread but read on the main thread by onStartCommand and onDestroy, hence
 * volatile; the same holds for loader.
 */
private volatile Playlist.PlaylistExpander expander;
/**
 * Last value given to setStatus; broadcastError and the NOT_LOADED broadcast send it, and
 * onDestroy reads it to leave a save alone.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
/**
 * Set only by a CANCEL intent in onStartCommand and never reset in this class, so it stays true
 * for the rest of this service instance.
 */
private volatile boolean cancelled;
private volatile Playlist.PlaylistLoader loader;
/**
 * Static so it outlives each service instance.
 */
private static Playlist currentPlaylist;
//=====================================================
public Audio275630_PlaylistManager()
{
	super("Audio275630_PlaylistManager");
}
//=====================================================
static Playlist getCurrentPlaylist()
{
	return currentPlaylist;
}
//=====================================================
private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSecs)
{
	// Kept in the field rather than a local so onStartCommand and onDestroy can cancel this load
	// from the main thread.
	loader = new Playlist.PlaylistLoader();
	Playlist p = null;
	if (null != loader)
	{
		// FileNotFoundException is a subclass of IOException, so it must be caught first to report
		// NOT_FOUND rather than ERROR_LOADING.
		try {
			long now = System.currentTimeMillis();
			loader.load(this, playlistFilename);
			// A cancelled or failed load sets no status here and returns null, so the caller's
			// LOADING status is left in place.
			if (!loader.isCancelled() && !loader.hasFailed())
			{
				// A stored playlist older than maxAgeMilliSecs is treated as stale
				long ageMilliSecs = now - loader.timestamp;
				// A maxAge of zero or less turns the check off; a negative age means the stored
				// timestamp lies in the future. With the default 86,400,000 ms, a playlist stored
				// 25 hours ago has age 90,000,000, so it is STALE and null is returned.
				if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs))
				{
					setStatus(PlaylistStatus.STALE);
				} else {
					p = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			// Issue loading file
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
	}
	return p;
}
//=====================================================
static PlaylistStatus getStatus(ContextWrapper context)
{
	// Falls back to UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException for a
	// name that is not a constant, but setStatus only stores name() values.
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences s = context.getSharedPreferences("com.mivorio.dev710560.app759813.Audio275630.PlaylistManager", Context.MODE_PRIVATE);
	if (null != s && s.contains("STATUS"))
		status = PlaylistStatus.valueOf(s.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	return status;
}
//=====================================================
static void setCurrentPlaylist(Playlist playlist)
{
	currentPlaylist = playlist;
}
//=====================================================
private void savePlaylist(Playlist playlist, String playlistFilename)
{
	// A null playlist, such as SAVE arriving before any playlist was published, ends here with
	// ERROR_SAVING.
	if (null == playlist || null == playlistFilename || "".equals(playlistFilename))
	{
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
		return;
	}
	// While status is SAVING, onDestroy does not touch this loader's state.
	setStatus(PlaylistStatus.SAVING);
	loader = new Playlist.PlaylistLoader(playlist);
	if (null != loader)
	{
		try {
			loader.save(this, playlistFilename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev710560.app759813.Audio275630.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", playlistFilename);
			sendBroadcast(intent);
		} catch (IOException e) {
			// Issue saving playlist
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}
}
//=====================================================
private void setStatus(PlaylistStatus status)
{
	// Must happen before any broadcastError call, since that method reads this field for its
	// STATUS extra.
	this.status = status;
	SharedPreferences s = getSharedPreferences("com.mivorio.dev710560.app759813.Audio275630.PlaylistManager", Context.MODE_PRIVATE);
	if (null != s)
	{
		SharedPreferences.Editor e = s.edit();
		if (null != e)
		{
			e.putString("STATUS", status.name());
			// commit writes synchronously, so a getStatus call right afterwards sees the new
			// value.
			e.commit();
		}
	}
}
//=====================================================
private void broadcastError(String playlistFilename, String playlistId)
{
	Intent intent = new Intent();
	intent.setAction("com.mivorio.dev710560.app759813.Audio275630.PlaylistManager.broadcast.ERROR");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	// Every error broadcast carries the status; filename and playlist id are added only when not
	// null.
	intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.STATUS", status.name());
	if (null != playlistFilename)
		intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", playlistFilename);
	if (null != playlistId)
		intent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	sendBroadcast(intent);
}
//=====================================================
static boolean isExpanding(ContextWrapper context)
{
	// Reads the persisted status, so it works from any ContextWrapper without a service instance.
	return (getStatus(context) == PlaylistStatus.EXPANDING);
}
//=====================================================
static boolean isLoadingOrExpanding(ContextWrapper context)
{
	PlaylistStatus status = getStatus(context);
	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
}
//=====================================================
static boolean isSavingOrExpanding(ContextWrapper context)
{
	PlaylistStatus status = getStatus(context);
	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
}
//=====================================================
@Override
public void onCreate()
{
	super.onCreate();
}
//=====================================================
@Override
public void onDestroy()
{
	// Saving is not interrupted
	if (status != PlaylistStatus.SAVING && null != loader && (loader.isPending() || loader.isRunning()))
		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	// Runs when the service is destroyed, including after stopSelf from a CANCEL.
	if (null != expander && (expander.isPending() || expander.isRunning()))
		expander.cancel();
	super.onDestroy();
}
//=====================================================
@Override
protected void onHandleIntent(Intent intent)
{
	// Intents arrive here one at a time in arrival order, so a LOAD queued behind an EXPAND waits
	// for it to finish.
	if (null != intent)
	{
		String action = intent.getAction();
		if ("com.mivorio.dev710560.app759813.Audio275630.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME");
			long maxAge = intent.getLongExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
			if (null == filename || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Any of the three cancel signals turns the result into CANCELLED_LOADING, even when a
			// playlist was read.
			if (cancelled || null != loader && loader.isCancelled() || null != expander && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (null != playlist)
			{
				// Broadcast message saying it has loaded
				if (null != playlist)
				{
					Intent i = new Intent();
					i.setAction("com.mivorio.dev710560.app759813.Audio275630.PlaylistManager.broadcast.PLAYLIST_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast so a receiver calling getCurrentPlaylist gets
					// the playlist just loaded.
					currentPlaylist = playlist;
					i.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(i);
				}
			} else {
				// Broadcast message saying failed to load
				Intent i = new Intent();
				i.setAction("com.mivorio.dev710560.app759813.Audio275630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Tells receivers why, e.g. STALE, NOT_FOUND or ERROR_LOADING as set in
				// loadPlaylist.
				i.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.STATUS", status.name());
				i.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(i);
			}
		} else if ("com.mivorio.dev710560.app759813.Audio275630.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist workingPlaylist = currentPlaylist;
			Playlist expandedPlaylist = null;
			if (null != workingPlaylist)
			{
				// Kept apart so the error broadcasts after expansion can name the playlist.
				String workingPlaylistId = workingPlaylist.id;
				// All four ids default to 0, which is not a valid resource id, and getStringArray
				// throws Resources.NotFoundException for it, so callers must send every one.
				int filesResId = intent.getIntExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME");
				// A missing filename still passes the empty test and then ends in savePlaylist
				// with ERROR_SAVING.
				boolean saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled)
				{
					expandedPlaylist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, workingPlaylist.id);
				} else if (null != workingPlaylist) {
					// Create and run the expander
					Resources res = getResources();
					if (null != res)
					{
						// Kept in the field so CANCEL or onDestroy can call cancel on it while
						// expand runs.
						expander = new Playlist.PlaylistExpander(workingPlaylist.id, workingPlaylist.name);
						if (null != expander)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = workingPlaylist.description;
							expander.author = workingPlaylist.author;
							expander.link = workingPlaylist.link;
							// Runs on the service's worker thread
							Playlist.PlaylistExpander p = expander.expand(files, titles, descriptions, trackTypes);
							expandedPlaylist = p.build();
						}
					}
				}
				// If it was cancelled during the expansion, throw it away and broadcast error
				if (null != expander && expander.isCancelled())
				{
					// Checked first so a playlist built after a late cancel is dropped and
					// currentPlaylist keeps the unexpanded one.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, workingPlaylistId);
				} else if (null != expandedPlaylist) {
					// Broadcast message saying it is finished
					setStatus(PlaylistStatus.EXPANDED);
					if (null != expandedPlaylist)
					{
						Intent i = new Intent();
						i.setAction("com.mivorio.dev710560.app759813.Audio275630.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						i.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						this.sendBroadcast(i);
					}
					// The save moves status from EXPANDED to SAVING and then to SAVED or
					// ERROR_SAVING.
					if (saveAfterExpansion)
						savePlaylist(expandedPlaylist, filename);
				} else if (!cancelled) {
					// If there was an error during expansion
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// The !cancelled guard stops an already reported CANCELLED_EXPANDING from
					// being followed by this error.
					broadcastError(null, workingPlaylistId);
				}
			} else {
				// With no current playlist expansion cannot start, and the error carries neither
				// filename nor id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.mivorio.dev710560.app759813.Audio275630.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String playlistFilename = intent.getStringExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, playlistFilename);
		} else if ("com.mivorio.dev710560.app759813.Audio275630.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
}
//=====================================================
@Override
public int onStartCommand(Intent intent, int flags, int startId)
{
	if (null != intent)
	{
		String action = intent.getAction();
		// Runs on the main thread before the intent is queued, so CANCEL takes effect while
		// onHandleIntent is busy with an earlier job.
		if ("com.mivorio.dev710560.app759813.Audio275630.PlaylistManager.action.CANCEL".equals(action)) {
			cancelled = true;
			if (null != loader)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (null != expander)
				expander.cancel();
			stopSelf();
		}
	}
	// The CANCEL intent is still queued, but onHandleIntent does nothing with it.
	return super.onStartCommand(intent, flags, startId);
}
//=====================================================
}
