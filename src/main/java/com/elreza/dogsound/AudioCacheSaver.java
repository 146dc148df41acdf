package com.elreza.dogsound;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/** AudioCacheService creates the "audio_cache" channel before it starts a cache file service. */
	static Notification buildNotification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.app_name))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setShowWhen(false)
				.build();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Started as a foreground service, it must enter the foreground soon after it starts.
		startForeground(R.id.audio_cache_file_notification, buildNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String status = "ERROR";
		AudioCacheMap cache = AudioCacheService.getCache(fileName);
		if(cache != null)
		{
			try
			{
				cache.save(this, fileName);
				status = "SAVED";
			}
			catch(IOException | RuntimeException e)
			{
				// Reported below as ERROR.
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.elreza.dogsound.AudioCacheSaver.broadcast." + status).addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_FILENAME, fileName));
	}
}
