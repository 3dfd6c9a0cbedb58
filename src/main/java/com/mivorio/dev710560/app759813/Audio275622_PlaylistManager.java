/*
 * An Android IntentService that loads, expands and saves a shared playlist on its worker thread
 * and reports each outcome by broadcast. onHandleIntent dispatches on the action: LOAD reads a
 * saved playlist through a PlaylistLoader and keeps it only if it is recent enough; EXPAND
 * rebuilds the current playlist from four string-array resources through a PlaylistExpander and
 * can then save it; SAVE writes the current playlist. The static currentPlaylist is the state
 * handed between these actions. Each status change goes through setStatus, which also writes it to
 * SharedPreferences so the static queries can read progress from any Context. CANCEL is caught in
 * onStartCommand, which sets a flag and cancels the live loader or expander.
 */
package com.mivorio.dev710560.app759813;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio275622_PlaylistManager extends IntentService
{
  /**
   * Shared by all instances and not volatile; replaced after a successful LOAD or EXPAND and by
   * setCurrentPlaylist, and read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  /**
   * In-memory copy of the persisted status; broadcastError and onDestroy read this field rather
   * than the preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
   * onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Only ever set to true, so once CANCEL arrives every later LOAD or EXPAND handled by this
   * instance ends as cancelled; SAVE does not check it.
   */
  private volatile boolean cancelled;

  public Audio275622_PlaylistManager()
  {
    super("Audio275622_PlaylistManager");
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns the saved playlist only when it is FRESH. Otherwise returns null, with status STALE,
   * NOT_FOUND or ERROR_LOADING, or left unchanged when the loader reports cancelled or failed.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
    {
      try
      {
        // The clock is read before loading, so age is measured from when the request began. With a
        // loader timestamp 1000 ms before now and the default maximum of 86400000, age is 1000 and
        // the playlist is FRESH; a timestamp in the future gives a negative age, which is rejected
        // unless the maximum is zero or less.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          long age = now - this.loader.timestamp;
          // a non-positive maximum age accepts the saved copy whatever its age
          if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
          {
            Playlist playlist = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            return playlist;
          }
          // A stale copy is still read by the loader, but the caller gets null and the STALE
          // status explains why.
          setStatus(PlaylistStatus.STALE);
        }
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
        return null;
      }
      catch (IOException ioException)
      {
        // After an IOException control falls through to the final return null with status
        // ERROR_LOADING.
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return null;
  }

  /**
   * valueOf round-trips the name() written by setStatus; any other stored string would make it
   * throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev710560.app759813.Audio275622.PlaylistManager", 0);
    if ((preferences != null) && (preferences.contains("STATUS")))
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * On success broadcasts PLAYLIST_SAVED with the file name; on a missing playlist or name, or an
   * IOException, sets ERROR_SAVING first so broadcastError reports that status.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replacing the loader field lets CANCEL reach this save, while onDestroy leaves it alone
    // because the status is SAVING.
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null)
      return;
    try
    {
      this.loader.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      Intent savedIntent = new Intent();
      savedIntent.setAction("com.mivorio.dev710560.app759813.Audio275622.PlaylistManager.broadcast.PLAYLIST_SAVED");
      savedIntent.addCategory("android.intent.category.DEFAULT");
      savedIntent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", fileName);
      sendBroadcast(savedIntent);
      return;
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * commit writes synchronously, so a status read through getStatus right after this call sees the
   * new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app759813.Audio275622.PlaylistManager", 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.mivorio.dev710560.app759813.Audio275622.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    // The status comes from the field, so callers must call setStatus before this method.
    errorIntent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      errorIntent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      errorIntent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(errorIntent);
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    // These queries read the last persisted status, which stays in the preferences after the
    // service has stopped.
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus status = getStatus(wrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus status = getStatus(wrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // A running save is allowed to finish when the service is destroyed; loads and expansions are
    // cancelled.
    if (this.status != PlaylistStatus.SAVING)
      if ((this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev710560.app759813.Audio275622.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME");
        // The default maximum age is 86400000 ms, which is 24 hours.
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
        // Cancellation wins over the result: even a loaded playlist is dropped and
        // CANCELLED_LOADING is broadcast.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        if (playlist == null)
        {
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.mivorio.dev710560.app759813.Audio275622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory("android.intent.category.DEFAULT");
          // Receivers learn the reason from the status: STALE, NOT_FOUND or ERROR_LOADING, or
          // still LOADING when the loader reported failure without throwing.
          notLoadedIntent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", fileName);
          sendBroadcast(notLoadedIntent);
          return;
        }
        if (playlist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.mivorio.dev710560.app759813.Audio275622.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // The shared playlist is replaced before the broadcast so receivers that call
          // getCurrentPlaylist see the new one.
          currentPlaylist = playlist;
          loadedIntent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME", fileName);
          sendBroadcast(loadedIntent);
        }
        return;
      }
      if ("com.mivorio.dev710560.app759813.Audio275622.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works from a snapshot, so a later change to currentPlaylist does not affect
        // this run.
        Playlist source = currentPlaylist;
        if (source != null)
        {
          String playlistId = source.id;
          // Each id defaults to 0 when the extra is absent; the intent must name four string-array
          // resources for getStringArray to succeed.
          int filesResId = intent.getIntExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // Only an empty name skips the flag; a null name passes this test, and savePlaylist then
          // rejects it with ERROR_SAVING.
          if (!"".equals(fileName))
            saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist expanded = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          }
          else if (source != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new Playlist.PlaylistExpander(source.id, source.name);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation is checked before the null result, so a cancelled expansion reports
          // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded == null)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          setStatus(PlaylistStatus.EXPANDED);
          if (expanded != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.mivorio.dev710560.app759813.Audio275622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expanded;
            expandedIntent.putExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            sendBroadcast(expandedIntent);
          }
          // The save runs on the same worker thread after the EXPANDED broadcast, moving the
          // status on to SAVING and then SAVED or ERROR_SAVING.
          if (saveAfterExpanding)
            savePlaylist(expanded, fileName);
          return;
        }
        // Reached only when there is no current playlist to expand; the error carries neither a
        // file name nor a playlist id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.mivorio.dev710560.app759813.Audio275622.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again, or ERROR_SAVING when the playlist or file name is
        // missing.
        setStatus(PlaylistStatus.SAVING);
        String fileName = intent.getStringExtra("com.mivorio.dev710560.app759813.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, fileName);
        return;
      }
      if ("com.mivorio.dev710560.app759813.Audio275622.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }

  // CANCEL is handled here, before the intent is queued, so it can stop work already running in onHandleIntent
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so cancellation takes
    // effect while onHandleIntent is still busy with earlier work.
    if ((intent != null) && ("com.mivorio.dev710560.app759813.Audio275622.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still passed on and queued; when onHandleIntent reaches it, that branch
    // does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
