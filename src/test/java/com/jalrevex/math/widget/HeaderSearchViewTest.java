/*
 * Robolectric tests for HeaderSearchView as several screen layouts inflate it. The header() helper
 * builds a fresh activity for a layout and finds the header by id. It installs a listener that
 * appends one short token per callback to mLog and keeps that header's search field in mSearch, so
 * each assertion compares the whole callback order as one string. The tests cover the right button
 * and the Enter key starting a search, the clear button, a header whose field is not focusable,
 * and the field being fully visible and uncovered in each search layout.
 */
package com.jalrevex.math.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrevex.math.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HeaderSearchViewTest {

    /**
     * Taps append a letter plus the edit flag, the keyboard key appends K, and a search appends S:
     * plus the keyword.
     */
    private final StringBuilder mLog = new StringBuilder();
    private EditText mSearch;

    private HeaderSearchView header(int layout, int id) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(layout);
        HeaderSearchView header = (HeaderSearchView) activity.findViewById(id);
        header.setListener(new HeaderSearchView.HeadViewListener() {
            public void onLeftViewClick(TextView v, boolean edit) { mLog.append("L" + edit); }
            public void onRightViewClick(TextView v, boolean edit) { mLog.append("R" + edit); }
            public void onSearchViewClick(EditText v, boolean edit) { mLog.append("V" + edit); }
            public void onKeyboardSearchClick(boolean edit) { mLog.append("K"); }
            public void doSearch(HeaderSearchView view, String keyword) { mLog.append("S:" + keyword); }
        });
        mSearch = (EditText) header.findViewById(R.id.search);
        return header;
    }

    @Test
    public void rightButtonSearchesTypedKeywordAndClearEmptiesIt() {
        HeaderSearchView header = header(R.layout.activity_search, R.id.header_search_view);
        View clear = header.findViewById(R.id.clear);
        // With an empty field the right button reads 搜索 and the clear button is hidden; typing
        // text makes the clear button visible.
        assertEquals("搜索", ((TextView) header.findViewById(R.id.right_view)).getText().toString());
        assertEquals(View.GONE, clear.getVisibility());

        mSearch.setText("三角形面积");
        assertEquals(View.VISIBLE, clear.getVisibility());
        header.findViewById(R.id.right_view).performClick();
        assertEquals("Rtrue" + "S:三角形面积", mLog.toString());

        clear.performClick();
        assertEquals("", header.getSearchKeyword());
        assertEquals(View.GONE, clear.getVisibility());
    }

    @Test
    public void enterKeySearchesOncePerPress() {
        header(R.layout.activity_search, R.id.header_search_view);
        mSearch.setText("x");
        mSearch.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        mSearch.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // One Enter press, down then up, must give the keyboard callback followed by the same
        // right-button tap and search that a button click gives, each exactly once.
        assertEquals("KRtrueS:x", mLog.toString());
    }

    @Test
    public void disabledSearchOnlyReportsTaps() {
        HeaderSearchView header = header(R.layout.activity_composition_search, R.id.search_view);
        // In the composition search layout the field is not focusable, so taps only report with
        // edit false and no search runs.
        assertFalse(mSearch.isFocusable());
        mSearch.performClick();
        header.findViewById(R.id.right_view).performClick();
        header.findViewById(R.id.left_view).performClick();
        assertEquals("VfalseRfalseLfalse", mLog.toString());

        // The history header hides its search field entirely.
        header(R.layout.fragment_history, R.id.header);
        assertEquals(View.GONE, mSearch.getVisibility());
    }

    @Test
    public void fieldShowsWholeInEachSearchHeader() {
        int[][] headers = {{R.layout.activity_search, R.id.header_search_view},
                {R.layout.fragment_result, R.id.header_search_view}, {R.layout.activity_composition_search, R.id.search_view},
                {R.layout.fragment_school, R.id.header_search}};
        for (int[] header : headers) {
            View bar = header(header[0], header[1]);
            ShadowLooper.idleMainLooper();
            Rect shown = new Rect();
            // The field's on-screen rect must be as tall as the field itself, so its parents must
            // not clip it.
            assertTrue(mSearch.getGlobalVisibleRect(shown));
            assertEquals(mSearch.getHeight(), shown.height());
            // No header of the same screen lies over it
            View top = bar.getRootView().findViewById(R.id.header);
            assertTrue(top == null || top.getBottom() <= bar.getTop());
        }
    }
}
