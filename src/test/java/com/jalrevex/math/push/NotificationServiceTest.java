/*
 * Checks that NotificationService stores XGNotification messages and pages them back newest first.
 * The singleton field is cleared by reflection, so getInstance builds a new service for the
 * Robolectric application. Three messages are saved, then the count, two pages of scroll data and
 * every stored field of the newest message are compared.
 */
package com.jalrevex.math.push;

import static org.junit.Assert.assertEquals;

import com.jalrevex.math.Helpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    /**
     * Titles in list order, for comparing page contents.
     */
    private static List<String> titles(List<XGNotification> list) {
        List<String> titles = new ArrayList<String>();
        for (XGNotification n : list) {
            titles.add(n.getTitle());
        }
        return titles;
    }

    @Test
    public void storesMessagesAndListsNewestFirst() throws Exception {
        // Clears the cached instance so that no service from an earlier test is reused.
        Helpers.setStatic(NotificationService.class, "sInstance", null);
        NotificationService service = NotificationService.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 1; i <= 3; i++) {
            XGNotification n = new XGNotification();
            n.setMsg_id(100 + i);
            n.setTitle("t" + i);
            n.setContent("c" + i);
            n.setActivity("com.jalrevex.math.ui.MainActivity");
            n.setNotificationActionType(1);
            // Update times increase with i, so t3 is the newest message and comes first.
            n.setUpdate_time("2024-05-0" + i + " 08:00:00");
            service.save(n);
        }

        assertEquals(3, service.getCount());
        // A first page of two gives t3 and t2; starting at offset 2 leaves only t1.
        List<XGNotification> page = service.getScrollData(0, 2);
        assertEquals(Arrays.asList("t3", "t2"), titles(page));
        assertEquals(Arrays.asList("t1"), titles(service.getScrollData(2, 2)));
        XGNotification n = page.get(0);
        // The id, content, activity, action type and update time all survive storage unchanged.
        assertEquals(103, n.getMsg_id());
        assertEquals("c3", n.getContent());
        assertEquals("com.jalrevex.math.ui.MainActivity", n.getActivity());
        assertEquals(1, n.getNotificationActionType());
        assertEquals("2024-05-03 08:00:00", n.getUpdate_time());
    }
}
