/*
 * Drives ProfileActivity under Robolectric against a locally started Backend, checking that each
 * profile edit reaches the server and ends up in the stored user row. openProfile seeds the
 * content provider with a user row, then opens the activity with that stored user. The JSON comes
 * either from the server's account or, for numbers ending in 9, from a bare local JSON. row reads
 * a PreferenceItem's right-hand text, and edit types into the latest dialog and presses OK.
 * Updates finish asynchronously, so tests wait on storedUser() with await before checking the
 * screen.
 */
package com.jalrevex.math.ui;

import static com.jalrevex.math.Helpers.await;
import static com.jalrevex.math.Helpers.toast;
import static com.jalrevex.math.ui.AccountTest.click;
import static com.jalrevex.math.ui.AccountTest.shown;
import static com.jalrevex.math.ui.AccountTest.storedUser;
import static com.jalrevex.math.ui.AccountTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.jalrevex.math.R;
import com.jalrevex.math.content.JYContract;
import com.jalrevex.math.module.User;
import com.jalrevex.math.util.FileUtils;
import com.jalrevex.math.widget.PreferenceItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import backend.Backend;

/** The profile editor of ProfileActivity: each edit synced by account/update and stored. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once for the class, so every test's account/update calls go to the same running
        // server.
        Backend.start();
    }

    @Before
    public void reset() throws Exception {
        // Reuses AccountTest's per-test reset, so each test starts from the same stored state as
        // the account tests.
        new AccountTest().reset();
    }

    /**
     * A logged-in user as the app stores it (the server's user JSON, with the given fields put in),
     * opened from the drawer as DrawerFragment does. A number ending in 9 has no server account.
     */
    static ProfileActivity openProfile(String number, String... fields) throws Exception {
        // A number ending in 9 gets only mobile and a nickname, and the server knows no such
        // account. Any other number takes the JSON that AccountTest.serverAccount returns for it
        // with password "pw".
        JSONObject json = number.endsWith("9") ? new JSONObject().put("mobile", number).put("nickName", "无名")
                : AccountTest.serverAccount(number, "pw");
        // fields are read as key/value pairs and must have an even count. For example, ("grade",
        // "初一", "gender", "1") puts grade and then gender over the server values.
        for (int i = 0; i < fields.length; i += 2) {
            json.put(fields[i], fields[i + 1]);
        }
        // Inserting through the content resolver writes the row that storedUser() later reads
        // back.
        RuntimeEnvironment.getApplication().getContentResolver().insert(JYContract.Users.CONTENT_URI,
                new User(json).contentValues());
        // The intent carries storedUser(), the row just inserted, rather than the JSON, so the
        // activity starts from the user as storage returns it.
        return AccountTest.open(AccountTest.plain().setAction(Intent.ACTION_SEND)
                .putExtra(ProfileActivity.ARGS_USER_INFO, storedUser()));
    }

    static String row(ProfileActivity a, int id) {
        return ((PreferenceItem) view(a, id)).getRightText();
    }

    /** Types into the open edit box and presses its OK; true when the box closed. */
    static boolean edit(String text) {
        // Only the newest dialog is used, so edit must come right after the click that opened the
        // box.
        Dialog box = ShadowDialog.getLatestDialog();
        ((EditText) box.findViewById(R.id.edit_text)).setText(text);
        box.findViewById(R.id.tv_positive).performClick();
        // A refused input leaves the box open, which is why the empty and too-long cases below
        // return false.
        return !box.isShowing();
    }

    @Test
    public void profileShowsStoredUser() throws Exception {
        // Gender "1" shows the female label. The mobile shows its first three and last four
        // digits, so 15770070011 becomes 157****0011. The nickname comes from the server account,
        // and the unset school shows the no_fill_in text.
        ProfileActivity activity = openProfile("15770070011", "grade", "初一", "gender", "1");
        assertTrue(shown(activity) instanceof ProfileFragment);
        assertEquals("用户0011", row(activity, R.id.nick_name));
        assertEquals("初一", row(activity, R.id.grade));
        assertEquals("女", row(activity, R.id.sex));
        assertEquals("157****0011", row(activity, R.id.change_binding_number));
        assertEquals(activity.getString(R.string.no_fill_in), row(activity, R.id.school));
    }

    @Test
    public void nicknameIsSyncedAndStored() throws Exception {
        ProfileActivity activity = openProfile("15770070012");
        click(activity, R.id.nick_name);
        // Both an empty nickname and a nine-character one are refused with a toast; a
        // two-character one closes the box.
        assertFalse(edit(""));
        assertEquals("昵称不能为空", toast());
        assertFalse(edit("123456789"));
        assertEquals("字数过多", toast());
        assertTrue(edit("小明"));
        // The sync runs in the background, so the stored row is awaited before the screen row is
        // checked.
        await(() -> "小明".equals(storedUser().mNickName));
        assertEquals("小明", row(activity, R.id.nick_name));
    }

    @Test
    public void genderIsSyncedAndStored() throws Exception {
        ProfileActivity activity = openProfile("15770070013");
        click(activity, R.id.sex);
        // rl_first is the first choice in the gender dialog and maps to gender code "2", shown
        // with the male label.
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_first).performClick();
        await(() -> "2".equals(storedUser().mGender));
        assertEquals("男", row(activity, R.id.sex));
    }

    @Test
    public void gradeIsPickedSyncedAndStored() throws Exception {
        ProfileActivity activity = openProfile("15770070014");
        assertEquals(activity.getString(R.string.no_choose), row(activity, R.id.grade));
        click(activity, R.id.grade);
        // Back with no grade yet asks first; "sure" stays to choose
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_negative).performClick();
        assertTrue(shown(activity) instanceof GradeFragment);
        click(activity, R.id.senior1);
        // Runs main-looper work posted up to 500 ms ahead, so the delayed return from the grade
        // picker can happen before the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        await(() -> "高一".equals(storedUser().mGrade));
        assertTrue(shown(activity) instanceof ProfileFragment);
        assertEquals("高一", row(activity, R.id.grade));
        // Picking a senior-high grade also sets the activity's category to the senior_high_school
        // string.
        assertEquals(activity.getString(R.string.senior_high_school), activity.getCategory());

        // Opened again it marks the stored grade; back returns to the profile
        click(activity, R.id.grade);
        // The grade picker marks the stored grade's button with a Boolean.TRUE tag.
        assertEquals(Boolean.TRUE, view(activity, R.id.senior1).getTag());
        activity.onBackPressed();
        // Lets the fragment change queued by back run before the shown fragment is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof ProfileFragment);
    }

    @Test
    public void schoolTextIsSyncedAndStored() throws Exception {
        ProfileActivity activity = openProfile("15770070015");
        click(activity, R.id.school);
        // A 17-character school name is refused; the four-character one is accepted.
        assertFalse(edit("一二三四五六七八九十一二三四五六七"));
        assertEquals("字数过多", toast());
        assertTrue(edit("第一中学"));
        await(() -> "第一中学".equals(storedUser().mSchool));
        assertEquals("第一中学", row(activity, R.id.school));
    }

    @Test
    public void avatarFromCameraIsCroppedSyncedAndStored() throws Exception {
        ProfileActivity activity = openProfile("15770070016");
        click(activity, R.id.avatar);
        // The avatar menu is a PopupWindow, so it is found through the application's shadow rather
        // than as a dialog.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.take_photo).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes its picture to the file the profile asked for
        File photo = new File(FileUtils.getCacheDir(), "avatar.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // An 800x600 bitmap compressed as JPEG at quality 90 gives the crop step a real image
            // to load.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data, because the profile reads the file it named rather than the
        // returned intent.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof AvatarFragment);

        // Drawing the whole window once onto a 480x800 bitmap runs a draw pass over the crop
        // screen before its confirm button is pressed.
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        click(activity, R.id.right_view);
        // The cropped avatar is stored as a file: URI, and the next line checks that the file it
        // names is not empty.
        await(() -> storedUser().mAvatar.startsWith("file:"));
        assertTrue(new File(android.net.Uri.parse(storedUser().mAvatar).getPath()).length() > 0);
        assertTrue(shown(activity) instanceof ProfileFragment);
    }

    @Test
    public void logoutDeletesUserRow() throws Exception {
        ProfileActivity activity = openProfile("15770070017");
        // Puts a session id into the activity's preferences, so that logout has one to remove and
        // AccountTest.sid() can then read null.
        activity.getPreferences().edit().putString("sid", "s").apply();
        click(activity, R.id.logout);
        // tv_negative is the button that confirms logout in this dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_negative).performClick();
        await(() -> storedUser() == null);
        assertNull(AccountTest.sid());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof LoginFragment);
    }

    @Test
    public void updateRefusedByServerShowsItsMessage() throws Exception {
        // This number has no server account, so the update is refused and the server's message is
        // toasted. The stored gender keeps the empty value the bare JSON left.
        ProfileActivity activity = openProfile("15770070019");
        click(activity, R.id.sex);
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_first).performClick();
        await(() -> "用户不存在，请先登录".equals(toast()));
        assertEquals("", storedUser().mGender);
    }
}
