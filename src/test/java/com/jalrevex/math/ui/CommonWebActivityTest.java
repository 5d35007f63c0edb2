/*
 * Drives CommonWebActivity under Robolectric with the intents its callers send, then checks
 * through the WebView's shadow what the activity does with them. It covers the URL the activity
 * loads, the title it shows, its cache settings, how its WebViewClient and WebChromeClient react
 * to page events, and how back navigation walks history. start() rebuilds the screen on each call,
 * so every assertion reads the most recently started activity.
 */
package com.jalrevex.math.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.jalrevex.math.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CommonWebActivityTest {

    /**
     * A papers address that already has a query string, so the extra parameters in the first test
     * are joined with "&".
     */
    private static final String PAPERS = "http://m.papers.example/tk/?partner=wechat";

    private CommonWebActivity mActivity;
    private WebView mWeb;
    private ShadowWebView mShadow;

    /** As HomeFragment starts it. */
    private void start(String pageType, String url, String userName) {
        // Adds "userName" only when it is non-null, so page types "1" and "2" are started without
        // it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonWebActivity.class)
                .putExtra("url", url).putExtra("page_type", pageType);
        if (userName != null) {
            intent.putExtra("userName", userName);
        }
        // setup() takes the activity through create, start and resume, so its WebView has already
        // been given its URL before the fields below are read. Each call overwrites all three
        // fields.
        mActivity = Robolectric.buildActivity(CommonWebActivity.class, intent).setup().get();
        mWeb = (WebView) mActivity.findViewById(R.id.adv_detail_webview);
        mShadow = shadowOf(mWeb);
    }

    /**
     * Reads the title bar's current text, which the chrome client may replace after start.
     */
    private String title() {
        return ((TextView) mActivity.findViewById(R.id.title_view)).getText().toString();
    }

    @Test
    public void eachPageTypeOpensItsUrlUnderItsTitle() {
        // The sid the login screens store in the app's preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.jalrevex.math", Context.MODE_PRIVATE)
                .edit().putString("sid", "s42").commit();
        // Type "0" appends the stored sid and the user name, so the expected address is PAPERS +
        // "&zytSid=s42&userName=小明". That page loads with caching off and the cache cleared.
        start("0", PAPERS, "小明");
        assertEquals(PAPERS + "&zytSid=s42&userName=小明", mShadow.getLastLoadedUrl());
        assertEquals("找试卷", title());
        assertEquals(WebSettings.LOAD_NO_CACHE, mWeb.getSettings().getCacheMode());
        assertTrue(mShadow.wasClearCacheCalled());

        // Types "1" and "2" load their URL unchanged; only the title differs.
        start("1", "http://www.yunke.com", null);
        assertEquals("http://www.yunke.com", mShadow.getLastLoadedUrl());
        assertEquals("名师课堂", title());
        start("2", "http://www.yunxiaoyuan.com/CommunityH5/index", null);
        assertEquals("http://www.yunxiaoyuan.com/CommunityH5/index", mShadow.getLastLoadedUrl());
        assertEquals("学习圈", title());
    }

    @Test
    public void pageTitleReplacesTitleAndProgressShowsWhileLoading() {
        start("1", "http://www.yunke.com", null);
        mShadow.getWebChromeClient().onReceivedTitle(mWeb, "名师直播");
        assertEquals("名师直播", title());

        View progress = mActivity.findViewById(R.id.progressBar);
        WebViewClient client = mShadow.getWebViewClient();
        // The finish comes first so the next step shows the bar turning visible again; an error
        // then hides it just as a finish does.
        client.onPageFinished(mWeb, "http://www.yunke.com");
        assertEquals(View.GONE, progress.getVisibility());
        client.onPageStarted(mWeb, "http://www.yunke.com/a", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onReceivedError(mWeb, -2, "host lookup", "http://www.yunke.com/a");
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void lkmeLinksGoToTheSystemOthersLoadInPlace() {
        start("2", "http://www.yunxiaoyuan.com/CommunityH5/index", null);
        WebViewClient client = mShadow.getWebViewClient();
        String deepLink = "https://lkme.cc/AbC/x?id=1";
        // The trailing space checks that the link is trimmed: the ACTION_VIEW intent carries the
        // parsed link without it, and the WebView keeps its first page.
        assertTrue(client.shouldOverrideUrlLoading(mWeb, deepLink + " "));
        Intent view = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(deepLink), view.getData());
        assertEquals("http://www.yunxiaoyuan.com/CommunityH5/index", mShadow.getLastLoadedUrl());

        // Any other link also returns true, but the activity loads it in the same WebView itself.
        assertTrue(client.shouldOverrideUrlLoading(mWeb, "http://www.yunxiaoyuan.com/a"));
        assertEquals("http://www.yunxiaoyuan.com/a", mShadow.getLastLoadedUrl());

        // No app takes the link: the WebView is left to load it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, Robolectric makes startActivity throw when nothing resolves the
        // intent, and the handler then answers false.
        assertFalse(client.shouldOverrideUrlLoading(mWeb, deepLink));
    }

    @Test
    public void backWalksHistoryThenCloses() {
        start("1", "http://www.yunke.com", null);
        // Three history entries leave two steps back.
        mShadow.pushEntryToHistory("http://www.yunke.com");
        mShadow.pushEntryToHistory("http://www.yunke.com/a");
        mShadow.pushEntryToHistory("http://www.yunke.com/b");
        // The title bar's left button and the back key follow the same rule: go back while the
        // history allows it.
        mActivity.findViewById(R.id.left_view).performClick();
        assertEquals(1, mShadow.getGoBackInvocations());
        // onKeyDown returns true because it used the back key to go back rather than close.
        assertTrue(mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(2, mShadow.getGoBackInvocations());
        assertFalse(mActivity.isFinishing());
        // The shadow counts a goBack only when one is possible and drops an entry each time. After
        // two, no history is left, so this press finishes the activity and the count stays at 2.
        mActivity.findViewById(R.id.left_view).performClick();
        assertEquals(2, mShadow.getGoBackInvocations());
        assertTrue(mActivity.isFinishing());
    }
}
