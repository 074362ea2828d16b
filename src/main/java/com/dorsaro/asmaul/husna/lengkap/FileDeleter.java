/*
 * The first path passed to execute() is deleted on the background thread. File.delete's result,
 * false when nothing was deleted, reaches the callback on the main thread.
 */
package com.dorsaro.asmaul.husna.lengkap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells the callback on the main thread.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onResult(boolean isDeleted);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean isDeleted) {
        callback.onResult(isDeleted);
    }
}
