package com.torvara.songs.zahrahits;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * Downloads a URL into a file. (Skeleton: to be written.)
 */
final class HttpDownloader {

    interface DownloadListener {
        /** How many bytes to read between progress reports. */
        int getBufferSize();

        /** Reports the bytes written so far; returns true to stop the download. */
        boolean onProgress(long bytesSoFar);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    static void download(String url, File file, String acceptHeader,
            Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        throw new IOException("TODO");
    }
}
