package com.android.volley;

/**
 * The connection failed while the request or its answer was sent.
 */
public class NetworkError extends VolleyError {

    public NetworkError(Throwable cause) {
        super(cause);
    }
}
