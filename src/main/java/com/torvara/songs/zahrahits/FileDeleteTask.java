/*
 * Removes one file off the UI thread and hands the outcome to a listener back on the UI thread.
 */
package com.torvara.songs.zahrahits;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at a path on a worker thread and reports whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; File.delete gives false when the file is absent or cannot
        // be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the UI thread, and the listener is called whether or not the delete worked.
        listener.onResult(success);
    }
}
