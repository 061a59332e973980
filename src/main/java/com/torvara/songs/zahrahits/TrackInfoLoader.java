package com.torvara.songs.zahrahits;

import android.os.AsyncTask;

/**
 * Reads a track's info on a worker thread. (Skeleton: to be written.)
 */
public abstract class TrackInfoLoader<Params> extends AsyncTask<Params, Void, AudioItem> {

    public interface Callback {
        void trackInfoReady(AudioItem item, TrackInfoLoader loader);

        void trackInfoError(AudioItem item, TrackInfoLoader loader);
    }
}
