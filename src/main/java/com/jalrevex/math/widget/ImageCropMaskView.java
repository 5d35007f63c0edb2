/*
 * Shows an image with a movable, resizable crop box over it. The view draws a dark backdrop, the
 * image (through the superclass), four translucent masks around the box, a white border, corner
 * circles and a gradient strip. A touch picks a corner, an edge midpoint, the box body or nothing;
 * drags then move or resize mCropRect, and pinches scale it, always clamped to mBounds, the
 * image's on-screen rect. When a gesture ends, autoAdjustCropBox may animate the image's scale and
 * offset. After every change to mCropRect, relocateHandles and relocateMasks run so the handles
 * and masks stay in step with the box.
 */
package com.jalrevex.math.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.jalrevex.math.ui.listeners.MultiTouchListener;
import com.zyt.common.util.Lists;

import java.util.List;

public class ImageCropMaskView extends ImageMaskView {
    /**
     * Extra touch margin, in pixels, added around each handle's hit zone.
     */
    private static int sHandleSensitivity = 12;

    /**
     * Vertical inset of the first crop box; scaleDrawSizes replaces it with a third of the view
     * height.
     */
    private static int sCropBoxMargin = 60;

    private static int sHandleHalfSize = 11;

    private static int sHandleStrokeSize = 6;

    private static int sBorderStrokeSize = 2;

    /**
     * Minimum crop width and height; shrinking drags and pinches stop once the box is at or below
     * these.
     */
    private static int sMinWidth = 200;

    private static int sMinHeight = 40;

    private static int sProgressStep = 5;

    /**
     * Static, so the one-time scaling in scaleDrawSizes is shared by every instance in the
     * process.
     */
    private static boolean sIsScaled = false;

    private static long sInterval = 50;

    private Paint mBgPaint;

    private Paint mCropPaint;

    private Paint mMaskPaint;

    private Paint mHandlePaint;

    private Paint mProgressPaint;

    private RectF mCropRect;

    /**
     * Four rects that tile everything outside the crop box, filled by relocateMask.
     */
    private final List<RectF> mMasks;

    /**
     * Eight handle anchor points in clockwise order from the top-left corner; even indices are
     * corners, odd ones are edge midpoints.
     */
    private final List<PointF> mHandles;

    private RectF mProgressRect;

    /**
     * -2 means nothing is selected, -1 the box body, and 0 to 7 a handle index; checkActionDown
     * sets it and move reads it.
     */
    private int mSelectedHandleIdx = -1;

    /**
     * Box size captured at gesture start; onZoom treats its scale factor as relative to these.
     */
    private float mInitZoomHeight = 0;

    private float mInitZoomWidth = 0;

    /**
     * A single instance reused by every updateImageBound call, so a new target replaces the old
     * step sizes.
     */
    private final CropRunnable mCropRunnable = new CropRunnable();

    /**
     * Called once, after an animation's last step.
     */
    interface DoneCallback {
        void onDone();
    }

    /**
     * Animates mCropRect toward a target rect in ten fixed steps, one every sInterval
     * milliseconds, posted on the view.
     */
    class CropRunnable implements Runnable {
        final int sStepCount = 10;

        float mSteps = 0;

        float mLeftStep;

        float mRightStep;

        float mTopStep;

        float mBottomStep;

        DoneCallback mDoneCallback;

        /**
         * Unless ignoreConfine is set, the target is widened or heightened to the minimum size by
         * comparing the current box edges with the target edges. Each per-step delta is a tenth of
         * the distance, pushed one pixel further from zero. For example, a 6 px move gives 0.6,
         * then 1.6, which run() truncates to 1, so the box moves 10 px over the ten steps.
         * Resetting mSteps restarts the count.
         */
        void setTargetBound(float left, float top, float right, float bottom, boolean ignoreConfine) {
            if (!ignoreConfine) {
                if (mCropRect.right < left + sMinWidth) {
                    right = left + sMinWidth;
                }

                if (mCropRect.bottom < top + sMinHeight) {
                    bottom = top + sMinHeight;
                }

                if (mCropRect.left > right - sMinWidth) {
                    left = right - sMinWidth;
                }

                if (mCropRect.top > bottom - sMinHeight) {
                    top = bottom - sMinHeight;
                }
            }

            mTopStep = (top - mCropRect.top) / sStepCount;
            mLeftStep = (left - mCropRect.left) / sStepCount;
            mBottomStep = (bottom - mCropRect.bottom) / sStepCount;
            mRightStep = (right - mCropRect.right) / sStepCount;

            if (mTopStep != 0) {
                mTopStep = mTopStep + ((mTopStep > 0) ? 1 : -1);
            }

            if (mLeftStep != 0) {
                mLeftStep = mLeftStep + ((mLeftStep > 0) ? 1 : -1);
            }

            if (mBottomStep != 0) {
                mBottomStep = mBottomStep + ((mBottomStep > 0) ? 1 : -1);
            }

            if (mRightStep != 0) {
                mRightStep = mRightStep + ((mRightStep > 0) ? 1 : -1);
            }

            mSteps = 0;
        }

