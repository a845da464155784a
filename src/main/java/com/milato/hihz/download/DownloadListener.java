/*
 * Callbacks that a DownloadTask makes on the thread running the task.
 */
package com.milato.hihz.download;

public interface DownloadListener {
    void onDownloadProgress(long current, long total);

    void onDownloadSuccess(String path);

    void onDownloadFailed();
}
