/*
 * Subclasses implement doInBackground, returning a tagged copy of item or null. onPostExecute then
 * calls trackInfoReady with the copy or trackInfoError with the original. readTags and release are
 * the shared steps for subclasses that use a retriever, and release belongs in a finally block.
 */
package com.torvara.songs.zahrahits;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's info on a worker thread and hands it to the callback on the main thread.
 */
public abstract class TrackInfoLoader<Params> extends AsyncTask<Params, Void, AudioItem> {

    public interface Callback {
        void trackInfoReady(AudioItem item, TrackInfoLoader loader);

        void trackInfoError(AudioItem item, TrackInfoLoader loader);
    }

    private final Callback callback;
    final AudioItem item;

    TrackInfoLoader(Callback callback, AudioItem item) {
        this.callback = callback;
        this.item = item;
    }

    /** The item with the tags the retriever has read from the file (its own title when it has none). */
    AudioItem readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        // A new AudioItem is built instead of changing item, so the error path still reports the
        // original. Only the title falls back; artist, album and year may be null.
        AudioItem tagged = new AudioItem(item.uri, title != null ? title : item.title, item.description, item.trackType);
        tagged.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tagged.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tagged.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return tagged;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release can throw an IOException. Swallowing it lets a finally block call this
            // method without a try of its own.
            retriever.release();
        } catch (IOException ignored) {
        }
    }

    @Override
    protected void onPostExecute(AudioItem result) {
        if (result != null) {
            callback.trackInfoReady(result, this);
        } else {
            callback.trackInfoError(item, this);
        }
    }
}
