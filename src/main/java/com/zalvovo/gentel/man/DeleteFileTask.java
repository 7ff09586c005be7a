/*
 * Runs File.delete off the main thread and hands the resulting boolean to a DeleteCallback on the
 * main thread.
 */
package com.zalvovo.gentel.man;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file on a background thread and tells its callback on the main thread whether that
 * worked.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used; delete returns false when the file is missing or could not
        // be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        callback.onDeleted(deleted);
    }
}
