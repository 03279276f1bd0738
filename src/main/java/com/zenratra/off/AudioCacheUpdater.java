/*
 * Marks one key as downloaded and writes the cache file, on the job thread of a foreground
 * service.
 */
package com.zenratra.off;

import java.io.File;

/**
 * Action SET_DOWNLOADED: records in cache file AUDIO_CACHE_FILENAME that KEY is downloaded at
 * PATH, in the map registered under that name, else in the map read from the file, else in a new
 * one, and writes the file: SAVED, or ERROR.
 */
public class AudioCacheUpdater extends BackgroundService {
    public AudioCacheUpdater() {
        super(true);
    }

    @Override
    void run(Job job) throws Exception {
        String filename = job.intent.getStringExtra("com.zenratra.off.extra.AUDIO_CACHE_FILENAME");
        String key = job.intent.getStringExtra("com.zenratra.off.extra.KEY");
        String path = job.intent.getStringExtra("com.zenratra.off.extra.PATH");
        File file = getFileStreamPath(filename);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // A map read or created here is not registered, so in that case the change reaches only
        // the file.
        if (map == null) map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
        // saved and path are set before the status, so a status listener on a registered map sees
        // a finished item; setFilePath deletes the item's earlier file if its path differs.
        map.setItemSaved(key, true);
        map.setFilePath(key, path);
        map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
        map.writeTo(file);
        end(job, "SAVED", null);
    }
}
