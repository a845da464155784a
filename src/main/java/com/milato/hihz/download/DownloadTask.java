/*
 * Downloader builds a task and runs it on a new thread, so every listener call happens on that
 * thread, not the UI thread. cancel may be called from any other thread. The copy loop checks the
 * flag before each read.
 */
package com.milato.hihz.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One transfer: reports progress in bytes, then success with the path or failure. A transfer that
 * ends short of the reply's length has failed. A cancelled or failed transfer deletes what it
 * wrote; a cancelled one reports nothing more.
 */
public class DownloadTask implements Runnable {
    private final String url;
    private final String path;
    private final DownloadListener listener;
    /**
     * Volatile so that a cancel from another thread is seen by the copy loop.
     */
    private volatile boolean cancelled;

    DownloadTask(String url, String path, DownloadListener listener) {
        this.url = url;
        this.path = path;
        this.listener = listener;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        File file = new File(path);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            // Any status other than 200 becomes an IOException and ends in the catch below, where
            // the file is deleted and failure is reported.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // getContentLength gives -1 when the reply states no length. In that case current <
            // total never holds, so any amount counts as success.
            long total = connection.getContentLength();
            long current = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    current += n;
                    listener.onDownloadProgress(current, total);
                }
            } finally {
                // Try-with-resources has closed both streams before this runs. Disconnecting here
                // happens before the outcome is judged, on success and on error alike.
                connection.disconnect();
            }
            if (cancelled) {
                file.delete();
            } else if (current < total) {
                throw new IOException("Cut off at " + current + " of " + total + " bytes");
            } else {
                listener.onDownloadSuccess(path);
            }
        } catch (Exception e) {
            file.delete();
            if (!cancelled) {
                listener.onDownloadFailed();
            }
        }
    }
}
