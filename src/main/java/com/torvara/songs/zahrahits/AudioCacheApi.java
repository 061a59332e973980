/*
 * Operations a client bound to the audio cache can call; every item is named by its uri.
 */
package com.torvara.songs.zahrahits;

/**
 * What a bound client may ask of the audio cache.
 */
public interface AudioCacheApi {

    /**
     * Receives the uri and the new status; AudioCacheMap calls it only when an item's status
     * really changes.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }

    boolean requestDownload(String uri);

    boolean deleteCachedItem(String uri);

    String getCacheDirectory();

    CacheItem getItem(String uri);

    void setItemStatus(String uri, CacheItem.CacheStatus status);

    void setItemProgress(String uri, int percent);

    void setItemProgressWithStatus(String uri, int percent, CacheItem.CacheStatus status);

    void setItemPinned(String uri, boolean pinned);

    boolean containsItem(String uri);

    boolean isItemCached(String uri);

    String getItemPath(String uri);

    String getItemFilename(String uri);
}
