/*
 * Opens BrowserActivity with url, back_text, show_title and not_show_share extras under
 * Robolectric and checks what its WebView loads, its header, back handling and sharing. The
 * page-facing methods showTitle, setBackText, getDeviceId_2, openShare and close are called
 * directly, as page script would call them, and the main looper is idled before the views are
 * checked. Share details are read from the ShareBox dialog's controller, or, after openShare, from
 * the activity's private mController via reflection.
 */
package com.jalrevex.math.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalrevex.math.JalrevexApplication;
import com.jalrevex.math.R;
import com.jalrevex.math.widget.ShareBox;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMSocialService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** The in-app browser: its extras, back, share and the page's JYTouch methods. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    private static final String PAGE = "http://www.homework-app.example/html/share.html";

    /**
     * Puts the three extras on an intent and runs the activity through setup to resumed.
     */
    private static BrowserActivity open(String url, String backText, boolean showTitle) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
                .putExtra("url", url).putExtra("back_text", backText).putExtra("show_title", showTitle);
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    }

    /**
     * The WebView is looked up again on each call rather than kept.
     */
    private static WebView web(BrowserActivity browser) {
        return (WebView) browser.findViewById(R.id.wv_browser);
    }

    private static String text(BrowserActivity browser, int id) {
        return ((TextView) browser.findViewById(id)).getText().toString();
    }

    @Test
    public void loadsTheUrlWithSchemeAddedAndShowsBackTextWithoutTitle() {
        BrowserActivity browser = open("www.homework-app.example/html/app-capture-help.html?", "拍题秘籍", false);
        assertEquals("http://www.homework-app.example/html/app-capture-help.html?",
                shadowOf(web(browser)).getLastLoadedUrl());
        // The WebView's user agent ends with a JYBrowser suffix.
        assertTrue(web(browser).getSettings().getUserAgentString().endsWith(" JYBrowser/1/1.0"));
        assertEquals("拍题秘籍", text(browser, R.id.header_text));
        // show_title false hides the title, and back_text fills the header text.
        assertEquals(View.GONE, browser.findViewById(R.id.header_title).getVisibility());

        // An https url loads unchanged, and a null back text is accepted.
        assertEquals("https://www.homework-api.example/", shadowOf(web(open("https://www.homework-api.example/",
                null, true))).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInThePageThenLeaves() {
        BrowserActivity browser = open(PAGE, "活动", true);
        // A link followed inside the page.
        shadowOf(web(browser)).pushEntryToHistory(PAGE);
        shadowOf(web(browser)).pushEntryToHistory(PAGE + "?p=2");
        // The first back click goes back in the page and the activity stays open.
        browser.findViewById(R.id.header_text).performClick();
        assertFalse(browser.isFinishing());
        assertEquals(1, shadowOf(web(browser)).getGoBackInvocations());
        // With no page history left, the second click finishes the activity without starting
        // another one.
        browser.findViewById(R.id.header_text).performClick();
        assertTrue(browser.isFinishing());
        assertNull(shadowOf(browser).getNextStartedActivity());
    }

    @Test
    public void shareButtonSharesThePageThroughShareBox() {
        BrowserActivity browser = open(PAGE, "活动", true);
        browser.findViewById(R.id.btn_share).performClick();
        // The share button shows a ShareBox whose entity carries the back text as title, the page
        // url and the share_app_name text.
        ShareBox box = (ShareBox) ShadowDialog.getLatestDialog();
        assertTrue(box.isShowing());
        SocializeEntity entity = box.mController.getEntity();
        assertEquals("活动", entity.getTitle());
        assertEquals(PAGE, entity.getUrl());
        assertEquals(browser.getString(R.string.share_app_name), entity.getShareName());

        // not_show_share hides the share button.
        Intent noShare = new Intent(browser, BrowserActivity.class).putExtra("url", PAGE).putExtra("not_show_share", true);
        BrowserActivity banner = Robolectric.buildActivity(BrowserActivity.class, noShare).setup().get();
        assertEquals(View.GONE, banner.findViewById(R.id.btn_share).getVisibility());
    }

    @Test
    public void pageScriptMethodsChangeTheHeaderShareAndClose() throws Exception {
        BrowserActivity browser = open(PAGE, "活动", false);
        browser.showTitle(true);
        browser.setBackText("返回活动");
        // Idled before the views are checked for the title and back-text changes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, browser.findViewById(R.id.header_title).getVisibility());
        assertEquals("返回活动", text(browser, R.id.header_text));
        assertEquals(JalrevexApplication.getInstance().getDeviceId_2(), browser.getDeviceId_2());

        // The share name becomes 活动分享 instead of share_app_name, and the title, url and image come
        // from the arguments.
        browser.openShare("http://www.images.example/a.png", "抽奖", "快来抽奖", PAGE + "?from=share");
        shadowOf(Looper.getMainLooper()).idle();
        Field f = BrowserActivity.class.getDeclaredField("mController");
        f.setAccessible(true);
        SocializeEntity entity = ((UMSocialService) f.get(browser)).getEntity();
        assertEquals("活动分享", entity.getShareName());
        assertEquals("抽奖", entity.getTitle());
        assertEquals(PAGE + "?from=share", entity.getUrl());
        assertEquals("http://www.images.example/a.png", entity.getImageUrl());

        // close finishes the activity.
        browser.close();
        assertTrue(browser.isFinishing());
    }
}
