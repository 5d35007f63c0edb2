/*
 * Volley request that turns an HTTP response body into a JSONObject and hands successes to the
 * listener given at construction. Volley runs parseNetworkResponse on its network thread, then
 * calls deliverResponse with the parsed object, which forwards it to that listener.
 */
package com.jalrevex.math.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONObject;

public class JYRequest extends Request<JSONObject> {

    private final Response.Listener<JSONObject> mListener;

    public JYRequest(int method, String url, Response.ResponseListener<JSONObject> listener) {
        super(method, url, listener);
        mListener = listener;
    }

    public JYRequest(String url, Response.ResponseListener<JSONObject> listener) {
        this(Method.GET, url, listener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the response's Content-Type header. Any decoding or JSON
            // failure is caught below and becomes a ParseError. The cache entry is derived from
            // the response headers.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        mListener.onResponse(response);
    }
}
