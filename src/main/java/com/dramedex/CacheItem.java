/*
 * A plain record with public fields, which AudioCacheMap creates, changes under its lock and
 * copies when handing items out.
 */
package com.dramedex;

/**
 * The cache entry for one uri: where its file is, its status, its download progress and whether
 * the file is complete in the cache.
 */
public class CacheItem
{
    public enum Status
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * Starts empty rather than null, so a fresh item reads as having no file.
     */
    public String path = "";
    public Status status = Status.READY;
    public int progress;
    public boolean complete;

    /**
     * The item of a uri that has no entry.
     */
    public static CacheItem empty()
    {
        // A new instance on each call, so callers may change it freely.
        return new CacheItem();
    }
}
