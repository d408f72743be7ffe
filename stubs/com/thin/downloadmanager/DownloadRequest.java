/* Stand-in for ThinDownloadManager, which no registry here serves (see ThinDownloadManager). */
package com.thin.downloadmanager;

import android.net.Uri;

public class DownloadRequest {
    /** Accepted for the caller; requests run in the order they are added. */
    public enum Priority { LOW }

    private final Uri uri;
    private Uri destinationURI;
    private RetryPolicy retryPolicy;
    private DownloadStatusListenerV1 statusListener;

    /**
     * Takes any URI, null included, unlike the library, which rejects null and any scheme but http
     * or https.
     */
    public DownloadRequest(Uri uri) {
        this.uri = uri;
    }

    public DownloadRequest setDestinationURI(Uri destinationURI) {
        this.destinationURI = destinationURI;
        return this;
    }

    public DownloadRequest setPriority(Priority priority) {
        return this;
    }

    public DownloadRequest setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    /** Accepted for the caller; nothing reads it back. */
    public DownloadRequest setDownloadContext(Object downloadContext) {
        return this;
    }

    public DownloadRequest setStatusListener(DownloadStatusListenerV1 statusListener) {
        this.statusListener = statusListener;
        return this;
    }

    Uri getUri() {
        return uri;
    }

    Uri getDestinationURI() {
        return destinationURI;
    }

    RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    DownloadStatusListenerV1 getStatusListener() {
        return statusListener;
    }
}
