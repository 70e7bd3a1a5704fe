/*
 * Keeps one CacheItem per uri in insertion order behind the map's own lock, and stores each item's
 * uri, path and completion in a private file through writeTo and readFrom. Setters create a READY
 * item on first use through itemFor. Readers hand back copies, so callers never hold the live
 * items. merge folds another map into this one and deletes the files of the items it drops.
 * Listener calls and file deletions run after the lock is released, so listeners run without the
 * map's lock held.
 */
package com.dramedex;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by uri. Every method locks the map, so other services' threads can read it
 * while the service changes it.
 */
public class AudioCacheMap
{
    public interface FileDeleteListener
    {
        void onFileDeleted(String uri, String path, boolean success);
    }

    /**
     * A shared instance with no delete listener; generatePath works on it because that method
     * reads only the static directory and no items.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The folder that downloads go to, handed over once by AudioCacheService.
     */
    static String directory = "";

    /**
     * Volatile, so a listener set on one thread is seen by the thread that fires it; each use
     * reads the field once into a local, so a change between the null check and the call cannot
     * lead to a null call.
     */
    public volatile FileDeleteListener deleteListener;
    public volatile CacheStatusListener statusListener;

    /**
     * Insertion order means writeTo stores items in the order their uris first appeared, and
     * readFrom rebuilds that same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(FileDeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String uri)
    {
        return items.containsKey(uri);
    }

    /**
     * @return A copy of the uri's item, or CacheItem.empty() when it has none.
     */
    public synchronized CacheItem getItem(String uri)
    {
        final CacheItem item = items.get(uri);
        // A copy, so a caller that changes the returned item leaves the map unchanged; a missing
        // uri gets a fresh READY item with an empty path rather than null, and is not added to the
        // map.
        return (item == null) ? CacheItem.empty() : copy(item);
    }

    public synchronized CacheItem.Status getStatus(String uri)
    {
        final CacheItem item = items.get(uri);
        // Returns the enum directly, since it needs no copy; a missing uri reports READY.
        return (item == null) ? CacheItem.empty().status : item.status;
    }

    /**
     * Tells statusListener when the item's status changes.
     */
    public void setStatus(String uri, CacheItem.Status status)
    {
        final boolean changed;
        synchronized (this)
        {
            final CacheItem item = itemFor(uri);
            // A new uri is created READY by itemFor, so setting it to READY counts as no change
            // and notifies no one, while setting it to QUEUED does notify.
            changed = (item.status != status);
            item.status = status;
        }
        // changed is worked out under the lock, but the listener is called after the lock is
        // released, so a listener that calls back into the map or takes other locks does not run
        // inside this one.
        final CacheStatusListener listener = statusListener;
        if (changed && listener != null)
        {
            listener.onStatusChanged(uri, status);
        }
    }

    /**
     * Like the other setters, this adds an item for an unknown uri rather than ignoring the
     * report.
     */
    public synchronized void setProgress(String uri, int progress)
    {
        itemFor(uri).progress = progress;
    }

    public synchronized void setComplete(String uri, boolean complete)
    {
        itemFor(uri).complete = complete;
    }

    public synchronized void setPath(String uri, String path)
    {
        itemFor(uri).path = path;
    }

    /**
     * @return True when the uri's file is complete and has a path.
     */
    public synchronized boolean isInCache(String uri)
    {
        final CacheItem item = items.get(uri);
        // Both checks are needed: a complete item with an empty path is not in the cache, and
        // neither is a path whose download is not complete.
        return item != null && item.complete && item.path != null && item.path.length() > 0;
    }

    public synchronized String getCachePath(String uri)
    {
        final CacheItem item = items.get(uri);
        // Returns "" rather than null both for a missing uri and for a null path, so callers can
        // test the length directly.
        return (item == null || item.path == null) ? "" : item.path;
    }

    public String getDirectory()
    {
        return directory;
    }

