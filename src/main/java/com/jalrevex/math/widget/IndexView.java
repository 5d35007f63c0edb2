/*
 * Draws a vertical index strip of the letters A to Z followed by '*' and turns touches on it into
 * one of those characters. setSections supplies a map from character to list position, and
 * setCallback the receiver of each touched row's index, mapped position and character. Nothing is
 * drawn and no callback fires while SparseArrays.isEmpty reports the section map empty.
 */
package com.jalrevex.math.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import com.jalrevex.math.R;
import com.zyt.common.util.SparseArrays;

public class IndexView extends View {
	private boolean mIsIndexing;
	private float mIndexBarMargin;
	Paint mIndexPaint;
	IndexViewCallback mCallback;
	private SparseIntArray mSections;

	/**
	 * 27 slots: indices 0 to 25 hold 'A' to 'Z' and the last holds '*'.
	 */
	public final static char[] CHS = new char['Z' - 'A' + 2];
	static {
		for (int i = 0; i < CHS.length - 1; ++i) {
			CHS[i] = (char) ('A' + i);
		}
		CHS[CHS.length - 1] = '*';
	}

	public interface IndexViewCallback {
		void onFilter(int index, int position, char ch);
	}

	public IndexView(Context context) {
		super(context);
	}
	
	public IndexView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IndexView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setSections(SparseIntArray sections) {
		mSections = sections;
	}

	public void setCallback(IndexViewCallback callback) {
		mCallback = callback;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The paint and the bar margin are created on the first draw, so before then the margin
		// used for touch mapping is 0.
		if (mIndexPaint == null) {
			mIndexPaint = new Paint();
			mIndexPaint.setColor(getResources().getColor(R.color.choose_grade_hint));
			mIndexPaint.setAntiAlias(true);
			mIndexPaint.setTextSize(getResources().getDimension(R.dimen.index_bar_view_text_size));
			mIndexBarMargin = getResources().getDimension(R.dimen.index_bar_view_margin);
		}
		if (!SparseArrays.isEmpty(mSections)) {
			// The height minus top and bottom margins is split into 27 equal rows; a height of
			// 1000 with margin 50 gives 900/27 ≈ 33.3 each.
			final float cellHeight = (getMeasuredHeight() - mIndexBarMargin * 2) / CHS.length;
			// Half of what the row height exceeds the font's ascent-to-descent height; row i's
			// baseline is margin + i × rowHeight + this + descent.
			final float paddingY = (cellHeight - (mIndexPaint.descent() - mIndexPaint.ascent())) / 2;
			for (int i = 0; i < CHS.length; ++i) {
				final String txt = Character.toString(CHS[i]);

				final float width = mIndexPaint.measureText(txt);
				canvas.drawText(txt, (getMeasuredWidth() - width) / 2,
						mIndexBarMargin + i * cellHeight + paddingY + mIndexPaint.descent(), mIndexPaint);
			}
		}
		super.onDraw(canvas);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		boolean isFiltered = false;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (contains(event.getX(), event.getY())) {
				mIsIndexing = true;
				filterListItem(event.getY());
				isFiltered = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mIsIndexing && contains(event.getX(), event.getY())) {
				filterListItem(event.getY());
				isFiltered = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			mIsIndexing = false;
			break;
		default:
			break;
		}
		// ACTION_UP ends a drag, so moves only filter after a down that landed inside; other
		// events fall to View's default handling.
		return isFiltered || super.onTouchEvent(event);
	}
	
	boolean contains(float x, float y) {
		// Only the left edge is checked horizontally, and the vertical range uses the
		// parent-relative top.
		return x >= getLeft() && y >= getTop() && y <= getTop() + getMeasuredHeight();
	}
	
	void filterListItem(float y) {
		if (SparseArrays.isEmpty(mSections)) {
			return;
		}
		// Uses onDraw's row height: with the numbers above and y − top = 150, (150 − 50)/33.3 = 3,
		// giving 'D'. Casting truncates toward zero, so results between −1 and 0 become 0 and a
		// touch just inside the top margin still gives 'A'.
		final int idx = (int) ((y - getTop() - mIndexBarMargin) / ((getMeasuredHeight() - mIndexBarMargin * 2) / CHS.length));
		if (idx >= 0 && idx < CHS.length) {
			final char ch = CHS[idx];
			// A character with no section yields position -1, which is still passed to the
			// callback.
			final int pos = mSections.get(ch, -1);
			mCallback.onFilter(idx, pos, ch);
		}
	}
}
