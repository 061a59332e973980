/*
 * Runs as an AsyncTask. doInBackground fetches /7.html from the host of the first URL, and parse
 * turns its body into the StreamInfo kept in streamInfo. onPostExecute then calls shoutcastInfo or
 * shoutcastError on the main thread. The base class is given a null TrackInfoLoader.Callback, so
 * this onPostExecute override must stay. streamInfo is the shared empty instance until a fetch
 * succeeds, so read it from the callback.
 */
package com.torvara.songs.zahrahits;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its Shoutcast server's /7.html page.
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

    private final Callback callback;
    private StreamInfo streamInfo = StreamInfo.empty();

    public ShoutcastFetcher(Callback callback, AudioItem item) {
        super(null, item);
        this.callback = callback;
    }

    public StreamInfo getStreamInfo() {
        return streamInfo;
    }

    @Override
    protected AudioItem doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            // Shoutcast servers answer a client that is not a browser with the stream instead.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            StringBuilder html = new StringBuilder();
            // The body is always decoded as UTF-8. getInputStream throws an IOException on an HTTP
            // error status, which ends in shoutcastError.
            try (Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                char[] buffer = new char[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    html.append(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            StreamInfo info = parse(html.toString());
            if (info != null) {
                streamInfo = info;
                return item;
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    /**
     * The status in the body of a /7.html page, "current,status,peak,max,unique,bitrate,song title"
     * (the title may hold commas), or null when the page does not hold it.
     */
    static StreamInfo parse(String html) {
        // </body> is searched for only after <body>, and both tags are matched case-sensitively.
        // For example, "<body>12,1,40,100,30,128,Artist - Song, Live</body>" gives six numbers and
        // the title "Artist - Song, Live".
        int start = html.indexOf("<body>");
        int end = html.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // The limit of 7 keeps commas inside the title in the last field, and an empty title still
        // counts as a field.
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamInfo info = new StreamInfo();
        try {
            // parseInt rejects surrounding spaces and line breaks, so a body such as
            // "<body>\n12,..." returns null.
            info.currentListeners = Integer.parseInt(fields[0]);
            info.status = Integer.parseInt(fields[1]);
            info.peakListeners = Integer.parseInt(fields[2]);
            info.maxListeners = Integer.parseInt(fields[3]);
            info.uniqueListeners = Integer.parseInt(fields[4]);
            info.bitrate = Integer.parseInt(fields[5]);
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6];
        return info;
    }

    @Override
    protected void onPostExecute(AudioItem result) {
        if (result != null) {
            callback.shoutcastInfo(result, this);
        } else {
            callback.shoutcastError(item, this);
        }
    }
}
