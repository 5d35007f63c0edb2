package com.jalrevex.math.util;

/**
 * MD5 of a string as 32 lower-case hex digits, the same digest FileUtils uses for cache names.
 */
public class MD5 {

    /**
     * Delegating keeps both digests equal for the same string.
     */
    public static String compile(String str) {
        return FileUtils.Str2MD5(str);
    }
}
