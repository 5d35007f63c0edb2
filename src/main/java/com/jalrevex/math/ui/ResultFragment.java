/*
 * Shows the answer page for a search, either a typed keyword whose result list loads straight into
 * a web view, or a photo whose image is animated into place and whose upload result drives an HTML
 * request. The host activity supplies the query and image data through ResultCallback, and
 * loadContent picks the path on each load. After the photo's enter animation, the fragment
 * registers with ImageUploadHelper; onSuccess queues a Volley request, and onResponse renders the
 * HTML and, for new photos, saves a history row on a background task. Failure callbacks wait until
 * the animation has ended, then show an error view tagged with its type, and onErrorClick retries
 * according to that tag.
 */
package com.jalrevex.math.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrevex.math.JalrevexApplication;
import com.jalrevex.math.R;
import com.jalrevex.math.analysis.DailyReporter;
import com.jalrevex.math.content.JYContract;
import com.jalrevex.math.module.History;
import com.jalrevex.math.module.Language;
import com.jalrevex.math.request.JYVolley;
import com.jalrevex.math.util.ImageUploadHelper;
import com.jalrevex.math.util.Utils;
import com.jalrevex.math.widget.ContentView;
import com.jalrevex.math.widget.HeaderSearchView;
import com.jalrevex.math.widget.JYScrollView;
import com.jalrevex.math.widget.JYWebView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;
import com.zyt.common.BaseFragment;
import com.zyt.common.content.TrackAsyncTask;

