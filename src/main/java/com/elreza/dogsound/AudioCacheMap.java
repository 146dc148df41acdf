package com.elreza.dogsound;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The services read a map on their worker threads while the main thread changes it, so every
 * access is synchronized.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleted(String deleteUri, String deletePath, boolean wasDeleted);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	AudioCacheManager.StatusListener statusListener;
	DeleteListener deleteListener;
	private final int capacity;
	// Access order keeps the least recently used item first.
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	public AudioCacheMap(int capacity, DeleteListener deleteListener)
	{
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	private CacheItem obtain(String url)
	{
		CacheItem item = items.get(url);
		if(item == null)
		{
			item = CacheItem.empty();
			add(url, item);
		}
		return item;
	}

	private void add(String url, CacheItem item)
	{
		items.put(url, item);
		if(items.size() <= capacity)
		{
			return;
		}
		// Pinned items are downloads the user kept, so only unpinned ones make room. The item
		// just added is never the one dropped.
		for(Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry<String, CacheItem> eldest = it.next();
			if(!eldest.getValue().pinned && !eldest.getKey().equals(url))
			{
				it.remove();
				File file = new File(eldest.getValue().filePath);
				if(file.isFile())
				{
					boolean wasDeleted = file.delete();
					if(deleteListener != null)
					{
						deleteListener.onDeleted(eldest.getKey(), file.getPath(), wasDeleted);
					}
				}
				return;
			}
		}
	}

	public synchronized boolean isInCache(String url)
	{
		return items.containsKey(url);
	}

	public synchronized CacheItem getItem(String url)
	{
		CacheItem item = items.get(url);
		return (item != null ? item : CacheItem.empty());
	}

	public CacheItem.Status getStatus(String url)
	{
		return getItem(url).status;
	}

	public synchronized void setStatus(String url, CacheItem.Status status)
	{
		boolean isNew = !items.containsKey(url);
		CacheItem item = obtain(url);
		if(isNew || item.status != status)
		{
			item.status = status;
			if(statusListener != null)
			{
				statusListener.onStatusChanged(url, status);
			}
		}
	}

	public synchronized void setPinned(String url, boolean isPinned)
	{
		obtain(url).pinned = isPinned;
	}

	/** The status is not read: a downloaded file set READY again is still on disk. */
	public synchronized boolean isDownloaded(String url)
	{
		CacheItem item = items.get(url);
		return (item != null && item.pinned && item.filePath.length() > 0);
	}

	public String getFilePath(String url)
	{
		return getItem(url).filePath;
	}

	public synchronized void setFilePath(String url, String filePath)
	{
		obtain(url).filePath = (filePath != null ? filePath : "");
	}

	/** The URL's hash keeps names of different URLs apart; a counter keeps a new path from an old file. */
	public String createFilePath(String url)
	{
		String name = Integer.toHexString(url.hashCode()) + "_" + url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		File file = new File(getDirectory(), name);
		for(int i = 1; file.exists(); i++)
		{
			file = new File(getDirectory(), i + "_" + name);
		}
		return file.getPath();
	}

	public String getFileName(String url)
	{
		return new File(getFilePath(url)).getName();
	}

	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.elreza.dogsound/cache/audio").getPath();
	}

	public synchronized void setItemValue(String url, int value)
	{
		obtain(url).value = value;
	}

	public synchronized void setItemValue(String url, int value, CacheItem.Status status)
	{
		setStatus(url, status);
		setItemValue(url, value);
	}

	/** Items are copied, so the two maps never share one. */
	public void merge(AudioCacheMap other)
	{
		Map<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
		synchronized(other)
		{
			for(Map.Entry<String, CacheItem> entry : other.items.entrySet())
			{
				CacheItem copy = CacheItem.empty();
				copy.filePath = entry.getValue().filePath;
				copy.status = entry.getValue().status;
				copy.pinned = entry.getValue().pinned;
				copy.value = entry.getValue().value;
				copies.put(entry.getKey(), copy);
			}
		}
		synchronized(this)
		{
			for(Map.Entry<String, CacheItem> entry : copies.entrySet())
			{
				if(!items.containsKey(entry.getKey()))
				{
					add(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/**
	 * The saver and the updater may write one file at once, so files are written and read under
	 * one lock, and a save goes through a temporary file so a failed one leaves the old file.
	 */
	void save(Context context, String fileName) throws IOException
	{
		synchronized(AudioCacheMap.class)
		{
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName + ".tmp", Context.MODE_PRIVATE)));
			try
			{
				synchronized(this)
				{
					out.writeInt(items.size());
					for(Map.Entry<String, CacheItem> entry : items.entrySet())
					{
						out.writeUTF(entry.getKey());
						out.writeUTF(entry.getValue().filePath);
						out.writeUTF(entry.getValue().status.name());
						out.writeBoolean(entry.getValue().pinned);
						out.writeInt(entry.getValue().value);
					}
				}
			}
			finally
			{
				out.close();
			}
			if(!context.getFileStreamPath(fileName + ".tmp").renameTo(context.getFileStreamPath(fileName)))
			{
				throw new IOException("Unable to replace " + fileName);
			}
		}
	}

	static AudioCacheMap load(Context context, String fileName) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		synchronized(AudioCacheMap.class)
		{
			DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
			try
			{
				for(int count = in.readInt(); count > 0; count--)
				{
					String url = in.readUTF();
					CacheItem item = CacheItem.empty();
					item.filePath = in.readUTF();
					item.status = CacheItem.Status.valueOf(in.readUTF());
					item.pinned = in.readBoolean();
					item.value = in.readInt();
					map.add(url, item);
				}
			}
			finally
			{
				in.close();
			}
		}
		return map;
	}
}
