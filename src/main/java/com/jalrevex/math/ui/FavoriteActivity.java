/*
 * Shows the favorites layout in a swipable activity, setting up gestures after the content view is
 * in place.
 */
package com.jalrevex.math.ui;

import android.os.Bundle;

import com.jalrevex.math.R;

public class FavoriteActivity extends SwipableActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);
        super.initGestures();
    }
}
