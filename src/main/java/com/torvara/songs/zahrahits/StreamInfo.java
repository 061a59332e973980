/*
 * A mutable holder that ShoutcastFetcher.parse fills field by field. empty() always returns the
 * same instance, with zero counts and an empty title, so writing to it would change it for every
 * caller.
 */
package com.torvara.songs.zahrahits;

/**
 * A Shoutcast station's status, as its /7.html page gives it.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    /** The one instance that stands for no status. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
