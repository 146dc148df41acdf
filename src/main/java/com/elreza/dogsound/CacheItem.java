package com.elreza.dogsound;

public class CacheItem
{
	public enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	String filePath = "";
	Status status = Status.READY;
	boolean pinned;
	int value;

	/** A fresh item each time, so a caller cannot change what another caller reads. */
	static CacheItem empty()
	{
		return new CacheItem();
	}
}
