package com.mivorio.dev710560.app759813;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev710560.app759813.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Bound and started service that fronts an AudioCacheMap. It forwards the CacheStore calls to the
 * current map, starts FileDownloader, AudioCacheSaver and AudioCacheLoader, and turns their
 * broadcasts into AudioCache broadcasts. Only one save and one load are tracked at a time, by file
 * name.
 */
public class AudioCacheService extends Service implements CacheStore {
	private final Handler handler = new Handler();

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private boolean loading;
	private String loadingFile;
	private boolean saving;
	private String savingFile;
	/**
	 * Empty means no cache file has been loaded yet. It is set only when a LOADED broadcast
	 * arrives for the file being loaded.
	 */
	private String loadedFile="";
	/**
	 * File to load once the current save reports back, whether it was saved, cancelled or failed.
	 * Empty means none.
	 */
	private String pendingFile="";
	/**
	 * Set to null in onDestroy, so every delegate below checks for null and returns a default.
	 */
	private CacheStore cache=new AudioCacheMap();
	/**
	 * Holds a single external listener; each addListener call replaces the previous one.
	 */
	private CacheStore.Listener listener;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// We want the onRebind method to be called next time this service is bound
		return true;
	}

	@Override
	public void onCreate() {
		// reinit this cache if not already setup
		if(cache==null||cache==AudioCacheMap.EMPTY_CACHE)cache=new AudioCacheMap();
		// add listener for changes to cache use
		cache.addListener(new CacheStore.Listener() {
			@Override
			public void onItemChanged(String item,CacheState type) {
				broadcastStatus(item,type);
				if(listener!=null) {
					listener.onItemChanged(item,type);
				}
			}
		});

		if(downloaderReceiver==null) {
			// Set up an intent filter for Intents that will be fired
			// when a download changes state
			IntentFilter filter=new IntentFilter("com.mivorio.dev710560.app759813.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev710560.app759813.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev710560.app759813.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev710560.app759813.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// register receiver
			downloaderReceiver=new FileDownloaderReceiver();
			if(downloaderReceiver!=null) {
				registerAppReceiver(downloaderReceiver,filter);
			}
		}

		if(saverReceiver==null) {
			// Set up an intent filter for Intents that will be fired
			// when a save finishes, is cancelled or fails
			IntentFilter filter=new IntentFilter("com.mivorio.dev710560.app759813.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev710560.app759813.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev710560.app759813.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// register receiver
			saverReceiver=new AudioCacheSaverReceiver();
			if(saverReceiver!=null) {
				registerAppReceiver(saverReceiver,filter);
				// no saves running
				saving=false;
				savingFile="";
			}
		}

		if(loaderReceiver==null) {
			// Set up an intent filter for Intents that will be fired
			// when a load finishes, is cancelled or fails
			IntentFilter filter=new IntentFilter("com.mivorio.dev710560.app759813.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev710560.app759813.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev710560.app759813.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// register receiver
			loaderReceiver=new AudioCacheLoaderReceiver();
			if(loaderReceiver!=null) {
				registerAppReceiver(loaderReceiver,filter);
				// no loads running
				loading=false;
				loadingFile="";
			}
		}
	}

	/**
	 * From API 33 the receiver is registered as not exported, so only broadcasts from inside this
	 * app reach it. Earlier releases take no such flag.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver,IntentFilter filter) {
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver,filter,Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver,filter);
		}
	}

	/**
	 * The receivers are unregistered before the final save is requested, so this service never
	 * sees that save's result. If no file was ever loaded, loadedFile is empty and saveCache does
	 * nothing.
	 */
	@Override
	public void onDestroy() {
		if(downloaderReceiver!=null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver=null;
		}
		if(saverReceiver!=null) {
			// can't be any saving either
			unregisterReceiver(saverReceiver);
			saverReceiver=null;
			// no saves running
			saving=false;
			// Clearing savingFile lets the final save go ahead even if a save of the same file was
			// still in flight.
			savingFile="";
		}
		if(loaderReceiver!=null) {
			// can't be any loading either
			unregisterReceiver(loaderReceiver);
			loaderReceiver=null;
			// no loads running
			loading=false;
			loadingFile="";
		}
		// save current state before exiting
		saveCache(loadedFile);
		if(cache!=null) {
			// The change listener is detached only after the save request has been issued.
			cache.addListener((CacheStore.Listener)null);
		}
		cache=null;
	}

	/**
	 * Unknown actions are ignored. SAVE_CACHE and LOAD_CACHE fall back to the default file name
	 * when FILENAME is missing or empty.
	 */
	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		final String action=intent.getAction();
		if(action.equals("com.mivorio.dev710560.app759813.AudioCache.action.START")) {
			// start command,nothing to do
		} else if(action.equals("com.mivorio.dev710560.app759813.AudioCache.action.SAVE_CACHE")) {
			// save the cache state
			String fileName=intent.getStringExtra("com.mivorio.dev710560.app759813.extra.FILENAME");
			if(fileName==null||fileName.length()==0)fileName="com.mivorio.dev710560.app759813_cache.dat";
			saveCache(fileName);
		} else if(action.equals("com.mivorio.dev710560.app759813.AudioCache.action.LOAD_CACHE")) {
			// load cache state
			String fileName=intent.getStringExtra("com.mivorio.dev710560.app759813.extra.FILENAME");
			if(fileName==null||fileName.length()==0)fileName="com.mivorio.dev710560.app759813_cache.dat";
			loadCache(fileName);
		} else if(action.equals("com.mivorio.dev710560.app759813.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if(action.equals("com.mivorio.dev710560.app759813.AudioCache.action.DOWNLOAD")) {
			// download an item into the cache
			final String urlFrom=intent.getStringExtra("com.mivorio.dev710560.app759813.extra.FROM_URI");
			final boolean overwrite=intent.getBooleanExtra("com.mivorio.dev710560.app759813.extra.OVERWRITE",false);
			final boolean autoplay=intent.getBooleanExtra("com.mivorio.dev710560.app759813.extra.AUTOPLAY",false);
			download(urlFrom,overwrite,autoplay);
		} else if(action.equals("com.mivorio.dev710560.app759813.AudioCache.action.DELETE")) {
			// delete the cached copy of an item
			String from=intent.getStringExtra("com.mivorio.dev710560.app759813.extra.FROM_URI");
			deleteCachedFile(from);
		}
		// if we get killed after returning from here, don't restart
		return START_NOT_STICKY;
	}

	/**
	 * All put calls do nothing once the service is destroyed and cache is null.
	 */
	@Override
	public void putInt(final String key,final int i) {
		if(cache!=null)cache.putInt(key,i);
	}

	@Override
	public void putIntTyped(final String key,final int i,final CacheState type) {
		if(cache!=null)cache.putIntTyped(key,i,type);
	}

	@Override
	public void putTyped(final String key,final CacheState type) {
		if(cache!=null)cache.putTyped(key,type);
	}

	@Override
	public void putString(final String key,final String text) {
		if(cache!=null)cache.putString(key,text);
	}

	@Override
	public void putBoolean(final String key,final boolean valid) {
		if(cache!=null)cache.putBoolean(key,valid);
	}

	@Override
	public CacheItem getItem(final String key) {
		// After destruction, reads return empty or neutral values rather than throwing.
		return cache!=null?cache.getItem(key):CacheItem.empty();
	}

	@Override
	public boolean contains(final String key) {
		return cache!=null?cache.contains(key):false;
	}

	@Override
	public boolean isStale(final String key) {
		return cache!=null?cache.isStale(key):false;
	}

	@Override
	public CacheState getType(final String key) {
		return cache!=null?cache.getType(key):CacheState.NONE;
	}

	@Override
	public String getText(final String key) {
		return cache!=null?cache.getText(key):"";
	}

	@Override
	public String getName() {
		return cache!=null?cache.getName():"";
	}

	@Override
	public String getFileName(final String key) {
		return cache!=null?cache.getFileName(key):"";
	}

	@Override
	public String getUrl(final String key) {
		return cache!=null?cache.getUrl(key):"";
	}

	/**
	 * Replaces any earlier listener; passing null stops forwarding.
	 */
	@Override
	public void addListener(CacheStore.Listener listener) {
		this.listener=listener;
	}

	/**
	 * Request an item be downloaded.
	 *
	 * @param urlFrom A string of the URL to download
	 * @param overwrite Skips the check for an already cached copy of the item
	 * @param autoplay passed along with the download and its broadcasts
	 * @return true if the item was already in the cache or was queued for download, false otherwise
	 */
	public boolean download(final String urlFrom,boolean overwrite,boolean autoplay) {
		// Returns false for a null or empty URL, or when the cache is gone.
		if(cache==null||urlFrom==null||urlFrom.length()==0)return false;
		// Without overwrite, an entry that passes isStale is reused only if the file at its stored
		// path still exists. If the file is missing, the code falls through and downloads it
		// again.
		if(!overwrite&&cache.isStale(urlFrom)) {
			final String path=cache.getText(urlFrom);
			if(new File(path).exists()) {
				// already in cache
				cache.putTyped(urlFrom,CacheState.READY);
				// broadcast item in cache
				Intent statusIntent=new Intent();
				statusIntent.setAction("com.mivorio.dev710560.app759813.AudioCache.broadcast.ALREADY_IN_CACHE");
				statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
				statusIntent.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI",urlFrom);
				statusIntent.putExtra("com.mivorio.dev710560.app759813.extra.TO_PATH",path);
				statusIntent.putExtra("com.mivorio.dev710560.app759813.extra.AUTOPLAY",autoplay);
				sendBroadcast(statusIntent);
				return true;
			}
		}

		// When caching is disabled, nothing is queued and false is returned.
		if(CachePreferences.isEnabled()){
			// mark file as queued in cache
			cache.putTyped(urlFrom,CacheState.QUEUED);
			// btw just making sure the folder exists for this cache
			new File(cache.getName()).mkdirs();
			// find file name
			final String name=cache.getUrl(urlFrom);
			// This must come before getText below, because TO_PATH is read back from the entry
			// this call sets.
			cache.putString(urlFrom,name);

			// download the asset defined by the input Intent
			Intent downloadIntent=new Intent(this,FileDownloader.class);
			downloadIntent.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI",urlFrom);
			downloadIntent.putExtra("com.mivorio.dev710560.app759813.extra.TO_PATH",cache.getText(urlFrom));
			downloadIntent.putExtra("com.mivorio.dev710560.app759813.extra.ACCEPT_HEADER","audio/*");
			downloadIntent.putExtra("com.mivorio.dev710560.app759813.extra.AUTOPLAY",autoplay);
			// Always false here. This method's overwrite argument only skips the cache-hit check
			// above.
			downloadIntent.putExtra("com.mivorio.dev710560.app759813.extra.OVERWRITE",false);
			final ArrayList<String> mimeTypes=new ArrayList<>();
			mimeTypes.add("text/html");
			downloadIntent.putStringArrayListExtra("com.mivorio.dev710560.app759813.extra.UNACCEPTABLE_MIME_TYPES",mimeTypes);
			startService(downloadIntent);
			return true;
		}
		return false;
	}

	/**
	 * Returns false for an empty URL, when caching is disabled, or when isStale is false.
	 * Otherwise it returns true, even when the stored path is empty and nothing changes.
	 */
	public boolean deleteCachedFile(final String fromUrl) {
		if(cache==null||fromUrl==null||fromUrl.length()==0)return false;
		// is it even in the cache?
		if(!CachePreferences.isEnabled()||!cache.isStale(fromUrl))return false;
		// send a delete request in the background
		final String path=cache.getText(fromUrl);
		if(path!=null&&path.length()>0){
			final File local=new File(path);
			if(local.exists()) {
				// Deletion runs in DeleteFileTask. The entry is updated and DELETED is broadcast
				// only from the callback, and only on success. A failure broadcasts ERROR with the
				// path in the message.
				new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
					@Override
					public void onResult(boolean success) {
						// remember that it is no longer saved in this cache
						if(success) {
							if(cache!=null){
								cache.putBoolean(fromUrl,false);
								cache.putTyped(fromUrl,CacheState.READY);
							}
							broadcastItemDeleted(fromUrl,path);
						} else {
							final String message=getString(R.string.unable_to_delete_file,path);
							broadcastError(fromUrl,message);
						}
					}
				}).execute(path);
			} else {
				// remember that it is no longer saved in this cache
				cache.putBoolean(fromUrl,false);
				cache.putTyped(fromUrl,CacheState.READY);
			}
		}
		return true;
	}

	/**
	 * A request for the file that is already being saved is dropped. The cast requires the current
	 * cache to be an AudioCacheMap, because the map itself travels in the intent.
	 */
	private void saveCache(final String fileName) {
		if(fileName==null||fileName.length()==0||cache==null||fileName.equals(savingFile)) {
			return;
		}
		// intent to save the cache
		final Intent saveIntent=new Intent(this,AudioCacheSaver.class);
		// pass this cache in an intent
		saveIntent.putExtra("com.mivorio.dev710560.app759813.extra.AUDIO_CACHE",((AudioCacheMap)cache));
		// manage file to save under
		saveIntent.putExtra("com.mivorio.dev710560.app759813.extra.FILENAME",fileName);
		// make a note of the fact we are saving
		saving=true;
		savingFile=fileName;
		// tell service to save
		startService(saveIntent);
	}

	/**
	 * A request for the file that is already being loaded is dropped. Loading a file that was
	 * pending also clears the pending mark.
	 */
	void loadCache(final String fileName) {
		if(fileName==null||fileName.length()==0||cache==null||fileName.equals(loadingFile)) {
			return;
		}
		// intent to load the cache
		final Intent loadIntent=new Intent(this,AudioCacheLoader.class);
		// manage file to load from
		loadIntent.putExtra("com.mivorio.dev710560.app759813.extra.FILENAME",fileName);
		// make a note of the fact we are loading
		loading=true;
		loadingFile=fileName;
		// tell service to load
		startService(loadIntent);
		if(fileName.equals(pendingFile)) {
			pendingFile="";
		}
	}

	/**
	 * fileName must not be null. Example: with "a.dat" loaded, switchCache("b.dat") marks "b.dat"
	 * as pending and saves "a.dat". The SAVED, CANCELLED or ERROR broadcast for "a.dat" then loads
	 * "b.dat", and its LOADED broadcast makes it loadedFile.
	 */
	public void switchCache(final String fileName) {
		if(fileName.length()>0) {
			if((loadedFile==null)||(loadedFile.length()==0)) {
				// if undefined just load it now
				loadCache(fileName);
			} else if(!fileName.equals(loadedFile)) {
				// mark as pending, so it will automatically be reloaded when current file is saved
				pendingFile=fileName;
				// and save existing one
				saveCache(loadedFile);
			} else {
				// remove pending if same file already loaded
				pendingFile="";
			}
		}
	}

	/**
	 * Only an item in DOWNLOADING gets a cancel request; QUEUED and all other states are left
	 * alone. Missing arguments or a destroyed cache make this a no-op.
	 */
	public void cancelDownload(final String urlFrom) {
		// Cancels the download of the file if it is in progress.
		if(cache==null||urlFrom==null||urlFrom.length()==0) {
			return;
		}
		final CacheState type=cache.getType(urlFrom);
		if(type!=CacheState.QUEUED&&type==CacheState.DOWNLOADING) {
			// terminate the in-progress download
			final Intent intent=new Intent("com.mivorio.dev710560.app759813.FileDownloader.action.CANCEL",null,getApplicationContext(),FileDownloader.class);
			intent.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI",urlFrom);
			startService(intent);
		}
	}

	final void broadcastCancelled(final String extraFile) {
		final Intent statusIntent=new Intent();
		statusIntent.setAction("com.mivorio.dev710560.app759813.AudioCache.broadcast.CANCELLED");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra("com.mivorio.dev710560.app759813.extra.FILENAME",extraFile);
		sendBroadcast(statusIntent);
	}

	/**
	 * Carries an empty FILE extra and no ERROR_MESSAGE.
	 */
	final void broadcastError() {
		final Intent errorIntent=new Intent();
		errorIntent.setAction("com.mivorio.dev710560.app759813.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev710560.app759813.extra.FILE","");
		sendBroadcast(errorIntent);
	}

	final void broadcastError(final String extraFile,final String extraMessage) {
		final Intent errorIntent=new Intent();
		errorIntent.setAction("com.mivorio.dev710560.app759813.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev710560.app759813.extra.ERROR_MESSAGE",extraMessage);
		errorIntent.putExtra("com.mivorio.dev710560.app759813.extra.FILE",extraFile);
		sendBroadcast(errorIntent);
	}

	final void broadcastItemDeleted(final String extraFrom,final String extraFile) {
		final Intent errorIntent=new Intent();
		errorIntent.setAction("com.mivorio.dev710560.app759813.AudioCache.broadcast.DELETED");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI",extraFrom);
		errorIntent.putExtra("com.mivorio.dev710560.app759813.extra.TO_PATH",extraFile);
		sendBroadcast(errorIntent);
	}

	/**
	 * The status is sent as the enum constant's name, so receivers must map it back with
	 * CacheState.valueOf.
	 */
	final void broadcastStatus(final String extraFrom,CacheState extraStatus) {
		final Intent statusIntent=new Intent();
		statusIntent.setAction("com.mivorio.dev710560.app759813.AudioCache.broadcast.STATUS_CHANGE");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra("com.mivorio.dev710560.app759813.extra.STATUS",extraStatus.name());
		statusIntent.putExtra("com.mivorio.dev710560.app759813.extra.FILE",extraFrom);
		sendBroadcast(statusIntent);
	}


	// Broadcast receiver instance
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts for URLs the cache does not contain are ignored, so only downloads started
		 * through download() change state.
		 */
		@Override
		public void onReceive(Context context,Intent intent) {
			final String action=intent.getAction();
			if("com.mivorio.dev710560.app759813.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// show we are working on it
				final String from=intent.getStringExtra("com.mivorio.dev710560.app759813.extra.FROM_URI");
				if(from!=null&&from.length()>0&&cache.contains(from)) {
					final String to=intent.getStringExtra("com.mivorio.dev710560.app759813.extra.TO_PATH");
					cache.putTyped(from,CacheState.DOWNLOADING);
					// broadcast status change
					Intent statusIntent=new Intent();
					statusIntent.setAction("com.mivorio.dev710560.app759813.AudioCache.broadcast.DOWNLOADING");
					statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
					statusIntent.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI",from);
					statusIntent.putExtra("com.mivorio.dev710560.app759813.extra.TO_PATH",to);
					sendBroadcast(statusIntent);
				}
			}
			if("com.mivorio.dev710560.app759813.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// remember when it downloaded
				final String from=intent.getStringExtra("com.mivorio.dev710560.app759813.extra.FROM_URI");
				if(from!=null&&from.length()>0&&cache.contains(from)) {
					final String to=intent.getStringExtra("com.mivorio.dev710560.app759813.extra.TO_PATH");
					// The entry is marked as saved before its state moves to DOWNLOADED.
					cache.putBoolean(from,true);
					cache.putTyped(from,CacheState.DOWNLOADED);
					final boolean autoplay=intent.getBooleanExtra("com.mivorio.dev710560.app759813.extra.AUTOPLAY",false);
					// broadcast status change
					Intent statusIntent=new Intent();
					statusIntent.setAction("com.mivorio.dev710560.app759813.AudioCache.broadcast.DOWNLOADED");
					statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
					statusIntent.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI",from);
					statusIntent.putExtra("com.mivorio.dev710560.app759813.extra.TO_PATH",to);
					statusIntent.putExtra("com.mivorio.dev710560.app759813.extra.AUTOPLAY",autoplay);
					sendBroadcast(statusIntent);
				}
			} else if("com.mivorio.dev710560.app759813.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// remember that it was cancelled
				final String from=intent.getStringExtra("com.mivorio.dev710560.app759813.extra.FROM_URI");
				if(from!=null&&from.length()>0&&cache.contains(from)) {
					cache.putTyped(from,CacheState.CANCELLED);
				}
			} else if("com.mivorio.dev710560.app759813.FileDownloader.broadcast.ERROR".equals(action)) {
				// remember that it had an error
				final String from=intent.getStringExtra("com.mivorio.dev710560.app759813.extra.FROM_URI");
				if(from!=null&&from.length()>0&&cache.contains(from)) {
					cache.putTyped(from,CacheState.ERROR);
					String message=intent.getStringExtra("com.mivorio.dev710560.app759813.extra.ERROR_MESSAGE");
					if(message!=null&&message.length()>0) {
						// the message goes under ERROR_MESSAGE and the URL under FILE, as in every
						// other ERROR broadcast
						broadcastError(from,message);
					} else {
						broadcastError();
					}
				}
			}
		}
	}

	// Broadcast receiver instance
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent) {
			final String action=intent.getAction();
			if("com.mivorio.dev710560.app759813.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				// remember when it saved
				final String filename=intent.getStringExtra("com.mivorio.dev710560.app759813.extra.FILENAME");
				// Only the result for the file currently being saved is handled. A result for any
				// other file name is dropped.
				if(filename!=null&&filename.equals(savingFile)) {
					// Pass it along!
					Intent statusIntent=new Intent();
					statusIntent.setAction("com.mivorio.dev710560.app759813.AudioCache.broadcast.SAVED");
					statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
					statusIntent.putExtra("com.mivorio.dev710560.app759813.extra.FILENAME",filename);
					sendBroadcast(statusIntent);
					// reset saving flags when done
					saving=false;
					savingFile="";
					// now try to reload if there is one pending
					if(pendingFile!=null&&pendingFile.length()>0) {
						loadCache(pendingFile);
						pendingFile="";
					}
				}
			} else if("com.mivorio.dev710560.app759813.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// remember that it was cancelled
				final String filename=intent.getStringExtra("com.mivorio.dev710560.app759813.extra.FILENAME");
				if(filename!=null&&filename.equals(savingFile)) {
					// Pass it along!
					broadcastCancelled(filename);
					// reset saving flags if stopped
					saving=false;
					savingFile="";
					// now try to reload if there is one pending
					if(pendingFile!=null&&pendingFile.length()>0) {
						loadCache(pendingFile);
						pendingFile="";
					}
				}
			} else if("com.mivorio.dev710560.app759813.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				// remember that it had an error
				final String filename=intent.getStringExtra("com.mivorio.dev710560.app759813.extra.FILENAME");
				if(filename!=null&&filename.equals(savingFile)) {
					// report the save error
					broadcastError();
					// reset saving flags on error
					saving=false;
					savingFile="";
					// now try to reload if there is one pending
					if(pendingFile!=null&&pendingFile.length()>0) {
						loadCache(pendingFile);
						pendingFile="";
					}
				}
			}
		}
	}

	// Broadcast receiver instance
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent) {
			final String action=intent.getAction();
			if("com.mivorio.dev710560.app759813.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				// remember when it loaded
				final String filename=intent.getStringExtra("com.mivorio.dev710560.app759813.extra.FILENAME");
				// loadedFile and the map change only on LOADED. After a cancelled or failed load,
				// the previous map and loadedFile stay in use.
				if(filename!=null&&filename.equals(loadingFile)) {
					loadedFile=filename;
					// The whole map is replaced by the one carried in the broadcast.
					cache=(AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev710560.app759813.extra.AUDIO_CACHE");
					if(filename.equals(pendingFile)) {
						pendingFile="";
					}
					// now we need to register for listener for all changes to this object as well
					cache.addListener(new CacheStore.Listener() {
						@Override
						public void onItemChanged(String item,CacheState type) {
							broadcastStatus(item,type);
							if(listener!=null) {
								listener.onItemChanged(item,type);
							}
						}
					});
					// announce the loaded filename in a broadcast
					Intent broadcast=new Intent();
					broadcast.setAction("com.mivorio.dev710560.app759813.AudioCache.broadcast.LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev710560.app759813.extra.FILENAME",filename);
					sendBroadcast(broadcast);
					// reset loading flags when done
					loading=false;
					loadingFile="";
				}
			} else if("com.mivorio.dev710560.app759813.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// remember that it was cancelled
				final String filename=intent.getStringExtra("com.mivorio.dev710560.app759813.extra.FILENAME");
				if(filename!=null&&filename.equals(loadingFile)) {
					// Pass it along!
					broadcastCancelled(filename);
					// reset loading flags if stopped
					loading=false;
					loadingFile="";
				}
			} else if("com.mivorio.dev710560.app759813.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// remember that it had an error
				final String filename=intent.getStringExtra("com.mivorio.dev710560.app759813.extra.FILENAME");
				// The map that was current before the load stays in place.
				if(filename!=null&&filename.equals(loadingFile)) {
					// fail completely on an load error
					broadcastError();
					// reset loading flags on error
					loading=false;
					loadingFile="";
				}
			}
		}
	}
}
