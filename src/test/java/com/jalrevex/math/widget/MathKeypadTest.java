/*
 * Robolectric tests for MathKeypad inflated from its own layout. setUp passes in the display width
 * and density. It then installs a key listener that logs each symbol with its topic flag and a
 * topic listener that logs "topic". The tests load either the symbol panel or the topic panel,
 * click keys found by tag, and check which panel is visible and what was sent.
 */
package com.jalrevex.math.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrevex.math.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MathKeypadTest {

    private MathKeypad mKeypad;
    private final StringBuilder mLog = new StringBuilder();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.math_keypad);
        mKeypad = (MathKeypad) activity.findViewById(R.id.mathkeyboardview);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        mKeypad.setScreenWidth(dm.widthPixels);
        mKeypad.setDensityDpi(dm.densityDpi);
        mKeypad.setOnJalrevexKeyListener(new MathKeypad.OnJalrevexKeyListener() {
            public void onMathSymbol(String symbol, boolean fromArtical) { mLog.append(symbol + fromArtical + " "); }
        });
        mKeypad.setOnArticalClickListener(new MathKeypad.OnArticalClickListener() {
            public void onArticalClick(boolean isArtical) { mLog.append("topic "); }
        });
    }

    @Test
    public void keysSendTheirSymbolAndImageKeysTheirText() throws Exception {
        mKeypad.loadKeypad(true);
        assertEquals(View.VISIBLE, mKeypad.findViewById(R.id.button_container).getVisibility());
        // Plain keys send their tag, while keys tagged IMG- send their text instead (√, 1/2). The
        // topic word 梦想 is sent with true and then also triggers the topic listener.
        mKeypad.findViewWithTag("π").performClick();
        mKeypad.findViewWithTag("IMG-sqrtroot").performClick();
        mKeypad.findViewWithTag("IMG-onehalf").performClick();
        mKeypad.findViewWithTag("梦想").performClick();
        assertEquals("πfalse √false 1/2false 梦想true topic ", mLog.toString());
    }

    @Test
    public void changeTopicsDrawsFromTheLongListAndSelectSwitchesPanels() throws Exception {
        mKeypad.loadKeypad(false);
        // Loading with false leaves the symbol panel invisible.
        assertEquals(View.INVISIBLE, mKeypad.findViewById(R.id.button_container).getVisibility());
        mKeypad.findViewById(R.id.tv_artical_change).performClick();
        // After a change, the default word 梦想 is no longer on the panel.
        assertNull(mKeypad.findViewWithTag("梦想"));
        ViewGroup rows = (ViewGroup) mKeypad.findViewById(R.id.ll_artical_container);
        for (int i = 0; i < 2; i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            assertEquals(4, row.getChildCount());
            for (int j = 0; j < 4; j++) {
                String word = ((TextView) row.getChildAt(j)).getText().toString();
                // Each of the first two rows holds four single words, none empty and none still
                // joined by 、, so the long list is split into words.
                assertTrue(word, word.length() > 0 && !word.contains("、"));
            }
        }
        // With no topic listener set, a topic word still reaches the key listener.
        mKeypad.setOnArticalClickListener(null);
        TextView first = (TextView) ((ViewGroup) rows.getChildAt(0)).getChildAt(0);
        first.performClick();
        // The word sent is the clicked view's tag.
        assertEquals(first.getTag() + "true ", mLog.toString());
        mKeypad.selectKeypad(true);
        assertEquals(View.VISIBLE, mKeypad.findViewById(R.id.button_container).getVisibility());
        assertEquals(View.INVISIBLE, mKeypad.findViewById(R.id.composition_container).getVisibility());
    }

    @Test
    public void rowCountOtherThanTheSymbolTableIsRefused() {
        ((ViewGroup) mKeypad.findViewById(R.id.button_container)).removeViewAt(0);
        try {
            mKeypad.loadKeypad(true);
            fail();
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("does not match"));
        }
    }
}
