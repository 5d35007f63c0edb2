package com.jalrevex.math.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalrevex.math.util.DensityUtil;
import com.jalrevex.math.webjs.widgets.ProgressWebView;
import com.zyt.common.log.LogUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

@SuppressWarnings("unused")
public class JYWebView extends ProgressWebView {

    public static final String TAG = "JYWebView";

    /**
     * Timeouts are clamped between these bounds; the default timeout starts at the maximum, 9000
     * ms.
     */
    public static final int DEFAULT_MINIMUM_TIME_MS = 1500;
    public static final int DEFAULT_MAXIMUM_TIME_MS = 9000;

    private boolean mStackCountEnabled;
    private boolean mPaddingEnabled;

    private WebListener mWebListener;
    private OnAnimScrollListener mScrollListener;

    /**
     * The time before calling {@link WebListener#onTimeout(JYWebView)}
     */
    private long mTimeoutTimeMs;
    private long mMinimumTimeoutTimeMs = DEFAULT_MINIMUM_TIME_MS;
    private long mMaximumTimeoutTimeMs = DEFAULT_MAXIMUM_TIME_MS;

    private boolean mIsHidden;
    private int mAnimHeight;
    private JYWebViewTimeoutRunnable mTimeoutRunnable;

    public JYWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mTimeoutTimeMs = DEFAULT_MAXIMUM_TIME_MS;
        mTimeoutRunnable = new JYWebViewTimeoutRunnable(this);
    }

    /**
     * True to enable the padding of the webView.
     */
    public JYWebView enablePadding(boolean enable) {
        mPaddingEnabled = enable;
        return this;
    }

    public JYWebView enableStackCount(boolean enable) {
        mStackCountEnabled = enable;
        return this;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
        if (client != null && !(client instanceof JYWebViewClient)) {
            throw new IllegalArgumentException("JYWebView client should be a instance of JYWebViewClient.");
        }
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        super.setWebChromeClient(client);
        // null clears the client; the package's own JYWebChromeClient is taken as well as the
        // nested one.
        if (client != null && !(client instanceof JYWebChromeClient)
                && !(client instanceof com.jalrevex.math.widget.JYWebChromeClient)) {
            throw new IllegalArgumentException("JYWebView client should be a instance of JYWebChromeClient.");
        }
    }

    public JYWebView setJYWebViewClient(JYWebViewClient client) {
        setWebViewClient(client);
        return this;
    }

    public JYWebView setJYWebChromeClient(JYWebChromeClient client) {
        setWebChromeClient(client);
        return this;
    }

    public JYWebView setJYOverScrollMode(int mode) {
        super.setOverScrollMode(mode);
        return this;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public JYWebView setJavaScriptEnabled(boolean enable) {
        getSettings().setJavaScriptEnabled(enable);
        return this;
    }

    private void setTimeoutRunnable(boolean start) {
        if (start) mTimeoutRunnable.start();
        else mTimeoutRunnable.stop();
    }

    @Override
    public void loadUrl(String url) {
        // We don't count the possibility of timeout by default.
        loadUrl(url, false);
    }

    /**
     * Only loads started with timeout true arm the timer; false stops any running one.
     */
    public void loadUrl(String url, boolean timeout) {
        super.loadUrl(url);
        setTimeoutRunnable(timeout);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        // We don't count the possibility of timeout by default.
        loadUrl(url, additionalHttpHeaders, false);
    }

    public void loadUrl(String url, Map<String, String> additionalHttpHeaders, boolean timeout) {
        super.loadUrl(url, additionalHttpHeaders);
        setTimeoutRunnable(timeout);
    }

    @Override
    public void postUrl(String url, byte[] postData) {
        // We don't count the possibility of timeout by default.
        postUrl(url, postData, false);
    }

    public void postUrl(String url, byte[] postData, boolean timeout) {
        super.postUrl(url, postData);
        setTimeoutRunnable(timeout);
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        // We don't count the possibility of timeout by default.
        loadData(data, mimeType, encoding, false);
    }

    public void loadData(String data, String mimeType, String encoding, boolean timeout) {
        super.loadData(data, mimeType, encoding);
        setTimeoutRunnable(timeout);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // We don't count the possibility of timeout by default.
        loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl, false);
    }

    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
                                    String historyUrl, boolean timeout) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        setTimeoutRunnable(timeout);
    }

    /**
     * Clear the history and cache of the webView, then call the page's clear() script.
     */
    public JYWebView clear() {
        clearHistory();
        clearCache(true);
        // Runs a page script named clear(); with no such function the call has no effect.
        loadUrl("javascript:clear();");
        return this;
    }

    @Override
    public void stopLoading() {
        super.stopLoading();
        mTimeoutRunnable.stop();
    }

    public JYWebView setWebListener(WebListener listener) {
        mWebListener = listener;
        return this;
    }

    public JYWebView setTimeoutTimeMs(long ms) {
        // Clamped to the current bounds, e.g. 500 becomes 1500 and 20000 becomes 9000 with
        // defaults.
        if (ms < mMinimumTimeoutTimeMs) ms = mMinimumTimeoutTimeMs;
        else if (ms > mMaximumTimeoutTimeMs) ms = mMaximumTimeoutTimeMs;
        mTimeoutTimeMs = ms;
        return this;
    }

    public JYWebView setMinimumTimeoutTimeMs(long ms) {
        // Bounds can only be narrowed from the defaults; the current timeout is pulled inside
        // them.
        mMinimumTimeoutTimeMs = Math.max(ms, DEFAULT_MINIMUM_TIME_MS);
        mTimeoutTimeMs = Math.max(mMinimumTimeoutTimeMs, mTimeoutTimeMs);
        return this;
    }

    public JYWebView setMaximumTimeoutTimeMs(long ms) {
        mMaximumTimeoutTimeMs = Math.min(ms, DEFAULT_MAXIMUM_TIME_MS);
        mTimeoutTimeMs = Math.min(mMaximumTimeoutTimeMs, mTimeoutTimeMs);
        return this;
    }

    /**
     * Set a scroll listener to listen to the anim scroll and etc.
     */
    public JYWebView setAnimScrollListener(OnAnimScrollListener listener, int animHeight) {
        mScrollListener = listener;
        mAnimHeight = animHeight;
        return this;
    }

    public JYWebView setWebPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        return this;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mAnimHeight == 0 || mScrollListener == null) return;
        if (t >= mAnimHeight) {
            if (!mIsHidden) {
                if (t > oldt) {
                    mScrollListener.onAnimScrollHidden();
                    mIsHidden = true;
                }
            } else {
                if (t < oldt) {
                    // Prevent leave or enter accidental.
                    if (Math.abs(t - oldt) > DensityUtil.dip2px(getContext(), 2.0F)) {
                        mScrollListener.onAnimScrollShown();
                        mIsHidden = false;
                    }
                }
            }
        } else {
            if (mIsHidden && oldt > mAnimHeight) {
                mScrollListener.onAnimScrollShown();
                mIsHidden = false;
            }
        }
        if (computeVerticalScrollRange() <= getScrollY() + getHeight()) {
            mScrollListener.onScrollToBottom();
            if (mIsHidden) {
                mScrollListener.onAnimScrollShown();
                mIsHidden = false;
            }
        } else if (getScrollY() == 0) {
            mScrollListener.onScrollToTop();
        }
    }

    /**
     * Listener
     */
    public static interface OnAnimScrollListener {
        public void onAnimScrollHidden();

        public void onAnimScrollShown();

        public void onScrollToBottom();

        public void onScrollToTop();
    }

    /**
     * WebListener handles something important when the webView is loading
     * something.
     * <p/>
     * <p/>
     * <strong>
     * NOTE: You must set the listener to the JYWebView via {@link JYWebView#setWebListener(WebListener)}.
     * </strong>
     */
    public static interface WebListener {
        /**
         * Listen to the timeout action runned by {@link android.webkit.WebView}.
         */
        public void onTimeout(JYWebView webView);

        /**
         * Listen to the error action runned by {@link android.webkit.WebView}.
         */
        public void onError(JYWebView webView);
    }

    /**
     * JYWebViewClient is a notice to listen the situatuion such as timeout etc while webView
     * is loading something.
     */
    public static class JYWebViewClient extends WebViewClient {

        private boolean mErrorHappens;

        /**
         * Rewrite this method to get a position when this method overrided.
         * <p/>
         * Attention please, if the {@link JYWebView#mStackCountEnabled} field
         * was set to false, the value of {@code stackCount} was set to -1 by default.
         */
        public boolean shouldOverrideUrlLoading(final JYWebView view, final String url, final int stackCount) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        @SuppressWarnings("deprecation")
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            final JYWebView jyWebView = (JYWebView) view;
            int stackCount = -1;
            // Stack size is only computed when enabled, because copying the history list costs
            // work; otherwise -1 is passed.
            if (jyWebView.mStackCountEnabled) {
                final WebBackForwardList webList = view.copyBackForwardList();
                stackCount = webList.getSize();
            }
            return shouldOverrideUrlLoading(jyWebView, url, stackCount);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            final JYWebView jyWebView = (JYWebView) view;
            // Errors cancel the timer; the flag is only set when a listener exists, so without one
            // onPageFinished still runs normally.
            jyWebView.mTimeoutRunnable.stop();
            if (jyWebView.mWebListener != null) {
                jyWebView.mWebListener.onError(jyWebView);
                mErrorHappens = true;
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // After a reported error the next finish is swallowed once, so the subclass hook does
            // not see a failed page as loaded.
            if (mErrorHappens) {
                mErrorHappens = false;
                return;
            }
            final JYWebView jyWebView = (JYWebView) view;
            // Read before stop() and the padding script load, which reset it.
            final boolean timeout = jyWebView.mTimeoutRunnable.mTimeout;
            jyWebView.mTimeoutRunnable.stop();
            if (jyWebView.mPaddingEnabled) {
                // Padding is applied as body margin in CSS order top, right, bottom, left; "void
                // 0" keeps the javascript URL from replacing the page.
                view.loadUrl("javascript:document.body.style.margin=\"" +
                        jyWebView.getPaddingTop() + "px " +
                        jyWebView.getPaddingRight() + "px " +
                        jyWebView.getPaddingBottom() + "px " +
                        jyWebView.getPaddingLeft() + "px\";void 0");
            }
            // timeout tells the hook whether the timer fired before the page finished.
            onPageFinished(jyWebView, url, jyWebView.getProgress(), timeout);
        }

        public void onPageFinished(JYWebView view, String url, int progress, boolean timeout) {
            super.onPageFinished(view, url);
        }
    }

    public static class JYWebChromeClient extends WebChromeClient {
    }

    public static class JYWebViewTimeoutRunnable implements Runnable {

        /**
         * Held weakly so a pending timer does not keep the view alive; start and stop assume the
         * view still exists.
         */
        private final WeakReference<JYWebView> mView;
        private boolean mTimeout = false;

        public JYWebViewTimeoutRunnable(JYWebView view) {
            mView = new WeakReference<JYWebView>(view);
        }

        public void start() {
            JYWebView view = mView.get();
            view.removeCallbacks(this);
            view.postDelayed(this, view.mTimeoutTimeMs);
            // The flag is reset on each start, so it only reflects the current load.
            mTimeout = false;
        }

        public void stop() {
            mView.get().removeCallbacks(this);
            // A stopped timer no longer speaks for the load that follows.
            mTimeout = false;
        }

        @Override
        public void run() {
            JYWebView view = mView.get();
            if (view == null) {
                LogUtils.i(TAG, "TimeoutRunnable has been recycled.");
                return;
            }
            // When the time counts out, call it's onTimeout() method.
            if (view.mWebListener != null) {
                view.mWebListener.onTimeout(view);
            }
            mTimeout = true;
        }
    }
}
