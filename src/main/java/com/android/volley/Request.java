package com.android.volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One HTTP request: where to send it, what to send, how to cache it and how to parse and hand
 * over its answer. Errors go to the ErrorListener given to the constructor.
 */
public abstract class Request<T> {

    /**
     * Only POST changes the connection's method; any other value is sent as GET.
     */
    public interface Method {
        int GET = 0;
        int POST = 1;
    }

    private final int mMethod;
    private final String mUrl;
    private final Response.ErrorListener mErrorListener;
    private RetryPolicy mRetryPolicy = new DefaultRetryPolicy();
    private boolean mShouldCache = true;
    private boolean mInMemory;
    private boolean mCustomCache;
    private long mCustomExpiresTimeMs;
    /**
     * Volatile because cancel may be called on one thread while the worker and main threads read
     * it.
     */
    private volatile boolean mCanceled;

    public Request(int method, String url, Response.ErrorListener listener) {
        mMethod = method;
        mUrl = url;
        mErrorListener = listener;
    }

    public int getMethod() {
        return mMethod;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Setters return this so calls can be chained after the constructor.
     */
    public Request<?> setShouldCache(boolean shouldCache) {
        mShouldCache = shouldCache;
        return this;
    }

    public boolean shouldCache() {
        return mShouldCache;
    }

    /**
     * A cached answer of this request is kept in memory only, never written to the disk cache.
     */
    public Request<?> setInMemory(boolean inMemory) {
        mInMemory = inMemory;
        return this;
    }

    public boolean isInMemory() {
        return mInMemory;
    }

    /**
     * With a custom cache the answer is cached for {@link #setCustomExpiresTimeMs} whatever the
     * server's cache headers say. It needs setShouldCache(true) as well.
     */
    public Request<?> setCustomCache(boolean customCache) {
        mCustomCache = customCache;
        return this;
    }

    public boolean isCustomCache() {
        return mCustomCache;
    }

    public Request<?> setCustomExpiresTimeMs(long expiresTimeMs) {
        mCustomExpiresTimeMs = expiresTimeMs;
        return this;
    }

    public long getCustomExpiresTimeMs() {
        return mCustomExpiresTimeMs;
    }

    public Request<?> setRetryPolicy(RetryPolicy retryPolicy) {
        mRetryPolicy = retryPolicy;
        return this;
    }

    public RetryPolicy getRetryPolicy() {
        return mRetryPolicy;
    }

    /**
     * A cancelled request delivers nothing, not even an error.
     */
    public void cancel() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    /**
     * Form params of a POST; null sends no body.
     */
    protected Map<String, String> getParams() throws AuthFailureError {
        return null;
    }

    protected String getParamsEncoding() {
        return "UTF-8";
    }

    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
    }

    /**
     * The params from getParams form-encoded, or null when there are none.
     */
    public byte[] getBody() throws AuthFailureError {
        Map<String, String> params = getParams();
        if (params == null || params.isEmpty()) {
            return null;
        }
        String encoding = getParamsEncoding();
        StringBuilder builder = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                // Keys and values are URL-encoded in the map's iteration order and a null value
                // becomes empty, e.g. {q: "a b", p: null} gives "q=a+b&p=".
                builder.append(URLEncoder.encode(entry.getKey(), encoding)).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), encoding));
            }
            return builder.toString().getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            // Unchecked, so it passes the declared AuthFailureError; the queue turns it into a
            // VolleyError.
            throw new RuntimeException("Encoding not supported: " + encoding, e);
        }
    }

    /**
     * Runs on a worker thread; returns the parsed result or an error.
     */
    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    /**
     * Runs on the main thread with the parsed result.
     */
    protected abstract void deliverResponse(T response);

    /**
     * Without an error listener the error is dropped.
     */
    public void deliverError(VolleyError error) {
        if (mErrorListener != null) {
            mErrorListener.onErrorResponse(error);
        }
    }
}
