/*
 * Shows one question or article in a web view, taken either from a locally saved HTML copy or from
 * the network, and lets the user favourite, share, take a photo or start a text search from it.
 * The host activity supplies the URL, subject, content and title through DetailCallback.
 * reloadContent starts ContentLoader, and its result arrives in onLoadComplete. There the page is
 * rendered directly, loaded by URL, or fetched with a Volley request. The web view's tag holds the
 * current page HTML, filled by the loader, by the request or by a JavaScript callback. A favourite
 * click reads that tag, runs ContentFavoriteTask in the background and then broadcasts the add or
 * delete locally; if no HTML was at hand, the page's JavaScript is asked to pass its HTML back
 * through saveSource.
 */
package com.jalrevex.math.ui;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrevex.math.JalrevexApplication;
import com.jalrevex.math.R;
import com.jalrevex.math.analysis.DailyReporter;
import com.jalrevex.math.content.DBHelper;
import com.jalrevex.math.module.FavoriteExam;
import com.jalrevex.math.module.ShareModel;
import com.jalrevex.math.request.JYVolley;
import com.jalrevex.math.util.FileUtils;
import com.jalrevex.math.widget.CheckedImageView;
import com.jalrevex.math.widget.ContentView;
import com.jalrevex.math.widget.HeaderSearchView;
import com.jalrevex.math.widget.JYToast;
import com.jalrevex.math.widget.JYWebView;
import com.jalrevex.math.widget.ShareBox;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.zyt.common.BaseFragment;
import com.zyt.common.content.TrackAsyncTask;
import com.zyt.common.util.Strings;

import org.json.JSONObject;

