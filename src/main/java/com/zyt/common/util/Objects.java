/*
 * Null-tolerant equality and hashing: two nulls are equal, a null hashes to 0, and hash combines
 * several values through Arrays.hashCode.
 */
package com.zyt.common.util;

import java.util.Arrays;

public final class Objects {

    private Objects() {
    }

    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static int hashCode(Object o) {
        return o == null ? 0 : o.hashCode();
    }

    public static int hash(Object... values) {
        return Arrays.hashCode(values);
    }
}
