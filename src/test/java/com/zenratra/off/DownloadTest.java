/*
 * Tests the download and delete paths of AudioCacheService. Each URI is fetched into the cache
 * folder with DOWNLOADING and DOWNLOADED broadcasts, and a repeat request answers
 * ALREADY_IN_CACHE. HTTP errors and non-audio content are reported as ERROR, while empty keys and
 * a missing network are refused outright. Delete and overwrite remove the old file with DELETED,
 * or report ERROR when it cannot be removed. Foreground state and sent broadcasts are read through
 * Robolectric shadows, and file bytes are compared with what body returns for the same path.
 */
package com.zenratra.off;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class DownloadTest extends AudioCacheTestBase {
    @Test
    public void downloadsEachUriIntoTheCacheFolder() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.start("DOWNLOAD", "FROM_URI", uri("a.mp3"), "AUTOPLAY", true, "AUTOPLAY_INTENT", autoplay);
        host.start("DOWNLOAD", "FROM_URI", uri("b.mp3"));
        AudioCacheService service = host.service(AudioCacheService.class);

        List<Intent> downloading = received("DOWNLOADING");
        List<Intent> downloaded = received("DOWNLOADED");
        assertEquals(2, downloading.size());
        assertEquals(2, downloaded.size());
        for (String name : new String[]{"a.mp3", "b.mp3"}) {
            String path = service.getFilePath(uri(name));
            // Each cached file must match body for its path byte for byte.
            assertArrayEquals(body("/" + name), Files.readAllBytes(new File(path).toPath()));
            assertTrue(service.isCached(uri(name)));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri(name)).status);
        }
        assertEquals(uri("b.mp3"), extra(downloaded.get(1), "FROM_URI"));
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // Once both downloads have ended, the service must have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A URI that is already cached starts no download; the answer carries the existing path
        // and no DOWNLOADING is sent.
        host.start("DOWNLOAD", "FROM_URI", uri("a.mp3"));
        assertEquals(service.getFilePath(uri("a.mp3")), extra(received("ALREADY_IN_CACHE").get(0), "TO_PATH"));
        assertTrue(received("DOWNLOADING").isEmpty());
        // A request that starts no download holds no foreground.
        host.start("DOWNLOAD", "FROM_URI", uri("c.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsReportErrorAndOfflineOrEmptyKeysStartNone() {
        AudioCacheService service = host.bind();
        // download returns true because the request starts; the failures arrive later as ERROR
        // broadcasts, in request order, with the 404 first and the text/html page second.
        assertTrue(service.download(uri("missing.mp3")));
        assertTrue(service.download(uri("page.mp3")));
        host.settle();
        List<Intent> errors = received("ERROR");
        assertEquals(2, errors.size());
        assertTrue(extra(errors.get(0), "FILE").contains("404"));
        assertTrue(extra(errors.get(1), "FILE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(uri("missing.mp3")).status);
        // The rejected HTML response leaves no file at its path.
        assertFalse(new File(service.getFilePath(uri("page.mp3"))).exists());

        // An empty key is refused at once with false.
        assertFalse(service.download(""));
        // Clearing the active network puts the device offline, so the next download is refused and
        // the URI is not even tracked.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(uri("c.mp3")));
        assertFalse(service.isTracked(uri("c.mp3")));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() {
        host.start("DOWNLOAD", "FROM_URI", uri("a.mp3"));
        AudioCacheService service = host.service(AudioCacheService.class);
        String path = service.getFilePath(uri("a.mp3"));
        host.start("DELETE", "FROM_URI", uri("a.mp3"));

        assertFalse(new File(path).exists());
        Intent deleted = received("DELETED").get(0);
        assertEquals(uri("a.mp3"), extra(deleted, "FROM_URI"));
        assertEquals(path, extra(deleted, "TO_PATH"));
        assertFalse(service.isCached(uri("a.mp3")));
        // The item stays known but its status is reset to READY.
        assertEquals(CacheItem.Status.READY, service.getItem(uri("a.mp3")).status);

        // The service may be destroyed before the file is gone.
        host.start("DOWNLOAD", "FROM_URI", uri("b.mp3"));
        // delete returns once it has started, and the service is destroyed before settling;
        // destroy then settles, and DELETED must still arrive.
        assertTrue(service.delete(uri("b.mp3")));
        host.destroy(AudioCacheService.class);
        assertEquals(uri("b.mp3"), extra(received("DELETED").get(0), "FROM_URI"));
    }

    @Test
    public void deleteOfAMissingFileResetsSilentlyAndAFailedDeleteIsAnError() throws Exception {
        host.start("DOWNLOAD", "FROM_URI", uri("a.mp3"));
        host.start("DOWNLOAD", "FROM_URI", uri("b.mp3"));
        AudioCacheService service = host.service(AudioCacheService.class);
        // The file is removed behind the service's back; delete still succeeds and uncaches the
        // item, but no DELETED is sent.
        new File(service.getFilePath(uri("a.mp3"))).delete();
        assertTrue(service.delete(uri("a.mp3")));
        host.settle();
        assertFalse(service.isCached(uri("a.mp3")));
        assertTrue(received("DELETED").isEmpty());

        // undeletable returns the folder whose path must appear in the formatted
        // unable_to_delete_file message; the item stays cached after the failure.
        File folder = undeletable(service.getFilePath(uri("b.mp3")));
        assertTrue(service.delete(uri("b.mp3")));
        host.settle();
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
                extra(received("ERROR").get(0), "ERROR_MESSAGE"));
        assertTrue(service.isCached(uri("b.mp3")));
    }

    @Test
    public void overwritingACachedUriDeletesItsOldFile() {
        host.start("DOWNLOAD", "FROM_URI", uri("a.mp3"));
        AudioCacheService service = host.service(AudioCacheService.class);
        String oldPath = service.getFilePath(uri("a.mp3"));
        // OVERWRITE downloads again to a new path, then removes the old file and reports DELETED
        // with the old path.
        host.start("DOWNLOAD", "FROM_URI", uri("a.mp3"), "OVERWRITE", true);

        String newPath = service.getFilePath(uri("a.mp3"));
        assertNotEquals(oldPath, newPath);
        assertTrue(new File(newPath).exists());
        assertFalse(new File(oldPath).exists());
        Intent deleted = received("DELETED").get(0);
        assertEquals(uri("a.mp3"), extra(deleted, "FROM_URI"));
        assertEquals(oldPath, extra(deleted, "TO_PATH"));

        // An old file that can't be deleted is reported as an error.
        host.start("DOWNLOAD", "FROM_URI", uri("b.mp3"));
        File folder = undeletable(service.getFilePath(uri("b.mp3")));
        // Overwriting when the old file cannot be removed sends ERROR, and b.mp3 stays cached.
        host.start("DOWNLOAD", "FROM_URI", uri("b.mp3"), "OVERWRITE", true);
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
                extra(received("ERROR").get(0), "ERROR_MESSAGE"));
        assertTrue(service.isCached(uri("b.mp3")));
    }
}
