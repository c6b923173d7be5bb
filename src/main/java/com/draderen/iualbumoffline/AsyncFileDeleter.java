package com.draderen.iualbumoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread, then tells its callback on the main thread.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean>
{
    /**
     * Told on the main thread whether every path was deleted.
     */
    public interface DeleteCallback
    {
        void onComplete(boolean isSuccess);
    }

    private final DeleteCallback callback;

    public AsyncFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean isSuccess = true;
        for (String path : paths) {
            final File file;
            file = new File(path);
            // A file that is already gone counts as deleted.
            if (file.exists() && !file.delete()) {
                isSuccess = false;
            }
        }
        return isSuccess;
    }

    @Override
    protected void onPostExecute(final Boolean isSuccess) {
        if (callback != null) {
            callback.onComplete(isSuccess);
        }
    }
}
