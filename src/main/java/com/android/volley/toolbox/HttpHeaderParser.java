/*
 * Turns response headers into cache freshness and a text charset for the request parsers.
 * parseCacheHeaders returns an entry whose ttl RequestQueue compares against the clock when it
 * stores and looks up answers.
 */
package com.android.volley.toolbox;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Reads the charset and the caching rules out of response headers.
 */
public class HttpHeaderParser {

    /**
     * The entry to cache for this answer, or null when the server forbids caching. Freshness comes
     * from Cache-Control max-age, else from Expires minus Date; with neither the entry is already
     * stale.
     */
    public static Cache.Entry parseCacheHeaders(NetworkResponse response) {
        Map<String, String> headers = response.headers;
        long now = System.currentTimeMillis();
        long maxAgeMs = 0;
        boolean hasMaxAge = false;

        String cacheControl = headers.get("Cache-Control");
        if (cacheControl != null) {
            // Tokens are compared as written, so a name in another letter case is not recognised.
            for (String token : cacheControl.split(",")) {
                token = token.trim();
                // no-cache or no-store forbids caching even when a max-age token came earlier in
                // the same header.
                if (token.equals("no-cache") || token.equals("no-store")) {
                    return null;
                } else if (token.startsWith("max-age=")) {
                    try {
                        // max-age is in seconds: max-age=60 gives 60000 ms. A value that is not a
                        // number is ignored, as if no max-age were present.
                        maxAgeMs = Long.parseLong(token.substring(8)) * 1000;
                        hasMaxAge = true;
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }

        long serverDate = parseDateAsEpoch(headers.get("Date"));
        long expires = parseDateAsEpoch(headers.get("Expires"));

        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.responseHeaders = headers;
        if (hasMaxAge) {
            // max-age wins over Expires when both are present.
            entry.ttl = now + maxAgeMs;
        } else if (serverDate > 0 && expires >= serverDate) {
            // Only the server's own difference is used, added to the local clock, so skew between
            // the clocks has no effect. With Date at 12:00:00 and Expires at 12:10:00, the entry
            // stays fresh for 600000 ms from now.
            entry.ttl = now + (expires - serverDate);
        } else {
            // One millisecond in the past marks the entry as stale at once, so RequestQueue stores
            // it only under a custom cache.
            entry.ttl = now - 1;
        }
        return entry;
    }

    /**
     * The charset named in Content-Type, or ISO-8859-1 (the HTTP default) when none is named.
     */
    public static String parseCharset(Map<String, String> headers) {
        return parseCharset(headers, "ISO-8859-1");
    }

    public static String parseCharset(Map<String, String> headers, String defaultCharset) {
        String contentType = headers.get("Content-Type");
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                // For text/html; charset=UTF-8, the parameter charset=UTF-8 splits into charset
                // and UTF-8. The name is matched in any case, and the first charset parameter
                // wins.
                String[] pair = param.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equalsIgnoreCase("charset")) {
                    return pair[1].trim();
                }
            }
        }
        return defaultCharset;
    }

    private static long parseDateAsEpoch(String date) {
        if (date == null) {
            return 0;
        }
        // A new formatter is built per call because SimpleDateFormat is not thread-safe and the
        // workers call this concurrently.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            // A missing or malformed date gives 0, which the serverDate > 0 check in
            // parseCacheHeaders treats as absent.
            return format.parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
