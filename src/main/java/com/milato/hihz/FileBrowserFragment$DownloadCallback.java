package com.milato.hihz;

import android.app.ProgressDialog;
import android.util.Log;

import com.milato.hihz.download.DownloadListener;

/**
 * Passes download events for one file to its progress dialog. Success and failure are posted to
 * the UI thread only while the fragment is still attached.
 */
class FileBrowserFragment_DownloadCallback implements DownloadListener {
    final FileBrowserFragment fragment;
    final ProgressDialog dialog;

    FileBrowserFragment_DownloadCallback(FileBrowserFragment fragment,ProgressDialog dialog) {
        this.fragment=fragment;
        this.dialog = dialog;
    }

    @Override
    public void onDownloadFailed() {
        Log.e("FileBrowser", "download failed !");
        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(new FileBrowserFragment_DownloadCallback_FailureRunnable(this));
        }
    }

    /**
     * The numbers are scaled so they fit the int progress bar and read well. For example,
     * 5,242,880 of 10,485,760 bytes becomes 5120/10240 KB and then 5/10 MB. Integer division
     * truncates, so small files in MB can show 0.
     */
    @Override
    public void onDownloadProgress(long current, long total) {
        String unit = "Bytes";
        if (total > 1024) {
            current /= 1024;
            total /= 1024;
            unit = "KB";
        }
        if (total > (1024)) {
            current /= 1024;
            total /= 1024;
            unit = "MB";
        }
        dialog.setMax((int) total);
        dialog.setProgress((int) current);
        dialog.setProgressNumberFormat("%1d/%2d " + unit);
    }

    @Override
    public void onDownloadSuccess(final String path) {
        Log.d("FileBrowser", " download success:" + path);
        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(new FileBrowserFragment_DownloadCallback_SuccessRunnable(this,path));
        }
    }
}
