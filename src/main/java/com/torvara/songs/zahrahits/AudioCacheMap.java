/*
 * Keeps one CacheItem per uri in an access-ordered LinkedHashMap, so every get, including those
 * inside isCached and getItem, moves an item to the most recently used end. Every setter goes
 * through put, which creates a missing item and then evicts. Evicted files are reported through
 * deleteCallback, and real status changes go to statusListener. toJson and readJson round-trip the
 * items in order, so a reloaded map keeps its eviction order.
 */
package com.torvara.songs.zahrahits;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by uri, least recently used first. Past the capacity the least recently
 * used unpinned items are evicted and their files deleted. The saver, loader and updater use it
 * from their worker threads, so every method is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDelete(String uri, String path, boolean success);
    }

    /**
     * Capacity 0: each add evicts every other unpinned item, so at most one unpinned item survives
     * at a time.
     */
    public static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    /**
     * Static, so one folder serves every map; generatePath builds all its candidate paths inside
     * it.
     */
    private static String directory = "";

    public DeleteCallback deleteCallback;
    public AudioCacheApi.StatusListener statusListener;

    private final int capacity;
    /**
     * The third argument true orders iteration by access; get and put count as access, containsKey
     * does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Fixes the folder for downloaded audio: the app's external Music files folder.
     */
    static void setDirectory(Context context) {
        // Must run before generatePath, which places every new file in this folder.
        directory = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getPath();
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * Downloaded (pinned, or DOWNLOADED) with a path.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && (item.pinned || item.status == CacheItem.CacheStatus.DOWNLOADED)
                && item.path.length() > 0;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri yields CacheItem.empty() rather than null and is not added, so the
        // getters never create items.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    public synchronized void setStatus(String uri, CacheItem.CacheStatus status) {
        CacheItem item = put(uri);
        // The comparison means listeners hear only real changes; setting DOWNLOADED twice notifies
        // once.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    public synchronized void setPinned(String uri, boolean pinned) {
        put(uri).pinned = pinned;
    }

    public synchronized void setProgress(String uri, int percent) {
        put(uri).progress = percent;
    }

    /**
     * Progress is stored first, so a listener notified of the new status already sees the new
     * percent.
     */
    public synchronized void setProgress(String uri, int percent, CacheItem.CacheStatus status) {
        setProgress(uri, percent);
        setStatus(uri, status);
    }

    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    public synchronized void setPath(String uri, String path) {
        put(uri).path = path;
    }

    public synchronized String getFilename(String uri) {
        return getItem(uri).filename;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A file name in the folder, from the uri's last segment, that neither a file nor an item
     * uses yet: "hit.mp3", then "hit-1.mp3", ...
     */
    public synchronized String generatePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the base: ".mp3" gives base ".mp3" and no extension, so
        // the next candidate is ".mp3-1".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String path = new File(directory, name).getPath();
        // Checks both the disk and the paths items already claim. Example: with hit.mp3 on disk
        // and hit-1.mp3 held by an item, the result is hit-2.mp3.
        for (int i = 1; new File(path).exists() || usesPath(path); i++) {
            path = new File(directory, base + "-" + i + extension).getPath();
        }
        return path;
    }

    /**
     * Takes the other map's items, except that a cached item here is not replaced by an uncached
     * one.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        for (CacheItem item : other.snapshot()) {
            // Items are keyed by their filename field, as in readJson. Example: if this map has X
            // cached and the other has X still downloading, X stays. If the other has X cached
            // too, its item replaces this one.
            if (!isCached(item.filename) || other.isCached(item.filename)) {
                // The other map's item object itself is stored, and putting an existing key moves
                // it to the most recently used end.
                items.put(item.filename, item);
            }
        }
        // A merge can exceed capacity; evicting with no kept key trims the least recently used
        // unpinned items.
        evict(null);
    }

    /**
     * The items, least recently used first, as JSON.
     */
    public synchronized String toJson() throws JSONException {
        // Iterating values() is not an access, so writing JSON leaves the order unchanged.
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values()) {
            array.put(new JSONObject().put("filename", item.filename).put("path", item.path)
                    .put("status", item.status.name()).put("progress", item.progress)
                    .put("pinned", item.pinned));
        }
        return array.toString();
    }

    /**
     * Adds the items of toJson's text.
     */
    public synchronized void readJson(String json) throws JSONException {
        // Each entry goes through put, so entries read later become more recently used,
        // reproducing the saved order. An existing key is overwritten field by field, and going
        // past capacity evicts during the read.
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = put(object.getString("filename"));
            item.path = object.getString("path");
            // valueOf throws IllegalArgumentException, not JSONException, for an unknown status
            // name.
            item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
            item.progress = object.getInt("progress");
            item.pinned = object.getBoolean("pinned");
        }
    }

    /**
     * mergeFrom calls other.isCached inside its loop, and that get reorders the other map.
     * Iterating a copy avoids a ConcurrentModificationException from its live values.
     */
    private synchronized ArrayList<CacheItem> snapshot() {
        return new ArrayList<>(items.values());
    }

    /**
     * A linear scan over all items, run once per candidate name in generatePath.
     */
    private boolean usesPath(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The uri's item, made most recently used; a new one is added first.
     */
    private CacheItem put(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
            // Passing the new uri as keep means the item just created is never the one evicted,
            // even with capacity 0.
            evict(uri);
        }
        return item;
    }

    /**
     * Evicts the least recently used unpinned items, other than keep, while over the capacity.
     */
    private void evict(String keep) {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Stops once within capacity or after visiting every item; if the rest are pinned, the map
        // stays over capacity.
        while (items.size() > capacity && it.hasNext()) {
            CacheItem item = it.next().getValue();
            if (!item.pinned && !item.filename.equals(keep)) {
                it.remove();
                // Items with an empty path or a missing file leave the map without any callback.
                File file = new File(item.path);
                if (item.path.length() > 0 && file.exists()) {
                    boolean deleted = file.delete();
                    if (deleteCallback != null) {
                        deleteCallback.onDelete(item.filename, item.path, deleted);
                    }
                }
            }
        }
    }
}
