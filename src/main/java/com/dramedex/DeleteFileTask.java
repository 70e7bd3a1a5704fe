/*
 * doInBackground runs on AsyncTask's background thread and onPostExecute on the main thread, so
 * the callback can touch UI state.
 */
package com.dramedex;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is given off the main thread, then hands the result to its
 * callback on the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteResultCallback
    {
        void onResult(boolean success);
    }

    private final DeleteResultCallback callback;

    public DeleteFileTask(DeleteResultCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used; delete returns false when the file is missing or cannot be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        callback.onResult(success);
    }
}
