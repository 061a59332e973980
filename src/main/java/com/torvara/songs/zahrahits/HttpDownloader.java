/*
 * Streams an HTTP GET response into a file with progress callbacks. The response is checked first,
 * status then content type, and the listener learns the expected length. Bytes are then copied in
 * 8192-byte reads, with a report whenever at least getBufferSize() new bytes have arrived and once
 * more at the end. Streams are closed and the connection disconnected on every path.
 */
package com.torvara.songs.zahrahits;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file.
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

    /**
     * GETs the url into the file. A status other than 2xx or a content type among
     * unacceptableMimeTypes is an IOException. Progress is reported every getBufferSize() bytes
     * and at the end; when the listener asks to stop, the file is removed.
     */
    static void download(String url, File file, String acceptHeader,
            Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // No request goes out until getResponseCode(), so the Accept header must be set before
            // that call.
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            // Integer division keeps only the status class: 204 gives 2 and passes, 304 gives 3
            // and throws.
            if (status / 100 != 2) {
                throw new IOException(url + ": HTTP " + status + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Parameters after ";" are ignored, so "text/html; charset=utf-8" is matched as
            // text/html.
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim())) {
                throw new IOException(url + ": unacceptable content type " + type);
            }
            // getContentLength() gives -1 when the server sends no length, and the listener
            // receives that value unchanged.
            listener.setTotalBytes(connection.getContentLength());
            int bufferSize = listener.getBufferSize();
            // The read buffer size is fixed; getBufferSize() only sets how often progress is
            // reported.
            byte[] buffer = new byte[8192];
            long bytes = 0;
            long reported = 0;
            boolean stop = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                for (int n; !stop && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // Example: with getBufferSize() 20000 and full 8192-byte reads, the first
                    // report comes at 24576 bytes and the next once bytes reach 44576 or more.
                    if (bytes - reported >= bufferSize) {
                        reported = bytes;
                        stop = listener.onProgress(bytes);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // The || skips the final report when the loop already stopped; otherwise the final
            // report is always made, even if it repeats the last count.
            if (stop || listener.onProgress(bytes)) {
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
