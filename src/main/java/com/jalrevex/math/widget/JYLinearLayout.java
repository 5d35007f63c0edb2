/*
 * LinearLayout that keeps a checked flag, copies it to each direct child that is Checkable, and
 * reports it in its drawable state so state-list backgrounds can react.
 */
package com.jalrevex.math.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A wrapper for {@link android.widget.LinearLayout} which also implements the
 * {@link android.widget.Checkable} interface.
 */
public class JYLinearLayout extends LinearLayout implements Checkable {

    public static final String TAG = "JYLinearLayout";

    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    private boolean mChecked;

    public JYLinearLayout(Context context) {
        super(context);
    }

    public JYLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JYLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public JYLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested because mergeDrawableStates writes into the existing array
        // and needs room for state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    public void setChecked(boolean checked) {
        // The same value returns early, so children are not re-set and the drawable state is not
        // refreshed needlessly.
        if (mChecked == checked) return;
        mChecked = checked;
        final int count = getChildCount();
        // Only direct children are visited; a Checkable nested deeper is reached only if its
        // parent is itself Checkable, such as another JYLinearLayout.
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(checked);
            }
        }
        // Rebuilds the drawable state through onCreateDrawableState, which now adds or drops
        // state_checked.
        refreshDrawableState();
    }
}
