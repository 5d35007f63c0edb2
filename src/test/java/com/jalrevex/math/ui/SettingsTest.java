/*
 * Runs SettingsActivity, newly set up for each test with Backend started, and checks the
 * picture-cache label and clearing, the share, guide and about buttons, and the push checkbox with
 * its stored preference. The click helper performs a click, drains the main looper and returns the
 * next activity the screen started, or null when there is none. After each test the controller
 * goes through pause, stop and destroy.
 */
package com.jalrevex.math.ui;

import static com.jalrevex.math.Helpers.await;
import static com.jalrevex.math.Helpers.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalrevex.math.R;
import com.jalrevex.math.util.FileUtils;
import com.jalrevex.math.widget.MessageBox;
import com.tencent.android.tpush.XGPushBaseReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import backend.Backend;

/** The settings screen: image cache, share, guide, about and the push switch (its version check: UpdateTest). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private ActivityController<SettingsActivity> mController;
    private SettingsActivity mSettings;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        mController = Robolectric.buildActivity(SettingsActivity.class).setup();
        mSettings = mController.get();
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();  // leaves MessageReceiver's listeners
    }

    /**
     * Because the looper is drained first, a returned intent or a toast comes only from work that
     * this click started.
     */
    private Intent click(int id) {
        mSettings.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(mSettings).getNextStartedActivity();
    }

    @Test
    public void imageCacheSizeIsShownAndClearingEmptiesIt() throws Exception {
        File photo = new File(FileUtils.getPhotoDirectory(mSettings), "a20240501_1.jpg");
        // Writes a 2048-byte file into the photo directory, so the cache size shown should be
        // 2.0KB.
        FileOutputStream out = new FileOutputStream(photo);
        out.write(new byte[2048]);
        out.close();
        // Pause and resume make the screen measure the cache again after the file was written.
        mController.pause().resume();
        final TextView label = (TextView) mSettings.findViewById(R.id.tv_clear_pic_cache);
        assertEquals("清空图片缓存(2.0KB)", label.getText().toString());

        click(R.id.btn_clear_pic_catch);
        MessageBox box = (MessageBox) ShadowDialog.getLatestDialog();
        box.findViewById(R.id.tv_negative).performClick();  // "delete"
        // Clearing updates the label later, so it is awaited until it reads 0KB.
        await(() -> label.getText().toString().equals("清空图片缓存(0KB)"));
        assertFalse(photo.exists());
        // A second clear, with nothing cached, only toasts the empty-cache message.
        click(R.id.btn_clear_pic_catch);
        assertEquals("暂无缓存", toast());
    }

    @Test
    public void shareSearchGuideAndAbout() {
        click(R.id.btn_share_app);
        assertEquals(mSettings.getString(R.string.share_cancel), toast());  // no share client here
        Intent guide = click(R.id.btn_search_cheats);
        assertEquals(BrowserActivity.class.getName(), guide.getComponent().getClassName());
        // The guide opens in BrowserActivity with its address in the url extra and show_title set
        // to false.
        assertEquals("http://www.homework-app.example/html/app-capture-help.html?", guide.getStringExtra("url"));
        assertFalse(guide.getBooleanExtra("show_title", true));
        assertEquals(AboutActivity.class.getName(), click(R.id.btn_about_app).getComponent().getClassName());
    }

    @Test
    public void pushSwitchUnregistersAndRegistersThroughXgAndAFailureTurnsItBack() {
        CheckBox push = (CheckBox) mSettings.findViewById(R.id.checkbox_push);
        // The box starts checked, matching the preference default of true.
        assertTrue(push.isChecked());
        click(R.id.checkbox_push);
        // Each click flips the switch, toasts the result and stores the new state in
        // xg_push_switch.
        assertEquals(mSettings.getString(R.string.close_success), toast());
        assertFalse(pushPreference());
        click(R.id.checkbox_push);
        assertEquals(mSettings.getString(R.string.open_success), toast());
        assertTrue(pushPreference());

        // The stand-in's unregister succeeds; the push service then reports a failure.
        click(R.id.checkbox_push);
        mSettings.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_FEEDBACK).setPackage(mSettings.getPackageName())
                .putExtra("type", 2).putExtra("errorCode", -1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mSettings.getString(R.string.close_failed), toast());
        assertTrue(push.isChecked());
        assertTrue(pushPreference());
    }

    private boolean pushPreference() {
        // An absent key reads as true, the same default the checkbox starts from.
        return mSettings.getSharedPreferences("com.jalrevex.math", Context.MODE_PRIVATE).getBoolean("xg_push_switch", true);
    }
}
