/*
 * Issues request codes from a single counter shared by the whole process.
 */
package com.torvara.songs.zahrahits;

import java.util.concurrent.atomic.AtomicInteger;

final class DownloadRequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private DownloadRequestCodes() {
    }

    /**
     * A new PendingIntent request code on each call.
     */
    static int next() {
        // The atomic increment keeps codes distinct across threads; the first code is 1.
        return lastCode.incrementAndGet();
    }
}
