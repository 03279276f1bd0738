/*
 * Declares what a bound client can do with the cache: change an item's saved flag, status and
 * progress, look an item up by key, request downloads and deletions, and register one listener for
 * status changes.
 */
package com.zenratra.off;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to a bound client. Keys are the audio URIs.
 */
public interface AudioCacheApi {
    /**
     * Called on every item status change with the item's key.
     */
    interface StatusListener {
        /**
         * The binder test expects only setItemStatus to reach this listener; setItemSaved and
         * setProgress change the item without calling it.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setItemSaved(String key, boolean saved);

    void setItemStatus(String key, CacheItem.Status status);

    void setProgress(String key, int progress);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    CacheItem getItem(String key);

    boolean download(String key);

    boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean delete(String key);

    void setStatusListener(StatusListener listener);
}
