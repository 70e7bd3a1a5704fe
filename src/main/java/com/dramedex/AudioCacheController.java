/*
 * One sentence: the calls a bound client makes on the cache, which set an item's progress, status
 * or completion by uri, or ask for a download with overwrite, autoplay and a PendingIntent.
 */
package com.dramedex;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheController
{
    void setProgress(String uri, int progress);

    void setStatus(String uri, CacheItem.Status status);

    void setComplete(String uri, boolean complete);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent intent);
}
