/*
 * Drives the settings screen's about button and update check under Robolectric against Backend,
 * which is started once for the class and whose release is put back after every test. Each update
 * check goes through check(), which clears the recorded alert dialogs, clicks the check button and
 * polls until a new dialog appears, so each test reads the dialog its own click produced. The
 * tests follow an offer from its dialog to the downloaded APK and the installer intent. They also
 * cover a screen destroyed before its answer, a release equal to the app's version, and a download
 * whose file the server no longer holds.
 */
package com.jalrevex.math.ui;

import static com.jalrevex.math.Helpers.await;
import static com.jalrevex.math.Helpers.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.jalrevex.math.R;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipFile;

import backend.Backend;

/** Settings' about screen and version check, against the stand-in server (release 1.1.0, app 1.0). */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets its own activity.
     * setup() takes that activity through create, start and resume.
     */
    private final SettingsActivity mSettings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

    @BeforeClass
    public static void startServer() throws Exception {
        Backend.start();
    }

    @After
    public void restoreRelease() {
        // Tests that change the release would otherwise leave it changed, and the title and
        // message checked in confirmDownloadsNewVersionAndHandsItToInstaller would then depend on
        // the order the tests run in.
        Backend.setRelease("1.1.0", "1. 拍照搜题更快\n2. 作文搜索支持按字数筛选");
    }

    /** Taps "check for updates" and waits for the dialog that answers it. */
    private AlertDialog check() throws InterruptedException {
        // Without this reset, getLatestAlertDialog would still return an earlier check's dialog,
        // and the await below would pass at once.
        ShadowAlertDialog.reset();
        mSettings.findViewById(R.id.btn_check_app).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aboutShowsNameAndVersion() {
        mSettings.findViewById(R.id.btn_about_app).performClick();
        Intent intent = shadowOf(mSettings).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        ArrayList<View> found = new ArrayList<View>();
        about.getWindow().getDecorView().findViewsWithText(found, "Jalrevex Math", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    @Test
    public void confirmDownloadsNewVersionAndHandsItToInstaller() throws Exception {
        AlertDialog offer = check();
        assertEquals("发现新版本 1.1.0", shadowOf(offer).getTitle().toString());
        assertEquals("1. 拍照搜题更快\n2. 作文搜索支持按字数筛选", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The download finishes on its own schedule, so the started activity is only peeked at
        // until it exists and is then taken off the queue.
        await(() -> shadowOf(mSettings).peekNextStartedActivity() != null);
        Intent install = shadowOf(mSettings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // The file name carries the offered version, here 1.1.0, and the file lives in the
        // activity's cache directory.
        assertEquals(new File(mSettings.getCacheDir(), "jalrevex_math_1.1.0.apk"), apk);
        try (ZipFile zip = new ZipFile(apk)) {
            String release = new String(zip.getInputStream(zip.getEntry("release.txt")).readAllBytes(),
                    StandardCharsets.UTF_8);
            assertTrue(release, release.startsWith("com.jalrevex.math 1.1.0\n"));
        }
    }

    @Test
    public void screenLeftBeforeTheAnswerShowsNoOffer() throws Exception {
        ActivityController<SettingsActivity> left = Robolectric.buildActivity(SettingsActivity.class).setup();
        // LOCK is read by reflection with setAccessible because the field is not accessible from
        // here. The click and the full teardown of the first screen both happen while this test
        // holds that object's monitor.
        Field lock = Backend.class.getDeclaredField("LOCK");
        lock.setAccessible(true);
        synchronized (lock.get(null)) {
            left.get().findViewById(R.id.btn_check_app).performClick();
            left.pause().stop().destroy();
        }
        // By this screen's second check the left screen's earlier one has been answered
        check();
        check();
        // Any dialog that is not an AlertDialog passes the first half of the condition. Each alert
        // dialog must have a base context other than the destroyed screen.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertTrue(!(dialog instanceof AlertDialog) || ((ContextWrapper) dialog.getContext()).getBaseContext() != left.get());
        }
    }

    @Test
    public void sameVersionOffersNothingAndFailedDownloadInstallsNothing() throws Exception {
        // With the server's release equal to the app's 1.0, the dialog carries the
        // current_new_version message instead of an offer.
        Backend.setRelease("1.0", "无");
        assertEquals(mSettings.getString(R.string.current_new_version),
                shadowOf(check()).getMessage().toString());

        // The offered file is gone by the time of the download (a newer release replaced it).
        Backend.setRelease("1.2", "新");
        AlertDialog offer = check();
        // The dialog still offers 1.2, so confirming now asks for a release the server has already
        // replaced.
        Backend.setRelease("1.3", "更新");
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(mSettings.getString(R.string.update_download_failed), toast());
        // Null here means the failure stopped the flow before any installer intent was started.
        assertNull(shadowOf(mSettings).getNextStartedActivity());
    }
}
