/*
 * Builds each screen's view and runs its setup in a fixed order. onCreate inflates a base layout,
 * with or without a title bar depending on hasTitle, and puts the subclass's getContentView layout
 * into the R.id.content container. It then injects views and calls onInitData followed by
 * onInitView. While the activity is resumed, it is recorded as the static foreground activity and
 * a system-dialog receiver is registered. EventBus registration is added in onResume and removed
 * in onDestroy when hasEventBus returns true. A permission result either reruns onInitView or
 * sends the user to the app's settings and finishes.
 */
package com.jalrevex.math.webjs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.jalrevex.math.R;
import com.lidroid.xutils.ViewUtils;

import de.greenrobot.event.EventBus;

public abstract class BaseActivity extends FragmentActivity {
    /**
     * Set to true by the receiver when the close-system-dialogs broadcast gives the home key as
     * its reason, and cleared again on the next onResume.
     */
    private boolean isHomeClick = false;
    public abstract int getContentView();
    private static final String TAG = "BaseActivity";
    private View mRootView;
    /**
     * Static, so it is shared by every subclass: onResume sets it and onPause sets it back to
     * null, so it is null while no subclass is resumed.
     */
    private static BaseActivity sForegroundActivity = null;

    public static BaseActivity getForegroundActivity() {
        return sForegroundActivity;
    }

    public View getRootView() {
        return mRootView;
    }

    /**
     * Only receives broadcasts between onResume and onPause, because it is registered and
     * unregistered there.
     */
    private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey";

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                // TextUtils.equals returns false when the reason extra is missing, so a null
                // reason never counts as a home press.
                if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
                    if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
                    } else {
                    }
                    isHomeClick = true;
                }
            }
        }
    };

    /**
     * 是否用EventBus
     */
    public boolean hasEventBus() {
        // Subclasses that override this to return true are registered in onResume and unregistered
        // in onDestroy.
        return false;
    }
    //check权限
    private static final int REQUEST_PERMISSION = 1;
    private static final String PACKAGE_URL_SCHEME = "package:"; // 方案

    /**
     * An empty array returns true, so a request that comes back with zero results counts as fully
     * granted.
     */
    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull
            int[] grantResults) {
        // A different request code or any single denial leads to the settings screen, and this
        // activity finishes.
        if (requestCode == REQUEST_PERMISSION && hasAllPermissionsGranted(grantResults)) {
            permissionMissing = false;
            onInitView();
        } else {
            startAppSettings();
            finish();
        }

    }
    private void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The URI has the form "package:" plus this application's package name, which tells the
        // details screen which app to open.
        intent.setData(Uri.parse(PACKAGE_URL_SCHEME + getPackageName()));
        startActivity(intent);
    }
    private boolean permissionMissing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(hasTitle()){
            mRootView = getLayoutInflater().inflate(
                    R.layout.activity_base_title, null);
        }else{
            mRootView = getLayoutInflater().inflate(
                    R.layout.activity_base_notitle, null);
        }
        // If the chosen base layout has no R.id.content container, the subclass layout is never
        // inflated.
        FrameLayout fl = mRootView.findViewById(R.id.content);
        if(fl != null){
            // Passing fl as the root attaches the inflated subclass layout as a child of that
            // container.
            getLayoutInflater().inflate(getContentView(), fl);

        }

        setContentView(mRootView);
        // Injection runs after setContentView so the injected views can be found in the view tree
        // that was just set.
        ViewUtils.inject(this);
        onInitData(savedInstanceState);
        // onInitView runs here unless permissionMissing is set; after a full permission grant it runs
        // from onRequestPermissionsResult.
        if(!permissionMissing){
            onInitView();
        }

    }

    /**
     * 是否启用沉浸式状态栏支持。
     */
    public boolean isEnableBarTint() {
        return false;
    }



    @Override
    protected void onResume() {
        super.onResume();
        sForegroundActivity = this;
        // Registration happens on every resume and is paired with the unregister call in onPause.
        registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        if (isHomeClick) {
            isHomeClick = false;
        }
        if(hasEventBus()){
            // onResume runs many times, and EventBus throws if an object registers twice, so this
            // check is required.
            if (!EventBus.getDefault().isRegistered(this)){
                EventBus.getDefault().register(this);
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; that case is caught here.
            unregisterReceiver(mHomeKeyEventReceiver);
        } catch (IllegalArgumentException e) {

        }
        sForegroundActivity = null;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(hasEventBus()){
            // Unregistering in onDestroy rather than onPause keeps events arriving while the
            // activity is paused.
            if (EventBus.getDefault().isRegistered(this)){
                EventBus.getDefault().unregister(this);
            }
        }
    }

    /**
     * 是否带标题栏
     */
    public boolean hasTitle() {
        // TitleActivity overrides this to return true, which selects the layout that contains the
        // title-bar view ids.
        return false;
    }
    /**
     * 创建中调用
     */
    public abstract void onInitData(Bundle savedInstanceState);
    /**
     * 创建中调用.
     *
     */
    public abstract void onInitView();
    //配置完成后调用
    public void onConfigFinished(){

    }

}
