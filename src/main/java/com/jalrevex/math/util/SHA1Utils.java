/*
 * Hashes a byte array with the platform's SHA-1 and spells the digest in upper-case hex.
 */
package com.jalrevex.math.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 digest as 40 upper-case hex digits.
 */
public class SHA1Utils {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public String getDigestOfString(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(bytes);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // High nibble first; the 0x0f mask stops sign extension of negative bytes, so byte
                // 0xA7 (-89) gives 'A' then '7'.
                sb.append(HEX_DIGITS[(b >> 4) & 0x0f]).append(HEX_DIGITS[b & 0x0f]);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Null when the platform offers no SHA-1.
            return null;
        }
    }
}
