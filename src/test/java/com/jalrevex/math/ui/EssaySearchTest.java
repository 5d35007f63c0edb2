/*
 * Tests the three essay screens against the Backend server: CompositionSearchActivity, the portal
 * page; SearchActivity, the keyword search; and CompositionActivity, the filtered essay list. It
 * also covers the hand-offs between them and DetailActivity. Each test gets a fresh database, and
 * serverDown() stops Backend around a step so requests fail, then restarts it. The portal page
 * goes through Volley's cache, which is read here by reflection, and a search records a history
 * row. Network work finishes asynchronously, so screens are polled with await() or the main looper
 * is idled before assertions.
 */
package com.jalrevex.math.ui;

import static com.jalrevex.math.Helpers.await;
import static com.jalrevex.math.Helpers.started;
import static com.jalrevex.math.Helpers.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.jalrevex.math.Helpers;
import com.jalrevex.math.JalrevexApplication;
import com.jalrevex.math.R;
import com.jalrevex.math.analysis.DailyReporter;
import com.jalrevex.math.content.JYContract;
import com.jalrevex.math.module.Composition;
import com.jalrevex.math.module.User;
import com.jalrevex.math.request.JYVolley;
import com.jalrevex.math.widget.ContentView;
import com.jalrevex.math.widget.IndicatorView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Backend;

