/*
 * Keeps the app's audio download cache in memory as one current AudioCacheMap keyed by URL, plus a
 * static registry of maps keyed by cache file name, and runs item lookups, downloads, cancellation
 * and deletion against the current map. File work runs in other services started by intents
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater). Their local broadcasts
 * come back through four inner receivers, which update state and re-announce results as this
 * service's own AudioCache local broadcasts. The fields currentFileName, savingFileName,
 * loadingFileName and queuedFileName track which file is current and which save or load is in
 * flight, so a repeat request for the same name is dropped. Each download started by download()
 * raises activeJobs and shows the foreground notification; when results bring the count back to
 * zero, the map is saved if lastChangeTime is newer than lastSaveTime and the service leaves the
 * foreground.
 */
package com.elreza.dogsound;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every AudioCacheManager item call is forwarded to the map held in the field cache, and falls
 * back to a neutral result once onDestroy has set that field to null.
 */
public class AudioCacheService extends Service implements AudioCacheManager
{
	/**
	 * The capacity every map created here uses.
	 */
	static int getDefaultCapacity()
	{
		return DEFAULT_CACHE_CAPACITY;
	}

	/**
	 * Reacts only to results whose file name equals savingFileName, so a late result from an
	 * earlier save is ignored. Each of the three outcomes clears savingFileName, which lets
	 * startSave accept that name again, and then starts any load that was queued behind the save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String fromFileName;
			if("com.elreza.dogsound.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				fromFileName = intent.getStringExtra(EXTRA_FILENAME);
				if(fromFileName != null && fromFileName.equals(savingFileName))
				{
					// Only a successful save moves lastSaveTime forward, so after a cancelled or
					// failed save hasChanges stays true and the next saveIfChanged tries again.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(fromFileName);
					savingFileName = "";
					if(queuedFileName != null && queuedFileName.length() > 0)
					{
						// loadFile clears queuedFileName itself only when it actually starts the
						// load; the assignment below also clears it when loadFile skipped the name
						// because it equals loadingFileName.
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if("com.elreza.dogsound.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				fromFileName = intent.getStringExtra(EXTRA_FILENAME);
				if(fromFileName != null && fromFileName.equals(savingFileName))
				{
					// A cancelled save leaves lastSaveTime unchanged, so the data still counts as
					// unsaved.
					broadcastCancelled(fromFileName);
					savingFileName = "";
					if(queuedFileName != null && queuedFileName.length() > 0)
					{
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if("com.elreza.dogsound.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				fromFileName = intent.getStringExtra(EXTRA_FILENAME);
				if(fromFileName != null && fromFileName.equals(savingFileName))
				{
					// The no-argument error sends an empty file extra, so listeners cannot tell
					// which file failed.
					broadcastError();
					savingFileName = "";
					if(queuedFileName != null && queuedFileName.length() > 0)
					{
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles two kinds of load, told apart by the MERGE_AND_DELETE extra. Merge loads, started by
	 * loadCache, fold another file into the current map. Plain loads, started by loadFile, finish
	 * switching to currentFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String fromFileName;
			if("com.elreza.dogsound.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				fromFileName = intent.getStringExtra(EXTRA_FILENAME);
				if(fromFileName != null && fromFileName.length() > 0)
				{
					if(intent.getBooleanExtra("com.elreza.dogsound.extra.MERGE_AND_DELETE", false))
					{
						// loadAndMerge returns false when the name is the current file or no map
						// is registered under it; in that case no LOADED broadcast goes out.
						if(loadAndMerge(fromFileName))
						{
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fromFileName);
						}
					}
					else if(fromFileName.equals(currentFileName))
					{
						// If no map is registered under the name, selectCache makes an empty one
						// and calls loadFile, which does nothing here because loadingFileName
						// still holds this name until it is cleared below.
						selectCache(fromFileName, true);
						if(fromFileName.equals(queuedFileName))
						{
							queuedFileName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fromFileName);
						// Cleared last, so loadFile requests for this name keep being ignored
						// until the load has fully completed.
						loadingFileName = "";
					}
				}
			}
			else if("com.elreza.dogsound.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				fromFileName = intent.getStringExtra(EXTRA_FILENAME);
				if(fromFileName != null && fromFileName.equals(loadingFileName))
				{
					broadcastCancelled(fromFileName);
					loadingFileName = "";
				}
			}
			else if("com.elreza.dogsound.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				fromFileName = intent.getStringExtra(EXTRA_FILENAME);
				// In merge mode a missing file is flagged in preferences, so loadCache never asks
				// for it again; markNotFound itself ignores a null or empty name.
				if(intent.getBooleanExtra("com.elreza.dogsound.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, fromFileName);
				}
				else if(fromFileName != null && fromFileName.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
			else if("com.elreza.dogsound.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				fromFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Errors from merge loads are dropped without any broadcast.
				if(!intent.getBooleanExtra("com.elreza.dogsound.extra.MERGE_AND_DELETE", false) && fromFileName != null && fromFileName.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
	 * that belong to a cache file other than the current one. Results are keyed by the URL in the
	 * KEY extra. Only URLs still in pendingUrls lower the job count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String fromUri, toPath;
			if("com.elreza.dogsound.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				fromUri = intent.getStringExtra("com.elreza.dogsound.extra.KEY");
				if(fromUri != null && fromUri.length() > 0)
				{
					toPath = intent.getStringExtra(EXTRA_PATH);
					if(intent.getBooleanExtra("com.elreza.dogsound.extra.AUTOPLAY", false))
					{
						// A cancelled PendingIntent throws CanceledException, which is swallowed,
						// so playback is simply skipped.
						PendingIntent playFile = intent.getParcelableExtra("com.elreza.dogsound.extra.AUTOPLAY_INTENT");
						if(playFile != null)
						{
							try
							{
								playFile.send();
							}
							catch(PendingIntent.CanceledException ce)
							{}
						}
					}
					// For a URL this service is tracking, the URL is removed from pendingUrls, the
					// job count drops and DOWNLOADED is broadcast once; the return skips the
					// second broadcast below. Example: two downloads give activeJobs 2; the first
					// result leaves 1 and the notification stays; the second gives 0, saves if
					// changed and removes the notification.
					if(isPendingDownload(fromUri))
					{
						if(pendingUrls != null)
						{
							pendingUrls.remove(fromUri);
							if(pendingUrls.isEmpty())
							{
								// pendingUrls goes back to null when empty, which addPendingUrl
								// and isPendingDownload both treat as no pending URLs.
								pendingUrls = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if(--activeJobs <= 0)
						{
							// Clamped so that extra results never leave the count negative, which
							// would otherwise delay the next return to zero.
							activeJobs = 0;
							// Persist changes
							saveIfChanged();
							stopForeground(true);
						}
						return;
					}
					broadcastDownloaded(fromUri, toPath);
				}
			}
			else if("com.elreza.dogsound.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				fromUri = intent.getStringExtra("com.elreza.dogsound.extra.KEY");
				if(fromUri != null && fromUri.length() > 0)
				{
					// Same bookkeeping as for SAVED, but nothing is broadcast; a URL that is not
					// pending is ignored.
					if(isPendingDownload(fromUri))
					{
						if(pendingUrls != null)
						{
							pendingUrls.remove(fromUri);
							if(pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}
						if(--activeJobs <= 0)
						{
							activeJobs = 0;
							// Persist changes
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if("com.elreza.dogsound.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				fromUri = intent.getStringExtra("com.elreza.dogsound.extra.KEY");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(isPendingDownload(fromUri))
					{
						if(pendingUrls != null)
						{
							pendingUrls.remove(fromUri);
							if(pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}
						if(--activeJobs <= 0)
						{
							activeJobs = 0;
							// Persist changes
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader results. A result is relevant when its AUDIO_CACHE_FILENAME extra
	 * names the current file or its URL is in the current map. download() tags each request with
	 * the then-current file name, so after a switch, results for the old file fail the first test.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
        public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();
			String fromUri, toPath;
			String fileName = intent.getStringExtra("com.elreza.dogsound.extra.AUDIO_CACHE_FILENAME");
			boolean isDownloadingCurrentCache = (fileName != null && fileName.equals(currentFileName));
            if("com.elreza.dogsound.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0)
				{
                    // DOWNLOADING adds the URL to pendingUrls but leaves activeJobs alone; only
                    // download() raises the count. The set keeps a repeated broadcast from adding
                    // the URL twice.
                    if(isDownloadingCurrentCache || cache.isInCache(fromUri))
					{
                        toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						addPendingUrl(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
			if("com.elreza.dogsound.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0)
				{
					if(isDownloadingCurrentCache || cache.isInCache(fromUri))
					{
						toPath = intent.getStringExtra(EXTRA_TO_PATH);
						// Update the cache
						cache.setPinned(fromUri, true);
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						if(intent.getBooleanExtra("com.elreza.dogsound.extra.AUTOPLAY", false))
						{
							PendingIntent playFile = intent.getParcelableExtra("com.elreza.dogsound.extra.AUTOPLAY_INTENT");
							if(playFile != null)
							{
								try
								{
									playFile.send();
								}
								catch(PendingIntent.CanceledException ce)
								{}
							}
						}
						// Computed before the URL is removed below, since the removal would make
						// isPendingDownload return false.
						boolean broadcastHandled = (isDownloadingCurrentCache || isPendingDownload(fromUri));
						if(pendingUrls != null)
						{
							pendingUrls.remove(fromUri);
							if(pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						// Only results that were counted as foreground jobs, meaning the current
						// file or a pending URL, lower activeJobs.
						if(broadcastHandled)
						{
							// Clear job if on foreground
							if(--activeJobs <= 0)
							{
								activeJobs = 0;
								// Persist changes
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// This runs whenever the result names a file other than the current one, even
					// if the block above also handled the URL because the current map contains it.
					if(!isDownloadingCurrentCache)
					{
						// Update a non-current cache-file
						toPath = intent.getStringExtra(EXTRA_TO_PATH);
						if(fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty())
						{
							// AudioCacheUpdater is sent the downloader's own extras plus the file
							// name, the URL as KEY and the path, so flags such as AUTOPLAY travel
							// with the request. ContextCompat starts it as a foreground service on
							// API 26 and later, and with startService before that.
							Intent updateNow = new Intent("com.elreza.dogsound.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							updateNow.putExtras(intent.getExtras());
							updateNow.putExtra("com.elreza.dogsound.extra.AUDIO_CACHE_FILENAME", fileName);
							updateNow.putExtra("com.elreza.dogsound.extra.KEY", fromUri);
							updateNow.putExtra(EXTRA_PATH, toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateNow);
						}
					}
				}
            }
			else if("com.elreza.dogsound.FileDownloader.broadcast.PROGRESS".equals(action))
			{
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0)
				{
                    if(isDownloadingCurrentCache || cache.isInCache(fromUri))
					{
                        long readBytes = intent.getLongExtra("com.elreza.dogsound.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.elreza.dogsound.extra.TOTAL_BYTES", 0L);
                        toPath = intent.getStringExtra(EXTRA_TO_PATH);
						// Shows only the last path segment in the notification, split on '/' or,
						// failing that, on '\\'. Example: "/data/cache/a.mp3" becomes "a.mp3"; a
						// path with no separator is used unchanged; a null path gives "".
						String fileNameFromPath = "";
						if(toPath != null)
						{
							fileNameFromPath = toPath;
							int separatorIndex = fileNameFromPath.lastIndexOf('/');
							if(separatorIndex < 0)
							{
								separatorIndex = fileNameFromPath.lastIndexOf('\\');
							}
							if(separatorIndex >= 0)
							{
								fileNameFromPath = fileNameFromPath.substring(separatorIndex + 1);
							}
						}
						// Missing byte counts default to 0. Notifying with the same id as
						// startForeground updates the foreground notification in place instead of
						// adding another one.
						Notification notification = getNotificationBuilder()
								.setContentText(fileNameFromPath)
								.setProgress((int) totalBytes, (int) readBytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
                    }
				}
            }
			else if("com.elreza.dogsound.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0)
				{
					if(isDownloadingCurrentCache || cache.isInCache(fromUri))
					{
						// The CANCELLED status is recorded for any relevant URL, but activeJobs
						// drops only for counted jobs, as in DOWNLOADED.
						cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
						// Clear job if on foreground
						if(isDownloadingCurrentCache || isPendingDownload(fromUri))
						{
							if(pendingUrls != null)
							{
								pendingUrls.remove(fromUri);
								if(pendingUrls.isEmpty())
								{
									pendingUrls = null;
								}
							}
							if(--activeJobs <= 0)
							{
								activeJobs = 0;
								// Persist changes
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if("com.elreza.dogsound.FileDownloader.broadcast.ERROR".equals(action))
			{
				fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0)
				{
					if(isDownloadingCurrentCache || cache.isInCache(fromUri))
					{
						cache.setStatus(fromUri, CacheItem.Status.ERROR);
						String errorMessage = intent.getStringExtra("com.elreza.dogsound.extra.ERROR_MESSAGE");
						// A non-empty message is sent together with the URL; otherwise the bare
						// error carries an empty file extra.
						if(errorMessage != null && errorMessage.length() > 0)
						{
							broadcastError(fromUri, errorMessage);
						}
						else
						{
							broadcastError();
						}
						// Clear job if on foreground
						if(isDownloadingCurrentCache || isPendingDownload(fromUri))
						{
							if(pendingUrls != null)
							{
								pendingUrls.remove(fromUri);
								if(pendingUrls.isEmpty())
								{
									pendingUrls = null;
								}
							}
							if(--activeJobs <= 0)
							{
								activeJobs = 0;
								// Persist changes
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
        }
    }

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Built lazily once and then reused, so text or progress set by one caller stays on the
	 * builder for the next build unless overwritten. The channel id matches the channel created in
	 * onCreate on API 26 and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Every call adds one job. startForeground with the same id only replaces the notification, so
	 * the receivers' decrements are what decide when stopForeground runs.
	 */
	private void showForeground(Notification notification)
	{
		activeJobs++;
		startForeground(R.id.audio_download_notification, notification);
	}