public class ResultFragment extends BaseFragment
        implements HeaderSearchView.HeadViewListener,
        ContentView.ContentListener,
        JYWebView.WebListener,
        JYScrollView.OnAnimScrollListener,
        ImageUploadHelper.ImageUploadListener,
        Response.ResponseListener<String> {

    public static final String TAG = "ResultFragment";

    /**
     * Contract the host activity must implement, checked in onAttach. When both getImagePath and
     * getRawImagePath are empty the page is a keyword search; otherwise it is an image search.
     */
    public interface ResultCallback {
        String getImagePath();
        String getRawImagePath();
        Bitmap getImageBitmap();
        int getImageWidth();
        int getImageHeight();
        int getImageDisplayWidth();
        int getImageDisplayHeight();
        boolean fromHistory();
        boolean forceUpload();
        int getSubject();
        int getDataType();
        String getKeyword();
    }

    /**
     * Set once in onAttach and read by every load, click and save path below.
     */
    private ResultCallback mCallback;

    private HeaderSearchView mHeaderView;
    private ContentView mContentView;
    private JYWebView mWebView;
    private ImageView mImageView;
    private View mCoverView;

    /**
     * Pixel height of the top search header, used for the cover height, scroll threshold and view
     * margins.
     */
    private int mHeaderHeight;
    /**
     * False only while the image enter animation runs; every failure callback reposts itself to
     * the UI handler until this turns true, so error views never appear mid-animation.
     */
    private boolean mImageAnimEnd = true;
    private JYScrollView mScrollView;
    /**
     * Stays -1 until a load sets it; showErrorView and showSolvingView leave the margin untouched
     * for negative values.
     */
    private int mTopMargin = -1;
    /**
     * The HTML request in flight. It is cancelled on reload, on a newer upload result and on
     * destroy, and onResponse takes its URL as the page base.
     */
    private Request mHtmlRequest;
    /**
     * Image URL reported by the upload, stored into the saved history row.
     */
    private String mRawImageUrl;
    /**
     * Set when an HTML request starts and cleared on the first page finish without timeout, so
     * each request closes the search report at most once.
     */
    private boolean mNeedStatistics;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing here makes a wrong host activity visible at attach time rather than as a cast
        // error later.
        if (!(activity instanceof ResultCallback)) {
            throw new IllegalArgumentException("Activity use ResultFragment should " +
                    "implements ResultCallback");
        }

        mCallback = (ResultCallback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_result, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mWebView = findView(R.id.web);
        mScrollView = findView(R.id.content);
        mHeaderView = findView(R.id.header_search_view);
        mContentView = findView(R.id.content_container);
        mContentView.setContentListener(this);
        mCoverView = findView(R.id.cover_view);

        // Stack counting is enabled so shouldOverrideUrlLoading receives a stackCount to decide
        // which navigations open the detail screen.
        mWebView.enableStackCount(true)
                .setWebListener(this)
                .setJYWebViewClient(new ResultWebViewClient())
                .setJYWebChromeClient(new JYWebView.JYWebChromeClient())
                .setJavaScriptEnabled(true)
                .setJYOverScrollMode(View.OVER_SCROLL_NEVER);
        mHeaderView.setListener(this);
        mContentView.setContentListener(this);

        Resources resources = getResources();
        mHeaderHeight = resources.getDimensionPixelSize(R.dimen.top_header_search_height);

        // Posted to the UI handler so the first load runs after onViewCreated has returned rather
        // than inside it.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                loadContent(true);
            }
        });

    }

    /**
     * Public so the host can reload; each call first drops any pending HTML request and clears the
     * web view so old results cannot land on the new page.
     */
    public void loadContent(boolean animation) {
        if (mHtmlRequest != null) {
            mHtmlRequest.cancel();
            mHtmlRequest = null;
        }

        // Reset so a failure from this load is not held back by an animation flag left over from
        // an earlier one.
        mImageAnimEnd = true;
        mWebView.clear();
        if (TextUtils.isEmpty(mCallback.getImagePath()) &&
                TextUtils.isEmpty(mCallback.getRawImagePath())) {
            // Input keyword search
            if (mImageView != null) {
                mImageView.setVisibility(View.GONE);
            }
            // Without an image the cover is only the header, so a 48 px header puts the solving
            // view 48 px down.
            ViewGroup.MarginLayoutParams coverParams =
                    (ViewGroup.MarginLayoutParams) mCoverView.getLayoutParams();
            coverParams.height = mHeaderHeight;
            mCoverView.setLayoutParams(coverParams);
            mScrollView.setAnimScrollListener(this, mHeaderHeight);
            mTopMargin = mHeaderHeight;
            showSolvingView(mTopMargin);

            // The list URL carries device info, the encoded keyword, subject and data type; the
            // same form is used for history entries below.
            String url = "http://www.homework-search.example/list?" +
                    JalrevexApplication.getInstance().getDeviceInfo() +
                    "&keyword=" + Uri.encode(mCallback.getKeyword()) +
                    "&sid=" + mCallback.getSubject() +
                    "&dt=" +mCallback.getDataType()+
                    "&client=android" +
                    "&v=1";
            mWebView.loadUrl(url, true);
            // A keyword page has no upload, so the fragment stops receiving upload results.
            ImageUploadHelper.getInstance().unsetListener(this);
        } else {
            loadImageContent(animation);
        }
    }

    /**
     * Needs either a bitmap or a raw image path; with neither the error view is shown at once and
     * no upload listener is kept.
     */
    private void loadImageContent(boolean animation) {
        Bitmap bitmap = mCallback.getImageBitmap();
        if (bitmap == null &&
                TextUtils.isEmpty(mCallback.getRawImagePath())) {
            mContentView.showErrorView();
            ImageUploadHelper.getInstance().unsetListener(this);
            return;
        }

        // The image stub is inflated on the first image load only; later loads reuse the cached
        // mImageView.
        if (mImageView == null) {
            findView(R.id.vs_image).setVisibility(View.VISIBLE);
            mImageView = findView(R.id.image);
        }

        int imageDisplayWidth = mCallback.getImageDisplayWidth();
        int imageDisplayHeight = mCallback.getImageDisplayHeight();

        // Set cover view height to image height + header height
        ViewGroup.MarginLayoutParams coverParams = (ViewGroup.MarginLayoutParams)
                mCoverView.getLayoutParams();
        // Example: header 48 and image 300 give a cover of 348 px and a scroll threshold of 348.
        coverParams.height = mHeaderHeight + imageDisplayHeight;
        mCoverView.setLayoutParams(coverParams);
        mScrollView.setAnimScrollListener(this,
                mHeaderHeight + imageDisplayHeight);

        // Top margin for the solving and error views
        mTopMargin = mHeaderHeight + imageDisplayHeight + mHeaderHeight / 2;

        showSolvingView(mTopMargin);
        mImageView.setImageBitmap(bitmap);

        // History entries reload their stored list URL instead of uploading, and fall back to
        // loading the raw image path with subsampling and RGB_565 when no bitmap is in memory.
        if (mCallback.fromHistory()) {
            String url = "http://www.homework-search.example/list?" +
                    JalrevexApplication.getInstance().getDeviceInfo() +
                    "&keyword=" + Uri.encode(mCallback.getKeyword()) +
                    "&sid=" + mCallback.getSubject() +
                    "&dt=" +mCallback.getDataType()+
                    "&client=android" +
                    "&v=1";
            mWebView.loadUrl(url);
            ImageUploadHelper.getInstance().unsetListener(this);
            if (bitmap == null) {
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cloneFrom(DisplayImageOptions.createSimple())
                        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
                ImageLoader.getInstance().displayImage(mCallback.getRawImagePath(), mImageView, options);
            }
        } else if (animation) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            ObjectAnimator rotateAnimator = ObjectAnimator.ofFloat(mImageView, "rotation", 90, 0);
            ObjectAnimator transYAnimator = ObjectAnimator.ofFloat(mImageView, "translationY",
                    (dm.heightPixels - imageDisplayHeight) / 2 - mHeaderHeight, 0);
            ObjectAnimator transXAnimator = ObjectAnimator.ofFloat(mImageView, "translationX",
                    (dm.widthPixels - imageDisplayWidth) / 2, 0);
            AnimatorSet set = new AnimatorSet();
            set.playTogether(rotateAnimator, transYAnimator, transXAnimator);
            set.setDuration(getResources().getInteger(R.integer.config_image_enter_animation_time));
            // Only when the animation ends is the content shown and the upload listener
            // registered, so upload results are handled after the image is in place.
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mImageAnimEnd = true;
                    mContentView.setVisibility(View.VISIBLE);
                    ImageUploadHelper.getInstance().setListener(ResultFragment.this, mCallback.getImagePath());
                }
            });
            // Hidden rather than gone, so the content keeps its layout while the image moves.
            mImageAnimEnd = false;
            mContentView.setVisibility(View.INVISIBLE);
            set.start();
        }
    }

    @Override
    public void onLeftViewClick(TextView view, boolean isEdit) {
        getActivity().onBackPressed();
    }

    @Override
    public void doSearch(HeaderSearchView view, String query) {
    }

    @Override
    public void onKeyboardSearchClick(boolean isEdit) {
    }

    /**
     * The input screen opens with an empty search key; flag-new-result marks a launch made from a
     * history result.
     */
    @Override
    public void onSearchViewClick(EditText view, boolean isEdit) {
        // Open the input screen to edit the search
        Intent intent = new Intent(getActivity(), InputActivity.class)
                .setAction(Intent.ACTION_SEND)
                .putExtra("isShowMathKeypad", true)
                .putExtra("search_key", "")
                .putExtra("isFromResult", true);
        if (mCallback.fromHistory()) {
            intent.putExtra("flag-new-result", true);
        }
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_right,
                R.anim.slide_out_left);
        MobclickAgent.onEvent(getActivityContext(), "input_click", "搜索结果输入框");
    }

    /**
     * Opens the camera, recording the entry in the daily report and analytics first.
     */
    @Override
    public void onRightViewClick(TextView view, boolean isEdit) {
        DailyReporter.getInstance().getCameraReport().onEntryFromResult();
        MobclickAgent.onEvent(getActivityContext(), "camera_all", "结果页拍照按钮");
        Intent intent = new Intent(getActivityContext(), CameraActivity.class);
        if (mCallback.fromHistory()) {
            intent.putExtra("flag-new-result", true);
        }
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_right,
                R.anim.slide_out_left);
    }

    /**
     * Turns finished pages into the content view and routes later link clicks to DetailActivity.
     */
    class ResultWebViewClient extends JYWebView.JYWebViewClient {
        @Override
        public void onPageFinished(JYWebView view, String url, int progress, boolean timeout) {
            super.onPageFinished(view, url, progress, timeout);
            // A timed-out page is left for onTimeout to show the search error.
            if (!timeout) {
                mContentView.showContentView();
                if (mNeedStatistics) {
                    mNeedStatistics = false;
                    DailyReporter.getInstance().getBaseReport().getSearchReport().finish(true);
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(JYWebView view,
                                                String url, int stackCount) {
            // For a stackCount of zero or less the web view loads the URL itself.
            if (stackCount <= 0) {
                return false;
            }

            Uri uri = Uri.parse(url);
            // Opaque URIs such as mailto: carry no query parameters, so they are left to the web
            // view.
            if (uri.isOpaque()) {
                return false;
            }
            // Example: a link with sid=2, n=5 and url=X opens DetailActivity with subjectID 2,
            // order "5" and srcUrl X. Without url the clicked link itself is passed, and a missing
            // sid gives subject 0.
            String sid = uri.getQueryParameter("sid");
            String number = uri.getQueryParameter("n");
            String srcUrl = uri.getQueryParameter("url");
            int subject;
            if (!TextUtils.isEmpty(srcUrl)) {
                url = srcUrl;
            }
            Activity activity = (Activity) view.getContext();
            ResultCallback callback = (ResultCallback) activity;
            subject = TextUtils.isEmpty(sid) ? 0 : Integer.parseInt(sid);
            Intent intent = new Intent(activity, DetailActivity.class)
                    .putExtra("subjectID", subject)
                    .putExtra("order", number)
                    .putExtra("search_key", callback.getKeyword())
                    .putExtra("srcUrl", url);
            if (mCallback.fromHistory()) {
                intent.putExtra("flag-new-result", true);
            }
            activity.startActivity(intent);

            DailyReporter.getInstance().getResultReport()
                    .onItemClick(0, "", String.valueOf(subject), "");
            MobclickAgent.onEvent(view.getContext(), "result_all", Utils.getSubjectNameByID(sid));
            // Returning true stops the web view from navigating, since the detail screen handles
            // the link.
            return true;
        }
    }

    @Override
    public void onScrollToTop() {
    }

    @Override
    public void onScrollToBottom() {
    }

    /**
     * Web view timeout maps to SEARCH_ERROR, which onErrorClick retries with a web view reload.
     */
    @Override
    public void onTimeout(JYWebView webView) {
        if (mImageAnimEnd) {
            showErrorView(mTopMargin, SEARCH_ERROR);
        } else {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    onTimeout(webView);
                }
            });
        }
    }

    /**
     * Upload timeout from ImageUploadHelper maps to UPLOAD_ERROR, retried by restarting the
     * upload.
     */
    @Override
    public void onTimeout() {
        if (mImageAnimEnd) {
            showErrorView(mTopMargin, UPLOAD_ERROR);
        } else {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    onTimeout();
                }
            });
        }
    }

    /**
     * Web view load failure maps to SEARCH_ERROR like a timeout.
     */
    @Override
    public void onError(JYWebView webView) {
        if (mImageAnimEnd) {
            showErrorView(mTopMargin, SEARCH_ERROR);
        } else {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    onError(webView);
                }
            });
        }
    }

    /**
     * Upload failure maps to UPLOAD_ERROR; the message is only carried through the repost.
     */
    @Override
    public void onFailed(final String errorMessage) {
        if (mImageAnimEnd) {
            showErrorView(mTopMargin, UPLOAD_ERROR);
        } else {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    onFailed(errorMessage);
                }
            });
        }
    }

    /**
     * Volley failure of the HTML request maps to HTML_ERROR.
     */
    @Override
    public void onErrorResponse(final VolleyError error) {
        if (mImageAnimEnd) {
            showErrorView(mTopMargin, HTML_ERROR);
        } else {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    onErrorResponse(error);
                }
            });
        }
    }

    /**
     * The request URL serves as base so relative links and resources in the HTML resolve against
     * the server page. Only new uploads are saved; history entries already have a row.
     */
    @Override
    public void onResponse(String html) {
        String url = mHtmlRequest.getUrl();
        mWebView.loadDataWithBaseURL(url, html, "text/html", "utf-8", null, true);
        if (!mCallback.fromHistory()) {
            // Request from user upload
            new SaveHistoryTask().executeParallel(html, mCallback.getImagePath(),
                    mCallback.getSubject(), mRawImageUrl);
        }
    }

    /**
     * Scrolling past the threshold slides the header up out of view; scrolling back returns it.
     */
    @Override
    public void onAnimScrollHidden() {
        scrollToggleView(mHeaderView, true, true);
    }

    @Override
    public void onAnimScrollShown() {
        scrollToggleView(mHeaderView, true, false);
    }

    /**
     * Error views without a tag are ignored. The retries pass -1 so the solving view keeps the
     * margin set by the last load; any other tag reloads the whole page without animation.
     */
    @Override
    public void onErrorClick(View errorView) {
        if (errorView.getTag() == null) {
            return;
        }
        int errorType = (Integer) errorView.getTag();
        if (errorType == UPLOAD_ERROR) {
            ImageUploadHelper.getInstance().restartUpload();
            showSolvingView(-1);
        } else if (errorType == SEARCH_ERROR) {
            mWebView.reload();
            showSolvingView(-1);
        } else if (errorType == HTML_ERROR) {
            // Re-registering with the image path lets the upload helper report again and start a
            // fresh HTML request.
            ImageUploadHelper.getInstance().setListener(this, mCallback.getImagePath());
            showSolvingView(-1);
        } else {
            loadContent(false);
        }
    }

    /**
     * Stored as tags on the error view so onErrorClick knows which step to retry.
     */
    public static final int UPLOAD_ERROR = 0x0001;
    public static final int SEARCH_ERROR = 0x0002;
    public static final int HTML_ERROR = 0x0003;

    /**
     * Only search errors close the search report as failed; upload and HTML errors leave it alone.
     */
    private void showErrorView(int topMargin, int errorType) {
        if (errorType == SEARCH_ERROR) {
            DailyReporter.getInstance().getBaseReport().getSearchReport().finish(false);
        }
        View errorView = mContentView.showErrorView();
        errorView.setTag(errorType);
        if (topMargin >= 0) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)
                    errorView.getLayoutParams();
            layoutParams.topMargin = topMargin;
            errorView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Shows the loading view, moving it down only for a non-negative margin.
     */
    private void showSolvingView(int topMargin) {
        View solvingView = mContentView.showSolvingView();
        if (topMargin >= 0) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)
                    solvingView.getLayoutParams();
            layoutParams.topMargin = topMargin;
            solvingView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Hiding moves the view by its own height, negative when upScroll is true, so a 48 px header
     * goes to -48; showing moves it back to 0. Both take 500 ms.
     */
    private void scrollToggleView(View view, boolean upScroll, boolean hidden) {
        if (hidden) {
            int translateYValue = view.getHeight();
            if (upScroll) {
                translateYValue = -1 * translateYValue;
            }
            ObjectAnimator scrollAnimator = ObjectAnimator.ofFloat(view, "translationY",
                    translateYValue);
            scrollAnimator.setDuration(500);
            scrollAnimator.start();
        } else {
            int translateYValue = 0;
            ObjectAnimator scrollAnimator = ObjectAnimator.ofFloat(view, "translationY",
                    translateYValue);
            scrollAnimator.setDuration(500);
            scrollAnimator.start();
        }
    }

    /**
     * Builds the search URL from the uploaded image URL, device id, image size, subject, force
     * flag and app version. URLs on the OCR CDN host send local=0, all others local=1.
     */
    @Override
    public void onSuccess(String imageUrl) {
        mRawImageUrl = imageUrl;
        boolean local = imageUrl.startsWith("http://ocr-cdn.homework-search.example/")
                || imageUrl.startsWith("http://ocr-cdn.homework-search.example/");
        String url = "http://www.homework-search.example/union?" + "&picUrl=" + Uri.encode(imageUrl)
                + "&u=" + Uri.encode(JalrevexApplication.getInstance().getDeviceId_2())
                + "&rotate=0"
                + (local ? "&local=0" : "&local=1")
                + "&w=" + mCallback.getImageWidth()
                + "&h=" + mCallback.getImageHeight()
                + "&" + JalrevexApplication.getInstance().getDeviceInfo()
                + "&sid=" + mCallback.getSubject()
                + "&force=" + (mCallback.forceUpload() ? 1 : 0)
                + "&version=" + JalrevexApplication.getInstance().getVersionName()
                + "&client=android" +
                "&v=1";

        // Cancelling the earlier request keeps a stale response from rendering after a newer
        // upload result.
        if (mHtmlRequest != null) {
            mHtmlRequest.cancel();
        }
        mNeedStatistics = true;
        mHtmlRequest = JYVolley.getInstance().newHtmlRequest(url, this);
        JYVolley.getInstance().getRequestQueue().add(mHtmlRequest);
        DailyReporter.getInstance().getBaseReport().getSearchReport().start();
    }

    /**
     * Static so the task holds no fragment reference. Parameters must be passed in the order html,
     * image path, subject id, raw image URL.
     */
    static class SaveHistoryTask extends TrackAsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... params) {
            int isSearchOk = 0;
            String html = (String) params[0];
            String imageUrl = (String) params[1];
            int subjectID = (Integer) params[2];
            String rawImageUrl = (String) params[3];

            String prefix = "<div id=\"client_data\" style=\"display:none\">";
            // When the prefix is missing, indexOf gives -1 and startIndex becomes prefix.length()
            // - 1, which the check below catches; an unclosed block is caught by endIndex < 0.
            int startIndex = html.indexOf(prefix) + prefix.length();
            int endIndex = html.indexOf("</div>", startIndex);
            // A page without the block (an error page) is kept with no keyword
            String dataValue = startIndex < prefix.length() || endIndex < 0 ? "" : html.substring(startIndex, endIndex);

            // data[0] = Keyword, data[1] = Language
            String[] datas = dataValue.trim().split("&&&");
            String keywords = "";
            int language = 0;
            int dataType;
            try {
                keywords = datas[0];
                language = Integer.parseInt(datas[1]);
                if (language == 2) {
                    dataType = 16; // English uses data type 16
                } else {
                    dataType = subjectID;
                }
            } catch (Exception e) {
                dataType = subjectID;
            }

            // Undoes the HTML escaping of angle brackets so the saved keyword reads as typed.
            String keyword = keywords.replace("&lt;", "<").replace("&gt;", ">");
            // Saved as an image-type entry with search-ok value 0 and the current time.
            History history = new History(
                    History.HISTORY_IMAGE_TYPE,
                    keyword,
                    imageUrl,
                    rawImageUrl,
                    isSearchOk,
                    System.currentTimeMillis(),
                    dataType,
                    Language.fromValue(language)
            );

            // Upsert keyed by img_url: matching rows are updated, otherwise a new row is inserted.
            // The cursor is closed on both branches before writing.
            ContentResolver resolver = JalrevexApplication.getInstance().getContentResolver();
            Cursor cursor = resolver.query(JYContract.Histories.CONTENT_URI, null,
                    "img_url=?", new String[]{imageUrl}, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.close();
                JalrevexApplication.getInstance().getContentResolver()
                        .update(JYContract.Histories.CONTENT_URI, history.contentValues(),
                                "img_url=?", new String[]{imageUrl});
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                resolver.insert(JYContract.Histories.CONTENT_URI, history.contentValues());
            }

            return null;
        }
    }

    /**
     * Saves the daily report and cancels any pending HTML request so no response arrives after
     * destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DailyReporter.getInstance().saveReport();
        if (mHtmlRequest != null) {
            mHtmlRequest.cancel();
            mHtmlRequest = null;
        }
    }
}
