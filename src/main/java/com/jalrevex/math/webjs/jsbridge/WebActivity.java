/*
 * Hosts a ProgressWebView that loads the URL from the launching intent, extended with
 * single-sign-on query parameters when a User extra is present. It registers four bridge handlers
 * and a JavaScript interface named "android", whose login call saves the user to the users content
 * provider on a background task. The chrome client drives a 0–1000 progress bar: a 20 ms timer
 * advances it up to 900 while the page reports zero progress, and real progress, scaled by 10,
 * takes over once it arrives. Page file-upload requests are held in one of two callbacks and
 * filled through a camera-or-gallery action sheet and onActivityResult. Both the back key and the
 * header's left view go back in the web history unless currentUrl is the login page.
 */
package com.jalrevex.math.webjs.jsbridge;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.math.JalrevexApplication;
import com.jalrevex.math.R;
import com.jalrevex.math.callback.IH5Callback;
import com.jalrevex.math.content.JYContract;
import com.jalrevex.math.module.User;
import com.jalrevex.math.util.FileUtils;
import com.jalrevex.math.util.MD5;
import com.jalrevex.math.webjs.widgets.ActionSheet;
import com.jalrevex.math.webjs.widgets.ProgressWebView;
import com.zyt.common.content.TrackAsyncTask;
import com.zyt.common.util.Strings;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class WebActivity extends FragmentActivity implements BridgeWebView.IWebViewCallback {

    private static final String LOGIN_URL = "https://mobile.mathsite.example/login";
    private static final String TAG = "WebActivity";
    /**
     * Holds the most recently created activity so the static clearCache can reach its WebView;
     * only onCreate assigns it.
     */
    private static WebActivity instance;

    /**
     * Sets only the URL extra; this class never reads URL_TITLE, so the header text comes from
     * onReceivedTitle or the error handler.
     */
    public static void startWebActivity(Context context, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(URL_KEY, url);
        context.startActivity(intent);
    }

    /**
     * Does nothing until an activity has been created and has found its WebView; clearCache(true)
     * also deletes the on-disk cache files.
     */
    public static void clearCache() {
        if (instance != null && instance.mWebView != null) {
            instance.mWebView.clearCache(true);
        }
    }

    public static void startWebActivity(Context context, String url, String title) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(URL_TITLE, title);
        context.startActivity(intent);
    }

    FrameLayout mContainer;
    /**
     * Progress-bar scale; WebView reports 0–100, which onProgressChanged multiplies by 10 to fit
     * it.
     */
    public static final int MAX_PROGRESS = 1000;
    public static final String URL_KEY = "URL";
    public static final String URL_TITLE = "TITLE";
    private static final int REQ_CAMERA = 2;
    private static final int REQ_CHOOSE = 3;
    /**
     * Ceiling for timer-driven progress: 450 ticks (MAX_LOADING_PROGRESS / 2) of +2 every 20 ms
     * reach it in about 9 seconds, so the bar never looks finished without real progress.
     */
    public static final int MAX_LOADING_PROGRESS = 900;
    /**
     * Set by openCamera and read after the camera returns, to check for the photo and to hand its
     * file URI to the page.
     */
    private Uri cameraUri;
    private File imageFile;
    private ProgressWebView mWebView;
    private LinearLayout mErrorView;
    /**
     * Kept for the retry button when the WebView has no URL of its own to reload.
     */
    private String mFailingUrl;
    private User mUser;
    /**
     * Last URL routed through shouldOverrideUrlLoading; it stays null after the initial loadUrl
     * until the page navigates.
     */
    private String currentUrl;
    private TextView mTvTitle;
    private ActionSheet mActionSheet;
    /**
     * Pending upload callback from the openFileChooser path; while non-null, new requests on that
     * path are ignored.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending upload callback from onShowFileChooser; it is cleared once answered so that the next
     * request is accepted.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // Assigned before initViews so that clearCache can reach this activity as soon as it
        // exists.
        instance = this;
        initViews();
    }

    private void initViews() {
        mWebView = findViewById(R.id.webView);
        findViewById(R.id.left_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Navigates back in the web history unless the login page is showing, hiding the
                // error view first so the previous page is visible; otherwise the activity handles
                // the back press itself.
                if (mWebView != null && mWebView.canGoBack() && !LOGIN_URL.equals(currentUrl)) {
                    if (mErrorView.getVisibility() == View.VISIBLE) {
                        mErrorView.setVisibility(View.GONE);
                    }
                    mWebView.goBack();
                } else {
                    onBackPressed();
                }
            }
        });

        mContainer = findViewById(R.id.webView_container);
        mTvTitle = findViewById(R.id.title_view);

        initErrorView();
        if (mWebView != null) {
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.setWebViewClient(new SimpleWebViewClient());
            // Applies to API 11–16 only; removeJavascriptInterface exists from API 11, which is
            // why fixWebView carries TargetApi HONEYCOMB.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                fixWebView();
            }
            mWebView.setDefaultHandler(new DefaultHandler());
            mWebView.setWebChromeClient(new CustomChromeClient());
            registerHandler();
            mWebView.getSettings().setUseWideViewPort(true);
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            //数据相关的设置;
            mWebView.getSettings().setDomStorageEnabled(true);
            // Allows an 8 MB application cache stored under the app's private cache directory.
            mWebView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
            String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
            mWebView.getSettings().setAppCachePath(appCachePath);
            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.getSettings().setAppCacheEnabled(true);
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            // Cookies are cleared before loadUrl, so the first request carries none from earlier
            // sessions.
            clearWebViewCache();
            loadUrl();
        }
        // Each tick adds 2 to loadingProgress and shows it capped at 900; showProgress subscribes
        // it on page start and unsubscribes it on real progress.
        loadingSubscriber = new Subscriber<Long>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(Long aLong) {
                loadingProgress = loadingProgress + 2;
                mWebView.getProgressBar().setProgress(Math.min(MAX_LOADING_PROGRESS, loadingProgress));
            }
        };
        // Matches the 0–1000 scale used by showProgress and the timer.
        mWebView.getProgressBar().setMax(MAX_PROGRESS);
    }

    public void clearWebViewCache() {
        //清理Cookie
        CookieSyncManager.createInstance(this);
        // Removes every WebView cookie in the app, not only those for the loaded site.
        CookieManager.getInstance().removeAllCookie();
    }

    private void initErrorView() {
        mErrorView = findViewById(R.id.webview_error_view);
        Button btnErr = mErrorView.findViewById(R.id.webview_retry_btn);
        btnErr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A WebView that never loaded a page has no URL, so reload would have nothing to
                // reload; the failing URL is loaded directly instead.
                if (mWebView.getUrl() == null) {
                    mWebView.loadUrl(mFailingUrl);
                } else {
                    mWebView.reload();
                }
                mErrorView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Each handler ignores its data argument and replies with {"ret":true}: getUserToken and
     * getQUA add an empty "data" object, setNavigationButtonsHidden an empty string, getUserInfo
     * nothing. Afterwards "init finish" is sent to the page, and this activity receives page
     * start, finish and error events.
     */
    private void registerHandler() {
        mWebView.registerHandler("getUserInfo", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                JSONObject json = new JSONObject();
                try {
                    json.put("ret", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                function.onCallBack(json.toString());
            }
        });
        mWebView.registerHandler("getUserToken", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                JSONObject json = new JSONObject();
                try {
                    json.put("ret", true);
                    JSONObject jsonBody = new JSONObject();
                    json.put("data", jsonBody);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                function.onCallBack(json.toString());
            }
        });
        mWebView.registerHandler("getQUA", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                JSONObject json = new JSONObject();
                try {
                    json.put("ret", true);
                    JSONObject jsonBody = new JSONObject();
                    json.put("data", jsonBody);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                function.onCallBack(json.toString());
            }
        });
        mWebView.registerHandler("setNavigationButtonsHidden", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                JSONObject json = new JSONObject();
                try {
                    json.put("ret", true);
                    json.put("data", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                function.onCallBack(json.toString());
            }
        });
        mWebView.send("init finish");
        mWebView.setWebViewCallback(this);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void fixWebView() {
        mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        loadUrl();
    }

    private void loadUrl() {

        // With a User extra under "args-user-info", an SSO path is appended carrying the mobile
        // number, the URL-encoded nickname and a sign that is the MD5 of the mobile number
        // followed by a fixed suffix; for example nickname "Li Ming" becomes nickName=Li+Ming.
        String url = getIntent().getStringExtra(URL_KEY);
        mUser = getIntent().getParcelableExtra("args-user-info");
        if (mUser != null) {
            String sign = MD5.compile(mUser.mMobile + "SIGN_SECRET_PLACEHOLDER");
            url = url + "/unifiedLogin/zuoYeTongSSO?mobileNo=" + mUser.mMobile + "&nickName=" + getURLEncoderString(mUser.mNickName) + "&sign=" + sign;
        }

        if (mWebView != null && !Strings.isEmpty(url)) {
            // Re-added before each load; page scripts reach it as window.android, for example
            // window.android.zuoYeTongAppLogin(mobile, name).
            mWebView.addJavascriptInterface(ih5Callback, "android");
            mWebView.loadUrl(url);
        }
    }

    /**
     * Returns "" for null input and also when the encoding throws; otherwise returns the UTF-8
     * form-encoded string, in which spaces become "+".
     */
    public String getURLEncoderString(String str) {
        String result = "";
        if (null == str) {
            return "";
        }
        try {
            result = URLEncoder.encode(str, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Hides the soft keyboard only when some view holds focus; called after a user record is
     * saved.
     */
    protected void hideKeypad() {
        View focusView = getCurrentFocus();
        if (focusView != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onPageStarted() {
        updateTitleLeftCloseBtn();
    }

    @Override
    public void onPageFinished() {
        updateTitleLeftCloseBtn();
        if (mWebView != null) {
            mWebView.canGoBack();
        }
    }

    private void updateTitleLeftCloseBtn() {

    }

    /**
     * Each cleanup call is wrapped so that an exception cannot stop the error view from showing;
     * the failing URL is kept for the retry button.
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
        mFailingUrl = failingUrl;
        mErrorView.setVisibility(View.VISIBLE);
        mTvTitle.setText("页面加载错误");
    }

    private class SimpleWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation is loaded in this same WebView and recorded; returning true stops
            // default handling because the load has already started.
            currentUrl = url;
            view.loadUrl(url);

            return true;
        }

    }

    public class CustomChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // For example, a reported 45 becomes 450 out of MAX_PROGRESS.
            showProgress(newProgress * 10);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                                  String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            mTvTitle.setText(title);
        }

        /**
         * Older WebViews call these openFileChooser overloads by name rather than as overrides;
         * all of them funnel into the three-argument form.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, null);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            openFileChooser(uploadMsg, acceptType, null);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
                                    String capture) {
            // A request arriving while one is still pending is not stored or answered.
            if (mUploadMessage != null) {
                return;
            }
            mUploadMessage = uploadMsg;
            selectImage();
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // Returning true claims the request even when a pending one causes it to be ignored.
            if (mFilePathCallback != null) {
                return true;
            }
            mFilePathCallback = filePathCallback;
            selectImage();
            return true;
        }
    }

    private int loadingProgress;
    private Subscriber<Long> loadingSubscriber;

    /**
     * Zero marks a page start: the fake counter is reset only if the timer was unsubscribed, then
     * the timer is subscribed. Any nonzero value stops the timer. The displayed value is the
     * larger of real and fake, so fake 300 with real 200 shows 300 and the bar never moves
     * backward. At 1000 the bar is hidden and the counter reset.
     */
    private void showProgress(int progress) {
        if (progress == 0) {
            if (loadingSubscriber.isUnsubscribed()) {
                loadingProgress = 0;
            }
            Observable.interval(20, TimeUnit.MILLISECONDS)
                    .take(MAX_LOADING_PROGRESS / 2)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(loadingSubscriber);
        } else {
            loadingSubscriber.onCompleted();
            loadingSubscriber.unsubscribe();
        }
        progress = Math.max(progress, loadingProgress);
        if (progress == MAX_PROGRESS) {
            mWebView.getProgressBar().setVisibility(View.GONE);
            loadingProgress = 0;
        } else {
            if (mWebView.getProgressBar().getVisibility() == View.GONE) {
                mWebView.getProgressBar().setVisibility(View.VISIBLE);
            }
            mWebView.getProgressBar().setProgress(progress);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // While the action sheet fragment is resumed, the key goes to default handling rather than
        // to web history.
        if (mActionSheet != null && mActionSheet.isResumed()) {
            return super.onKeyDown(keyCode, event);
        } else {
            // Same rule as the header's left view: go back in web history unless the login page is
            // showing.
            if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack() && !LOGIN_URL.equals(currentUrl)) {
                if (mErrorView.getVisibility() == View.VISIBLE) {
                    mErrorView.setVisibility(View.GONE);
                }
                mWebView.goBack(); // goBack()表示返回WebView的上一页面
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Inserts or updates a single user row at CONTENT_URI/0. With no cursor or no rows it inserts,
     * succeeding when a Uri comes back; otherwise it updates, succeeding only when exactly one row
     * changed. It returns the user on success and null otherwise.
     */
    class SaveUserInfoTask extends TrackAsyncTask<User, Void, User> {

        @Override
        protected User doInBackground(User... user) {

            User info = user[0];
            Cursor cursor = getContentResolver().query(Uri.withAppendedPath(JYContract.Users.CONTENT_URI, "0"), null, null, null, null);
            // The cursor is closed on both branches before the insert or update runs.
            if (cursor == null || cursor.getCount() <= 0) {
                if (cursor != null) {
                    cursor.close();
                }
                Uri result = getContentResolver().insert(JYContract.Users.CONTENT_URI, info.contentValues());
                if (result != null) {
                    return info;
                }
            } else {
                cursor.close();
                int result = getContentResolver().update(Uri.withAppendedPath(JYContract.Users.CONTENT_URI, "0"), info.contentValues(), null, null);
                if (result == 1) {
                    return info;
                }
            }
            return null;
        }

        @Override
        protected void onSuccess(User result) {

            if (result != null) {
                hideKeypad();
            }
        }
    }

    /**
     * Latest save task; a new login cancels the previous one before starting.
     */
    private SaveUserInfoTask mSaveTask;

    private final IH5Callback ih5Callback = new IH5Callback() {

        @Override
        @JavascriptInterface
        public void zuoYeTongAppLogin(String nickName) {

        }

        // Called from page JavaScript. It returns early only when both values are empty. Only the
        // nickname is URL-decoded, and exceptions, including decoding a null nickname, are caught
        // and printed. The saved User carries just the nickname and the mobile number.
        @Override
        @JavascriptInterface
        public void zuoYeTongAppLogin(String mobileNo, String nickName) {
            if ("".equals(mobileNo) && "".equals(nickName)) {
                return;
            }
            try {
                nickName = URLDecoder.decode(nickName, "UTF-8");
                final User user = new User(null, null, null, null, null, null, null, null, nickName, null, mobileNo, null, null, null);
                if (mSaveTask != null) {
                    mSaveTask.cancel(true);
                }
                mSaveTask = new SaveUserInfoTask();
                mSaveTask.executeParallel(user);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * True only when external storage is in the MEDIA_MOUNTED state; otherwise a toast asks the
     * user to insert a storage card.
     */
    public final boolean checkSDcard() {

        final boolean isMediaExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (!isMediaExist) {
            Toast.makeText(WebActivity.this, "请插入手机存储卡再使用本功能", Toast.LENGTH_SHORT).show();
        }
        return isMediaExist;
    }

    /**
     * Without storage, the pending upload is answered with null at once so the page is not left
     * waiting. In the action sheet, index 0 opens the camera and index 1 the gallery. Only a
     * cancel dismissal answers null here; picks are answered later from onActivityResult.
     */
    protected final void selectImage() {
        if (!checkSDcard()) {
            deliverUploadUri(null);
            return;
        }

        String[] item = new String[]{"拍照", "选择相片"};

        mActionSheet = ActionSheet.createBuilder(JalrevexApplication.getInstance(),
                getSupportFragmentManager())
                .setCancelBtn(true)
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles(item)
                .setTextColor(getResources().getColor(R.color.pagerTab_Indicator))
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {

                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                        if (isCancel) {
                            deliverUploadUri(null);
                        }
                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        switch (index) {

                            case 0:
                                openCamera();
                                break;

                            case 1:
                                choosePic();
                                break;
                        }
                    }
                })
                .show();
    }

    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A missing capture file gets its parent directories so the camera app can write it; an
        // existing one is deleted so that a later exists() reflects only a new photo.
        imageFile = FileUtils.getCaptureFile();
        if (!imageFile.exists()) {
            imageFile.getParentFile().mkdirs();
        } else {
            if (imageFile.exists()) {
                imageFile.delete();
            }
        }
        cameraUri = Uri.fromFile(imageFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        startActivityForResult(intent, REQ_CAMERA);
    }

    private void choosePic() {
        // If the chooser cannot start, the exception is swallowed.
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            Intent chooserIntent = Intent.createChooser(intent, "请选择图片来源");
            startActivityForResult(chooserIntent, REQ_CHOOSE);
        } catch (Exception e) {
        }
    }

    private Uri checkChoosePic(Intent data) {
        return Uri.fromFile(new File(FileUtils.getFilePathFromUri(data.getData(), this)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results that arrive with no pending upload are dropped without calling super.
        if (mUploadMessage == null && mFilePathCallback == null) {
            return;
        }
        // A cancelled camera or picker answers the page with null.
        if (resultCode == RESULT_CANCELED) {
            deliverUploadUri(null);
            return;
        }
        if (requestCode == REQ_CAMERA && resultCode == RESULT_OK) {
            // Null data, a null data URI or an existing capture file lead to afterTakePhoto, which
            // decides by the file; only a returned URI with no file answers null here.
            if (data == null || data.getData() == null || imageFile.exists()) {
                afterTakePhoto();
            } else {
                deliverUploadUri(null);
                return;
            }
        } else if (requestCode == REQ_CHOOSE && resultCode == RESULT_OK) {
            if (data == null || data.getData() == null) {
                deliverUploadUri(null);
                return;
            } else {
                afterChoosePic(data);
            }
        }
        // Reached only when no branch returned early.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void afterTakePhoto() {
        if (imageFile.exists()) {
            deliverUploadUri(cameraUri);
        } else {
            deliverUploadUri(null);
        }
    }

    @SuppressWarnings("deprecation")
    private void afterChoosePic(Intent data) {
        if (mUploadMessage != null) {
            Uri url;
            try {
                url = this.checkChoosePic(data);
            } catch (Exception e) {
                Log.e("test", e.toString());
                url = null;
            }
            mUploadMessage.onReceiveValue(url);
            mUploadMessage = null;
        } else if (mFilePathCallback != null) {
            Uri[] uris = null;
            try {
                uris = new Uri[]{Uri.parse(data.getDataString())};
            } catch (Exception e) {
            }
            mFilePathCallback.onReceiveValue(uris);
            mFilePathCallback = null;
        }
    }

    /**
     * Answers whichever callback is pending, checking the older one first. For the array callback
     * a null uri is sent as a null array, not as an array holding null, and the callback is then
     * cleared.
     */
    private void deliverUploadUri(Uri uri) {
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(uri);
            mUploadMessage = null;
        } else if (mFilePathCallback != null) {
            Uri[] uris = null;
            if (uri != null) {
                uris = new Uri[]{uri};
            }
            mFilePathCallback.onReceiveValue(uris);
            mFilePathCallback = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onResume() {
        super.onResume();
        // The WebView is resumed and paused together with the activity.
        this.mWebView.onResume();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onPause() {
        super.onPause();
        this.mWebView.onPause();
    }

    @Override
    protected void onDestroy() {
        // The timer is stopped so no tick touches a destroyed view, and the WebView is detached
        // from its container before destroy.
        super.onDestroy();
        if (loadingSubscriber != null) {
            loadingSubscriber.unsubscribe();
        }
        if (mWebView != null) {
            mContainer.removeView(mWebView);
            mWebView.removeAllViews();
            mWebView.destroy();
        }
    }
}
