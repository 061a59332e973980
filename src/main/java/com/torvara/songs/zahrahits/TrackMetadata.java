/*
 * A plain mutable holder; any of its three fields may be null.
 */
package com.torvara.songs.zahrahits;

/**
 * The tags of a track beside its title.
 */
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}
