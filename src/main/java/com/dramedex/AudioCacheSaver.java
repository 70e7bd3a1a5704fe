/*
 * Handles each save request on the IntentService's worker thread. It looks up the map that
 * AudioCacheService registered under FILENAME, writes it to the private file of that name and
 * broadcasts the outcome with the request's extras. onStartCommand puts the service in the
 * foreground before the request is queued, and onHandleIntent leaves the foreground after each
 * request.
 */
package com.dramedex;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, in the
 * foreground and off the main thread, then tells SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Shared with AudioCacheUpdater, so a save and an update show in one notification slot.
     */
    static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the saver and the updater show while they are in the foreground.
     */
    static Notification notification(Context context)
    {
        // Posts on the audio_cache channel; a notification needs a small icon before it can be
        // shown.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService, so it must go foreground at once.
        startForeground(NOTIFICATION_ID, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        final String filename = request.getStringExtra("com.dramedex.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        // ERROR covers both a filename with no registered map and a write that throws.
        String event = "ERROR";
        if (cache != null)
        {
            try
            {
                cache.writeTo(getFileStreamPath(filename));
                event = "SAVED";
            } catch (IOException exception)
            {
            }
        }
        FileDownloader.broadcast(this, "com.dramedex.AudioCacheSaver.broadcast." + event, request);
        // true also removes the notification.
        stopForeground(true);
    }
}
