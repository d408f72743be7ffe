/* Stand-in for Firebase Crash Reporting, a service that is not rebuilt here: it logs locally. */
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {
    public static void log(String message) {
        // Writes to logcat only, unlike Firebase, which keeps the message for the next crash
        // report without printing it.
        Log.w("FirebaseCrash", message);
    }
}
