/*
 * Opens FeedbackActivity the way the drawer does: it clicks the feedback row in a set-up
 * MainActivity and builds the activity from the intent that click started. Messages are typed into
 * the input field and sent with the commit button, and the list is read back by inflating each
 * adapter row. Every open builds a new FeedbackActivity, so whatever survives reopening is kept
 * outside the activity. One test covers sending and the stored contact number, the other clearing
 * behind a confirm dialog.
 */
package com.jalrevex.math.ui;

import static com.jalrevex.math.Helpers.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrevex.math.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The feedback screen, opened from the drawer's feedback item. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own set-up MainActivity.
     */
    private final MainActivity mMain = Robolectric.buildActivity(MainActivity.class).setup().get();

    private FeedbackActivity open() {
        ((ListView) mMain.findViewById(R.id.list)).performItemClick(null, DrawerFragment.FEEDBACK_ITEM_INDEX, 0);
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
        // The new screen is created, started and resumed with the drawer's intent.
        return Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
    }

    private static ListView list(FeedbackActivity a) {
        return (ListView) a.findViewById(R.id.msg_list);
    }

    /** Texts of the list's rows, the welcome header included. */
    private static String rows(FeedbackActivity a) {
        // Rows are inflated from the adapter with no view to reuse and joined with '|', so the
        // welcome header plus one message reads as "welcome|message|".
        ListView list = list(a);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            b.append(((TextView) row.findViewById(R.id.tv_message_content)).getText()).append('|');
        }
        return b.toString();
    }

    private static void send(FeedbackActivity a, String text) {
        ((EditText) a.findViewById(R.id.feedback)).setText(text);
        a.findViewById(R.id.btn_commit).performClick();
    }

    @Test
    public void sendShowsMessageWithPhoneAndKeepsItAfterReopening() {
        String welcome = mMain.getString(R.string.feedback_default_msg);
        // The line number is set before the screen opens, so it is available when a message is
        // sent.
        shadowOf((TelephonyManager) mMain.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("13800138000");
        FeedbackActivity a = open();
        // Two spaces count as empty input: a toast refuses them and the list keeps only the
        // header.
        send(a, "  ");
        assertEquals("反馈内容不能为空！", toast());
        assertEquals(welcome + "|", rows(a));

        send(a, "答案解析能再详细些");
        assertEquals("反馈已发送成功，感谢支持！", toast());
        // A sent message clears the input and is appended after the header.
        assertEquals("", ((EditText) a.findViewById(R.id.feedback)).getText().toString());
        assertEquals(welcome + "|答案解析能再详细些|", rows(a));
        // The phone number is stored as the contact under the key "plain" in the feedback agent's
        // user info.
        assertEquals("13800138000", new com.umeng.fb.FeedbackAgent(a).getUserInfo().getContact().get("plain"));

        // A newly opened FeedbackActivity still shows the header and the message.
        assertEquals(welcome + "|答案解析能再详细些|", rows(open()));
    }

    @Test
    public void clearAllOnlyAfterConfirmAndStaysClearedForLaterVisits() {
        FeedbackActivity a = open();
        send(a, "第一条");
        a.findViewById(R.id.btn_clear).performClick();
        Dialog box = ShadowDialog.getLatestDialog();
        box.findViewById(R.id.tv_negative).performClick();
        // Cancelling keeps both rows, the header and the message.
        assertEquals(2, list(a).getAdapter().getCount());

        a.findViewById(R.id.btn_clear).performClick();
        // The second tap shows the same dialog object again rather than a new one.
        assertSame(box, ShadowDialog.getLatestDialog());
        box.findViewById(R.id.tv_positive).performClick();
        // Confirming empties the list, header included, shows the empty image and hides the clear
        // button.
        assertEquals("", rows(a));
        assertTrue(a.findViewById(R.id.iv_empty).isShown());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_clear).getVisibility());

        // Reopened: no header, the old message stays hidden and there is nothing to clear.
        FeedbackActivity again = open();
        assertEquals("", rows(again));
        assertEquals(View.INVISIBLE, again.findViewById(R.id.btn_clear).getVisibility());
        // With nothing to clear, a tap on the hidden button shows no dialog.
        again.findViewById(R.id.btn_clear).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A message sent after the clear is shown.
        send(again, "第二条");
        // Only the new message shows, still without a header.
        assertEquals("第二条|", rows(again));
        assertEquals(View.VISIBLE, again.findViewById(R.id.btn_clear).getVisibility());
    }
}
