/*
 * Runs the account screens: it swaps the login, register, profile and editing fragments in
 * R.id.content and answers their callbacks. It keeps a working copy of the user's fields, seeded
 * by setUser. Each profile setter stores one field and calls syncUserInfo, which sends a whole
 * User snapshot to the server through Volley. A success code starts UserInfoTask, which writes
 * that snapshot to the local Users provider, reseeds the fields from it and reloads the profile
 * fragment. A region picked in the location screen is staged in the mLocated fields and joins the
 * saved address only when a school is chosen.
 */
package com.jalrevex.math.ui;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrevex.math.R;
import com.jalrevex.math.content.JYContract;
import com.jalrevex.math.module.User;
import com.jalrevex.math.request.JYVolley;
import com.jalrevex.math.request.ResponseCode;
import com.jalrevex.math.widget.JYToast;
import com.zyt.common.BaseActivity;
import com.zyt.common.BaseFragment;
import com.zyt.common.content.TrackAsyncTask;
import com.zyt.common.util.Strings;

import org.json.JSONObject;

public class ProfileActivity extends BaseActivity implements LoginFragment.Callback,
        RegisterFragment.Callback, ProfileFragment.Callback, LocationFragment.Callback,
        SchoolFragment.Callback, GradeFragment.Callback, AvatarFragment.Callback,
        TextBookFragment.Callback, Response.ResponseListener<JSONObject> {

    public static final String TAG = "ProfileActivity";
    public static final String ARGS_USER_INFO = "args-user-info";
    /**
     * The user the working fields were last seeded from. syncUserInfo reads country, name, mobile
     * and email from it, so it must be non-null before any setter runs.
     */
    private User mUser;
    /**
     * The last snapshot sent; UserInfoTask captures it once the server confirms.
     */
    private User mSyncUser;
    private UserInfoTask mTask;
    /**
     * The update in flight, kept so the next edit can cancel it.
     */
    private Request mRequest;
    private String mAvatar;
    private String mGender;
    private String mGrade;
    private String mBirthday;
    private String mProvince;
    private String mCity;
    private String mDistrict;
    private String mSchool;
    private String mCode;
    private String mNickName;
    /**
     * The staged region from the location picker. While these are non-empty, the getLocated
     * getters return them in place of the saved fields.
     */
    private String mLocatedProvince;
    private String mLocatedCity;
    private String mLocatedDistrict;
    private String mLocatedCode;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // With no user passed in the screen starts at login; otherwise it edits that user.
        mUser = getIntent().getParcelableExtra(ARGS_USER_INFO);
        if (mUser == null) {
            showLoginFragment(false, false);
        } else {
            setUser(mUser);
            showProfileFragment(false);
        }
    }

    /**
     * The show methods share one shape: look the fragment up by tag and create it if none exists.
     * With back set it is added on top and stacked, so Back returns to the screen under it;
     * otherwise it replaces the content with no history. setCustomAnimations takes enter, exit,
     * pop-enter and pop-exit in that order. An existing register fragment is only told it resumed,
     * and nothing is popped.
     */
    @Override public void showRegisterFragment(boolean animate, boolean back) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        RegisterFragment fragment = (RegisterFragment) fragmentManager.findFragmentByTag("RegisterFragment");
        if (fragment == null) {
            fragment = RegisterFragment.newInstance(back);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (animate) {
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right);
            }
            if (back) {
                transaction.add(R.id.content, fragment, "RegisterFragment")
                        .addToBackStack(TAG);
            } else {
                transaction.replace(R.id.content, fragment, "RegisterFragment");
            }
            transaction.commit();
        } else {
            ((BaseFragment) fragmentManager.findFragmentByTag("RegisterFragment")).onFragmentResume();
        }
    }

    /**
     * Same pattern as showRegisterFragment; an existing login fragment is resumed in place.
     */
    @Override public void showLoginFragment(boolean animate, boolean back) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        LoginFragment fragment = (LoginFragment) fragmentManager.findFragmentByTag("LoginFragment");
        if (fragment == null) {
            fragment = LoginFragment.newInstance(back);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (animate) {
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right);
            }
            if (back) {
                transaction.add(R.id.content, fragment, "LoginFragment")
                        .addToBackStack(TAG);
            } else {
                transaction.replace(R.id.content, fragment, "LoginFragment");
            }
            transaction.commit();
        } else {
            ((BaseFragment) fragmentManager.findFragmentByTag("LoginFragment")).onFragmentResume();
        }
    }

    @Override public void showAvatarFragment(boolean animate, boolean back) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        AvatarFragment fragment = (AvatarFragment) fragmentManager.findFragmentByTag("AvatarFragment");
        if (fragment == null) {
            fragment = AvatarFragment.newInstance();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (animate) {
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right);
            }
            if (back) {
                transaction.add(R.id.content, fragment, "AvatarFragment")
                        .addToBackStack("AvatarFragment");
            } else {
                transaction.replace(R.id.content, fragment, "AvatarFragment");
            }
            transaction.commit();
        } else {
            // Unlike login and register, an existing avatar fragment is reached by popping the top
            // back-stack entry first (popBackStack() works asynchronously and ignores the name an
            // entry was added under) and then telling the fragment it resumed.
            fragmentManager.popBackStack();
            ((BaseFragment) fragmentManager.findFragmentByTag("AvatarFragment")).onFragmentResume();
        }
    }

    @Override public void showProfileFragment(boolean animate) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ProfileFragment fragment = (ProfileFragment) fragmentManager.findFragmentByTag("ProfileFragment");
        if (fragment == null) {
            fragment = ProfileFragment.newInstance();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (animate) {
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right);
            }
            // The profile screen always replaces the content and is never itself put on the back
            // stack.
            transaction.replace(R.id.content, fragment, "ProfileFragment").commit();
        } else {
            fragmentManager.popBackStack();
            ((BaseFragment) fragmentManager.findFragmentByTag("ProfileFragment")).onFragmentResume();
        }
    }

    @Override public void showMainActivity() {
        // Reports RESULT_OK to the caller and closes with the reverse slide.
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override public SchoolFragment getSchoolFragment() {
        // Uses the same tag that showSchoolFragment adds under; gives null if that screen was
        // never shown.
        return (SchoolFragment) getSupportFragmentManager().findFragmentByTag("SchoolFragment");
    }

    @Override public void showSchoolFragment(boolean animate, boolean back) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        SchoolFragment fragment = (SchoolFragment) fragmentManager.findFragmentByTag("SchoolFragment");
        if (fragment == null) {
            fragment = SchoolFragment.newInstance(back);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (animate) {
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right);
            }
            if (back) {
                transaction.add(R.id.content, fragment, "SchoolFragment")
                        .addToBackStack(TAG);
            } else {
                transaction.replace(R.id.content, fragment, "SchoolFragment");
            }
            transaction.commit();
        } else {
            fragmentManager.popBackStack();
            ((BaseFragment) fragmentManager.findFragmentByTag("SchoolFragment")).onFragmentResume();
        }
    }

    @Override public void showLocationFragment(boolean animate) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // This screen is tagged "LocationManager" here and in both places below, so the tag must
        // change in all three together.
        LocationFragment fragment = (LocationFragment) fragmentManager.findFragmentByTag("LocationManager");
        if (fragment == null) {
            fragment = LocationFragment.newInstance();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (animate) {
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_right, R.anim.slide_out_right);
            }
            // Always added over the current screen and stacked, so Back closes it and shows the
            // screen beneath.
            transaction.add(R.id.content, fragment, "LocationManager")
                    .addToBackStack(TAG)
                    .commit();
        } else {
            fragmentManager.popBackStack();
            ((BaseFragment) fragmentManager.findFragmentByTag("LocationManager")).onFragmentResume();
        }
    }

    @Override public void showGradeFragment(boolean animate, boolean back) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        GradeFragment fragment = (GradeFragment) fragmentManager.findFragmentByTag("GradeFragment");
        if (fragment == null) {
            fragment = GradeFragment.newInstance(back);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (animate) {
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_right, R.anim.slide_out_right);
            }
            transaction.add(R.id.content, fragment, "GradeFragment")
                    .addToBackStack(TAG)
                    .commit();
        } else {
            fragmentManager.popBackStack();
            ((BaseFragment) fragmentManager.findFragmentByTag("GradeFragment")).onFragmentResume();
        }
    }

    @Override public void showTextBookFragment(boolean animate, boolean back) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        TextBookFragment fragment = (TextBookFragment) fragmentManager.findFragmentByTag("TextBookFragment");
        if (fragment == null) {
            fragment = TextBookFragment.newInstance();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (animate) {
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_right, R.anim.slide_out_right);
            }
            transaction.add(R.id.content, fragment, "TextBookFragment")
                    .addToBackStack(TAG)
                    .commit();
        } else {
            fragmentManager.popBackStack();
            ((BaseFragment) fragmentManager.findFragmentByTag("TextBookFragment")).onFragmentResume();
        }
    }

    @Override public void setUser(User user) {
        mUser = user;
        // A null user clears every working field; in both cases any staged location is dropped.
        mAvatar = mUser == null ? null : mUser.mAvatar;
        mCode = mUser == null ? null : mUser.mCode;
        mProvince = mUser == null ? null : mUser.mProvince;
        mCity = mUser == null ? null : mUser.mCity;
        mDistrict = mUser == null ? null : mUser.mDistrict;
        mSchool = mUser == null ? null : mUser.mSchool;
        mGrade = mUser == null ? null : mUser.mGrade;
        mGender = mUser == null ? null : mUser.mGender;
        mNickName = mUser == null ? null : mUser.mNickName;
        mBirthday = mUser == null ? null : mUser.mBirthday;
        mLocatedCode = null;
        mLocatedProvince = null;
        mLocatedCity = null;
        mLocatedDistrict = null;
    }

    @Override public String getAvatar() {
        return mAvatar;
    }

    @Override public String getMobile() {
        // Gives an empty string, not null, when no user is set.
        return mUser == null ? "" : mUser.mMobile;
    }

    @Override public String getNickName() {
        return mNickName;
    }

    @Override public String getGender() {
        return mGender;
    }

    @Override public String getGrade() {
        return mGrade;
    }

    @Override public String getBirthday() {
        return mBirthday;
    }

    @Override public String getSchool() {
        return mSchool;
    }

    @Override public void setSchool(String school) {
        mSchool = school;
        syncUserInfo();
    }

    @Override public String getLocatedProvince() {
        // Gives the staged value when it is non-empty and the saved one otherwise; with
        // mLocatedCity empty and mCity set, the saved city comes back.
        return Strings.isEmpty(mLocatedProvince) ? mProvince : mLocatedProvince;
    }

    @Override public String getLocatedCity() {
        return Strings.isEmpty(mLocatedCity) ? mCity : mLocatedCity;
    }

    @Override public String getLocatedDistrict() {
        return Strings.isEmpty(mLocatedDistrict) ? mDistrict : mLocatedDistrict;
    }

    @Override public String getLocatedCode() {
        return Strings.isEmpty(mLocatedCode) ? mCode : mLocatedCode;
    }

    @Override public void setNickName(String name) {
        mNickName = name;
        syncUserInfo();
    }

    @Override public void setAvatar(String avatar) {
        mAvatar = avatar;
        syncUserInfo();
    }

    @Override public void setBirthday(String birthday) {
        mBirthday = birthday;
        syncUserInfo();
    }

    @Override public void setGender(String gender) {
        mGender = gender;
        syncUserInfo();
    }

    @Override public void setGrade(String grade) {
        mGrade = grade;
        syncUserInfo();
    }

    @Override public String getCategory() {
        // Chooses by the grade's prefix, testing senior before junior: a senior prefix gives
        // senior high school, a junior prefix gives junior high school, and any other grade gives
        // primary school.
        if (Strings.hasPrefix(mGrade, getString(R.string.senior))) {
            return getString(R.string.senior_high_school);
        } else if (Strings.hasPrefix(mGrade, getString(R.string.junior))) {
            return getString(R.string.junior_high_school);
        }
        return getString(R.string.primary_school);
    }

    @Override public void setLocated(String province, String city, String district, String code) {
        // Only stages the pick; nothing is sent until a school is chosen through setSchool(school,
        // address).
        mLocatedProvince = province;
        mLocatedCity = city;
        mLocatedDistrict = district;
        mLocatedCode = code;
    }

    @Override public void setSchool(String school, String address) {
        // Each non-empty staged part replaces its saved field and is then cleared; an empty part
        // leaves its saved field alone. With a staged district but an empty staged city, the new
        // district is kept with the old city.
        mSchool = school;
        if (!Strings.isEmpty(mLocatedDistrict)) {
            mDistrict = mLocatedDistrict;
            mLocatedDistrict = null;
        }

        if (!Strings.isEmpty(mLocatedCity)) {
            mCity = mLocatedCity;
            mLocatedCity = null;
        }

        if (!Strings.isEmpty(mLocatedProvince)) {
            mProvince = mLocatedProvince;
            mLocatedProvince = null;
        }

        // The staged code is copied but stays staged, so getLocatedCode keeps returning it.
        if (!Strings.isEmpty(mLocatedCode)) {
            mCode = mLocatedCode;
        }
        syncUserInfo();
    }

    void syncUserInfo() {
        // When edits come faster than replies, cancelling the previous request means only the
        // newest snapshot's answer is handled, since Volley delivers no response for a cancelled
        // request.
        if (mRequest != null) {
            mRequest.cancel();
        }
        // The fields this screen edits come from the working copy; all the others carry over from
        // mUser.
        mSyncUser = new User(mAvatar, mUser.mCountry, mProvince, mCity, mDistrict, mSchool, mGrade,
                mUser.mName, mNickName, mGender, mUser.mMobile, mUser.mEmail, mBirthday, mCode);
        mRequest = JYVolley.getInstance().updateUserInfo(mSyncUser, this);
        JYVolley.getInstance().getRequestQueue().add(mRequest);
    }

    @Override public void onErrorResponse(VolleyError error) {
        // The working fields still hold the edit, so the next sync sends it again.
        mRequest = null;
        JYToast.makeText(getActivityContext(), R.string.update_failed, Toast.LENGTH_SHORT).show();
    }

    @Override public void onResponse(JSONObject jsonObject) {
        // optInt gives 0 when the key is missing.
        int code = jsonObject.optInt("code");
        switch (code) {
            case ResponseCode.SUCCESS:
                // A newer confirmation replaces any save still running; the new task captures
                // mSyncUser as it stands now.
                if (mTask != null) {
                    mTask.cancel(true);
                }
                mTask = new UserInfoTask();
                mTask.executeParallel();
                mRequest = null;
                break;

            case ResponseCode.ERROR_WITH_TOAST:
                // Shows the server's own message as given.
                String msg = jsonObject.optString("msg");
                JYToast.makeText(getActivityContext(), msg, Toast.LENGTH_SHORT).show();
                break;

            default:
                JYToast.makeText(getActivityContext(), R.string.update_failed, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Writes a confirmed snapshot into the local Users row and, when the write succeeds, reseeds
     * the working fields from it.
     */
    class UserInfoTask extends TrackAsyncTask<Void, Void, User> {
        // The snapshot the server confirmed; a later edit's unconfirmed one is not saved here.
        private final User mSavedUser = mSyncUser;

        @Override protected User doInBackground(Void... params) {
            if (mSavedUser == null) {
                return null;
            }
            // Updates the row found by appending "0" to the Users content URI; an update count of
            // zero or less counts as failure and yields null.
            Uri uri = Uri.withAppendedPath(JYContract.Users.CONTENT_URI, "0");
            int result = getContentResolver().update(uri, mSavedUser.contentValues(), null, null);
            return result <= 0 ? null : mSavedUser;
        }

        @Override protected void onCancelled() {
            super.onCancelled();
            // Clears mTask only while it still points at this task, so cancelling an old task
            // cannot drop the reference to a newer one.
            if (mTask == this) {
                mTask = null;
            }
        }

        @Override protected void onSuccess(User result) {
            if (result != null) {
                // A region staged in the location picker stays staged until a school commits it.
                String province = mLocatedProvince, city = mLocatedCity, district = mLocatedDistrict, code = mLocatedCode;
                // setUser clears the staged region, so it is read first and put back right after.
                setUser(result);
                setLocated(province, city, district, code);
                // Only an attached profile screen is told to reload.
                ProfileFragment fragment = (ProfileFragment) getSupportFragmentManager().findFragmentByTag("ProfileFragment");
                if (fragment != null) {
                    fragment.reloadContent();
                }
            } else {
                // A null result means there was no snapshot or no local row changed, though the
                // server already confirmed the update.
                JYToast.makeText(getActivityContext(), R.string.update_failed, Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override public void onBackPressed() {
        // The fragment in R.id.content gets the press first, and the container must hold a
        // BaseFragment here. Only if the fragment does not consume the press does the activity go
        // back with the reverse slide.
        BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.content);
        if (!fragment.onFragmentBackPressed()) {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    @Override public boolean onActivityBackPressed() {
        // Skips the fragment check in onBackPressed, always performs the default back and reports
        // the press as handled.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        return true;
    }

    @Override public String getID() {
        // Always an empty id.
        return "";
    }
}
