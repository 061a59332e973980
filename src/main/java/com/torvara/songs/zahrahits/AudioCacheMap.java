package com.torvara.songs.zahrahits;

/**
 * The audio cache's items by uri. (Skeleton: to be written.)
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDelete(String uri, String path, boolean success);
    }

    public static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    public DeleteCallback deleteCallback;
    public AudioCacheApi.StatusListener statusListener;

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public boolean contains(String uri) { return false; }
    public boolean isCached(String uri) { return false; }
    public CacheItem getItem(String uri) { return CacheItem.empty(); }
    public CacheItem.CacheStatus getStatus(String uri) { return CacheItem.CacheStatus.NONE; }
    public void setStatus(String uri, CacheItem.CacheStatus status) { }
    public void setPinned(String uri, boolean pinned) { }
    public void setProgress(String uri, int percent) { }
    public void setProgress(String uri, int percent, CacheItem.CacheStatus status) { }
    public String getPath(String uri) { return ""; }
    public void setPath(String uri, String path) { }
    public String getFilename(String uri) { return ""; }
    public String getDirectory() { return ""; }
    public String generatePath(String uri) { return ""; }
    public void mergeFrom(AudioCacheMap other) { }
}
