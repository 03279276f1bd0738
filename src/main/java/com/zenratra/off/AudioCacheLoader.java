/*
 * Loads one cache file into the map registry on the job thread. The map is registered only after
 * readFrom has parsed the whole file.
 */
package com.zenratra.off;

import java.io.File;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name: LOADED,
 * FILE_NOT_FOUND, or ERROR when the file can't be read or parsed.
 */
public class AudioCacheLoader extends BackgroundService {
    public AudioCacheLoader() {
        super(false);
    }

    @Override
    void run(Job job) throws Exception {
        String filename = job.intent.getStringExtra("com.zenratra.off.extra.FILENAME");
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            end(job, "FILE_NOT_FOUND", null);
            return;
        }
        AudioCacheMap map = AudioCacheMap.readFrom(file);
        // A job cancelled during the read has already broadcast CANCELLED, so its map is dropped
        // instead of registered.
        if (job.isEnded()) return;
        AudioCacheService.registerMap(filename, map);
        end(job, "LOADED", null);
    }
}
