package com.milato.hihz;

import android.content.pm.ActivityInfo;

import com.hza.dhihz.R;

/**
 * Runs on the UI thread after a failure. It unlocks orientation and leaves the dialog open with
 * the failure message.
 */
class FileBrowserFragment_DownloadCallback_FailureRunnable implements Runnable {
    final FileBrowserFragment_DownloadCallback callback;

    FileBrowserFragment_DownloadCallback_FailureRunnable(FileBrowserFragment_DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.fragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        if (callback.dialog.isShowing()) {
            // The rest of the queue is not continued, and the cancel button is the only way to
            // close the dialog.
            callback.dialog.setMessage(callback.fragment.getString(R.string.down_failed));
        }
    }
}
