package com.android.volley;

/**
 * Base of every request error; networkResponse is set when the server answered.
 */
public class VolleyError extends Exception {

    /**
     * Null for timeouts and I/O failures; set for answers outside 2xx.
     */
    public final NetworkResponse networkResponse;

    public VolleyError() {
        networkResponse = null;
    }

    public VolleyError(NetworkResponse response) {
        networkResponse = response;
    }

    public VolleyError(Throwable cause) {
        super(cause);
        networkResponse = null;
    }
}
