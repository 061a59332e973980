package com.torvara.songs.zahrahits;

/**
 * A listener to the cache's item status changes.
 */
public interface CacheStatusListener extends AudioCacheApi.StatusListener {
}
