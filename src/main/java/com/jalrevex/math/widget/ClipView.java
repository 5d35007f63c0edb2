/*
 * Draws a circular crop window: the screen is covered with a half-transparent black mask except
 * for a circle, which gets a white outline. The circle is recomputed in every onDraw from the
 * display size and the status bar height. The getters return the values of the last draw, so they
 * mean something only after the view has drawn. One listener, if set, is called at the end of
 * every draw.
 */
package com.jalrevex.math.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.jalrevex.math.util.DensityUtil;
import com.jalrevex.math.util.Utils;

/**
 * 圆形裁切视图
 */
public class ClipView extends View {

    private Paint mCropPaint, mMaskPaint;
    private Activity mActivity;
    public static final int DEFAULT_HORIZONTAL_MARGIN = 50;
    public static final int CLIP_BORDER_WIDTH = 5;// 裁切圆的边框
    private float mRadius;
    private int mCircleX;
    private int mCircleY;

    private OnDrawCompleteListener mOnDrawCompleteListener;

    public interface OnDrawCompleteListener {
        void onDrawComplete();
    }

    public ClipView(Context context) {
        super(context);
        init(context);
    }

    public ClipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ClipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Display metrics and the status bar height are read from the Activity, so any other
        // context is rejected with an IllegalArgumentException.
        if (context instanceof Activity) {
            this.mActivity = (Activity) context;
        } else {
            throw new IllegalArgumentException("");
        }
        mCropPaint = new Paint();
        mCropPaint.setStyle(Paint.Style.STROKE);
        mCropPaint.setAntiAlias(true);
        mCropPaint.setColor(Color.argb(255, 255, 255, 255));
        mCropPaint.setStrokeWidth(CLIP_BORDER_WIDTH);

        mMaskPaint = new Paint();
        mMaskPaint.setStyle(Paint.Style.FILL);
        mMaskPaint.setAntiAlias(true);
        mMaskPaint.setColor(Color.argb(128, 0, 0, 0));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = DensityUtil.getDisplayMetrics(mActivity).widthPixels;
        int height = DensityUtil.getDisplayMetrics(mActivity).heightPixels;
        Path cropPath = new Path();
        int deltaHeight = Utils.getStatusBarHeight(mActivity);

        // Half the shorter screen side less two margins, computed in integers: 1080 by 1920 gives
        // (1080 - 100) / 2 = 490, so the centre x below is 540.
        mRadius = (width > height ? height - DEFAULT_HORIZONTAL_MARGIN * 2 : width - DEFAULT_HORIZONTAL_MARGIN * 2) / 2;

        mCircleX = (int) (mRadius + DEFAULT_HORIZONTAL_MARGIN);
        // Centred vertically in the screen height minus the status bar; with 1920 and a 60-pixel
        // bar, y is 930 and getCropTop returns 440.
        mCircleY = (height - deltaHeight) / 2;

        cropPath.addCircle(mCircleX, mCircleY, this.mRadius, Path.Direction.CW);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            // Hardware-accelerated canvases before API 18 do not support clipPath, so API 11 to 17
            // fall back to software drawing.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        }
        canvas.save();
        // clipPath可能抛出异常，此时忽略裁切
        try {
            // DIFFERENCE excludes the circle from the clip, so the mask paints everywhere but the
            // crop window; if clipping throws, the mask also covers the circle.
            canvas.clipPath(cropPath, Region.Op.DIFFERENCE);
        } catch (Exception e) {

        }

        // The mask's top and height use the margin converted from dp, while the circle uses the
        // margin as raw pixels.
        canvas.drawRect(0, DensityUtil.dip2px(mActivity, DEFAULT_HORIZONTAL_MARGIN), width, DensityUtil.dip2px(mActivity, DEFAULT_HORIZONTAL_MARGIN) + deltaHeight + getHeight(), mMaskPaint);
        // Restoring before the outline keeps the clip from cutting off the stroke's inner half.
        canvas.restore();

        canvas.drawPath(cropPath, mCropPaint);
        if (mOnDrawCompleteListener != null) {
            mOnDrawCompleteListener.onDrawComplete();
        }
    }

    public float getRadius() {
        return mRadius;
    }

    public int getCircleX() {
        return mCircleX;
    }

    public int getCircleY() {
        return mCircleY;
    }

    public float getCropTop() {
        return mCircleY - mRadius;
    }

    public void addOnDrawCompleteListener(OnDrawCompleteListener listener) {
        // Only one listener is kept; a new one replaces the old.
        this.mOnDrawCompleteListener = listener;
    }

    public void removeOnDrawCompleteListener() {
        this.mOnDrawCompleteListener = null;
    }

}
