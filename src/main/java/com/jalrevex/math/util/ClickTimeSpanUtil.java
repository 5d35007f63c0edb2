package com.jalrevex.math.util;

import android.os.SystemClock;

/**
 * Guards buttons against repeated taps: one time stamp shared by all callers.
 */
public class ClickTimeSpanUtil {
    /**
     * -1 means no click yet, so the first call is always accepted.
     */
    private static long sLastClickTime = -1;

    /**
     * True when the previous accepted click was less than span ms ago; otherwise the click is
     * accepted and remembered.
     */
    public static synchronized boolean isFastDoubleClick(long span) {
        long now = SystemClock.elapsedRealtime();
        // A rejected tap does not move the time stamp, so steady tapping gets one click accepted
        // per span.
        if (sLastClickTime >= 0 && now - sLastClickTime < span) {
            return true;
        }
        sLastClickTime = now;
        return false;
    }
}
