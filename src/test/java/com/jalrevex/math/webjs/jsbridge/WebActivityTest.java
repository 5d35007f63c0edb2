/*
 * Tests how WebActivity handles its page under Robolectric: the start and sign-on URLs, the bridge
 * handlers' answers, page login writing the user row, the file chooser's camera and gallery paths,
 * the error view's retry, and back navigation. Each test starts from a fresh database and mounted
 * external storage. start() can rebuild the activity with another intent and resets all four
 * fields, so the helpers always act on the latest screen. Page-facing objects are fetched from
 * ShadowWebView by the names the activity registers. The main looper is idled after actions so
 * that work posted there runs before the checks.
 */
package com.jalrevex.math.webjs.jsbridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.jalrevex.math.Helpers;
import com.jalrevex.math.R;
import com.jalrevex.math.callback.IH5Callback;
import com.jalrevex.math.content.JYContract;
import com.jalrevex.math.module.User;
import com.jalrevex.math.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private static final String URL = "http://mobile.miaobi100.com";
    private static final String TO_PAGE = "WebViewJavascriptBridge._handleMessageFromNative(";

    private ActivityController<WebActivity> mController;
    private WebActivity mActivity;
    private WebView mWeb;
    private ShadowWebView mShadow;

    @Before
    public void setUp() throws Exception {
        Helpers.freshDatabase();
        // The no-storage test switches this to removed for itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start(new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra(WebActivity.URL_KEY, URL));
    }

    /**
     * setup() runs the activity up to resumed, so the view has already loaded its URL and
     * installed its clients when the fields are read.
     */
    private void start(Intent intent) {
        mController = Robolectric.buildActivity(WebActivity.class, intent).setup();
        mActivity = mController.get();
        mWeb = (WebView) mActivity.findViewById(R.id.webView);
        mShadow = shadowOf(mWeb);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void userGetsSsoUrlAndNewIntentReloads() throws Exception {
        User user = new User(null, null, null, null, null, null, null, null, "小 明", null, "13800000000",
                null, null, null);
        start(new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra(WebActivity.URL_KEY, URL).putExtra("args-user-info", user));
        // The sign is the MD5 of the mobile number followed by the secret, written as 32 lowercase
        // hex digits; %032x keeps the leading zeros that BigInteger would drop.
        String sign = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest("13800000000SIGN_SECRET_PLACEHOLDER".getBytes("UTF-8"))));
        // The nickname is URL-encoded as UTF-8 with the space written as +, and the query holds
        // only mobileNo, nickName and sign.
        assertEquals(URL + "/unifiedLogin/zuoYeTongSSO?mobileNo=13800000000&nickName=%E5%B0%8F+%E6%98%8E&sign="
                + sign, mShadow.getLastLoadedUrl());
        assertTrue(mShadow.getJavascriptInterface("android") instanceof IH5Callback);

        // A new intent that carries a URL makes the same activity load it.
        mController.newIntent(new Intent().putExtra(WebActivity.URL_KEY, URL + "/list"));
        assertEquals(URL + "/list", mShadow.getLastLoadedUrl());
    }

    @Test
    public void tokenQuaAndNavigationHandlersAnswerThePage() {
        mShadow.getWebViewClient().onPageFinished(mWeb, URL);
        BridgeWebView.NativeChannel page = (BridgeWebView.NativeChannel) mShadow.getJavascriptInterface("JYBridgeNative");
        page.ready();
        // Each row pairs a handler name with the responseData it must return, written as it
        // appears escaped inside the evaluated script. The third handler answers with an empty
        // data string instead of an object.
        String[][] calls = {{"getUserToken", "{\\\"ret\\\":true,\\\"data\\\":{}}"},
                {"getQUA", "{\\\"ret\\\":true,\\\"data\\\":{}}"},
                {"setNavigationButtonsHidden", "{\\\"ret\\\":true,\\\"data\\\":\\\"\\\"}"}};
        for (String[] call : calls) {
            page.postMessage("{\"handlerName\":\"" + call[0] + "\",\"data\":\"x\",\"callbackId\":\"cb\"}");
            idle();
            // The handler name is the assertion message, so a failure shows which call answered
            // wrongly.
            assertEquals(call[0], TO_PAGE + "{\"responseId\":\"cb\",\"responseData\":\"" + call[1] + "\"});",
                    mShadow.getLastEvaluatedJavascript());
        }
    }

    private User storedUser() {
        Cursor c = mActivity.getContentResolver().query(Uri.withAppendedPath(JYContract.Users.CONTENT_URI, "0"),
                User.queryProjections(), null, null, null);
        try {
            // Row 0 is looked up by its URI, and at most one row may match, so a second login has
            // to update the row rather than add one.
            assertTrue(c.getCount() <= 1);
            return c.moveToFirst() ? new User(c) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void pageLoginStoresUserRowThenUpdatesIt() {
        // Background work of AsyncTasks runs inline on the calling thread. The idle() calls below
        // then run whatever it posts back to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IH5Callback page = (IH5Callback) mShadow.getJavascriptInterface("android");
        // A login with an empty mobile, or with the mobile alone, must store nothing.
        page.zuoYeTongAppLogin("", "");
        page.zuoYeTongAppLogin("13800000000");
        assertNull(storedUser());

        // The nickname arrives URL-encoded and is stored decoded.
        page.zuoYeTongAppLogin("13800000000", "%E5%B0%8F%E6%98%8E");
        idle();
        User user = storedUser();
        assertEquals("13800000000", user.mMobile);
        assertEquals("小明", user.mNickName);

        // A second login with another number replaces both fields of the single stored row.
        page.zuoYeTongAppLogin("13900000000", "Tom");
        idle();
        user = storedUser();
        assertEquals("13900000000", user.mMobile);
        assertEquals("Tom", user.mNickName);
    }

    /** Opens the page's file chooser; returns the slot its answer lands in. */
    private Uri[][] choose() {
        // Uri.EMPTY marks that no answer has come yet. A null from the activity overwrites it, so
        // assertNull proves an answer was actually given.
        final Uri[][] answer = {{Uri.EMPTY}};
        mShadow.getWebChromeClient().onShowFileChooser(mWeb, new ValueCallback<Uri[]>() {
            public void onReceiveValue(Uri[] value) { answer[0] = value; }
        }, null);
        idle();
        return answer;
    }

    private void clickSheet(String text) {
        ArrayList<View> found = new ArrayList<View>();
        // Exactly one view may show the text, otherwise the click could land on the wrong option.
        mActivity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        found.get(0).performClick();
        idle();
    }

    @Test
    public void fileChooserCameraGalleryAndCancel() throws Exception {
        ShadowActivity activity = shadowOf(mActivity);
        Uri[][] answer = choose();
        clickSheet("拍照");
        ShadowActivity.IntentForResult camera = activity.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        File photo = FileUtils.getCaptureFile();
        // The camera is told to write to the fixed capture file, and that file's URI is what the
        // page receives.
        assertEquals(Uri.fromFile(photo), camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The photo has to exist for a successful camera result to be passed on.
        assertTrue(photo.createNewFile());
        activity.receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{Uri.fromFile(photo)}, answer[0]);
        // A camera that answers with an intent carrying no URI: its photo is given too.
        answer = choose();
        clickSheet("拍照");
        // That createNewFile succeeds again shows the earlier photo file was gone by this point.
        assertTrue(photo.createNewFile());
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertArrayEquals(new Uri[]{Uri.fromFile(photo)}, answer[0]);

        answer = choose();
        clickSheet("选择相片");
        Intent chooser = activity.getNextStartedActivityForResult().intent;
        // The gallery request is wrapped in a chooser, and the picked image's URI comes from the
        // data of the result.
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        activity.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answer[0]);

        answer = choose();
        clickSheet("取消");
        // Choosing the cancel option answers the page with null.
        assertNull(answer[0]);

        // A camera that leaves no photo, and one cancelled: both answer null.
        answer = choose();
        clickSheet("拍照");
        // With no photo file created this time, even RESULT_OK gives null.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertNull(answer[0]);
        answer = choose();
        clickSheet("拍照");
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);
    }

    @Test
    public void noStorageToastsAndAnswersNull() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Uri[][] answer = choose();
        // With storage removed, the request is refused at once: a toast, a null answer and no
        // sheet fragment.
        assertEquals("请插入手机存储卡再使用本功能", ShadowToast.getTextOfLatestToast());
        assertNull(answer[0]);
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("actionSheet"));
        // The page can ask again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        choose();
        // The sheet is found by its actionSheet tag and must have reached resumed after idle.
        assertTrue(mActivity.getSupportFragmentManager().findFragmentByTag("actionSheet").isResumed());
    }

    @Test
    public void errorViewRetryReloadsOrLoadsTheFailingUrl() {
        View error = mActivity.findViewById(R.id.webview_error_view);
        mShadow.getWebViewClient().onReceivedError(mWeb, -2, "host lookup", URL);
        assertEquals(View.VISIBLE, error.getVisibility());
        // With a page in the view, retry calls reload once and hides the error view again.
        click(R.id.webview_retry_btn);
        assertEquals(1, mShadow.getReloadInvocations());
        assertEquals(View.GONE, error.getVisibility());

        // No page in the view yet: the failing URL is loaded.
        start(new Intent(RuntimeEnvironment.getApplication(), WebActivity.class));
        mShadow.getWebViewClient().onReceivedError(mWeb, -2, "host lookup", URL + "/x");
        click(R.id.webview_retry_btn);
        assertEquals(URL + "/x", mShadow.getLastLoadedUrl());
        // The shadow belongs to the rebuilt view, so zero means this retry did not use reload.
        assertEquals(0, mShadow.getReloadInvocations());
    }

    @Test
    public void backWalksHistoryThenCloses() {
        mShadow.pushEntryToHistory(URL);
        mShadow.pushEntryToHistory(URL + "/a");
        mShadow.pushEntryToHistory(URL + "/b");
        // Three history entries allow two steps back before the screen closes. The error set here
        // must be cleared by going back.
        mShadow.getWebViewClient().onReceivedError(mWeb, -2, "host lookup", URL + "/b");
        click(R.id.left_view);
        assertEquals(1, mShadow.getGoBackInvocations());
        assertEquals(View.GONE, mActivity.findViewById(R.id.webview_error_view).getVisibility());
        // The back key takes the same path as the title bar's left button and reports the event as
        // handled.
        assertTrue(mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(2, mShadow.getGoBackInvocations());
        // At the first history entry nothing is left to go back to, so the button finishes the
        // activity instead.
        click(R.id.left_view);
        assertEquals(2, mShadow.getGoBackInvocations());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void loginPageClosesInsteadOfGoingBack() {
        mShadow.pushEntryToHistory(URL);
        mShadow.pushEntryToHistory(URL + "/a");
        // A link the page follows goes through the screen's client and is loaded in place.
        assertTrue(mShadow.getWebViewClient().shouldOverrideUrlLoading(mWeb, "https://mobile.mathsite.example/login"));
        assertEquals("https://mobile.mathsite.example/login", mShadow.getLastLoadedUrl());
        // On the login URL, neither the back key nor the left button goes back, even with earlier
        // history entries present; the screen finishes instead.
        mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        click(R.id.left_view);
        assertEquals(0, mShadow.getGoBackInvocations());
        assertTrue(mActivity.isFinishing());
    }
}
