/*
 * Runs one HTTP GET per downloadNew call, each on a new thread, and writes the body into savePath
 * at the offset the response allows. Progress, success and failure go to the listener on that
 * worker thread, so UI code must post to the main thread itself. Counts passed back cover this
 * attempt only; after a 206 response, the file's total length is breakPoint plus that count.
 */
package com.dravivia.icam.sportdv.app.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a camera file over HTTP on a thread of its own, from a byte offset (Range), so that a
 * broken transfer can be resumed: the bytes are written into the save file from that offset on
 * (from its start when the server ignores the Range and sends the whole file).
 */
public class DownloadUtil {

    public interface OnDownloadListener {
        /** Bytes received by this attempt so far. */
        void onDownloading(double bytesThisAttempt, String key);

        void onDownloadSuccess(String key, long bytesThisAttempt);

        void onDownloadFailed(String key, long bytesThisAttempt);
    }

    private final File target;

    public DownloadUtil(File target) {
        this.target = target;
    }

    public void downloadNew(final String url, final String savePath, final OnDownloadListener listener,
                            final String key, final long breakPoint) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long received = 0;
                HttpURLConnection conn = null;
                try {
                    // mkdirs returns false without throwing when the directories already exist, so
                    // a repeated download goes on.
                    if (target.getParentFile() != null) {
                        target.getParentFile().mkdirs();
                    }
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    // Allows 10 s to connect and 12 s between reads. A timeout raises an
                    // IOException, which ends in onDownloadFailed.
                    conn.setConnectTimeout(10 * 1000);
                    conn.setReadTimeout(12 * 1000);
                    // A breakPoint of 0 sends no Range header and asks for the whole file.
                    if (breakPoint > 0) {
                        conn.setRequestProperty("Range", "bytes=" + breakPoint + "-");
                    }
                    int code = conn.getResponseCode();
                    // Only 200 and 206 are accepted. Any other status, such as 416 for a
                    // breakPoint past the end, reports failure.
                    if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                        throw new IOException("HTTP " + code + " for " + url);
                    }
                    long length = conn.getContentLengthLong();
                    // Example: breakPoint 1000 with a 206 gives offset 1000. A 200 means the
                    // server sent the whole file, so writing restarts at 0.
                    long offset = code == HttpURLConnection.HTTP_PARTIAL ? breakPoint : 0;
                    InputStream in = conn.getInputStream();
                    RandomAccessFile out = new RandomAccessFile(savePath, "rw");
                    try {
                        // Drops bytes past the offset left by an earlier attempt, so no stale tail
                        // survives; after a 200, the file is emptied.
                        out.setLength(offset);
                        out.seek(offset);
                        byte[] buffer = new byte[64 * 1024];
                        long lastReport = 0;
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            received += n;
                            long now = System.currentTimeMillis();
                            // Reports at most every 200 ms. Because lastReport starts at 0, the
                            // first chunk reports at once.
                            if (now - lastReport >= 200) {
                                lastReport = now;
                                listener.onDownloading(received, key);
                            }
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    // For a 206, the content length is the remaining bytes, so it compares with
                    // this attempt's count. A length of -1 (unknown) skips the check.
                    if (length >= 0 && received < length) {
                        throw new IOException("connection closed after " + received + " of " + length + " bytes");
                    }
                    // This final report carries the full count, which the 200 ms throttle may have
                    // skipped.
                    listener.onDownloading(received, key);
                    listener.onDownloadSuccess(key, received);
                } catch (IOException e) {
                    e.printStackTrace();
                    listener.onDownloadFailed(key, received);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }
}
