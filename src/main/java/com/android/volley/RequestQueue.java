/*
 * Takes requests on a fixed pool of worker threads and runs each one through dispatch. Dispatch
 * answers from the cache or the network, parses the answer, may store it and posts the outcome to
 * the main looper. Each request carries its own retry policy, which perform and performWithRetries
 * read and advance between attempts. The Cache is shared by all workers and is guarded by its own
 * synchronized methods.
 */
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs requests on a few worker threads over HttpURLConnection, answers cacheable GET requests
 * from its Cache (keyed by URL), and delivers results and errors on the main thread.
 */
public class RequestQueue {

    private static final int THREAD_POOL_SIZE = 4;

    private final Cache mCache;
    private final Handler mDelivery = new Handler(Looper.getMainLooper());
    /**
     * Daemon threads do not keep the process alive while they wait for new work.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(THREAD_POOL_SIZE, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "Volley");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * cacheDir holds the disk cache; null keeps the cache in memory only.
     */
    public RequestQueue(File cacheDir) {
        mCache = new Cache(cacheDir);
    }

    public <T> Request<T> add(final Request<T> request) {
        // add returns at once; the whole request, cache lookup included, runs on a worker thread.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                dispatch(request);
            }
        });
        return request;
    }

    private <T> void dispatch(Request<T> request) {
        // A request cancelled before a worker picks it up never touches the cache or the network.
        if (request.isCanceled()) {
            return;
        }
        // Only GET requests use the cache, in both directions; a POST with shouldCache still on is
        // neither looked up nor stored.
        boolean cacheable = request.shouldCache() && request.getMethod() == Request.Method.GET;
        Response<T> response;
        try {
            Cache.Entry entry = cacheable ? mCache.get(request.getUrl()) : null;
            // A fresh hit is handed to the parser as a synthetic 200 with the stored body and
            // headers, so parsers cannot tell it from a network answer. An expired entry falls
            // through to the network.
            if (entry != null && !entry.isExpired()) {
                response = request.parseNetworkResponse(new NetworkResponse(HttpURLConnection.HTTP_OK, entry.data, entry.responseHeaders));
            } else {
                NetworkResponse networkResponse = performWithRetries(request);
                response = request.parseNetworkResponse(networkResponse);
                // The parser's own cache entry is stored only when parsing succeeded; a ParseError
                // result skips caching.
                if (cacheable && response.isSuccess()) {
                    putInCache(request, networkResponse, response.cacheEntry);
                }
            }
        } catch (VolleyError e) {
            // VolleyError subclasses such as TimeoutError keep their type for the listener, while
            // any other exception, for example a runtime error from a parser, is wrapped in a
            // plain VolleyError.
            response = Response.error(e);
        } catch (Exception e) {
            response = Response.error(new VolleyError(e));
        }
        deliver(request, response);
    }

    private void putInCache(Request<?> request, NetworkResponse networkResponse, Cache.Entry entry) {
        // A custom cache overrides the server: when the parser gave no entry, for example because
        // of no-cache, one is built from the raw body and headers. Either way the ttl becomes now
        // plus the custom time, so 60000 stores the answer for one minute.
        if (request.isCustomCache()) {
            if (entry == null) {
                entry = new Cache.Entry();
                entry.data = networkResponse.data;
                entry.responseHeaders = networkResponse.headers;
            }
            entry.ttl = System.currentTimeMillis() + request.getCustomExpiresTimeMs();
        }
        // Entries that are already stale, such as the now-1 ttl HttpHeaderParser gives when the
        // headers carry no freshness, are dropped rather than stored.
        if (entry != null && !entry.isExpired()) {
            mCache.put(request.getUrl(), entry, request.isInMemory());
        }
    }

    private <T> void deliver(final Request<T> request, final Response<T> response) {
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                // Cancellation is checked again on the main thread, so a cancel made after the
                // worker finished but before this runs still suppresses both the result and the
                // error.
                if (request.isCanceled()) {
                    return;
                }
                if (response.isSuccess()) {
                    request.deliverResponse(response.result);
                } else {
                    request.deliverError(response.error);
                }
            }
        });
    }

    /**
     * Timeouts and 401/403 answers are retried as long as the request's RetryPolicy allows.
     */
    private NetworkResponse performWithRetries(Request<?> request) throws VolleyError {
        // The loop ends either with a response or when retry throws. Errors other than timeouts
        // and 401/403, for example a 500, leave at once without a retry.
        while (true) {
            try {
                return perform(request);
            } catch (TimeoutError | AuthFailureError e) {
                request.getRetryPolicy().retry(e);
            }
        }
    }

    private NetworkResponse perform(Request<?> request) throws VolleyError {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            // The timeout is read anew on each attempt, so a value grown by the retry policy
            // applies to the next connection.
            int timeout = request.getRetryPolicy().getCurrentTimeout();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            // Answers come from the network, not from a response cache installed on
            // HttpURLConnection, so Cache alone decides reuse.
            connection.setUseCaches(false);
            if (request.getMethod() == Request.Method.POST) {
                connection.setRequestMethod("POST");
                byte[] body = request.getBody();
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", request.getBodyContentType());
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                }
            }
            int statusCode = connection.getResponseCode();
            Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            // The status line appears under a null key and is skipped. A header sent several times
            // keeps only its last value, and names are stored case-insensitively.
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    headers.put(header.getKey(), header.getValue().get(header.getValue().size() - 1));
                }
            }
            // For status 400 and above the body comes from the error stream, which can be null. In
            // that case readFully yields an empty array.
            NetworkResponse response = new NetworkResponse(statusCode,
                    readFully(statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream()), headers);
            // 401 and 403 become AuthFailureError so that performWithRetries retries them. Every
            // other status outside 200 to 299 carries its response in a plain VolleyError.
            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new AuthFailureError(response);
            }
            if (statusCode < 200 || statusCode > 299) {
                throw new VolleyError(response);
            }
            return response;
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is an IOException, so it must be caught first to map to the
            // retryable TimeoutError.
            throw new TimeoutError();
        } catch (IOException e) {
            throw new VolleyError(e);
        } finally {
            // The connection is released on success and on every failure path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null stream yields an empty body rather than an error.
        if (in != null) {
            try {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
        }
        return out.toByteArray();
    }
}
