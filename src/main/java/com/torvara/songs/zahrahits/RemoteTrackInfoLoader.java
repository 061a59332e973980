package com.torvara.songs.zahrahits;

/**
 * (Skeleton: to be written.)
 */
public class RemoteTrackInfoLoader extends TrackInfoLoader<String> {
    public RemoteTrackInfoLoader(TrackInfoLoader.Callback callback, AudioItem item) {
    }

    @Override
    protected AudioItem doInBackground(String... urls) {
        return null;
    }
}
