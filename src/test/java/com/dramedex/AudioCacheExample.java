/*
 * Drives the service through Host the way a client would: one START, one DOWNLOAD per uri, then
 * polling the items' statuses. The run ends when no item is QUEUED or DOWNLOADING, so items that
 * end DOWNLOADED, ERROR or CANCELLED all count as finished.
 */
package com.dramedex;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example, kept out of the default test run: starts AudioCacheService, asks it to
 * download each uri of -Duris (comma separated), plays Android's part until no download is left
 * running, then prints each AudioCache broadcast with its extras and each uri's item.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample
{
    @Rule
    public final Host host = new Host();

    @Test
    public void run() throws Exception
    {
        // Split on commas with no trimming, so a space after a comma becomes part of the next uri.
        final String[] uris = System.getProperty("uris", "").split(",");
        final AudioCacheService service = (AudioCacheService)host.start(host.action("START"));
        for (String uri : uris)
        {
            host.start(host.action("DOWNLOAD").putExtra("com.dramedex.extra.FROM_URI", uri));
        }
        host.runUntil(() -> {
            for (String uri : uris)
            {
                // getItem returns a copy, so each poll reads fresh state; a uri with no item reads
                // READY and counts as done.
                final CacheItem.Status status = service.getItem(uri).status;
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
                {
                    return false;
                }
            }
            return true;
        });
        for (Intent intent : host.received)
        {
            final StringBuilder line = new StringBuilder(intent.getAction());
            for (String key : intent.getExtras().keySet())
            {
                // Strips the extra prefix, so keys print short, such as FROM_URI=...
                line.append(' ').append(key.replace("com.dramedex.extra.", "")).append('=').append(intent.getExtras().get(key));
            }
            System.out.println(line);
        }
        for (String uri : uris)
        {
            final CacheItem item = service.getItem(uri);
            System.out.println("item " + uri + " status=" + item.status + " complete=" + item.complete + " path=" + item.path);
        }
    }
}
