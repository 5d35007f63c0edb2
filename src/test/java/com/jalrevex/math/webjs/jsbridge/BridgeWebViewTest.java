/*
 * Exercises the message bridge between BridgeWebView and its page under Robolectric. The test
 * plays the page script by calling the NativeChannel object that the view registers as
 * JYBridgeNative. setUp opens WebActivity on a URL. pageLoaded finishes the page, checks that the
 * injected script calls ready and then calls ready itself. pageCall posts one JSON message and
 * returns the last script the view evaluated, which is how anything sent to the page is observed.
 * Every message to the page is a call of the prefix in TO_PAGE with one JSON object.
 */
package com.jalrevex.math.webjs.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.jalrevex.math.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BridgeWebViewTest {

    private static final String URL = "http://mobile.miaobi100.com";
    /**
     * Each script the native side evaluates to deliver a message to the page starts with this
     * prefix.
     */
    private static final String TO_PAGE = "WebViewJavascriptBridge._handleMessageFromNative(";

    private WebActivity mActivity;
    private BridgeWebView mWeb;
    private ShadowWebView mShadow;
    /** The object the page script calls, as window.JYBridgeNative. */
    private BridgeWebView.NativeChannel mPage;

    @Before
    public void setUp() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra(WebActivity.URL_KEY, URL);
        mActivity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        mWeb = (BridgeWebView) mActivity.findViewById(R.id.webView);
        mShadow = shadowOf(mWeb);
        mPage = (BridgeWebView.NativeChannel) mShadow.getJavascriptInterface("JYBridgeNative");
    }

    /**
     * This is the client Robolectric recorded as installed on the view. Calling it plays the part
     * of the WebView engine.
     */
    private WebViewClient platformSide() {
        return mShadow.getWebViewClient();
    }

    /** What the page script does once injected. */
    private void pageLoaded() {
        platformSide().onPageFinished(mWeb, URL);
        assertTrue(mShadow.getLastEvaluatedJavascript().contains("JYBridgeNative.ready()"));
        mPage.ready();
        // Running the main looper's pending tasks lets any delivery the view queued there take
        // place before the last evaluated script is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String pageCall(String json) {
        mPage.postMessage(json);
        shadowOf(Looper.getMainLooper()).idle();
        return mShadow.getLastEvaluatedJavascript();
    }

    @Test
    public void pageCallReachesHandlerAndReplyReachesPageCallback() {
        assertEquals(URL, mShadow.getLastLoadedUrl());
        pageLoaded();
        // Sent by WebActivity before the page loaded, held until the page's bridge was ready.
        assertEquals(TO_PAGE + "{\"data\":\"init finish\"});", mShadow.getLastEvaluatedJavascript());

        // A page call naming a handler and a callbackId is answered with a responseId equal to
        // that callbackId. The handler's JSON result arrives as an escaped string in responseData.
        assertEquals(TO_PAGE + "{\"responseId\":\"js_cb_1\",\"responseData\":\"{\\\"ret\\\":true}\"});",
                pageCall("{\"handlerName\":\"getUserInfo\",\"data\":\"\",\"callbackId\":\"js_cb_1\"}"));
    }

    @Test
    public void unnamedCallsGoToDefaultHandlerAndCallsWithoutCallbackGetNoReply() {
        pageLoaded();
        assertEquals(TO_PAGE + "{\"responseId\":\"js_cb_2\",\"responseData\":\"DefaultHandler response data\"});",
                pageCall("{\"data\":\"hi\",\"callbackId\":\"js_cb_2\"}"));
        // A call without a callbackId, a call to an unknown handler and a message that is not JSON
        // all leave the last evaluated script unchanged, so nothing was sent back.
        String last = mShadow.getLastEvaluatedJavascript();
        assertEquals(last, pageCall("{\"handlerName\":\"getQUA\",\"data\":\"\"}"));
        assertEquals(last, pageCall("{\"handlerName\":\"noSuchHandler\",\"callbackId\":\"js_cb_3\"}"));
        assertEquals(last, pageCall("not json"));
    }

    @Test
    public void nativeCallGetsThePageReplyOnce() {
        pageLoaded();
        final StringBuilder replies = new StringBuilder();
        mWeb.callHandler("pageTitle", "q", new CallBackFunction() {
            public void onCallBack(String data) { replies.append(data); }
        });
        // Native calls carry java_cb_ callback ids, here java_cb_1 for the first call, which keeps
        // them apart from the page's js_cb_ ids.
        assertEquals(TO_PAGE + "{\"handlerName\":\"pageTitle\",\"data\":\"q\",\"callbackId\":\"java_cb_1\"});",
                mShadow.getLastEvaluatedJavascript());
        pageCall("{\"responseId\":\"java_cb_1\",\"responseData\":\"勾股定理\"}");
        // The second response with the same id does not reach the callback, so only the first
        // reply is recorded.
        pageCall("{\"responseId\":\"java_cb_1\",\"responseData\":\"again\"}");
        assertEquals("勾股定理", replies.toString());
    }

    @Test
    public void loadErrorReachesTheScreenThroughTheBridgeClient() {
        // The error is handed to the client installed on the view. That client has to pass it on
        // to WebActivity for the error view and the title to change.
        platformSide().onReceivedError(mWeb, -2, "host lookup", URL);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.webview_error_view).getVisibility());
        assertEquals("页面加载错误", ((TextView) mActivity.findViewById(R.id.title_view)).getText().toString());
    }
}