public class DetailFragment extends BaseFragment implements View.OnClickListener, JYWebView.WebListener,
        Loader.OnLoadCompleteListener<DetailFragment.ContentLoadResult>, JYWebView.OnAnimScrollListener {
    public static final String TAG = "DetailFragment";

    /**
     * Id under which this fragment registers with mContentLoader; onLoadComplete ignores results
     * carrying any other id.
     */
    public static final int FAVORITE_LOADER_ID = 0;

    private View mTitleView, mFooterView;

    private HeaderSearchView mHeaderView;

    private ContentView mContentView;

    private JYWebView mWebView;

    private DetailCallback mCallback;

    private CheckedImageView mFavoriteView;

    private View mCameraView, mSearchView, mShareView;

    private ProgressBar mProgressView;

    /**
     * Set when a link is allowed to load inside the current page; while set, the chrome client
     * drives the progress bar, and it is cleared once progress reaches 100.
     */
    private boolean mProgressShown;

    /**
     * Outstanding network fetch of page HTML; cancelled before a new one is issued and in
     * onDestroy.
     */
    private Request mHtmlRequest;

    /**
     * Running favourite toggle; a new click cancels the previous one before starting another.
     */
    private ContentFavoriteTask mFavoriteTask;

    private ContentLoader mContentLoader;

    /**
     * Created on the first share click and reused after that; dismissed in onDestroy.
     */
    private ShareBox mShareBox;

    /**
     * URL for which a saveSource JavaScript callback is expected. It is written on the UI thread
     * in onSuccess and read on the JavaScript bridge thread, so it is volatile and is consumed
     * under the fragment's lock.
     */
    private volatile String mPendingSourceUrl;

    /**
     * Reports a share result: status 200 shows the success toast, and any other status shows the
     * cancel text, with the no-permission text appended only for status -101.
     */
    private final SocializeListeners.SnsPostListener mPostListener = new SocializeListeners.SnsPostListener() {

        @Override
        public void onStart() {
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity) {
            if (stCode == 200) {
                JYToast.makeText(JalrevexApplication.getInstance().getApplicationContext(), R.string.share_success,
                        Toast.LENGTH_SHORT).show();
            } else {
                String temp = "";

                if (stCode == -101) {
                    temp = JalrevexApplication.getInstance().getString(R.string.share_no_permission);
                }
                // Only the failure path checks attachment, because getString on a detached
                // fragment throws.
                if (DetailFragment.this.getActivity() != null) {
                    JYToast.makeText(JalrevexApplication.getInstance().getApplicationContext(),
                            DetailFragment.this.getString(R.string.share_cancel) + temp, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast if the host does not implement DetailCallback, since every later load, click
        // and page callback reads its data through mCallback.
        if (!(activity instanceof DetailCallback)) {
            throw new IllegalArgumentException("Activity use DetailFragment" + "should implements DetailCallback");
        }

        mCallback = (DetailCallback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedState) {
        return inflater.inflate(R.layout.fragment_detail, container, false);
    }

    /**
     * Binds the views and wires the web view with a JavaScript bridge named javainterface, which
     * getHtml and saveSource depend on. Creating the loader and calling reloadContent come last
     * because reloadContent uses every view set up above.
     */
    @Override
    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHeaderView = findView(R.id.header);
        mFooterView = findView(R.id.footer);
        mContentView = findView(R.id.content_container);
        mWebView = findView(R.id.content);
        mProgressView = findView(R.id.progress);
        mTitleView = findView(R.id.title);

        mHeaderView.setListener(new HeaderSearchView.SimpleHeadViewListener() {
            @Override
            public void onLeftViewClick(TextView view, boolean isEdit) {
                onFragmentBackPressed();
            }

            @Override
            public void onSearchViewClick(EditText editor, boolean isEdit) {
                super.onSearchViewClick(editor, isEdit);
                // The search box does not edit in place; it opens SearchActivity with the flag
                // below set to true.
                Intent intent = new Intent(getActivityContext(), SearchActivity.class).putExtra(
                        "args-start-composition-once", true);
                startActivity(intent);
            }
        });

        mFavoriteView = findView(R.id.btn_detail_favo);
        mCameraView = findView(R.id.btn_detail_camera);
        mSearchView = findView(R.id.btn_detail_text);
        mShareView = findView(R.id.btn_detail_share);
        mShareView.setOnClickListener(this);
        mCameraView.setOnClickListener(this);
        mSearchView.setOnClickListener(this);
        mFavoriteView.setOnClickListener(this);
        mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(this, "javainterface");
        mWebView.setWebListener(this).enableStackCount(true).enablePadding(true)
                .setJYWebViewClient(new DetailWebViewClient()).setJYWebChromeClient(new WebViewChromeClient());

        // The header height is still zero during onViewCreated, so it is read in a posted runnable
        // that runs after the view is attached. This replaces the scroll threshold and padding set
        // in reloadContent with the measured height.
        mHeaderView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.setAnimScrollListener(DetailFragment.this, mHeaderView.getHeight());
                mWebView.setPadding(0, mHeaderView.getHeight(), 0, 0);
            }
        });

        // Retry on the error view shows the same placeholder reloadContent picks for the subject,
        // then forces the loader to run again.
        mContentView.setContentListener(new ContentView.ContentListener() {
            @Override
            public void onErrorClick(View view) {
                if (mCallback.getSubject() == 99) {
                    mContentView.showLoadingView();
                } else {
                    mContentView.showSolvingView();
                }
                mContentLoader.forceLoad();
            }
        });

        // The loader is used directly, not through a LoaderManager, so the listener is registered
        // here and unregistered and reset by hand in onDestroyView.
        mContentLoader = new ContentLoader(getActivityContext());
        mContentLoader.registerListener(FAVORITE_LOADER_ID, this);
        reloadContent();
    }

    /**
     * Restarts loading for whatever mCallback currently reports, so it can be called again when
     * the host switches to another item. Subject 99 shows the loading placeholder and other
     * subjects show the solving one.
     */
    public void reloadContent() {
        if (mCallback.getSubject() == 99) {
            mContentView.showLoadingView();
        } else {
            mContentView.showSolvingView();
        }
        mContentLoader.forceLoad();
        DailyReporter.getInstance().getBaseReport().getDetailReport().start();
        // Clearing the tag lets onLoadComplete, the request or the getHtml callback store the new
        // page's HTML; a leftover value would otherwise be saved with the next favourite.
        mWebView.setTag(null);
        mWebView.clearCache(false);
        mFavoriteView.setChecked(false);
        // A topic page hides the footer, shows the title as header tips and pads by the
        // search-header height; other pages show the footer, put the title on the left and pad by
        // the plain header height.
        if (mCallback.isTopicView()) {
            mHeaderView.hideSearchView(false);
            mFooterView.setVisibility(View.GONE);
            mHeaderView.setTips("专题：" + mCallback.getDetailTitle());
            mHeaderView.setLeftText(0);
            mWebView.setAnimScrollListener(this, mHeaderView.getHeight());
            mWebView.setPadding(0, (int) getResources().getDimension(R.dimen.top_header_search_height), 0, 0);
        } else {
            mFooterView.setVisibility(View.VISIBLE);
            mHeaderView.hideSearchView(true);
            mHeaderView.setLeftText(mCallback.getDetailTitle());
            mWebView.setAnimScrollListener(this, mHeaderView.getHeight());
            mWebView.setPadding(0, (int) getResources().getDimension(R.dimen.top_header_height), 0, 0);
        }
    }

    @Override
    public boolean onFragmentBackPressed() {
        // The activity handles back, and the event is always reported as consumed.
        onActivityBackPressed();
        return true;
    }

    @Override
    public void onDestroyView() {
        // Detaching and resetting the loader keeps a load that finishes later from calling into
        // views that no longer exist; the daily report is then saved.
        super.onDestroyView();
        mContentLoader.unregisterListener(this);
        mContentLoader.reset();
        DailyReporter.getInstance().saveReport();
    }

    @Override
    public void onClick(View view) {
        // 相机
        if (view == mCameraView) {
            DailyReporter.getInstance().getCameraReport().onEntryFromDetail();
            DailyReporter.getInstance().getDetailReport().onCameraClick();
            MobclickAgent.onEvent(getActivityContext(), "camera_all", "\u8be6\u60c5\u9875\u62cd\u7167\u6309\u94ae");
            MobclickAgent.onEvent(getActivityContext(), "detail_button_all",
                    "\u8be6\u60c5\u9875\u62cd\u7167\u6309\u94ae");
            Intent intent = new Intent(getActivity(), CameraActivity.class);
            // The camera screen receives the host's newResult flag.
            intent.putExtra("flag-new-result", mCallback.newResult());
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            return;
        }

        // 文字搜索
        if (view == mSearchView) {

            DailyReporter.getInstance().getDetailReport().onTextClick();

            MobclickAgent.onEvent(getActivity(), "input_click", "\u4e3b\u9875\u8f93\u5165\u6846");
            MobclickAgent.onEvent(getActivityContext(), "detail_button_all",
                    "\u8be6\u60c5\u9875\u6587\u5b57\u641c\u7d22");

            Intent intent;
            // Subject 99 opens CompositionSearchActivity and also finishes the current activity
            // after starting it; other subjects open InputActivity with the math keypad and the
            // newResult flag.
            if (mCallback.getSubject() == 99) {
                intent = new Intent(getActivity(), CompositionSearchActivity.class);
            } else {
                intent = new Intent(getActivity(), InputActivity.class);
                intent.putExtra("flag-new-result", mCallback.newResult());
                intent.putExtra("isShowMathKeypad", true);
            }
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            if (mCallback.getSubject() == 99) {
                getActivity().finish();
            }
            return;
        }

        // 分享
        if (view == mShareView) {
            DailyReporter.getInstance().getDetailReport().onShareClick();
            MobclickAgent.onEvent(getActivity(), "common_click", "\u8be6\u60c5\u9875-\u9898\u76ee\u5206\u4eab");
            MobclickAgent.onEvent(getActivityContext(), "detail_button_all",
                    "\u8be6\u60c5\u9875\u9898\u76ee\u5206\u4eab");

            // getShareModel returns null if building the model threw, and then no share box is
            // shown.
            ShareModel shareModel = getShareModel();

            if (shareModel == null) {
                return;
            }

            if (mShareBox == null) {
                mShareBox = new ShareBox(getActivity());
                mShareBox.setSnsPostListener(mPostListener);
            }
            mShareBox.setShareModel(shareModel);
            mShareBox.show();
            return;
        }

        if (view == mFavoriteView) {
            DailyReporter.getInstance().getDetailReport().onFavoriteClick();
            MobclickAgent.onEvent(getActivityContext(), "detail_button_all", "\u8be6\u60c5\u9875\u6536\u85cf");
            // 数据加载完毕
            if (!mContentView.isContentShown()) {
                return;
            }

            // Only the latest click's task is allowed to finish.
            if (mFavoriteTask != null) {
                mFavoriteTask.cancel(true);
            }
            String url = mCallback.getUrl();
            int sub = mCallback.getSubject();
            // The button state before the click decides the operation: true removes the favourite
            // and false adds it.
            boolean checked = mFavoriteView.isChecked();
            String content = mCallback.getContent();
            // The tag may still be null when no HTML reached it; the task then asks the page for
            // it after adding.
            String htmlData = (String) mWebView.getTag();

            mFavoriteTask = new ContentFavoriteTask();
            mFavoriteTask.executeParallel(url, sub, checked, content, htmlData);
        }
    }

    /**
     * url is the original URL when a saved copy exists, or the URL with device info and client
     * appended otherwise; htmlData is set only when a saved copy exists.
     */
    static class ContentLoadResult {
        String url;

        String htmlData;

        boolean isFavorite;
    }

    /**
     * Three outcomes. With no URL the error view is shown. Saved HTML is rendered at once with a
     * null base URL and the content view is shown here. Otherwise subject 99 loads the URL in the
     * web view, and other subjects fetch the HTML with Volley and render it with the URL as base
     * so that relative links resolve. In the two network cases, onPageFinished shows the content
     * view later.
     */
    @Override
    public void onLoadComplete(Loader<ContentLoadResult> loader, final ContentLoadResult data) {
        if (loader.getId() == FAVORITE_LOADER_ID) {
            if (data == null || TextUtils.isEmpty(data.url)) {
                mContentView.showErrorView();
            } else if (!TextUtils.isEmpty(data.htmlData)) {
                mWebView.setTag(data.htmlData);
                mWebView.loadDataWithBaseURL(null, data.htmlData, "text/html", "UTF-8", null);
                mFavoriteView.setChecked(data.isFavorite);
                mContentView.showContentView();
            } else {
                if (mCallback.getSubject() == 99) {
                    mWebView.loadUrl(data.url, true);
                    mFavoriteView.setChecked(data.isFavorite);
                } else {
                    // An earlier request is cancelled so its late response cannot overwrite this
                    // page.
                    if (mHtmlRequest != null) {
                        mHtmlRequest.cancel();
                    }
                    mHtmlRequest = JYVolley.getInstance().newHtmlRequest(data.url,
                            new Response.SimpleResponseListener<String>() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    mContentView.showErrorView();
                                }

                                @Override
                                public void onResponse(String result) {
                                    if (TextUtils.isEmpty(result)) {
                                        mContentView.showErrorView();
                                    } else {
                                        // Storing the fetched HTML as the tag lets a favourite
                                        // save it without the JavaScript round trip.
                                        mWebView.setTag(result);
                                        mWebView.loadDataWithBaseURL(data.url, result, "text/html", "utf-8", null);
                                        mFavoriteView.setChecked(data.isFavorite);
                                    }
                                }
                            });
                    JYVolley.getInstance().getRequestQueue().add(mHtmlRequest);
                }
            }
        }
    }

    @Override
    public void onTimeout(JYWebView webView) {
        // Stops the load, shows the error view and reports the detail load as failed.
        webView.stopLoading();
        mContentView.showErrorView();
        DailyReporter.getInstance().getBaseReport().getDetailReport().finish(false);
    }

    @Override
    public void onError(JYWebView webView) {
        mContentView.showErrorView();
        DailyReporter.getInstance().getBaseReport().getDetailReport().finish(false);
    }

    @Override
    public void onScrollToTop() {
    }

    @Override
    public void onScrollToBottom() {

    }

    @Override
    public void onDestroy() {
        // Cancels the pending request and favourite task and dismisses the share box, clearing
        // each reference.
        super.onDestroy();
        if (mHtmlRequest != null) {
            mHtmlRequest.cancel();
            mHtmlRequest = null;
        }

        if (mFavoriteTask != null) {
            mFavoriteTask.cancel(true);
            mFavoriteTask = null;
        }

        if (mShareBox != null) {
            mShareBox.dismiss();
            mShareBox = null;
        }
    }

    @Override
    public void onAnimScrollHidden() {
        // The title slides up and the footer slides down out of view.
        scrollToggleView(mTitleView, true, true);
        scrollToggleView(mFooterView, false, true);
    }

    @Override
    public void onAnimScrollShown() {
        scrollToggleView(mTitleView, true, false);
        scrollToggleView(mFooterView, false, false);
    }

    /**
     * top sets the direction: hiding with top true moves the view up by its own height (a 120 px
     * title goes to translationY -120), and with top false it moves down by that height; showing
     * returns it to 0. Each call starts a new 500 ms animation.
     */
    private void scrollToggleView(View view, boolean top, boolean hidden) {
        if (hidden) {
            ObjectAnimator animator;
            animator = ObjectAnimator.ofFloat(view, "translationY", (top ? -1 : 1) * view.getHeight());
            animator.setDuration(500);
            animator.start();
        } else {
            ObjectAnimator animator;
            animator = ObjectAnimator.ofFloat(view, "translationY", 0);
            animator.setDuration(500);
            animator.start();
        }
    }

    /**
     * Data for the current item, supplied by the host. Its methods are called on the UI thread and
     * also from ContentLoader.loadInBackground and writeSource on worker threads.
     */
    public interface DetailCallback {
        int getSubject();

        String getUrl();

        String getContent();

        String getDetailTitle();

        String getKeyword();

        boolean newResult();

        boolean isTopicView();
    }

    /**
     * Called from page JavaScript after a load when no HTML was known. Only the first value is
     * kept, so HTML set by the loader or the request is never replaced.
     */
    @JavascriptInterface
    public void getHtml(String html) {
        if (mWebView.getTag() == null) {
            mWebView.setTag(html);
        }
    }

    /**
     * Accepts only the callback for the URL recorded in mPendingSourceUrl. The check and the clear
     * happen under the fragment's lock, so a repeated callback for the same URL writes the file
     * once, and a callback for another URL is dropped. The file write happens outside the lock.
     */
    @JavascriptInterface
    public void saveSource(final String html, final String url, final int subject) {
        synchronized (this) {
            if (url == null || !url.equals(mPendingSourceUrl)) {
                return;
            }
            mPendingSourceUrl = null;
        }
        writeSource(html, url, subject);
    }

    /**
     * Writes the HTML on a parallel background task, to the article store for subject 99 and to
     * the math store otherwise. The tag is updated only if the host still shows the same URL. Any
     * exception from the write is swallowed.
     */
    private void writeSource(final String html, final String url, final int subject) {
        TrackAsyncTask.executeParallel(new Runnable() {

            @Override
            public void run() {
                try {
                    if (subject == 99) {
                        FileUtils.saveFavoArticleHtml(html, url);
                    } else {
                        FileUtils.saveFavoMathHtml(html, url);
                    }
                    if (mCallback.getUrl().equals(url)) {
                        mWebView.setTag(html);
                    }
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Decides where the page comes from. A saved HTML copy marks the item as a favourite, and a
     * database record is recreated from the copy if none exists. Without a copy, the favourite
     * state comes from the database and the URL becomes, for example, u&<device
     * info>&client=android for a URL u.
     */
    class ContentLoader extends AsyncTaskLoader<ContentLoadResult> {

        public ContentLoader(Context context) {
            super(context);
        }

        @Override
        public ContentLoadResult loadInBackground() {
            String url = mCallback.getUrl();
            ContentLoadResult data = new ContentLoadResult();
            data.url = url;
            data.htmlData = FileUtils.getFavoHtmlByUrl(url);

            if (!TextUtils.isEmpty(data.htmlData)) {
                // 本地无收藏记录时加入收藏
                if (DBHelper.getInstance().getFavoriteById(url) == null) {
                    FavoriteExam exam = newFavoriteExam(url, mCallback.getSubject(), mCallback.getContent(),
                            data.htmlData);
                    DBHelper.getInstance().addFavoriteExam(exam);
                }
                data.isFavorite = true;
            } else {
                data.isFavorite = DBHelper.getInstance().isFavorite(url);
                // Forces null so onLoadComplete takes the fetch path even when the lookup returned
                // an empty string.
                data.htmlData = null;
                data.url = url + "&" + JalrevexApplication.getInstance().getDeviceInfo() + "&client=android";
            }
            return data;
        }
    }

    /**
     * Toggles the favourite off the UI thread. Its parameters are url, subject, checked, content
     * and HTML, in that order; the fields carry the outcome to onSuccess.
     */
    class ContentFavoriteTask extends TrackAsyncTask<Object, Void, FavoriteExam> {
        boolean opResult;

        boolean removeOp;

        String url;

        int subject;

        boolean needSaveHtml;

        /**
         * Acts only when the database operation succeeded. It sets the button, shows a toast and
         * broadcasts ACTION_ADD or ACTION_DELETE with the FavoriteExam. After an add that had no
         * HTML, it records the URL as pending and injects a script that sends the page HTML, the
         * quoted URL and the subject to saveSource.
         */
        @Override
        protected void onSuccess(FavoriteExam item) {
            super.onSuccess(item);
            if (!opResult || item == null) {
                return;
            }
            Intent intent = new Intent();
            if (removeOp) {
                intent.setAction("com.jalrevex.math.favorite.ACTION_DELETE");
                JYToast.makeText(getActivity(), R.string.favo_remove, Toast.LENGTH_LONG).show();
                mFavoriteView.setChecked(false);
            } else {
                intent.setAction("com.jalrevex.math.favorite.ACTION_ADD");
                JYToast.makeText(getActivity(), R.string.favo_join, Toast.LENGTH_LONG).show();
                mFavoriteView.setChecked(true);
                if (needSaveHtml) {
                    mPendingSourceUrl = url;
                    // JSONObject.quote turns the URL into a valid JavaScript string literal,
                    // escaping any quotes or backslashes it contains.
                    mWebView.loadUrl("javascript:window.javainterface.saveSource("
                            + "document.getElementsByTagName('html')[0].innerHTML," + JSONObject.quote(url) + ","
                            + subject + ");");
                }
            }
            mFavoriteTask = null;
            intent.putExtra("favorite", item);
            LocalBroadcastManager.getInstance(DetailFragment.this.getActivityContext()).sendBroadcast(intent);
        }

        /**
         * Returns null without any change when there are fewer than five params. A remove deletes
         * the record and then the saved file, but only if the record was deleted. An add inserts
         * the record and then either writes the known HTML now or sets needSaveHtml. The exam is
         * returned even on failure, and opResult tells onSuccess whether to act.
         */
        @Override
        protected FavoriteExam doInBackground(Object... params) {
            opResult = false;
            needSaveHtml = false;
            if (params == null || params.length < 5) {
                return null;
            }

            url = (String) params[0];
            // Param 1 must be an Integer and param 2 a Boolean; other types throw
            // ClassCastException here.
            subject = (Integer) params[1];
            boolean checked = (Boolean) params[2];
            String content = (String) params[3];
            String htmlData = (String) params[4];

            FavoriteExam exam = newFavoriteExam(url, subject, content, htmlData);
            if (checked) {
                removeOp = true;
                if (DBHelper.getInstance().deleteFavoriteByEntryId(url)) {
                    // 删除本地缓存
                    FileUtils.deleteFavoHtmlByUrl(url);
                    opResult = true;
                }
            } else {
                removeOp = false;
                if (DBHelper.getInstance().addFavoriteExam(exam)) {
                    if (TextUtils.isEmpty(htmlData)) {
                        needSaveHtml = true;
                    } else {
                        writeSource(htmlData, url, subject);
                    }
                    opResult = true;
                }
            }
            return exam;
        }
    }

    class DetailWebViewClient extends JYWebView.JYWebViewClient {
        @Override
        public void onPageFinished(JYWebView webView, String url, int progress, boolean timeout) {
            super.onPageFinished(webView, url, progress, timeout);
            if (timeout) {
                DailyReporter.getInstance().getBaseReport().getDetailReport().finish(false);
                mContentView.showErrorView();
            } else {
                mContentView.showContentView();
                if (mCallback.getSubject() == 99) {
                    mWebView.loadUrl("javascript:(function(){for(var i=1;i<=10;i++){var container=document.getElementById(\"cproIframe\"+i+\"Wrap\");container.parentNode.removeChild(container);}})();");
                }
                if (webView.getTag() == null) {
                    mWebView.loadUrl("javascript:" + "window.javainterface.getHtml("
                            + "document.getElementsByTagName('html')[0].innerHTML)");
                }
                DailyReporter.getInstance().getBaseReport().getDetailReport().finish(true);
            }
        }

        /**
         * Returning true blocks the navigation and false lets the web view load it. With a
         * non-positive stackCount the URL loads, and the current page's own URL is blocked. An
         * opaque URI such as mailto:x loads. A link without src=zyt (any case) loads in place with
         * the progress bar. Otherwise, for example ?src=ZYT&key=artical&title=T, a new
         * DetailActivity opens as a subject 99 topic titled T, and the navigation is blocked.
         */
        @Override
        public boolean shouldOverrideUrlLoading(JYWebView view, String url, int stackCount) {
            if (stackCount <= 0) {
                return false;
            }

            // 当前页面地址
            if (mCallback.getUrl().equals(url)) {
                return true;
            }

            Uri uri = Uri.parse(url);

            // 非层级地址不拦截
            if (uri.isOpaque()) {
                return false;
            }

            // 非应用专题链接，在当前页面中加载
            if (!"zyt".equalsIgnoreCase(uri.getQueryParameter("src"))) {
                mProgressShown = true;
                return false;
            }

            String extra = uri.getQueryParameter("key");
            String title = uri.getQueryParameter("title");
            String content = uri.getQueryParameter("cont");
            // isArticle holds only for key exactly "artical"; the extra analytics event is sent
            // when it is false.
            boolean isArticle = Strings.equals("artical", extra);
            MobclickAgent.onEvent(getActivityContext(), "zuowen_topic"); // 专题
            DailyReporter.getInstance().getCompositionReport().onTopicAccess(isArticle);
            if (!isArticle) {
                MobclickAgent.onEvent(getActivityContext(), "zuowen_topic_article");
            }
            Intent intent = new Intent(getActivityContext(), DetailActivity.class)
                    .putExtra("args-topic", "artical".equals(extra))
                    .putExtra("title", title).putExtra("content", content)
                    .putExtra("search_key", "")
                    .putExtra("subjectID", 99).putExtra("srcUrl", url);
            startActivity(intent);
            return true;
        }
    }

    class WebViewChromeClient extends JYWebView.JYWebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The bar appears only for in-page link loads, and clearing the flag at 100 keeps
            // later loads from showing it.
            if (mProgressShown) {
                if (newProgress == 100) {
                    mProgressView.setVisibility(View.GONE);
                    mProgressShown = false;
                } else {
                    if (mProgressView.getVisibility() == View.GONE) {
                        mProgressView.setVisibility(View.VISIBLE);
                    }
                    mProgressView.setProgress(newProgress);
                }
            }

            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * For subject 99, a URL with a query is cut back. One host prefix keeps everything up to and
     * including "#rd" when present, so ...?a=1#rd&x becomes ...?a=1#rd; any other URL is cut at
     * "?". Share parameters are then added: a/p?id=5 becomes a/p?id=5&type=share&client=android,
     * and a/p becomes a/p?type=share&client=android&from=jy. Any exception returns null.
     */
    private ShareModel getShareModel() {
        try {
            ShareModel model = new ShareModel();
            String url = mCallback.getUrl();
            int index = mCallback.getUrl().indexOf("?");
            if (mCallback.getSubject() == 99) {
                model.setTitle(getString(R.string.share_app_artical_title));
                model.setText(getString(R.string.share_app_artical_content));
                if (index != -1) {
                    if (url.startsWith("http://mp.weixin.qq")) {
                        int rd = url.indexOf("#rd");
                        if (rd != -1) {
                            url = url.substring(0, rd + 3);
                        }
                    } else {
                        url = url.substring(0, index);
                    }
                }
            } else {
                model.setText(getString(R.string.share_app_text));
                model.setTitle(getString(R.string.share_app_title));
            }

            int queryIndex = url.indexOf("?");
            url = url + (queryIndex != -1 ? "&type=share&client=android" : "?type=share&client=android&from=jy");

            // 分享图片
            model.setImageUrl("http://www.app.example/img/partner/partner_share.png");
            model.setUrl(url);
            model.setShareName(getString(R.string.share_app_name));
            return model;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Builds the database record keyed by the URL. When no content is given, the question block is
     * extracted from the HTML, reading the saved copy from disk if no HTML was passed; the content
     * can end up empty.
     */
    private static FavoriteExam newFavoriteExam(String entryId, int subject, String content, String htmlData) {
        FavoriteExam exam = new FavoriteExam();
        exam.questionId = entryId;

        if (TextUtils.isEmpty(content)) {
            if (TextUtils.isEmpty(htmlData)) {
                htmlData = FileUtils.getFavoHtmlByUrl(entryId);
            }
            content = extractContent(htmlData);
        }
        exam.questionContent = content;
        exam.subjectId = subject;
        exam.subjectName = getSubjectByID(subject);
        return exam;
    }

    /**
     * Starting at the marker, counts each "<div" up and each "</div>" down and stops where the
     * depth returns to zero. For a marker div holding <div>a</div></div>, the count goes 1, 2, 1,
     * 0, and the text from the marker through the second closing tag is returned. If the scan
     * reaches its limit without balancing, endPos is reset and an empty string results.
     */
    private static String extractContent(String htmlData) {
        if (TextUtils.isEmpty(htmlData)) {
            return "";
        }

        String start = "<div class=\"question\" id=\"question\"";
        String openDivTag = "<div";
        String closeDivTag = "</div>";

        int startPos = htmlData.indexOf(start);
        if (startPos == -1) {
            return "";
        }

        int count = 0;
        int endPos = startPos;
        for (; endPos < htmlData.length() - closeDivTag.length(); endPos++) {
            if (openDivTag.equals(htmlData.substring(endPos, endPos + openDivTag.length()))) {
                count++;
            }
            if (closeDivTag.equals(htmlData.substring(endPos, endPos + closeDivTag.length()))) {
                count--;
            }
            if (count == 0) {
                break;
            }
        }

        if (endPos == htmlData.length() - closeDivTag.length()) {
            endPos = startPos;
        }

        return htmlData.substring(startPos, endPos == startPos ? endPos : endPos + closeDivTag.length());
    }

    /**
     * Maps a subject id to a short name, with ids sharing a last digit usually mapping together:
     * 32 gives "chem" and 99 gives "wri". Any id not listed, such as 15, falls back to "math".
     */
    public static String getSubjectByID(int subID) {
        switch (subID) {
            case 10:
            case 20:
            case 30:
                return "math";
            case 21:
            case 31:
                return "phy";
            case 22:
            case 32:
                return "chem";
            case 23:
            case 33:
                return "bio";
            case 14:
            case 24:
            case 34:
                return "chin";
            case 25:
            case 35:
                return "geo";
            case 16:
            case 26:
            case 36:
                return "eng";
            case 27:
            case 37:
                return "pol";
            case 28:
            case 38:
                return "his";
            case 99:
                return "wri";
            default:
                return "math";
        }
    }
}
