package com.jalrevex.math.ui.listeners;

import android.view.MotionEvent;
import android.view.View;

/**
 * Turns touches into a drag with one finger and a pinch with two. onSetStart gets the first
 * finger down, onDrag the movement since the last event, onZoom the finger distance relative to
 * the distance when the second finger came down, with the direction the two fingers lie in, and
 * onEndMove the point where the last finger left.
 */
public abstract class MultiTouchListener implements View.OnTouchListener {

    public enum MultiPointDirection {
        VERTICAL, HORIZONTAL, DIAGONAL
    }

    private float mLastX;
    private float mLastY;
    private float mStartDistance;
    private MultiPointDirection mDirection;
    private boolean mZooming;

    public abstract boolean onZoom(float scale, MultiPointDirection direction);

    public abstract void onSetStart(float x, float y);

    public abstract boolean onDrag(float dx, float dy);

    public abstract void onEndMove(float x, float y);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each new gesture starts as a drag.
                mZooming = false;
                mLastX = event.getX();
                mLastY = event.getY();
                onSetStart(mLastX, mLastY);
                // Returning true on the down event keeps the rest of the gesture coming to this
                // listener.
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a pinch; a third changes nothing.
                if (event.getPointerCount() == 2) {
                    mStartDistance = distance(event);
                    mDirection = direction(event);
                    // Two fingers at one point would make the scale divide by zero, so the gesture
                    // stays a drag.
                    mZooming = mStartDistance > 0;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mZooming) {
                    // Example: start distance 200 px and current 300 px give scale 1.5. With fewer
                    // than two pointers the move is consumed without a zoom.
                    return event.getPointerCount() < 2 || onZoom(distance(event) / mStartDistance, mDirection);
                }
                // Drag deltas follow the pointer at index 0.
                float dx = event.getX() - mLastX;
                float dy = event.getY() - mLastY;
                mLastX = event.getX();
                mLastY = event.getY();
                return onDrag(dx, dy);
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerCount() == 2) {
                    // The drag goes on from the finger that stays, without a jump.
                    mZooming = false;
                    // The pointer lifting is at getActionIndex(), so with two down the one that
                    // stays is the other index.
                    int index = event.getActionIndex() == 0 ? 1 : 0;
                    mLastX = event.getX(index);
                    mLastY = event.getY(index);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Called only when the last finger leaves or the gesture is cancelled, not when a
                // second finger lifts.
                onEndMove(event.getX(), event.getY());
                return true;
        }
        return false;
    }

    private static float distance(MotionEvent event) {
        float dx = event.getX(1) - event.getX(0);
        float dy = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Fingers within 30 degrees of the horizontal zoom horizontally, within 30 degrees of the
     * vertical vertically, and otherwise in both directions.
     */
    private static MultiPointDirection direction(MotionEvent event) {
        // Absolute values keep the angle within 0 to 90 degrees. Example: dx 100 and dy 100 give
        // 45, so DIAGONAL.
        double angle = Math.toDegrees(Math.atan2(Math.abs(event.getY(1) - event.getY(0)),
                Math.abs(event.getX(1) - event.getX(0))));
        if (angle < 30) {
            return MultiPointDirection.HORIZONTAL;
        }
        if (angle > 60) {
            return MultiPointDirection.VERTICAL;
        }
        return MultiPointDirection.DIAGONAL;
    }
}
