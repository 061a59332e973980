package com.torvara.songs.zahrahits;

/**
 * (Skeleton: to be written.)
 */
public class ShoutcastFetcher extends TrackInfoLoader<String> {

    public interface Callback {
        void shoutcastInfo(AudioItem item, ShoutcastFetcher fetcher);

        void shoutcastError(AudioItem item, ShoutcastFetcher fetcher);
    }

    public interface ResolveListener {
        void onResolved(StreamInfo info);

        void onFailed(String html, int statusCode);
    }

    public ShoutcastFetcher(Callback callback, AudioItem item) {
    }

    public StreamInfo getStreamInfo() {
        return StreamInfo.empty();
    }

    @Override
    protected AudioItem doInBackground(String... urls) {
        return null;
    }
}
