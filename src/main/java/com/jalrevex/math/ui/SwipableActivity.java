package com.jalrevex.math.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.jalrevex.math.R;
import com.zyt.common.BaseActivity;

/**
 * Base of the secondary screens: a horizontal swipe (after initGestures) and the common header's
 * back text R.id.header_text (after initHeader) both lead back.
 */
public class SwipableActivity extends BaseActivity {

    /** Shortest horizontal travel of a swipe, in dp. */
    private static final int SWIPE_MIN_DISTANCE_DP = 80;

    private GestureDetector mGestureDetector;

    /**
     * Watches every touch of the screen for a horizontal fling: to the right calls onSwipeRight,
     * to the left onSwipeLeft. It needs no content view, so it may run before setContentView.
     */
    protected void initGestures() {
        // Converted to pixels once: 80 dp at density 2.0 is 160 px.
        final float minDistance = SWIPE_MIN_DISTANCE_DP * getResources().getDisplayMetrics().density;
        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null) {
                    // e1 can be null; such a fling is ignored.
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // Mostly sideways and long enough; anything else is left to the views.
                if (Math.abs(dx) < minDistance || Math.abs(dx) < Math.abs(dy) * 2) {
                    // Example: dx 200 px with dy 120 px is rejected, since 200 < 2 × 120.
                    return false;
                }
                if (dx > 0) {
                    onSwipeRight();
                } else {
                    onSwipeLeft();
                }
                return true;
            }
        });
    }

    /**
     * Wires the header's back text (R.id.header_text in the screen's layout) to onHeaderClick.
     */
    protected void initHeader() {
        findViewById(R.id.header_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHeaderClick();
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mGestureDetector != null) {
            // The detector sees every touch first, and the event is always passed on, so the views
            // still receive it.
            mGestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    protected void onHeaderClick() {
        goBack();
    }

    protected void onSwipeRight() {
        goBack();
    }

    /**
     * A left swipe does nothing unless a subclass overrides this.
     */
    protected void onSwipeLeft() {
    }

    /**
     * Leaves the screen, sliding back to the one below.
     */
    protected void goBack() {
        finish();
        // Must follow finish() to replace the closing animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
