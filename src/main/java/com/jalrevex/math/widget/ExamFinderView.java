/*
 * Draws a grid over the view's area: two vertical and two horizontal stroke lines that split it
 * into three columns and three rows, using a paint built once on the first draw.
 */
package com.jalrevex.math.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.jalrevex.math.R;

public class ExamFinderView extends View {
    /**
     * Number of inner lines per axis; the loops draw this many lines and divide the size by one
     * more, giving three cells.
     */
    private static final int FINDER_COLUMN_COUNT = 3 - 1;
    private static final int FINDER_ROW_COUNT = 3 - 1;
    private Paint mPaint;

    public ExamFinderView(Context context) {
        super(context);
    }

    public ExamFinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExamFinderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setStrokeWidth(getResources().getDimension(R.dimen.divider_tiny));
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(getResources().getColor(R.color.camera_color_finder));
        }
        int width = getWidth(), height = getHeight();
        // Integer spacing from the size less four pixels: a width of 304 gives stepX 100, so
        // vertical lines land at x=100 and x=200.
        int stepX = (width - 4) / (FINDER_COLUMN_COUNT + 1);
        int stepY = (height - 4) / (FINDER_ROW_COUNT + 1);
        for (int i = 0; i < FINDER_COLUMN_COUNT; i++) {
            float x = stepX * (i + 1);
            canvas.drawLine(x, 0.0f, x, height, mPaint);
        }
        for (int i = 0; i < FINDER_ROW_COUNT; i++) {
            float y = stepY * (i + 1);
            canvas.drawLine(0.0f, y, width, y, mPaint);
        }
        super.onDraw(canvas);
    }
}
