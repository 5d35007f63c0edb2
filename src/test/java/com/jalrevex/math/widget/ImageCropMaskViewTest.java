package com.jalrevex.math.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ImageCropMaskViewTest {

    private ImageCropMaskView mView;
    /**
     * Crop box edges in view pixels after the first draw; the tests measure moves against them.
     */
    private int mLeft, mTop, mRight, mBottom;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mView = new ImageCropMaskView(activity, null);
        // Square 480 by 480 view, so the 480 by 240 image spans x 0 to 480 and y 120 to 360.
        activity.setContentView(mView, new ViewGroup.LayoutParams(480, 480));
        shadowOf(Looper.getMainLooper()).idle();
        // A 2:1 image fits the 480 px view with bands of 120 px above and below.
        mView.setSrcImage(Bitmap.createBitmap(480, 240, Bitmap.Config.ARGB_8888));
        shadowOf(Looper.getMainLooper()).idle();
        // The crop box is built on the first draw.
        mView.draw(new Canvas(Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
        mLeft = mView.getCropLeft();
        mTop = mView.getCropTop();
        mRight = mLeft + mView.getCropWidth();
        mBottom = mTop + mView.getCropHeight();
    }

    private void touch(int action, float x, float y) {
        // Single event at view coordinates, with zero down and event times.
        mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void assertCrop(int left, int top, int right, int bottom) {
        assertEquals(left + "," + top + "," + right + "," + bottom, mView.getCropLeft() + "," + mView.getCropTop()
                + "," + (mView.getCropLeft() + mView.getCropWidth()) + "," + (mView.getCropTop() + mView.getCropHeight()));
    }

    private void idle() {
        // Two seconds lets a posted zoom run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void dragMovesBoxAndEndingTheDragZoomsIn() {
        // The centre of the box grabs the whole box rather than a handle.
        int cx = (mLeft + mRight) / 2, cy = (mTop + mBottom) / 2;
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        touch(MotionEvent.ACTION_MOVE, cx, cy + 30);
        // The drag moves all four edges by 30 px and keeps the size.
        assertCrop(mLeft, mTop + 30, mRight, mBottom + 30);

        touch(MotionEvent.ACTION_UP, cx, cy + 30);
        idle();
        // The box counts as narrow next to the auto-zoom margin, so image and box zoom in until
        // the box is as tall as the fitted image was.
        assertEquals(240, mView.getCropHeight());
    }

    @Test
    public void handleStopsAtImageEdgeAndTapsOrOutsideTouchesDoNotAdjust() {
        // Five pixels inside the top-left corner grabs that corner's handle.
        touch(MotionEvent.ACTION_DOWN, mLeft + 5, mTop + 5);
        touch(MotionEvent.ACTION_MOVE, mLeft - 35, mTop - 95);
        // The move asks for mLeft - 40 and mTop - 100, but the corner stops at the image edge: x 0
        // and y 120.
        assertCrop(0, 120, mRight, mBottom);

        // (That gesture is left open, so no zoom starts.) A gesture under 10 px is a tap: the box
        // follows it but no zoom follows.
        touch(MotionEvent.ACTION_DOWN, 240, 240);
        touch(MotionEvent.ACTION_MOVE, 240, 245);
        touch(MotionEvent.ACTION_UP, 240, 245);
        idle();
        // The 5 px move shifts the whole box down, so the top goes from 120 to 125.
        assertCrop(0, 125, mRight, mBottom + 5);

        // Outside the box and its handles nothing is selected.
        touch(MotionEvent.ACTION_DOWN, 240, 20);
        touch(MotionEvent.ACTION_MOVE, 240, 60);
        assertCrop(0, 125, mRight, mBottom + 5);

        // The whole box dragged past the image's bottom edge stops there at its size.
        touch(MotionEvent.ACTION_DOWN, 240, 240);
        touch(MotionEvent.ACTION_MOVE, 240, 440);
        // The box keeps its height of mBottom - 120 (mBottom + 5 - 125), so its bottom sits at 360
        // and its top at 360 minus that height.
        assertCrop(0, 360 - (mBottom - 120), mRight, 360);
    }
}
