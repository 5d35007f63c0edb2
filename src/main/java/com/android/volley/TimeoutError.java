package com.android.volley;

/**
 * The server did not answer in time.
 */
public class TimeoutError extends VolleyError {

    /**
     * No network response: the connection or the read timed out.
     */
    public TimeoutError() {
    }
}
