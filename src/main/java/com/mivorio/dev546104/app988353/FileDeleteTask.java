/*
 * Deletes each given path in the background and passes one combined result to an optional callback
 * on the main thread.
 */
package com.mivorio.dev546104.app988353;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether every one was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... pathnames) {
        // One failed delete makes the result false, but the loop still tries every remaining path;
        // with no paths the result is true.
        boolean deleted = true;
        for (String pathname : pathnames) {
            if (!new File(pathname).delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onResult(deleted);
        }
    }
}
