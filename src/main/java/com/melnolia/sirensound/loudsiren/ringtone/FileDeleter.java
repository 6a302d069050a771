package com.melnolia.sirensound.loudsiren.ringtone;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then reports on the main thread whether it is gone.
 */
public class FileDeleter
    extends
        AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onComplete(
            boolean afterDelete
        );
    }

    private final DeleteCallback
        callback;

    public FileDeleter(
        DeleteCallback callback
    )
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(
        String... paths
    )
    {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(
        Boolean deleted
    )
    {
        callback.onComplete(deleted);
    }
}
