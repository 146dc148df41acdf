/*
 * Reads a saved cache map from an app-private file on a worker thread and registers it with
 * AudioCacheService under that file name. It then reports LOADED, FILE_NOT_FOUND or ERROR as a
 * local broadcast that carries the file name.
 */
package com.elreza.dogsound;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String status;
		try
		{
			// registerCache runs only if load returns, so a failed load registers nothing.
			AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
			status = "LOADED";
		}
		catch(FileNotFoundException e)
		{
			status = "FILE_NOT_FOUND";
		}
		catch(IOException | RuntimeException e)
		{
			status = "ERROR";
		}
		// The MERGE_AND_DELETE flag is passed back unchanged and is false when the request did not
		// set it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.elreza.dogsound.AudioCacheLoader.broadcast." + status)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(AudioCacheService.EXTRA_FILENAME, fileName)
				.putExtra("com.elreza.dogsound.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.elreza.dogsound.extra.MERGE_AND_DELETE", false)));
	}
}
