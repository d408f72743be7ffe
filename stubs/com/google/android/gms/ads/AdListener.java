/* Stand-in for the Google Mobile Ads SDK, a service that is not rebuilt here: it serves no ad. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