    /**
     * Creates a new empty file with a unique name in the download folder, keeping the uri's file
     * extension.
     *
     * @return The file's path, or "" when it can't be created.
     */
    public String generatePath(String uri)
    {
        final String name = Uri.parse(uri).getLastPathSegment();
        final int dot = (name == null) ? -1 : name.lastIndexOf('.');
        try
        {
            // createTempFile makes the file on disk with a random middle part, so two calls for
            // one uri give two paths. An empty suffix gives no extension, whereas null would give
            // .tmp. It throws, giving "", when the directory is missing or cannot be written.
            return File.createTempFile("audio", (dot < 0) ? "" : name.substring(dot), new File(directory)).getPath();
        } catch (IOException exception)
        {
            return "";
        }
    }

    /**
     * Adds other's items to this map. Where both hold a uri, the complete item is kept, this map's
     * on a tie. The file of the item not kept is deleted when it is another file that exists.
     */
    public void merge(AudioCacheMap other)
    {
        // Copies other's items under other's lock and releases it before taking this map's lock,
        // so the two maps are never locked together; merges running in both directions therefore
        // cannot wait on each other.
        final Map<String, CacheItem> others = new LinkedHashMap<String, CacheItem>();
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            {
                others.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        final Map<String, String> dropped = new LinkedHashMap<String, String>();
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : others.entrySet())
            {
                final CacheItem mine = items.get(entry.getKey());
                CacheItem kept = entry.getValue();
                CacheItem lost = mine;
                // Keeps mine unless only the other item is complete. If mine is incomplete and the
                // other complete, the other is kept and mine's path is dropped. If both are
                // complete or both incomplete, mine is kept and the other's path is dropped. If
                // there is no mine, the other is kept and nothing is dropped.
                if (mine != null && (mine.complete || !kept.complete))
                {
                    kept = mine;
                    lost = entry.getValue();
                }
                // An item taken from other is already a copy, so this map never shares a CacheItem
                // with other.
                items.put(entry.getKey(), kept);
                // A path is dropped only when it is non-empty and differs from the kept item's
                // path, so two items that point at the same file never delete it.
                if (lost != null && lost.path != null && lost.path.length() > 0 && !lost.path.equals(kept.path))
                {
                    dropped.put(entry.getKey(), lost.path);
                }
            }
        }
        // Deletion happens outside the lock and only for files that exist, so the listener hears
        // only of real delete attempts; success is false when the file exists but delete fails.
        for (Map.Entry<String, String> entry : dropped.entrySet())
        {
            final File file = new File(entry.getValue());
            if (file.exists())
            {
                final boolean success = file.delete();
                final FileDeleteListener listener = deleteListener;
                if (listener != null)
                {
                    listener.onFileDeleted(entry.getKey(), entry.getValue(), success);
                }
            }
        }
    }

    /**
     * Writes each item's uri, path and completion to the file.
     */
    public synchronized void writeTo(File file) throws IOException
    {
        // The format is an int count, then for each item the uri and path in modified UTF-8 and a
        // boolean for completion; status and progress are not written. try-with-resources closes
        // the stream even when a write throws.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file)))
        {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().path);
                out.writeBoolean(entry.getValue().complete);
            }
        }
    }

    /**
     * Reads a file written by writeTo into a new map whose items are READY.
     */
    public static AudioCacheMap readFrom(File file) throws IOException
    {
        // Status and progress are not in the file, so every item read starts READY with progress
        // 0. A file cut short makes a read throw EOFException, which is an IOException, and then
        // no map is returned.
        final AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
        {
            // Counts down from the stored size; a size of 0 or below reads no items.
            for (int count = in.readInt(); count > 0; --count)
            {
                final CacheItem item = map.itemFor(in.readUTF());
                item.path = in.readUTF();
                item.complete = in.readBoolean();
            }
        }
        return map;
    }

    /**
     * Callers hold the lock, except readFrom, which calls this on a map that no other thread can
     * reach yet.
     */
    private CacheItem itemFor(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Field by field; the fields are a String, an enum, an int and a boolean, so the copy shares
     * nothing that can change.
     */
    private static CacheItem copy(CacheItem item)
    {
        final CacheItem copy = CacheItem.empty();
        copy.path = item.path;
        copy.status = item.status;
        copy.progress = item.progress;
        copy.complete = item.complete;
        return copy;
    }
}
