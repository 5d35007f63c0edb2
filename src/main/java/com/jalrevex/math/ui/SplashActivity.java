package com.jalrevex.math.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrevex.math.R;
import com.jalrevex.math.request.JYVolley;
import com.jalrevex.math.request.ResponseCode;
import com.jalrevex.math.util.FileUtils;
import com.zyt.common.BaseActivity;

import java.io.File;

import org.json.JSONObject;

/**
 * The splash screen: shows the splash image LoadImageTask stored last time (else the plain one),
 * asks the server for the current splash version and downloads its image for next time when the
 * version changed, then opens the main screen.
 */
public class SplashActivity extends BaseActivity {

    /**
     * The splash ends after this many milliseconds, whether or not the version check has answered.
     */
    public static final int SPLASH_TIME_MS = 1500;

    private final Runnable mOpenMain = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File file = FileUtils.getSplashImageFile();
        // A missing file, or one that does not decode, falls back to the plain layout.
        Bitmap image = file != null && file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (image != null) {
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageBitmap(image);
            setContentView(imageView);
        } else {
            setContentView(R.layout.activity_splash);
        }

        // "" when no image was stored yet, so any version the server names counts as new.
        final String version = getPreferences().getString("splash_version", "");
        JYVolley.getInstance().getRequestQueue().add(JYVolley.getInstance().checkNewSplashRequest(version,
                new Response.ResponseListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        String newVersion = json.optString("imageVersion");
                        // Downloads only on success with a non-empty version that differs from the
                        // stored one. The image is shown on the next start, not this one.
                        if (json.optInt("code") == ResponseCode.SUCCESS && newVersion.length() > 0 && !newVersion.equals(version)) {
                            new LoadImageTask().executeParallel(json.optString("imageUrl"), newVersion);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }));

        // The main screen opens after the fixed delay, independent of the request.
        mUiHandler.postDelayed(mOpenMain, SPLASH_TIME_MS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the splash with back does not open the main screen later.
        mUiHandler.removeCallbacks(mOpenMain);
    }
}
