/*
 * Decides on ACTION_DOWN which compound drawable, if any, was hit, and holds that choice in
 * mTouched for the rest of the gesture. Each event goes to the matching abstract handler, whose
 * return value becomes the touch result. Measuring uses the TextView given to the constructor, not
 * the view passed to onTouch.
 */
package com.jalrevex.math.ui.listeners;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Reports touches on the compound drawables of a TextView (an EditText's search or clear icon).
 * The drawable under the finger at ACTION_DOWN receives the whole gesture, so a release outside
 * it still reaches the same method. Touches elsewhere return false and stay with the view.
 */
public abstract class DrawableOnTouchListener implements View.OnTouchListener {

    /**
     * These indices follow the order of getCompoundDrawables: left, top, right, bottom.
     */
    private static final int LEFT = 0;
    private static final int TOP = 1;
    private static final int RIGHT = 2;
    private static final int BOTTOM = 3;

    private final TextView mView;
    private int mTouched = -1;

    public DrawableOnTouchListener(TextView view) {
        mView = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mTouched = findDrawable(event.getX(), event.getY());
        }
        int touched = mTouched;
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Reset only after the target has been copied, so the UP or CANCEL itself still
            // reaches the handler.
            mTouched = -1;
        }
        switch (touched) {
            case LEFT:
                return onDrawableLeftTouch(event);
            case TOP:
                return onDrawableTopTouch(event);
            case RIGHT:
                return onDrawableRightTouch(event);
            case BOTTOM:
                return onDrawableBottomTouch(event);
            default:
                return false;
        }
    }

    /**
     * Tests left, top, right, bottom in that order, and the first match wins, so a corner touch
     * inside both the left and top zones counts as left. Each zone is the padding plus the
     * drawable's bounds; for example, on a 300-wide view with right padding 10 and a 40-wide right
     * drawable, any x ≥ 250 hits the right drawable.
     */
    private int findDrawable(float x, float y) {
        Drawable[] drawables = mView.getCompoundDrawables();
        if (drawables[LEFT] != null && x <= mView.getPaddingLeft() + drawables[LEFT].getBounds().width()) {
            return LEFT;
        }
        if (drawables[TOP] != null && y <= mView.getPaddingTop() + drawables[TOP].getBounds().height()) {
            return TOP;
        }
        if (drawables[RIGHT] != null
                && x >= mView.getWidth() - mView.getPaddingRight() - drawables[RIGHT].getBounds().width()) {
            return RIGHT;
        }
        if (drawables[BOTTOM] != null
                && y >= mView.getHeight() - mView.getPaddingBottom() - drawables[BOTTOM].getBounds().height()) {
            return BOTTOM;
        }
        return -1;
    }

    public abstract boolean onDrawableLeftTouch(MotionEvent event);

    public abstract boolean onDrawableTopTouch(MotionEvent event);

    public abstract boolean onDrawableRightTouch(MotionEvent event);

    public abstract boolean onDrawableBottomTouch(MotionEvent event);
}
