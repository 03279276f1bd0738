/*
 * Tests AudioCacheService through ServiceHost: its receivers, its binder calls, the static
 * registry of maps by file name and the save on destroy. downloaderStarts sends FileDownloader's
 * DOWNLOADING broadcast by hand, so the service's forwarding can be checked without a real
 * download.
 */
package com.zenratra.off;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class AudioCacheServiceTest extends AudioCacheTestBase {
    /**
     * What FileDownloader sends when a download of the current file starts.
     */
    private void downloaderStarts(String key) {
        // Uses the action and category that BackgroundService.send builds for FileDownloader, with
        // an empty AUDIO_CACHE_FILENAME and the key as FROM_URI.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.zenratra.off.FileDownloader.broadcast.DOWNLOADING")
                .addCategory("android.intent.category.DEFAULT")
                .putExtra("com.zenratra.off.extra.AUDIO_CACHE_FILENAME", "")
                .putExtra("com.zenratra.off.extra.FROM_URI", key));
        host.settle();
    }

    @Test
    public void startCreatesTheChannelAndRegistersTheReceivers() {
        host.start("START");
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(host.app.getString(R.string.audio_manager_notification_channel),
                manager.getNotificationChannel("audio_cache").getName());
        // Comes back as an AudioCache DOWNLOADING only if START registered the service's receiver
        // for FileDownloader broadcasts.
        downloaderStarts(uri("a.mp3"));
        assertEquals(uri("a.mp3"), extra(received("DOWNLOADING").get(0), "FROM_URI"));
    }

    @Test
    public void theBinderReadsBackWhatIsSetAndReportsStatusChanges() {
        AudioCacheService service = host.bind();
        List<String> heard = new ArrayList<>();
        // The listener records key and status, so the one entry expected below shows that
        // setItemSaved and setProgress do not call it.
        service.setStatusListener((key, status) -> heard.add(key + " " + status));
        service.setItemStatus("k", CacheItem.Status.QUEUED);
        service.setItemSaved("k", true);
        service.setProgress("k", 40);
        host.settle();

        assertEquals(List.of("k QUEUED"), heard);
        // The broadcast carries the key as FILE and the status by its enum name.
        Intent change = received("STATUS_CHANGE").get(0);
        assertEquals("k", extra(change, "FILE"));
        assertEquals("QUEUED", extra(change, "STATUS"));
        assertTrue(service.isTracked("k"));
        assertTrue(service.isCached("k"));
        assertEquals(40, service.getItem("k").progress);
        // No path was ever set, so the path is the empty string, not null.
        assertEquals("", service.getFilePath("k"));
        assertFalse(service.isTracked("other"));
        // An untracked key reads as a fresh READY item.
        assertEquals(CacheItem.Status.READY, service.getItem("other").status);
    }

    @Test
    public void theRegistryHoldsMapsByFileName() {
        AudioCacheMap map = new AudioCacheMap(null);
        AudioCacheService.registerMap("music", map);
        // Registering under the empty name is expected to store nothing, and registering null
        // removes an existing entry.
        AudioCacheService.registerMap("", map);
        assertSame(map, AudioCacheService.getCacheMap("music"));
        assertNull(AudioCacheService.getCacheMap(""));
        AudioCacheService.registerMap("music", null);
        assertNull(AudioCacheService.getCacheMap("music"));
        assertFalse(AudioCacheService.isNotFound(host.app, "music"));
    }

    @Test
    public void stopSavesUnsavedChangesAndUnregistersTheReceivers() throws Exception {
        AudioCacheService service = host.bind();
        // music becomes the cache file that the later status change goes into, as the file read
        // after destroy shows.
        service.setCurrent("music", false);
        host.settle();
        service.setItemStatus(uri("a.mp3"), CacheItem.Status.QUEUED);
        // Destroying with no explicit save must still write the change to the private file music.
        host.destroy(AudioCacheService.class);

        assertTrue(AudioCacheMap.readFrom(host.app.getFileStreamPath("music")).isTracked(uri("a.mp3")));
        // After destroy the receivers are gone, so this FileDownloader event must produce no
        // AudioCache broadcast.
        downloaderStarts(uri("b.mp3"));
        assertTrue(received("DOWNLOADING").isEmpty());
    }
}
