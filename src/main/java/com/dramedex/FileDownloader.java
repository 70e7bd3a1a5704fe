/*
 * Handles each download request on the IntentService's single worker thread, so downloads run one
 * at a time and in order. Cancel intents are recorded in cancels on the main thread as they
 * arrive. The worker checks that list before starting and before every write, so a cancel stops a
 * download that is already running. Each outcome is a local broadcast built by the static
 * broadcast, which the cache services also use.
 */
package com.dramedex;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request after another on a worker thread, and
 * tells what happens as local broadcasts that carry the request's extras.
 */
public class FileDownloader extends IntentService
{
    private static final String CANCEL = "com.dramedex.FileDownloader.action.CANCEL";

    /**
     * CopyOnWriteArrayList because the main thread adds while the worker iterates. Entries are
     * never removed, so a cancel keeps applying to any later request with an equal or older
     * timestamp.
     */
    private final List<Intent> cancels = new CopyOnWriteArrayList<Intent>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Recorded at once, so that the running download sees it.
        if (CANCEL.equals(intent.getAction()))
        {
            cancels.add(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        // The cancel was already recorded in onStartCommand, so its queued copy does nothing.
        if (CANCEL.equals(request.getAction()))
        {
            return;
        }
        if (isCancelled(request))
        {
            broadcast(request, "CANCELLED");
            return;
        }
        final File file = new File(request.getStringExtra("com.dramedex.extra.TO_PATH"));
        // Without OVERWRITE, a non-empty file at TO_PATH counts as already downloaded. A missing
        // file has length 0, and so does an empty file such as one made by generatePath; both are
        // downloaded.
        if (!request.getBooleanExtra("com.dramedex.extra.OVERWRITE", false) && file.length() > 0)
        {
            broadcast(request, "DOWNLOADED");
            return;
        }
        broadcast(request, "DOWNLOADING");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection)new URL(request.getStringExtra("com.dramedex.extra.FROM_URI")).openConnection();
            final String accept = request.getStringExtra("com.dramedex.extra.ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; any status outside 200 to 299, such as 404,
            // deletes the file and fails without reading the body.
            final int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
            {
                fail(request, file, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = request.getStringArrayListExtra("com.dramedex.extra.UNACCEPTABLE_MIME_TYPES");
            // Compares only the media type, in lower case and without parameters: "text/html;
            // charset=UTF-8" is checked as text/html, so the list must hold lower-case types.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
            {
                fail(request, file, "Unacceptable content type " + type);
                return;
            }
            // -1 when the server sends no length; PROGRESS then carries -1 as TOTAL_BYTES.
            final long total = connection.getContentLengthLong();
            long done = 0;
            // Opening the FileOutputStream empties TO_PATH, so an overwrite starts from zero
            // bytes.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                final byte[] buffer = new byte[16384];
                for (int read = in.read(buffer); read >= 0; read = in.read(buffer))
                {
                    // Checked before each write, so a cancel takes effect within one 16384-byte
                    // buffer; the bytes already written stay in the file.
                    if (isCancelled(request))
                    {
                        broadcast(request, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    // A copy carries the running count, so the request itself gains no progress
                    // extras. For a 40000-byte body whose reads fill the buffer, PROGRESS_BYTES
                    // goes 16384, 32768, then 40000.
                    broadcast(new Intent(request)
                            .putExtra("com.dramedex.extra.PROGRESS_BYTES", done)
                            .putExtra("com.dramedex.extra.TOTAL_BYTES", total), "PROGRESS");
                }
            }
            broadcast(request, "DOWNLOADED");
        } catch (IOException exception)
        {
            // Covers a malformed FROM_URI, connection failures and read or write errors, all of
            // which delete the file.
            fail(request, file, exception.toString());
        } finally
        {
            // Runs on every return, including cancels and early failures.
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /**
     * True when a cancel for the request's uri and cache file came at or after its time.
     */
    private boolean isCancelled(Intent request)
    {
        // A missing TIMESTAMP counts as 0 on both sides, and the cache filename may be null on
        // both. For example, a request stamped 100 is cancelled by a cancel stamped 150, while a
        // request stamped 200 still runs after that cancel.
        final String uri = request.getStringExtra("com.dramedex.extra.FROM_URI");
        final String cacheFile = request.getStringExtra("com.dramedex.extra.AUDIO_CACHE_FILENAME");
        final long time = request.getLongExtra("com.dramedex.extra.TIMESTAMP", 0L);
        for (Intent cancel : cancels)
        {
            if (uri.equals(cancel.getStringExtra("com.dramedex.extra.FROM_URI"))
                    && Objects.equals(cacheFile, cancel.getStringExtra("com.dramedex.extra.AUDIO_CACHE_FILENAME"))
                    && time <= cancel.getLongExtra("com.dramedex.extra.TIMESTAMP", 0L))
            {
                return true;
            }
        }
        return false;
    }

    private void fail(Intent request, File file, String message)
    {
        // Deletes the file before telling ERROR, so a failed download leaves no file that the
        // OVERWRITE check would take as complete.
        file.delete();
        broadcast(new Intent(request).putExtra("com.dramedex.extra.ERROR_MESSAGE", message), "ERROR");
    }

    private void broadcast(Intent request, String event)
    {
        broadcast(this, "com.dramedex.FileDownloader.broadcast." + event, request);
    }

    /**
     * Sends a local broadcast of the action, category DEFAULT, that carries the request's extras.
     */
    static void broadcast(Context context, String action, Intent request)
    {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers get FROM_URI, TO_PATH and the rest back
        // along with the event.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
