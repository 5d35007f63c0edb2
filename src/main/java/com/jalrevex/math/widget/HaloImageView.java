/*
 * Shows its drawable centered and paints an animated halo of concentric rings around it.
 * Measurement reserves a halo stripe on every side and derives the ring geometry, and onDraw
 * paints one inner circle plus ten rings whose alpha fades outward. A runnable posted from the
 * constructor re-posts itself every 200 ms, moves the base alpha between 200 and 20 in steps of
 * 10, and requests a redraw each time.
 */
package com.jalrevex.math.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class HaloImageView extends ImageView {

    //透明度变化速度，每次变化数值
    private static int sAlphaInterval = 10;
    //刷新时间间隔，即动态改变光圈的间隔时间
    private static long sTimeInterval = 200;
    //阴影深度
    private static int sShadeLevel = 10;
    //最大透明度
    private static int sMaxAlpha = 200;
    //最小透明度
    private static int sMinAlpha = 20;
    //阴影包围层最内部宽度
    private static int sDefaultHaloStripeSize = 20;
    //内圆宽度
    private static int sInnerCircleWidth = 0;

    //最小半径
    private float mMinRadius;
    //半径增长步长
    private float mRadiusStep;
    //透明度变化值，依次变浅
    private int mAlphaStep;

    //整个view中的中心圆心坐标
    private float mCenterX;
    private float mCenterY;

    //阴影宽度
    private int mHaloStripeSize;
    //画笔
    private Paint mPaint;
    //透明度
    private int mAlpha = sMaxAlpha;
    //内圆圈宽度
    private int mInnerCircleWidth;

    public HaloImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setScaleType(ScaleType.CENTER_INSIDE);
        mHaloStripeSize = sDefaultHaloStripeSize;
        mInnerCircleWidth = sInnerCircleWidth;

        initPaint();
        post(mHaloRunnable);
    }

    /**
     * Rescales the stripe and inner width against a 480px window, so 720 gives ratio 1.5 and a
     * 30px stripe; the new sizes only reach the ring geometry on the next onMeasure.
     */
    public void setWindowWidth(int windowWidth) {
        // scale relative to a 480px wide window
        final float ratio = windowWidth / 480f;
        mHaloStripeSize = (int) (sDefaultHaloStripeSize * ratio);
        mInnerCircleWidth = (int) (sInnerCircleWidth * ratio);
    }

    private void initPaint() {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.argb(sMaxAlpha, 127, 255, 76));
        mAlphaStep = mAlpha / sShadeLevel;
    }

    /**
     * 测量大小
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        // Without an exact size the view wraps the drawable's intrinsic size plus a stripe on both
        // sides, or just two stripes when there is no drawable.
        if (widthSpecMode != MeasureSpec.EXACTLY) {
            if (getDrawable() != null) {
                width = getDrawable().getIntrinsicWidth() + 2 * mHaloStripeSize;
            } else {
                width = 2 * mHaloStripeSize;
            }
        } else {
            width = widthSpecSize;
        }

        if (heightSpecMode != MeasureSpec.EXACTLY) {
            if (getDrawable() != null) {
                height = getDrawable().getIntrinsicHeight() + 2 * mHaloStripeSize;
            } else {
                height = 2 * mHaloStripeSize;
            }
        } else {
            height = heightSpecSize;
        }

        // Ring thickness: with the defaults, (20 - 0) / 10 gives 2px per ring.
        mRadiusStep = (float) (mHaloStripeSize - mInnerCircleWidth) / sShadeLevel;

        mCenterX = width / 2;
        mCenterY = height / 2;

        // Innermost radius is the shorter half-size minus the stripe; a 100x100 view gives center
        // 50 and mMinRadius 30, so the ten rings fill 30 to 50.
        mMinRadius = mCenterX < mCenterY ? mCenterX - mHaloStripeSize : mCenterY - mHaloStripeSize;

        setMeasuredDimension(width, height);
    }

    /**
     * 图片布局
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * 绘制canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawInnerCircle(canvas);
        for (int i = 0; i < sShadeLevel; i++) {
            drawOuterCircle(canvas, i);
        }
    }

    /**
     * 绘制内圈圆圈
     */
    private void drawInnerCircle(Canvas canvas) {
        mPaint.setColor(Color.argb(mAlpha, 127, 255, 76));
        mPaint.setStrokeWidth(mInnerCircleWidth);

        float radius = mMinRadius;
        // With the default inner width of 0 the stroke is a hairline drawn at mMinRadius; the
        // half-width offset uses integer division.
        canvas.drawCircle(mCenterX, mCenterY, radius + mInnerCircleWidth / 2, mPaint);
    }

    /**
     * 绘制光圈
     */
    private void drawOuterCircle(Canvas canvas, int colorStep) {
        // Ring alpha falls by mAlphaStep per ring; at base alpha 200 the step is 20, so the rings
        // run 200, 180 and on down to 20.
        mPaint.setColor(Color.argb(mAlpha - mAlphaStep * colorStep, 127, 255, 76));

        mPaint.setStrokeWidth(mRadiusStep);

        // Centers each stroke inside its band: with mMinRadius 30 and a step of 2, ring 0 sits at
        // 31 and ring 9 at 49, covering 30 to 50.
        float radius = mMinRadius + mInnerCircleWidth + mRadiusStep / 2 + colorStep * mRadiusStep;
        canvas.drawCircle(mCenterX, mCenterY, radius, mPaint);
    }

    private Runnable mHaloRunnable = new Runnable() {
        private int direction = -1;

        @Override
        public void run() {
            // Alpha must land exactly on 200 or 20 for the direction to flip; steps of 10 from 200
            // reach 20 after 18 steps, and mAlphaStep is recomputed to follow the new base.
            mAlpha = mAlpha + direction * sAlphaInterval;
            mAlphaStep = mAlpha / sShadeLevel;

            postInvalidate();
            if (mAlpha == sMaxAlpha) {
                direction = -1;
            } else if (mAlpha == sMinAlpha) {
                direction = 1;
            }
            postDelayed(this, sTimeInterval);
        }
    };

}
