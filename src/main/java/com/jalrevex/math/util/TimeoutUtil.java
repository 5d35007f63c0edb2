/*
 * Picks a timeout from the active network's type, reading the connectivity service through the
 * application instance.
 */
package com.jalrevex.math.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalrevex.math.JalrevexApplication;

/**
 * Request timeout for the current network: short on Wi-Fi, longer on a mobile network.
 */
public class TimeoutUtil {
    public static final long WIFI_TIMEOUT_MS = 5000;
    public static final long MOBILE_TIMEOUT_MS = 10000;

    public static long getTimeoutMillis() {
        ConnectivityManager cm = (ConnectivityManager) JalrevexApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service or no active network yields null here, which falls through to
        // the 10000 ms mobile value.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Only Wi-Fi gets 5000 ms; every other network type also gets the mobile value.
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
            return WIFI_TIMEOUT_MS;
        }
        return MOBILE_TIMEOUT_MS;
    }
}