/** Essay search: the portal page, the keyword search and the essay list, with the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class EssaySearchTest {

    /**
     * The essay address that the list's matching result and the detail screen use.
     */
    static final String ESSAY = "http://www.homework-search.example/essay?id=3";

    /**
     * Volley's private mCache field of RequestQueue, opened once so tests can read cache entries
     * and their expiry.
     */
    private static Field volleyCache;

    @BeforeClass
    public static void startServer() throws Exception {
        Backend.start();
        volleyCache = RequestQueue.class.getDeclaredField("mCache");
        volleyCache.setAccessible(true);
    }

    @Before
    public void freshDatabase() throws Exception {
        Helpers.freshDatabase();
    }

    /**
     * All three screens put their ContentView under content_container, so one helper serves them
     * all.
     */
    static ContentView content(Activity activity) {
        return (ContentView) activity.findViewById(R.id.content_container);
    }

    /**
     * Unlike Runnable, run() may throw, so steps can call await() and openPortal() inside a
     * lambda.
     */
    interface Step {
        void run() throws Exception;
    }

    /** Runs the step with the stand-in server down, so requests fail; then starts it again. */
    static void serverDown(Step step) throws Exception {
        Backend.stop();
        // The finally block restarts the server even when the step's assertions fail, so later
        // tests can still reach it.
        try {
            step.run();
        } finally {
            Backend.start();
        }
    }

    // ---- CompositionSearchActivity: the essay portal ----

    private static CompositionSearchActivity openPortal(Intent intent) throws Exception {
        CompositionSearchActivity portal = Robolectric.buildActivity(CompositionSearchActivity.class, intent).setup().get();
        View webView = portal.findViewById(R.id.webview);
        // Waits for either outcome: the page handed to the WebView, or the WebView hidden after a
        // failed load.
        await(() -> shadowOf((WebView) webView).getLastLoadDataWithBaseURL() != null || webView.getVisibility() == View.GONE);
        return portal;
    }

    private static ShadowWebView web(Activity portal) {
        return shadowOf((WebView) portal.findViewById(R.id.webview));
    }

    /** The first link of the page whose address holds the part. */
    private static String link(String html, String part) {
        // The captured group is the whole href value; if find() fails, the test fails here.
        Matcher m = Pattern.compile("href=\"([^\"]*" + part + "[^\"]*)\"").matcher(html);
        assertTrue(m.find());
        // Attributes escape "&" as "&amp;", and undoing that gives the address the WebView would
        // request; for example "a?x=1&amp;key=sample" becomes "a?x=1&key=sample".
        return m.group(1).replace("&amp;", "&");
    }

    @Test
    public void detailTextButtonOpensPortalWhoseButtonsAndTopicsOpenTheirScreens() throws Exception {
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, new Intent()
                .putExtra("subjectID", 99).putExtra("srcUrl", ESSAY).putExtra("title", "难忘的一件事")).setup().get();
        // From an essay, the text button finishes DetailActivity and starts the portal.
        detail.findViewById(R.id.btn_detail_text).performClick();
        Intent intent = started(detail, CompositionSearchActivity.class);
        assertTrue(detail.isFinishing());

        CompositionSearchActivity portal = openPortal(intent);
        ShadowWebView web = web(portal);
        assertEquals(CompositionSearchActivity.TOPIC_URL, web.getLastLoadDataWithBaseURL().baseUrl);
        String html = web.getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("作文专题"));
        // Without a user extra, the page carries no greeting.
        assertFalse(html.contains("欢迎你"));
        // Kept for a day
        Cache.Entry cached = ((Cache) volleyCache.get(JYVolley.getInstance().getRequestQueue()))
                .get(CompositionSearchActivity.TOPIC_URL);
        long day = CompositionSearchActivity.COMPOSITION_CACHE_TIME_MS;
        // With day = COMPOSITION_CACHE_TIME_MS, the test accepts any ttl in (now + day − 3600000,
        // now + day]. now is read after the entry was stored, so the upper bound holds.
        assertTrue(cached.ttl > System.currentTimeMillis() + day - 3600000L && cached.ttl <= System.currentTimeMillis() + day);
        // The web view shows the page as a real one does: one history entry, then the finish callback
        WebView webView = (WebView) portal.findViewById(R.id.webview);
        web.pushEntryToHistory(CompositionSearchActivity.TOPIC_URL);
        web.getWebViewClient().onPageFinished(webView, CompositionSearchActivity.TOPIC_URL);
        ShadowLooper.idleMainLooper();
        assertTrue(content(portal).isContentShown());

        // hot3 starts the essay list for narrations, with one of three fixed keywords and keyword
        // editing off.
        portal.findViewById(R.id.hot3).performClick();
        Intent hot = started(portal, CompositionActivity.class);
        assertEquals("narration", hot.getStringExtra("args-subject-key"));
        assertTrue(Arrays.asList("难忘的一天", "我的妈妈", "童年趣事").contains(hot.getStringExtra("search_key")));
        // The default is true, so false here proves the extra was sent as false.
        assertFalse(hot.getBooleanExtra("args-enable-keyword", true));

        portal.findViewById(R.id.search).performClick();
        // The search box starts SearchActivity with a flag asking it to open the essay list once.
        assertTrue(started(portal, SearchActivity.class).getBooleanExtra("args-start-composition-once", false));

        // The page's links: a topic, then a sample essay
        String topic = link(html, "key=artical");
        // A topic link (key=artical) is claimed and becomes a DetailActivity intent with
        // args-topic, the topic's title and content, subject 99 and the link itself.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, topic));
        Intent opened = started(portal, DetailActivity.class);
        assertTrue(opened.getBooleanExtra("args-topic", false));
        assertEquals("说明文", opened.getStringExtra("title"));
        assertEquals("1篇说明文", opened.getStringExtra("content"));
        assertEquals(99, opened.getIntExtra("subjectID", 0));
        assertEquals(topic, opened.getStringExtra("srcUrl"));
        // A sample link also opens DetailActivity, but with args-topic present and false.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, link(html, "key=sample")));
        assertFalse(started(portal, DetailActivity.class).getBooleanExtra("args-topic", true));
    }

    @Test
    public void userIsSignedInOnPortalAndPageIsCachedForADay() throws Exception {
        // The name contains "&", so the greeting below shows it reached the server as one value
        // rather than being split into two parameters.
        User user = new User(null, null, null, null, null, null, null, null, "小明 & 小刚", null, "13900001201", null, null, null);
        Intent intent = new Intent().putExtra("args-user-info", user);
        String page = web(openPortal(intent)).getLastLoadDataWithBaseURL().data;
        // The server checked the sign: the page greets the user by the whole name
        assertTrue(page.contains("欢迎你，小明 &amp; 小刚"));

        serverDown(() -> {
            // The cached page still comes; a page never loaded fails, which hides the web view
            assertEquals(page, web(openPortal(intent)).getLastLoadDataWithBaseURL().data);
            // A different user has no cached copy, so with the server down nothing is handed to
            // the WebView.
            User other = new User(null, null, null, null, null, null, null, null, "小红", null, "13900001202", null, null, null);
            CompositionSearchActivity failed = openPortal(new Intent().putExtra("args-user-info", other));
            assertNull(web(failed).getLastLoadDataWithBaseURL());
            ShadowLooper.idleMainLooper();
            // After idling, the content view still counts as shown even though the WebView is
            // hidden.
            assertTrue(content(failed).isContentShown());
        });
    }

    // ---- SearchActivity: the keyword search ----

    private static SearchActivity search(Intent intent, String keyword) {
        // Types the keyword and taps the header's right button, which starts the search.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        ((EditText) search.findViewById(R.id.search)).setText(keyword);
        search.findViewById(R.id.right_view).performClick();
        return search;
    }

    private static int historyRows(String keyword) {
        // Counts rows for this keyword limited to subject 99 and type 1; the cursor is closed even
        // if counting throws.
        Cursor c = JalrevexApplication.getInstance().getContentResolver().query(JYContract.Histories.CONTENT_URI, null,
                JYContract.Histories.KEYWORD + "=? AND " + JYContract.Histories.SUBJECT + "=99 AND "
                        + JYContract.Histories.TYPE + "=1", new String[]{keyword}, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void keywordSearchReturnsResultStoresHistoryAndOpensEssayList() throws Exception {
        // The filters the caller hands on: junior narrations
        SearchActivity search = search(new Intent().putExtra("args-start-composition-once", true)
                .putExtra("args-grade-key", "junior").putExtra("args-subject-key", "narration"), "的");
        // The search finishes itself with RESULT_OK and puts the result count in args-count.
        await(search::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // Each filter went out under its own parameter: the one junior narration
        assertEquals(1, shadowOf(search).getResultIntent().getIntExtra("args-count", 0));
        // Because args-start-composition-once was set, the search also starts the essay list with
        // the keyword.
        Intent intent = started(search, CompositionActivity.class);
        assertEquals("的", intent.getStringExtra("search_key"));
        // The history row is written asynchronously, so the test polls for it.
        await(() -> historyRows("的") == 1);

        CompositionActivity list = Robolectric.buildActivity(CompositionActivity.class, intent).setup().get();
        // The grade filter carries through: the list shows the single essay and the grade tab
        // shows the junior label.
        ShadowLooper.idleMainLooper();
        assertEquals("难忘的一件事", ((Composition) essays(list).getItemAtPosition(0)).mTitle);
        assertEquals(1, essays(list).getCount());
        assertEquals("初中", ((IndicatorView) list.findViewById(R.id.filter_grade)).getText());
    }

    @Test
    public void emptyResultShowsEmptyViewAndFailedSearchErrorViewWhoseTapRetries() throws Exception {
        // No keyword: nothing is asked, a tip shows
        SearchActivity blank = search(new Intent(), "");
        ShadowLooper.idleMainLooper();
        assertTrue(content(blank).isEmptyViewShown());
        assertEquals(blank.getString(R.string.input_keyword_not_null), toast());

        // A keyword with no match shows the empty view and keeps the screen open, unlike a search
        // with results.
        SearchActivity none = search(new Intent(), "鲸鱼");
        await(() -> content(none).isEmptyViewShown());
        assertFalse(none.isFinishing());

        // A one-element array lets the lambda hand out the activity, since captured locals must be
        // effectively final.
        SearchActivity[] search = new SearchActivity[1];
        serverDown(() -> {
            search[0] = search(new Intent(), "的");
            await(() -> content(search[0]).isErrorViewShown());
        });
        // Tapping the error view, with the server back, repeats the search, which then finishes
        // with 8 results.
        content(search[0]).getCurrentView().performClick();
        await(search[0]::isFinishing);
        assertEquals(8, shadowOf(search[0]).getResultIntent().getIntExtra("args-count", 0));
        // Not asked to open the essay list: the caller takes the result
        assertNull(shadowOf(search[0]).getNextStartedActivity());
    }

    // ---- CompositionActivity: the essay list ----

    private static ListView essays(Activity activity) {
        return (ListView) activity.findViewById(R.id.content);
    }

    private static CompositionActivity essayList(Intent intent) throws Exception {
        CompositionActivity list = Robolectric.buildActivity(CompositionActivity.class, intent).setup().get();
        // Stops waiting when an adapter is set or when loading ends without one, which covers the
        // error and empty outcomes.
        await(() -> essays(list).getAdapter() != null || !content(list).isLoadingViewShown());
        return list;
    }

    /** Opens the tab's drop-down and picks the item, as a tap does; the panel's animation ends. */
    private static void pick(Activity list, int tab, int position) {
        list.findViewById(tab).performClick();
        ShadowLooper.idleMainLooper();
        ((ListView) list.findViewById(R.id.filter_list)).performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static int reportCount(String key) throws Exception {
        // Reads one counter from the daily composition report, nested under the "147" object.
        return DailyReporter.getInstance().getCompositionReport().toJson(new JSONObject()).getJSONObject("147").getInt(key);
    }

    @Test
    public void essayListFiltersRerunSearchWithTheirKeysAndItemOpensDetail() throws Exception {
        CompositionActivity list = essayList(new Intent().putExtra("search_key", "的"));
        // With no filters, "的" matches 8 essays.
        assertEquals(8, essays(list).getCount());

        // The counter is read before and after the pick, so the test does not depend on counts
        // left by other tests.
        int juniorPicks = reportCount("157");
        // Position 2 of the grade list narrows the list to 3 essays and raises that counter by
        // exactly one; position 3 of the subject list then leaves one essay.
        pick(list, R.id.filter_grade, 2);
        await(() -> essays(list).getCount() == 3);
        assertEquals("初中", ((IndicatorView) list.findViewById(R.id.filter_grade)).getText());
        assertEquals(juniorPicks + 1, reportCount("157"));
        pick(list, R.id.filter_subject, 3);
        await(() -> essays(list).getCount() == 1);

        // Tapping the item opens DetailActivity with the essay's title and address, the keyword
        // and subject 99.
        essays(list).performItemClick(null, 0, 0);
        Intent detail = started(list, DetailActivity.class);
        assertEquals("难忘的一件事", detail.getStringExtra("title"));
        assertEquals(ESSAY, detail.getStringExtra("srcUrl"));
        assertEquals("的", detail.getStringExtra("search_key"));
        assertEquals(99, detail.getIntExtra("subjectID", 0));

        // Under 400 words there is no junior narration
        pick(list, R.id.filter_words, 1);
        await(() -> content(list).isEmptyViewShown());
        // The search box hands the filters on to SearchActivity
        list.findViewById(R.id.search).performClick();
        // The filters picked so far are passed on as keys, with the word range as "0,400".
        Intent search = started(list, SearchActivity.class);
        assertEquals("junior", search.getStringExtra("args-grade-key"));
        assertEquals("narration", search.getStringExtra("args-subject-key"));
        assertEquals("0,400", search.getStringExtra("args-words-key"));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageWhileThereIsMore() throws Exception {
        // Backend's private static sEssays list is edited in place, and the finally block below
        // trims it back to its old length.
        Field f = Backend.class.getDeclaredField("sEssays");
        f.setAccessible(true);
        JSONArray stored = (JSONArray) f.get(null);
        int before = stored.length();
        // Eleven essays of a keyword no other holds: a full first page and one more
        for (int i = 1; i <= 11; i++) {
            stored.put(new JSONObject().put("_id", 100 + i).put("Title", "远足日记" + i).put("Grade", "小学")
                    .put("Genre", "记叙文").put("Wordcnt", 300).put("Site", "作文网").put("Tags", new JSONArray())
                    .put("Text", "今天我们去远足。"));
        }
        try {
            CompositionActivity list = essayList(new Intent().putExtra("search_key", "远足"));
            // A page holds ten essays, so the eleventh waits for a scroll.
            assertEquals(10, essays(list).getCount());
            // Selecting the last row and letting 100 ms pass triggers the next-page request. Once
            // the eleventh essay arrives, hasMoreData() turns false.
            essays(list).setSelection(9);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            await(() -> essays(list).getCount() == 11);
            assertFalse(list.hasMoreData());
        } finally {
            // Removing at index before until the length matches drops exactly the eleven added
            // entries.
            while (stored.length() > before) {
                stored.remove(before);
            }
        }
    }

    @Test
    public void hotButtonSearchHidesItsKeywordAndFailedListRequestRetriesOnTap() throws Exception {
        // As the portal's narration button sends it
        Intent hot = new Intent().putExtra("args-subject-key", "narration").putExtra("search_key", "我的妈妈")
                .putExtra("args-enable-keyword", false);
        CompositionActivity[] list = new CompositionActivity[1];
        serverDown(() -> {
            // With the server down, the list first shows its error view; tapping it after the
            // restart loads the essays.
            list[0] = essayList(hot);
            await(() -> content(list[0]).isErrorViewShown());
        });
        content(list[0]).getCurrentView().performClick();
        await(() -> essays(list[0]).getAdapter() != null);
        assertEquals("我的妈妈", ((Composition) essays(list[0]).getItemAtPosition(0)).mTitle);
        // The keyword is searched but kept out of the search box, and the subject tab shows the
        // narration label.
        assertEquals("", ((EditText) list[0].findViewById(R.id.search)).getText().toString());
        assertEquals("记叙文", ((IndicatorView) list[0].findViewById(R.id.filter_subject)).getText());
    }
}
