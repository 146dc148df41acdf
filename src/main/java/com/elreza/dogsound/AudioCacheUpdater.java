/*
 * Marks one cache entry as downloaded in a foreground worker, saves its cache file, then
 * broadcasts SAVED or ERROR. It uses the map that AudioCacheService has registered for the file
 * name, or loads the map from the file when none is registered.
 */
package com.elreza.dogsound;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Started as a foreground service, it must enter the foreground soon after it starts.
		startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.buildNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Any other action is ignored and no broadcast is sent.
		if(!"com.elreza.dogsound.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			return;
		}
		String fileName = intent.getStringExtra("com.elreza.dogsound.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.elreza.dogsound.extra.KEY");
		String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
		Intent result;
		try
		{
			AudioCacheMap cache = AudioCacheService.getCache(fileName);
			if(cache == null)
			{
				// If the file is missing, load throws FileNotFoundException, which is an
				// IOException, so the request ends in the ERROR broadcast.
				cache = AudioCacheMap.load(this, fileName);
			}
			cache.setFilePath(key, path);
			// Pinning keeps the entry from being dropped to make room, and it makes isDownloaded
			// true once the path is non-empty.
			cache.setPinned(key, true);
			cache.setStatus(key, CacheItem.Status.DOWNLOADED);
			cache.save(this, fileName);
			// The request's extras go back as they came, so AUTOPLAY and AUTOPLAY_INTENT reach the cache.
			result = new Intent("com.elreza.dogsound.AudioCacheUpdater.broadcast.SAVED").putExtras(intent);
		}
		catch(IOException | RuntimeException e)
		{
			result = new Intent("com.elreza.dogsound.AudioCacheUpdater.broadcast.ERROR").putExtra("com.elreza.dogsound.extra.KEY", key);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
	}
}
