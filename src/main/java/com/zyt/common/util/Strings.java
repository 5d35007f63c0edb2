/*
 * Null-tolerant string checks; the int and String overloads pick one of two given values from the
 * same test, e.g. isNull(null, "-") gives "-" while isNull("", "-") gives "".
 */
package com.zyt.common.util;

public final class Strings {

    private Strings() {
    }

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static int isEmpty(String s, int ifEmpty, int ifNot) {
        return isEmpty(s) ? ifEmpty : ifNot;
    }

    /**
     * True for null only; "" is not null.
     */
    public static boolean isNull(String s) {
        return s == null;
    }

    public static String isNull(String s, String ifNull) {
        return s == null ? ifNull : s;
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * False when either argument is null, so a null prefix never matches.
     */
    public static boolean hasPrefix(String s, String prefix) {
        return s != null && prefix != null && s.startsWith(prefix);
    }
}
