package com.jalrevex.math.ui;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.jalrevex.math.R;
import com.jalrevex.math.content.JYContract;
import com.jalrevex.math.module.User;
import com.jalrevex.math.push.MessageReceiver;
import com.jalrevex.math.push.XGNotification;
import com.jalrevex.math.ui.listeners.MessageReceiverListener;
import com.tencent.android.tpush.XGPushManager;
import com.zyt.common.BaseActivity;

/**
 * The main screen: the home page with the drawer menu over it (layout activity_main holds both
 * fragments). The title of the home page opens and closes the drawer. It registers push when the
 * settings' push switch is on, and marks the drawer's messages item when a message is stored.
 */
public class MainActivity extends BaseActivity implements HomeFragment.Callback, DrawerFragment.Callback {

    public static final String TAG = "MainActivity";

    private DrawerFragment mDrawerFragment;

    private boolean mHasNewTips;

    private final MessageReceiverListener mMessageListener = new MessageReceiverListener() {
        @Override
        public void onMessageReceiver(XGNotification notification) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The drawer's views are only touched on the UI thread, so the update is
                    // posted there.
                    mDrawerFragment.setHasNotification(true);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The drawer fragment is looked up by its tag in activity_main. If it is absent, setUp
        // throws a NullPointerException.
        mDrawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentByTag(DrawerFragment.TAG);
        mDrawerFragment.setUp(R.id.navigation_drawer, findViewById(R.id.drawer_layout));
        // Removed again in onDestroy, so the receiver does not call into a destroyed activity.
        MessageReceiver.addMessageListener(mMessageListener);
        // Push is on by default: registration happens unless the setting was switched off.
        if (getPreferences().getBoolean("xg_push_switch", true)) {
            XGPushManager.registerPush(this);
        }
    }

    @Override
    protected void onDestroy() {
        MessageReceiver.removeMessageListener(mMessageListener);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first; otherwise back leaves the app.
        if (!mDrawerFragment.onFragmentBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean hasNewTips() {
        return mHasNewTips;
    }

    @Override
    public void setHasNewTips(boolean set) {
        mHasNewTips = set;
    }

    @Override
    public void onTitleViewClick() {
        mDrawerFragment.onTitleViewClick();
    }

    /**
     * The logged-in user: the stored user row, or null when nobody is logged in.
     */
    @Override
    public User getCurrentUser() {
        User user = null;
        // Only the first row of path "0" counts. A null cursor or no row means nobody is logged
        // in.
        Cursor cursor = getContentResolver().query(Uri.withAppendedPath(JYContract.Users.CONTENT_URI, "0"),
                User.queryProjections(), null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                user = new User(cursor);
            }
            cursor.close();
        }
        return user;
    }

    @Override
    public boolean isLogin() {
        // Each call runs the content provider query again.
        return getCurrentUser() != null;
    }
}
