/* Stand-in for ThinDownloadManager, which no registry here serves (see ThinDownloadManager). */
package com.thin.downloadmanager;

public interface RetryPolicy {
    /** Connect and read timeout for the next try, in milliseconds. */
    int getCurrentTimeout();

    /** Counts a failed try; true while another try is allowed. */
    boolean retry();
}
