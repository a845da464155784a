package com.milato.hihz;

import android.content.pm.ActivityInfo;
import android.widget.Toast;

import com.milato.hihz.util.AppVersion;
import com.hza.dhihz.R;

import java.io.File;

/**
 * Runs on the UI thread after a download completes. It registers the file with the media scanner,
 * then continues the queue.
 */
class FileBrowserFragment_DownloadCallback_SuccessRunnable implements Runnable {
    final FileBrowserFragment_DownloadCallback callback;
    final String path;

    FileBrowserFragment_DownloadCallback_SuccessRunnable(FileBrowserFragment_DownloadCallback callback,String path) {
        this.callback = callback;
        this.path = path;
    }

    @Override
    public void run() {
        AppVersion.scanFile(callback.fragment.getActivity(), new File(path));
        // The success path unlocks orientation and shows "finished" only when this was the last
        // file. downloadNext still runs and returns immediately on the empty queue.
        if (callback.fragment.queue.size() == 0) {
            callback.fragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            Toast.makeText(callback.fragment.getActivity(), R.string.download_finish, Toast.LENGTH_SHORT).show();
        }
        if (callback.dialog.isShowing()) {
            callback.dialog.dismiss();
        }
        callback.fragment.downloadNext();
    }
}
