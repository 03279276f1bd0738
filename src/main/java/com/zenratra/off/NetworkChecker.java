/*
 * Keeps one static context so that code without a Context of its own can ask about connectivity.
 */
package com.zenratra.off;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected active network. AudioCacheService hands it the
 * application context when it is created.
 */
final class NetworkChecker {
    private static Context context;

    private NetworkChecker() {
    }

    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    static boolean isOnline() {
        // context has to be set by setContext first; until then this throws NullPointerException.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
