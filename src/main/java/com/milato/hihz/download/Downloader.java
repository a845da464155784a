package com.milato.hihz.download;

public class Downloader {

    /**
     * Starts fetching url into the file at path on a thread of its own.
     */
    public static DownloadTask download(String url, String path, DownloadListener listener) {
        DownloadTask task = new DownloadTask(url, path, listener);
        // The listener is then called on this new thread, not the caller's.
        new Thread(task).start();
        return task;
    }
}
