/*
 * Robolectric tests for JYWebView's load timeout and for how it forwards page events. setUp
 * registers a JYWebViewClient and a WebListener that append tokens to mLog. It then fetches the
 * WebViewClient the view actually installed, so the tests can fire onPageFinished and
 * onReceivedError as the platform would. Time is advanced with main-looper idles, and these idles
 * are what let the timeout fire.
 */
package com.jalrevex.math.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class JYWebViewTest {

    private static final String URL = "http://www.mathsite.example/detail";

    private JYWebView mWeb;
    private WebViewClient mPlatformSide;
    private final StringBuilder mLog = new StringBuilder();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mWeb = new JYWebView(activity, null);
        activity.setContentView(mWeb);
        mWeb.setJYWebViewClient(new JYWebView.JYWebViewClient() {
            @Override
            public void onPageFinished(JYWebView view, String url, int progress, boolean timeout) {
                mLog.append("finished:" + timeout + " ");
            }
        }).setWebListener(new JYWebView.WebListener() {
            public void onTimeout(JYWebView webView) { mLog.append("timeout "); }
            public void onError(JYWebView webView) { mLog.append("error "); }
        });
        // The client the WebView itself calls: the bridge's, which passes events on.
        mPlatformSide = shadowOf(mWeb).getWebViewClient();
    }

    private static void idleMs(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void timedLoadReportsTimeoutThenALateFinish() {
        mWeb.setTimeoutTimeMs(3000);
        // With a 3000 ms timeout nothing is reported at 2999 ms, and the timeout fires on the next
        // millisecond.
        mWeb.loadUrl(URL, true);
        assertEquals(URL, shadowOf(mWeb).getLastLoadedUrl());
        idleMs(2999);
        assertEquals("", mLog.toString());
        idleMs(1);
        assertEquals("timeout ", mLog.toString());
        // A finish that arrives after the timeout is still passed on, flagged true.
        mPlatformSide.onPageFinished(mWeb, URL);
        assertEquals("timeout finished:true ", mLog.toString());

        // A later untimed load is not reported as timed out.
        mWeb.loadUrl(URL, true);
        idleMs(3000);
        mWeb.loadUrl(URL);
        mPlatformSide.onPageFinished(mWeb, URL);
        assertEquals("timeout finished:true timeout finished:false ", mLog.toString());
    }

    @Test
    public void chromeClientOfThePackageOrNullIsTaken() {
        // This test passes if none of these calls throws.
        mWeb.setWebChromeClient(new JYWebChromeClient());
        mWeb.setWebChromeClient(null);
        mWeb.setWebViewClient(null);
    }

    @Test
    public void timeoutIsClampedAndStoppedByFinishOrUntimedLoad() {
        // A 500 ms timeout is raised to 1500 ms: the timeout first appears after 1499 + 1 ms.
        mWeb.setTimeoutTimeMs(500);
        mWeb.loadUrl(URL, true);
        idleMs(1499);
        assertEquals("", mLog.toString());
        idleMs(1);
        assertEquals("timeout ", mLog.toString());

        // The finish at 1000 ms stops that load's timer and reports false. A timed load that is
        // then replaced by an untimed one leaves no timer running through 20 s.
        mWeb.loadUrl(URL, true);
        idleMs(1000);
        mPlatformSide.onPageFinished(mWeb, URL);
        mWeb.loadUrl(URL, true);
        mWeb.loadUrl(URL);
        idleMs(20000);
        assertEquals("timeout finished:false ", mLog.toString());
    }

    @Test
    public void loadErrorStopsTimerAndSwallowsOneFinish() {
        // After a load error only the error is reported. No timeout fires, the first finish that
        // follows is dropped, and the next finish is passed on.
        mWeb.loadUrl(URL, true);
        mPlatformSide.onReceivedError(mWeb, -2, "host lookup", URL);
        idleMs(20000);
        mPlatformSide.onPageFinished(mWeb, URL);
        assertEquals("error ", mLog.toString());
        mPlatformSide.onPageFinished(mWeb, URL);
        assertEquals("error finished:false ", mLog.toString());
    }
}
