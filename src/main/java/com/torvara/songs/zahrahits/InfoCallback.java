/*
 * A one-method callback through which a metadata read hands back its result.
 */
package com.torvara.songs.zahrahits;

/**
 * Receives the metadata read for a track, or null when none could be read.
 */
public interface InfoCallback {
    void onTrackInfo(TrackMetadata metadata);
}
