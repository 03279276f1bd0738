/*
 * Holds the changeable state of one cache entry; its fields are package-private and AudioCacheMap
 * changes them under the map's lock.
 */
package com.zenratra.off;

/**
 * One audio item of a cache: the file it is downloaded to, whether that download finished (saved),
 * its status and its download progress.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String path = "";
    boolean saved;
    Status status = Status.READY;
    int progress;

    /**
     * A new item with no path, not saved, READY and no progress.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
