/*
 * Extends a list with three overlay views held in fields rather than added as rows: a pinned
 * section header, an index bar along the right edge and a centered preview. Each is measured in
 * onMeasure, positioned in onLayout and drawn over the rows in dispatchDraw. The header's state
 * and content come from the IPinnedHeader callback through configureHeaderView, which onLayout
 * runs for the first visible row and which callers can also run on scroll. Touches go first to the
 * visible index bar, and the preview is shown only while the bar consumes them.
 */
package com.jalrevex.math.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.jalrevex.math.R;

public class PinnedHeaderListView extends ListView {
	private View mHeaderView;
	private View mIndexBarView;
	private View mPreviewView;
	private int mHeaderViewWidth;
	private int mHeaderViewHeight;
	private int mIndexBarViewWidth;
	private int mIndexBarViewHeight;
	private int mIndexBarViewMargin;
	private int mPreviewWidth;
	private int mPreviewHeight;
	/**
	 * Set by configureHeaderView and checked by dispatchDraw; false until a state other than gone
	 * is applied.
	 */
	private boolean mHeaderVisibility = false;
	private boolean mPreviewVisibility = false;
	private boolean mIndexBarVisibility = true;
	private IPinnedHeader mPinnedHeader;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPinnedHeader(IPinnedHeader pinnedHeader) {
		mPinnedHeader = pinnedHeader;
	}

	public void setPinnedHeaderView(View v) {
		mHeaderView = v;
		if (null != mHeaderView) {
			// A non-null header also turns the fading edge off; passing null leaves the current
			// length in place.
			setFadingEdgeLength(0);
		}
	}

	public void setIndexBarView(View v) {
		// The margin is read from resources here and then used on the top, right and bottom of the
		// index bar in onLayout.
		mIndexBarViewMargin = (int) getResources().getDimension(R.dimen.index_bar_view_margin);
		mIndexBarView = v;
	}

	public void setPreviewView(View v) {
		mPreviewView = v;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (mHeaderView != null) {
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
			mHeaderViewWidth = mHeaderView.getMeasuredWidth();
			mHeaderViewHeight = mHeaderView.getMeasuredHeight();
		}
        // Index bar and preview sizes are refreshed only while visible; otherwise the last
        // measured values stay in the fields.
        if (mIndexBarView != null && mIndexBarVisibility) {
            measureChild(mIndexBarView, widthMeasureSpec, heightMeasureSpec);
            mIndexBarViewWidth = mIndexBarView.getMeasuredWidth();
            mIndexBarViewHeight = mIndexBarView.getMeasuredHeight();
        }
        if (mPreviewView != null && mPreviewVisibility) {
            measureChild(mPreviewView, widthMeasureSpec, heightMeasureSpec);
            mPreviewWidth = mPreviewView.getMeasuredWidth();
            mPreviewHeight = mPreviewView.getMeasuredHeight();
        }
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

        if (mHeaderView != null) {
            mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
            configureHeaderView(getFirstVisiblePosition());
        }
        if (mIndexBarView != null && mIndexBarVisibility) {
            // Right-aligned inside the margin: for a width of 1080, margin 10 and bar width 40,
            // the bar spans x 1030 to 1070 and runs from y 10 to the height minus 10.
            mIndexBarView.layout(getMeasuredWidth() - mIndexBarViewMargin - mIndexBarViewWidth, mIndexBarViewMargin,
                    getMeasuredWidth() - mIndexBarViewMargin, getMeasuredHeight() - mIndexBarViewMargin);
        }
        if (mPreviewView != null && mPreviewVisibility) {
            // Centered: a 200-wide preview in a 1080-wide list spans x 440 to 640.
            mPreviewView.layout((getMeasuredWidth() - mPreviewWidth) / 2, (getMeasuredHeight() - mPreviewHeight) / 2,
                    (getMeasuredWidth() + mPreviewWidth) / 2, (getMeasuredHeight() + mPreviewHeight) / 2);
        }
	}

    public void setIndexBarVisibility(Boolean b) {
        if(b) {
            this.mIndexBarVisibility = true;
        }
        else {
            this.mIndexBarVisibility = false;
        }
    }

    private void setPreviewVisibility(Boolean b) {
        if(b) {
            this.mPreviewVisibility = true;
        }
        else {
            this.mPreviewVisibility = false;
        }
    }

    public void configureHeaderView(int position) {
        if (null == mHeaderView) {
            return;
        }

        // The callback is used without a null check, so setPinnedHeader must come before any
        // layout with a header view.
        int state = mPinnedHeader.getPinnedHeaderState(position);
        switch (state) {
            // Only clears the flag, so dispatchDraw skips the header; its last layout and content
            // stay as they were.
            case IPinnedHeader.PINNED_HEADER_GONE:
                mHeaderVisibility = false;
                break;
            case IPinnedHeader.PINNED_HEADER_VISIBLE:
                if (mHeaderView.getTop() != 0) {
                    mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
                }
                mPinnedHeader.configurePinnedHeader(mHeaderView, position);
                mHeaderVisibility = true;
                break;
            case IPinnedHeader.PINNED_HEADER_PUSHED_UP: // header pushed up by the next section
                View firstViewInList = getChildAt(0);
                int bottom = firstViewInList.getBottom();
                int itemHeight = mHeaderView.getHeight();
                int y;
                // The header slides up with the first row's bottom: with that bottom at 30 and a
                // header 50 high, y is -20 and the header spans -20 to 30; once the bottom is at
                // or below 50, y stays 0.
                if (bottom < itemHeight) {
                    y = bottom - itemHeight;
                } else {
                    y = 0;
                }
                if (mHeaderView.getTop() != y) {
                    mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
                }
                mPinnedHeader.configurePinnedHeader(mHeaderView, position);
                mHeaderVisibility = true;
                break;
            default:
                break;
        }
    }

    @Override
	protected void dispatchDraw(Canvas canvas) {
		// Overlays are drawn after the rows so they sit on top, and the preview, drawn last,
		// covers the other two.
		super.dispatchDraw(canvas);

		// mHeaderVisibility can control the header's dirty area
		// in order to avoid unnecessary drawing
		if (null != mHeaderView && mHeaderVisibility) {
			drawChild(canvas, mHeaderView, getDrawingTime());
		}
        if (null != mIndexBarView && mIndexBarVisibility) {
            drawChild(canvas, mIndexBarView, getDrawingTime());
        }
        if (null != mPreviewView && mPreviewVisibility) {
            drawChild(canvas, mPreviewView, getDrawingTime());
        }
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The visible index bar gets first refusal of every touch; while it consumes events the
        // preview is shown and the list does not scroll.
        if (null != mIndexBarView && mIndexBarVisibility && mIndexBarView.onTouchEvent(event)) {
            setPreviewVisibility(true);
            return true;
        } else {
            setPreviewVisibility(false);
            return super.onTouchEvent(event);
        }
    }
}
