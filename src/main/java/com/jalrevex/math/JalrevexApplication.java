/*
 * Holds the process-wide application instance and answers device and package questions for the
 * rest of the app: device id, version, publishing channel, connectivity, screen size and a native
 * library path. The device id is computed once per process and, when it is random, is kept in the
 * preferences across runs.
 */
package com.jalrevex.math;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.UUID;

/**
 * The application. The instance is kept from {@link #attachBaseContext}, because the content
 * provider (and DBHelper through it) is created before {@link #onCreate}.
 */
public class JalrevexApplication extends Application {
    private static JalrevexApplication sInstance;

    private String mDeviceId;

    public static JalrevexApplication getInstance() {
        return sInstance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Setting the instance here lets getInstance work inside content provider creation, which
        // runs before onCreate.
        sInstance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    /** A stable id of this device: ANDROID_ID, else a random id kept in the preferences. */
    public String getDeviceId_2() {
        // The id is computed once and then served from the field.
        if (mDeviceId == null) {
            String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(id)) {
                SharedPreferences prefs = getSharedPreferences("com.jalrevex.math", MODE_PRIVATE);
                id = prefs.getString("device_id", null);
                if (id == null) {
                    // The random id is 32 hex characters without dashes. commit writes it
                    // synchronously, so the same id is read back on the next start.
                    id = UUID.randomUUID().toString().replace("-", "");
                    prefs.edit().putString("device_id", id).commit();
                }
            }
            mDeviceId = id;
        }
        return mDeviceId;
    }

    /** The device part of a query string: id, model and system version. */
    public String getDeviceInfo() {
        // Each value is URL-encoded, so a model such as "Nexus 5" is sent as Nexus%205.
        return "did=" + Uri.encode(getDeviceId_2())
                + "&model=" + Uri.encode(Build.MODEL)
                + "&os=" + Build.VERSION.SDK_INT;
    }

    private PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null ? "" : info.versionName;
    }

    public int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0 : info.versionCode;
    }

    /** The channel the app was published on, from the UMENG_CHANNEL meta-data. */
    public String getChannelName() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle data = info.metaData;
            // When the meta-data bundle exists but lacks the key, String.valueOf yields the text
            // "null" rather than an empty string.
            return data == null ? "" : String.valueOf(data.get("UMENG_CHANNEL"));
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public boolean hasNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isTablet() {
        // Compares only the screen-size bits, so both large and xlarge layouts count as tablets.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The path of the native library that jni/BP loads. */
    public String getc345242ae88() {
        // The path is built without checking that the file exists.
        return new File(getApplicationInfo().nativeLibraryDir, "libc345242ae88.so").getAbsolutePath();
    }
}
