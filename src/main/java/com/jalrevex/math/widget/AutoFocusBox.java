/*
 * Draws a camera-style focus indicator: four rounded corner brackets around a square centred on a
 * tapped point. startFocus moves the square's centre and marks the state as focusing. Unless an
 * animation is already running, it then starts the square at the view's height and shrinks it one
 * step every 15 ms through mScaleFocusRunnable until it reaches the default width. finishFocus
 * records success or failure, and the paint colour follows the state through getFocusColor. onDraw
 * builds the paint, corner rectangles and bounds on the first draw and scales all sizes once to
 * the view height, so startFocus only animates after a first draw has happened.
 */
package com.jalrevex.math.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.jalrevex.math.R;
import com.zyt.common.util.Lists;

import java.util.List;

public class AutoFocusBox extends View {

    public static final int UNFOCUSED = 0;
    public static final int FOCUSING = 1;
    public static final int FOCUS_FAILED = 2;
    public static final int FOCUS_SUCCESS = 3;

    /**
     * Delay in milliseconds between two shrink steps of the focus animation.
     */
    private static final int SCALE_FOCUS_TIME_INTERVAL = 15;

    private Point mCenter;
    private RectF mBounds; // 中心矩形
    private int mStrokeSize = 3; // 画笔宽度
    private Paint mPaint; // 画笔
    private List<RectF> mArcs; // 绘制弧开始的矩形位置
    private int mCornerRadius = 20; // 弧的半径
    private int mLineLength = 20; // 边线长度
    private int mDefaultBoxWidth = 140; // 选择框的宽度
    private int mAnimationStep = 15; // 对焦动画每次变化的像素值
    private boolean mIsInAnimation; // 是否处于聚焦动画中
    /**
     * Set on the first onDraw so the pixel sizes below are scaled to the view height only once.
     */
    private boolean mIsScaled = false;
    /**
     * One of the four state constants; it picks the paint colour in getFocusColor.
     */
    private int mFocusState = UNFOCUSED;
    /**
     * Starts equal to the default width; both are scaled in the first onDraw, so later code
     * compares scaled values.
     */
    private int mBoxWidth = mDefaultBoxWidth;  //选择框实际的宽度

    public AutoFocusBox(Context context) {
        super(context);
    }

    public AutoFocusBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoFocusBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public void startFocus(int xPos, int yPos) {
        if (mCenter == null) {
            mCenter = new Point();
        }
        mCenter.set(xPos, yPos);
        // 先尝试消除屏幕上之前的聚焦框
        if (mBounds == null) {
            // mBounds is null until the first onDraw; that draw then uses the centre stored above,
            // and no animation starts here.
            return;
        }
        float left = mBounds.left;
        float top = mBounds.top;
        float right = mBounds.right;
        float bottom = mBounds.bottom;
        // Invalidates the old box grown by one animation step on each side, so its outline is
        // wiped before the box moves.
        postInvalidate((int) (left - mAnimationStep), (int) (top - mAnimationStep), (int)(right + mAnimationStep), (int)(bottom + mAnimationStep));

        relocateBound(); // 重新定位选择框位置
        mFocusState = FOCUSING; // 设置为聚焦状态
        // mPaint exists only after the first draw; a focus started during a running animation just
        // moves the centre, and the running animation keeps shrinking around the new point.
        if (mPaint != null && !mIsInAnimation) {
            mIsInAnimation = true; // 动画执行中
            mPaint.setColor(getFocusColor()); // 将画笔设置为聚焦状态颜色
            // The animation starts from a box as tall as the view and shrinks toward
            // mDefaultBoxWidth.
            setBoxWidth(getHeight()); // 设置选择框的大小为视图的高度
            post(mScaleFocusRunnable); // 开始对焦动画
        }

    }

    public void finishFocus(boolean succeed) {
        // While the animation runs only the state changes; the runnable reads it through
        // getFocusColor when it finishes, so the result colour still shows.
        mFocusState = succeed ? FOCUS_SUCCESS : FOCUS_FAILED;
        if (!mIsInAnimation && mBounds != null) {
            mPaint.setColor(getFocusColor());
            postInvalidate(
                    (int) (mBounds.left - mAnimationStep),
                    (int) (mBounds.top - mAnimationStep),
                    (int) (mBounds.right + mAnimationStep),
                    (int) (mBounds.bottom + mAnimationStep)
            );
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCenter == null) {
            mCenter = new Point(getWidth() / 2, getHeight() / 2);
        }
        if (!mIsScaled) {
            mIsScaled = true;
            // Sizes are designed for a 480-pixel-high view: a 960-pixel view gives ratio 2, so the
            // default width 140 becomes 280, the step 15 becomes 30 and the corner radius 20
            // becomes 40. Each cast truncates.
            float ratio = getHeight() / 480f;
            mLineLength = (int) (mLineLength * ratio);
            mBoxWidth = (int) (mBoxWidth * ratio);
            mStrokeSize = (int) (mStrokeSize * ratio);
            mCornerRadius = (int) (mCornerRadius * ratio);
            mDefaultBoxWidth = (int) (mDefaultBoxWidth * ratio);
            mAnimationStep = (int) (mAnimationStep * ratio);
        }
        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setAntiAlias(true);
            mPaint.setColor(getFocusColor());
            mPaint.setStrokeWidth(mStrokeSize);
        }

        if (mArcs == null) {
            // One rectangle per corner, in the order top-left, top-right, bottom-right,
            // bottom-left; relocateArcRect and drawCorners both rely on this order.
            mArcs = Lists.newArrayList(4);
            for (int i = 0; i < 4; i++) {
                mArcs.add(new RectF());
            }
        }

