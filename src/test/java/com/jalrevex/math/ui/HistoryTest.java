/*
 * Feeds HistoryActivity searches written through the content provider, timed relative to the start
 * of today. It then reads the day-headed list back through the list adapter and the intents its
 * items start. Histories are inserted in argument order, and stored() reads the provider newest
 * first to see what the activity left behind. Items are opened with a raw touch sequence and
 * deleted through a long-press popup. One test covers the day window, day headers and the screen
 * each kind of search reopens; the other covers single deletes and clear-all behind a confirm
 * dialog.
 */
package com.jalrevex.math.ui;

import static com.jalrevex.math.Helpers.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrevex.math.Helpers;
import com.jalrevex.math.R;
import com.jalrevex.math.content.JYContract;
import com.jalrevex.math.module.History;
import com.jalrevex.math.module.Language;
import com.jalrevex.math.widget.ContentView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** HistoryActivity as HomeFragment.onHistoryViewClick opens it, on searches saved as InputActivity and ResultFragment save them. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private ContentResolver mResolver;
    private HistoryActivity mActivity;
    private long mToday;

    @Before
    public void setUp() throws Exception {
        Helpers.freshDatabase();
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        Calendar c = Calendar.getInstance();
        // Only the hour and minute are reset, so mToday is midnight plus the current seconds and
        // milliseconds, under one minute in all. Offsets of a few minutes, or of ten hours into an
        // earlier day, therefore stay on the intended day.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        mToday = c.getTimeInMillis();
    }

    /** Oldest first, as they were searched. */
    private void searched(History... histories) {
        for (History h : histories) {
            // Inserted one at a time in argument order; stored() lists them by _id descending.
            mResolver.insert(JYContract.Histories.CONTENT_URI, h.contentValues());
        }
    }

    private History text(String keyword, int subject, long timeline) {
        // Built with 1 and 0 where the image entries use 2 and a data type, with no image paths
        // and Language.NONE.
        return new History(1, keyword, "", "", 0, timeline, subject, Language.NONE);
    }

    private List<String> stored() {
        // Queried straight from the provider, ordered by _id descending, so this shows what the
        // activity left stored, newest first.
        Cursor c = mResolver.query(JYContract.Histories.CONTENT_URI, null, null, null, "_id DESC");
        List<String> keywords = new ArrayList<String>();
        while (c.moveToNext()) {
            keywords.add(new History(c).mKeyword);
        }
        // Closed here because each await poll opens a new cursor.
        c.close();
        return keywords;
    }

    private void open() {
        mActivity = Robolectric.buildActivity(HistoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class)).setup().get();
    }

    private ListAdapter rows() {
        return ((ListView) mActivity.findViewById(R.id.content)).getAdapter();
    }

    private View row(int position) {
        return rows().getView(position, null, (ListView) mActivity.findViewById(R.id.content));
    }

    /**
     * Sends a down and, 50 ms later, an up at (1, 1) straight to the item, which is how an item is
     * opened in these tests.
     */
    private static void touch(View item) {
        long t = SystemClock.uptimeMillis();
        item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        item.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private Intent opened(View item) {
        touch(item);
        return shadowOf(mActivity).getNextStartedActivity();
    }

    @Test
    public void searchesByDayForSevenDaysAndEachKindReopensItsSearch() throws Exception {
        // Seven text searches at 10:00 on each day from 8 back to 2 back, oldest first; 36,000,000
        // ms is ten hours.
        for (int d = 8; d >= 2; d--) {
            searched(text("d" + d, 21, mToday - d * DAY + 36000000));
        }
        // Yesterday holds an essay search under subject 99 at 10:00, then an image search at 10:01
        // (36,060,000 ms) with data type 3 and Chinese.
        searched(text("秋天", 99, mToday - DAY + 36000000),
                new History(2, "x+1=2", "/sdcard/a.jpg", "http://ocr-cdn.homework-search.example/a.jpg", 3,
                        mToday - DAY + 36060000, 20, Language.CHINESE));
        // Four searches today at one-minute steps past mToday, with t4 the newest.
        for (int i = 1; i <= 4; i++) {
            searched(text("t" + i, 21, mToday + i * 60000));
        }
        open();
        // The eighth and ninth days back are dropped, one load after another.
        await(() -> stored().size() == 11 && rows().getCount() == 8);
        // Runs what the load posted to the main thread, so the content view has switched to the
        // list.
        ShadowLooper.idleMainLooper();
        assertTrue(((ContentView) mActivity.findViewById(R.id.content_container)).isContentShown());

        View today = row(0);
        Calendar c = Calendar.getInstance();
        // Today's header shows the date as two digits and the month from chinese_months, indexed
        // by the zero-based Calendar.MONTH.
        assertEquals(String.format("%02d", c.get(Calendar.DATE)), ((TextView) today.findViewById(R.id.tv_day)).getText());
        assertEquals(mActivity.getResources().getStringArray(R.array.chinese_months)[c.get(Calendar.MONTH)],
                ((TextView) today.findViewById(R.id.tv_month)).getText());
        // The first item of the first row is the newest search, t4.
        assertEquals("t4", ((TextView) today.findViewById(R.id.first_item).findViewById(R.id.tv_content)).getText());
        View rest = row(1);
        // The second row continues today: no timeline header, and only the first item slot shown.
        assertEquals(View.INVISIBLE, rest.findViewById(R.id.timeline).getVisibility());
        assertEquals(View.VISIBLE, rest.findViewById(R.id.first_item).getVisibility());
        assertEquals(View.INVISIBLE, rest.findViewById(R.id.second_item).getVisibility());

        // A text search reopens ResultActivity with its keyword, subject and ACTION_SEND.
        Intent search = opened(today.findViewById(R.id.first_item));
        assertEquals(ResultActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("t4", search.getStringExtra("search_key"));
        assertEquals(21, search.getIntExtra("subjectID", 0));
        assertEquals(Intent.ACTION_SEND, search.getAction());

        View yesterday = row(2);
        // Yesterday's first item is the later image search. It reopens ResultActivity in OCR
        // history mode with its data type, both image paths and its language.
        Intent image = opened(yesterday.findViewById(R.id.first_item));
        assertEquals(ResultActivity.class.getName(), image.getComponent().getClassName());
        assertTrue(image.getBooleanExtra("ocr_result", false));
        assertTrue(image.getBooleanExtra("isHistory", false));
        assertEquals(3, image.getIntExtra("search_data_type", 0));
        assertEquals("/sdcard/a.jpg", image.getStringExtra("args-image-path"));
        assertEquals("http://ocr-cdn.homework-search.example/a.jpg", image.getStringExtra("args-raw-image-path"));
        assertEquals(Language.CHINESE, image.getSerializableExtra("language"));
        // The second item, the subject 99 essay search, reopens CompositionActivity with its
        // keyword.
        Intent essay = opened(yesterday.findViewById(R.id.second_item));
        assertEquals(CompositionActivity.class.getName(), essay.getComponent().getClassName());
        assertEquals("秋天", essay.getStringExtra("search_key"));
    }

    private String first() {
        // The item's tag carries its History, so the keyword is read from that tag; the method
        // returns null when the list is empty.
        return rows().getCount() == 0 ? null : ((History) row(0).findViewById(R.id.first_item).getTag()).mKeyword;
    }

    private void deleteByLongClick(View item) {
        // The long press must be handled, since that is what shows the popup holding the delete
        // panel.
        assertTrue(item.performLongClick());
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.del_panel).performClick();
    }

    @Test
    public void deleteOneAndClearAllAfterConfirming() throws Exception {
        // t1, an image search and t3, one minute apart, with t3 the newest.
        searched(text("t1", 21, mToday + 60000),
                new History(2, "y=2x", "/sdcard/b.jpg", "", 1, mToday + 120000, 20, Language.CHINESE),
                text("t3", 21, mToday + 180000));
        open();
        await(() -> "t3".equals(first()));
        // Deleting the first row twice removes t3 and then the image search, each awaited until
        // the list has reloaded.
        deleteByLongClick(row(0).findViewById(R.id.first_item));
        await(() -> "y=2x".equals(first()));
        deleteByLongClick(row(0).findViewById(R.id.first_item));
        await(() -> "t1".equals(first()));
        // Only t1 is left in the provider.
        assertEquals(1, stored().size());

        // The clear-all button is the header's right view.
        View clear = mActivity.findViewById(R.id.header).findViewById(R.id.right_view);
        clear.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_negative).performClick();
        // Cancelling the dialog deletes nothing.
        assertEquals(1, stored().size());
        clear.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive).performClick();
        ContentView content = (ContentView) mActivity.findViewById(R.id.content_container);
        // Confirming empties the provider, and the content view switches to its empty view.
        await(() -> stored().isEmpty() && content.isEmptyViewShown());
    }
}
