package com.jalrevex.math.webjs.jsbridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * WebView carrying a small JS bridge. The page calls native handlers through the JavaScript
 * interface "JYBridgeNative"; native code reaches the page with evaluateJavascript, so no page
 * load is started (and no load timer of a subclass is touched). The page side,
 * assets/WebViewJavascriptBridge.js, is injected when a page finishes loading; messages sent to
 * the page before it reports ready are queued and delivered then.
 * <p/>
 * A client given to setWebViewClient is kept and called by the bridge's own client, which is
 * installed through super so that subclasses refusing foreign clients (JYWebView) still inflate.
 */
public class BridgeWebView extends WebView implements WebViewJavascriptBridge {

    private static final String TAG = "BridgeWebView";
    private static final String NATIVE_INTERFACE_NAME = "JYBridgeNative";
    private static final String BRIDGE_SCRIPT_ASSET = "WebViewJavascriptBridge.js";
    /**
     * Read once per process; after a failed read it stays null and is read again on the next page
     * finish.
     */
    private static String sBridgeScript;

    private final Map<String, BridgeHandler> mHandlers = new HashMap<String, BridgeHandler>();
    private final Map<String, CallBackFunction> mCallbacks = new HashMap<String, CallBackFunction>();
    private final List<String> mStartupMessages = new ArrayList<String>();
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private BridgeHandler mDefaultHandler;
    private WebViewClient mClient;
    private IWebViewCallback mWebViewCallback;
    private boolean mPageReady;
    /**
     * Callback ids are unique per view: java_cb_1, java_cb_2, and so on.
     */
    private long mUniqueId;

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Through super, because this class's setWebViewClient only stores the client for
        // forwarding.
        super.setWebViewClient(new BridgeWebViewClient());
        super.addJavascriptInterface(new NativeChannel(), NATIVE_INTERFACE_NAME);
    }

    /**
     * The client is called by the bridge's own client, which stays installed.
     */
    @Override
    public void setWebViewClient(WebViewClient client) {
        mClient = client;
    }

    public void setWebViewCallback(IWebViewCallback callback) {
        mWebViewCallback = callback;
    }

    /**
     * Handles page messages sent with no handler name.
     */
    public void setDefaultHandler(BridgeHandler handler) {
        mDefaultHandler = handler;
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        // Null handlers are ignored; a second handler under the same name replaces the first.
        if (handler != null) {
            mHandlers.put(handlerName, handler);
        }
    }

    @Override
    public void send(String data) {
        send(data, null);
    }

    @Override
    public void send(String data, CallBackFunction responseCallback) {
        doSend(null, data, responseCallback);
    }

    /**
     * Calls the handler the page registered under handlerName.
     */
    public void callHandler(String handlerName, String data, CallBackFunction responseCallback) {
        doSend(handlerName, data, responseCallback);
    }

    private void doSend(String handlerName, String data, CallBackFunction responseCallback) {
        String callbackId = null;
        if (responseCallback != null) {
            // The callback is removed when its reply arrives, so a repeated reply with the same id
            // is ignored.
            callbackId = "java_cb_" + (++mUniqueId);
            mCallbacks.put(callbackId, responseCallback);
        }
        // Null parts are left out: send("x") sends {"data":"x"}.
        dispatch(toJson("handlerName", handlerName, "data", data, "callbackId", callbackId));
    }

    private void dispatch(final String json) {
        // Off the main thread the call is re-posted, so the queue and evaluateJavascript are used
        // only on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch(json);
                }
            });
            return;
        }
        // Queued in send order until onPageReady delivers them.
        if (!mPageReady) {
            mStartupMessages.add(json);
            return;
        }
        // The JSON text is inserted as an object literal, the argument of the page function.
        evaluateJavascript("WebViewJavascriptBridge._handleMessageFromNative(" + json + ");", null);
    }

    private void onPageReady() {
        // Set before the loop, so dispatch sends each message rather than adding it back to the
        // list being iterated.
        mPageReady = true;
        for (String json : mStartupMessages) {
            dispatch(json);
        }
        mStartupMessages.clear();
    }

    /**
     * A message from the page is either the reply to a native call (responseId) or a call of a
     * native handler, whose reply goes back under the page's callbackId.
     */
    private void handleMessage(String json) {
        JSONObject message;
        try {
            message = new JSONObject(json);
        } catch (JSONException e) {
            Log.w(TAG, "Bad bridge message: " + json);
            return;
        }
        // A reply is never treated as a handler call, even if it also names a handler.
        String responseId = optString(message, "responseId");
        if (responseId != null) {
            CallBackFunction function = mCallbacks.remove(responseId);
            if (function != null) {
                function.onCallBack(optString(message, "responseData"));
            }
            return;
        }
        final String callbackId = optString(message, "callbackId");
        String handlerName = optString(message, "handlerName");
        // No handler name means the default handler. An unknown name is logged and dropped, so the
        // page's callback gets no reply.
        BridgeHandler handler = handlerName == null ? mDefaultHandler : mHandlers.get(handlerName);
        if (handler == null) {
            Log.w(TAG, "No handler for bridge message: " + json);
            return;
        }
        handler.handler(optString(message, "data"), new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                // A call made without a callback expects no reply.
                if (callbackId != null) {
                    dispatch(toJson("responseId", callbackId, "responseData", data));
                }
            }
        });
    }

    private static String optString(JSONObject message, String name) {
        // isNull covers both a missing key and JSON null, so neither becomes the text "null".
        return message.isNull(name) ? null : message.optString(name);
    }

    /**
     * JSON text of the given name/value pairs; null values are left out.
     */
    private static String toJson(String... pairs) {
        JSONObject json = new JSONObject();
        try {
            // Pairs must come as name, value; an odd count throws at pairs[i + 1].
            for (int i = 0; i < pairs.length; i += 2) {
                if (pairs[i + 1] != null) {
                    json.put(pairs[i], pairs[i + 1]);
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json.toString();
    }

    private String getBridgeScript() {
        if (sBridgeScript == null) {
            try {
                InputStream in = getContext().getAssets().open(BRIDGE_SCRIPT_ASSET);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                in.close();
                // The asset is decoded as UTF-8.
                sBridgeScript = out.toString("UTF-8");
            } catch (IOException e) {
                Log.e(TAG, "Cannot read " + BRIDGE_SCRIPT_ASSET, e);
            }
        }
        return sBridgeScript;
    }

    /**
     * Called by the page on a binder thread; the work is moved to the main thread.
     */
    public class NativeChannel {

        @JavascriptInterface
        public void postMessage(final String json) {
            // Posted so that maps, the queue and the handlers are only used on the main thread.
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleMessage(json);
                }
            });
        }

        @JavascriptInterface
        public void ready() {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    onPageReady();
                }
            });
        }
    }

    /**
     * Injects the page side of the bridge, reports page events to the IWebViewCallback and passes
     * the callbacks the app's clients use on to the client set with setWebViewClient.
     */
    private class BridgeWebViewClient extends WebViewClient {

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (mClient != null) {
                return mClient.shouldOverrideUrlLoading(view, url);
            }
            // Without a client, the WebView's default handling applies.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Messages wait for the new page's bridge.
            mPageReady = false;
            if (mClient != null) {
                mClient.onPageStarted(view, url, favicon);
            }
            if (mWebViewCallback != null) {
                mWebViewCallback.onPageStarted();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The bridge is injected after every page load; the page then reports ready, which
            // flushes queued messages.
            String script = getBridgeScript();
            if (script != null) {
                view.evaluateJavascript(script, null);
            }
            if (mClient != null) {
                mClient.onPageFinished(view, url);
            }
            if (mWebViewCallback != null) {
                mWebViewCallback.onPageFinished();
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only this error callback is forwarded to the stored client.
            if (mClient != null) {
                mClient.onReceivedError(view, errorCode, description, failingUrl);
            }
            if (mWebViewCallback != null) {
                mWebViewCallback.onReceivedError(view, errorCode, description, failingUrl);
            }
        }
    }

    public interface IWebViewCallback {
        void onPageStarted();

        void onPageFinished();

        void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
    }
}
