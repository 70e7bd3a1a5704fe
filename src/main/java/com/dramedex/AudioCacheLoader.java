/*
 * Handles each load request on the IntentService's single worker thread. It resolves FILENAME
 * among the app's private files, parses that file into a fresh map and registers the map under the
 * same name. It then broadcasts the outcome with the request's extras, so a missing file and an
 * unreadable file can be told apart.
 */
package com.dramedex;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file named FILENAME into a new map off the main thread, registers it
 * with AudioCacheService.putCache, then tells LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        final String filename = request.getStringExtra("com.dramedex.extra.FILENAME");
        final File file = getFileStreamPath(filename);
        // Stays FILE_NOT_FOUND when the file does not exist, since nothing is read then.
        String event = "FILE_NOT_FOUND";
        if (file.exists())
        {
            try
            {
                // putCache runs only after readFrom returns, so a file that fails partway
                // registers nothing and yields ERROR.
                AudioCacheService.putCache(filename, AudioCacheMap.readFrom(file));
                event = "LOADED";
            } catch (IOException exception)
            {
                event = "ERROR";
            }
        }
        // FILENAME and MERGE_AND_DELETE go back as they were given.
        FileDownloader.broadcast(this, "com.dramedex.AudioCacheLoader.broadcast." + event, request);
    }
}
