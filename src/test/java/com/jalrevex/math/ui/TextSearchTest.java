/*
 * Covers text search through InputActivity, ResultActivity and ErrorActivity, with a fresh
 * database before each test. input(true) opens the input screen with the math keypad. A search is
 * checked by the intent started for ResultActivity (search_key, subjectID, flags), by the History
 * rows that PhotoSearchTest.histories reads back, and by the URL the result WebView loads. Without
 * a network the search goes to ErrorActivity instead. Its redo button opens Wi-Fi settings and
 * searches again only once the network is back.
 */
package com.jalrevex.math.ui;

import static com.jalrevex.math.Helpers.await;
import static com.jalrevex.math.Helpers.started;
import static com.jalrevex.math.ui.PhotoSearchTest.histories;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrevex.math.Helpers;
import com.jalrevex.math.R;
import com.jalrevex.math.module.History;
import com.jalrevex.math.module.Language;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Text search: the input screen with its keypad, the result screen it opens, the error screen. */
@RunWith(RobolectricTestRunner.class)
public class TextSearchTest {

    @Before
    public void setUp() throws Exception {
        // A fresh database makes the history count start at zero, so the size == 1 wait is exact.
        Helpers.freshDatabase();
    }

    /**
     * The isShowMathKeypad extra chooses the math keypad and its hint.
     */
    private static InputActivity input(boolean mathKeypad) {
        return Robolectric.buildActivity(InputActivity.class,
                new Intent().putExtra("isShowMathKeypad", mathKeypad)).setup().get();
    }

    @Test
    public void keypadSymbolsGoInAtCursorAndSearchOpensResultAndKeepsHistory() throws Exception {
        InputActivity input = input(true);
        EditText box = input.getSearchBox();
        assertEquals(input.getString(R.string.search_math_hint), box.getHint().toString());
        box.setText("x=1");
        // The cursor sits after "x", so keypad input goes in there: "x=1" becomes "xπ=1", then
        // "xπ1/2=1" once the one-half key inserts "1/2".
        box.setSelection(1);
        View keypad = input.findViewById(R.id.mathkeyboardview);
        keypad.findViewWithTag("π").performClick();
        keypad.findViewWithTag("IMG-onehalf").performClick();
        assertEquals("xπ1/2=1", box.getText().toString());

        input.findViewById(R.id.btn_search).performClick();
        Intent intent = started(input, ResultActivity.class);
        assertEquals("xπ1/2=1", intent.getStringExtra("search_key"));
        assertEquals(0, intent.getIntExtra("subjectID", -1));
        // The flags must be exactly NEW_TASK and CLEAR_TOP with no others, and the input screen
        // finishes after searching.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
        assertTrue(input.isFinishing());
        // The history row is written in the background. It is type 1 for a text search, with
        // subject 0 and Language.NONE.
        await(() -> histories(input).size() == 1);
        History kept = histories(input).get(0);
        assertEquals(1, kept.mType);
        assertEquals("xπ1/2=1", kept.mKeyword);
        assertEquals(0, kept.mSubject);
        assertEquals(Language.NONE, kept.mLanguage);

        // The result screen loads the result list for the keyword.
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        WebView web = (WebView) result.findViewById(R.id.web);
        // The WebView first loads other pages, so the wait is for the list URL. Its host, keyword
        // and sid are then read from that URL.
        await(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("/list?"));
        Uri list = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("www.homework-search.example", list.getHost());
        assertEquals("xπ1/2=1", list.getQueryParameter("keyword"));
        assertEquals("0", list.getQueryParameter("sid"));
    }

    @Test
    public void emptyBoxDoesNotSearchAndArticleTabTopicSearchesAsArticle() {
        InputActivity input = input(true);
        // Neither an empty box nor one holding only spaces starts anything, and the screen stays
        // open.
        input.findViewById(R.id.btn_search).performClick();
        input.getSearchBox().setText("  ");
        input.findViewById(R.id.btn_search).performClick();
        assertNull(shadowOf(input).getNextStartedActivity());
        assertFalse(input.isFinishing());

        // The article tab switches the hint and shows the composition container holding the topic
        // choices.
        input.findViewById(R.id.rl_tab_search_artical).performClick();
        assertEquals(input.getString(R.string.search_artical_hint), input.getSearchBox().getHint().toString());
        assertEquals(View.VISIBLE, input.findViewById(R.id.composition_container).getVisibility());
        // A topic replaces the text and searches at once, as an article (subject 99).
        TextView topic = (TextView) ((ViewGroup) ((ViewGroup) input.findViewById(R.id.ll_artical_container))
                .getChildAt(0)).getChildAt(0);
        topic.performClick();
        assertEquals(topic.getText().toString(), input.getSearchBox().getText().toString());
        Intent intent = started(input, ResultActivity.class);
        assertEquals(topic.getText().toString(), intent.getStringExtra("search_key"));
        assertEquals(99, intent.getIntExtra("subjectID", -1));
    }

    @Test
    public void oneTapOnTheSearchIconSearchesOnce() {
        InputActivity input = input(true);
        EditText box = input.getSearchBox();
        box.setText("2x=4");
        // A down and an up 50 ms apart at x = 1, half-way down the box, make one tap near its left
        // edge.
        float y = box.getHeight() / 2f;
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, y, 0));
        assertEquals("2x=4", started(input, ResultActivity.class).getStringExtra("search_key"));
        // Exactly one search starts, so a single tap must not search twice.
        assertNull(shadowOf(input).getNextStartedActivity());
    }

    @Test
    public void withoutNetworkErrorScreenOpensAndItsRedoSearchesAgainOnceOnline() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored later in the test.
        NetworkInfo network = manager.getActiveNetworkInfo();
        // A null active network makes the app treat the device as offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        InputActivity input = input(true);
        input.getSearchBox().setText("1+2");
        input.findViewById(R.id.btn_search).performClick();
        Intent error = started(input, ErrorActivity.class);
        assertEquals("no_network", error.getStringExtra("error_code"));
        // Without a network the input screen stays open, and the error screen gets the no_network
        // code.
        assertFalse(input.isFinishing());

        // Back from the network settings still offline: the error screen stays.
        ErrorActivity screen = Robolectric.buildActivity(ErrorActivity.class, error).setup().get();
        screen.findViewById(R.id.redo_search_btn).performClick();
        // Redo opens Wi-Fi settings for a result rather than searching straight away.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
        // Clears the recorded starts, so the next null check sees only what the returned result
        // causes.
        shadowOf(screen).clearNextStartedActivities();
        // Returning while still offline starts nothing and leaves the error screen open.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());

        shadowOf(manager).setActiveNetworkInfo(network);
        screen.findViewById(R.id.redo_search_btn).performClick();
        settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Once online, even a cancelled settings result repeats the search for "1+2" and finishes
        // the error screen.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals("1+2", started(screen, ResultActivity.class).getStringExtra("search_key"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void resultSearchBoxOpensInputAndCameraButtonOpensCamera() {
        Intent search = new Intent().putExtra("search_key", "x+1").putExtra("subjectID", 0);
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, search).setup().get();
        result.findViewById(R.id.search).performClick();
        Intent input = started(result, InputActivity.class);
        // The input screen opened from a result asks for the math keypad, sets isFromResult and
        // passes an empty search_key.
        assertTrue(input.getBooleanExtra("isShowMathKeypad", false));
        assertTrue(input.getBooleanExtra("isFromResult", false));
        assertEquals("", input.getStringExtra("search_key"));
        result.findViewById(R.id.right_view).performClick();
        // The right-hand button of the result screen starts CameraActivity.
        started(result, CameraActivity.class);
    }
}
