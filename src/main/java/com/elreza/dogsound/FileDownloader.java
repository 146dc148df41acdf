package com.elreza.dogsound;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService
{
	private static final String ACTION_CANCEL = "com.elreza.dogsound.FileDownloader.action.CANCEL";
	private static final String EXTRA_TIMESTAMP = "com.elreza.dogsound.extra.TIMESTAMP";

	/**
	 * The cancel time of each cancelled URI. Downloads and cancels carry the time they were asked
	 * for, so a download asked for after a cancel is not cancelled by it.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * Cancel is handled on arrival, because intents reaching onHandleIntent wait behind the
	 * running download, which must see the cancel while it runs.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI) != null)
		{
			cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(Intent request)
	{
		Long cancelTime = cancelTimes.get(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		return (cancelTime != null && request.getLongExtra(EXTRA_TIMESTAMP, 0L) <= cancelTime);
	}

	/** Every broadcast carries the request's extras, so the cache can match it to its request. */
	private Intent result(Intent request, String status)
	{
		return new Intent("com.elreza.dogsound.FileDownloader.broadcast." + status).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
	}

	private void send(Intent broadcast)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null || ACTION_CANCEL.equals(intent.getAction()) || intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI) == null || intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH) == null)
		{
			return;
		}
		if(isCancelled(intent))
		{
			send(result(intent, "CANCELLED"));
			return;
		}
		send(result(intent, "DOWNLOADING"));
		try
		{
			send(result(intent, fetch(intent, new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH))) ? "DOWNLOADED" : "CANCELLED"));
		}
		catch(IOException e)
		{
			send(result(intent, "ERROR").putExtra("com.elreza.dogsound.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString()));
		}
	}

	/** Returns false when cancelled. A download that does not end whole leaves no file. */
	private boolean fetch(Intent request, File target) throws IOException
	{
		if(target.exists() && !request.getBooleanExtra("com.elreza.dogsound.extra.OVERWRITE", false))
		{
			throw new IOException(target.getPath() + " already exists");
		}
		URLConnection connection = new URL(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(30000);
		String accept = request.getStringExtra("com.elreza.dogsound.extra.ACCEPT_HEADER");
		if(accept != null)
		{
			connection.setRequestProperty("Accept", accept);
		}
		// Opening the stream first makes an HTTP error page fail as the HTTP error it is.
		InputStream in = connection.getInputStream();
		OutputStream out = null;
		boolean isWhole = false;
		try
		{
			String contentType = connection.getContentType();
			ArrayList<String> unacceptableTypes = request.getStringArrayListExtra("com.elreza.dogsound.extra.UNACCEPTABLE_MIME_TYPES");
			if(contentType != null && unacceptableTypes != null && unacceptableTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US)))
			{
				throw new IOException("Unacceptable content type " + contentType);
			}
			long totalBytes = Math.max(connection.getContentLength(), 0);
			long readBytes = 0, lastProgressTime = 0;
			out = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			for(int count; (count = in.read(buffer)) != -1; )
			{
				if(isCancelled(request))
				{
					return false;
				}
				out.write(buffer, 0, count);
				readBytes += count;
				// Progress is sent at most four times a second, so the notification keeps up.
				if(System.currentTimeMillis() - lastProgressTime >= 250)
				{
					lastProgressTime = System.currentTimeMillis();
					send(result(request, "PROGRESS").putExtra("com.elreza.dogsound.extra.PROGRESS_BYTES", readBytes).putExtra("com.elreza.dogsound.extra.TOTAL_BYTES", totalBytes));
				}
			}
			isWhole = true;
			return true;
		}
		finally
		{
			in.close();
			if(out != null)
			{
				out.close();
				if(!isWhole)
				{
					target.delete();
				}
			}
		}
	}
}
