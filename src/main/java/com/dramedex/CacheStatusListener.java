/*
 * Called by AudioCacheMap.setStatus only after a real change, with the map's lock released.
 */
package com.dramedex;

public interface CacheStatusListener
{
    void onStatusChanged(String uri, CacheItem.Status status);
}
