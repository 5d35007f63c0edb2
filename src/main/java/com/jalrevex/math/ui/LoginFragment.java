/*
 * Signs a user in with a phone number and a password. The login button checks the phone against a
 * pattern resource and checks that the password is not empty, then sends one login request with
 * the MD5 of the password, cancelling any earlier one. On a successful reply, the "user" object is
 * written to row "0" of the users content on a background task, and the reply's sid is saved to
 * the preferences. Once the write succeeds, the host activity receives the user and opens the main
 * screen. Error replies show the server's message or a generic login error.
 */
package com.jalrevex.math.ui;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrevex.math.R;
import com.jalrevex.math.analysis.DailyReporter;
import com.jalrevex.math.content.JYContract;
import com.jalrevex.math.module.User;
import com.jalrevex.math.request.JYVolley;
import com.jalrevex.math.request.ResponseCode;
import com.jalrevex.math.util.ClickTimeSpanUtil;
import com.jalrevex.math.util.MD5;
import com.jalrevex.math.widget.HeaderSearchView;
import com.jalrevex.math.widget.JYToast;
import com.umeng.analytics.MobclickAgent;
import com.zyt.common.BaseFragment;
import com.zyt.common.content.TrackAsyncTask;

import org.json.JSONObject;

public class LoginFragment extends BaseFragment implements View.OnClickListener, View.OnKeyListener, Response.ResponseListener<JSONObject> {
    public static final String TAG = "LoginFragment";

    public static final String ARGS_CHANGE_FLAG = "args-change-flag";

    /**
     * The only request type; onResponse acts on the "user" object only when mRequestType holds it.
     */
    public static final int REQUEST_CHECK_VER = 2;

    private HeaderSearchView mHeaderView;
    private EditText mTelView;
    private EditText mPwdView;
    private Button mBtnLogin;
    private Button mBtnRegister;
    private TextView mTvForgetPwd;

    private Callback mCallback;

    private Request mRequest;
    private int mRequestType;
    /**
     * At most one save is kept: a new successful reply cancels the one before it.
     */
    private SaveUserInfoTask mSaveTask;

