package com.android.volley;

/**
 * Timeout and retry count of one request.
 */
public interface RetryPolicy {

    /**
     * Read before each attempt and used as both connect and read timeout.
     */
    int getCurrentTimeout();

    /**
     * Prepares the next attempt, or throws the error when no attempt is left.
     */
    void retry(VolleyError error) throws VolleyError;
}
