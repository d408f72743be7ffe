/* Stand-in for ThinDownloadManager, which no registry here serves: real downloads over HTTP. */
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs up to threadPoolSize downloads at once and reports each to its listener on the main thread. */
public class ThinDownloadManager {
    private final ExecutorService pool;
    private final Handler main = new Handler(Looper.getMainLooper());

    public ThinDownloadManager(int threadPoolSize) {
        pool = Executors.newFixedThreadPool(threadPoolSize);
    }

    /**
     * Returns no download ID, unlike the library, whose add returns one for later cancel or status
     * calls.
     */
    public void add(DownloadRequest request) {
        pool.execute(() -> download(request));
    }

    /** Tries as long as the request's retry policy allows, then reports the last failure. */
    private void download(DownloadRequest request) {
        DownloadStatusListenerV1 listener = request.getStatusListener();
        RetryPolicy retryPolicy = request.getRetryPolicy();
        int code = -1;
        String message;
        do {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
                connection.setConnectTimeout(retryPolicy.getCurrentTimeout());
                connection.setReadTimeout(retryPolicy.getCurrentTimeout());
                code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    save(request, connection);
                    main.post(() -> listener.onDownloadComplete(request));
                    return;
                }
                message = connection.getResponseMessage();
            } catch (IOException e) {
                message = e.toString();
            }
        } while (retryPolicy.retry());
        int errorCode = code;
        String errorMessage = message;
        // Passes the raw HTTP status, or -1 after an exception, where the library reports its own
        // error code constants.
        main.post(() -> listener.onDownloadFailed(request, errorCode, errorMessage));
    }

    private void save(DownloadRequest request, HttpURLConnection connection) throws IOException {
        long totalBytes = connection.getContentLengthLong();
        long downloadedBytes = 0;
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(request.getDestinationURI().getPath())) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                downloadedBytes += n;
                long downloaded = downloadedBytes;
                int progress = totalBytes > 0 ? (int) (downloaded * 100 / totalBytes) : 0;
                main.post(() -> request.getStatusListener().onProgress(request, totalBytes, downloaded, progress));
            }
        }
    }
}
