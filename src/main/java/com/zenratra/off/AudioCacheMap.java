/*
 * Keeps the per-key state of one cache file and turns it to and from JSON. Setters create an empty
 * item for an unknown key through itemFor, while getters never add one and fall back to an empty
 * item or an empty path. Listener calls and file deletions run after the lock is released, so a
 * listener can call back into the map. A path from allocatePath is checked against the files on
 * disk and the other items' paths, but it is not held for the key until setFilePath records it.
 */
package com.zenratra.off;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, by key (the audio URI). The services of the cache read and change
 * a map from their own threads, so every access to the items is synchronized. A file that the map
 * drops, because its item got another path, is deleted and reported to deleteListener.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String key, String path, boolean deleted);
    }

    /**
     * Has no delete listener, so files that this map drops are deleted without a report.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Not final, and read when a deletion finishes rather than when it starts, so a listener set
     * afterwards still hears about deletions already under way.
     */
    DeleteListener deleteListener;
    /**
     * Set from outside the class; setItemStatus is the only method here that calls it.
     */
    AudioCacheApi.StatusListener statusListener;
    /**
     * LinkedHashMap keeps keys in the order they were first added, so writeTo writes them and
     * mergeFrom copies them in that order; replacing a value keeps its key's place.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean isTracked(String key) {
        return this.items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = this.items.get(key);
        return item != null && item.saved;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item.path : "";
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        // An unknown key gets a fresh empty item that is not stored, so changing it changes
        // nothing in the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The caller must hold the lock. It stores an empty item for an unknown key, which is why any
     * setter makes isTracked true for that key.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            this.items.put(key, item);
        }
        return item;
    }

    public void setItemStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            itemFor(key).status = status;
        }
        // Called after the lock is released, on the caller's thread, with the status that was just
        // set.
        AudioCacheApi.StatusListener listener = this.statusListener;
        if (listener != null) listener.onStatusChanged(key, status);
    }

    public synchronized void setItemSaved(String key, boolean saved) {
        itemFor(key).saved = saved;
    }

    public synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    public void setFilePath(String key, String path) {
        String oldPath;
        synchronized (this) {
            CacheItem item = itemFor(key);
            oldPath = item.path;
            item.path = path;
        }
        // Runs outside the lock; the old file is deleted only if its path was non-empty, differs
        // from the new one and still exists.
        dropFile(key, oldPath, path);
    }

    /**
     * The folder that downloads go to, in the public Music directory.
     */
    public String getDirectory() {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, "AudioCache").getAbsolutePath();
    }

    /**
     * A path in getDirectory() named after the key's last path segment. A number is added before
     * the extension while a file or another item already has that path.
     */
    public synchronized String allocatePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() <= 0) name = "audio";
        // dot > 0 keeps a leading dot in the base, so a name like .mp3 has no extension and its
        // numbered form is .mp3-1.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String path = new File(getDirectory(), name).getAbsolutePath();
        // The item's own current path counts as free unless a file exists there; the loop stops at
        // the first name that is neither on disk nor another item's path.
        for (int n = 1; new File(path).exists() || isPathOfAnotherItem(key, path); n++) {
            path = new File(getDirectory(), base + "-" + n + extension).getAbsolutePath();
        }
        return path;
    }

    /**
     * The caller must hold the lock; this is a linear scan over all items.
     */
    private boolean isPathOfAnotherItem(String key, String path) {
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            if (!entry.getKey().equals(key) && path.equals(entry.getValue().path)) return true;
        }
        return false;
    }

    /**
     * Copies other's items into this map. For a key in both, other's item wins, and this map's
     * file for it is deleted when it differs from other's.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are made under other's lock and put in under this map's lock, so the two monitors
        // are never held at once, and two maps merging into each other cannot wait on each other.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = entry.getValue();
                copies.put(entry.getKey(), copyOf(item.path, item.saved, item.status, item.progress));
            }
        }
        for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
            CacheItem replaced;
            synchronized (this) {
                replaced = this.items.put(entry.getKey(), entry.getValue());
            }
            // For example, if this map has b at /x and other has b with an empty path, /x is
            // deleted when it exists.
            if (replaced != null) dropFile(entry.getKey(), replaced.path, entry.getValue().path);
        }
    }

    /**
     * Builds fresh objects, so two maps never share a CacheItem.
     */
    private static CacheItem copyOf(String path, boolean saved, CacheItem.Status status, int progress) {
        CacheItem item = CacheItem.empty();
        item.path = path;
        item.saved = saved;
        item.status = status;
        item.progress = progress;
        return item;
    }

    private void dropFile(final String key, final String oldPath, String newPath) {
        // An empty, missing or unchanged old path starts no delete task, and the listener hears
        // nothing about it.
        if (oldPath == null || oldPath.length() <= 0 || oldPath.equals(newPath) || !new File(oldPath).exists()) return;
        // The delete runs as an AsyncTask and its callback runs on the main thread, so the file
        // can still exist after this method returns.
        new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public void onDeleted(boolean success) {
                DeleteListener listener = AudioCacheMap.this.deleteListener;
                if (listener != null) listener.onDelete(key, oldPath, success);
            }
        }).execute(oldPath);
    }

    // ── The cache file: a JSON object with an entry per key ──

    /**
     * Writes the map to file as {"key": {"path": ..., "saved": ..., "status": ..., "progress": ...}}.
     */
    public void writeTo(File file) throws IOException, JSONException {
        // The JSON is built under the lock and written after the lock is released, so a slow write
        // does not block the setters.
        JSONObject json = new JSONObject();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject value = new JSONObject();
                value.put("path", item.path);
                value.put("saved", item.saved);
                // Stored by enum name, which readFrom turns back into a Status with valueOf.
                value.put("status", item.status.name());
                value.put("progress", item.progress);
                json.put(entry.getKey(), value);
            }
        }
        // FileOutputStream truncates the file first, so the new JSON replaces the old content in
        // place.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a map that writeTo wrote. The new map has no listeners.
     */
    public static AudioCacheMap readFrom(File file) throws IOException, JSONException {
        // The length is taken before the file is opened; readFully throws EOFException if the file
        // gets shorter in the meantime.
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        AudioCacheMap map = new AudioCacheMap(null);
        // Every field is required: a missing field or an unknown status name throws, and no
        // partial map is returned.
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject value = json.getJSONObject(key);
            // items is filled without the lock because no other code can reach the new map yet.
            map.items.put(key, copyOf(value.getString("path"), value.getBoolean("saved"),
                    CacheItem.Status.valueOf(value.getString("status")), value.getInt("progress")));
        }
        return map;
    }
}
