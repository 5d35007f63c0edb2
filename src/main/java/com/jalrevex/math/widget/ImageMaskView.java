/*
 * Abstract base view that fits a source bitmap inside its area with a uniform scale and centers
 * it. It keeps the resulting transform in mMatrix and the drawn image rectangle in mBounds, for
 * subclasses to draw with and build on. destroy recycles the bitmap, and drawBgImage skips a
 * recycled one.
 */
package com.jalrevex.math.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public abstract class ImageMaskView extends View {
    protected final RectF mBounds = new RectF();// 以View为标准
    protected final Matrix mMatrix = new Matrix();
    //本背景图片
    protected Bitmap mSrcImage;
    protected int mMaxScale = 2;
    protected float mInitScale = 1.0F;
    protected boolean mIsTablet = false;

    public ImageMaskView(Context context) {
        super(context);
    }

    public ImageMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSrcImage(Bitmap bitmap) {
        mSrcImage = bitmap;
        // The fit is computed in a posted runnable, so getWidth and getHeight are read on a later
        // main-thread pass instead of inside the caller.
        post(new Runnable() {
            @Override
            public void run() {
                updateImageBound();
            }
        });
    }

    @Override
    public Matrix getMatrix() {
        return mMatrix;
    }

    protected void updateImageBound() {
        if (mSrcImage == null) {
            return;
        }
        final int width = mSrcImage.getWidth();
        final int height = mSrcImage.getHeight();
        float scaleX = (float) getWidth() / width;
        float scaleY = (float) getHeight() / height;
        // Uses the smaller ratio so the whole bitmap fits: a 1080x1920 view and a 540x540 bitmap
        // give scale 2, mMaxScale 4, dx 0 and dy 420, so mBounds spans 0,420 to 1080,1500.
        final float scale = scaleX < scaleY ? scaleX : scaleY;
        mInitScale = scale;
        mMaxScale = (int) scale + 2;
        float dx = (getWidth() - width * scale) / 2.0f;
        float dy = (int) (getHeight() - height * scale) / 2;
        mBounds.left = dx;
        mBounds.right = getWidth() - dx;
        mBounds.top = dy;
        mBounds.bottom = getHeight() - dy;
        mMatrix.reset();
        mMatrix.postScale(scale, scale);
        mMatrix.postTranslate(dx, dy);
    }

    protected void drawBgImage(Canvas canvas) {
        if (mSrcImage != null && !mSrcImage.isRecycled() && mMatrix != null) {
            canvas.drawBitmap(mSrcImage, mMatrix, null);
        }
    }

    protected void invalidateF(float left, float top, float right, float bottom) {
        // Rounds each float edge by adding one half and truncating, so 10.6 becomes 11 for
        // non-negative values.
        invalidate((int) (left + 0.5D), (int) (top + 0.5D), (int) (right + 0.5D), (int) (bottom + 0.5D));
    }

    public void destroy() {
        if (mSrcImage != null && !mSrcImage.isRecycled()) {
            mSrcImage.recycle();
        }
        mSrcImage = null;
    }
}
