/*
 * Keeps an in-memory map of downloaded audio items for the current cache file, starts helper
 * services to download, load, save and update entries, and relays their local broadcasts to the
 * app as AudioCache broadcasts. A static registry maps cache filenames to AudioCacheMap objects,
 * so loaders, savers and merges in the same process reach the same map. Intents and AudioCacheApi
 * calls start downloads; downloader and updater receivers then update item status, the pending set
 * and the active-download count. When that count reaches zero the service saves any changes and
 * leaves the foreground. Status changes stamp lastChangeTime and completed saves stamp
 * lastSaveTime, and comparing the two decides whether a save is due.
 */
package com.zenratra.off;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service that downloads audio files into the cache and broadcasts cache state changes.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    // ── Static map registry ──

    private static Map<String, AudioCacheMap> caches;

    /**
     * Adds or replaces the registry entry for key, or removes it when map is null; a null or empty
     * key is ignored.
     */
    public static void registerMap(String key, AudioCacheMap map) {
        if (key == null || key.length() <= 0) return;
        // The registry is created on the first registration, so until then getCacheMap returns
        // null for every name.
        if (caches == null) caches = new ConcurrentHashMap<>();

        if (map != null) caches.put(key, map);
        else caches.remove(key);
    }

    /**
     * Reports whether markNotFound has stored notfound_<filename> in the private AudioCacheService
     * preferences; an empty name or an unrecorded one gives false, and the flag outlives service
     * restarts.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() <= 0) return false;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        return (prefs != null) && prefs.getBoolean("notfound_" + filename, false);
    }

    /**
     * Returns the registered AudioCacheMap for the given filename,
     * or null if none is registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // A registry that registerMap never created is treated the same as a missing entry.
        if (filename == null || filename.length() <= 0 || caches == null) return null;
        return caches.get(filename);
    }

    /**
     * Stores notfound_<filename> as true. apply updates the in-memory preferences at once and
     * writes to disk in the background, so isNotFound in the same process sees the flag
     * immediately.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    // ── State ──

    String currentFilename = "";
    /**
     * Name of the cache file an AudioCacheSaver is writing. startSaver sets it, and it is cleared
     * when a matching SAVED, CANCELLED or ERROR arrives; results for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Name passed to the running AudioCacheLoader. While it is set, loadCache will not start the
     * same name again, and loader results for other names leave it unchanged.
     */
    private String loadingFilename;
    /**
     * A filename waiting to be loaded once the running save ends; an empty string means nothing is
     * waiting.
     */
    private String queuedFilename = "";
    /**
     * Number of downloads this service is waiting on. startDownload raises it, and so does
     * DOWNLOADING for a key not yet pending; each terminal result lowers it. It is clamped at
     * zero, and reaching zero saves changes and removes the foreground notification.
     */
    private int activeDownloads;
    /**
     * Keys of downloads still in flight. The set is null rather than empty when there are none, so
     * every removal path resets it to null once it empties, and isPending checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Assigned in onCreate. Every broadcast and receiver registration goes through it, so this
     * traffic stays inside the process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Creates the audio_cache channel on API 26 and later, and posts progress updates under
     * R.id.audio_download_notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so each progress update only changes
     * the text and progress of the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Given to every map the service creates or adopts. The map reports each delete result here;
     * success becomes a DELETED broadcast, and failure becomes an ERROR broadcast carrying the
     * localized unable_to_delete_file text.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(final String key, final String path, final boolean deleted) {
            if (deleted)
                AudioCacheService.this.broadcastDeleted(key, path);
            else {
                String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                AudioCacheService.this.broadcastErrorMessage(key, message);
            }
        }
    };

    /**
     * Map of the current cache file, used by every item query and update. setCurrent or a merge
     * replaces it with a registered map, and onDestroy sets it to null, which is why the public
     * accessors check it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Optional outside listener set through setStatusListener. It receives each status change
     * after the local broadcast has been sent.
     */
    private AudioCacheApi.StatusListener listener;


    /**
     * Attached to each map the service uses. Every status change stamps lastChangeTime, which
     * keeps hasChanges true until a later save completes. The change is published as STATUS_CHANGE
     * with the enum name of the status and the item key.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.zenratra.off.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.zenratra.off.extra.STATUS", status.name());
            intent.putExtra("com.zenratra.off.extra.FILE", key);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null)
                AudioCacheService.this.listener.onStatusChanged(key, status);

        }
    };

    /**
     * Compared with lastSaveTime by hasChanges. Both start at zero, so nothing is saved until at
     * least one status change has happened.
     */
    private long lastChangeTime;
    /**
     * Stamped only when a SAVED result matches savingFilename. Cancelled or failed saves leave it
     * unchanged, so the changes stay pending and a later saveIfChanged tries again.
     */
    private long lastSaveTime;



    /**
     * Handles AudioCacheLoader results. A plain load makes the loaded file current. A
     * merge-and-delete load folds the current map into another file's registered map, adopts that
     * map, and removes the other file's stored copy.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zenratra.off.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zenratra.off.extra.FILENAME");
                if (filename == null || filename.length() <= 0) return;
                // MERGE_AND_DELETE marks a load whose map is to be absorbed into the current
                // session instead of replacing it.
                boolean mergeAndDelete = intent.getBooleanExtra("com.zenratra.off.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    boolean merged = false;
                    // A merge of the current file into itself is skipped; merged stays false and
                    // no LOADED broadcast is sent.
                    if (!filename.equals(AudioCacheService.this.currentFilename)) {
                        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                        if (map != null) {
                            // The loaded map is switched to this service's listeners before it
                            // becomes cacheMap, so its later status changes and deletes are
                            // reported here.
                            map.deleteListener = AudioCacheService.this.deleteListener;
                            map.statusListener = AudioCacheService.this.statusListener;
                            if (map != AudioCacheService.this.cacheMap) {
                                if (AudioCacheService.this.cacheMap != null) {
                                    // Entries of the previous map are merged into the loaded one;
                                    // mergeFrom decides which side wins on a shared key.
                                    map.mergeFrom(AudioCacheService.this.cacheMap);
                                }
                            }
                            // The adopted map is registered under currentFilename, so a later save
                            // of the current file writes the merged contents. Example: current is
                            // a and b is loaded for merging; b's map absorbs a's, becomes cacheMap
                            // and is registered under a, and then b's file and registry entry are
                            // removed.
                            AudioCacheService.this.cacheMap = map;
                            AudioCacheService.registerMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; that file is deleted in the background only if it exists.
                            File file = AudioCacheService.this.getFileStreamPath(filename);
                            String path = file.getAbsolutePath();

                            if (file.exists()) {
                                FileDeleter deleter = new FileDeleter(new MergeDeleteCallback(AudioCacheService.this, path));
                                deleter.execute(path);
                            }
                            // Records the merged source as not found and drops its registry entry,
                            // so getCacheMap no longer returns it under its own name.
                            AudioCacheService.markNotFound(AudioCacheService.this, filename);
                            if (AudioCacheService.caches != null) {
                                AudioCacheService.caches.remove(filename);
                            }
                            merged = true;
                        }
                    }
                    if (merged) {
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                    }
                } else {
                    // A plain load that finishes after the user has switched to another file is
                    // ignored, but it frees the load slot.
                    if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // loadingFilename is cleared only after setCurrent. If no map is
                        // registered, setCurrent calls loadCache with this same name, which still
                        // matches loadingFilename and so starts no second load.
                        AudioCacheService.this.setCurrent(filename, true);
                        // A queued request for the file that has just loaded is already met, so it
                        // is dropped.
                        if (filename.equals(AudioCacheService.this.queuedFilename))
                            AudioCacheService.this.queuedFilename = "";
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFilename = "";
                    } else if (filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.loadingFilename = "";
                    }
                }

            } else if ("com.zenratra.off.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zenratra.off.extra.FILENAME");
                // Only a cancel for the load still in progress is broadcast and frees the slot;
                // stale cancels are ignored.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }

            } else if ("com.zenratra.off.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.zenratra.off.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.zenratra.off.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only recorded as not found. No error is broadcast, and
                // loadingFilename is left as it is.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }

            } else if ("com.zenratra.off.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zenratra.off.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.zenratra.off.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads send nothing. Only an error for the plain
                // load in progress is broadcast, and it frees the load slot.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles AudioCacheSaver results for the name in savingFilename. Each of the three outcomes
     * clears savingFilename and then starts the queued load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zenratra.off.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.zenratra.off.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Only a completed save moves lastSaveTime forward. After it, hasChanges stays
                    // false until the next status change.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();

                    Intent bcast = new Intent();
                    bcast.setAction("com.zenratra.off.AudioCache.broadcast.SAVED");
                    bcast.addCategory("android.intent.category.DEFAULT");
                    bcast.putExtra("com.zenratra.off.extra.FILENAME", filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(bcast);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        // loadCache clears queuedFilename itself when it starts the load. The
                        // assignment that follows covers the case where loadCache returned early
                        // because that name was already loading.
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }

            } else if ("com.zenratra.off.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zenratra.off.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }

            } else if ("com.zenratra.off.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zenratra.off.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles FileDownloader broadcasts. A broadcast concerns this service when its
     * AUDIO_CACHE_FILENAME is the current file or its key is tracked in cacheMap. Such broadcasts
     * update item status, the progress notification, the pending set and activeDownloads. A
     * finished download that belongs to another cache file is passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.zenratra.off.extra.AUDIO_CACHE_FILENAME");
            // startDownload sends the currentFilename of that moment. If the current file changes
            // before a result arrives, isCurrent is false for that download.
            boolean isCurrent = (filename != null) && filename.equals(AudioCacheService.this.currentFilename);

            if ("com.zenratra.off.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.zenratra.off.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                // A key that is neither tracked nor part of the current file belongs elsewhere and
                // is ignored here.
                if (isCurrent || AudioCacheService.this.cacheMap.isTracked(fromUri)) {
                    String toPath = intent.getStringExtra("com.zenratra.off.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Tracking the key here lets DOWNLOADED, CANCELLED or ERROR decrement
                    // activeDownloads, even for downloads this instance did not start, so a key
                    // that is not pending yet is counted first.
                    if (!AudioCacheService.this.isPending(fromUri)) AudioCacheService.this.activeDownloads++;
                    AudioCacheService.this.trackPending(fromUri);

                    Intent bcast = new Intent();
                    bcast.setAction("com.zenratra.off.AudioCache.broadcast.DOWNLOADING");
                    bcast.addCategory("android.intent.category.DEFAULT");
                    bcast.putExtra("com.zenratra.off.extra.FROM_URI", fromUri);
                    bcast.putExtra("com.zenratra.off.extra.TO_PATH", toPath);
                    AudioCacheService.this.broadcastManager.sendBroadcast(bcast);
                }
            }
            if ("com.zenratra.off.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zenratra.off.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.zenratra.off.extra.TO_PATH");
                        // The item is marked saved before its status becomes DOWNLOADED, so
                        // listeners that react to the status change already see it as saved.
                        AudioCacheService.this.cacheMap.setItemSaved(fromUri, true);
                        AudioCacheService.this.cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.zenratra.off.extra.AUTOPLAY", false);
                        // With AUTOPLAY set, the PendingIntent from the original request is fired;
                        // a cancelled PendingIntent is silently skipped.
                        if (autoplay) {
                            PendingIntent pi = intent.getParcelableExtra("com.zenratra.off.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // decrement is worked out before the key leaves pendingDownloads, because
                        // isPending is false once it has been removed.
                        boolean decrement = isCurrent || AudioCacheService.this.isPending(fromUri);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                        // Example: with two downloads in flight the count is 2. The first
                        // DOWNLOADED lowers it to 1 and nothing else happens; the second lowers it
                        // to 0, which calls saveIfChanged and stopForeground(true) and removes the
                        // progress notification.
                        if (decrement) {
                            AudioCacheService.this.activeDownloads -= 1;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A download for another cache file has to reach that file's stored map.
                    // AudioCacheUpdater is started in the foreground with the filename, key and
                    // path, and its replies go to AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.zenratra.off.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.zenratra.off.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // Copying every original extra passes AUTOPLAY and AUTOPLAY_INTENT on
                            // to the updater along with the other download details.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.zenratra.off.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.zenratra.off.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.zenratra.off.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }

            } else if ("com.zenratra.off.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.zenratra.off.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (isCurrent || AudioCacheService.this.cacheMap.isTracked(fromUri)) {
                    // A missing size defaults to 0. By NotificationCompat's rules, a max of 0 with
                    // indeterminate false shows no progress bar.
                    long bytes = intent.getLongExtra("com.zenratra.off.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.zenratra.off.extra.TOTAL_BYTES", 0);

                    String toPath = intent.getStringExtra("com.zenratra.off.extra.TO_PATH");
                    // Only the last path segment is shown. Example: /data/cache/abc.mp3 gives
                    // abc.mp3; a backslash is tried when there is no slash, and a null path shows
                    // empty text.
                    String fileName = toPath;
                    if (fileName != null) {
                        int sep = fileName.lastIndexOf('/');
                        if (sep < 0) {
                            sep = fileName.lastIndexOf('\\');
                        }
                        if (sep >= 0) {
                            fileName = fileName.substring(sep + 1);
                        }
                    } else {
                        fileName = "";
                    }
                    Notification notification = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) bytes, false)
                            .build();
                    // Posting under the same id that startForeground used updates the foreground
                    // notification in place.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }

            } else if ("com.zenratra.off.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zenratra.off.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cacheMap.isTracked(fromUri)) {
                        // The map status changes whenever the key concerns this service, but the
                        // count drops only for current or pending keys.
                        AudioCacheService.this.cacheMap.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
                        boolean decrement = isCurrent || AudioCacheService.this.isPending(fromUri);
                        if (decrement) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            AudioCacheService.this.activeDownloads -= 1;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }

            } else if ("com.zenratra.off.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.zenratra.off.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cacheMap.isTracked(fromUri)) {
                        AudioCacheService.this.cacheMap.setItemStatus(fromUri, CacheItem.Status.ERROR);

                        // A message from the downloader is forwarded in the FILE extra. Without
                        // one, broadcastError sends an ERROR whose FILE extra is empty.
                        String errorMessage = intent.getStringExtra("com.zenratra.off.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent bcast = new Intent();
                            bcast.setAction("com.zenratra.off.AudioCache.broadcast.ERROR");
                            bcast.addCategory("android.intent.category.DEFAULT");
                            bcast.putExtra("com.zenratra.off.extra.FILE", errorMessage);
                            AudioCacheService.this.broadcastManager.sendBroadcast(bcast);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }

                        boolean decrement = isCurrent || AudioCacheService.this.isPending(fromUri);
                        if (decrement) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            AudioCacheService.this.activeDownloads -= 1;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the current file with cacheMap only if a status change has come after the last
     * completed save. It runs each time the active count reaches zero, and from onDestroy.
     */
    private void saveIfChanged() {
        if (this.hasChanges()) {
            this.startSaver(this.currentFilename, this.cacheMap);
        }
    }

    /**
     * Registers map under filename so AudioCacheSaver can find it with getCacheMap, then starts
     * the saver as a foreground service. An empty filename or a null map does nothing, and a save
     * already running for the same name is not restarted. savingFilename is set before the start
     * so the saver's result matches it.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                if (filename.equals(this.savingFilename)) return;
                Intent intent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerMap(filename, map);
                intent.putExtra("com.zenratra.off.extra.FILENAME", filename);
                this.savingFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to another cache file. A key
     * still pending here is removed and counted down the same way as a direct download result.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zenratra.off.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zenratra.off.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;
                String toPath = intent.getStringExtra("com.zenratra.off.extra.PATH");

                boolean autoplay = intent.getBooleanExtra("com.zenratra.off.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent pi = intent.getParcelableExtra("com.zenratra.off.extra.AUTOPLAY_INTENT");
                    if (pi != null) {
                        try {
                            pi.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }

                // A key that the downloader receiver's DOWNLOADED branch has already removed is no
                // longer pending, so the count is not lowered twice for one download.
                if (AudioCacheService.this.isPending(fromUri)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                    AudioCacheService.this.activeDownloads -= 1;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }

                } else {
                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                }

            } else if ("com.zenratra.off.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zenratra.off.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads -= 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }

            } else if ("com.zenratra.off.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.zenratra.off.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (AudioCacheService.this.isPending(fromUri)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads -= 1;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receivers and every broadcast depend on broadcastManager, so it is created first.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // startDownload and delete call NetworkChecker.isOnline, so it gets the application
        // context here; that context outlives the service.
        NetworkChecker.setContext(this.getApplicationContext());
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        IntentFilter filter;
        // Notification channels exist only from API 26; on older releases NotificationCompat
        // ignores the builder's channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            String channelName = this.getString(R.string.audio_manager_notification_channel);
            // Low importance keeps progress updates silent.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            // Secret visibility keeps the download notification off the lock screen, and badges,
            // lights and vibration are turned off as well.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // A map from the field initializer is kept. Only a missing map or the shared EMPTY
        // placeholder is replaced, so EMPTY is not given this service's status listener.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.deleteListener);
        }
        // The field initializer attaches only deleteListener, so the status listener is added
        // here.
        this.cacheMap.statusListener = this.statusListener;

        // Each receiver is registered only if its field is empty; onDestroy unregisters them and
        // sets the fields back to null.
        if (this.downloaderReceiver == null) {
            filter = new IntentFilter("com.zenratra.off.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zenratra.off.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zenratra.off.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zenratra.off.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zenratra.off.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }

        if (this.saverReceiver == null) {
            filter = new IntentFilter("com.zenratra.off.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zenratra.off.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zenratra.off.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.broadcastManager.registerReceiver(this.saverReceiver, filter);
            // savingFilename is reset when its receiver is registered, so no save result from
            // before registration can match an old name.
            this.savingFilename = "";
        }

        if (this.loaderReceiver == null) {
            filter = new IntentFilter("com.zenratra.off.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zenratra.off.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zenratra.off.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zenratra.off.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
            // loadingFilename is reset together with its receiver for the same reason as
            // savingFilename.
            this.loadingFilename = "";
        }

        if (this.updaterReceiver == null) {
            filter = new IntentFilter("com.zenratra.off.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zenratra.off.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zenratra.off.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save, so this instance never receives
        // that save's result and does not stamp lastSaveTime for it.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // The final saveIfChanged runs while cacheMap is still set, so unsaved changes to the
        // current file are written.
        this.saveIfChanged();
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        // Maps that earlier switches left in the registry are detached the same way.
        if (AudioCacheService.caches != null) {
            // Registered maps outlive the service in the static registry, so their listeners are
            // cleared here.
            for (AudioCacheMap map : AudioCacheService.caches.values()) {
                map.statusListener = null;
                map.deleteListener = null;
            }
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. START_NOT_STICKY means the system does not recreate the
        // service with a null intent after it has been killed.
        String action = intent.getAction();

        if (action.equals("com.zenratra.off.AudioCache.action.START")) {
        } else if (action.equals("com.zenratra.off.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.zenratra.off.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename. If both are empty,
            // saveCache and loadCache return without doing anything.
            if (filename == null || filename.length() == 0) {
                if (this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless hasChanges is true.
            boolean onlyIfChanged = intent.getBooleanExtra("com.zenratra.off.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || this.hasChanges()) {
                this.saveCache(filename);
            }
        } else if (action.equals("com.zenratra.off.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.zenratra.off.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
            }
            this.loadCache(filename);
        } else if (action.equals("com.zenratra.off.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.zenratra.off.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.zenratra.off.extra.FROM_URI");
            // OVERWRITE makes startDownload skip its check for a copy already in the cache.
            boolean overwrite = intent.getBooleanExtra("com.zenratra.off.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zenratra.off.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenratra.off.extra.AUTOPLAY_INTENT");
            this.startDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.zenratra.off.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.zenratra.off.extra.FROM_URI");
            this.delete(uri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * This setter and the two below it forward to the current map and do nothing once onDestroy
     * has cleared it.
     */
    public final void setItemSaved(String key, boolean saved) {
        if (this.cacheMap != null) {
            this.cacheMap.setItemSaved(key, saved);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setItemStatus(key, status);
        }
    }

    public final void setProgress(String key, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, progress);
        }
    }

    public final void setStatusListener(AudioCacheApi.StatusListener listener) {
        this.listener = listener;
    }

    // ── Helpers ──

    /**
     * Starts AudioCacheLoader for the given cache file unless that file is already being loaded.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0) return;
        if (filename.equals(this.loadingFilename)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.zenratra.off.extra.FILENAME", filename);
        // loadingFilename is set before the service starts, so the loader's result broadcasts
        // match it.
        this.loadingFilename = filename;
        startService(intent);
        // A queued request for this name is now satisfied by the load just started.
        if (filename.equals(this.queuedFilename)) this.queuedFilename = "";
    }

    /**
     * Makes filename the current cache file. If a map is registered for it, that map takes this
     * service's listeners and, with preferSnapshot, absorbs the present map's entries before
     * replacing it. Otherwise a new empty map is registered and a load is requested to fill it.
     * currentFilename changes last, after cacheMap is already in place.
     */
    final void setCurrent(String filename, boolean preferSnapshot) {
        AudioCacheMap existing = AudioCacheService.getCacheMap(filename);
        if (existing == null) {
            AudioCacheMap newMap = new AudioCacheMap(this.deleteListener);
            newMap.statusListener = this.statusListener;
            AudioCacheService.registerMap(filename, newMap);
            this.cacheMap = newMap;
            this.loadCache(filename);
        } else {
            existing.deleteListener = this.deleteListener;
            existing.statusListener = this.statusListener;
            if (preferSnapshot && this.cacheMap != null) {
                if (existing != this.cacheMap) {
                    existing.mergeFrom(this.cacheMap);
                }
            }
            this.cacheMap = existing;
        }

        this.currentFilename = filename;
    }

    final void saveCache(String filename) {
        // Once a current file is set, another file is saved from its own registered map.
        boolean other = this.currentFilename.length() > 0 && !this.currentFilename.equals(filename);
        // Example: with current a, saveCache(b) saves b's registered map, and does nothing if none
        // is registered. saveCache(a), or any name while no current file is set, saves cacheMap.
        this.startSaver(filename, other ? AudioCacheService.getCacheMap(filename) : this.cacheMap);
    }

    public final boolean isTracked(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.isTracked(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(key);
        }
        return false;
    }

    public final String getFilePath(String key) {
        if (this.cacheMap == null) return "";
        return this.cacheMap.getFilePath(key);
    }

    public final CacheItem getItem(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(key);
        }
        // Without a map, an empty CacheItem is returned instead of null.
        return CacheItem.empty();
    }

    public final boolean download(String key) {
        // A plain download: no overwrite, no autoplay and no autoplay intent.
        return this.startDownload(key, false, false, null);
    }

    /**
     * Returns true if the key is already pending, if it is cached with its file on disk, or if a
     * download was started. It returns false for a null map, an empty key or a device that is
     * offline. A cached hit sets READY and sends ALREADY_IN_CACHE; a new download counts one
     * active download, enters the foreground, marks the item QUEUED and starts FileDownloader.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(key)) {
            return true;
        }
        if (this.cacheMap == null || key == null || key.length() <= 0) return false;

        // A cached entry whose file has disappeared falls through to a new download instead of
        // being reported as present.
        if (!overwrite && this.cacheMap.isCached(key)) {
            String path = this.cacheMap.getFilePath(key);
            File f = new File(path);
            if (f.exists()) {
                this.cacheMap.setItemStatus(key, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction("com.zenratra.off.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.zenratra.off.extra.FROM_URI", key);
                intent.putExtra("com.zenratra.off.extra.TO_PATH", path);
                this.broadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        if (NetworkChecker.isOnline()) {
            final Notification notification = getNotificationBuilder().setContentText("").build();
            // Every download that is started counts one active download and puts the service in
            // the foreground. Only the downloader and updater receivers decrement the count.
            this.activeDownloads++;
            // The service goes into the foreground before FileDownloader is started.
            startForeground(R.id.audio_download_notification, notification);
            this.cacheMap.setItemStatus(key, CacheItem.Status.QUEUED);
            File dir = new File(this.cacheMap.getDirectory());
            // The cache directory is created if it is missing. The allocated path is stored on the
            // item before the intent reads it back.
            dir.mkdirs();
            String path = this.cacheMap.allocatePath(key);
            this.cacheMap.setFilePath(key, path);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.zenratra.off.extra.FROM_URI", key);
            intent.putExtra("com.zenratra.off.extra.TO_PATH", this.cacheMap.getFilePath(key));
            intent.putExtra("com.zenratra.off.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.zenratra.off.extra.AUTOPLAY", autoplay);
            // The downloader receiver reads AUDIO_CACHE_FILENAME from result broadcasts to decide
            // isCurrent and whether AudioCacheUpdater must store the result.
            intent.putExtra("com.zenratra.off.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
            intent.putExtra("com.zenratra.off.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.zenratra.off.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("com.zenratra.off.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.zenratra.off.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(intent);
            // The key becomes pending only after the start, and a repeated call for it then
            // returns true early without counting again.
            trackPending(key);
            return true;
        }
        return false;
    }

    final boolean isPending(String key) {
        return (this.pendingDownloads != null) && (key != null) && this.pendingDownloads.contains(key);
    }

    private boolean hasChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    private void trackPending(String key) {
        // The set is created on first use. Adding a key that is already present has no effect, so
        // each key is held once.
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    /**
     * Returns false for a null map, an empty key, an offline device or an uncached key, and true
     * otherwise, even while the file deletion is still running in the background. With no stored
     * path nothing changes. If the file is already gone, the item becomes unsaved and READY at
     * once, with no DELETED broadcast.
     */
    public final boolean delete(String key) {
        if (this.cacheMap == null || key == null || key.length() <= 0) return false;
        if (!NetworkChecker.isOnline()) return false;
        if (!this.cacheMap.isCached(key)) return false;

        String path = this.cacheMap.getFilePath(key);
        if (path == null || path.length() <= 0) return true;
        final File f = new File(path);
        if (!f.exists()) {
            this.cacheMap.setItemSaved(key, false);
            this.cacheMap.setItemStatus(key, CacheItem.Status.READY);
        } else {
            // The callback may come after onDestroy has cleared cacheMap, so it keeps this map.
            final AudioCacheMap map = this.cacheMap;
            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public final void onDeleted(boolean success) {
                    if (success) {
                        map.setItemSaved(key, false);
                        map.setItemStatus(key, CacheItem.Status.READY);
                        AudioCacheService.this.broadcastDeleted(key, path);
                    } else {
                        String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                        AudioCacheService.this.broadcastErrorMessage(key, message);
                    }
                }
            });
            deleter.execute(path);
        }
        return true;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // Uses the audio_cache channel created in onCreate. Ongoing and alert-once settings
            // keep repeated progress updates silent and stop the notification being swiped away.
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    // ── Broadcasts ──

    final void broadcastLoaded(String filename) {
        // Sends LOADED with the cache filename. Every broadcast here carries the DEFAULT category,
        // which the receivers in this service also put in their filters.
        Intent intent = new Intent();
        intent.setAction("com.zenratra.off.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zenratra.off.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The key goes into FROM_URI and the file path into TO_PATH.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.zenratra.off.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zenratra.off.extra.FROM_URI", key);
        intent.putExtra("com.zenratra.off.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for direct downloads and for downloads stored through AudioCacheUpdater.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.zenratra.off.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zenratra.off.extra.FROM_URI", key);
        intent.putExtra("com.zenratra.off.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves; receivers tell them apart only by the
     * filename.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zenratra.off.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zenratra.off.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.zenratra.off.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // FILE is sent empty when no key or message is known.
        intent.putExtra("com.zenratra.off.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this puts the item key in FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.zenratra.off.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zenratra.off.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.zenratra.off.extra.FILE", key);
        this.broadcastManager.sendBroadcast(intent);
    }
}