    /**
     * Number of downloads started by download() that have no result yet; the receivers keep it at
     * zero or above.
     */
    private int activeJobs;

    /** Caches registered by file name. */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Static, so the registry outlives a single service instance. It is created lazily as a
     * ConcurrentHashMap, which accepts no null values; a null map therefore removes the entry, and
     * a null or empty name is ignored.
     */
    static public void registerCache(String fileName, AudioCacheMap theCache)
    {
		if(fileName != null && fileName.length() > 0)
		{
			if(caches == null)
			{
				caches = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if(theCache != null)
			{
				caches.put(fileName, theCache);
			}
			else
			{
				caches.remove(fileName);
			}
		}
    }

    /**
     * Returns null for an empty name, before anything has been registered, or when no map exists
     * under the name.
     */
    static public AudioCacheMap getCache(String fileName)
    {
        if(fileName != null && fileName.length() > 0 && caches != null)
		{
            return caches.get(fileName);
        }
        return null;
    }

    private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the save in progress, or "" when idle; startSave refuses a second save of that name
	 * until a saver result clears it.
	 */
	private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the plain load in progress, or "" when idle; loadFile refuses the same name until a
	 * loader result clears it.
	 */
	private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

    private static final String BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;
    private static final String BROADCAST_ACTION_LOADED = "com.elreza.dogsound.AudioCache.broadcast.LOADED";
	/**
	 * All broadcast helpers send through LocalBroadcastManager with CATEGORY_DEFAULT, so only
	 * receivers in this process see them; localBroadcast is set in onCreate, so none may run
	 * before it.
	 */
	final void broadcastLoaded(String fileName)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_LOADED);
		broadcast.addCategory(BROADCAST_CATEGORY);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		localBroadcast.sendBroadcast(broadcast);
	}

    private static final String BROADCAST_ACTION_DELETED = "com.elreza.dogsound.AudioCache.broadcast.DELETED";
	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_DELETED);
		broadcast.addCategory(BROADCAST_CATEGORY);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcast.sendBroadcast(broadcast);
	}

    private static final String BROADCAST_ACTION_CANCELLED = "com.elreza.dogsound.AudioCache.broadcast.CANCELLED";
	final void broadcastCancelled(String fileName)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_CANCELLED);
		broadcast.addCategory(BROADCAST_CATEGORY);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		localBroadcast.sendBroadcast(broadcast);
	}

    private static final String BROADCAST_ACTION_ERROR = "com.elreza.dogsound.AudioCache.broadcast.ERROR";
	/**
	 * Carries the URL under EXTRA_FILE together with the message, so a listener can tie the error
	 * to one item.
	 */
	final void broadcastError(String uri, String errorMessage)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_ERROR);
		broadcast.addCategory(BROADCAST_CATEGORY);
		broadcast.putExtra("com.elreza.dogsound.extra.ERROR_MESSAGE", errorMessage);
		broadcast.putExtra(EXTRA_FILE, uri);
		localBroadcast.sendBroadcast(broadcast);
	}
	final void broadcastError()
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_ERROR);
		broadcast.addCategory(BROADCAST_CATEGORY);
		broadcast.putExtra(EXTRA_FILE, "");
		localBroadcast.sendBroadcast(broadcast);
	}
	void broadcastError(String fileName)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_ERROR);
		broadcast.addCategory(BROADCAST_CATEGORY);
		broadcast.putExtra(EXTRA_FILE, fileName);
		localBroadcast.sendBroadcast(broadcast);
	}

    private static final String BROADCAST_ACTION_DOWNLOADING = "com.elreza.dogsound.AudioCache.broadcast.DOWNLOADING";
    void broadcastDownloading(String fromUri, String toPath)
	{
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_DOWNLOADING);
        broadcast.addCategory(BROADCAST_CATEGORY);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcast.sendBroadcast(broadcast);
    }

    private static final String BROADCAST_ACTION_DOWNLOADED = "com.elreza.dogsound.AudioCache.broadcast.DOWNLOADED";
    final void broadcastDownloaded(String fromUri, String toPath)
	{
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_DOWNLOADED);
        broadcast.addCategory(BROADCAST_CATEGORY);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcast.sendBroadcast(broadcast);
    }

	private static final String BROADCAST_ACTION_SAVED = "com.elreza.dogsound.AudioCache.broadcast.SAVED";
	void broadcastSaved(String fileName)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_SAVED);
		broadcast.addCategory(BROADCAST_CATEGORY);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		localBroadcast.sendBroadcast(broadcast);
	}

    private static final String BROADCAST_ACTION_ALREADY_IN_CACHE = "com.elreza.dogsound.AudioCache.broadcast.ALREADY_IN_CACHE";
    private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ALREADY_IN_CACHE);
        broadcast.addCategory(BROADCAST_CATEGORY);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcast.sendBroadcast(broadcast);
    }

	/**
	 * Package-visible extra keys shared by this service's requests and the broadcasts it sends and
	 * receives.
	 */
	static final String EXTRA_FROM_URI = "com.elreza.dogsound.extra.FROM_URI";
	static final String EXTRA_TO_PATH = "com.elreza.dogsound.extra.TO_PATH";
	static final String EXTRA_STATUS = "com.elreza.dogsound.extra.STATUS";
	static final String EXTRA_FILENAME = "com.elreza.dogsound.extra.FILENAME";
	static final String EXTRA_FILE = "com.elreza.dogsound.extra.FILE";
	static final String EXTRA_PATH = "com.elreza.dogsound.extra.PATH";

    LocalBroadcastManager localBroadcast;

	private static final int DEFAULT_CACHE_CAPACITY = 1024;
    /**
     * Turns map-level delete results into broadcasts: DELETED on success, otherwise an error
     * naming the path through the unable_to_delete_file string.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
        public final void onDeleted(String deleteUri, String deletePath, boolean wasDeleted)
		{
            if(wasDeleted)
			{
                broadcastDeleted(deleteUri, deletePath);
            }
            else
			{
                broadcastError(deleteUri, getString(R.string.unable_to_delete_file, deletePath));
            }
        }
    };
    /**
     * Present from construction; onCreate replaces it only when it is null or the EMPTY map.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_CAPACITY, deleteListener);

	/** The current cache to which items are being added or deleted from. */
	private String currentFileName = "";
	/**
	 * A file to load once the pending save ends, or "" for none; the saver receiver starts it and
	 * clears it.
	 */
	private String queuedFileName = "";

	/**
	 * Created lazily as an ArraySet and reset to null whenever it empties.
	 */
	private Set<String> pendingUrls;
	/**
	 * Millisecond timestamps: lastChangeTime moves on item status changes and completed loads,
	 * lastSaveTime only on a successful save. Example: change at 1000 and save at 1500 means no
	 * changes; a status change at 2000 makes hasChanges true again.
	 */
	private long lastSaveTime, lastChangeTime;
	private boolean hasChanges()
	{
		return (lastChangeTime > lastSaveTime);
	}

	private void addPendingUrl(String url)
	{
		if(pendingUrls == null)
		{
			pendingUrls = new ArraySet<String>();
		}
		pendingUrls.add(url);
	}
	final boolean isPendingDownload(String url)
	{
		return (pendingUrls != null && url != null && pendingUrls.contains(url));
	}

	/**
	 * Attached to each map that becomes current, in onCreate, selectCache and loadAndMerge, so any
	 * item status change marks unsaved changes, is broadcast, and reaches listener when one is
	 * set.
	 */
	private AudioCacheManager.StatusListener statusBroadcaster = new AudioCacheManager.StatusListener()
	{
		@Override
		public final void onStatusChanged(String uri, CacheItem.Status status)
		{
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChanged(uri, status);
			if(listener != null)
			{
				listener.onStatusChanged(uri, status);
			}
		}
	};
	void broadcastStatusChanged(String uri, CacheItem.Status status)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_STATUS_CHANGE);
		broadcast.addCategory(BROADCAST_CATEGORY);
		// The status travels as its enum name, so receivers can turn it back with
		// CacheItem.Status.valueOf.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILE, uri);
		localBroadcast.sendBroadcast(broadcast);
	}
	private AudioCacheManager.StatusListener listener;
	private static final String BROADCAST_ACTION_STATUS_CHANGE = "com.elreza.dogsound.AudioCache.broadcast.STATUS_CHANGE";
	/**
	 * Saves under currentFileName; with no current name startSave ignores the call.
	 */
	private void saveIfChanged()
	{
		if(hasChanges())
		{
			saveFile(currentFileName);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// A new binder object is made for each bind.
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Returns "" after onDestroy has set cache to null.
	 */
	public String getCacheDirectory()
	{
		if(cache != null)
		{
			return cache.getDirectory();
		}
		return "";
	}
	/**
	 * Stores a "notfound_" flag for the name in the private "AudioCacheService" preferences, which
	 * loadCache reads back; apply() writes to disk in the background.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if(fileName != null && fileName.length() > 0)
		{
			SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if(settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if(editor != null)
				{
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}
	/**
	 * Looks up the map registered under fileName, calls merge on it with the current map, makes it
	 * the current map and registers it under currentFileName, so the loaded contents now belong to
	 * the current file. The source file is then deleted in the background, flagged as not found,
	 * and its registry entry dropped. Returns false for an empty name, the current name, or an
	 * unregistered one.
	 */
	private boolean loadAndMerge(String fileName)
	{
		if(fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
		{
			AudioCacheMap theCache = getCache(fileName);
			if(theCache != null)
			{
				theCache.deleteListener = deleteListener;
				theCache.statusListener = statusBroadcaster;
				if(theCache != cache && cache != null)
				{
					theCache.merge(cache);
				}
				cache = theCache;
				registerCache(currentFileName, cache);
				// getFileStreamPath resolves the name inside the app's private files directory;
				// the delete result is ignored.
				File fileToDelete = getFileStreamPath(fileName);
				final String fileToDeletePath = fileToDelete.getAbsolutePath();
				if(fileToDelete.exists())
				{
					new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
					{
						@Override
						public final void onResult(boolean didSucceed)
						{
						}
					}).execute(fileToDeletePath);
				}
				markNotFound(AudioCacheService.this, fileName);
				if(fileName != null && fileName.length() > 0 && caches != null)
				{
					caches.remove(fileName);
				}
				return true;
			}
		}
		return false;
	}
	private void startSave(String fileName, AudioCacheMap theCache)
	{
		// The map is registered before AudioCacheSaver starts, because the intent carries only the
		// name. savingFileName is set before the start, and a request for the same name while that
		// save is pending is dropped, not queued.
		if(fileName != null && fileName.length() > 0 && theCache != null && !fileName.equals(savingFileName))
		{
			Intent theIntent = new Intent(this, AudioCacheSaver.class);
			registerCache(fileName, theCache);
			theIntent.putExtra(EXTRA_FILENAME, fileName);
			savingFileName = fileName;
			ContextCompat.startForegroundService(this, theIntent);
		}
	}
	private void saveFile(String fileName)
	{
		// Save on another service if file name not same already save
		startSave(fileName, cache);
	}
	final void loadFile(String fileName)
	{
		// Starts a plain load whose LOADED result goes through selectCache in the loader receiver.
		// Unlike a save, it is started with startService rather than as a foreground service.
		if(fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName))
		{
			Intent theIntent = new Intent(this, AudioCacheLoader.class);
			theIntent.putExtra(EXTRA_FILENAME, fileName);
			loadingFileName = fileName;
			startService(theIntent);
			if(fileName.equals(queuedFileName))
			{
				queuedFileName = "";
			}
		}
	}
	public final void loadCache(String fileName)
	{
		// Starts a merge load unless the file is flagged not found or is already current. It does
		// not touch loadingFileName, so several merges can run at once.
		if(fileName.length() > 0)
		{
			boolean markedNotFound = false;
			SharedPreferences settings = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if(settings != null)
			{
				markedNotFound = settings.getBoolean("notfound_" + fileName, false);
			}
			if(!markedNotFound && !fileName.equals(currentFileName))
			{
				Intent theIntent = new Intent(this, AudioCacheLoader.class);
				theIntent.putExtra(EXTRA_FILENAME, fileName);
				theIntent.putExtra("com.elreza.dogsound.extra.MERGE_AND_DELETE", true);
				startService(theIntent);
			}
		}
	}
	private void selectCache(String fileName, boolean merge)
	{
		// With no registered map, an empty one is created, registered and filled later by a plain
		// load; the old map is not merged in this branch whatever merge says. With a registered
		// map, the listeners are attached and, if merge is set, the old map is merged into it.
		// Either way the name becomes current.
		AudioCacheMap theCache = getCache(fileName);
		if(theCache == null)
		{
			cache = new AudioCacheMap(DEFAULT_CACHE_CAPACITY, deleteListener);
			cache.statusListener = statusBroadcaster;
			registerCache(fileName, cache);
			loadFile(fileName);
		}
		else
		{
			theCache.deleteListener = deleteListener;
			theCache.statusListener = statusBroadcaster;
			if(merge && cache != null && theCache != cache)
			{
				theCache.merge(cache);
			}
			cache = theCache;
		}
		currentFileName = fileName;
	}
	/**
	 @param fileName The name of the audio cache.
	 */
	public final void setCurrentFile(String fileName)
	{
		// The same name does nothing. With no current name yet, items gathered so far are merged
		// into the selected file's map. Otherwise the outgoing map is registered and saved under
		// its own name first, and the switch does not merge. With a null cache it just selects the
		// file.
		if(fileName.length() > 0)
		{
			if(cache != null)
			{
				if(fileName.equals(currentFileName))
				{
					return;
				}
				// Without a current file, merge the current cache into the selected one
				if(currentFileName == null || currentFileName.length() <= 0)
				{
					selectCache(fileName, true);
					return;
				}
				registerCache(currentFileName, cache);
				saveFile(currentFileName);
			}
			selectCache(fileName, false);
		}
	}

	public final void setItemValue(String url, int value)
	{
		// This and the setters below do nothing once onDestroy has set cache to null.
		if(cache != null)
		{
			cache.setItemValue(url, value);
		}
	}

	public final void setItemValue(String url, int value, CacheItem.Status status)
	{
		if(cache != null)
		{
			cache.setItemValue(url, value, status);
		}
	}

	public final void setStatus(String url, CacheItem.Status status)
	{
		if(cache != null)
		{
			cache.setStatus(url, status);
		}
	}

	public final void setPinned(String url, boolean isPinned)
	{
		if(cache != null)
		{
			cache.setPinned(url, isPinned);
		}
	}

	public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// Returns true when the URL is already pending, when it is downloaded and its file still
		// exists (status READY and an ALREADY_IN_CACHE broadcast), or when a download was started.
		// Returns false for a null cache, an empty URL or unwritable storage.
		if(isPendingDownload(url))
		{
			return true;
		}
		if(cache != null && url != null && url.length() > 0)
		{
			if(!overwrite && cache.isDownloaded(url))
			{
				String filePath = cache.getFilePath(url);
				// Example: if an item marked downloaded has lost its file, this test fails and the
				// code falls through to download it again.
				if(new File(filePath).exists())
				{
					cache.setStatus(url, CacheItem.Status.READY);
					broadcastAlreadyInCache(url, filePath);
					return true;
				}
			}
			if(StorageUtil.isWritable())
			{
				cache.setStatus(url, CacheItem.Status.QUEUED);
				// Creates the cache directory tree when it is missing; the result is ignored.
				new File(cache.getDirectory()).mkdirs();
				String filePath = cache.createFilePath(url);
				cache.setFilePath(url, filePath);
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra(EXTRA_FROM_URI, url);
				downloadIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(url));
				downloadIntent.putExtra("com.elreza.dogsound.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.elreza.dogsound.extra.AUTOPLAY", autoplay);
				// Tags the request with the current file name, so FileDownloaderReceiver can tell
				// whether a later result still belongs to the current map after a switch.
				downloadIntent.putExtra("com.elreza.dogsound.extra.AUDIO_CACHE_FILENAME", currentFileName);
				downloadIntent.putExtra("com.elreza.dogsound.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayIntent != null)
				{
					downloadIntent.putExtra("com.elreza.dogsound.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				downloadIntent.putExtra("com.elreza.dogsound.extra.OVERWRITE", false);
				ArrayList<String> unacceptableTypes = new ArrayList<String>();
				unacceptableTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.elreza.dogsound.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
				startService(downloadIntent);
				// Raises activeJobs by one; the matching decrement comes from the result
				// receivers.
				showForeground(getNotificationBuilder().setContentText("").build());
				addPendingUrl(url);
				return true;
			}
		}
		return false;
	}

	public final boolean download(String url)
	{
		return download(url, false, false, null);
	}

	public final void cancelDownload(String url)
	{
		if(cache != null && url != null && url.length() > 0)
		{
			// Only QUEUED or DOWNLOADING items are cancelled. The outcome arrives later as a
			// CANCELLED broadcast, which updates status and job count.
			CacheItem.Status status = cache.getStatus(url);
			if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
			{
				Intent cancelIntent = new Intent("com.elreza.dogsound.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra(EXTRA_FROM_URI, url);
				cancelIntent.putExtra("com.elreza.dogsound.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.elreza.dogsound.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(cancelIntent);
			}
		}
	}

	public final boolean deleteDownload(final String url)
	{
		// Requires writable storage and a downloaded item. When the file exists it is deleted in
		// the background and the callback unpins the item, resets it to READY and broadcasts
		// DELETED or an error. When the file is already gone, the item is reset directly with no
		// broadcast.
		if(cache != null && url != null && url.length() > 0 && StorageUtil.isWritable() && cache.isDownloaded(url))
		{
			final String filePath = cache.getFilePath(url);
			if(filePath != null && filePath.length() > 0)
			{
				if(new File(filePath).exists())
				{
					new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
					{
						@Override
						public final void onResult(boolean didSucceed)
						{
							if(didSucceed)
							{
								cache.setPinned(url, false);
								cache.setStatus(url, CacheItem.Status.READY);
								broadcastDeleted(url, filePath);
								return;
							}
							broadcastError(url, getString(R.string.unable_to_delete_file, filePath));
						}
					}).execute(filePath);
				}
				else
				{
					cache.setPinned(url, false);
					cache.setStatus(url, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	}

	public final CacheItem getItem(String url)
	{
		// This and the read methods below return CacheItem.empty(), false or "" once onDestroy has
		// set cache to null.
		if(cache != null)
		{
			return cache.getItem(url);
		}
		return CacheItem.empty();
	}

	public final boolean isInCache(String url)
	{
		if(cache != null)
		{
			return cache.isInCache(url);
		}
		return false;
	}

	public final boolean isDownloaded(String url)
	{
		if(cache != null)
		{
			return cache.isDownloaded(url);
		}
		return false;
	}

	public final String getFilePath(String url)
	{
		if(cache != null)
		{
			return cache.getFilePath(url);
		}
		return "";
	}

	public final String getFileName(String url)
	{
		if(cache != null)
		{
			return cache.getFileName(url);
		}
		return "";
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must come first, since the broadcast helpers and the receiver registrations below all
		// use it.
		localBroadcast = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Low importance and hidden on the lock screen; the id must stay equal to the one used
			// in getNotificationBuilder.
			NotificationChannel audioCacheChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			audioCacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			// Don't show the app icon as a badge
			audioCacheChannel.setShowBadge(false);
			// Don't flash the light when the notification appears
			audioCacheChannel.enableLights(false);
			// Don't vibrate when the notification appears
			audioCacheChannel.enableVibration(false);
			notificationManager.createNotificationChannel(audioCacheChannel);
		}

		if(cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap(DEFAULT_CACHE_CAPACITY, deleteListener);
		}
		// Forward item status changes
		cache.statusListener = statusBroadcaster;

		// Each receiver is registered only when its field is null, which onDestroy restores, so a
		// repeated onCreate cannot register one twice.
		if(downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.elreza.dogsound.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.elreza.dogsound.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.elreza.dogsound.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.elreza.dogsound.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.elreza.dogsound.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcast.registerReceiver(downloaderReceiver, filter);
		}

		if(saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.elreza.dogsound.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.elreza.dogsound.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.elreza.dogsound.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcast.registerReceiver(saverReceiver, filter);
			savingFileName = "";
		}
		if(loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.elreza.dogsound.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.elreza.dogsound.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.elreza.dogsound.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.elreza.dogsound.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcast.registerReceiver(loaderReceiver, filter);
			loadingFileName = "";
		}
		if(updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.elreza.dogsound.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.elreza.dogsound.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.elreza.dogsound.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcast.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		// START does no work beyond starting the service. SAVE_CACHE and LOAD_CACHE fall back to
		// the current file when no name is given; DOWNLOAD and DELETE call download and
		// deleteDownload with the intent's extras.
		if(!action.equals("com.elreza.dogsound.AudioCache.action.START"))
		{
			if(action.equals("com.elreza.dogsound.AudioCache.action.SAVE_CACHE"))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				{
					fileName = currentFileName;
				}
				// Example: with ONLY_IF_CHANGED false it always saves; with true it saves only
				// when lastChangeTime is later than lastSaveTime.
				if(!intent.getBooleanExtra("com.elreza.dogsound.extra.ONLY_IF_CHANGED", false) || hasChanges())
				{
					saveFile(fileName);
				}
			}
			else if(action.equals("com.elreza.dogsound.AudioCache.action.LOAD_CACHE"))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				loadFile((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0 ? currentFileName : fileName);
			}
			else if(!action.equals("com.elreza.dogsound.AudioCache.action.SET_ITEM"))
			{
				if(action.equals("com.elreza.dogsound.AudioCache.action.DOWNLOAD"))
				{
					download(intent.getStringExtra(EXTRA_FROM_URI),
							intent.getBooleanExtra("com.elreza.dogsound.extra.OVERWRITE", false),
							intent.getBooleanExtra("com.elreza.dogsound.extra.AUTOPLAY", false),
							intent.getParcelableExtra("com.elreza.dogsound.extra.AUTOPLAY_INTENT"));
				}
				else if(action.equals("com.elreza.dogsound.AudioCache.action.DELETE"))
				{
					deleteDownload(intent.getStringExtra(EXTRA_FROM_URI));
				}
			}
		}
		// START_NOT_STICKY tells the system not to recreate the service after killing it unless
		// new start intents are waiting.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind for later binds instead of onBind.
		return true;
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first so no result runs against a service that is being torn
		// down.
		if(downloaderReceiver != null)
		{
			localBroadcast.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			localBroadcast.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if(loaderReceiver != null)
		{
			localBroadcast.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if(updaterReceiver != null)
		{
			localBroadcast.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Starts a final save through AudioCacheSaver, which registers the map in the static
		// registry before this instance goes away.
		saveIfChanged();
		if(cache != null)
		{
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		// Maps left registered by a switch of cache files hold the same listeners.
		if(caches != null)
		{
			for(AudioCacheMap theCache : caches.values())
			{
				theCache.statusListener = null;
				theCache.deleteListener = null;
			}
		}
		// With cache null, the public item methods become no-ops or return neutral values.
		cache = null;
		super.onDestroy();
	}
}
