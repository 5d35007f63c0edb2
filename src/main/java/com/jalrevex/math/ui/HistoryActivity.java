package com.jalrevex.math.ui;

import android.os.Bundle;

import com.jalrevex.math.R;

/**
 * The search history screen: layout activity_history holds HistoryFragment, which loads the list
 * each time it resumes.
 */
public class HistoryActivity extends SwipableActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        super.initGestures();
    }

    @Override
    public void onBackPressed() {
        // Back uses the same sliding exit as the header and the swipe, not the default transition.
        goBack();
    }
}
