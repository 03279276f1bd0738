/*
 * Tests how the cache map of AudioCacheService is saved to and loaded from named files in the
 * app's file storage. The cases cover a plain save, a conditional save that is skipped when
 * nothing changed, and a load into the current map that keeps edits made while it runs. They also
 * cover errors on missing or malformed files, merging another file and deleting it, and a download
 * that ends after a switch being recorded in the file it started under. Requests reach the service
 * as intents through host, which settles the services before each check.
 */
package com.zenratra.off;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

public class CacheFileTest extends AudioCacheTestBase {
    /**
     * Reads the named map straight from disk with AudioCacheMap.readFrom, so assertions see what
     * was written rather than what the service holds in memory.
     */
    private AudioCacheMap file(String filename) throws Exception {
        return AudioCacheMap.readFrom(host.app.getFileStreamPath(filename));
    }

    @Test
    public void saveWritesTheMapToTheCacheFileOnlyIfChangedWhenAsked() throws Exception {
        host.start("DOWNLOAD", "FROM_URI", uri("a.mp3"));
        host.start("DOWNLOAD", "FROM_URI", uri("b.mp3"));
        host.start("SAVE_CACHE", "FILENAME", "music");
        assertEquals("music", extra(received("SAVED").get(0), "FILENAME"));
        AudioCacheMap saved = file("music");
        assertTrue(saved.isCached(uri("a.mp3")));
        assertTrue(saved.isCached(uri("b.mp3")));

        host.start("SAVE_CACHE", "FILENAME", "music", "ONLY_IF_CHANGED", true);
        assertTrue(received("SAVED").isEmpty());
        // Queuing c.mp3 counts as a change, so the next conditional save writes the file; c.mp3 is
        // then tracked but not cached.
        host.service(AudioCacheService.class).setItemStatus(uri("c.mp3"), CacheItem.Status.QUEUED);
        host.start("SAVE_CACHE", "FILENAME", "music", "ONLY_IF_CHANGED", true);
        assertEquals(1, received("SAVED").size());
        assertTrue(file("music").isTracked(uri("c.mp3")));

        // Once a current file is set, saving another file keeps that file's own items.
        AudioCacheService service = host.bind();
        // After the switch, d.mp3 goes into the podcasts map, so an explicit save of "music" must
        // still hold a.mp3 and must not pick up d.mp3.
        service.setCurrent("podcasts", false);
        service.setItemStatus(uri("d.mp3"), CacheItem.Status.QUEUED);
        host.start("SAVE_CACHE", "FILENAME", "music");
        assertTrue(file("music").isCached(uri("a.mp3")));
        assertFalse(file("music").isTracked(uri("d.mp3")));
    }

    @Test
    public void setCurrentLoadsTheCacheFileAndKeepsChangesMadeMeanwhile() throws Exception {
        host.start("DOWNLOAD", "FROM_URI", uri("a.mp3"));
        host.start("DOWNLOAD", "FROM_URI", uri("b.mp3"));
        host.start("SAVE_CACHE", "FILENAME", "music");
        // Drops the in-memory map registered for "music", so setCurrent has to read the file back.
        AudioCacheService.registerMap("music", null);

        AudioCacheService service = host.bind();
        service.setCurrent("music", false);
        // The load has not run yet because host has not settled, so a.mp3 is not tracked yet;
        // c.mp3 is queued in that window and must survive the load.
        assertFalse(service.isTracked(uri("a.mp3")));
        service.setItemStatus(uri("c.mp3"), CacheItem.Status.QUEUED);
        host.settle();

        assertEquals("music", extra(received("LOADED").get(0), "FILENAME"));
        // Items read from the file come back marked saved.
        assertTrue(service.getItem(uri("a.mp3")).saved);
        assertTrue(service.getItem(uri("b.mp3")).saved);
        assertTrue(service.isTracked(uri("c.mp3")));

        // Loading a file that is not the current one frees the slot for its next load.
        AudioCacheMap other = new AudioCacheMap(null);
        // Loads "other" while it is not current, then loads it again after d.mp3 is added, so the
        // second load must really read the new content.
        other.writeTo(host.app.getFileStreamPath("other"));
        host.start("LOAD_CACHE", "FILENAME", "other");
        other.setItemSaved(uri("d.mp3"), true);
        other.writeTo(host.app.getFileStreamPath("other"));
        host.start("LOAD_CACHE", "FILENAME", "other");
        assertTrue(AudioCacheService.getCacheMap("other").isCached(uri("d.mp3")));
    }

    @Test
    public void loadingAMissingOrBrokenFileIsAnError() throws Exception {
        AudioCacheService service = host.bind();
        // No file named "nothing" exists, so the load that follows settle must send exactly one
        // ERROR.
        service.setCurrent("nothing", false);
        host.settle();
        assertEquals(1, received("ERROR").size());

        try (FileOutputStream out = new FileOutputStream(host.app.getFileStreamPath("broken"))) {
            // Truncated JSON that cannot be parsed.
            out.write("{\"a\": [".getBytes());
        }
        host.start("LOAD_CACHE", "FILENAME", "broken");
        assertEquals(1, received("ERROR").size());
        assertTrue(received("LOADED").isEmpty());
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIntoTheCurrentMap() throws Exception {
        AudioCacheService service = host.bind();
        service.setCurrent("music", false);
        host.start("DOWNLOAD", "FROM_URI", uri("a.mp3"));
        AudioCacheMap old = new AudioCacheMap(null);
        old.setItemSaved(uri("b.mp3"), true);
        old.writeTo(host.app.getFileStreamPath("old"));
        received("SAVED");

        // AudioCacheLoader is started directly because host.start always targets
        // AudioCacheService; MERGE_AND_DELETE folds "old" into the current map, which is "music".
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra("com.zenratra.off.extra.FILENAME", "old")
                .putExtra("com.zenratra.off.extra.MERGE_AND_DELETE", true));
        host.settle();

        assertEquals("old", extra(received("LOADED").get(0), "FILENAME"));
        assertTrue(service.isCached(uri("a.mp3")));
        assertTrue(service.isCached(uri("b.mp3")));
        assertFalse(host.app.getFileStreamPath("old").exists());
        // The deleted file is also recorded as not found.
        assertTrue(AudioCacheService.isNotFound(host.app, "old"));
        // With no FILENAME the save goes to the current file; the merged b.mp3 is a change, so
        // ONLY_IF_CHANGED still writes.
        host.start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertEquals("music", extra(received("SAVED").get(0), "FILENAME"));
        assertTrue(file("music").isCached(uri("b.mp3")));
    }

    @Test
    public void aDownloadEndingAfterTheSwitchIsRecordedInItsOwnFile() throws Exception {
        AudioCacheService service = host.bind();
        service.setCurrent("music", false);
        host.settle();
        assertTrue(service.download(uri("a.mp3")));
        // The switch happens before settle, so the download of a.mp3 finishes while "podcasts" is
        // current.
        service.setCurrent("podcasts", false);
        host.settle();

        // The finished download is written to "music" with status DOWNLOADED and an existing file,
        // while the new current map does not track it.
        AudioCacheMap music = file("music");
        assertTrue(music.isCached(uri("a.mp3")));
        assertEquals(CacheItem.Status.DOWNLOADED, music.getItem(uri("a.mp3")).status);
        assertTrue(new File(music.getFilePath(uri("a.mp3"))).exists());
        assertEquals(uri("a.mp3"), extra(received("DOWNLOADED").get(0), "FROM_URI"));
        assertFalse(service.isTracked(uri("a.mp3")));
    }
}
