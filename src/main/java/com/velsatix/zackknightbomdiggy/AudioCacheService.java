/*
 * Runs an Android service that owns an in-memory audio cache, answers CacheStore calls by
 * forwarding them to that cache, and coordinates downloading, saving and loading through other
 * services. Requests come in as start commands or as direct calls through the local binder. Work
 * is handed to FileDownloader, AudioCacheSaver and AudioCacheLoader by intent, and three inner
 * receivers registered in onCreate pick up their result broadcasts. Those receivers update item
 * state and re-announce events under AudioCache actions. The shared state is the cache field,
 * which is replaced when a load finishes and nulled on destroy, plus filenames that match each
 * save or load result to the request in flight and a pending load that waits for a save to end.
 */
package com.velsatix.zackknightbomdiggy;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
	/**
	 * Name of the file the current cache came from; empty until a load completes, and onDestroy
	 * saves back to it, so with no load saveCache's empty-name check skips that save.
	 */
	String loadedFilename;
	/**
	 * Load to start once the save in flight ends; the saver receiver starts it on SAVED, CANCELLED
	 * or ERROR and then clears it.
	 */
	String pendingLoadFilename;
	/**
	 * Store behind every CacheStore call; the loader receiver swaps in a new object and onDestroy
	 * sets it to null, which is why the delegates test for null.
	 */
	CacheStore cache;
	/**
	 * Outside listener, kept here rather than on cache so it survives the cache being replaced;
	 * the wrapper listeners read this field on each state change.
	 */
	private CacheStore.CacheListener listener;
	private final Handler handler;
	private boolean saving;
	private boolean loading;
	/**
	 * Filename of the save in flight; saver broadcasts for any other name are ignored, and
	 * saveCache will not start a second save under this same name.
	 */
	private String savingFilename;
	/**
	 * Filename of the load in flight, matched against loader broadcasts in the same way as
	 * savingFilename.
	 */
	private String loadingFilename;
	/**
	 * The three receivers are null until onCreate registers them and are reset to null when
	 * unregistered, so each is registered at most once per create.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
	public AudioCacheService() {
		super();
		loadedFilename = "";
		pendingLoadFilename = "";
		// Starts with an empty map so CacheStore calls made before onCreate or before any load
		// have a store to use.
		cache = new AudioCacheMap();
		handler = new Handler();
	}

	/**
	 * Each read from here to getState forwards to cache and, once onDestroy has nulled it, returns
	 * a neutral value: an empty item, false, an empty string or NONE.
	 */
	@Override
	public final CacheItem getItem(final String argSourceAddress) {
		if (cache != null) {
			return cache.getItem(argSourceAddress);
		}
		return CacheItem.empty();
	}

	@Override
	public final boolean hasItem(final String argSourceAddress) {
		if (cache != null) {
			return cache.hasItem(argSourceAddress);
		} else return false;
	}

	@Override
	public final boolean isCached(final String argSourceAddress) {
		if (cache != null) {
			return cache.isCached(argSourceAddress); 
		} else return false;
	}

	@Override
	public final String getCacheDirectory() {
		if (cache != null) {
			return cache.getCacheDirectory();
		} else return "";
	}

	/**
	 * Setting the listener takes effect at once for the current cache, because the wrapper
	 * installed on it looks up this field each time.
	 */
	@Override
	public final void setListener(final CacheStore.CacheListener value) {
		listener = value;
	}
	
	@Override
	public final CacheItem.DownloadState getState(final String argSourceAddress) {
		if (cache != null) {
			return cache.getState(argSourceAddress);
		} else return CacheItem.DownloadState.NONE;
	}

	/**
	 * Sends the state as its enum name string, with the source address under FILE; the wrapper
	 * listeners call this for every state change reported by the current cache.
	 */
	final void sendStatusChange(String argSourceAddress, CacheItem.DownloadState argDownloadState) {
		Intent downloadStateChangeIntent = new Intent();
		downloadStateChangeIntent.setAction("com.velsatix.zackknightbomdiggy.AudioCache.broadcast.STATUS_CHANGE");
		downloadStateChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadStateChangeIntent.putExtra("com.velsatix.zackknightbomdiggy.extra.STATUS", argDownloadState.name());
		downloadStateChangeIntent.putExtra("com.velsatix.zackknightbomdiggy.extra.FILE", argSourceAddress);
		sendBroadcast(downloadStateChangeIntent);		
	}
	
	/**
	 * Turns FileDownloader broadcasts into cache state; events with no address, or for an address
	 * the cache does not hold, are dropped.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.velsatix.zackknightbomdiggy.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String sourceAddress = intent.getStringExtra("com.velsatix.zackknightbomdiggy.extra.FROM_URI");
				if ((sourceAddress != null) && (sourceAddress.length() > 0)) {
					if (cache.hasItem(sourceAddress)) {
						final String filePath = intent.getStringExtra("com.velsatix.zackknightbomdiggy.extra.TO_PATH");
            			// DOWNLOADING is re-announced under the AudioCache action with the same
            			// source and target extras, so listeners need only follow AudioCache
            			// broadcasts.
            			cache.setState(sourceAddress, CacheItem.DownloadState.DOWNLOADING);
            			Intent downloadingIntent = new Intent();
            			downloadingIntent.setAction("com.velsatix.zackknightbomdiggy.AudioCache.broadcast.DOWNLOADING");
            			downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			downloadingIntent.putExtra("com.velsatix.zackknightbomdiggy.extra.FROM_URI", sourceAddress);
            			downloadingIntent.putExtra("com.velsatix.zackknightbomdiggy.extra.TO_PATH", filePath);
            			sendBroadcast(downloadingIntent);
					}
				}
			}
        	if ("com.velsatix.zackknightbomdiggy.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        		final String sourceAddress = intent.getStringExtra("com.velsatix.zackknightbomdiggy.extra.FROM_URI");
				if ((sourceAddress != null) && (sourceAddress.length() > 0)) {
					if (cache.hasItem(sourceAddress)) {
						final String filePath = intent.getStringExtra("com.velsatix.zackknightbomdiggy.extra.TO_PATH");
            			// Availability is set before the DOWNLOADED state, so anything reacting to
            			// that state change finds the item already available.
            			cache.setAvailable(sourceAddress, true);
            			cache.setState(sourceAddress, CacheItem.DownloadState.DOWNLOADED);
            			// The autoplay flag is passed through unchanged and defaults to false when
            			// the downloader omits it.
            			boolean autoPlay = intent.getBooleanExtra("com.velsatix.zackknightbomdiggy.extra.AUTOPLAY", false);
            			Intent downloadedIntent = new Intent();
            			downloadedIntent.setAction("com.velsatix.zackknightbomdiggy.AudioCache.broadcast.DOWNLOADED");
            			downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			downloadedIntent.putExtra("com.velsatix.zackknightbomdiggy.extra.FROM_URI", sourceAddress);
            			downloadedIntent.putExtra("com.velsatix.zackknightbomdiggy.extra.TO_PATH", filePath);
                		downloadedIntent.putExtra("com.velsatix.zackknightbomdiggy.extra.AUTOPLAY", autoPlay);
            			sendBroadcast(downloadedIntent);
					}
				}
        	} else if ("com.velsatix.zackknightbomdiggy.FileDownloader.broadcast.CANCELLED".equals(action)) {
        		final String sourceAddress = intent.getStringExtra("com.velsatix.zackknightbomdiggy.extra.FROM_URI");
				if ((sourceAddress != null) && (sourceAddress.length() > 0)) {
					if (cache.hasItem(sourceAddress)) {
	        			// A cancelled download only updates the item state; no AudioCache
	        			// broadcast is sent from here.
	        			cache.setState(sourceAddress, CacheItem.DownloadState.CANCELLED);
					}
				}
        	} else if ("com.velsatix.zackknightbomdiggy.FileDownloader.broadcast.ERROR".equals(action)) {
        		final String sourceAddress = intent.getStringExtra("com.velsatix.zackknightbomdiggy.extra.FROM_URI");
				if ((sourceAddress != null) && (sourceAddress.length() > 0)) {
					if (cache.hasItem(sourceAddress)) {
	        			cache.setState(sourceAddress, CacheItem.DownloadState.ERROR);
	        			final String errorMessage = intent.getStringExtra("com.velsatix.zackknightbomdiggy.extra.ERROR_MESSAGE");
	        			// When the downloader gives a message, it goes out in the FILE extra of
	        			// the AudioCache ERROR broadcast; otherwise sendError sends that action
	        			// with an empty FILE.
	        			if ((errorMessage != null) && (errorMessage.length() > 0)) {
	        				Intent cacheServiceErrorIntent = new Intent();
	        				cacheServiceErrorIntent.setAction("com.velsatix.zackknightbomdiggy.AudioCache.broadcast.ERROR");
	        				cacheServiceErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        				cacheServiceErrorIntent.putExtra("com.velsatix.zackknightbomdiggy.extra.FILE", errorMessage);
	        				sendBroadcast(cacheServiceErrorIntent);
	        			} else {
	        				sendError();
	        			}
					}
				}
        	}
        }	
    }
	
	/**
	 * All three saver outcomes end the save in flight in the same way, but only when the filename
	 * matches savingFilename; any other name is ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.velsatix.zackknightbomdiggy.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.velsatix.zackknightbomdiggy.extra.FILENAME");
				if ((filename != null) && (filename.equals(savingFilename))) {
					Intent cacheSavedIntent = new Intent();
					cacheSavedIntent.setAction("com.velsatix.zackknightbomdiggy.AudioCache.broadcast.SAVED");
					cacheSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					cacheSavedIntent.putExtra("com.velsatix.zackknightbomdiggy.extra.FILENAME", filename);
					sendBroadcast(cacheSavedIntent);
					// Save state is cleared before the pending load starts, so the save is fully
					// closed when loading begins.
					saving = false;
					savingFilename = "";
					if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
						loadCache(pendingLoadFilename);
						// Cleared even if loadCache refused. For example, pending "a.dat" while
						// "a.dat" is already loading: loadCache does nothing, and this line still
						// drops the duplicate request.
						pendingLoadFilename = "";
					}
				}
			} else if ("com.velsatix.zackknightbomdiggy.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.velsatix.zackknightbomdiggy.extra.FILENAME");
				if ((filename != null) && (filename.equals(savingFilename))) {
					sendCancelled(filename);
					saving = false;
					savingFilename = "";
					if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
						loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			} else if ("com.velsatix.zackknightbomdiggy.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.velsatix.zackknightbomdiggy.extra.FILENAME");
				if ((filename != null) && (filename.equals(savingFilename))) {
					sendError();
					saving = false;
					savingFilename = "";
					if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
						loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
		}
	}
	
	/**
	 * Loader results are matched to loadingFilename; only LOADED changes the cache, while
	 * CANCELLED and ERROR leave the previous cache in place.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.velsatix.zackknightbomdiggy.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.velsatix.zackknightbomdiggy.extra.FILENAME");
				if ((filename != null) && (filename.equals(loadingFilename))) {
					loadedFilename = filename;
					// The parcelled AudioCacheMap replaces the cache object, so item data held by
					// the old cache is no longer used after this line.
					cache = (AudioCacheMap)intent.getParcelableExtra("com.velsatix.zackknightbomdiggy.extra.AUDIO_CACHE");
					// Clearing the matching pending name stops the saver receiver from loading the
					// same file again once a save ends.
					if (filename.equals(pendingLoadFilename)) {
						pendingLoadFilename = "";
					}
					// the freshly loaded cache needs the state listener again
					cache.setListener(new CacheStore.CacheListener() {
						@Override
						public final void onStateChanged(String argSourceAddress, CacheItem.DownloadState argNewState) {
							sendStatusChange(argSourceAddress, argNewState);
							if (listener != null) {
								listener.onStateChanged(argSourceAddress, argNewState);
							}
						}
					});
					Intent cacheLoadedIntent = new Intent();
					cacheLoadedIntent.setAction("com.velsatix.zackknightbomdiggy.AudioCache.broadcast.LOADED");
					cacheLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					cacheLoadedIntent.putExtra("com.velsatix.zackknightbomdiggy.extra.FILENAME", filename);
					sendBroadcast(cacheLoadedIntent);
					// The loading flags are cleared only after the LOADED broadcast has gone out.
					loading = false;
					loadingFilename = "";
				}
			} else if ("com.velsatix.zackknightbomdiggy.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.velsatix.zackknightbomdiggy.extra.FILENAME");
				if ((filename != null) && (filename.equals(loadingFilename))) {
					sendCancelled(filename);
					loading = false;
					loadingFilename = "";
				}
			} else if ("com.velsatix.zackknightbomdiggy.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.velsatix.zackknightbomdiggy.extra.FILENAME");
				if ((filename != null) && (filename.equals(loadingFilename))) {
					sendError();
					loading = false;
					loadingFilename = "";
				}
			}
		}
	}
	
	/**
	 * Returns true when a usable cached copy was announced or a download was handed to
	 * FileDownloader, and false for an empty address, a null cache or no network.
	 */
	public final boolean startDownload(final String argSourceAddress, final boolean argOverwrite, final boolean argAutoPlay) {
		if ((cache == null) || (argSourceAddress == null) || (argSourceAddress.length() == 0)) {
			return false;
		}
		// With overwrite off, a cached item whose file exists is set to READY and announced as
		// ALREADY_IN_CACHE without any network check; a cached item whose file is missing falls
		// through and downloads again.
		if (!argOverwrite) {
			if (cache.isCached(argSourceAddress)) {
	            final String filePath = cache.getFilePath(argSourceAddress);
	            if ((new File(filePath)).exists()) {
	            	cache.setState(argSourceAddress, CacheItem.DownloadState.READY);
	            	Intent alreadyInCacheIntent = new Intent();
	            	alreadyInCacheIntent.setAction("com.velsatix.zackknightbomdiggy.AudioCache.broadcast.ALREADY_IN_CACHE");
	            	alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            	alreadyInCacheIntent.putExtra("com.velsatix.zackknightbomdiggy.extra.FROM_URI", argSourceAddress);
	            	alreadyInCacheIntent.putExtra("com.velsatix.zackknightbomdiggy.extra.TO_PATH", filePath);
	            	alreadyInCacheIntent.putExtra("com.velsatix.zackknightbomdiggy.extra.AUTOPLAY", argAutoPlay);
	            	sendBroadcast(alreadyInCacheIntent);
	            	return true;
	            }	
			}
		}
		if (NetworkUtils.isOnline()) {
			// The state is set to QUEUED before the downloader starts, so it exists ahead of the
			// downloader's DOWNLOADING broadcast.
			cache.setState(argSourceAddress, CacheItem.DownloadState.QUEUED);
            (new File(cache.getCacheDirectory())).mkdirs();
            // Each download gets a freshly generated path that replaces any path stored earlier
            // for the item, and that stored path is what goes into TO_PATH.
            final String newFilePath = cache.generateFilePath(argSourceAddress);
            cache.setFilePath(argSourceAddress, newFilePath);
			Intent downloaderIntent = new Intent(this, FileDownloader.class);
	    	downloaderIntent.putExtra("com.velsatix.zackknightbomdiggy.extra.FROM_URI", argSourceAddress);
	    	downloaderIntent.putExtra("com.velsatix.zackknightbomdiggy.extra.TO_PATH", cache.getFilePath(argSourceAddress));
	    	downloaderIntent.putExtra("com.velsatix.zackknightbomdiggy.extra.ACCEPT_HEADER", "audio/*");
	    	downloaderIntent.putExtra("com.velsatix.zackknightbomdiggy.extra.AUTOPLAY", argAutoPlay);
	    	// The downloader is always given OVERWRITE false; argOverwrite only decides whether
	    	// the cached-copy check above runs.
	    	downloaderIntent.putExtra("com.velsatix.zackknightbomdiggy.extra.OVERWRITE", false);
	    	ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
	    	unacceptableMimeTypes.add("text/html");
	    	downloaderIntent.putStringArrayListExtra("com.velsatix.zackknightbomdiggy.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
	    	startService(downloaderIntent);
	    	return true;
		}
		return false;
	}
	
	/**
	 * Generic error with an empty FILE extra, used when there is no message or name to report.
	 */
	final void sendError() {
		Intent cacheServiceErrorIntent = new Intent();
		cacheServiceErrorIntent.setAction("com.velsatix.zackknightbomdiggy.AudioCache.broadcast.ERROR");
		cacheServiceErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cacheServiceErrorIntent.putExtra("com.velsatix.zackknightbomdiggy.extra.FILE", "");
		sendBroadcast(cacheServiceErrorIntent);		
	}
	
	/**
	 * Sends the whole cache, parcelled, to AudioCacheSaver. A save under a new name replaces
	 * savingFilename. For example, after saveCache("a") then saveCache("b"), the SAVED result for
	 * "a" is ignored and only "b" closes the save.
	 */
	final void saveCache(String filename) {
		if ((filename != null) && (filename.length() > 0) && (cache != null) && (!filename.equals(savingFilename))) {
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			saveIntent.putExtra("com.velsatix.zackknightbomdiggy.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			saveIntent.putExtra("com.velsatix.zackknightbomdiggy.extra.FILENAME", filename);
			saving = true;
			savingFilename = filename;
			startService(saveIntent);
		}
	}// end saveCache
	
	/**
	 * Starts AudioCacheLoader for the file; the result arrives at the loader receiver, and a
	 * repeat request for the name already loading does nothing.
	 */
	final void loadCache(String filename) {
		if ((filename != null) && (filename.length() > 0) && (cache != null) && (!filename.equals(loadingFilename))) {
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.velsatix.zackknightbomdiggy.extra.FILENAME", filename);
			loading = true;
			loadingFilename = filename;
			startService(loadIntent);
			if (filename.equals(pendingLoadFilename)) {
				pendingLoadFilename = "";
			}
		}
	}

	/**
	 * Returns true once the item is cached and the device is online, before the file deletion
	 * finishes, so the result only shows that a delete was accepted; the outcome arrives later as
	 * a DELETED or ERROR broadcast.
	 */
	public final boolean deleteItem(final String argSourceAddress) {
		boolean success = false;
		if ((cache != null) && (argSourceAddress != null) && (argSourceAddress.length() > 0)) {
			if (NetworkUtils.isOnline()) {
				if (cache.isCached(argSourceAddress)) {
					success = true;
					final String filePath = cache.getFilePath(argSourceAddress);
					if ((filePath != null) && (filePath.length() > 0)) {
						final File cachedFile = new File(filePath);
						if (cachedFile.exists()) {
							// Deletion runs in FileDeleteTask, and its callback later sets item
							// state and sends the broadcast.
							FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public final void onResult(boolean success) {
									if (success) {
										// The service may have been destroyed meanwhile, and cache nulled.
										if (cache != null) {
											cache.setAvailable(argSourceAddress, false);
											cache.setState(argSourceAddress, CacheItem.DownloadState.READY);
										}
										sendDeleted(argSourceAddress, filePath);
									} else {
										// The error text is built from a string resource formatted
										// with the file path.
										final String errorMessage = getString(R.string.unable_to_delete_file, filePath);
										sendError(argSourceAddress, errorMessage);
									}
								}
							});
							fileDeleteTask.execute(filePath);
						} else { //file does not exist. set item is not available
							// Done at once with no DELETED broadcast, leaving the entry in the
							// cache but unavailable and READY.
							cache.setAvailable(argSourceAddress, false);
							cache.setState(argSourceAddress, CacheItem.DownloadState.READY);
						}
					}
				} //end if item is cached
			} // end if network is available
		} // end if argSourceAddress is not null and not empty
		return success;
	}
	
	/**
	 * Announces a finished delete with the source address and the removed file path.
	 */
	private void sendDeleted(final String argSourceAddress, final String argFilePath) {
		Intent deleteSuccessIntent = new Intent();
		deleteSuccessIntent.setAction("com.velsatix.zackknightbomdiggy.AudioCache.broadcast.DELETED");
		deleteSuccessIntent.addCategory(Intent.CATEGORY_DEFAULT);
		deleteSuccessIntent.putExtra("com.velsatix.zackknightbomdiggy.extra.FROM_URI", argSourceAddress);
		deleteSuccessIntent.putExtra("com.velsatix.zackknightbomdiggy.extra.TO_PATH", argFilePath);
		sendBroadcast(deleteSuccessIntent);			
	}
	
	/**
	 * Used for delete failures; the second argument goes into ERROR_MESSAGE and the source address
	 * into FILE.
	 */
	private void sendError(final String argSourceAddress, final String argFilePath) {
		Intent deleteErrorIntent = new Intent();
		deleteErrorIntent.setAction("com.velsatix.zackknightbomdiggy.AudioCache.broadcast.ERROR");
		deleteErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		deleteErrorIntent.putExtra("com.velsatix.zackknightbomdiggy.extra.ERROR_MESSAGE", argFilePath);
		deleteErrorIntent.putExtra("com.velsatix.zackknightbomdiggy.extra.FILE", argSourceAddress);
		sendBroadcast(deleteErrorIntent);			
	}
	
	/**
	 * Shared by save and load cancellations; the broadcast carries only the filename.
	 */
	final void sendCancelled(String filename) {
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.velsatix.zackknightbomdiggy.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("com.velsatix.zackknightbomdiggy.extra.FILENAME", filename);
		sendBroadcast(cancelledIntent);				
	}
	
	@Override
    public IBinder onBind(final Intent intent) {
    	// Local binding returns a LocalBinder around this instance, giving in-process clients the
    	// public methods directly.
    	return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind when clients bind again after all have
		// unbound.
		return true;
    }

	@Override
	public final String getFilePath(String argSourceAddress) {
		if (cache != null) {
			return cache.getFilePath(argSourceAddress);
		} else return "";
	}

	@Override
	public final String getTempFilePath(final String argSourceAddress) {
		if (cache != null) {
			return cache.getTempFilePath(argSourceAddress);
		} else return "";
	}
	
    /**
     * On API 33 and later the receiver is registered as not exported, so other apps cannot deliver
     * these broadcasts to it; older versions use the overload without flags.
     */
    private void registerAppReceiver(final BroadcastReceiver argReceiver, final IntentFilter argFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(argReceiver, argFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(argReceiver, argFilter);
        }
    }

    @Override
    public void onCreate() {
        // The constructor's map is kept unless it is null or the EMPTY instance, which is replaced
        // with a fresh map.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap();
        }
        // Same wrapper as the loader receiver installs: broadcast the change first, then tell the
        // outside listener.
        cache.setListener(new CacheStore.CacheListener() {
            @Override
            public final void onStateChanged(String argSourceAddress, CacheItem.DownloadState argNewState) {
                sendStatusChange(argSourceAddress, argNewState);
                if (listener != null) {
                    listener.onStateChanged(argSourceAddress, argNewState);
                }
            }
        });
        if (downloaderReceiver == null) {
        	IntentFilter downloadFileFilter = new IntentFilter("com.velsatix.zackknightbomdiggy.FileDownloader.broadcast.DOWNLOADED");
        	downloadFileFilter.addAction("com.velsatix.zackknightbomdiggy.FileDownloader.broadcast.DOWNLOADING");
        	downloadFileFilter.addAction("com.velsatix.zackknightbomdiggy.FileDownloader.broadcast.CANCELLED");
        	downloadFileFilter.addAction("com.velsatix.zackknightbomdiggy.FileDownloader.broadcast.ERROR");
        	downloadFileFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	downloaderReceiver = new FileDownloaderReceiver();
        	registerAppReceiver(downloaderReceiver, downloadFileFilter);
        }
        if (saverReceiver == null) {
        	IntentFilter saverFilter = new IntentFilter("com.velsatix.zackknightbomdiggy.AudioCacheSaver.broadcast.SAVED");
        	saverFilter.addAction("com.velsatix.zackknightbomdiggy.AudioCacheSaver.broadcast.CANCELLED");
        	saverFilter.addAction("com.velsatix.zackknightbomdiggy.AudioCacheSaver.broadcast.ERROR");
        	saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	saverReceiver = new AudioCacheSaverReceiver();
        	registerAppReceiver(saverReceiver, saverFilter);
        	saving = false;
        	savingFilename = "";
        }
        if (loaderReceiver == null) {
        	IntentFilter loaderFilter = new IntentFilter("com.velsatix.zackknightbomdiggy.AudioCacheLoader.broadcast.LOADED");
        	loaderFilter.addAction("com.velsatix.zackknightbomdiggy.AudioCacheLoader.broadcast.CANCELLED");
        	loaderFilter.addAction("com.velsatix.zackknightbomdiggy.AudioCacheLoader.broadcast.ERROR");
        	loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	loaderReceiver = new AudioCacheLoaderReceiver();
        	registerAppReceiver(loaderReceiver, loaderFilter);
        	loading = false;
        	loadingFilename = "";
        }
    }

    /**
     * Receivers are unregistered first, so results of the final save are not received; the save
     * must run before cache is nulled, since saveCache skips a null cache.
     */
    @Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFilename = "";
		}
		// savingFilename was just cleared, so this save is not blocked by an earlier save of the
		// same file.
		saveCache(loadedFilename);
		if (cache != null) {
			// The listener is detached so later changes on the old object send no broadcasts from
			// a destroyed service.
			cache.setListener(null);
		}
		cache = null;
	}

    @Override
    public int onStartCommand(final Intent argIntent, final int flags, final int startId) {
        // Dispatches on the action; START and SET_ITEM do nothing beyond having the service
        // started.
        final String intentAction = argIntent.getAction();
        if (intentAction.equals("com.velsatix.zackknightbomdiggy.AudioCache.action.START")) {
        	//Nothing to do here
        } else if (intentAction.equals("com.velsatix.zackknightbomdiggy.AudioCache.action.SAVE_CACHE")) {
        	String filename = argIntent.getStringExtra("com.velsatix.zackknightbomdiggy.extra.FILENAME");
    		if ((filename == null) || (filename.length() == 0)) {
				// SAVE_CACHE and LOAD_CACHE fall back to the same default file name, so a save and
				// a later load with no name refer to one file.
				filename = "com.velsatix.zackknightbomdiggy_cache.dat";	
			}
    		saveCache(filename);
        } else if (intentAction.equals("com.velsatix.zackknightbomdiggy.AudioCache.action.LOAD_CACHE")) {
        	String filename = argIntent.getStringExtra("com.velsatix.zackknightbomdiggy.extra.FILENAME");
    		if ((filename == null) || (filename.length() == 0)) {
				filename = "com.velsatix.zackknightbomdiggy_cache.dat";	
			}
    		loadCache(filename);
        } else if (intentAction.equals("com.velsatix.zackknightbomdiggy.AudioCache.action.SET_ITEM")) {
        	
        } else if (intentAction.equals("com.velsatix.zackknightbomdiggy.AudioCache.action.DOWNLOAD")) {
        	final String sourceAddress = argIntent.getStringExtra("com.velsatix.zackknightbomdiggy.extra.FROM_URI");
    		final boolean overwrite = argIntent.getBooleanExtra("com.velsatix.zackknightbomdiggy.extra.OVERWRITE", false);
    		final boolean autoPlay  = argIntent.getBooleanExtra("com.velsatix.zackknightbomdiggy.extra.AUTOPLAY", false);
    		startDownload(sourceAddress, overwrite, autoPlay);
        } else if (intentAction.equals("com.velsatix.zackknightbomdiggy.AudioCache.action.DELETE")) {
        	final String sourceAddress = argIntent.getStringExtra("com.velsatix.zackknightbomdiggy.extra.FROM_URI");
        	deleteItem(sourceAddress);
        }
	    // START_NOT_STICKY means Android will not restart the service with a null intent after
	    // killing it.
	    return START_NOT_STICKY;
	}

	/**
	 * Each write from here on forwards to cache and does nothing once the cache has been nulled.
	 */
	@Override
	public final void setItemSize(String argSourceAddress, int argSize) {
		if (cache != null) {
			cache.setItemSize(argSourceAddress, argSize);
		}
	}

	@Override
	public final void setItemState(String argSourceAddress, int argSize, CacheItem.DownloadState argNewState) {
		if (cache != null) {
			cache.setItemState(argSourceAddress, argSize, argNewState);
		}
	}

	@Override
	public final void setState(String argSourceAddress, CacheItem.DownloadState argNewState) {
		if (cache != null) {
			cache.setState(argSourceAddress, argNewState);
		}
	}

	@Override
	public final void setFilePath(String argSourceAddress, String argNewFilePath) {
		if (cache != null) {
			cache.setFilePath(argSourceAddress, argNewFilePath);
		}
	}

	@Override
	public final void setAvailable(String argSourceAddress, boolean argAvailable) {
		if (cache != null) {
			cache.setAvailable(argSourceAddress, argAvailable);
		}
	}

	/**
	 * Returns an empty path when there is no cache to generate one.
	 */
	@Override
	public final String generateFilePath(String argSourceAddress) {
		if (cache != null) {
			return cache.generateFilePath(argSourceAddress);
		}
		return "";
	}
}