    public static LoginFragment newInstance(boolean change) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARGS_CHANGE_FLAG, change);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof Callback) {
            mCallback = (Callback) activity;
        } else {
            throw new IllegalArgumentException("The activity that contains LoginFragment should implements LoginFragment#Callback.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mHeaderView = findView(R.id.header);
        mHeaderView.setListener(new HeaderSearchView.SimpleHeadViewListener() {
            @Override
            public void onLeftViewClick(TextView view, boolean isSearch) {
                onFragmentBackPressed();
            }
        });

        mTelView = findView(R.id.tel_view);
        mPwdView = findView(R.id.password_view);
        mBtnLogin = findView(R.id.login);
        mBtnRegister = findView(R.id.register);
        mBtnLogin.setOnClickListener(this);
        mBtnRegister.setOnClickListener(this);
        mTelView.setOnKeyListener(this);
        mPwdView.setOnKeyListener(this);

        mTvForgetPwd = findView(R.id.tv_forget_pwd);
        mTvForgetPwd.setOnClickListener(this);

        // The phone field starts with the number the host supplies.
        mTelView.setText(mCallback.getMobile());
    }

    @Override
    public void onClick(View view) {
        // Every button goes through isFastDoubleClick(2000); when it returns true the click is
        // dropped.
        if (ClickTimeSpanUtil.isFastDoubleClick(2000)) {
            return;
        }

        switch (view.getId()) {
            case R.id.tv_forget_pwd:
                // Forgot password and register both open the registration screen; the second
                // argument tells them apart.
                mCallback.showRegisterFragment(true, true);
                break;
            case R.id.register:
                mCallback.showRegisterFragment(true, false);
                break;
            case R.id.login:
                DailyReporter.getInstance().getUserReport().onVerifyCodeCheckClick();
                MobclickAgent.onEvent(getActivityContext(), "account_login");
                // Both fields are trimmed, so spaces around the password are not part of the hash.
                String phone = mTelView.getText().toString().trim();
                String pwd = mPwdView.getText().toString().trim();


                if (!validatedPhone(phone)) {
                    JYToast.makeText(getActivityContext(), R.string.mobile_check_tips, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!validatedCode(pwd)) {
                    JYToast.makeText(getActivityContext(), R.string.please_input_password, Toast.LENGTH_SHORT).show();
                    return;
                }

                // A login that is still pending is cancelled so only the latest reply is handled.
                if (mRequest != null) {
                    mRequest.cancel();
                }
                mRequestType = REQUEST_CHECK_VER;
                mRequest = JYVolley.getInstance().miguLoginAction(phone, MD5.compile(pwd), this);
                JYVolley.getInstance().getRequestQueue().add(mRequest);

                break;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter in either field presses the login button, and performClick returns true because a
        // click listener ran, which consumes the key. Any other key returns false and reaches the
        // field.
        return keyCode == KeyEvent.KEYCODE_ENTER && mBtnLogin.performClick();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A failed request only shows a toast; the form stays open for another try.
        JYToast.makeText(getActivityContext(), R.string.login_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResponse(JSONObject response) {
        int code = response.optInt("code");
        if (code == ResponseCode.SUCCESS || code == ResponseCode.SUCCESS_WITH_TOAST) {

            if (code == ResponseCode.SUCCESS_WITH_TOAST) {
                String msg = response.optString("msg");
                JYToast.makeText(getActivityContext(), msg, Toast.LENGTH_SHORT).show();
            }

            // code=1/2表示可以登录
            if (mRequestType == REQUEST_CHECK_VER) {
                // 获取用户信息，登录成功，并跳转到首页
                JSONObject object = response.optJSONObject("user");
                // A success without a "user" object is reported as a login error, and nothing is
                // saved.
                if (object == null) {
                    JYToast.makeText(getActivityContext(), R.string.login_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                User user = new User(object);
                // A save started by an earlier reply is cancelled so that only this user is stored
                // and passed on.
                if (mSaveTask != null) {
                    mSaveTask.cancel(true);
                }
                mSaveTask = new SaveUserInfoTask();
                mSaveTask.executeParallel(user);

                // 保存sid
                if (response.has("sid")) {
                    // The sid is stored only when the reply carries one; otherwise the sid already
                    // in the preferences stays. It is written at once, before the user save
                    // finishes.
                    String sid = response.optString("sid");
                    getPreferences().edit().putString("sid", sid).apply();
                }
            }
        } else if (code == ResponseCode.ERROR_WITH_TOAST || code == ResponseCode.ERROR) {
            // 不能登录
            String msg = response.optString("msg");
            JYToast.makeText(getActivityContext(), msg, Toast.LENGTH_SHORT).show();
        } else {
            JYToast.makeText(getActivityContext(), R.string.login_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 电话号码校验
     */
    private boolean validatedPhone(String phoneNum) {
        String reg = getString(R.string.phone_number_pattern);
        // String.matches needs the whole number to fit the pattern; an empty number fails before
        // the pattern is tried.
        return !(TextUtils.isEmpty(phoneNum) || !phoneNum.matches(reg));
    }

    /**
     * 非空校验
     */
    private boolean validatedCode(String code) {
        return !TextUtils.isEmpty(code);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling both stops a late reply or a finished save from acting on a destroyed
        // fragment and its host.
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }
        if (mSaveTask != null) {
            mSaveTask.cancel(true);
            mSaveTask = null;
        }
    }

    @Override
    public boolean onFragmentBackPressed() {
        // The keypad is hidden before the activity handles back; returning true marks the event as
        // handled here.
        hideKeypad();
        onActivityBackPressed();
        return true;
    }

    class SaveUserInfoTask extends TrackAsyncTask<User, Void, User> {
        @Override
        protected User doInBackground(User... params) {
            User user = params[0];
            // Row "0" of the users content holds the single stored user: an existing row is
            // updated, and otherwise a new one is inserted.
            Cursor cursor = getActivity().getContentResolver().query(
                    Uri.withAppendedPath(JYContract.Users.CONTENT_URI, "0"), null, null, null, null);
            // The cursor only tests whether a row exists, so it is closed before either write.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.close();
                int update = getActivity().getContentResolver().update(
                        Uri.withAppendedPath(JYContract.Users.CONTENT_URI, "0"), user.contentValues(), null, null);
                // Any result other than exactly one updated row counts as failure and yields null.
                if (update == 1) {
                    return user;
                }
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                Uri insert = getActivity().getContentResolver().insert(JYContract.Users.CONTENT_URI, user.contentValues());
                // A null Uri from insert means the row was not written.
                if (insert != null) {
                    return user;
                }
            }
            return null;
        }

        @Override
        protected void onSuccess(User user) {
            // A null result, from a failed write, leaves the user on this screen with no message.
            if (user != null) {
                hideKeypad();
                mCallback.setUser(user);
                mCallback.showMainActivity();
            }
        }
    }


    /**
     * Implemented by the host activity and checked in onAttach.
     */
    public static interface Callback {
        void setUser(User user);

        void showProfileFragment(boolean animate);

        void showRegisterFragment(boolean animate, boolean isFind);

        void showSchoolFragment(boolean removeBack, boolean animate);

        void showMainActivity();

        String getMobile();
    }
}
