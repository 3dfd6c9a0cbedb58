package com.mivorio.dev710560.app759813;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the files at the given paths off the UI thread, then reports on the UI thread. */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    /** Told whether every file was deleted. */
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) callback.onResult(success);
    }
}
