/*
 * Checks the navigation drawer of MainActivity. The header row at position 0 follows the stored
 * user, and each item index from DrawerFragment starts its screen or shows the share dialog. Each
 * test starts from a fresh database and a newly set-up MainActivity. Rows are read by asking the
 * list adapter for a fresh view, so each read reflects the adapter's current data. Stored push
 * messages set a mark on the messages item and a tip on the home page, and opening the messages
 * clears both.
 */
package com.jalrevex.math.ui;

import static com.jalrevex.math.Helpers.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrevex.math.Helpers;
import com.jalrevex.math.R;
import com.jalrevex.math.content.JYContract;
import com.jalrevex.math.module.User;
import com.jalrevex.math.push.NotificationService;
import com.jalrevex.math.widget.ShareBox;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.socialize.bean.SocializeEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/** The drawer menu of the main screen: its profile header and its items. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Kept so homeTip() can pause and resume the activity.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mMain;
    private ListView mList;

    @Before
    public void setUp() throws Exception {
        Helpers.freshDatabase();
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mMain = mController.get();
        mList = (ListView) mMain.findViewById(R.id.list);
    }

    private String header() {
        // A new view is built on each call, so the text read is whatever the adapter holds now.
        return ((TextView) mList.getAdapter().getView(0, null, mList).findViewById(R.id.user_name)).getText().toString();
    }

    private Intent clickItem(int position) {
        // Passes the position as both position and id, and returns the started intent, or null if
        // none was started.
        mList.performItemClick(null, position, position);
        return shadowOf(mMain).getNextStartedActivity();
    }

    @Test
    public void headerShowsTheLoginEntryUntilAUserIsStoredAndOpensTheProfile() throws Exception {
        await(() -> header().equals(mMain.getString(R.string.click_login)));
        // Without a user, the profile item still opens ProfileActivity, with ACTION_SEND and no
        // user extra.
        Intent login = clickItem(DrawerFragment.PROFILE_ITEM_INDEX);
        assertEquals(ProfileActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, login.getAction());
        assertNull(login.getParcelableExtra("args-user-info"));

        // A login stores the user row; the drawer hears it through its observer.
        HomeTest.storeUser("小明");
        await(() -> header().equals("小明"));
        // The same item now passes the stored user as a parcelable extra.
        User user = clickItem(DrawerFragment.PROFILE_ITEM_INDEX).getParcelableExtra("args-user-info");
        assertEquals("小明", user.mNickName);
    }

    @Test
    public void avatarIsDecodedWithItsColours() throws Exception {
        // This class has no BeforeClass, so this test starts Backend itself to serve the avatar
        // image.
        Backend.start();
        // Only the avatar address and nickname are set. The row goes through the content resolver
        // so the drawer's observer picks it up.
        RuntimeEnvironment.getApplication().getContentResolver().insert(JYContract.Users.CONTENT_URI, new User(
                "http://www.images.example/avatar.png", "", "", "", "", "", "", "", "小红", "1", "", "", "", "").contentValues());
        await(() -> header().equals("小红"));
        ImageView avatar = (ImageView) mList.getAdapter().getView(0, null, mList).findViewById(R.id.avatar);
        // The placeholder is captured first, so the wait ends only when the downloaded image
        // replaces it.
        Drawable placeholder = avatar.getDrawable();
        await(() -> avatar.getDrawable() != placeholder);
        // An ALPHA_8 bitmap keeps no colour channels; any other config passes.
        assertNotEquals(Bitmap.Config.ALPHA_8, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getConfig());
    }

    @Test
    public void itemsOpenMessagesShareFeedbackAndSettings() {
        Intent messages = clickItem(DrawerFragment.NOTIFICATION_ITEM_INDEX);
        assertEquals(MathReportActivity.class.getName(), messages.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, messages.getAction());

        clickItem(DrawerFragment.SHARE_ITEM_INDEX);
        // The share item opens a dialog rather than an activity, and the dialog is dismissed
        // before the next clicks.
        ShareBox box = (ShareBox) ShadowDialog.getLatestDialog();
        assertTrue(box.isShowing());
        SocializeEntity entity = box.mController.getEntity();
        assertEquals(mMain.getString(R.string.share_app_title), entity.getTitle());
        assertEquals("http://www.app-share.example/html/share.html?from=android", entity.getUrl());
        box.dismiss();

        assertEquals(FeedbackActivity.class.getName(),
                clickItem(DrawerFragment.FEEDBACK_ITEM_INDEX).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(),
                clickItem(DrawerFragment.SETTINGS_ITEM_INDEX).getComponent().getClassName());
    }

    private int messagesMark() {
        // Visibility of the new-message mark on the messages row.
        return mList.getAdapter().getView(DrawerFragment.NOTIFICATION_ITEM_INDEX, null, mList)
                .findViewById(R.id.item_new).getVisibility();
    }

    private int homeTip() {
        // The home page shows the tip when it comes back to the front
        mController.pause().resume();
        return mMain.findViewById(R.id.ab_new_label).getVisibility();
    }

    @Test
    public void storedMessagesMarkMessagesAndHomeUntilMessagesOpen() throws Exception {
        Helpers.setStatic(NotificationService.class, "sInstance", null);
        // Shows two notifications, then runs the tasks they post on the main looper so both marks
        // can be read.
        XGPushManager.showNotification(mMain, 1, "期中成绩", "成绩已出", null);
        XGPushManager.showNotification(mMain, 2, "通知", "明天放假", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, messagesMark());
        assertEquals(View.VISIBLE, homeTip());

        // Opening the messages clears both the row mark and the home tip; the tip is checked again
        // through a pause and resume.
        clickItem(DrawerFragment.NOTIFICATION_ITEM_INDEX);
        assertEquals(View.GONE, messagesMark());
        assertEquals(View.GONE, homeTip());
    }
}
