/* Stand-in for the Google Mobile Ads SDK, a service that is not rebuilt here: it serves no ad. */
package com.google.android.gms.ads;

/**
 * Carries no width or height, unlike the SDK, whose LARGE_BANNER is 320 by 100.
 */
public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
    public static final AdSize LARGE_BANNER = new AdSize();
}
