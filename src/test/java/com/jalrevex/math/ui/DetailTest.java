/*
 * Exercises DetailActivity against the Backend server, which is started once for the class. It
 * covers question pages fetched and handed to the WebView as HTML, essay pages loaded by address,
 * the footer buttons, sharing, favourites and topic links. Each test starts from a fresh database,
 * and every add- or remove-favourite local broadcast is recorded in mBroadcasts so assertions can
 * read the latest one. Favouriting writes both a database row and a cached HTML file, and the
 * tests check the two together through DBHelper and cached(). Asynchronous steps are polled with
 * await(), except where a test checks that nothing happens.
 */
package com.jalrevex.math.ui;

import static com.jalrevex.math.Helpers.await;
import static com.jalrevex.math.Helpers.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.TextView;

import com.jalrevex.math.Helpers;
import com.jalrevex.math.JalrevexApplication;
import com.jalrevex.math.R;
import com.jalrevex.math.content.DBHelper;
import com.jalrevex.math.module.FavoriteExam;
import com.jalrevex.math.util.FileUtils;
import com.jalrevex.math.widget.CheckedImageView;
import com.jalrevex.math.widget.ContentView;
import com.jalrevex.math.widget.JYWebView;
import com.jalrevex.math.widget.ShareBox;
import com.umeng.socialize.bean.SocializeEntity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;

