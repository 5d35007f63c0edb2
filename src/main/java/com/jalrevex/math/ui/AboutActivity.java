/*
 * Shows the about layout with the swipe gesture and header from SwipableActivity, and fills the
 * version label from the installed version name.
 */
package com.jalrevex.math.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.jalrevex.math.R;
import com.jalrevex.math.util.Utils;

/**
 * Settings' "about" screen: the app's name and its version.
 */
public class AboutActivity extends SwipableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        super.initGestures();
        super.initHeader();

        TextView version = findViewById(R.id.version);
        // The version name is passed as the format argument of the about_version string.
        version.setText(getString(R.string.about_version, Utils.getVersionName(this)));
    }
}
