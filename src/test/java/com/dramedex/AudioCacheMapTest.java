/*
 * Checks AudioCacheMap's merge and generatePath against real files in a JUnit temporary folder,
 * running under Robolectric so that android.net.Uri works.
 */
package com.dramedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void mergeKeepsThisMapsItemOnATieAndDeletesOnlyExistingOtherFiles() throws Exception
    {
        final List<String> deleted = new ArrayList<String>();
        final AudioCacheMap mine = new AudioCacheMap((uri, path, success) -> deleted.add(uri + " " + success));
        final AudioCacheMap other = new AudioCacheMap(null);
        final File mineFile = folder.newFile();
        final File otherFile = folder.newFile();
        // Both maps get a complete tie item on a file of their own, plus an incomplete gone item;
        // mine's gone path is empty, and other's names a file that does not exist.
        for (AudioCacheMap map : new AudioCacheMap[] {mine, other})
        {
            map.setPath("tie", (map == mine ? mineFile : otherFile).getPath());
            map.setComplete("tie", true);
            map.setPath("gone", map == mine ? "" : "/missing/gone.mp3");
        }
        // tie keeps mine's item because both are complete, and other's file is deleted and
        // reported. gone keeps mine's item because neither is complete; its dropped path is
        // neither deleted nor reported because no such file exists.
        mine.merge(other);
        assertEquals(mineFile.getPath(), mine.getCachePath("tie"));
        assertFalse(otherFile.exists());
        assertTrue(mineFile.exists());
        assertEquals(List.of("tie true"), deleted);
        assertEquals("", mine.getCachePath("gone"));
    }

    @Test
    public void generatePathMakesANewFileWithTheUrisExtension()
    {
        // A static field, so this sets the folder for every map, including EMPTY below.
        AudioCacheMap.directory = folder.getRoot().getPath();
        final String first = AudioCacheMap.EMPTY.generatePath("http://host/music/song.ogg?x=1");
        final String second = AudioCacheMap.EMPTY.generatePath("http://host/music/song.ogg?x=1");
        assertNotEquals(first, second);
        assertTrue(first.endsWith(".ogg") && new File(first).length() == 0 && new File(first).exists());
        // stream has no dot, so the temp file gets no suffix.
        assertFalse(AudioCacheMap.EMPTY.generatePath("http://host/stream").contains("."));
    }
}