        void setDoneCallback(DoneCallback callback) {
            mDoneCallback = callback;
        }

        @Override
        public void run() {
            // Calls with mSteps 0 to 9 each apply one step and repost. The eleventh call sees
            // mSteps equal to 10 and fires the callback instead of reposting.
            if (mSteps < sStepCount) {
                if (mIsTablet || mInitScale < 1) {
                    ImageCropMaskView.this.invalidateF(
                            -mBounds.left - sCropBoxMargin * 3,
                            -mBounds.top,
                            mBounds.right + mBounds.width() + sCropBoxMargin * 3,
                            mBounds.bottom + mBounds.height() + sCropBoxMargin * 3);
                } else {
                    ImageCropMaskView.this.invalidateF(-mBounds.left, -mBounds.top, mCropRect.right + sHandleHalfSize, mCropRect.bottom + sHandleHalfSize);
                }
                // Deltas are truncated to whole pixels, so the box edges stay integral when they
                // start integral.
                mCropRect.set(mCropRect.left + (int) mLeftStep,
                        mCropRect.top + (int) mTopStep,
                        mCropRect.right + (int) mRightStep,
                        mCropRect.bottom + (int) mBottomStep);
                relocateHandles();
                relocateMasks();
                mSteps++;

                postDelayed(this, sInterval);
            } else {
                if (mDoneCallback != null) {
                    mDoneCallback.onDone();
                }
            }
        }
    }

    /**
     * Animates the image matrix and the crop box together in ten steps, scaling about the origin
     * and then translating.
     */
    class ImageRunnable implements Runnable {
        public static final int sStepCount = 10;

        private int mSteps = 0;

        float scaleStep;

        int dxStep;

        int dyStep;

        Matrix mTransMatrix = new Matrix();

        RectF mSrcRect = new RectF();

        DoneCallback mDoneCallback;

        /**
         * Integer division can round a small offset to zero, so any nonzero offset is given at
         * least one pixel per step. For example, dx 7 gives 0, then 1, for 10 px in total, and dx
         * 25 gives 2 per step, for 20 px. The starting matrix and box are saved so that each step
         * can be rebuilt from them.
         */
        public void setTransform(float scale, int dx, int dy) {
            scaleStep = (scale - 1) / sStepCount;
            dxStep = dx / sStepCount;
            dyStep = dy / sStepCount;

            if (dx != 0 && dxStep == 0) {
                dxStep = dx > 0 ? 1 : -1;
            }

            if (dy != 0 && dyStep == 0) {
                dyStep = dy > 0 ? 1 : -1;
            }

            mTransMatrix.set(mMatrix);
            mSrcRect.set(mCropRect);
        }

        public void setDoneCallback(DoneCallback callback) {
            mDoneCallback = callback;
        }

        @Override
        public void run() {
            // mSteps is incremented before the test, so steps 1 to 10 apply and the eleventh run
            // fires the callback.
            mSteps++;

            if (mSteps <= sStepCount) {
                if (mIsTablet || mInitScale < 1) {
                    ImageCropMaskView.this.invalidateF(-mBounds.left, -mBounds.top, mBounds.right + mBounds.width() + sHandleHalfSize * 2, mBounds.bottom + mBounds.height() + sHandleHalfSize * 2);
                } else {
                    ImageCropMaskView.this.invalidateF(-mBounds.left, -mBounds.top, mBounds.right + sHandleHalfSize * 2, mBounds.bottom + sHandleHalfSize * 2);
                }
                // The transform is rebuilt from the saved start each time, not compounded. Step 10
                // reaches the full scale, because 1 + (scale - 1) / 10 * 10 equals scale.
                Matrix dstMatrix = new Matrix();
                dstMatrix.postScale(1 + scaleStep * mSteps, 1 + scaleStep * mSteps);
                dstMatrix.postTranslate(dxStep * mSteps, dyStep * mSteps);

                RectF dstRect = new RectF();
                dstMatrix.mapRect(dstRect, mSrcRect);

                mCropRect.set((int) dstRect.left, (int) dstRect.top, (int) dstRect.right, (int) dstRect.bottom);

                // The same incremental transform is applied to the image, so the image and the box
                // stay aligned.
                mMatrix.set(mTransMatrix);
                mMatrix.postConcat(dstMatrix);

                relocateHandles();
                relocateMasks();

                postDelayed(this, sInterval);
            } else {
                if (mDoneCallback != null) {
                    mDoneCallback.onDone();
                }
            }
        }
    }

    // 命中检测顺序：先检测四个角，再检测四条边的中点
    private static int[] sHandleOrderIdx = { 0, 2, 4, 6, 1, 3, 5, 7 };

