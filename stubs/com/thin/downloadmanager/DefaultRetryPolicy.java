/* Stand-in for ThinDownloadManager, which no registry here serves (see ThinDownloadManager). */
package com.thin.downloadmanager;

/** Three tries in all, each with a five-second timeout. */
public class DefaultRetryPolicy implements RetryPolicy {
    private static final int MAX_RETRIES = 2;
    private int retries;

    @Override
    public int getCurrentTimeout() {
        return 5000;
    }

    @Override
    public boolean retry() {
        return retries++ < MAX_RETRIES;
    }
}
