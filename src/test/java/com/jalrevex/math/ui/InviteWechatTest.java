/*
 * Robolectric tests of the WeChat follow screen. A click on the follow button shows a toast when
 * no WeChat package is installed. When one is installed, the click starts that package's launcher
 * screen in a new task and shows no toast.
 */
package com.jalrevex.math.ui;

import static com.jalrevex.math.Helpers.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.jalrevex.math.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The "follow us on WeChat" screen (nothing in the app starts it). */
@RunWith(RobolectricTestRunner.class)
public class InviteWechatTest {

    /**
     * Built up to the resumed state in the field initializer, so each test method's new instance
     * gets its own activity.
     */
    private final InviteWechatActivity mActivity = Robolectric.buildActivity(InviteWechatActivity.class).setup().get();

    @Test
    public void followWithoutWechatSaysItIsNotInstalled() {
        mActivity.findViewById(R.id.btn_follow).performClick();
        assertEquals("您还没有安装微信软件", toast());
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void followWithWechatOpensItsLauncherInNewTask() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Registering the package with the shadow package manager is what makes the screen treat
        // WeChat as installed.
        shadowOf(mActivity.getPackageManager()).installPackage(wechat);
        mActivity.findViewById(R.id.btn_follow).performClick();
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("com.tencent.mm.ui.LauncherUI", intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // No toast at all shows the not-installed branch was skipped.
        assertNull(ShadowToast.getLatestToast());
    }
}
