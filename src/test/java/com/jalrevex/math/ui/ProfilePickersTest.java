package com.jalrevex.math.ui;

import static com.jalrevex.math.Helpers.await;
import static com.jalrevex.math.ui.AccountTest.shown;
import static com.jalrevex.math.ui.AccountTest.storedUser;
import static com.jalrevex.math.ui.AccountTest.view;
import static com.jalrevex.math.ui.ProfileTest.openProfile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrevex.math.R;
import com.jalrevex.math.ui.SchoolItemFragment.School;
import com.jalrevex.math.widget.ContentView;
import com.jalrevex.math.widget.IndexView;
import com.jalrevex.math.widget.PinnedHeaderListView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Backend;

/** The region and school pickers of ProfileActivity (LocationFragment, SchoolFragment). */
@RunWith(RobolectricTestRunner.class)
public class ProfilePickersTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class; the pickers load regions and schools from it.
        Backend.start();
    }

    @Before
    public void reset() throws Exception {
        // Each test starts from AccountTest's reset state.
        new AccountTest().reset();
    }

    /** The list of the picker's tab, a child fragment with the given tab index. */
    static ListView list(Fragment picker, int listId, int tab) {
        // Tabs are found by their args-tab-index argument, not by their place in the manager; a
        // missing tab fails the test.
        for (Fragment child : ((com.zyt.common.BaseFragment) picker).getChildFragmentManager().getFragments()) {
            if (child.getArguments().getInt("args-tab-index") == tab) {
                return (ListView) child.getView().findViewById(listId);
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            // Rows that are not a School are section headers and show by toString; a School row
            // with an empty name shows its pinyin.
            School school = row instanceof School ? (School) row : null;
            // A school row by its name, a section row by its letter
            rows.add(school == null ? row.toString() : school.name.isEmpty() ? school.pinyin : school.name);
        }
        return rows;
    }

    /** Waits for the tab's list to show the row, then taps it. */
    static void pick(Fragment picker, int listId, int tab, String row) throws Exception {
        ListView list = list(picker, listId, tab);
        // Lists load from the server, so the test waits for the row before it looks up its
        // position.
        await(() -> rows(list).contains(row));
        int i = rows(list).indexOf(row);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // 300 ms lets the picker act on the tap, such as moving on to the next tab.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void locationLoadsLevelsAndHandsDistrictOn() throws Exception {
        ProfileActivity activity = openProfile("15770070021", "grade", "初一", "province", "上海市", "city", "上海市",
                "district", "徐汇区", "areaCode", "310104");
        activity.showSchoolFragment(true, true);
        shadowOf(Looper.getMainLooper()).idle();
        // 徐汇区 has no junior school: the server answers "empty"
        ListView junior = list(shown(activity), R.id.list, 1);
        // The list sits two levels inside its ContentView, which shows the empty view.
        await(() -> ((ContentView) junior.getParent().getParent()).isEmptyViewShown());
        AccountTest.click(activity, R.id.location);
        Fragment location = shown(activity);
        assertTrue(location instanceof LocationFragment);
        pick(location, R.id.content, 0, "北京市");
        pick(location, R.id.content, 1, "北京市");
        // Province is tab 0, city tab 1, district tab 2; Beijing's districts come as two rows.
        await(() -> rows(list(location, R.id.content, 2)).size() == 2);
        // Another province's cities come with none checked
        AccountTest.click(activity, R.id.province);
        pick(location, R.id.content, 0, "上海市");
        await(() -> rows(list(location, R.id.content, 1)).equals(Arrays.asList("上海市")));
        assertEquals(ListView.INVALID_POSITION, list(location, R.id.content, 1).getCheckedItemPosition());
        // Back on the province tab, a second province in the same visit loads its own cities
        AccountTest.click(activity, R.id.province);
        pick(location, R.id.content, 0, "北京市");
        pick(location, R.id.content, 1, "北京市");
        await(() -> rows(list(location, R.id.content, 2)).size() == 2);
        assertEquals("[海淀区, 朝阳区]", rows(list(location, R.id.content, 2)).toString());
        // An earlier edit's save that ends after the district is picked leaves the picked region
        Field lock = Backend.class.getDeclaredField("LOCK");
        lock.setAccessible(true);
        synchronized (lock.get(null)) {
            activity.getSupportFragmentManager().findFragmentByTag("ProfileFragment").getView()
                    .findViewById(R.id.sex).performClick();
            // The first option is stored as gender "2".
            ShadowDialog.getLatestDialog().findViewById(R.id.rl_first).performClick();
            pick(location, R.id.content, 2, "海淀区");
        }
        await(() -> "2".equals(storedUser().mGender));
        // Idling lets the picker hand over to the school fragment.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof SchoolFragment);
        assertEquals("北京市 海淀区", ((TextView) view(activity, R.id.location)).getText().toString());
        // The school tab shown reloads for the new district, and a school commits it
        await(() -> junior.getAdapter().getCount() == 4);
        pick(shown(activity), R.id.list, 1, "人大附中");
        await(() -> "人大附中".equals(storedUser().mSchool));
        // The area code follows the picked district, not the one the user started with.
        assertEquals("110108", storedUser().mCode);
    }

    @Test
    public void schoolPickerComesBackWithItsTabsAfterTheScreenIsRecreated() throws Exception {
        openProfile("15770070023", "grade", "初一", "province", "北京市", "city", "北京市", "district", "海淀区",
                "areaCode", "110108");
        // A second screen with ACTION_SEND and the stored user, so it can be recreated under the
        // controller.
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class,
                AccountTest.plain().setAction(Intent.ACTION_SEND).putExtra(ProfileActivity.ARGS_USER_INFO, storedUser())).setup();
        controller.get().showSchoolFragment(true, true);
        shadowOf(Looper.getMainLooper()).idle();
        AccountTest.click(controller.get(), R.id.location);
        shadowOf(Looper.getMainLooper()).idle();
        // The activity's manager restores the tabs (child fragments) apart from their picker; the
        // screen comes back one step down, at the school picker
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment school = shown(controller.get());
        assertTrue(school instanceof SchoolFragment);
        // All three tabs are back in the restored school picker.
        assertEquals(3, ((com.zyt.common.BaseFragment) school).getChildFragmentManager().getFragments().size());
        ListView junior = list(school, R.id.list, 1);
        await(() -> junior.getAdapter().getCount() == 4);
        // The picker reaches its restored tabs: the search filters the one shown
        search(controller.get(), junior, "ren", 2);
    }

    /** Types into the school picker's search box and waits for the tab's list to have count rows. */
    static void search(ProfileActivity activity, ListView list, String text, int count) throws Exception {
        ((EditText) view(activity, R.id.header_search).findViewById(R.id.search)).setText(text);
        // Waits rather than checking at once, since the list may update after the text is set.
        await(() -> list.getAdapter().getCount() == count);
    }

    @Test
    public void schoolListedByCategoryFilteredAndStored() throws Exception {
        ProfileActivity activity = openProfile("15770070022", "grade", "初一", "province", "北京市", "city", "北京市",
                "district", "海淀区", "areaCode", "110108", "school", "北京一零一中学");
        activity.showSchoolFragment(true, true);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment school = shown(activity);
        // The grade 初一 opens the junior tab: the district's junior schools under their pinyin letters,
        // the user's own checked
        ListView junior = list(school, R.id.list, 1);
        await(() -> junior.getAdapter().getCount() == 4);
        // Four rows: two pinyin letters, each followed by its school.
        assertEquals("[B, 北京一零一中学, R, 人大附中]", rows(junior).toString());
        // Position 1 is the user's own school, checked.
        assertEquals(1, junior.getCheckedItemPosition());

        // The index bar's letter R brings its section up
        PinnedHeaderListView pinned = (PinnedHeaderListView) junior;
        // The window is drawn once before the index bar is touched.
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        float margin = activity.getResources().getDimension(R.dimen.index_bar_view_margin);
        // The bar is measured with the list's height, and its letters are spread over that
        float cell = (pinned.getHeight() - 2 * margin) / IndexView.CHS.length;
        // x lies one pixel inside the right margin; y is the middle of R's cell, 17.5 cells below
        // 2m, taking CHS to start at A.
        float x = pinned.getWidth() - margin - 1, y = 2 * margin + ('R' - 'A' + 0.5f) * cell;
        pinned.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        pinned.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Position 2 is the R header.
        assertEquals(2, pinned.getSelectedItemPosition());

        // "ren" matches by pinyin and "一零一" by name, each leaving a letter and one school; the
        // empty text brings back all four rows.
        search(activity, junior, "ren", 2);
        assertEquals("[R, 人大附中]", rows(junior).toString());
        search(activity, junior, "一零一", 2);
        search(activity, junior, "", 4);

        // Another category, loaded when its tab is first shown (after the search reached it empty)
        AccountTest.click(activity, R.id.senior);
        // The senior list is tab 2 of the same picker.
        ListView senior = list(school, R.id.list, 2);
        await(() -> senior.getAdapter().getCount() == 4);
        assertEquals("[B, 北京理工大学附属中学, Q, 清华大学附属中学]", rows(senior).toString());
        pick(school, R.id.list, 2, "清华大学附属中学");
        await(() -> "清华大学附属中学".equals(storedUser().mSchool));
        assertEquals("110108", storedUser().mCode);
        shadowOf(Looper.getMainLooper()).idle();
        // Committing a school closes the picker and shows the profile again.
        assertTrue(shown(activity) instanceof ProfileFragment);
    }
}
