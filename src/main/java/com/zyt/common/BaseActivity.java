package com.zyt.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the app's activities: the shared preferences file, a main-thread handler and a default
 * back action that fragments can ask for.
 */
public class BaseActivity extends FragmentActivity {

    /** The app-wide preferences file, also opened by name elsewhere in the app. */
    static final String PREFERENCES_NAME = "com.jalrevex.math";

    protected final Handler mUiHandler = new Handler(Looper.getMainLooper());

    public Context getActivityContext() {
        return this;
    }

    protected <T extends View> T findView(int id) {
        return findViewById(id);
    }

    /**
     * The app-wide preferences, the same file as {@link BaseFragment#getPreferences()}.
     */
    public SharedPreferences getPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    }

    /**
     * The default back action, whatever onBackPressed has been made to do. Always handled.
     */
    public boolean onActivityBackPressed() {
        super.onBackPressed();
        return true;
    }

    /**
     * Newer platforms hand a layout's fragment tag to this four-argument form, which the support
     * library's FragmentActivity does not override; it goes to the support version instead.
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if ("fragment".equals(name)) {
            return onCreateView(name, context, attrs);
        }
        return super.onCreateView(parent, name, context, attrs);
    }
}
