/*
 * Checks which active network NetworkCheck.isInternetOn accepts by setting the shadow
 * ConnectivityManager's active network before each call. A connected wifi or mobile network must
 * count. No network, a disconnected one, or a connected ethernet one must not.
 */
package com.quateto.newstatus.util;

import static android.net.ConnectivityManager.TYPE_ETHERNET;
import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkCheckTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private boolean isInternetOnWith(NetworkInfo active) {
        // The active network is replaced on each call, so every assert sees only the network it
        // passes.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(active);
        return NetworkCheck.isInternetOn(context);
    }

    private static NetworkInfo network(int type, boolean connected) {
        // The detailed state and the plain state are kept in step, so the network reads as
        // connected or disconnected by either measure.
        return ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void onlyAConnectedWifiOrMobileNetworkCounts() {
        assertTrue(isInternetOnWith(network(TYPE_WIFI, true)));
        assertTrue(isInternetOnWith(network(TYPE_MOBILE, true)));
        assertFalse(isInternetOnWith(null));
        assertFalse(isInternetOnWith(network(TYPE_WIFI, false)));
        // Ethernet is connected here yet must still be rejected, so the type matters as well as
        // the state.
        assertFalse(isInternetOnWith(network(TYPE_ETHERNET, true)));
    }
}
