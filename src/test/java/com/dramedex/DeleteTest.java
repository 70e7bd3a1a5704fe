/*
 * Checks that the DELETE action removes a cached file and its cache entry even when offline, and
 * that a failed or unknown delete leaves the cache unchanged. Each test starts the service with
 * START, plants a complete cache entry that points at a file on disk, sends DELETE, and then waits
 * through Host for the resulting broadcast.
 */
package com.dramedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.content.Intent;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeleteTest
{
    /**
     * Prefix for intent extra keys, so EXTRA + "FROM_URI" names the full key that the service
     * reads and writes.
     */
    static final String EXTRA = "com.dramedex.extra.";

    @Rule
    public final Host host = new Host();

    /**
     * Starts or reuses the one service instance and marks uri as fully cached at file, so a test
     * begins from a complete entry without downloading anything.
     */
    AudioCacheService cached(String uri, File file)
    {
        final AudioCacheService service = (AudioCacheService)host.start(host.action("START"));
        service.cache.setPath(uri, file.getPath());
        service.cache.setComplete(uri, true);
        return service;
    }

    @Test
    public void deleteRemovesTheFileEvenOffline() throws Exception
    {
        final File file = File.createTempFile("song", ".mp3");
        final AudioCacheService service = cached("song", file);
        // Clearing the active network makes the device look offline, and the test expects the
        // local delete to go ahead regardless.
        shadowOf((ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.start(host.action("DELETE").putExtra(EXTRA + "FROM_URI", "song"));
        final Intent deleted = host.await("DELETED");
        assertEquals("song", deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isInCache("song"));
    }

    @Test
    public void failedOrUnknownDeletesChangeNothing() throws Exception
    {
        // createTempFile reserves a unique name, which is then turned into a directory with a
        // child; File.delete cannot remove a non-empty directory, so the delete is sure to fail.
        final File folder = File.createTempFile("folder", "");
        assertTrue(folder.delete() && new File(folder, "inside").mkdirs());
        final AudioCacheService service = cached("song", folder);
        host.start(host.action("DELETE").putExtra(EXTRA + "FROM_URI", "song"));
        assertEquals("Unable to delete file " + folder.getPath(), host.await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isInCache("song"));

        // "other" was never cached, so deleteCached is expected to return false and must not leave
        // an item behind.
        assertFalse(service.deleteCached("other"));
        assertFalse(service.hasItem("other"));
    }
}
