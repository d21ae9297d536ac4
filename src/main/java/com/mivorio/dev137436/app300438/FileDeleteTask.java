package com.mivorio.dev137436.app300438;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and hands the result to the callback on the main thread.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