/** DetailActivity as ResultFragment, CompositionFragment and a topic link open it, with the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    /**
     * With the keyword part removed, LINK loads as QUESTION + "&n=1". That address is the
     * favourite's key in both the database and the cache.
     */
    static final String QUESTION = "http://www.homework-search.example/detail?id=Q1006&sid=21";
    /**
     * Loaded by address rather than as fetched HTML; the topic test also uses it as its starting
     * page.
     */
    static final String ESSAY = "http://www.homework-search.example/essay?id=2";
    /** A result link as the list page gives it; DetailActivity cuts it at "&keyword". */
    static final String LINK = QUESTION + "&keyword=%E6%B5%AE%E5%8A%9B&n=1";

    /**
     * Filled by the receiver registered in setUp. JUnit makes a new instance for each test, so
     * each test starts with an empty list.
     */
    private final List<Intent> mBroadcasts = new ArrayList<Intent>();
    private DetailActivity mActivity;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class; no test here stops it.
        Backend.start();
    }

    @Before
    public void setUp() throws Exception {
        // Resets the database so favourite rows left by earlier tests cannot leave the toggle
        // checked.
        Helpers.freshDatabase();
        IntentFilter filter = new IntentFilter(FavoriteFragment.ACTION_ADD_FAVORITE);
        filter.addAction(FavoriteFragment.ACTION_REMOVE_FAVORITE);
        LocalBroadcastManager.getInstance(JalrevexApplication.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mBroadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Returns the controller so a test can drive the lifecycle further, as the share test does
     * with destroy and the topic test with newIntent.
     */
    private ActivityController<DetailActivity> open(Intent intent) {
        ActivityController<DetailActivity> controller = Robolectric.buildActivity(DetailActivity.class, intent).setup();
        mActivity = controller.get();
        return controller;
    }

    /**
     * The tests use subject 21 for questions, stored as "phy", and subject 99 for essays, stored
     * as "wri", as the favourite assertions show.
     */
    private static Intent detail(int subject, String url) {
        return new Intent(JalrevexApplication.getInstance(), DetailActivity.class).putExtra("subjectID", subject)
                .putExtra("srcUrl", url);
    }

    /** The intent ResultFragment sends for a result link of the list page. */
    private static Intent fromResult(String link) {
        return detail(21, link).putExtra("order", "1").putExtra("search_key", "浮力");
    }

    private View view(int id) {
        return mActivity.findViewById(id);
    }

    private ShadowWebView web() {
        return shadowOf((JYWebView) view(R.id.content));
    }

    private String device() {
        // The suffix every loaded address ends with: "&", the application's device info, then
        // "&client=android". The share address instead ends with "&client=android" alone.
        return "&" + JalrevexApplication.getInstance().getDeviceInfo() + "&client=android";
    }

    /**
     * Fires the client's finish callback by hand, then runs the main-looper tasks it posts, so the
     * content view's state can be asserted right after.
     */
    private void pageFinished(String url) {
        web().getWebViewClient().onPageFinished((JYWebView) view(R.id.content), url);
        ShadowLooper.idleMainLooper();
    }

    private String header() {
        // Reads the header's left view, which shows a fixed string for questions and the title
        // extra for essays.
        return ((TextView) view(R.id.header).findViewById(R.id.left_view)).getText().toString();
    }

    private CheckedImageView favo() {
        return (CheckedImageView) view(R.id.btn_detail_favo);
    }

    @Test
    public void questionPageComesThroughVolleyAndButtonsOpenTheirScreens() throws Exception {
        ActivityController<DetailActivity> controller = open(fromResult(LINK));
        // The HTML arrives through Volley off the main thread, so the test polls until it reaches
        // loadDataWithBaseURL.
        await(() -> web().getLastLoadDataWithBaseURL() != null);
        String url = QUESTION + "&n=1";
        assertEquals(url + device(), web().getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(web().getLastLoadDataWithBaseURL().data.contains("10N的合力"));
        assertEquals(mActivity.getString(R.string.result_detail), header());
        pageFinished(url);
        assertTrue(((ContentView) view(R.id.content_container)).isContentShown());

        // For a question, the camera and text buttons start their screens and leave DetailActivity
        // open; in the essay test the text button finishes it instead.
        view(R.id.btn_detail_camera).performClick();
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
        // The default is true, so this passes only when the extra is present and set to false.
        assertFalse(next.getBooleanExtra("flag-new-result", true));
        view(R.id.btn_detail_text).performClick();
        next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(InputActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isShowMathKeypad", false));
        assertFalse(mActivity.isFinishing());

        view(R.id.btn_detail_share).performClick();
        ShareBox box = (ShareBox) ShadowDialog.getLatestDialog();
        assertTrue(box.isShowing());
        SocializeEntity entity = box.mController.getEntity();
        assertEquals(mActivity.getString(R.string.share_app_title), entity.getTitle());
        assertEquals(url + "&type=share&client=android", entity.getUrl());
        ((GridView) box.findViewById(R.id.gv_share)).performItemClick(null, 2, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(mActivity.getString(R.string.share_cancel), toast());
        // A no-permission answer that comes after the screen is closed shows nothing.
        controller.pause().stop().destroy();
        box.getSnsPostListener().onComplete(null, -101, entity);
        assertEquals(mActivity.getString(R.string.share_cancel), toast());
    }

    static String cached(String url) {
        // Returns "" instead of null so await conditions can call isEmpty() and equals() on the
        // result.
        String html = FileUtils.getFavoHtmlByUrl(url);
        return html == null ? "" : html;
    }

    private FavoriteExam lastBroadcast(String action) {
        // Looks only at the last broadcast: it checks the action, then reads the "favorite" extra.
        // If nothing has arrived yet, get() throws an index error.
        Intent intent = mBroadcasts.get(mBroadcasts.size() - 1);
        assertEquals(action, intent.getAction());
        return (FavoriteExam) intent.getSerializableExtra("favorite");
    }

    @Test
    public void favouriteCachesPageReopensOfflineAndUnfavouriteRemovesBoth() throws Exception {
        String url = QUESTION + "&n=1";
        open(fromResult(LINK));
        await(() -> web().getLastLoadDataWithBaseURL() != null);
        String page = web().getLastLoadDataWithBaseURL().data;
        pageFinished(url);
        // One tap leads to two asynchronous writes, the broadcast and the HTML file, so the wait
        // covers both before any assertion.
        favo().performClick();
        await(() -> mBroadcasts.size() == 1 && !cached(url).isEmpty());
        FavoriteExam sent = lastBroadcast(FavoriteFragment.ACTION_ADD_FAVORITE);
        assertEquals(url, sent.questionId);
        assertEquals("phy", sent.subjectName);
        // The row is keyed by the cut address and keeps subject 21.
        FavoriteExam row = DBHelper.getInstance().getFavoriteById(url);
        assertEquals(21, row.subjectId);
        // The question's own block, whole: FavoriteFragment puts it into the list page.
        assertEquals("<div class=\"question\" id=\"question\"><p>一个质量为2kg的物体受到10N的合力，求它的加速度。</p></div>",
                row.questionContent);
        // The cache holds the whole page as loaded, while the row keeps only the question block.
        assertEquals(page, cached(url));
        assertTrue(favo().isChecked());
        assertEquals(mActivity.getString(R.string.favo_join), toast());

        // Opening the same link again finds the cached file and shows it.
        open(fromResult(LINK));
        await(() -> web().getLastLoadDataWithBaseURL() != null);
        assertNull(web().getLastLoadDataWithBaseURL().baseUrl); // from the cache: the network's has the URL
        assertEquals(page, web().getLastLoadDataWithBaseURL().data);
        assertTrue(favo().isChecked());
        assertTrue(((ContentView) view(R.id.content_container)).isContentShown());

        // A second tap undoes everything the first did: it sends a remove broadcast, deletes the
        // row and the cache file, and clears the toggle.
        favo().performClick();
        await(() -> mBroadcasts.size() == 2);
        assertEquals(url, lastBroadcast(FavoriteFragment.ACTION_REMOVE_FAVORITE).questionId);
        assertNull(DBHelper.getInstance().getFavoriteById(url));
        assertEquals("", cached(url));
        assertFalse(favo().isChecked());
    }

    @Test
    public void cachedPageWithoutItsRowIsShownAndSavedAgain() throws Exception {
        String url = QUESTION + "&n=1";
        // Only the file exists, with no row; the page is a question block followed by an answer
        // paragraph.
        FileUtils.saveFavoMathHtml("<div class=\"question\" id=\"question\"><p>F=ma</p></div><p>a=5</p>", url);
        open(detail(21, url));
        await(() -> web().getLastLoadDataWithBaseURL() != null);
        // Opening the page marks it as a favourite and rebuilds the row from the file, keeping the
        // question block and dropping the paragraph after it.
        assertTrue(favo().isChecked());
        assertEquals("<div class=\"question\" id=\"question\"><p>F=ma</p></div>",
                DBHelper.getInstance().getFavoriteById(url).questionContent);
    }

    @Test
    public void essayLoadsByUrlAndItsFavouriteTakesTheSourceThePageSends() throws Exception {
        // CompositionFragment's list item
        open(detail(99, ESSAY).putExtra("title", "美丽的秋天").putExtra("search_key", "秋天").putExtra("content", "秋天来了"));
        // An essay is loaded by address with loadUrl, so the test waits on getLastLoadedUrl
        // instead.
        await(() -> web().getLastLoadedUrl() != null);
        assertEquals(ESSAY + device(), web().getLastLoadedUrl());
        assertEquals("美丽的秋天", header());
        // After the page finishes, the activity runs a javascript: URL that calls getHtml through
        // the "javainterface" object.
        pageFinished(ESSAY + device());
        assertTrue(web().getLastLoadedUrl().startsWith("javascript:window.javainterface.getHtml("));

        favo().performClick();
        await(() -> mBroadcasts.size() == 1);
        // The broadcast carries the content extra, not text taken from the page.
        assertEquals("秋天来了", lastBroadcast(FavoriteFragment.ACTION_ADD_FAVORITE).questionContent);
        assertEquals("wri", DBHelper.getInstance().getFavoriteById(ESSAY).subjectName);
        // Favouriting asks the page for its source with another javascript: call whose last two
        // arguments are the quoted address and subject 99.
        assertTrue(web().getLastLoadedUrl().endsWith("," + JSONObject.quote(ESSAY) + ",99);"));
        // The page answers the saveSource call; only the pending URL is written, once.
        DetailFragment fragment = (DetailFragment) web().getJavascriptInterface("javainterface");
        // The first call names a different address and is ignored. The third comes after the
        // pending address was already written and is ignored too, so the file holds "<p>秋天</p>"
        // plus a trailing newline.
        fragment.saveSource("<p>other</p>", ESSAY + "&x=1", 99);
        fragment.saveSource("<p>秋天</p>", ESSAY, 99);
        fragment.saveSource("<p>late</p>", ESSAY, 99);
        await(() -> "<p>秋天</p>\n".equals(cached(ESSAY)));
        assertEquals("", cached(ESSAY + "&x=1"));

        // For an essay, the text button opens the essay portal and finishes DetailActivity.
        view(R.id.btn_detail_text).performClick();
        assertEquals(CompositionSearchActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void unknownQuestionShowsErrorAndFavouriteDoesNothing() throws Exception {
        // The server does not answer Q9999 with a question, so the content view switches to its
        // error view.
        open(fromResult("http://www.homework-search.example/detail?id=Q9999&sid=21&keyword=x&n=1"));
        ContentView content = (ContentView) view(R.id.content_container);
        await(content::isErrorViewShown);
        favo().performClick();
        // A fixed wait followed by running the looper gives any work started by the tap time to
        // post before the test asserts that nothing happened.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertTrue(mBroadcasts.isEmpty());
        assertFalse(favo().isChecked());
        assertNull(web().getLastLoadDataWithBaseURL());
    }

    @Test
    public void zytLinkOpensATopicDetailWhileOtherLinksStayInThePage() throws Exception {
        ActivityController<DetailActivity> controller = open(detail(99, ESSAY));
        await(() -> web().getLastLoadedUrl() != null);
        JYWebView webView = (JYWebView) view(R.id.content);
        // The pushed entry makes the WebView report a loaded page before any link is tried.
        web().pushEntryToHistory(ESSAY + device()); // the page has loaded
        WebViewClient client = web().getWebViewClient();
        // The link to the page's own address is claimed and another essay address is not; neither
        // starts a screen.
        assertTrue(client.shouldOverrideUrlLoading(webView, ESSAY));
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://www.homework-search.example/essay?id=3"));
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        String topic = "http://portal.essay-service.example/topic?genre=%E8%AE%B0&src=zyt&key=artical&title=%E8%AE%B0%E5%8F%99%E6%96%87&cont=3";
        // A link carrying src=zyt and key=artical is claimed and starts a new intent with
        // args-topic set and the link itself as srcUrl.
        assertTrue(client.shouldOverrideUrlLoading(webView, topic));
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertTrue(next.getBooleanExtra("args-topic", false));
        assertEquals(topic, next.getStringExtra("srcUrl"));

        // DetailActivity is singleTop: the topic comes to the same screen.
        controller.newIntent(next);
        // The new intent reloads the same activity with the topic address plus the device suffix.
        // The header then shows a search box with a topic hint, and the footer is hidden.
        await(() -> (topic + device()).equals(web().getLastLoadedUrl()));
        TextView search = (TextView) view(R.id.header).findViewById(R.id.search);
        assertEquals(View.VISIBLE, search.getVisibility());
        assertEquals("专题：记叙文", search.getHint().toString());
        assertEquals(View.GONE, view(R.id.footer).getVisibility());
    }
}
