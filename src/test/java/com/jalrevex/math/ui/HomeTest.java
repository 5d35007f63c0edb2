/*
 * Builds MainActivity against the local Backend server and a fresh database, and checks the home
 * page's banner pager, its tiles, the first-visit guide and the new-tips badge. Banner answers
 * either come from the server or are pushed straight into the fragment's pending request by
 * reflection. Tile clicks are read back as the intents they start. The auto-scroll checks step the
 * main looper by exactly HomeFragment's delay, so banner order and wrap-around are checked without
 * real waiting.
 */
package com.jalrevex.math.ui;

import static com.jalrevex.math.Helpers.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Request;
import com.jalrevex.math.Helpers;
import com.jalrevex.math.R;
import com.jalrevex.math.content.JYContract;
import com.jalrevex.math.module.User;
import com.jalrevex.math.webjs.jsbridge.WebActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;

import backend.Backend;

/** The main screen's home page: banners from the server, the tiles, the guide and the badge. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() throws Exception {
        // Started before each test so the home page's banner request gets an answer.
        Backend.start();
        Helpers.freshDatabase();
    }

    static void storeUser(String nickName) {
        // Only the nickname varies. The tiles that need a user read this row, and the method is
        // package-visible for other tests.
        RuntimeEnvironment.getApplication().getContentResolver().insert(JYContract.Users.CONTENT_URI,
                new User("", "中国", "北京", "北京", "海淀", "一中", "7", "张三", nickName, "1",
                        "13800000000", "", "2001-02-03", "110108").contentValues());
    }

    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Returns null when the click started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The banner image of the pager's current page. */
    private static View currentBanner(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // A laid-out page sits at currentItem × width. For example, item 1 on a 480-pixel
            // pager has its left edge at 480.
            if (page.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return page.findViewById(R.id.image);
            }
        }
        throw new AssertionError("no page at " + pager.getCurrentItem());
    }

    @Test
    public void serverBannersReplaceThePlaceholderTurnAndOpenByType() throws Exception {
        // A first MainActivity is built and dropped before the one whose loading is held back.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Holds the stand-in server while the screen is laid out, so the answer comes after the
        // first page is shown, as on a real network.
        Field lock = Backend.class.getDeclaredField("LOCK");
        lock.setAccessible(true);
        MainActivity main;
        synchronized (lock.get(null)) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        final ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Before the answer arrives, the pager holds a single placeholder page.
        assertEquals(1, pager.getAdapter().getCount());
        // The server's answer replaces it with three banners.
        await(() -> pager.getAdapter().getCount() == 3);

        // The first banner is an essay topic: DetailActivity in topic mode with its title, subject
        // 99 and a topic srcUrl.
        currentBanner(pager).performClick();
        Intent topic = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), topic.getComponent().getClassName());
        assertTrue(topic.getBooleanExtra("args-topic", false));
        assertEquals("记叙文", topic.getStringExtra("title"));
        assertEquals(99, topic.getIntExtra("subjectID", 0));
        assertTrue(topic.getStringExtra("srcUrl").startsWith("http://portal.essay-service.example/topic?"));

        // Advancing the main looper by exactly the auto-scroll delay moves the pager on by one
        // page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HomeFragment.AUTO_SCROLL_DELAYED_MS));
        assertEquals(1, pager.getCurrentItem());
        // A server banner's picture is decoded with its colours
        ImageView image = (ImageView) currentBanner(pager);
        // The picture arrives after the page, so the test waits for a BitmapDrawable. Its bitmap
        // must not be ALPHA_8, a format that keeps no colour.
        await(() -> image.getDrawable() instanceof BitmapDrawable);
        assertNotEquals(Bitmap.Config.ALPHA_8, ((BitmapDrawable) image.getDrawable()).getBitmap().getConfig());
        currentBanner(pager).performClick();
        // The second banner opens BrowserActivity with its page address and sharing turned off.
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://www.homework-app.example/html/app-capture-help.html?", page.getStringExtra("url"));
        assertTrue(page.getBooleanExtra("not_show_share", false));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HomeFragment.AUTO_SCROLL_DELAYED_MS));
        currentBanner(pager).performClick();
        // The third banner opens its address outside the app with ACTION_VIEW.
        Intent outer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outer.getAction());
        assertEquals("http://www.lottery.example/activity/rip/4?actId=4", outer.getDataString());

        // One more delay after the last of the three banners wraps the pager back to the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HomeFragment.AUTO_SCROLL_DELAYED_MS));
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void answerWithoutBannersKeepsThePlaceholder() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        int shown = pager.getAdapter().getCount();
        // The fragment's pending banner request is private, so it is read by reflection from the
        // fragment tagged HomeFragment.
        Field request = HomeFragment.class.getDeclaredField("mBannerInfoRequest");
        request.setAccessible(true);
        // deliverResponse is protected in Volley's Request, so it is called by reflection. The
        // answer has only a code of 1 and no banners.
        Method deliver = Request.class.getDeclaredMethod("deliverResponse", Object.class);
        deliver.setAccessible(true);
        deliver.invoke(request.get(main.getSupportFragmentManager().findFragmentByTag("HomeFragment")),
                new JSONObject().put("code", 1));
        // Such an answer leaves the pager's page count as it was.
        assertEquals(shown, pager.getAdapter().getCount());
    }

    @Test
    public void tilesOpenTheirScreensAndPapersNeedAUser() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no user stored, the papers tile opens ProfileActivity rather than the papers page.
        assertEquals(CameraActivity.class.getName(), click(main, R.id.action_search_photo).getComponent().getClassName());
        assertEquals(ProfileActivity.class.getName(), click(main, R.id.action_search_papers).getComponent().getClassName());
        // The two web tiles open CommonWebActivity with page types "1" and "2".
        Intent keTang = click(main, R.id.action_mingshi_ketang);
        assertEquals(CommonWebActivity.class.getName(), keTang.getComponent().getClassName());
        assertEquals("http://www.yunke.com", keTang.getStringExtra("url"));
        assertEquals("1", keTang.getStringExtra("page_type"));
        Intent circle = click(main, R.id.action_learn_circle);
        assertEquals("http://www.yunxiaoyuan.com/CommunityH5/index", circle.getStringExtra("url"));
        assertEquals("2", circle.getStringExtra("page_type"));
        Intent essays = click(main, R.id.action_search_composition);
        // The essay tile opens the bridge WebActivity, which gets no user while none is stored.
        assertEquals(WebActivity.class.getName(), essays.getComponent().getClassName());
        assertEquals("http://mobile.miaobi100.com", essays.getStringExtra("URL"));
        assertNull(essays.getParcelableExtra("args-user-info"));
        Intent favourites = click(main, R.id.action_favorite);
        assertEquals(FavoriteActivity.class.getName(), favourites.getComponent().getClassName());
        assertEquals(HistoryActivity.class.getName(), click(main, R.id.action_history).getComponent().getClassName());

        // The same activity is used after the user row is written, so the tiles look the user up
        // at click time.
        storeUser("小明");
        Intent papers = click(main, R.id.action_search_papers);
        assertEquals(CommonWebActivity.class.getName(), papers.getComponent().getClassName());
        // Papers now opens CommonWebActivity with page type "0" and the nickname as userName.
        assertEquals("0", papers.getStringExtra("page_type"));
        assertEquals("小明", papers.getStringExtra("userName"));
        assertEquals("http://m.papers.example/tk/?partner=wechat", papers.getStringExtra("url"));
        // The essay tile now passes the stored user as a parcelable.
        User user = click(main, R.id.action_search_composition).getParcelableExtra("args-user-info");
        assertEquals("小明", user.mNickName);
    }

    @Test
    public void guideShowsOnFirstVisitOnlyAndATapHidesIt() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<View> guide = new ArrayList<View>();
        // The guide is found by its text anywhere in the window's view tree.
        first.getWindow().getDecorView().findViewsWithText(guide, first.getString(R.string.home_guide),
                View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, guide.size());
        assertTrue(guide.get(0).isShown());
        guide.get(0).performClick();
        // A tap on the guide hides it.
        assertFalse(guide.get(0).isShown());

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A ViewStub leaves the tree once it is inflated, so finding it by id here means the
        // second activity skipped the guide.
        assertNotNull(second.findViewById(R.id.vs_guider));  // still the uninflated stub
    }

    @Test
    public void newTipsBadgeFollowsTheDrawerFlagsOnResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        View badge = main.findViewById(R.id.ab_new_label);
        // No flags are set yet, so the badge is hidden.
        assertEquals(View.GONE, badge.getVisibility());
        DrawerFragment drawer = (DrawerFragment) main.getSupportFragmentManager().findFragmentByTag(DrawerFragment.TAG);

        // Flags set on the drawer only reach the badge on the next resume, hence the pause and
        // resume after each change.
        drawer.setHasNewFeedback(true);
        drawer.setHasNotification(true);
        controller.pause().resume();
        assertEquals(View.VISIBLE, badge.getVisibility());
        // With only the notification flag left, the badge stays visible; clearing that flag too
        // hides it.
        drawer.setHasNewFeedback(false);
        controller.pause().resume();
        assertEquals(View.VISIBLE, badge.getVisibility());
        drawer.setHasNotification(false);
        controller.pause().resume();
        assertEquals(View.GONE, badge.getVisibility());
    }
}
