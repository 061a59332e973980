/*
 * Reads tags from a bundled track on the TrackInfoLoader task's background thread, using the slice
 * of a file that the asset descriptor points to.
 */
package com.torvara.songs.zahrahits;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track from its asset file descriptor, which it closes.
 */
public class LocalTrackInfoLoader extends TrackInfoLoader<AssetFileDescriptor> {
    public LocalTrackInfoLoader(TrackInfoLoader.Callback callback, AudioItem item) {
        super(callback, item);
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length matter because an asset descriptor can point into a larger
            // file rather than start at its beginning.
            retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Release and close run on success and failure alike.
            release(retriever);
            try {
                fds[0].close();
            } catch (IOException ignored) {
            }
        }
    }
}
