/*
 * Prefers the map registered for AUDIO_CACHE_FILENAME, so the change also shows in memory.
 * Otherwise it reads the file, or starts an empty map when there is no file yet. Either way, the
 * whole map is written back to the file.
 */
package com.dramedex;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Marks a download complete in a cache file that is not current: in the foreground and off the
 * main thread, it takes the file's map, marks KEY complete at PATH, writes the file, then tells
 * SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    /**
     * Uses the saver's notification id and builder, so a save and an update running together share
     * one notification.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService, so it must go foreground at once.
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        final String filename = request.getStringExtra("com.dramedex.extra.AUDIO_CACHE_FILENAME");
        final File file = getFileStreamPath(filename);
        final String key = request.getStringExtra("com.dramedex.extra.KEY");
        // Starts as SAVED and becomes ERROR only when reading or writing throws.
        String event = "SAVED";
        try
        {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null)
            {
                // A map built here is not registered, so it is dropped once it has been written.
                cache = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
            }
            // Creates the key's item when it has none; once both path and completion are set,
            // isInCache holds for it in the written file.
            cache.setPath(key, request.getStringExtra("com.dramedex.extra.PATH"));
            cache.setComplete(key, true);
            cache.writeTo(file);
        } catch (IOException exception)
        {
            event = "ERROR";
        }
        FileDownloader.broadcast(this, "com.dramedex.AudioCacheUpdater.broadcast." + event, request);
        stopForeground(true);
    }
}
