/*
 * Only the first path given to execute is used, and the answer of File.delete reaches the callback
 * unchanged.
 */
package com.velsatix.zackknightbomdiggy;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread, then tells its callback on
 * the main thread whether the file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(final DeleteCallback argCallback) {
        callback = argCallback;
    }

    @Override
    protected Boolean doInBackground(final String... argPaths) {
        // File.delete also returns false for a path with no file, so the callback cannot tell a
        // missing file from one that was not deleted.
        return new File(argPaths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean argSuccess) {
        callback.onResult(argSuccess);
    }
}
