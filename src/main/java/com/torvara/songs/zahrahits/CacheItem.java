/*
 * A plain mutable record of one cached track's state, read and written through its public fields;
 * empty() gives an item with a blank filename, status NONE, zero progress and no pin.
 */
package com.torvara.songs.zahrahits;

/**
 * One entry of an AudioCacheMap: a track's download state.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /** The entry's key: the uri of the track. */
    public String filename;
    /** The downloaded file, "" before a download. */
    public String path = "";
    public CacheStatus status = CacheStatus.NONE;
    public int progress;
    /** A pinned item is never evicted. */
    public boolean pinned;

    public CacheItem(String filename) {
        this.filename = filename;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
