/*
 * Drives FavoriteActivity under Robolectric against favourites written straight into a fresh
 * database, with the test itself playing the page script. The helpers build and store FavoriteExam
 * rows and open the activity. They report the asset page as loaded through the web view's own
 * client, then answer the fragment's javascript callback by pulling the HTML through the JYTouch
 * object and calling jsCallback. A web view must be finished through finish or loadPage before
 * pull, and pull runs again after each request for more entries. One test covers paging, order and
 * opening a detail; the other covers the subject filter and the add and remove broadcasts.
 */
package com.jalrevex.math.ui;

import static com.jalrevex.math.Helpers.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalrevex.math.Helpers;
import com.jalrevex.math.R;
import com.jalrevex.math.content.DBHelper;
import com.jalrevex.math.module.FavoriteExam;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** FavoriteActivity as the home screen's tile opens it, on favourites saved the way DetailFragment saves them. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {

    /**
     * Prefix of every question id built by exam(). With the id, subject and a fixed n=1 appended
     * it gives ids such as Q + "Q5&sid=20&n=1", which is exactly what showDetail is handed below.
     */
    private static final String Q = "http://www.homework-search.example/detail?id=";

    private FavoriteActivity mActivity;
    /**
     * Set inside the await lambda in pull(), because a lambda cannot assign a local. It holds the
     * last non-empty HTML the fragment handed out.
     */
    private String mPulled;

    @Before
    public void setUp() throws Exception {
        // Each test starts from an empty database, so favourites saved by an earlier test do not
        // add to the counts.
        Helpers.freshDatabase();
    }

    private static FavoriteExam exam(String id, int subjectId, String subjectName, String content) {
        FavoriteExam exam = new FavoriteExam();
        // The & separators reach the page HTML escaped as &amp;, which is why the assertions
        // search for "&amp;".
        exam.questionId = Q + id + "&sid=" + subjectId + "&n=1";
        exam.questionContent = content;
        exam.subjectId = subjectId;
        exam.subjectName = subjectName;
        return exam;
    }

    private static void save(String id, int subjectId, String subjectName) throws Exception {
        // The stored content is a question div holding just the id, so an entry can be recognised
        // in the pulled HTML by its id text.
        FavoriteExam exam = exam(id, subjectId, subjectName, "<div class=\"question\" id=\"question\"><p>" + id + "</p></div>");
        assertTrue(DBHelper.getInstance().addFavoriteExam(exam));
        Thread.sleep(2); // the list is ordered by the time of favouriting
    }

    /**
     * setup() runs create, start and resume, so the fragments and their web views exist once this
     * returns.
     */
    private void open() {
        // HomeFragment.onFavoriteViewClick
        mActivity = Robolectric.buildActivity(FavoriteActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                FavoriteActivity.class).putExtra("favorite", true).setAction(Intent.ACTION_SEND)).setup().get();
    }

    private WebView web(int id) {
        return (WebView) mActivity.findViewById(id);
    }

    /** The page side: the JYTouch object the page's script calls. */
    private FavoriteFragment page(int id) {
        // The object registered on the web view under JYTouch is the FavoriteFragment itself, so
        // the cast gives the test the fragment's page-facing methods.
        return (FavoriteFragment) shadowOf(web(id)).getJavascriptInterface("JYTouch");
    }

    private void finish(int id) {
        // Checks that the web view really loaded the local asset page before its load is reported
        // finished. The last step of the filter test relies on this to prove the page was
        // reloaded.
        assertEquals("file:///android_asset/favorite.html", shadowOf(web(id)).getLastLoadedUrl());
        // Calling the installed WebViewClient's onPageFinished signals the end of the page load,
        // after which the fragment issues its callback.
        shadowOf(web(id)).getWebViewClient().onPageFinished(web(id), "file:///android_asset/favorite.html");
    }

    /** The page finishes loading; returns the entries it is then called back for. */
    private String loadPage(int id, String filter) throws Exception {
        finish(id);
        return pull(id, filter);
    }

    /** What callback(false, filter) takes through JYTouch.getHtmlData(), then JYTouch.jsCallback(). */
    private String pull(int id, String filter) throws Exception {
        // The URL the fragment loads to ask the page for data. An empty filter is used for the
        // all-subjects list.
        String callback = "javascript:callback(false,\"" + filter + "\");";
        // Both conditions are polled together, so the first non-empty getHtmlData result after the
        // callback URL appears is kept in mPulled.
        await(() -> callback.equals(shadowOf(web(id)).getLastLoadedUrl()) && !(mPulled = page(id).getHtmlData()).isEmpty());
        // The data is handed out once: a second read returns an empty string, so a later pull
        // cannot see stale entries.
        assertEquals("", page(id).getHtmlData());
        // jsCallback tells the fragment the page has taken the data. Idling the main looper runs
        // what it posts before the next assertion.
        page(id).jsCallback();
        ShadowLooper.idleMainLooper();
        return mPulled;
    }

    private static int entries(String html) {
        // Counts the entry class markers. The -1 limit keeps a trailing empty piece, so a string
        // with two markers splits into three parts and gives 2, and a string with none gives 0.
        return html.split("class=\"entry\"", -1).length - 1;
    }

    private View view(int id) {
        return mActivity.findViewById(id);
    }

    @Test
    public void savedFavouritesComeInPagesOfTenAndOneOpensItsDetail() throws Exception {
        // Twelve favourites Q1 to Q12 are saved in that order, so Q12 is the newest.
        for (int i = 1; i <= 12; i++) {
            save("Q" + i, 20, "math");
        }
        open();
        // The page is slow: the first ten are held for it past the wait.
        await(() -> view(R.id.cover_view).getVisibility() == View.GONE);
        String first = loadPage(R.id.favorite_webview, "");
        // A page holds ten entries, so two of the twelve are left for the next page.
        assertEquals(10, entries(first));
        // Newest first: Q12's data-id, with its & escaped, appears before Q11.
        assertTrue(first.indexOf("data-id=\"" + Q + "Q12&amp;sid=20&amp;n=1\"") < first.indexOf("Q11&amp;"));
        assertTrue(first.contains("<span class=\"subject\">math</span>"));
        // The saved content is wrapped in a further div of class question, with its own markup
        // kept inside.
        assertTrue(first.contains("<div class=\"question\"><div class=\"question\" id=\"question\"><p>Q3</p></div></div>"));
        assertEquals(View.VISIBLE, web(R.id.favorite_webview).getVisibility());

        // Scrolled to the end
        page(R.id.favorite_webview).loadNextFavorite();
        String second = pull(R.id.favorite_webview, "");
        assertEquals(2, entries(second));
        // The two left over are the oldest, Q2 and Q1.
        assertTrue(second.contains("Q2&amp;") && second.contains("Q1&amp;"));

        // A tap on an entry; a second tap before the screen is back does nothing.
        page(R.id.favorite_webview).showDetail(20, Q + "Q5&sid=20&n=1");
        // Sent before the looper runs, so it arrives while the first detail is still being opened.
        page(R.id.favorite_webview).showDetail(20, Q + "Q6&sid=20&n=1");
        ShadowLooper.idleMainLooper();
        Intent detail = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail gets the full question id as srcUrl, the subject as subjectID and the stored
        // content of Q5.
        assertEquals(Q + "Q5&sid=20&n=1", detail.getStringExtra("srcUrl"));
        assertEquals(20, detail.getIntExtra("subjectID", 0));
        assertEquals("<div class=\"question\" id=\"question\"><p>Q5</p></div>", detail.getStringExtra("content"));
        // Only one activity was started for the two taps.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    /**
     * Opens the subject popup from the subject bar, picks the row at index as if it were tapped,
     * and checks that the pick closes the popup.
     */
    private void choose(int index) {
        view(R.id.tv_subject_container).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = (ListView) popup.getContentView().findViewById(R.id.lv_subject);
        list.performItemClick(null, index, index);
        assertFalse(popup.isShowing());
    }

    @Test
    public void subjectFilterAndLiveBroadcasts() throws Exception {
        save("Q1", 20, "math");
        save("Q2", 21, "phy");
        open();
        assertEquals(2, entries(loadPage(R.id.favorite_webview, "")));

        choose(FavoriteFragment.SUBJECT_CHEM_INDEX);
        // Each subject has its own web view, and the chem one must finish loading before its
        // result shows.
        finish(R.id.chem_webview);
        // No favourite is saved under chem, so the empty view shows and the all-subjects view is
        // hidden.
        await(() -> view(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, web(R.id.favorite_webview).getVisibility());

        choose(FavoriteFragment.SUBJECT_PHY_INDEX);
        assertEquals("物理", ((TextView) view(R.id.tv_subject_view)).getText().toString());
        // The phy list is requested with the filter "phy" and holds only Q2, the favourite saved
        // under subject 21.
        String phy = loadPage(R.id.phy_webview, "phy");
        assertEquals(1, entries(phy));
        assertTrue(phy.contains("Q2&amp;"));

        // DetailFragment saves a favourite and tells the list
        FavoriteExam added = exam("Q3", 21, "phy", "<p>\"F\"<img src=\"/img/f.png\"></p>");
        DBHelper.getInstance().addFavoriteExam(added);
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(
                new Intent(FavoriteFragment.ACTION_ADD_FAVORITE).putExtra("favorite", added));
        ShadowLooper.idleMainLooper();
        String call = shadowOf(web(R.id.phy_webview)).getLastLoadedUrl();
        assertTrue(call.startsWith("javascript:addFavor(\""));
        // The call carries the content with each quote escaped and the relative image source made
        // absolute on the image host. It is followed by an empty string, the subject id as a
        // string and the subject name.
        assertTrue(call.contains(",\"<p>\\\"F\\\"<img src=\\\"http://www.images.example/img/f.png\\\"></p>\",\"\",\"21\",\"phy\");"));
        // The all-subjects view gets the identical call.
        assertEquals(call, shadowOf(web(R.id.favorite_webview)).getLastLoadedUrl());

        // The row is deleted by question id. The removal broadcast below carries a fresh exam with
        // the same id and no content.
        DBHelper.getInstance().deleteFavoriteByEntryId(added.questionId);
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent(FavoriteFragment.ACTION_REMOVE_FAVORITE)
                .putExtra("favorite", exam("Q3", 21, "phy", null)));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(web(R.id.phy_webview)).getLastLoadedUrl().startsWith("javascript:delFavor(\""));
        // The phy view and the all-subjects view both get a delFavor call.
        assertTrue(shadowOf(web(R.id.favorite_webview)).getLastLoadedUrl().startsWith("javascript:delFavor(\""));

        // The changed "all" list is loaded afresh when chosen again
        choose(FavoriteFragment.SUBJECT_ALL_INDEX);
        assertEquals(2, entries(loadPage(R.id.favorite_webview, "")));
    }
}
