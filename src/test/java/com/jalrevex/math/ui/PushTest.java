/*
 * Exercises push handling: notifications shown or clicked through XGPushManager reach
 * MessageReceiver. MessageReceiver tells its static listeners, counts messages in
 * NotificationService, and fills MathReportActivity's list; a click with a push address opens
 * BrowserActivity. Listeners are held statically, so each test removes the one it adds in a
 * finally block. setUp clears NotificationService's static instance before each test. The last
 * test checks that MainActivity registers for push only while the xg_push_switch preference is not
 * false.
 */
package com.jalrevex.math.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.jalrevex.math.Helpers;
import com.jalrevex.math.R;
import com.jalrevex.math.push.MessageReceiver;
import com.jalrevex.math.push.NotificationService;
import com.jalrevex.math.push.XGNotification;
import com.jalrevex.math.ui.listeners.MessageReceiverListener;
import com.jalrevex.math.ui.listeners.OnPushChangedListener;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Push messages delivered through the XG stand-in: stored, listed, heard, and opened when clicked. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // NotificationService outlives the test's Application (and its files).
        Helpers.setStatic(NotificationService.class, "sInstance", null);
    }

    private static void idle() {
        // Runs queued main-looper work, which is where delivery to listeners and the list happens
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shownMessageIsStoredListedAndHeard() {
        final List<XGNotification> heard = new ArrayList<XGNotification>();
        MessageReceiverListener listener = new MessageReceiverListener() {
            @Override
            public void onMessageReceiver(XGNotification notification) {
                heard.add(notification);
            }
        };
        MessageReceiver.addMessageListener(listener);
        try {
            MathReportActivity messages = Robolectric.buildActivity(MathReportActivity.class).setup().get();
            ListView list = (ListView) messages.findViewById(R.id.list_message);
            // The message list starts empty, so later counts reflect only this test's
            // notifications.
            assertEquals(0, list.getAdapter().getCount());

            // Notification id 7 with a title, content and no custom content: it is heard once,
            // counted once and listed with its content.
            XGPushManager.showNotification(mApp, 7, "期中成绩", "成绩已出，快去看看", null);
            idle();
            assertEquals(1, heard.size());
            assertEquals("期中成绩", heard.get(0).getTitle());
            assertEquals(1, NotificationService.getInstance(mApp).getCount());
            assertEquals(1, list.getAdapter().getCount());
            assertEquals("成绩已出，快去看看", ((XGNotification) list.getAdapter().getItem(0)).getContent());

            // One with custom content is left for its click.
            XGPushManager.showNotification(mApp, 8, "活动", "抽奖", "{\"push\":\"http://www.lottery.example/\"}");
            idle();
            // The second message, with custom content, reaches neither the listener nor the store,
            // so both counts stay at 1.
            assertEquals(1, heard.size());
            assertEquals(1, NotificationService.getInstance(mApp).getCount());
        } finally {
            // Removing the listener keeps it from collecting calls in later tests.
            MessageReceiver.removeMessageListener(listener);
        }
    }

    @Test
    public void clickedMessageOpensItsPageAndBackFromItGoesToTheMainScreen() {
        String custom = "{\"push\":\"www.homework-app.example/html/share.html\",\"title\":\"活动\"}";
        // A deleted-type event carrying a push address, and a clicked event with no push key, both
        // start nothing.
        XGPushManager.clickNotification(mApp, custom, XGPushClickedResult.NOTIFACTION_DELETED_TYPE);
        XGPushManager.clickNotification(mApp, "{\"title\":\"活动\"}", XGPushClickedResult.NOTIFACTION_CLICKED_TYPE);
        idle();
        assertNull(shadowOf(mApp).getNextStartedActivity());

        XGPushManager.clickNotification(mApp, custom, XGPushClickedResult.NOTIFACTION_CLICKED_TYPE);
        idle();
        // The clicked event with a push key starts BrowserActivity with the title as back_text. It
        // also sets FLAG_ACTIVITY_NEW_TASK, because it is started from the application context.
        Intent page = shadowOf(mApp).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("活动", page.getStringExtra("back_text"));
        assertTrue((page.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, page).setup().get();
        assertEquals("http://www.homework-app.example/html/share.html",
                shadowOf((WebView) browser.findViewById(R.id.wv_browser)).getLastLoadedUrl());
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
        // Back from a page opened by push finishes the browser and starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainScreenRegistersPushUnlessTheSwitchIsOff() {
        final List<Boolean> registered = new ArrayList<Boolean>();
        // Records true only for a registration that succeeded; an unregister or a failure adds
        // false.
        OnPushChangedListener listener = (isRegister, isSuccess) -> registered.add(isRegister && isSuccess);
        MessageReceiver.addPushListener(listener);
        try {
            // With the switch stored as false, the main screen registers nothing and the list
            // stays empty.
            mApp.getSharedPreferences("com.jalrevex.math", 0).edit().putBoolean("xg_push_switch", false).commit();
            Robolectric.buildActivity(MainActivity.class).setup();
            idle();
            assertTrue(registered.isEmpty());

            // On by default
            mApp.getSharedPreferences("com.jalrevex.math", 0).edit().clear().commit();
            Robolectric.buildActivity(MainActivity.class).setup();
            idle();
            assertEquals("[true]", registered.toString());
        } finally {
            MessageReceiver.removePushListener(listener);
        }
    }
}
