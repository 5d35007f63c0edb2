package com.jalrevex.math.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * Press animation for a button-like view: the target shrinks while pressed and springs back on
 * release. The listener hears the start of the press and the start and end of the release, so
 * its end means the press completed. A finger that moves beyond the touch slop, or a cancelled
 * touch, stops the animation and calls the cancel listener instead; the rest of that gesture is
 * ignored.
 */
public class ButtonTouchHelper {

    /**
     * Pressed size as a fraction of full size, around the centre: a 100 px button shrinks to 85
     * px.
     */
    private static final float PRESSED_SCALE = 0.85f;

    private final int mTouchSlop;
    private final Animation.AnimationListener mListener;
    private final AnimationCancelListener mCancelListener;
    private float mDownX;
    private float mDownY;
    private boolean mPressed;

    public ButtonTouchHelper(Context context, Animation.AnimationListener listener,
                             AnimationCancelListener cancelListener) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mListener = listener;
        mCancelListener = cancelListener;
    }

    public boolean onTouch(View target, MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mPressed = true;
                // Only the start of the press reaches mListener; its end is dropped, so the
                // listener's end always means the release finished.
                Animation press = scale(1f, PRESSED_SCALE, 100);
                press.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mListener.onAnimationStart(animation);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                target.startAnimation(press);
                break;
            case MotionEvent.ACTION_MOVE:
                // After a cancel, mPressed is false, so further moves neither cancel again nor
                // call the cancel listener twice.
                if (mPressed && (Math.abs(ev.getX() - mDownX) > mTouchSlop
                        || Math.abs(ev.getY() - mDownY) > mTouchSlop)) {
                    cancel(target);
                }
                break;
            case MotionEvent.ACTION_UP:
                // An up after a cancel starts no release animation and reaches no listener.
                if (mPressed) {
                    mPressed = false;
                    Animation release = scale(PRESSED_SCALE, 1f, 150);
                    release.setAnimationListener(mListener);
                    target.startAnimation(release);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mPressed) {
                    cancel(target);
                }
                break;
        }
        // Always consuming the event keeps the rest of the gesture (move, up, cancel) coming to
        // this view.
        return true;
    }

    private void cancel(View target) {
        mPressed = false;
        // Dropping the filled-after press makes the view jump back to full size with no release
        // animation.
        target.clearAnimation();
        if (mCancelListener != null) {
            mCancelListener.onAnimationCancel();
        }
    }

    private static Animation scale(float from, float to, long duration) {
        Animation animation = new ScaleAnimation(from, to, from, to,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(duration);
        // Keeps the shrunk size after the 100 ms press ends, until the release animation replaces
        // it.
        animation.setFillAfter(true);
        return animation;
    }

    public interface AnimationCancelListener {
        void onAnimationCancel();
    }
}
