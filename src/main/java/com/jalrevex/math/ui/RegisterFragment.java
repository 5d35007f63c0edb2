/*
 * Runs a phone-number sign-up screen that turns into a password change when the change flag
 * argument is set. The user first asks for an SMS code, which starts a 60-second countdown on the
 * code button. The user then submits the phone number, the code and the MD5-hashed password. Both
 * requests share one request slot and come back through onResponse, which tells them apart by
 * mRequestType. A successful check writes the returned user to the local Users content provider on
 * a background task and then passes the user to the host activity, which must implement Callback.
 */
package com.jalrevex.math.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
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
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.zyt.common.BaseFragment;
import com.zyt.common.content.TrackAsyncTask;

import org.json.JSONObject;

/**
 * Acts as its own click, key and Volley response listener, so one onResponse method serves both
 * the SMS request and the check request.
 */
public class RegisterFragment extends BaseFragment
        implements View.OnClickListener, View.OnKeyListener,Response.ResponseListener<JSONObject> {

    public static final String TAG = "RegisterFragment";
    /**
     * Argument key read by changeFlag(); when true it changes the header, hint, label and button
     * text, the SMS type and the check request that is sent.
     */
    public static final String ARGS_CHANGE_FLAG = "args-change-flag";

    public static final int REQUEST_SEND_SMS = 1;
    public static final int REQUEST_CHECK_VER = 2;

    /**
     * Set just before each request is queued; onResponse reads it to decide whether a success
     * reply is for an SMS send or a check.
     */
    private int mRequestType;

    /**
     * Timer tick in milliseconds; COUNT_DOWN_TIME below is the number of ticks, so the code button
     * stays locked for about 60 seconds.
     */
    public static final int COUNT_DOWN_STEP = 1000;
    public static final int COUNT_DOWN_TIME = 60;


    private HeaderSearchView mHeaderView;
    private EditText mEtTelView;
    private EditText mEtVCodeView;
    private EditText mEtPassword;
    private CheckedTextView mVTimerView;
    private Button mBtnRegister;
    private TextView mTvPwdLabel;

    private Callback mCallback;
    private SaveUserInfoTask mSaveTask;

    /**
     * The single outstanding request; each new request cancels the previous one first, and
     * onDestroy cancels whatever is left.
     */
    private Request mRequest;

    /**
     * Equals COUNT_DOWN_TIME only when the timer is idle, which is how mVTimerRunnable recognizes
     * its first tick.
     */
    private int mCountDowns = COUNT_DOWN_TIME ;

    public static RegisterFragment newInstance(boolean changeFlag){
        RegisterFragment fragment = new RegisterFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARGS_CHANGE_FLAG,changeFlag);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the flag from the arguments, which are set only by newInstance; a fragment built
     * another way has no arguments bundle here.
     */
    public boolean changeFlag(){
        Bundle args = getArguments();
        return args.getBoolean(ARGS_CHANGE_FLAG);
    }

    public interface Callback {
        String getID();
        String getMobile();
        void setUser(User user);
        void showMainActivity();
        void showProfileFragment(boolean fromLogin);
        void showSchoolFragment(boolean fromLogin, boolean fromRegister);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Checked at attach time, so later calls through mCallback (mobile prefill, setUser,
        // showMainActivity) always reach a Callback.
        if (activity instanceof Callback) {
            mCallback = (Callback) activity;
        } else {
            throw new IllegalArgumentException("The activity that contains RegisterFragment should implements RegisterFragment#Callback.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mHeaderView = findView(R.id.header);
        mHeaderView.setListener(new HeaderSearchView.SimpleHeadViewListener() {
            @Override
            public void onLeftViewClick(TextView textView, boolean draw) {
                onFragmentBackPressed();
            }
        });
        AnalyticsConfig.getLocation();
        mEtTelView = findView(R.id.tel_view);
        mEtVCodeView = findView(R.id.vcode_view);
        mEtPassword = findView(R.id.password_view);
        mEtTelView.setOnKeyListener(this);
        mEtVCodeView.setOnKeyListener(this);
        mEtPassword.setOnKeyListener(this);
        mTvPwdLabel = findView(R.id.tv_password_label);


        mVTimerView = findView(R.id.btn_getvcode);
        mBtnRegister = findView(R.id.register);

        mVTimerView.setOnClickListener(this);
        mBtnRegister.setOnClickListener(this);

        // Registration mode pre-fills the host's mobile number; change mode clears it just below,
        // so the user must type a number.
        mEtTelView.setText(mCallback.getMobile());
        if (changeFlag()){
            mHeaderView.setLeftText(getResources().getString(R.string.retrieval_password ));
            mEtTelView.setText("");
            mEtPassword.setHint(getResources().getString(R.string.login_new_password_hint ));
            mTvPwdLabel.setText(getResources().getString(R.string.register_new_pwassword ));
            mBtnRegister.setText(getResources().getString(R.string.sure_change));
        }

    }

    @Override
    public void onClick(View v) {
        if (v == mVTimerView) {
            if (ClickTimeSpanUtil.isFastDoubleClick(1500L)) {
                return;
            }
            DailyReporter.getInstance().getUserReport().onVerifyCodeGetClick();
            MobclickAgent.onEvent(getActivityContext(), "account_captcha");
            String phone = mEtTelView.getText().toString();
            if (!validatedPhone(phone)) {
                JYToast.makeText(getActivityContext(), R.string.mobile_check_tips, Toast.LENGTH_SHORT).show();
            } else {
                // 消息验证码
                if (changeFlag()){
                    // In change mode the entered number must differ from the host's getMobile();
                    // if it is equal, a tip is shown and this return happens before the timer
                    // starts or any request is sent.
                    if (phone.equals( mCallback.getMobile())){
                        JYToast.makeText(getActivityContext(), R.string.mobile_change_check_tips, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // Removing pending ticks and resetting the count makes run() take its first-tick
                // branch; without removeCallbacks, two tick chains could run at the same time.
                mVTimerView.removeCallbacks(mVTimerRunnable);
                mCountDowns = COUNT_DOWN_TIME;
                mVTimerRunnable.run();
                if (mRequest != null){
                    mRequest.cancel();
                }
                mRequestType = REQUEST_SEND_SMS;
                // Type sent with the SMS request: "regist" for sign-up, "pas" in change mode.
                String type = "regist";
                if (changeFlag()){
                    type = "pas";
                }
                mRequest = JYVolley.getInstance().sendVerificationCode(phone,type,this);
                JYVolley.getInstance().getRequestQueue().add(mRequest);
            }
        } else if (v == mBtnRegister) {
            if (ClickTimeSpanUtil.isFastDoubleClick(1500L)) {
                return;
            }
            DailyReporter.getInstance().getUserReport().onVerifyCodeCheckClick();
            MobclickAgent.onEvent(getActivityContext(), "account_login");
            // All three inputs are trimmed before validation, so input made only of spaces counts
            // as empty.
            String phone = mEtTelView.getText().toString().trim();
            String vcode = mEtVCodeView.getText().toString().trim();
            String pwd = mEtPassword.getText().toString().trim();
            if (!validatedPhone(phone)) {
                JYToast.makeText(getActivityContext(), R.string.mobile_check_tips, Toast.LENGTH_SHORT).show();
            } else if(!validatedCode(vcode)) {
                JYToast.makeText(getActivityContext(), R.string.please_input_auth_code, Toast.LENGTH_SHORT).show();
            }else if(!validatedCode(pwd)) {
                JYToast.makeText(getActivityContext(), R.string.please_input_password, Toast.LENGTH_SHORT).show();
            } else {
                if (mRequest != null){
                    mRequest.cancel();
                }
                // Both branches set REQUEST_CHECK_VER, so onResponse handles registration and
                // password change the same way and expects a "user" object in either case.
                if (!changeFlag()){    
                    mRequestType = REQUEST_CHECK_VER;
                    mRequest = JYVolley.getInstance().checkAndRegistAction(phone, vcode,MD5 .compile(pwd), this);
                    JYVolley.getInstance().getRequestQueue().add(mRequest);
                }else {//更新密码

                    mRequestType = REQUEST_CHECK_VER;
                    mRequest = JYVolley.getInstance().checkMiguModifyPasAction(phone, vcode,MD5 .compile(pwd), this);
                    JYVolley.getInstance().getRequestQueue().add(mRequest);
                }

            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter in any of the three fields submits the form through performClick, which returns
        // true while a click listener is set and so consumes the key; onKey receives both the down
        // and the up event.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            return mBtnRegister.performClick();
        }

        return false;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Any network failure shows the same send-code error toast, whichever request type failed.
        JYToast.makeText(getActivityContext(), R.string.send_auth_code_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResponse(JSONObject object) {
        // optInt returns 0 when "code" is missing or not numeric, instead of throwing.
        int code = object.optInt("code");
        if (code == ResponseCode.SUCCESS || code == ResponseCode.SUCCESS_WITH_TOAST) {

            // SUCCESS_WITH_TOAST first shows the server's msg and then continues exactly like
            // SUCCESS, so the user can see two toasts in a row.
            if (code == ResponseCode.SUCCESS_WITH_TOAST){
                String msg = object.optString("msg");
                JYToast.makeText(getActivityContext(), msg, Toast.LENGTH_SHORT).show();
            }
            if (mRequestType == REQUEST_SEND_SMS) {
                JYToast.makeText(getActivityContext(), R.string.codev_send_pls_check, Toast.LENGTH_SHORT).show();
            } else if (mRequestType == REQUEST_CHECK_VER) {
                JSONObject jo = object.optJSONObject("user");
                if (jo == null) {
                    JYToast.makeText(getActivityContext(), R.string.login_error, Toast.LENGTH_SHORT).show();
                } else {
                    User user = new User(jo);

                    // Cancels an earlier save so that only the newest user is written and passed
                    // to the host.
                    if (mSaveTask != null) {
                        mSaveTask.cancel(true);
                    }
                    mSaveTask = new SaveUserInfoTask();
                    mSaveTask.executeParallel(user);
                    // The sid is stored on the main thread right after the save task starts, so it
                    // does not wait for the database write to finish.
                    if (object.has("sid")) {
                        String sid = object.optString("sid");
                        getPreferences().edit().putString("sid", sid).apply();
                    }

                }
            }
        } else if (code == ResponseCode.ERROR_WITH_TOAST) {
            String msg = object.optString("msg");
            JYToast.makeText(getActivityContext(), msg, Toast.LENGTH_SHORT).show();
        } else {
            JYToast.makeText(getActivityContext(), R.string.send_auth_code_error, Toast.LENGTH_SHORT).show();
        }
    }

    /** 判断给定的字符串是否为手机 */
    private boolean validatedPhone(String phone) {
        // The pattern comes from a string resource; String.matches needs the whole input to match,
        // not just a part of it.
        final String pattern = getString(R.string.phone_number_pattern);
        return !TextUtils.isEmpty(phone) && phone.matches(pattern);
    }

    /** 判断给定的字符串是否为验证码 */
    private boolean validatedCode(String code) {
        return !TextUtils.isEmpty(code);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling here keeps a late reply or save result from touching the fragment after it is
        // destroyed.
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
    public void onDetach() {
        super.onDetach();
        // Stops pending ticks; run() also returns early when there is no activity context, for a
        // tick that was already dispatched.
        mVTimerView.removeCallbacks(mVTimerRunnable);
    }

    private final Runnable mVTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivityContext() == null) {
                return;
            }
            // First tick: checks and disables the button, shows the label with "(60\")",
            // decrements to 59 and schedules the next tick in 1000 ms.
            if (mCountDowns == COUNT_DOWN_TIME) {
                mVTimerView.setChecked(true);
                mVTimerView.setEnabled(false);
                mVTimerView.setText(getActivityContext().getResources().getString(R.string.get_auth_code)
                    + "(" + mCountDowns +"\")");
                mCountDowns --;

                mVTimerView.postDelayed(this, COUNT_DOWN_STEP);

            }else if (mCountDowns == 0) {
                mVTimerView.setChecked(false);
                mVTimerView.setEnabled(true);
                mVTimerView.setText(getActivityContext().getResources().getString(R.string.reget_auth_code));
                mCountDowns = COUNT_DOWN_TIME;
            } else {
                // Middle ticks show the current count, from 59 down to 1, and reschedule
                // themselves.
                mVTimerView.setText(getActivityContext().getResources().getString(R.string.get_auth_code)
                        + "(" + mCountDowns +"\")");
                mCountDowns --;

                mVTimerView.postDelayed(this, COUNT_DOWN_STEP);

            }
        }
    };

    @Override
    public boolean onFragmentBackPressed() {

        // Hides the keyboard before handing back navigation to the activity; returning true marks
        // the back press as handled.
        hideKeypad();
        onActivityBackPressed();

        return true;
    }

    /**
     * Stores the user as the single local row at path segment "0": it updates that row when it
     * exists and inserts it otherwise. A failed write returns null.
     */
    class SaveUserInfoTask extends TrackAsyncTask<User, Void, User> {
        // Taken while attached: the background write may outlive the screen.
        private final ContentResolver mResolver = getActivity().getContentResolver();

        @Override
        protected User doInBackground(User... params) {
            User user = params[0];

            // Any row count above zero means a local user already exists; the cursor is closed in
            // both branches before writing.
            Cursor c = mResolver.query(
                    Uri.withAppendedPath(JYContract.Users.CONTENT_URI, "0"),
                    null, null, null, null);
            if (c != null && c.getCount() > 0) {
                c.close();

                //Update local user.
                int update = mResolver.update(
                        Uri.withAppendedPath(JYContract.Users.CONTENT_URI, "0"),
                        user.contentValues(), null, null);
                // Counts as success only when exactly one row changed; zero changed rows gives
                // null.
                return (update == 1) ? user : null;
            } else {
                if (c != null) {
                    c.close();
                }

                // Insert local user.
                Uri insert = mResolver.insert(JYContract.Users.CONTENT_URI, user.contentValues());
                return (insert != null) ? user : null;
            }
        }

        @Override
        protected void onSuccess(User user) {
            // A null result means the write failed, so the screen stays as it is and shows no
            // message.
            if (user == null) {
                return;
            }

            hideKeypad();
            // setUser runs before showMainActivity, so the host already holds the user when the
            // main screen opens.
            mCallback.setUser(user);
            mCallback.showMainActivity();
        }
    }
}
