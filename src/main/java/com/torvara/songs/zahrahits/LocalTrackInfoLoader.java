package com.torvara.songs.zahrahits;

import android.content.res.AssetFileDescriptor;

/**
 * (Skeleton: to be written.)
 */
public class LocalTrackInfoLoader extends TrackInfoLoader<AssetFileDescriptor> {
    public LocalTrackInfoLoader(TrackInfoLoader.Callback callback, AudioItem item) {
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... fds) {
        return null;
    }
}
