/*
 * Saves a registered map on the job thread as a foreground service; any exception from writeTo
 * fails the job through BackgroundService.
 */
package com.zenratra.off;

/**
 * Writes the map registered under FILENAME to the app's private file of that name: SAVED, or
 * ERROR when no map is registered or the write fails.
 */
public class AudioCacheSaver extends BackgroundService {
    public AudioCacheSaver() {
        super(true);
    }

    @Override
    void run(Job job) throws Exception {
        String filename = job.intent.getStringExtra("com.zenratra.off.extra.FILENAME");
        // The file gets the map as it is when writeTo copies it under its lock; later changes are
        // not in it.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            fail(job, "No cache map is registered for " + filename);
            return;
        }
        map.writeTo(getFileStreamPath(filename));
        end(job, "SAVED", null);
    }
}
