/*
 * Runs AudioCacheService and FileDownloader against a local HTTP server and checks broadcasts,
 * cached file contents, notifications and foreground state. The server answers every path with the
 * path's own bytes written twice; paths under /page are typed text/html and all others audio/mpeg.
 * Paths under /slow stall between the two halves until release is counted down, which lets tests
 * act while a download is in progress. Requests are queued with intents, and Host pumps the main
 * looper and starts the services that the code itself asks for.
 */
package com.dramedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    static final String EXTRA = "com.dramedex.extra.";

    @Rule
    public final Host host = new Host();
    /**
     * Holds /slow responses between their two halves; it is counted down at most once, and later
     * awaits return at once.
     */
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * Autoplay broadcasts seen by the receiver registered in autoplay, in arrival order.
     */
    final List<Intent> played = new ArrayList<Intent>();
    HttpServer server;
    AudioCacheService service;

    @Before
    public void serveAndStart() throws Exception
    {
        // Port 0 lets the system pick a free port, and uri reads back the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final byte[] body = path.getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is twice the body because the body is written twice; for
            // "/a.mp3" (6 bytes) it declares 12, and the file ends up holding "/a.mp3/a.mp3".
            exchange.sendResponseHeaders(200, body.length * 2);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
                out.flush();
                if (path.startsWith("/slow"))
                {
                    // Waits at most 10 seconds, so a test that never releases still lets the
                    // handler finish.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(body);
            } catch (InterruptedException exception)
            {
                // Restores the interrupt flag; the second half is then never written.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        service = (AudioCacheService)host.start(host.action("START"));
    }

    @After
    public void stop()
    {
        // Counted down before stop so that a handler still blocked in await returns instead of
        // waiting out its 10 seconds.
        release.countDown();
        server.stop(0);
    }

    String uri(String name)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    Intent download(String name)
    {
        return host.action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri(name));
    }

    /**
     * Asks for an autoplay broadcast that lands in played.
     */
    Intent autoplay(Intent download)
    {
        host.app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                played.add(intent);
            }
        }, new IntentFilter("play"));
        // The service is expected to send this immutable pending intent, which reaches the "play"
        // receiver above and adds an entry to played.
        final PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        return download.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
    }

    @Test
    public void downloadsIntoTheCacheThenSavesAndLeavesTheForeground() throws Exception
    {
        // The cache file name that the SAVED broadcast is expected to report.
        service.switchFile("d.cache");
        host.start(autoplay(download("a.mp3")));
        host.start(download("b.mp3"));
        assertEquals("d.cache", host.await("SAVED").getStringExtra(EXTRA + "FILENAME"));

        for (String name : new String[] {"a.mp3", "b.mp3"})
        {
            final String path = service.getCachePath(uri(name));
            assertTrue(service.isInCache(uri(name)));
            // Both downloads are expected to land in an "audio" folder under the app's cache
            // directory.
            assertEquals(new File(host.app.getCacheDir(), "audio"), new File(path).getParentFile());
            assertEquals("/" + name + "/" + name, new String(Files.readAllBytes(new File(path).toPath())));
        }
        assertEquals(uri("b.mp3"), host.last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(service.getCachePath(uri("b.mp3")), host.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertNotNull(host.last("DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
        // Only a.mp3 asked for autoplay, so exactly one play broadcast is expected.
        assertEquals(1, played.size());
        // Once the queue has emptied, the service is expected to leave the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedOrOfflineDownloadsQueueNothing() throws Exception
    {
        final File file = File.createTempFile("cached", ".mp3");
        service.cache.setPath(uri("a.mp3"), file.getPath());
        service.cache.setComplete(uri("a.mp3"), true);
        host.start(download("a.mp3"));
        assertEquals(file.getPath(), host.await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // A URI that is already complete must not start FileDownloader or show a notification.
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());

        shadowOf((ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Offline, download is expected to return false and to queue nothing, with no service
        // start and no notification.
        assertFalse(service.download(uri("b.mp3"), false, false, null));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void htmlOrErrorAnswersEndInError() throws Exception
    {
        host.start(download("page.mp3"));
        final Intent error = host.await("ERROR");
        assertEquals(uri("page.mp3"), error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(uri("page.mp3")).status);
        // No partial file may be left for a rejected HTML answer.
        assertFalse(new File(service.getCachePath(uri("page.mp3"))).exists());

        // With the handler removed, the server answers 404 for every path.
        server.removeContext("/");
        // Clearing received keeps await from returning the earlier ERROR.
        host.received.clear();
        host.start(download("gone.mp3"));
        assertTrue(host.await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").startsWith("HTTP 404"));
    }

    @Test
    public void downloaderKeepsExistingDataAndCancelsByTime() throws Exception
    {
        final List<String> events = new ArrayList<String>();
        final BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Records each broadcast as its short action name plus FROM_URI, for example
                // "DOWNLOADED a".
                events.add(intent.getAction().replace("com.dramedex.FileDownloader.broadcast.", "") + " " + intent.getStringExtra(EXTRA + "FROM_URI"));
            }
        };
        // Listens to FileDownloader's own broadcasts rather than AudioCache ones, matching the
        // default category the same way Host does.
        final IntentFilter filter = new IntentFilter("com.dramedex.FileDownloader.broadcast.DOWNLOADED");
        filter.addAction("com.dramedex.FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        final File kept = File.createTempFile("kept", ".mp3");
        // kept already holds data, and the test expects the downloader to report "a" as DOWNLOADED
        // without rewriting it.
        Files.write(kept.toPath(), "old".getBytes());
        final File fresh = File.createTempFile("fresh", ".mp3");

        host.start(new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", "a").putExtra(EXTRA + "TO_PATH", kept.getPath()));
        // A cancel for b.mp3 stamped 5 is sent before any download of it has been requested.
        host.start(new Intent("com.dramedex.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", uri("b.mp3")).putExtra(EXTRA + "TIMESTAMP", 5L));
        // Requests stamped 5 and 6 follow the cancel; the expected events show that the one
        // stamped 5 is cancelled and the one stamped 6 runs, filling fresh.
        for (long time = 5; time <= 6; ++time)
        {
            host.start(new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", uri("b.mp3"))
                    .putExtra(EXTRA + "TO_PATH", fresh.getPath()).putExtra(EXTRA + "TIMESTAMP", time));
        }
        host.runUntil(() -> events.size() == 3);
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        assertEquals(Arrays.asList("DOWNLOADED a", "CANCELLED " + uri("b.mp3"), "DOWNLOADED " + uri("b.mp3")), events);
        assertEquals("old", new String(Files.readAllBytes(kept.toPath())));
        assertEquals("/b.mp3/b.mp3", new String(Files.readAllBytes(fresh.toPath())));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception
    {
        final NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        // Queued directly on the service rather than by intent; runUntil then starts
        // FileDownloader from the pending service starts.
        assertTrue(service.enqueueDownload(uri("slow.mp3")));
        // Progress above zero means the first half of the /slow body has arrived while the server
        // is holding the second half.
        host.runUntil(() -> {
            final Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(uri("slow.mp3")).status);
        service.cancelDownload(uri("slow.mp3"));
        // A single pass delivers the cancel before the server is released.
        host.runUntil(() -> true);
        // After release the handler finishes sending, and the status must still end as CANCELLED.
        release.countDown();
        host.runUntil(() -> service.getItem(uri("slow.mp3")).status == CacheItem.Status.CANCELLED);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadEndingAfterASwitchCompletesItsOwnFile() throws Exception
    {
        AudioCacheService.putCache("a.cache", null);
        service.switchFile("a.cache");
        host.start(autoplay(download("slow.mp3")));
        host.await("DOWNLOADING");
        AudioCacheService.putCache("b.cache", null);
        host.received.clear();
        // Switching files mid-download is expected to save the current file while the slow
        // download keeps running.
        service.switchFile("b.cache");
        host.await("SAVED");
        release.countDown();
        // After release the download still completes, broadcasts DOWNLOADED, fires autoplay and
        // leaves the foreground.
        assertEquals(uri("slow.mp3"), host.await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(1, played.size());
        assertTrue(shadowOf(service).isForegroundStopped());

        AudioCacheService.putCache("a.cache", null);
        // Switching back to a.cache must show the entry as complete: the download finished in the
        // file it started under.
        service.switchFile("a.cache");
        host.await("LOADED");
        assertTrue(service.isInCache(uri("slow.mp3")));
    }
}
