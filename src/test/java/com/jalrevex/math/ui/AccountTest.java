/*
 * Drives ProfileActivity's login, register and password-reset screens under Robolectric against
 * the backend, typing into and clicking views of the fragment shown in R.id.content. Before each
 * test the click throttle's last-click time and the database are reset. Each click first advances
 * the system clock, then drains the main looper so that posted work runs. Results are checked
 * through toasts, the activity finishing with RESULT_OK, the user row stored through the provider,
 * and the sid kept in shared preferences. serverAccount registers numbers directly through
 * JYVolley, so the login tests start from an existing account.
 */
package com.jalrevex.math.ui;

import static com.jalrevex.math.Helpers.await;
import static com.jalrevex.math.Helpers.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrevex.math.Helpers;
import com.jalrevex.math.R;
import com.jalrevex.math.content.JYContract;
import com.jalrevex.math.module.User;
import com.jalrevex.math.request.JYVolley;
import com.jalrevex.math.util.ClickTimeSpanUtil;
import com.jalrevex.math.util.MD5;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

import backend.Backend;

/** Login, register and password reset in ProfileActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Backend.start();
    }

    @Before
    public void reset() throws Exception {
        // The static last-click time could carry over from another test and block this test's
        // first click.
        Helpers.setStatic(ClickTimeSpanUtil.class, "sLastClickTime", -1L);
        // A fresh database means storedUser starts out null.
        Helpers.freshDatabase();
    }

    /** A server account made the way the app's register screen makes it; returns its user JSON. */
    static JSONObject serverAccount(String number, String pwd) throws Exception {
        // One-element array lets the listener hand the answer back; an error fails the test from
        // inside the listener.
        final JSONObject[] reply = new JSONObject[1];
        Response.ResponseListener<JSONObject> listener = new Response.ResponseListener<JSONObject>() {
            @Override public void onResponse(JSONObject response) { reply[0] = response; }
            @Override public void onErrorResponse(VolleyError error) { throw new AssertionError(error); }
        };
        JYVolley volley = JYVolley.getInstance();
        volley.getRequestQueue().add(volley.sendVerificationCode(number, "regist", listener));
        await(() -> reply[0] != null);
        // Cleared between the two requests, so the second wait ends on the registration answer
        // rather than the code answer.
        reply[0] = null;
        volley.getRequestQueue().add(volley.checkAndRegistAction(number, Backend.smsCode(number), MD5.compile(pwd), listener));
        await(() -> reply[0] != null);
        return reply[0].getJSONObject("user");
    }

    static ProfileActivity open(Intent intent) {
        // setup takes the activity through create, start and resume, so its first fragment is
        // attached before the test looks at it.
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    static Fragment shown(ProfileActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    static User storedUser() {
        // Reads the user row with id 0, and returns null when there is none.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.withAppendedPath(JYContract.Users.CONTENT_URI, "0"), null, null, null, null);
        try {
            return c.moveToFirst() ? new User(c) : null;
        } finally {
            c.close();
        }
    }

    /** The view of the fragment on top, where the screens' ids repeat. */
    static View view(ProfileActivity a, int id) {
        // Looked up in the top fragment's view rather than the activity, because screens reuse ids
        // such as tel_view and register.
        return shown(a).getView().findViewById(id);
    }

    static void type(ProfileActivity a, int id, String text) {
        ((EditText) view(a, id)).setText(text);
    }

    static void click(ProfileActivity a, int id) {
        // Advancing the clock spaces consecutive clicks apart for ClickTimeSpanUtil.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        view(a, id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static Intent plain() {
        return new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class);
    }

    static String sid() {
        // Session id from the app's preferences file, opened in mode 0 (private); null when none
        // has been saved.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.jalrevex.math", 0).getString("sid", null);
    }

    /** Waits for the screen to close with RESULT_OK after the stored user row is written. */
    static void awaitDone(ProfileActivity activity, String number) throws Exception {
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(number, storedUser().mMobile);
        // Any sid longer than eight characters counts as saved.
        assertTrue(sid().length() > 8);
    }

    @Test
    public void noUserOpensLogin() {
        // HomeFragment opens it with no extras; DrawerFragment with a null user and ACTION_SEND
        assertTrue(shown(open(plain())) instanceof LoginFragment);
        // A null user extra with ACTION_SEND still leads to the login screen.
        assertTrue(shown(open(plain().setAction(Intent.ACTION_SEND).putExtra(ProfileActivity.ARGS_USER_INFO,
                (User) null))) instanceof LoginFragment);
    }

    @Test
    public void loginWithStoredAccount() throws Exception {
        serverAccount("15770070001", "secret");
        ProfileActivity activity = open(plain());
        type(activity, R.id.tel_view, "15770070001");
        type(activity, R.id.password_view, "secret");
        click(activity, R.id.login);
        awaitDone(activity, "15770070001");
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        serverAccount("15770070002", "secret");
        ProfileActivity activity = open(plain());
        type(activity, R.id.tel_view, "15770070002");
        type(activity, R.id.password_view, "wrong");
        click(activity, R.id.login);
        // The server's own error text is shown as the toast, the screen stays open and no user is
        // stored.
        await(() -> "密码错误".equals(toast()));
        assertFalse(activity.isFinishing());
        assertNull(storedUser());
    }

    @Test
    public void malformedPhoneOrEmptyPasswordRefusedBeforeRequest() throws Exception {
        ProfileActivity activity = open(plain());
        LoginFragment login = (LoginFragment) shown(activity);
        type(activity, R.id.password_view, "secret");
        // Each number is refused with the same tip: empty, one digit short, a different second
        // digit, and a trailing letter.
        for (String phone : new String[]{"", "1577007000", "12770070001", "1577007000a"}) {
            type(activity, R.id.tel_view, phone);
            click(activity, R.id.login);
            assertEquals(activity.getString(R.string.mobile_check_tips), toast());
        }
        type(activity, R.id.tel_view, "15770070003");
        // A password of only spaces counts as empty.
        type(activity, R.id.password_view, "  ");
        click(activity, R.id.login);
        assertEquals(activity.getString(R.string.please_input_password), toast());
        // The private mRequest field is read by reflection; it is still null, so none of the
        // refused inputs built a request.
        Field request = LoginFragment.class.getDeclaredField("mRequest");
        request.setAccessible(true);
        assertNull(request.get(login));
    }

    @Test
    public void registerWithSmsCode() throws Exception {
        String number = "15770070004";
        ProfileActivity activity = open(plain());
        click(activity, R.id.register);
        assertTrue(shown(activity) instanceof RegisterFragment);
        type(activity, R.id.tel_view, number);
        click(activity, R.id.btn_getvcode);
        await(() -> activity.getString(R.string.codev_send_pls_check).equals(toast()));
        // The button counts down 60 s before a code can be asked again
        assertFalse(view(activity, R.id.btn_getvcode).isEnabled());
        // Idling 61 s of looper time lets the 60 s countdown finish, which re-enables the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(view(activity, R.id.btn_getvcode).isEnabled());

        type(activity, R.id.vcode_view, "000000x");
        type(activity, R.id.password_view, "secret");
        click(activity, R.id.register);
        // A wrong code shows the server's message, and the same screen then retries with the
        // issued code.
        await(() -> "验证码错误".equals(toast()));
        type(activity, R.id.vcode_view, Backend.smsCode(number));
        click(activity, R.id.register);
        awaitDone(activity, number);
    }

    @Test
    public void resetPasswordWithSmsCode() throws Exception {
        String number = "15770070005";
        serverAccount(number, "old");
        ProfileActivity activity = open(plain());
        click(activity, R.id.tv_forget_pwd);
        // The forgot-password link switches the register screen to reset mode, where the register
        // button reads sure_change.
        assertEquals(activity.getString(R.string.sure_change), ((TextView) view(activity, R.id.register)).getText());
        type(activity, R.id.tel_view, number);
        click(activity, R.id.btn_getvcode);
        await(() -> Backend.smsCode(number) != null);
        type(activity, R.id.vcode_view, Backend.smsCode(number));
        type(activity, R.id.password_view, "new");
        click(activity, R.id.register);
        awaitDone(activity, number);

        // A new activity logs in with the new password; finishing shows it was accepted.
        activity = open(plain());
        type(activity, R.id.tel_view, number);
        type(activity, R.id.password_view, "new");
        click(activity, R.id.login);
        await(activity::isFinishing);
    }
}
