package com.zyt.common.log;

public final class LogTag {

    /** Log tags longer than this are refused by older platforms. */
    private static final int MAX_LOG_TAG_LENGTH = 23;

    private LogTag() {
    }

    public static String makeLogTag(String str) {
        // A 30-character name keeps its first 23; a null str throws NullPointerException.
        if (str.length() > MAX_LOG_TAG_LENGTH) {
            return str.substring(0, MAX_LOG_TAG_LENGTH);
        }
        return str;
    }
}
