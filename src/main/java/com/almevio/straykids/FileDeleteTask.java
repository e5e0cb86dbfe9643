/*
 * Deletes the file at the first path passed to execute on a background thread and hands the result
 * to an optional callback on the main thread.
 */
package com.almevio.straykids;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleted(boolean status);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only paths[0] is used; the result is false when the file is missing or could not be
        // deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        // With a null callback the result is dropped.
        if (this.callback != null)
        {
            this.callback.onDeleted(deleted);
        }
    }
}
