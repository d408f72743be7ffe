/* Stand-in for the Google Mobile Ads SDK, a service that is not rebuilt here: it serves no ad. */
package com.google.android.gms.ads;

import android.content.Context;

/** Never loads, so its listener is never called and show() has nothing to show. */
public final class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void show() {
    }
}
