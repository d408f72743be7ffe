/*
 * Reports whether the active network is connected over Wi-Fi or mobile data, asking the platform
 * connectivity service afresh on each call.
 */
package com.quateto.newstatus.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkCheck {

    public static boolean isInternetOn(Context cons) {
        ConnectivityManager connec = (ConnectivityManager)
                cons.getSystemService(Context.CONNECTIVITY_SERVICE);

        // This is null when no network is active; the return checks for null first, so that case
        // yields false.
        NetworkInfo info = connec.getActiveNetworkInfo();

        // connected to the internet
        return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI)
                ||
                (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE);
    }

}