        // relocateBound needs mCenter and mArcs, so this must stay after both are created above.
        if (mBounds == null) {
            relocateBound();
        }
        drawCorners(canvas);
    }

    /**
     * 绘制转角
     */
    private void drawCorners(Canvas canvas) {
        // Each corner draws a 90-degree arc of the oval inscribed in its corner square, plus two
        // strokes along the square's outer edges that start mCornerRadius in from the corner.
        // Angles run clockwise from three o'clock, so 180 is the top-left quarter, 270 top-right,
        // 0 bottom-right and 90 bottom-left.
        RectF rectF;
        // 左上角
        rectF = mArcs.get(0);
        canvas.drawArc(rectF, 180, 90, false, mPaint);
        canvas.drawLine(rectF.left + mCornerRadius, rectF.top, rectF.right, rectF.top, mPaint);
        canvas.drawLine(rectF.left, rectF.top + mCornerRadius, rectF.left, rectF.bottom, mPaint);
        // 右上角
        rectF = mArcs.get(1);
        canvas.drawArc(rectF, 270, 90, false, mPaint);
        canvas.drawLine(rectF.left, rectF.top, rectF.right - mCornerRadius, rectF.top, mPaint);
        canvas.drawLine(rectF.right, rectF.top + mCornerRadius, rectF.right, rectF.bottom, mPaint);
        // 右下角
        rectF = mArcs.get(2);
        canvas.drawArc(rectF, 0, 90, false, mPaint);
        canvas.drawLine(rectF.left, rectF.bottom, rectF.right - mCornerRadius, rectF.bottom, mPaint);
        canvas.drawLine(rectF.right, rectF.top, rectF.right, rectF.bottom - mCornerRadius, mPaint);
        // 左下角
        rectF = mArcs.get(3);
        canvas.drawArc(rectF, 90, 90, false, mPaint);
        canvas.drawLine(rectF.left + mCornerRadius, rectF.bottom, rectF.right, rectF.bottom, mPaint);
        canvas.drawLine(rectF.left, rectF.top, rectF.left, rectF.bottom - mCornerRadius, mPaint);
    }

    // 聚焦动画任务
    private final Runnable mScaleFocusRunnable = new Runnable() {
        @Override
        public void run() {
            // 当选择框宽度动画结束
            if (mBoxWidth - mAnimationStep <= mDefaultBoxWidth) {
                // Stops once one more step would reach or pass the default width, then snaps to
                // it. With scaled width 960, step 30 and default 280, the box shrinks 22 times to
                // 300; there 270 is at most 280, so the run ends at 280. Reapplying the colour
                // shows a result set by finishFocus meanwhile.
                mPaint.setColor(getFocusColor());
                setBoxWidth(mDefaultBoxWidth);
                mIsInAnimation = false;    // 动画结束
                return;
            }
            // 设置选择框宽度，重绘界面，启动下一次任务。
            setBoxWidth(mBoxWidth - mAnimationStep);
            // Re-posts itself; mIsInAnimation stays true until the final step above.
            postDelayed(this, SCALE_FOCUS_TIME_INTERVAL);
        }
    };

    private int getFocusColor() {
        // UNFOCUSED and FOCUSING both fall to the default focusing colour.
        switch (mFocusState) {
            case FOCUS_FAILED:
                return getResources().getColor(R.color.camera_color_focused_failed);
            case FOCUS_SUCCESS:
                return getResources().getColor(R.color.camera_color_focused_success);
            default:
                return getResources().getColor(R.color.camera_color_focusing);
        }
    }

    private void setBoxWidth(int boxWidth) {
        this.mBoxWidth = boxWidth;
        relocateBound();
        // Invalidates the new bounds plus one step on each side. This also covers the previous,
        // larger frame, because each side moves in by only half a step per frame.
        postInvalidate(
                (int) (mBounds.left - mAnimationStep),
                (int) (mBounds.top - mAnimationStep),
                (int) (mBounds.right + mAnimationStep),
                (int) (mBounds.bottom + mAnimationStep)
        );
    }

    private void relocateBound() {
        if (mBounds == null) {
            mBounds = new RectF();
        }
        // Half-widths use integer division, so an odd width such as 141 gives a 140-pixel box.
        mBounds.set(
                mCenter.x - mBoxWidth / 2,
                mCenter.y - mBoxWidth / 2,
                mCenter.x + mBoxWidth / 2,
                mCenter.y + mBoxWidth / 2
        );

        // Corner rectangles are rebuilt from the new bounds each time, so the brackets follow both
        // the centre and the width.
        for (int i = 0; i < mArcs.size(); i++) {
            RectF rectF = mArcs.get(i);
            relocateArcRect(rectF, i);
        }
    }

    private void relocateArcRect(RectF rectF, int pos) {
        // Each corner occupies a square whose side is the radius plus the line length (40 pixels
        // before scaling), anchored at its corner of mBounds.
        int arcEdge = mCornerRadius + mLineLength;
        float left, top, right, bottom;
        left = top = right = bottom = 0;
        switch (pos) {
            case 0:
                left = mBounds.left;
                top = mBounds.top;
                right = mBounds.left + arcEdge;
                bottom = mBounds.top + arcEdge;
                break;
            case 1:
                left = mBounds.right - arcEdge;
                top = mBounds.top;
                right = mBounds.right;
                bottom = mBounds.top + arcEdge;
                break;
            case 2:
                left = mBounds.right - arcEdge;
                top = mBounds.bottom - arcEdge;
                right = mBounds.right;
                bottom = mBounds.bottom;
                break;
            case 3:
                left = mBounds.left;
                top = mBounds.bottom - arcEdge;
                right = mBounds.left + arcEdge;
                bottom = mBounds.bottom;
                break;
            default:
                break;
        }
        rectF.set(left, top, right, bottom);
    }

}
