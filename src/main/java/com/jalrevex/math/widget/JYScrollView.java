/*
 * ScrollView that turns vertical scroll changes into listener callbacks: hide or show something
 * once the offset passes a threshold, plus reached-bottom and reached-top notices. mIsHidden
 * remembers the last hide or show call so each is sent once per transition.
 */
package com.jalrevex.math.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.jalrevex.math.util.DensityUtil;

public class JYScrollView extends ScrollView {

    private boolean mIsHidden;
    private int mAnimHeight;
    private OnAnimScrollListener mScrollListener;

    public JYScrollView(Context context) {
        super(context);
    }

    public JYScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JYScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public JYScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // A zero height or a missing listener disables every callback, bottom and top included.
        if (mAnimHeight == 0 || mScrollListener == null) return;
        // Past the threshold, scrolling down hides and scrolling up shows. With mAnimHeight 100, a
        // move from 90 to 120 hides; a move from 120 back to 110 shows only if those 10 px exceed
        // 2 dp.
        if (t >= mAnimHeight) {
            if (!mIsHidden) {
                if (t > oldt) {
                    mScrollListener.onAnimScrollHidden();
                    mIsHidden = true;
                }
            } else {
                if (t < oldt) {
                    // Prevent leave or enter accidental.
                    if (Math.abs(t - oldt) > DensityUtil.dip2px(getContext(), 2.0F)) {
                        mScrollListener.onAnimScrollShown();
                        mIsHidden = false;
                    }
                }
            }
        } else {
            // Crossing back below the threshold from beyond it restores the hidden content even
            // when the move was smaller than 2 dp.
            if (mIsHidden && oldt > mAnimHeight) {
                mScrollListener.onAnimScrollShown();
                mIsHidden = false;
            }
        }
        // At the bottom the content is shown again whatever the direction; the top notice fires
        // only when the view is not also at the bottom, such as when the content fits the view.
        if (computeVerticalScrollRange() <= getScrollY() + getHeight()) {
            mScrollListener.onScrollToBottom();
            if (mIsHidden) {
                mScrollListener.onAnimScrollShown();
                mIsHidden = false;
            }
        } else if (getScrollY() == 0) {
            mScrollListener.onScrollToTop();
        }
    }

    /**
     * Set a scroll listener to listen to the anim scroll and etc.
     */
    public JYScrollView setAnimScrollListener(OnAnimScrollListener listener, int animHeight) {
        mScrollListener = listener;
        mAnimHeight = animHeight;
        return this;
    }

    /**
     * Listener
     */
    public interface OnAnimScrollListener {
        public void onAnimScrollHidden();

        public void onAnimScrollShown();

        public void onScrollToBottom();

        public void onScrollToTop();
    }
}
