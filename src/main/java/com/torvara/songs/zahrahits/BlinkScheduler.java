/*
 * Repeats the blink action on the handler's thread: each run of task calls blink and reposts
 * itself 500 ms later, but only while running is true, so clearing running ends the chain at the
 * next run and stop() also drops any run still queued.
 */
package com.torvara.songs.zahrahits;

import android.os.Handler;

/**
 * Runs a task every interval on the main thread while running. The owner starts it by posting
 * task and setting running; stop() ends it.
 */
final class BlinkScheduler {
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;

    final Runnable task;

    BlinkScheduler(final Runnable blink) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    blink.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(task);
    }
}
