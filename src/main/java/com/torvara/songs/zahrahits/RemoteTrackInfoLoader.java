/*
 * Reads a remote track's tags on the worker thread. Only the first URL passed to execute is
 * opened, with empty request headers. The base class then turns the tagged copy, or null, into a
 * callback.
 */
package com.torvara.songs.zahrahits;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track through its URL.
 */
public class RemoteTrackInfoLoader extends TrackInfoLoader<String> {
    public RemoteTrackInfoLoader(TrackInfoLoader.Callback callback, AudioItem item) {
        super(callback, item);
    }

    @Override
    protected AudioItem doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }
}
