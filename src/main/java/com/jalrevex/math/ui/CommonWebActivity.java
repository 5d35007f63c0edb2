/*
 * Hosts a WebView page whose URL and page_type arrive in the launching Intent, with a title bar
 * whose text follows the loaded page. Type "0" appends the stored sid and the userName extra to
 * the URL before loading. Pages are loaded without cache, links stay inside the WebView except
 * those routed to an external viewer, and both the title's back button and the hardware Back key
 * step back through the WebView history before closing the activity.
 */
package com.jalrevex.math.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrevex.math.R;

@SuppressLint("SetJavaScriptEnabled")
public class CommonWebActivity extends SwipableActivity implements OnClickListener {

    private Activity mContext = this;
    private WebView mWebView;
    private ProgressBar progressBar = null;

    private TextView mTvTitle;
    private TextView mTvLeftView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_web);
        // Null when no sid has been stored, in which case type "0" appends the literal text
        // "null".
        String sid = getPreferences().getString("sid", null);

        mTvTitle = findViewById(R.id.title_view);
        String type = getIntent().getStringExtra("page_type");
        String webUrl = getIntent().getStringExtra("url");
        // These titles show only until the page reports its own title, which onReceivedTitle then
        // sets.
        if ("0".equals(type)) {
            mTvTitle.setText("找试卷");
            // Appended with "&", so the incoming URL is expected to already carry a query string.
            webUrl = webUrl + "&zytSid=" + sid +"&userName=" + getIntent().getStringExtra("userName");
        } else if ("1".equals(type)) {
            mTvTitle.setText("名师课堂");
        } else if ("2".equals(type)) {
            mTvTitle.setText("学习圈");
        }

        mTvLeftView = findViewById(R.id.left_view);
        mTvLeftView.setOnClickListener(this);

        progressBar = findViewById(R.id.progressBar);
        mWebView = findViewById(R.id.adv_detail_webview);
        WebSettings webSettings = mWebView.getSettings();
        // Together with the clears below, each open fetches the page afresh instead of using
        // anything stored earlier.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.clearHistory();
        mWebView.clearFormData();
        mWebView.clearCache(true);

        webSettings.setJavaScriptEnabled(true);
        mWebView.loadUrl(webUrl);
        mWebView.setWebViewClient(new HelloWebViewClient());
        // Replaces the title bar text with every title the page reports.
        final WebChromeClient webChromeClient = new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                mTvTitle.setText(title);
            }

        };
        mWebView.setWebChromeClient(webChromeClient);
    }

    /**
     * 返回按钮: 网页可后退时后退, 否则关闭页面.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.left_view) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                onBackPressed();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only while the WebView has history; otherwise the activity handles it
        // as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // URLs containing this marker are sent to whatever activity handles ACTION_VIEW for
            // them; if that start throws, false lets the WebView load the URL itself.
            if(null != url && url.contains("lkme")){

                try{
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(url.trim());
                    intent.setData(uri);
                    startActivity(intent);
                    return true;
                }catch(Exception e){
                    return false;
                }
            }
            // Any other link is loaded in this same WebView, so it stays in its back history.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The progress bar is shown when a page starts and hidden when it finishes or reports
            // an error.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            progressBar.setVisibility(View.GONE);
        }
    }
}
