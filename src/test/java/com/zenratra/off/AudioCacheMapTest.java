/*
 * Tests AudioCacheMap under Robolectric, which supplies Uri and the external storage folder that
 * allocatePath uses.
 */
package com.zenratra.off;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void mergeFromKeepsTheOtherMapsItemForASharedKey() {
        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.setItemSaved("a", true);
        loaded.setItemSaved("b", true);
        AudioCacheMap snapshot = new AudioCacheMap(null);
        // snapshot gains b through setItemStatus, so its copy of b is unsaved.
        snapshot.setItemStatus("b", CacheItem.Status.QUEUED);

        loaded.mergeFrom(snapshot);
        assertTrue(loaded.isCached("a"));
        assertEquals(CacheItem.Status.QUEUED, loaded.getItem("b").status);
        // b was saved in loaded, but snapshot's unsaved item replaced it; a is not in snapshot, so
        // it stays as it was.
        assertFalse(loaded.isCached("b"));
    }

    @Test
    public void allocatePathGivesEachItemAndFileItsOwnPath() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        String first = map.allocatePath("http://host/one/a.mp3");
        assertEquals(new File(map.getDirectory(), "a.mp3").getPath(), first);
        // Recording first as this item's path makes it another item's path for the next key with
        // the same file name.
        map.setFilePath("http://host/one/a.mp3", first);
        String second = map.allocatePath("http://host/two/a.mp3");
        assertNotEquals(first, second);
        assertTrue(second.endsWith(".mp3"));

        new File(map.getDirectory()).mkdirs();
        // A file is now on disk at second's path with no item for it, so only the file check can
        // move third to a new name.
        new File(second).createNewFile();
        String third = map.allocatePath("http://host/three/a.mp3");
        assertNotEquals(first, third);
        assertNotEquals(second, third);
    }
}
