/*
 * Checks that JYToast.makeText accepts either a string or a string resource, shows the toast
 * centred and keeps the given duration, reading the shown toast through Robolectric's ShadowToast.
 */
package com.jalrevex.math.widget;

import static com.jalrevex.math.Helpers.toast;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.Gravity;
import android.widget.Toast;

import com.jalrevex.math.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JYToastTest {

    @Test
    public void showsTextOrStringResourceCentred() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JYToast.makeText(activity, "昵称不能为空", Toast.LENGTH_SHORT).show();
        assertEquals("昵称不能为空", toast());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());

        // The resource overload must show the resource's text, here 取消 for btn_cancel.
        JYToast.makeText(activity, R.string.btn_cancel, Toast.LENGTH_LONG).show();
        assertEquals("取消", toast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
