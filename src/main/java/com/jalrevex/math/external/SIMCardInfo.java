package com.jalrevex.math.external;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Reads the phone's own SIM card data.
 */
public class SIMCardInfo {
    private final TelephonyManager telephonyManager;

    public SIMCardInfo(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The line-1 number stored on the SIM; null or empty when the SIM does not hold it.
     */
    public String getNativePhoneNumber() {
        // Needs the phone-state permission at run time; without it the call throws
        // SecurityException.
        return telephonyManager.getLine1Number();
    }
}
