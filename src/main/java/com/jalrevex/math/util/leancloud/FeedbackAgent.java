package com.jalrevex.math.util.leancloud;

import android.content.Context;
import android.content.Intent;

import com.jalrevex.math.ui.FeedbackActivity;

/**
 * Entry point of the user feedback screen, used by the drawer menu.
 */
public class FeedbackAgent {

    private Context mContext;

    public FeedbackAgent(Context context) {
        mContext = context;
    }

    /**
     * Opens the feedback conversation screen.
     */
    public void startDefaultThreadActivity() {
        // Each call starts the feedback screen with no extras.
        mContext.startActivity(new Intent(mContext, FeedbackActivity.class));
    }
}
