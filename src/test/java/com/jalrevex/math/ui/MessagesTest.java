/*
 * Tests of the drawer's messages screen. Pushes sent through XGPushManager are stored, and tapping
 * the drawer's messages item in MainActivity starts MathReportActivity. Its list shows the stored
 * titles newest first and updates when a further push arrives. A push with custom content is not
 * listed, and tapping a listed message starts the screen that message names.
 */
package com.jalrevex.math.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrevex.math.Helpers;
import com.jalrevex.math.R;
import com.jalrevex.math.push.NotificationService;
import com.tencent.android.tpush.XGPushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The drawer's messages screen, with push messages delivered through the XG stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * Joins every row's title with a trailing bar; two rows give "new|old|". getView with a null
     * convert view inflates each row afresh.
     */
    private static String titles(ListView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            b.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_message_title))
                    .getText()).append('|');
        }
        return b.toString();
    }

    @Test
    public void storedMessagesListedNewestFirstAndRefreshedOnNewPush() throws Exception {
        // Clearing the service's static instance by reflection stops a service left by an earlier
        // test from being reused here.
        Helpers.setStatic(NotificationService.class, "sInstance", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        XGPushManager.showNotification(main, 1, "期中复习", "复习提纲已更新", null);
        // Idling the main looper lets the posted handling of the push finish before the drawer is
        // used.
        shadowOf(Looper.getMainLooper()).idle();

        ((ListView) main.findViewById(R.id.list)).performItemClick(null, DrawerFragment.NOTIFICATION_ITEM_INDEX, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MathReportActivity.class.getName(), intent.getComponent().getClassName());
        MathReportActivity report = Robolectric.buildActivity(MathReportActivity.class, intent).setup().get();
        ListView list = (ListView) report.findViewById(R.id.list_message);
        assertEquals("期中复习|", titles(list));

        XGPushManager.showNotification(main, 2, "新功能", "作文搜索上线", null);
        // One with custom content is handled on click, not stored.
        XGPushManager.showNotification(main, 3, "活动", "抽奖", "{\"push\":\"http://www.lottery.example/\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("新功能|期中复习|", titles(list));
        assertEquals("作文搜索上线", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.tv_message_content)).getText().toString());

        // A tap opens the page the message names: here the launcher screen.
        list.performItemClick(null, 0, 0);
        assertEquals(BfActivity.class.getName(),
                shadowOf(report).getNextStartedActivity().getComponent().getClassName());
    }
}
