package com.torvara.songs.zahrahits;

/**
 * One entry of an AudioCacheMap. (Skeleton: to be written.)
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /** The entry's key: the uri of the track. */
    public String filename;
    public String path;
    public CacheStatus status = CacheStatus.NONE;
    public int progress;
    public boolean pinned;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
