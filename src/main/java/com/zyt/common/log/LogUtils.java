/*
 * Routes info, error and wtf messages to android.util.Log after formatting them, and returns Log's
 * own result.
 */
package com.zyt.common.log;

import android.util.Log;

/**
 * Log wrappers that take a String.format pattern and its arguments.
 */
public final class LogUtils {

    private LogUtils() {
    }

    /**
     * With no arguments the pattern goes out as is, so a message holding a stray % is not parsed
     * by String.format.
     */
    private static String format(String format, Object... args) {
        return args.length == 0 ? format : String.format(format, args);
    }

    public static int i(String tag, String format, Object... args) {
        return Log.i(tag, format(format, args));
    }

    public static int e(String tag, String format, Object... args) {
        return Log.e(tag, format(format, args));
    }

    public static int wtf(String tag, String format, Object... args) {
        return Log.wtf(tag, format(format, args));
    }
}
