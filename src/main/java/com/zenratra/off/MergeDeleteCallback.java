/*
 * Holds the service and the path of the merged source file for the FileDeleter started after a
 * merge-and-delete load.
 */
package com.zenratra.off;

final class MergeDeleteCallback implements FileDeleter.DeleteCallback {
    final AudioCacheService service;
    final String path;

    MergeDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onDeleted(boolean success) {
    }
}
