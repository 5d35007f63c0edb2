/*
 * Robolectric tests for PinnedHeaderListView with an IndexView bar, set up from the school item
 * layout. The list shows 18 sorted names, and the pinned header shows the first letter of the row
 * at the top. The index bar reports touched letters through onFilter, which the test logs as
 * letter, index and position. Each layout() idles the looper and draws the list once, so the
 * header reflects the current scroll before it is read.
 */
package com.jalrevex.math.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalrevex.math.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PinnedHeaderListViewTest {

    /**
     * The names are sorted by first letter: A at rows 0–2, B at 3–5, D at 6–11, E at 12–13 and F
     * at 14–17.
     */
    private static final String[] SCHOOLS = {"Anhua", "Anqing", "Anshan", "Baoding", "Baotou", "Beihai",
            "Dalian", "Datong", "Dezhou", "Dongguan", "Dunhuang", "Duyun", "Enshi", "Ezhou", "Foshan", "Fushun", "Fuxin",
            "Fuzhou"};

    private PinnedHeaderListView mList;
    private TextView mHeader;
    private IndexView mIndex;
    private final StringBuilder mLog = new StringBuilder();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.fragment_school_item);
        mList = (PinnedHeaderListView) activity.findViewById(R.id.list);
        // Wired as SchoolItemFragment does, with sections keyed by letter.
        LayoutInflater inflater = LayoutInflater.from(activity);
        mHeader = (TextView) inflater.inflate(R.layout.list_section_item_view, mList, false);
        mList.setPinnedHeaderView(mHeader);
        mIndex = (IndexView) inflater.inflate(R.layout.index_bar_view, mList, false);
        mList.setIndexBarView(mIndex);
        mIndex.setCallback(new IndexView.IndexViewCallback() {
            public void onFilter(int index, int position, char ch) { mLog.append(ch + "" + index + ":" + position + " "); }
        });
        // Only A, B and D get sections, at the rows where they start; C has none.
        SparseIntArray sections = new SparseIntArray();
        sections.put('A', 0);
        sections.put('B', 3);
        sections.put('D', 6);
        mIndex.setSections(sections);
        mList.setPreviewView(inflater.inflate(R.layout.preview_view, mList, false));
        mList.setAdapter(new ArrayAdapter<String>(activity, R.layout.simple_list_item_1, SCHOOLS));
        mList.setPinnedHeader(new IPinnedHeader() {
            public int getPinnedHeaderState(int position) {
                // A row is pushed up when the next row starts with a different letter, e.g.
                // position 2 (Anshan, followed by Baoding). The last row and rows inside a section
                // stay visible.
                return position + 1 < SCHOOLS.length && SCHOOLS[position + 1].charAt(0) != SCHOOLS[position].charAt(0)
                        ? PINNED_HEADER_PUSHED_UP : PINNED_HEADER_VISIBLE;
            }

            public void configurePinnedHeader(View header, int position) {
                ((TextView) header).setText(SCHOOLS[position].substring(0, 1));
            }
        });
        layout();
    }

    private void layout() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        mList.draw(new Canvas(Bitmap.createBitmap(mList.getWidth(), mList.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Touches the index bar in the middle of the cell of letter index idx. */
    private void touchIndex(int action, int idx) {
        float margin = mList.getResources().getDimension(R.dimen.index_bar_view_margin);
        // The cell height is the bar's measured height minus a margin at each end, split evenly
        // over IndexView.CHS, and the touch lands at the centre of the cell.
        float cell = (mIndex.getMeasuredHeight() - margin * 2) / IndexView.CHS.length;
        mList.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, mIndex.getLeft() + mIndex.getWidth() / 2f,
                mIndex.getTop() + margin + cell * (idx + 0.5f), 0));
    }

    @Test
    public void indexBarJumpsToSectionsAndHeaderFollowsTheList() {
        assertEquals("A", mHeader.getText().toString());
        touchIndex(MotionEvent.ACTION_DOWN, 3);
        touchIndex(MotionEvent.ACTION_MOVE, 2);
        touchIndex(MotionEvent.ACTION_UP, 2);
        // Down on index 3 gives D at row 6. Moving to index 2 gives C with -1, since C has no
        // section. The up event adds nothing.
        assertEquals("D3:6 C2:-1 ", mLog.toString());

        mList.setSelection(3);
        layout();
        // With row 3 (Baoding) at the top the header shows B, and because Baotou follows it the
        // header stays unshifted at 0.
        assertEquals("B", mHeader.getText().toString());
        assertEquals(0, mHeader.getTop());
    }

    @Test
    public void headerIsPushedUpByTheNextSection() {
        // Row 2 starts 30 px above the top of the list, and since it ends at 18 px it is 48 px
        // tall.
        mList.setSelectionFromTop(2, -30);
        layout();
        assertEquals("A", mHeader.getText().toString());
        // The last A row ends 18 px down, so the 28 px header is pushed 10 px up.
        assertEquals(18, mList.getChildAt(0).getBottom());
        assertEquals(-10, mHeader.getTop());
    }

    @Test
    public void touchesOffTheBarOrOnAHiddenBarGoToTheList() {
        // A down at x = 10 lies off the bar. Once the bar is hidden, a touch on index 3 goes to
        // the list too, so onFilter never runs.
        mList.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
        mList.setIndexBarVisibility(false);
        touchIndex(MotionEvent.ACTION_DOWN, 3);
        assertEquals("", mLog.toString());
    }
}
