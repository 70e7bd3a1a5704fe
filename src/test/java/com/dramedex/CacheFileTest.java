/*
 * Tests how AudioCacheService moves between private cache files: saving the current map, switching
 * files, loading a saved file on a fresh service, saving on destroy and merging another file into
 * the current map. Each step triggers the loader, saver or updater and then waits on Host for the
 * broadcast that ends it. Received broadcasts are cleared first, so an older event is not taken
 * for the new one.
 */
package com.dramedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest
{
    static final String EXTRA = "com.dramedex.extra.";

    @Rule
    public final Host host = new Host();

    /**
     * A service whose current file is filename, not registered before and not found.
     */
    AudioCacheService serviceOn(String filename) throws Exception
    {
        final AudioCacheService service = (AudioCacheService)host.start(host.action("START"));
        // Registers null under the name, so switchFile is expected to find no map in memory and
        // look on disk, where there is no file.
        AudioCacheService.putCache(filename, null);
        host.received.clear();
        service.switchFile(filename);
        // A file that is not there is expected to end in an ERROR broadcast.
        host.await("ERROR");
        host.received.clear();
        return service;
    }

    /**
     * Switches from a saved file to one that is not found, and waits for both.
     */
    void switchToNew(AudioCacheService service, String filename) throws Exception
    {
        host.received.clear();
        service.switchFile(filename);
        // Switching away from a file is expected to save it first and then load the new one, so
        // SAVED comes before the not-found ERROR.
        host.await("SAVED");
        host.await("ERROR");
    }

    @Test
    public void savesSwitchesAndLoads() throws Exception
    {
        final AudioCacheService service = serviceOn("a.cache");
        service.cache.setPath("song", "/music/song.mp3");
        service.setComplete("song", true);
        host.start(host.action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "a.cache"));
        assertEquals("a.cache", host.await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.app.getFileStreamPath("a.cache").exists());

        // Nothing has changed since the save, so ONLY_IF_CHANGED is expected to start no saver,
        // and no started service is queued.
        host.start(host.action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(host.app).peekNextStartedService());

        switchToNew(service, "b.cache");
        assertEquals("a.cache", host.last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Destroys the first service so that a fresh one is built; a.cache stays on disk.
        host.services.remove(AudioCacheService.class.getName()).destroy();
        final AudioCacheService fresh = serviceOn("x.cache");
        // Unregisters a.cache so the switch has to load it from disk rather than reuse the map in
        // memory.
        AudioCacheService.putCache("a.cache", null);
        fresh.switchFile("a.cache");
        assertEquals("a.cache", host.await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        // Loaded items start READY but keep the completion and path read from the file.
        assertTrue(fresh.getItem("song").complete);
        assertTrue(fresh.isInCache("song"));
        assertEquals("/music/song.mp3", fresh.getCachePath("song"));

        host.start(host.action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "none.cache"));
        // Loading a missing file is expected to broadcast ERROR with FILE set to an empty string.
        assertEquals("", host.await("ERROR").getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void destroyAfterAChangeSaves() throws Exception
    {
        final AudioCacheService service = serviceOn("d.cache");
        // QUEUED differs from READY, so this counts as a change; destroying the service is then
        // expected to save d.cache, which the poll reads back until it holds song.
        service.setStatus("song", CacheItem.Status.QUEUED);
        host.services.get(AudioCacheService.class.getName()).destroy();
        host.runUntil(() -> {
            try
            {
                // readFrom throws while the file is absent or only partly written, which counts as
                // not yet saved.
                return AudioCacheMap.readFrom(host.app.getFileStreamPath("d.cache")).hasItem("song");
            } catch (IOException exception)
            {
                return false;
            }
        });
    }

    @Test
    public void mergeAndDeleteKeepsTheCompleteItemAndDeletesTheOtherFile() throws Exception
    {
        // Real files, so that merge can find and delete the one it drops.
        final File kept = File.createTempFile("kept", ".mp3");
        final File other = File.createTempFile("other", ".mp3");
        final AudioCacheService service = serviceOn("b.cache");
        service.cache.setPath("song", kept.getPath());
        service.setComplete("song", true);
        // After the switch, m.cache's map gets song at the other file, not complete, and a new
        // item talk.
        switchToNew(service, "m.cache");
        service.cache.setPath("song", other.getPath());
        service.cache.setPath("talk", "/music/talk.mp3");

        // b.cache is expected to load and merge in. song keeps b.cache's complete item at kept,
        // the incomplete item's file other is deleted with a DELETED broadcast naming the uri and
        // path, and talk stays.
        service.mergeAndDelete("b.cache");
        assertEquals("b.cache", host.await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        final Intent deleted = host.last("DELETED");
        assertEquals("song", deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(other.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(other.exists());
        assertEquals(kept.getPath(), service.getCachePath("song"));
        assertTrue(service.hasItem("talk"));
        // MERGE_AND_DELETE is expected to remove b.cache once it is merged.
        host.runUntil(() -> !host.app.getFileStreamPath("b.cache").exists());

        // With b.cache gone, a second merge is expected to start no loader.
        service.mergeAndDelete("b.cache");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }
}
