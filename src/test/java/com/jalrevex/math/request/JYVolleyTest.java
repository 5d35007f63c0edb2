/*
 * Runs the app's network requests built by JYVolley against the backend, which is started once per
 * class: SMS registration and login, password reset, location lists down to schools, profile
 * update, essay search and cancellation. Each test builds a request with the shared Reply as its
 * listener and passes it to Reply.await, which queues it on JYVolley's request queue, waits until
 * a response or error arrives, and fails on any error. Because one Reply serves every request,
 * await resets its flags first, and requests must run one at a time. The login and register
 * helpers chain these calls for tests that need an account.
 */
package com.jalrevex.math.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrevex.math.Helpers;
import com.jalrevex.math.R;
import com.jalrevex.math.module.Composition;
import com.jalrevex.math.module.User;
import com.jalrevex.math.util.MD5;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;

/** The network jobs, through JYVolley's requests and the Volley fork, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class JYVolleyTest {

    private final JYVolley mVolley = JYVolley.getInstance();
    /**
     * Shared listener for every request a test makes; see Reply.await.
     */
    private final Reply mReply = new Reply();

    /** One listener for answer and error, as the app's screens have. */
    static class Reply implements Response.ResponseListener<JSONObject> {
        /**
         * Last answer received; it is overwritten by each response, not cleared.
         */
        JSONObject json;
        VolleyError error;
        /**
         * Set by either callback; await polls it, and the cancellation test reads it directly.
         */
        boolean done;

        @Override
        public void onResponse(JSONObject response) {
            json = response;
            done = true;
        }

        @Override
        public void onErrorResponse(VolleyError e) {
            error = e;
            done = true;
        }

        /** Queues the request and waits for its delivery on the main looper. */
        JSONObject await(Request request) throws InterruptedException {
            // Reset before queueing, so a delivery left over from an earlier request is not taken
            // as this one's.
            done = false;
            error = null;
            JYVolley.getInstance().getRequestQueue().add(request);
            Helpers.await(() -> done);
            // Any error delivery fails the test here, so callers only ever see answers.
            assertNull(error);
            return json;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        Backend.start();
    }

    private JSONObject login(String number, String pwd) throws Exception {
        // The password is hashed with MD5.compile before it is sent; in these tests the answer's
        // code is 1 on success and -1 on refusal.
        return mReply.await(mVolley.miguLoginAction(number, MD5.compile(pwd), mReply));
    }

    private JSONObject register(String number, String pwd) throws Exception {
        // A registration code must be issued first (code 1); the register call then uses the code
        // the backend recorded for the number.
        assertEquals(1, mReply.await(mVolley.sendVerificationCode(number, "regist", mReply)).getInt("code"));
        return mReply.await(mVolley.checkAndRegistAction(number, Backend.smsCode(number), MD5.compile(pwd), mReply));
    }

    @Test
    public void registerWithSmsCodeThenLogIn() throws Exception {
        String number = "13900000001";
        assertEquals(1, mReply.await(mVolley.sendVerificationCode(number, "regist", mReply)).getInt("code"));
        // A wrong code is refused with -1, and the correct code still registers afterwards, so a
        // wrong attempt does not use up the issued code.
        JSONObject wrongCode = mReply.await(mVolley.checkAndRegistAction(number, "000000x", MD5.compile("pw1"), mReply));
        assertEquals(-1, wrongCode.getInt("code"));
        JSONObject registered = mReply.await(mVolley.checkAndRegistAction(number, Backend.smsCode(number),
                MD5.compile("pw1"), mReply));
        assertEquals(1, registered.getInt("code"));
        assertEquals(number, new User(registered.getJSONObject("user")).mMobile);
        // A successful registration also returns a non-empty session id.
        assertFalse(registered.getString("sid").isEmpty());
        // A registered number gets no second registration code
        assertEquals(-1, mReply.await(mVolley.sendVerificationCode(number, "regist", mReply)).getInt("code"));

        // A wrong password is refused with -1 before the right one is tried.
        assertEquals(-1, login(number, "pw2").getInt("code"));
        JSONObject in = login(number, "pw1");
        assertEquals(1, in.getInt("code"));
        assertEquals(number, new User(in.getJSONObject("user")).mMobile);
    }

    @Test
    public void resetPasswordWithSmsCode() throws Exception {
        String number = "13900000002";
        register(number, "old");
        // Reset codes are asked for with type pas instead of regist, and the reset answer carries
        // the user.
        assertEquals(1, mReply.await(mVolley.sendVerificationCode(number, "pas", mReply)).getInt("code"));
        JSONObject reset = mReply.await(mVolley.checkMiguModifyPasAction(number, Backend.smsCode(number),
                MD5.compile("new"), mReply));
        assertEquals(1, reset.getInt("code"));
        assertNotNull(reset.optJSONObject("user"));
        // After the reset only the new password logs in.
        assertEquals(-1, login(number, "old").getInt("code"));
        assertEquals(1, login(number, "new").getInt("code"));
    }

    /**
     * Returns the code of the first object in data whose name matches, and fails with the whole
     * array in the message when none does.
     */
    private static String codeOf(JSONArray data, String name) throws Exception {
        for (int i = 0; i < data.length(); i++) {
            if (data.getJSONObject(i).getString("name").equals(name)) {
                return data.getJSONObject(i).getString("code");
            }
        }
        throw new AssertionError(name + " not in " + data);
    }

    @Test
    public void locationListsDownToSchools() throws Exception {
        JSONArray provinces = mReply.await(mVolley.getProvincesInfo(mReply)).getJSONArray("data");
        String province = codeOf(provinces, "北京市");
        // Province and city have the same name, so each level is looked up by name in its own
        // list, using the code from the level above.
        String city = codeOf(mReply.await(mVolley.getCitiesInfo(province, mReply)).getJSONArray("data"), "北京市");
        String district = codeOf(mReply.await(mVolley.getDistrictsInfo(city, mReply)).getJSONArray("data"), "海淀区");
        // SchoolItemFragment asks per tab: category 1 primary, 2 junior, 3 senior
        JSONArray junior = mReply.await(mVolley.getSchoolsInfo(district, 2, mReply)).getJSONArray("data");
        // That district has two junior schools; the first one is checked by its pinyin field.
        assertEquals(2, junior.length());
        assertEquals("renmindaxuefushuzhongxue", junior.getJSONObject(0).getString("pinyin"));

        // A district without schools of the category: code 0, "empty"; an unknown code: no data
        JSONObject none = mReply.await(mVolley.getSchoolsInfo("440304", 1, mReply));
        assertEquals(0, none.getInt("code"));
        assertEquals("empty", none.getString("msg"));
        // An unknown parent code gives an answer with no data array at all.
        assertNull(mReply.await(mVolley.getCitiesInfo("999999", mReply)).optJSONArray("data"));
    }

    @Test
    public void profileUpdateIsKept() throws Exception {
        String number = "13900000004";
        User user = new User(register(number, "pw").getJSONObject("user"));
        User changed = new User(user.mAvatar, user.mCountry, "北京市", "北京市", "海淀区", "人大附中", "初一",
                user.mName, "小明", "2", user.mMobile, null, user.mBirthday, "110108");
        // The update is accepted with code 1.
        assertEquals(1, mReply.await(mVolley.updateUserInfo(changed, mReply)).getInt("code"));

        // Logging in again returns the stored profile: nickname, school and code match the update,
        // and email comes back as the app's no_choose text.
        User stored = new User(login(number, "pw").getJSONObject("user"));
        assertEquals("小明", stored.mNickName);
        assertEquals("人大附中", stored.mSchool);
        assertEquals("110108", stored.mCode);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_choose), stored.mEmail);

        User unknown = new User(null, null, null, null, null, null, null, null, "x", null, "13900009999", null, null, null);
        // An update for a number with no account is refused with -1.
        assertEquals(-1, mReply.await(mVolley.updateUserInfo(unknown, mReply)).getInt("code"));
    }

    @Test
    public void essaySearchWithFiltersAndPaging() throws Exception {
        // The filter keys the app sends come from its own arrays, as CompositionFragment takes them
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // The keys are taken by index from the app's arrays, so reordering those arrays changes
        // what this test sends.
        String junior = res.getStringArray(R.array.filter_grade_key)[2];
        String narration = res.getStringArray(R.array.filter_subject_key)[3];
        String words600To800 = res.getStringArray(R.array.filter_word_key)[3];

        JSONObject last = mReply.await(mVolley.searchCompositionRequest("的", null, null, null, 2, 3, mReply));
        // An unfiltered search answers with Error.msg 0 and a total of eight essays, while the
        // returned page holds only two of them.
        assertEquals(0, last.getJSONObject("Error").getInt("msg"));
        assertEquals(8, last.getInt("Count"));
        assertEquals(3, last.getInt("PageIndex"));
        assertEquals(2, last.getJSONArray("Data").length());

        JSONObject one = mReply.await(mVolley.searchCompositionRequest("的", narration, junior, words600To800, 0, 10, mReply));
        // All three filters together leave a single essay.
        assertEquals(1, one.getInt("Count"));
        Composition essay = new Composition(one.getJSONArray("Data").getJSONObject(0));
        assertEquals("难忘的一件事", essay.mTitle);
        // The parsed grade is the display text at the same index as the grade key that was sent.
        assertEquals(res.getStringArray(R.array.filter_grades)[2], essay.mGrade);
        assertEquals(650, essay.mWords);
    }

    @Test
    public void cancelledRequestIsNotDelivered() throws Exception {
        String number = "13900000008";
        // Drains the main looper first, so the only pending message later is this request's
        // delivery.
        ShadowLooper.idleMainLooper();
        Request request = mVolley.sendVerificationCode(number, "regist", mReply);
        mVolley.getRequestQueue().add(request);
        // The server has answered and the answer waits on the main looper
        for (int i = 0; i < 2000 && Backend.smsCode(number) == null; i++) {
            Thread.sleep(5);
        }
        // Then waits in the same way until the delivery is queued on the main looper.
        for (int i = 0; i < 2000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(5);
        }
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        assertNotNull(Backend.smsCode(number));
        // The request is cancelled after its answer is queued but before the looper runs it; done
        // staying false shows that the delivery was dropped.
        request.cancel();
        ShadowLooper.idleMainLooper();
        assertFalse(mReply.done);
    }
}
