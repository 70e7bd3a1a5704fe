/*
 * Drives AudioCacheService through the test Host: starting it, binding it in process, and checking
 * the broadcasts it sends when a status changes, when it relays FileDownloader events, and when a
 * SET_ITEM action sets an item.
 */
package com.dramedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    static final String EXTRA = "com.dramedex.extra.";

    @Rule
    public final Host host = new Host();

    @Test
    @SuppressWarnings("unchecked")
    public void startsBindsRelaysAndSetsItems() throws Exception
    {
        final AudioCacheService started = (AudioCacheService)host.start(host.action("START"));
        // START is expected to create the audio_cache channel that AudioCacheSaver.notification
        // posts on.
        assertNotNull(host.app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));

        // The binder is a ServiceBinder holding the service itself, so the controller is the
        // started instance.
        final AudioCacheController controller = ((ServiceBinder<AudioCacheService>)started.onBind(new Intent())).getService();
        assertEquals(started, controller);
        // QUEUED differs from a new item's READY, so the map's listener fires and a STATUS_CHANGE
        // broadcast carrying STATUS and FILE is expected.
        controller.setStatus("song", CacheItem.Status.QUEUED);
        final Intent change = host.await("STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("song", change.getStringExtra(EXTRA + "FILE"));

        // Sends a downloader event directly, with category DEFAULT as FileDownloader.broadcast
        // adds it; the service is expected to pass it on as DOWNLOADING with TO_PATH intact.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.dramedex.FileDownloader.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FROM_URI", "song").putExtra(EXTRA + "TO_PATH", "/x/song.mp3"));
        assertEquals("/x/song.mp3", host.await("DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));

        // STATUS is passed as the enum constant's name.
        host.start(host.action("SET_ITEM").putExtra(EXTRA + "FROM_URI", "song").putExtra(EXTRA + "STATUS", "ERROR")
                .putExtra(EXTRA + "PROGRESS", 40).putExtra(EXTRA + "COMPLETE", true));
        final CacheItem item = started.getItem("song");
        assertEquals(CacheItem.Status.ERROR, item.status);
        assertEquals(40, item.progress);
        assertTrue(item.complete);
    }
}
