/*
 * Holds per-URI cache items in insertion order under a size limit, and saves or loads them as
 * JSON. Setters create an item on first use through itemFor. Every insertion goes through put,
 * which evicts the eldest entries and deletes their files on a background task. Status setters
 * notify statusListener after releasing the lock, and finished deletes report to deleteCallback.
 */
package com.mivorio.dev775341.app874019;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.AudioCacheManager;
import unnamed.FileDeleteTask;

/**
 * The cache's items by URI, at most size of them: past that the eldest item is dropped and its
 * file deleted. Worker services read a map off the main thread, so every access is synchronized.
 * A cache file holds the items as a JSON array, eldest first.
 */
public class AudioCacheMap {
    /**
     * Told on the main thread whether an evicted item's file could be deleted.
     */
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * With size 0, every put is evicted at once, so this map never keeps an item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Hears only setStatus and setProgressAndStatus; the other setters change an item silently.
     */
    AudioCacheManager.StatusListener statusListener;
    DeleteListener deleteCallback;

    private final int size;
    /**
     * Insertion order, not access order: replacing an existing key keeps its place, so the eldest
     * is the key added first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int size, DeleteListener deleteCallback) {
        this.size = size;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean isCached(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        // Returns a copy, or a default item for an unknown key, so callers never hold or change
        // the stored item and never get null.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.Status status) {
        // The listener is called after the lock is released, so it never runs while this map is
        // held.
        synchronized (this) {
            itemFor(key).status = status;
        }
        statusChanged(key, status);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        itemFor(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            final CacheItem item = itemFor(key);
            item.progress = progress;
            item.status = status;
        }
        statusChanged(key, status);
    }

    public String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setFileName(String key, String fileName) {
        itemFor(key).fileName = fileName;
    }

    /**
     * The URI's last path segment, numbered before its extension where an item or a file in the
     * cache directory already has that name.
     */
    public synchronized String generateFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // The segment comes back decoded, so an encoded slash can appear in it; replacing it keeps
        // the result a single file name.
        name = name.replace('/', '_');
        final int dot = name.lastIndexOf('.');
        // Because the test is dot > 0, a leading dot counts as part of the name, so .mp3 alone has
        // no extension.
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // With song.mp3 held by an item and song-1.mp3 on disk, this tries song-1.mp3 and then
        // returns song-2.mp3.
        for (int i = 1; isTaken(candidate); i++) {
            candidate = base + "-" + i + extension;
        }
        return candidate;
    }

    /**
     * Runs with the map's lock held by generateFileName, and checks both the folder and every
     * item's file name.
     */
    private boolean isTaken(String name) {
        if (new File(getCacheDirectory(), name).exists()) {
            return true;
        }
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    public String getFilePath(String key) {
        final String name = getFileName(key);
        // Returns an empty path when the item has no file name, which includes unknown keys.
        return name.length() > 0 ? new File(getCacheDirectory(), name).getPath() : "";
    }

    /**
     * One folder on external storage, the same for every map.
     */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * Takes all of other's items; where both hold a key, other's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies other's items under other's lock, then adds them under this lock, so the two
        // locks are never held together.
        final Map<String, CacheItem> incoming = new LinkedHashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                incoming.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
                // Existing keys are replaced in place; new keys go to the end and may evict this
                // map's eldest items.
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes every item to file, holding the map so that concurrent writers of one map take turns.
     */
    public synchronized void writeTo(File file) throws IOException {
        final JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("fileName", item.fileName)
                        .put("downloaded", item.downloaded)
                        .put("progress", item.progress)
                        .put("status", item.status.name()));
            }
        } catch (JSONException e) {
            // Wrapped so callers only have to handle one exception type.
            throw new IOException(e);
        }
        // FileOutputStream truncates the file, so the new array replaces whatever was there.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Adds the file's items; an item this map already holds is newer and stays.
     */
    public void readFrom(File file) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The file is read before the lock is taken, so the map stays usable during disk I/O.
        try (InputStream in = new FileInputStream(file)) {
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        try {
            final JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject object = array.getJSONObject(i);
                    final String key = object.getString("key");
                    // Entries come eldest first, so adding them in order keeps the file's age
                    // order. A malformed entry throws, but the entries added before it stay.
                    if (!items.containsKey(key)) {
                        final CacheItem item = new CacheItem();
                        item.fileName = object.getString("fileName");
                        item.downloaded = object.getBoolean("downloaded");
                        item.progress = object.getInt("progress");
                        // An unknown status name throws IllegalArgumentException, which is turned
                        // into IOException below.
                        item.status = CacheItem.Status.valueOf(object.getString("status"));
                        put(key, item);
                    }
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Callers hold the lock. A missing key is created with default values and may evict the eldest
     * item.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    /**
     * Past the size the eldest item is dropped, and its file, if it has one, deleted.
     */
    private void put(String key, CacheItem item) {
        items.put(key, item);
        // Example: with size 2 holding a and b, putting c leaves b and c and deletes a's file.
        while (items.size() > size) {
            final Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
            final Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            final String evictedKey = entry.getKey();
            final String fileName = entry.getValue().fileName;
            // An item without a file name is dropped without any delete.
            if (fileName.length() > 0) {
                final String path = new File(getCacheDirectory(), fileName).getPath();
                new FileDeleteTask(new FileDeleteTask.Callback() {
                    @Override
                    public void onFinished(boolean success) {
                        // Read when the delete finishes, on the main thread, so whichever listener
                        // is set at that moment is told.
                        final DeleteListener listener = deleteCallback;
                        if (listener != null) {
                            listener.onDeleteResult(evictedKey, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    private void statusChanged(String key, CacheItem.Status status) {
        final AudioCacheManager.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }
}
