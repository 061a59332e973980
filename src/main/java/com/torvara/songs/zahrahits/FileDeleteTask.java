package com.torvara.songs.zahrahits;

import android.os.AsyncTask;

/**
 * Deletes a file on a worker thread. (Skeleton: to be written.)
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
        return false;
    }
}
