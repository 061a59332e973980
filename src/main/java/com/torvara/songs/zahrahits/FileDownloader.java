/*
 * Runs queued file downloads on the IntentService worker thread and reports each stage through
 * local broadcasts. onHandleIntent reads the request extras, and downloadFile resolves the target
 * file and holds a Wi-Fi lock while HttpDownloader fetches it; onHandleIntent then sends a
 * downloaded or cancelled broadcast. Cancel intents are handled in onStartCommand on the main
 * thread, which sets the volatile cancelled flags on the service and on the current
 * ProgressListener so the worker sees them. Each broadcast carries the request's extras plus its
 * own, so receivers can match it to the request.
 */
package com.torvara.songs.zahrahits;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Acted on only in onStartCommand and skipped in onHandleIntent, so a cancel intent never
     * starts a download.
     */
    final private static String ACTION_CANCEL = "com.torvara.songs.zahrahits.FileDownloader.action.CANCEL";
    final public static String BROADCAST_DOWNLOADED = "com.torvara.songs.zahrahits.FileDownloader.broadcast.DOWNLOADED";
    final public static String BROADCAST_DOWNLOADING = "com.torvara.songs.zahrahits.FileDownloader.broadcast.DOWNLOADING";
    final public static String BROADCAST_CANCELLED = "com.torvara.songs.zahrahits.FileDownloader.broadcast.CANCELLED";
    final public static String BROADCAST_ERROR = "com.torvara.songs.zahrahits.FileDownloader.broadcast.ERROR";
    final public static String BROADCAST_PROGRESS = "com.torvara.songs.zahrahits.FileDownloader.broadcast.PROGRESS";
    final public static String EXTRA_FROM_URI = "com.torvara.songs.zahrahits.extra.FROM_URI";
    final public static String EXTRA_TO_PATH = "com.torvara.songs.zahrahits.extra.TO_PATH";
    final public static String EXTRA_ACCEPT_HEADER = "com.torvara.songs.zahrahits.extra.ACCEPT_HEADER";
    final public static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.torvara.songs.zahrahits.extra.UNACCEPTABLE_MIME_TYPES";
    final public static String EXTRA_ERROR_MESSAGE = "com.torvara.songs.zahrahits.extra.ERROR_MESSAGE";
    final public static String EXTRA_PROGRESS_BYTES = "com.torvara.songs.zahrahits.extra.PROGRESS_BYTES";
    final public static String EXTRA_TOTAL_BYTES = "com.torvara.songs.zahrahits.extra.TOTAL_BYTES";
    final public static String EXTRA_TIMESTAMP = "com.torvara.songs.zahrahits.extra.TIMESTAMP";
    final public static String EXTRA_OVERWRITE = "com.torvara.songs.zahrahits.extra.OVERWRITE";

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * URL and timestamp of the download being handled, which onStartCommand uses to decide whether
     * a cancel applies to it.
     */
    private volatile String currentUrl;
    private volatile long requestTimestamp;

    /**
     * Set in onCreate, so every send method needs the service to have been created first.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download; onStartCommand and onDestroy flag it so the running transfer is
     * told to stop.
     */
    volatile ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the file written, the existing file when overwrite is false and it is already there,
     * or null when url or path is null or the download throws an IOException.
     */
    private File downloadFile(String url, String path, String acceptHeader,
            Collection<String> unacceptableMimeTypes, boolean overwrite, Intent request) {
        if (url == null || path == null) {
            return null;
        }
        File downloadFile = new File(path);
        // A directory gets a name guessed from the URL, e.g. a URL ending in /song.mp3 is saved in
        // that directory as song.mp3.
        if (downloadFile.isDirectory()) {
            String filename = URLUtil.guessFileName(url, null, null);
            if (filename == null) {
                // This is not an IOException, so the catch below does not handle it and it leaves
                // this method.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            downloadFile = new File(downloadFile, filename);
        }
        // Nothing is fetched and no DOWNLOADING broadcast is sent here, yet onHandleIntent still
        // reports the returned file as downloaded.
        if (!overwrite && downloadFile.exists()) {
            return downloadFile;
        }

        WifiManager wifiManager =
                (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock lock =
                wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (lock != null) {
                // Without reference counting, one release frees the lock however many times it was
                // acquired.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    // The download still goes ahead without the lock.
                    e.printStackTrace();
                }
            }

            String finalPath = downloadFile.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_DOWNLOADING);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (request != null) {
                // Request extras go in first so the keys set below replace any same-named ones
                // from the request.
                broadcast.putExtras(request.getExtras());
            }
            broadcast.putExtra(EXTRA_FROM_URI, url);
            broadcast.putExtra(EXTRA_TO_PATH, finalPath);
            broadcastManager.sendBroadcast(broadcast);

            // A fresh listener for each download, holding a copy of the request intent for its
            // progress broadcasts.
            progressListener = new ProgressListener(url, new Intent(request));
            HttpDownloader.download(url, downloadFile, acceptHeader, unacceptableMimeTypes, progressListener);
        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(url, e.getMessage(), request);
            // Null tells onHandleIntent not to send DOWNLOADED; the error broadcast has already
            // gone out.
            downloadFile = null;
        } finally {
            // Checking isHeld skips the release when acquire failed or no lock was taken.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }

        return downloadFile;
    }

    /**
     * Sent from onStartCommand when a cancel matches, and from onHandleIntent once the cancelled
     * download returns.
     */
    private void sendCancelledBroadcast(String url, Intent request) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (request != null) {
            broadcast.putExtras(request.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, url);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendErrorBroadcast(String url, String errorMessage, Intent request) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (request != null) {
            broadcast.putExtras(request.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, url);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must happen before any intent is handled, since every broadcast goes through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raises both flags so a download still running on the worker thread is told to stop
        // through onProgress.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File downloadedFile;
        // A cancel was dealt with in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        String url = intent.getStringExtra(EXTRA_FROM_URI);
        currentUrl = url;
        // Zero when the extra is absent, which turns off the staleness check in onStartCommand.
        requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Defaults to true, so an existing file is replaced unless the request says otherwise.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (currentUrl != null && path != null) {
            downloadedFile = downloadFile(currentUrl, path, acceptHeader, unacceptableMimeTypes,
                    overwrite, intent);

            // Checked after downloadFile returns, so a cancel that arrived mid-download turns the
            // result into CANCELLED instead of DOWNLOADED.
            if (cancelled) {
                sendCancelledBroadcast(currentUrl, intent);
            } else {
                if (downloadedFile != null) {
                    String finalPath = downloadedFile.getAbsolutePath();
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_DOWNLOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcast.putExtras(intent.getExtras());
                    }
                    broadcast.putExtra(EXTRA_FROM_URI, url);
                    broadcast.putExtra(EXTRA_TO_PATH, finalPath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
        } else {
            // Both url and path are required; if either is missing an error is broadcast, carrying
            // a null URL when the URL is the missing one.
            sendErrorBroadcast(currentUrl, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean stop = false;
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelUrl = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel request older than the running download does not apply to it
                boolean downloadingNow = true;
                // E.g. running download stamped 2000 and cancel stamped 1500: downloadingNow
                // becomes false and the cancel is ignored; a zero on either side skips this check.
                if (timestamp != 0 && requestTimestamp != 0 && timestamp < requestTimestamp) {
                    downloadingNow = false;
                }
                // A null URL cancels whatever is running; otherwise the URL must be non-empty and
                // equal currentUrl, so an empty string never cancels.
                if (cancelUrl == null ||
                        (cancelUrl.length() > 0 && cancelUrl.equals(currentUrl) && downloadingNow)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    sendCancelledBroadcast(currentUrl, intent);
                    stop = true;
                }
            }
            if (stop) {
                // stopSelf without a start id stops the service even if other intents are still
                // queued.
                stopSelf();
            }
        }
        // Every intent, including a cancel, is still passed to the base class, which queues it for
        // onHandleIntent, where a cancel is skipped.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns HttpDownloader callbacks into PROGRESS broadcasts and carries the per-download cancel
     * flag.
     */
    final class ProgressListener implements HttpDownloader.DownloadListener {
        private String fromUri;
        private long totalBytes;
        /**
         * Set from the main thread and read in onProgress on the worker thread.
         */
        volatile boolean cancelled;
        private Intent requestIntent;

        ProgressListener(String url, Intent request) {
            fromUri = url;
            requestIntent = request;
        }

        // 5% of the total size, but at least 2 MB
        @Override
        public final int getBufferSize() {
            // E.g. a 100 MB total gives 5 MB; a 10 MB total gives 512 KB, so 2 MB is used; before
            // setTotalBytes is called totalBytes is 0 and the result is 2 MB.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        // Returns true when the download should stop
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                // Once cancelled, no further progress broadcasts are sent.
                sendProgressBroadcast(fromUri, progressBytes, totalBytes, requestIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            // Until this is called, progress broadcasts report a total of 0.
            totalBytes = bytes;
        }
    }

    /**
     * Progress and total are sent as longs, after the request extras, like the other broadcasts.
     */
    private void sendProgressBroadcast(String url, long progressBytes, long totalBytes, Intent request) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (request != null) {
            broadcast.putExtras(request.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, url);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }
}
