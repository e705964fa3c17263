/*
 * Answers whether a network is connected, using a context stored once by init.
 */
package com.draderen.liljonofflinealbums;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device is online, from the active network's state.
 */
public final class ConnectivityChecker {
    private static Context context;

    private ConnectivityChecker() {
    }

    /**
     * Must run before isAvailable; only the application context is kept, so no Activity is held.
     */
    public static void init(Context context) {
        ConnectivityChecker.context = context.getApplicationContext();
    }

    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network counts as offline.
        return null != network && network.isConnected();
    }
}