    /**
     * The handle and mask lists are filled once with fixed slots, which are later mutated in
     * place. mCropRect stays null until the first onDraw.
     */
    public ImageCropMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mHandles = Lists.newArrayList(8);
        for (int i = 0; i < 8; i++) {
            mHandles.add(new PointF(0, 0));
        }

        mMasks = Lists.newArrayList(4);
        for (int i = 0; i < 4; i++) {
            mMasks.add(new RectF());
        }

        initListener();
    }

    /**
     * Runs from onDraw, once the view has a size. mBounds is emptied first, then updateImageBound,
     * overridden below, rebuilds the box and animates it inside the image.
     */
    private void initCropRect() {
        mBounds.setEmpty();

        mCropRect = new RectF(sHandleHalfSize, sCropBoxMargin, getWidth() - sHandleHalfSize, getHeight() - sCropBoxMargin);

        updateImageBound();
    }

    /**
     * The getters truncate toward zero; for example, a left edge of 10.7 reports 10. They need
     * mCropRect, which exists only after the first onDraw.
     */
    public int getCropLeft() {
        return (int) mCropRect.left;
    }

    public int getCropTop() {
        return (int) mCropRect.top;
    }

    public int getCropWidth() {
        return (int) mCropRect.width();
    }

    public int getCropHeight() {
        return (int) mCropRect.height();
    }

    /**
     * Rebuilt on every scaleDrawSizes call, so the stroke widths pick up the scaled sizes.
     */
    private void initPaint() {
        mBgPaint = new Paint();
        mBgPaint.setStyle(Style.FILL);
        mBgPaint.setAntiAlias(true);
        mBgPaint.setColor(Color.argb(200, 0, 0, 0));

        mCropPaint = new Paint();
        mCropPaint.setStyle(Style.STROKE);
        mCropPaint.setAntiAlias(true);
        mCropPaint.setColor(Color.argb(255, 255, 255, 255));
        mCropPaint.setStrokeWidth(sBorderStrokeSize);

        mMaskPaint = new Paint();
        mMaskPaint.setStyle(Style.FILL);
        mMaskPaint.setAntiAlias(true);
        mMaskPaint.setColor(Color.argb(128, 0, 0, 0));

        mHandlePaint = new Paint();
        mHandlePaint.setStyle(Style.FILL_AND_STROKE);
        mHandlePaint.setAntiAlias(true);
        mHandlePaint.setColor(Color.argb(255, 255, 255, 255));
        mHandlePaint.setStrokeWidth(sHandleStrokeSize);

        mProgressPaint = new Paint();
        mProgressPaint.setStyle(Style.FILL);
    }

    /**
     * After the superclass has recomputed the image bounds, the box is reset to the view inset.
     * Then any edge that lies outside mBounds gets a target just inside the image edge, pulled in
     * by the handle half-size, and CropRunnable animates the box there.
     */
    @Override
    protected void updateImageBound() {
        super.updateImageBound();

        if (mSrcImage == null) {
            return;
        }

        if (mCropRect != null) {
            // The sizes are tuned for a 480 px tall view. For example, a 960 px view gives a scale
            // of 2, so a handle half-size of 11 becomes 22, but only on the first scaling.
            float scale = getHeight() / 480F;
            scaleDrawSizes(scale);

            if (mSrcImage.getWidth() <= mSrcImage.getHeight()) {
                mCropRect = new RectF(sHandleHalfSize, sCropBoxMargin, getWidth() - sHandleHalfSize, getHeight() - sCropBoxMargin);
            } else {
                mCropRect = new RectF(sHandleHalfSize, sCropBoxMargin, getWidth() - sHandleHalfSize, getHeight() - sCropBoxMargin);
            }

            relocateHandles();
            relocateMasks();

            // An image edge that lies inside the box becomes the target, moved inward by the
            // handle half-size; otherwise the box edge stays where it is.
            float targetLeft = mBounds.left > mCropRect.left ? (mBounds.left + sHandleHalfSize) : mCropRect.left;
            float targetTop = mBounds.top > mCropRect.top ? (mBounds.top + sHandleHalfSize) : mCropRect.top;
            float targetRight = mBounds.right < mCropRect.right ? (mBounds.right - sHandleHalfSize) : mCropRect.right;
            float targetBottom = mBounds.bottom < mCropRect.bottom ? (mBounds.bottom - sHandleHalfSize) : mCropRect.bottom;

            if (mCropRect.left < targetLeft
                    || mCropRect.top < targetTop
                    || mCropRect.right > targetRight
                    || mCropRect.bottom > targetBottom) {
              // crop的四个边其中有一个越过图片边界时，动画移动到图片的边界
                mCropRunnable.setTargetBound(targetLeft, targetTop, targetRight, targetBottom, false);
                mCropRunnable.setDoneCallback(new DoneCallback() {
                    @Override
                    public void onDone() {
                        if (mIsTablet || mInitScale < 1) {
                            postInvalidate((int) -mBounds.left, (int) -mBounds.top, (int) (mBounds.right + mBounds.width() + sHandleHalfSize * 2), (int)
                                    (mBounds.bottom + mBounds.height() + sHandleHalfSize * 2));
                        } else {
                            postInvalidate((int) -mBounds.left, (int) -mBounds.top, (int) mBounds.right, (int) mBounds.bottom);
                        }
                    }
                });
                this.post(mCropRunnable);
            }
        }

        if (mIsTablet || mInitScale < 1) {
            this.invalidate(-3000, -3000, 3000, 3000);
        } else {
            invalidateF(-mBounds.left, -mBounds.top, mBounds.right, mBounds.bottom);
        }
    }

    /**
     * Every mutation of mCropRect must be followed by this and by relocateMasks, because hit tests
     * and drawing read the cached points.
     */
    public void relocateHandles() {
        for (int i = 0; i < mHandles.size(); i++) {
            relocateHandle(i);
        }
    }

    /**
     * Index layout: 0 top-left, 1 top-middle, 2 top-right, 3 right-middle, 4 bottom-right, 5
     * bottom-middle, 6 bottom-left, 7 left-middle. Any other index would set the point at the
     * origin.
     */
    private void relocateHandle(int type) {
        float left = 0;
        float top = 0;
        switch (type) {
            case 0:
                top = mCropRect.top;
                left = mCropRect.left;
                break;
            case 1:
                top = mCropRect.top;
                left = mCropRect.left + mCropRect.width() / 2F;
                break;
            case 2:
                top = mCropRect.top;
                left = mCropRect.right;
                break;
            case 3:
                top = mCropRect.top + mCropRect.height() / 2F;
                left = mCropRect.right;
                break;
            case 4:
                top = mCropRect.bottom;
                left = mCropRect.right;
                break;
            case 5:
                top = mCropRect.bottom;
                left = mCropRect.left + mCropRect.width() / 2F;
                break;
            case 6:
                top = mCropRect.bottom;
                left = mCropRect.left;
                break;
            case 7:
                top = mCropRect.top + mCropRect.height() / 2F;
                left = mCropRect.left;
                break;
            default:
                break;
        }
        mHandles.get(type).set(left, top);
    }

    /**
     * Returns early before the first layout. The progress rect is reset to zero width at the box's
     * left edge, spanning the box height.
     */
    public void relocateMasks() {
        if (mCropRect == null) {
            return;
        }

        if (mProgressRect == null) {
            mProgressRect = new RectF();
        }

        mProgressRect.set(mCropRect.left, mCropRect.top, mCropRect.left, mCropRect.bottom);

        for (int i = 0; i < mMasks.size(); i++) {
            relocateMask(i);
        }
    }

    /**
     * The four rects form a pinwheel: the top strip runs from the box's left edge to the view's
     * right edge, the right strip runs down from the box top, and so on. They cover the outside of
     * the box without overlapping, so the translucent paint never doubles.
     */
    private void relocateMask(int type) {
        float left = 0;
        float top = 0;
        float right = 0;
        float bottom = 0;
        switch (type) {
            case 0:
                left = mCropRect.left;
                top = 0;
                right = getWidth();
                bottom = mCropRect.top;
                break;
            case 1:
                left = mCropRect.right;
                top = mCropRect.top;
                right = getWidth();
                bottom = getHeight();
                break;
            case 2:
                left = 0;
                top = mCropRect.bottom;
                right = mCropRect.right;
                bottom = getHeight();
                break;
            case 3:
                left = 0;
                top = 0;
                right = mCropRect.left;
                bottom = mCropRect.bottom;
                break;
            default:
                break;
        }
        mMasks.get(type).set(left, top, right, bottom);
    }

    /**
     * Only the first call multiplies the sizes, and each result is truncated to an int. The margin
     * is not scaled but set to a third of the current height; for example, 900 px gives 300. The
     * paints are recreated every time.
     */
    private void scaleDrawSizes(float scale) {
        if (!sIsScaled) {
            sHandleHalfSize = (int) (sHandleHalfSize * scale);
            sHandleSensitivity = (int) (sHandleSensitivity * scale);
            sHandleStrokeSize = (int) (sHandleStrokeSize * scale);
            sBorderStrokeSize = (int) (sBorderStrokeSize * scale);
            sMinHeight = (int) (sMinHeight * scale);
            sMinWidth = (int) (sMinWidth * scale);
            sProgressStep = (int) (sProgressStep * scale);
            sIsScaled = true;
            sCropBoxMargin = getHeight() / 3;
        }

        initPaint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Sizes and the box depend on getWidth and getHeight, which are zero before layout, so
        // setup is deferred to the first draw.
        if (mCropRect == null) {
            float scaleSize = getHeight() / 480F;
            scaleDrawSizes(scaleSize);
            initCropRect();
            relocateHandles();
            relocateMasks();
        }

        // Drawing order matters: the masks dim the image, and the border, handles and strip are
        // drawn on top.
        canvas.drawRect(0, 0, getWidth(), getHeight(), mBgPaint);

        drawBgImage(canvas);
        drawMask(canvas);
        drawCropRect(canvas);
        drawHandles(canvas);
        drawProgressRect(canvas);
    }

    private void drawMask(Canvas canvas) {
        for (int i = 0; i < mMasks.size(); i++) {
            canvas.drawRect(mMasks.get(i), mMaskPaint);
        }
    }

    private void drawCropRect(Canvas canvas) {
        canvas.drawRect(mCropRect, mCropPaint);
    }

    /**
     * A new horizontal gradient, from transparent to opaque cyan, is built on every draw. It
     * follows the progress rect's current left and right edges.
     */
    private void drawProgressRect(Canvas canvas) {
        Shader shader = new LinearGradient(mProgressRect.left,
                mProgressRect.top,
                mProgressRect.right,
                mProgressRect.top,
                Color.TRANSPARENT,
                0xFF00FFFF,
                Shader.TileMode.MIRROR); // 线性渐变
        mProgressPaint.setShader(shader);
        canvas.drawRect(mProgressRect, mProgressPaint);
    }

    /**
     * Only the four corners are drawn; the edge midpoints stay hit-testable without being shown.
     */
    private void drawHandles(Canvas canvas) {
        drawCornerHandle(canvas, 0);
        drawCornerHandle(canvas, 2);
        drawCornerHandle(canvas, 4);
        drawCornerHandle(canvas, 6);
    }

    private void drawCornerHandle(Canvas canvas, int type) {
        PointF point = mHandles.get(type);
        canvas.drawCircle(point.x, point.y, sHandleHalfSize, mHandlePaint);
    }

    /**
     * The listener keeps the gesture's start point, so onEndMove can tell a tap from a real move.
     */
    private void initListener() {
        setOnTouchListener(new MultiTouchListener() {
            private float startX;

            private float startY;

            @Override
            public boolean onZoom(float scale, MultiPointDirection direction) {
                // A pinch before the first draw is consumed but ignored.
                if (mCropRect == null) {
                    return true;
                }

                invalidateF(mCropRect.left - sHandleHalfSize,
                        mCropRect.top - sHandleHalfSize,
                        mCropRect.right + sHandleHalfSize,
                        mCropRect.bottom + sHandleHalfSize);
                if (direction == MultiPointDirection.VERTICAL
                        || direction == MultiPointDirection.DIAGONAL) {

                    // Each side moves by half the gap between the target height and the current
                    // height. For example, a start height of 300, scale 1.2 and a current height
                    // of 300 give 30, so the top rises 30 and the bottom drops 30, reaching 360.
                    // Shrinking stops once the height is at or below sMinHeight; growing is always
                    // allowed.
                    float distance = (mInitZoomHeight * scale - mCropRect.height()) / 2;

                    if (mCropRect.height() > sMinHeight || distance > 0) {
                        mCropRect.top -= distance;
                        mCropRect.bottom += distance;
                    }
                }

                if (direction == MultiPointDirection.HORIZONTAL
                        || direction == MultiPointDirection.DIAGONAL) {

                    float distance = (mInitZoomWidth * scale - mCropRect.width()) / 2;
                    if (mCropRect.width() > sMinWidth || distance > 0) {
                        mCropRect.left -= distance;
                        mCropRect.right += distance;
                    }
                }

                // Each edge is clamped to mBounds, so a pinch can never push the box beyond the
                // image.
                if (mCropRect.left < mBounds.left) {
                    mCropRect.left = mBounds.left;
                }

                if (mCropRect.top < mBounds.top) {
                    mCropRect.top = mBounds.top;
                }

                if (mCropRect.right > mBounds.right) {
                    mCropRect.right = mBounds.right;
                }

                if (mCropRect.bottom > mBounds.bottom) {
                    mCropRect.bottom = mBounds.bottom;
                }

                relocateHandles();
                relocateMasks();
                if (mIsTablet || mInitScale < 1) {
                    invalidateF(-mBounds.left,
                            -mBounds.top,
                            mBounds.right + mBounds.width() + sHandleHalfSize * 2,
                            mBounds.bottom + mBounds.height() + sHandleHalfSize * 2);
                } else {
                    invalidateF(0, 0, mCropRect.right + sHandleHalfSize, mCropRect.bottom + sHandleHalfSize);
                }

                return true;
            }

            // Hit-testing runs first, so the selection is known before any drag events arrive. The
            // box size is saved as the base for later zoom factors.
            @Override
            public void onSetStart(float x, float y) {
                startX = x;
                startY = y;
                checkActionDown((int) x, (int) y);
                mInitZoomHeight = mCropRect.height();
                mInitZoomWidth = mCropRect.width();
            }

            @Override
            public boolean onDrag(float dx, float dy) {
                // Only a body or handle selection reacts to a drag; with -2, the event is reported
                // as not handled.
                if (mSelectedHandleIdx > -2) {
                    move((int) dx, (int) dy);
                    return true;
                }

                return false;
            }

            @Override
            public void onEndMove(float x, float y) {
                // A move counts only if it travels more than 10 px on either axis. The selection
                // is then cleared, so later drags do nothing until the next touch, and the
                // automatic zoom check runs.
                if (Math.abs(x - startX) > 10 || Math.abs(y - startY) > 10) {
                    if (mSelectedHandleIdx >= -1) {
                        mSelectedHandleIdx = -2;

                        autoAdjustCropBox();
                    }
                }
            }
        });
    }

    /**
     * Handles are tried in sHandleOrderIdx order, so where a corner zone overlaps an edge band,
     * the corner wins. A point inside the box but on no handle selects the body. A miss leaves -2.
     */
    private boolean checkActionDown(int x, int y) {
        mSelectedHandleIdx = -2;

        for (int i : sHandleOrderIdx) {
            if (isInHandle(x, y, i)) {
                mSelectedHandleIdx = i;
                return true;
            }
        }

        if (mCropRect.contains(x, y)) {
            mSelectedHandleIdx = -1;
            return true;
        }

        return false;
    }

    /**
     * Corner zones reach inward past the corner by twice the half-size plus the sensitivity, and
     * outward only by the sensitivity. For example, with a half-size of 11 and a sensitivity of
     * 12, a top-left handle at (100,100) accepts x and y from 88 to 134. Edge zones are bands
     * spanning the full box width or height.
     */
    private boolean isInHandle(int x, int y, int type) {
        PointF point = mHandles.get(type);
        RectF sensitivity = new RectF();
        switch (type) {
            case 0: // 左上
                sensitivity.set(
                        point.x - sHandleSensitivity,
                        point.y - sHandleSensitivity,
                        point.x + sHandleHalfSize * 2 + sHandleSensitivity,
                        point.y + sHandleHalfSize * 2 + sHandleSensitivity);
                break;
            case 2: // 右上
                sensitivity.set(
                        point.x - sHandleHalfSize * 2 - sHandleSensitivity,
                        point.y - sHandleSensitivity,
                        point.x + sHandleSensitivity,
                        point.y + sHandleHalfSize * 2 + sHandleSensitivity);
                break;
            case 4: // 右下
                sensitivity.set(
                        point.x - sHandleHalfSize * 2 - sHandleSensitivity,
                        point.y - sHandleHalfSize * 2 - sHandleSensitivity,
                        point.x + sHandleSensitivity,
                        point.y + sHandleSensitivity);
                break;
            case 6: // 左下
                sensitivity.set(
                        point.x - sHandleSensitivity,
                        point.y - sHandleHalfSize * 2 - sHandleSensitivity,
                        point.x + sHandleHalfSize * 2 + sHandleSensitivity,
                        point.y + sHandleSensitivity);
                break;
            case 1: // 1/5 上中下
            case 5:
                sensitivity.set(
                        mCropRect.left,
                        point.y - sHandleHalfSize - sHandleSensitivity,
                        mCropRect.right,
                        point.y + sHandleHalfSize + sHandleSensitivity);
                break;
            case 3: // 3/7 右左
            case 7:
                sensitivity.set(
                        point.x - sHandleHalfSize - sHandleSensitivity,
                        mCropRect.top,
                        point.x + sHandleHalfSize + sHandleSensitivity,
                        mCropRect.bottom);
                break;
            default:
                break;
        }

        return sensitivity.contains(x, y);
    }

    /**
     * The region around the old box is invalidated first, so the area the box leaves is redrawn.
     */
    private void move(int dx, int dy) {
        if (mSelectedHandleIdx < -1 || mCropRect == null) {
            return;
        }
        invalidateF(mCropRect.left - sHandleHalfSize,
                mCropRect.top - sHandleHalfSize,
                mCropRect.right + sHandleHalfSize * 2,
                mCropRect.bottom + sHandleHalfSize * 2);
        switch (mSelectedHandleIdx) {
            case -1:
                // The whole box stops at the image edges, keeping its size.
                mCropRect.offset(Math.max(mBounds.left - mCropRect.left, Math.min(dx, mBounds.right - mCropRect.right)),
                        Math.max(mBounds.top - mCropRect.top, Math.min(dy, mBounds.bottom - mCropRect.bottom)));

                // When the box is thinner than the minimum, which only follows a handle drag, the
                // vertical move is undone if the box touches the image edge.
                if(mCropRect.height() <sMinHeight){
                    if(mCropRect.left <= mBounds.left
                    || mCropRect.top   <= mBounds.top
                    || mCropRect.right >= mBounds.right
                        || mCropRect.height() >= mBounds.height()){
                        mCropRect.offset(0, -dy);
                    }
                }

                if(mCropRect.width() <sMinWidth){
                    if(mCropRect.left <= mBounds.left
                            || mCropRect.top  <= mBounds.top
                            || mCropRect.right >= mBounds.right
                            || mCropRect.height() >= mBounds.height()){
                        mCropRect.offset(-dx, 0);
                    }
                }

                break;
            // Each edge moves only while that dimension is above the minimum, or when the drag
            // grows the box. One large step can still end below the minimum; after that, only
            // growing moves apply. For example, with a width of 202 and a minimum of 200, dx +10
            // on the left edge leaves a width of 192.
            case 0: // 左上
                if (mCropRect.width() > sMinWidth
                        || dx < 0) {
                    mCropRect.left += dx;
                }

                if (mCropRect.height() > sMinHeight
                        || dy < 0) {
                    mCropRect.top += dy;
                }

                break;
            case 2: // 右上
                if (mCropRect.width() > sMinWidth
                        || dx > 0) {
                    mCropRect.right += dx;
                }

                if (mCropRect.height() > sMinHeight
                        || dy < 0) {
                    mCropRect.top += dy;
                }
                break;
            case 4: // 右下
                if (mCropRect.width() > sMinWidth
                        || dx > 0) {
                    mCropRect.right += dx;
                }

                if (mCropRect.height() > sMinHeight
                        || dy > 0) {
                    mCropRect.bottom += dy;
                }
                break;
            case 6: // 左下
                if (mCropRect.width() > sMinWidth
                        || dx < 0) {
                    mCropRect.left += dx;
                }

                if (mCropRect.height() > sMinHeight
                        || dy > 0) {
                    mCropRect.bottom += dy;
                }
                break;
            case 1: // 1/5 上下
                if (mCropRect.height() > sMinHeight
                        || dy < 0) {
                    mCropRect.top += dy;
                }
                break;
            case 5:
                if (mCropRect.height() > sMinHeight
                        || dy > 0) {
                    mCropRect.bottom += dy;
                }
                break;
            case 3: // 3/7 左右
                if (mCropRect.width() > sMinWidth
                        || dx > 0) {
                    mCropRect.right += dx;
                }
                break;
            case 7:
                if (mCropRect.width() > sMinWidth
                        || dx < 0) {
                    mCropRect.left += dx;
                }
                break;
            default:
                break;
        }

        // This final clamp keeps every edge within mBounds, whatever the handle case did.
        if (mCropRect.left < mBounds.left) {
            mCropRect.left = mBounds.left;
        }

        if (mCropRect.top < mBounds.top) {
            mCropRect.top = mBounds.top;
        }

        if (mCropRect.right > mBounds.right) {
            mCropRect.right = mBounds.right;
        }

        if (mCropRect.bottom > mBounds.bottom) {
            mCropRect.bottom = mBounds.bottom;
        }

        relocateHandles();
        relocateMasks();
        if (mIsTablet || mInitScale < 1) {
            invalidateF(-mBounds.left,
                    -mBounds.top,
                    mBounds.right + mBounds.width() + sHandleHalfSize * 2,
                    mBounds.bottom + mBounds.height() + sHandleHalfSize * 2);
        } else {
            if (mSrcImage.getWidth() < mBounds.width()) {
                invalidateF(0, 0, mCropRect.right + sHandleHalfSize, mCropRect.bottom + sHandleHalfSize);
            } else {
                invalidateF(-mBounds.left, -mBounds.top, mCropRect.right + sHandleHalfSize * 2, mCropRect.bottom + sHandleHalfSize * 2);
            }
        }
    }

    /**
     * Zooming out takes priority; zooming in is checked only when no zoom-out is needed. A scale
     * of 1 means nothing happens.
     */
    private void autoAdjustCropBox() {
        if (mSrcImage == null) {
            return;
        }

        float scale = checkAutoZoomOut();

        if (scale == 1) {
            scale = checkAutoZoomIn();
        }

        if (scale != 1) {
            PointF offset = new PointF();
            checkAutoOffset(scale, offset);
            ImageRunnable runner = new ImageRunnable();
            runner.setTransform(scale, (int) offset.x, (int) offset.y);
            runner.setDoneCallback(new DoneCallback() {
                @Override
                public void onDone() {
                    // After the animation, mBounds is recomputed as the image's mapped rect
                    // clipped to the view. If the image lies entirely off-screen, intersect fails
                    // and mBounds stays unchanged.
                    RectF srcRect = new RectF();
                    RectF dstRect = new RectF();
                    srcRect.set(0, 0, mSrcImage.getWidth(), mSrcImage.getHeight());
                    mMatrix.mapRect(dstRect, srcRect);

                    if (dstRect.intersect(0, 0, getWidth(), getHeight())) {
                        mBounds.set((int) dstRect.left, (int) dstRect.top, (int) dstRect.right, (int) dstRect.bottom);
                    }

                    postInvalidate((int) -mBounds.left, (int) -mBounds.top, (int) mBounds.right, (int) mBounds.bottom);
                }
            });
            post(runner);
        }
    }

    /**
     * 计算平移量：让图片居中，图片超出窗口时保证裁剪框留在窗口内
     */
    private void checkAutoOffset(float scale, PointF offset) {
        // The crop box is scaled about the origin, like the image in ImageRunnable, so their
        // positions after the offset match. For example, with a view width of 1080 and a scaled
        // image 800 wide at left 100, offset.x is 140 - 100 = 40. With an image 1600 wide at left
        // -200, offset.x is -260 + 200 = -60, and a shifted crop right edge of 1100 would reduce
        // it by a further 20.
        Matrix dstMatrix = new Matrix();
        dstMatrix.set(mMatrix);
        dstMatrix.postScale(scale, scale);

        RectF imageBounds = new RectF();
        imageBounds.set(0, 0, mSrcImage.getWidth(), mSrcImage.getHeight());
        dstMatrix.mapRect(imageBounds);

        RectF cropRect = new RectF();
        cropRect.set(mCropRect.left * scale, mCropRect.top * scale, mCropRect.right * scale, mCropRect.bottom * scale);

        if (imageBounds.width() < getWidth()) {
            offset.x = (getWidth() - imageBounds.width()) / 2 - imageBounds.left;
        } else {
            offset.x = (getWidth() - imageBounds.width()) / 2 - imageBounds.left;
            cropRect.offset(offset.x, 0);
            if (cropRect.left < 0) {
                offset.x += 0 - cropRect.left;
            } else if (cropRect.right > getWidth()) {
                offset.x += getWidth() - cropRect.right;
            }
        }

        if (imageBounds.height() < getHeight()) {
            offset.y = (getHeight() - imageBounds.height()) / 2 - imageBounds.top;
        } else {
            offset.y = (getHeight() - imageBounds.height()) / 2 - imageBounds.top;
            cropRect.offset(0, offset.y);
            if (cropRect.top < 0) {
                offset.y += 0 - cropRect.top;
            } else if (cropRect.bottom > getHeight()) {
                offset.y += getHeight() - cropRect.bottom;
            }
        }
    }

    /**
     * 决定是否要对图片自动缩小
     */
    private float checkAutoZoomOut() {
        // A scale of 1 means the mapped image already fits the view on both axes.
        RectF imageBounds = new RectF(0, 0, mSrcImage.getWidth(), mSrcImage.getHeight());
        mMatrix.mapRect(imageBounds);

        if (imageBounds.width() <= getWidth() && imageBounds.height() <= getHeight()) {
            return 1;
        }

        // Landscape images fit by width and the others by height. The box-size checks that follow
        // decide whether that factor is used.
        float zoomOut = mSrcImage.getHeight() < mSrcImage.getWidth() ? getWidth() / imageBounds.width() : getHeight() / imageBounds.height();

        if (mCropRect.width() >= mBounds.width() - sCropBoxMargin * 2) {
            // 裁剪框宽度接近图像宽度
            return Math.max(Math.max(0.5F, sMinHeight / mCropRect.height()), zoomOut);
        } else if (mCropRect.height() >= mBounds.height() - sCropBoxMargin * 2) {
            // 裁剪框高度接近图像高度
            return Math.max(Math.max(0.5F, sMinWidth / mCropRect.width()), zoomOut);
        }

        return 1;
    }

    /**
     * 决定是否需要自动放大
     */
    private float checkAutoZoomIn() {
        // Returns 1 when either mapped dimension already reaches mMaxScale times the source size.
        RectF imageBounds = new RectF(0, 0, mSrcImage.getWidth(), mSrcImage.getHeight());
        mMatrix.mapRect(imageBounds);

        if (imageBounds.width() >= mSrcImage.getWidth() * mMaxScale || imageBounds.height() >= mSrcImage.getHeight() * mMaxScale) {
            return 1;
        }

        // This is the factor still available before hitting mMaxScale. For example, mMaxScale 3, a
        // source width of 1000 and a displayed width of 1500 give 2.
        float maxScale = mMaxScale * mSrcImage.getWidth() / imageBounds.width();

        // Zooming in is capped at 2x, at the factor that would make the box as tall or as wide as
        // mBounds, and at the remaining maxScale. The narrow test allows two margins, but the
        // short test allows only one.
        if (mCropRect.width() <= sMinWidth + sCropBoxMargin * 2) {
            // 裁剪框太窄
            return Math.min(Math.min(2F, mBounds.height() / mCropRect.height()), maxScale);
        } else if (mCropRect.height() <= sMinHeight + sCropBoxMargin) {
            // 裁剪框太矮
            return Math.min(Math.min(2F, mBounds.width() / mCropRect.width()), maxScale);
        }

        return 1;
    }
}
