/*
 * Shows a composition topic page in a WebView and links its header, category buttons and page
 * links to the native composition screens. The page HTML is fetched with Volley under a one-day
 * custom cache and then loaded into the WebView with TOPIC_URL as its base. When a user was passed
 * in, the URL carries a signed login query. ContentView shows loading on each fetch and switches
 * to content when the page finishes, times out or fails; its error retry fetches again. The six
 * category buttons open the composition list with a random default keyword for the category, and
 * some link taps open the detail screen instead of navigating.
 */
package com.jalrevex.math.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrevex.math.R;
import com.jalrevex.math.analysis.DailyReporter;
import com.jalrevex.math.callback.IH5Callback;
import com.jalrevex.math.module.User;
import com.jalrevex.math.request.JYVolley;
import com.jalrevex.math.util.MD5;
import com.jalrevex.math.webjs.jsbridge.BridgeWebView;
import com.jalrevex.math.widget.ContentView;
import com.jalrevex.math.widget.HeaderSearchView;
import com.jalrevex.math.widget.JYWebView;
import com.umeng.analytics.MobclickAgent;
import com.zyt.common.log.LogTag;
import com.zyt.common.util.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;

@Deprecated
@SuppressLint("NewApi")
public class CompositionSearchActivity extends SwipableActivity implements View.OnClickListener,
        HeaderSearchView.HeadViewListener, JYWebView.WebListener, ContentView.ContentListener,
        Response.ResponseListener<String>, BridgeWebView.IWebViewCallback {

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, used as the custom expiry of the cached page
     * response.
     */
    public static final int COMPOSITION_CACHE_TIME_MS = 24 * 60 * 60 * 1000;

    public static final String TAG = LogTag.makeLogTag("CompositionSearchActivity");

    public static final String TOPIC_URL = "http://portal.essay-service.example";
    private ContentView mContentView;
    private JYWebView mWebView;
    private User mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_composition_search);

        initGestures();

        findViewById(R.id.left_view).setOnClickListener(this);

        HeaderSearchView headerSearchView = findView(R.id.search_view);
        headerSearchView.setListener(this);

        // May be null, in which case reloadPage loads TOPIC_URL without login parameters.
        mUser = getIntent().getParcelableExtra("args-user-info");

        mContentView = findView(R.id.content_container);
        mContentView.setContentListener(this);

        mWebView = findView(R.id.webview);
        mWebView.setWebListener(this)
                .enableStackCount(true)
                .setJYWebViewClient(new TopicWebViewClient())
                .setJYWebChromeClient(new JYWebView.JYWebChromeClient());

        // Guarded by SDK level because setMixedContentMode is not available on older releases.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        mWebView.getSettings().setBlockNetworkImage(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        // The WebView itself does not cache; caching of the page response happens in the Volley
        // request built in reloadPage.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Exposes the callback object to page script under the name android; from API 17 on, only
        // its @JavascriptInterface methods can be called from script.
        mWebView.addJavascriptInterface(ih5Callback, "android");

        reloadPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Turns off script and clears the WebView cache as the screen is destroyed.
        mWebView.getSettings().setJavaScriptEnabled(false);
        mWebView.clearCache(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new one; mUser is not read
        // again, so the reload uses the user from onCreate.
        setIntent(intent);

        reloadPage();
    }

    /**
     * Login hooks that page script can call; both overloads only print their arguments.
     */
    private final IH5Callback ih5Callback = new IH5Callback() {

        @Override
        @JavascriptInterface
        public void zuoYeTongAppLogin(String mobileNo, String nickname) {
            System.out.println("0322--> mobile：" + mobileNo);
            System.out.println("0322--> nickName：" + nickname);
        }

        @Override
        @JavascriptInterface
        public void zuoYeTongAppLogin(String mobile) {
            System.out.println("0322--> mobile：" + mobile);
        }
    };

    /**
     * Builds the page URL and queues the HTML fetch, whose result arrives in onResponse or
     * onErrorResponse. With a user, the query holds the URL-encoded mobile and nickname plus sign,
     * the MD5.compile digest of the mobile followed by a fixed suffix.
     */
    private void reloadPage() {
        String url;

        if (mUser != null) {
            String signSource = mUser.mMobile + "SIGN_SECRET_PLACEHOLDER";
            String sign = MD5.compile(signSource);

            try {
                url = TOPIC_URL + "/unifiedLogin/zuoYeTongSSO?mobileNo=" + URLEncoder.encode(String.valueOf(mUser.mMobile), "UTF-8")
                        + "&nickName=" + URLEncoder.encode(String.valueOf(mUser.mNickName), "UTF-8") + "&sign=" + sign;
            } catch (UnsupportedEncodingException e) {
                // The Java platform always supports UTF-8, so this branch is not expected to run.
                throw new AssertionError(e);
            }
        } else {
            url = TOPIC_URL;
        }
        System.out.println(url);

        // Uses the project's custom cache settings with the one-day expiry; the loading view stays
        // up until a response or error arrives.
        Request request = JYVolley.getInstance().newHtmlRequest(url, this)
                .setShouldCache(true)
                .setCustomCache(true)
                .setCustomExpiresTimeMs(COMPOSITION_CACHE_TIME_MS);
        JYVolley.getInstance().getRequestQueue().add(request);
        mContentView.showLoadingView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_view:
                onBackPressed();
                break;

            case R.id.hot1:
                // 说明文
                DailyReporter.getInstance().getCompositionReport().onHotRecommendExpositionAccessTimes();
                MobclickAgent.onEvent(CompositionSearchActivity.this, "button_subject", "button_shuoming");
                onHotItemViewClick(1);
                break;

            case R.id.hot2:
                // 议论文
                DailyReporter.getInstance().getCompositionReport().onHotRecommendArgumentationAccessTimes();
                MobclickAgent.onEvent(CompositionSearchActivity.this, "button_subject", "button_yilun");
                onHotItemViewClick(2);
                break;

            case R.id.hot3:
                // 记叙文
                DailyReporter.getInstance().getCompositionReport().onHotRecommendNarrationAccessTimes();
                MobclickAgent.onEvent(CompositionSearchActivity.this, "button_subject", "button_jixu");
                onHotItemViewClick(3);
                break;

            case R.id.hot4:
                // 话题作文
                DailyReporter.getInstance().getCompositionReport().onHotRecommendTopicCompositionAccessTimes();
                MobclickAgent.onEvent(CompositionSearchActivity.this, "button_subject", "button_huati");
                onHotItemViewClick(4);
                break;

            case R.id.hot5:
                // 诗歌
                DailyReporter.getInstance().getCompositionReport().onHotRecommendPoemAndProseAccessTimes();
                MobclickAgent.onEvent(CompositionSearchActivity.this, "button_subject", "button_shige");
                onHotItemViewClick(5);
                break;

            case R.id.hot6:
                // 其他
                DailyReporter.getInstance().getCompositionReport().onHotRecommendOthersAccessTimes();
                MobclickAgent.onEvent(CompositionSearchActivity.this, "button_subject", "button_qita");
                onHotItemViewClick(6);
                break;
        }
    }

    /**
     * index picks both the subject key and the comma-separated keyword list from two arrays; an
     * index outside either array falls back to that array's last entry. The buttons pass 1 to 6,
     * so entry 0 of each array is never used here.
     */
    void onHotItemViewClick(int index) {
        String[] subjectKeys = getResources().getStringArray(R.array.filter_subject_key);

        String subjectKey;
        if (index >= 0 && index < subjectKeys.length) {
            subjectKey = subjectKeys[index];
        } else {
            subjectKey = subjectKeys[subjectKeys.length - 1];
        }

        final String keyword;

        final String[] defaultKeywords = getResources().getStringArray(R.array.filter_default_keyword);
        final String keywordList;
        if (index >= 0 && index < defaultKeywords.length) {
            keywordList = defaultKeywords[index];
        } else {
            keywordList = defaultKeywords[defaultKeywords.length - 1];
        }
        // A list such as "a,b,c" gives three candidate keywords.
        String[] keywords = keywordList.split(",");

        // 随机选取一个默认关键词
        index = Math.abs(new Random(System.currentTimeMillis()).nextInt()) % keywords.length;
        keyword = keywords[index];
        Intent intent = new Intent(getActivityContext(), CompositionActivity.class);
        // The list screen receives the category key and the chosen keyword, with the
        // enable-keyword flag set to false.
        intent.putExtra("args-subject-key", subjectKey)
                .putExtra("search_key", keyword)
                .putExtra("args-enable-keyword", false);
        startActivity(intent);
    }

    @Override
    public void onLeftViewClick(TextView leftView, boolean isEdit) {

    }

    @Override
    public void onRightViewClick(TextView rightView, boolean isEdit) {

    }

    @Override
    public void onSearchViewClick(EditText searchView, boolean isEdit) {

        MobclickAgent.onEvent(CompositionSearchActivity.this, "input_zuowen");

        DailyReporter.getInstance().getCompositionReport().onHomeInputBoxClick();
        Intent intent = new Intent(getActivityContext(), SearchActivity.class);

        // 以作文状态打开搜索页
        intent.putExtra("args-start-composition-once", true);
        startActivity(intent);
    }

    @Override
    public void doSearch(HeaderSearchView headerSearchView, String query) {

    }

    @Override
    public void onKeyboardSearchClick(boolean isEdit) {
    }

    //-----------------JYWebView--------------------

    @Override
    public void onPageStarted() {
    }

    /**
     * A timeout still shows the web content rather than an error.
     */
    @Override
    public void onTimeout(JYWebView webView) {
        mContentView.showContentView();
    }

    /**
     * Also reached from onErrorResponse; the WebView is hidden here and made visible again by
     * onErrorClick before it fetches again.
     */
    @Override
    public void onError(JYWebView webView) {
        mContentView.showContentView();
        webView.setVisibility(View.GONE);
    }

    @Override
    public void onErrorClick(View view) {
        mContentView.showContentView();
        mWebView.setVisibility(View.VISIBLE);
        reloadPage();
    }

    @Override
    public void onPageFinished() {
        if (mWebView != null) {
            mWebView.canGoBack();
        }
    }

    /**
     * Each call is wrapped separately, so if stopLoading throws, clearView still runs; exceptions
     * from either call are swallowed.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        try {
            view.stopLoading();
        } catch (Exception e) {
        }

        try {
            mWebView.clearView();
        } catch (Exception e) {
        }

        // 避免出现默认的错误界面
    }

    //-----------------Response.ResponseListener--------------------

    @Override
    public void onErrorResponse(VolleyError error) {
        // A network failure and an empty body from onResponse take the same path; error is null in
        // the second case.
        onError(mWebView);
    }

    @Override
    public void onResponse(String content) {
        if (TextUtils.isEmpty(content)) {
            onErrorResponse(null);
        } else {
            // Using TOPIC_URL as the base lets relative links and resources in the HTML resolve
            // against the service root.
            mWebView.loadDataWithBaseURL(TOPIC_URL, content, "text/html", "utf-8", null);
        }
    }

    class TopicWebViewClient extends JYWebView.JYWebViewClient {

        @Override
        public void onPageFinished(JYWebView view, String url, int stackCount, boolean hasPageError) {
            // The base class runs first; after a page error, the content view is left as the error
            // handling set it.
            super.onPageFinished(view, url, stackCount, hasPageError);

            if (hasPageError)
                return;

            mContentView.showContentView();
        }

        // 只处理话题
        @Override
        public boolean shouldOverrideUrlLoading(JYWebView webView, String url, int stackCount) {
            // At a stack count of zero or below, the WebView loads the URL itself.
            if (stackCount <= 0)
                return false;

            Activity activity = (Activity) webView.getContext();

            MobclickAgent.onEvent(activity, "zuowen_topic");

            //go to special page..
            Uri uri = Uri.parse(url);

            String src = uri.getQueryParameter("src");
            // Only links whose src parameter is zyt, in any letter case, are intercepted; other
            // URLs load normally in the WebView.
            if ("zyt".equalsIgnoreCase(src)) {
                boolean isArticle = Strings.equals("artical", uri.getQueryParameter("key")); //artical-作文， sample-范文

                DailyReporter.getInstance().getCompositionReport().onTopicAccess(isArticle);

                // Sent only when isArticle is false.
                if (!isArticle) {
                    MobclickAgent.onEvent(activity, "zuowen_topic_article");
                }

                String title = uri.getQueryParameter("title");
                String content = uri.getQueryParameter("cont");

                Intent intent = new Intent(activity, DetailActivity.class);
                // The detail screen receives the topic flag, the title and content from the query,
                // an empty search key, subjectID 99 and the full link as the source URL.
                intent.putExtra("args-topic", isArticle)
                        .putExtra("title", title)
                        .putExtra("content", content)
                        .putExtra("search_key", "")
                        .putExtra("subjectID", 99)
                        .putExtra("srcUrl", url);

                activity.startActivity(intent);
                return true;
            }

            return false;
        }
    }
}
