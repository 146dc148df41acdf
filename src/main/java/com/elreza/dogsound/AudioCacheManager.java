/*
 * Declares the callback that AudioCacheMap.setStatus calls when an item's status changes.
 */
package com.elreza.dogsound;

public interface AudioCacheManager
{
	interface StatusListener
	{
		void onStatusChanged(String uri, CacheItem.Status status);
	}
}
