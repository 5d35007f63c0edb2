// Stand-in for android.support.v4.widget.DrawerLayout of Google's later support library (r7, the
// newest served, has none). A small working version: the first child is the content, a child with
// layout_gravity start/left or end/right is a drawer that slides in over it; openDrawer,
// closeDrawer and isDrawerOpen, a drawer listener, a shadow at the drawer's edge, a dimmed scrim
// over the content, and a tap on the scrim closes the drawer. No dragging.
package android.support.v4.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class DrawerLayout extends ViewGroup {

    public static final int STATE_IDLE = 0;

    private static final int SCRIM_COLOR = 0x99000000;

    private DrawerListener mListener;
    private Drawable mShadow;
    private int mShadowGravity;

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }

    public DrawerLayout(Context context) {
        this(context, null);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setDrawerListener(DrawerListener listener) {
        mListener = listener;
    }

    public void setDrawerShadow(int resId, int gravity) {
        mShadow = getResources().getDrawable(resId);
        mShadowGravity = gravity;
        invalidate();
    }

    public void openDrawer(View drawerView) {
        moveDrawer(drawerView, true);
    }

    public void closeDrawer(View drawerView) {
        moveDrawer(drawerView, false);
    }

    public boolean isDrawerOpen(View drawerView) {
        // Unlike the library's isDrawerOpen, which throws IllegalArgumentException for a view that
        // is not a drawer, this returns the open flag of any child, so the content child gives
        // false.
        return ((LayoutParams) drawerView.getLayoutParams()).open;
    }

    private void moveDrawer(View drawerView, boolean open) {
        LayoutParams lp = (LayoutParams) drawerView.getLayoutParams();
        if (!isDrawer(drawerView)) {
            throw new IllegalArgumentException("View " + drawerView + " is not a sliding drawer");
        }
        if (lp.open == open) {
            return;
        }
        lp.open = open;
        requestLayout();
        invalidate();
        // The listener hears the whole change at once, inside this call, with a slide offset of
        // only 1 or 0; the library animates the drawer and calls onDrawerOpened or onDrawerClosed
        // only once it settles.
        if (mListener != null) {
            mListener.onDrawerSlide(drawerView, open ? 1f : 0f);
            if (open) {
                mListener.onDrawerOpened(drawerView);
            } else {
                mListener.onDrawerClosed(drawerView);
            }
            mListener.onDrawerStateChanged(STATE_IDLE);
        }
    }

    private int absoluteGravity(View child) {
        return Gravity.getAbsoluteGravity(((LayoutParams) child.getLayoutParams()).gravity, getLayoutDirection())
                & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private boolean isDrawer(View child) {
        int gravity = absoluteGravity(child);
        return gravity == Gravity.LEFT || gravity == Gravity.RIGHT;
    }

    private View openDrawerView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawer(child) && ((LayoutParams) child.getLayoutParams()).open) {
                return child;
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The library throws IllegalArgumentException unless both specs are EXACTLY and subtracts
        // child margins and a minimum drawer margin; this takes the sizes in any mode and
        // subtracts nothing.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childWidth = isDrawer(child)
                    ? getChildMeasureSpec(widthMeasureSpec, 0, lp.width)
                    : MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            child.measure(childWidth, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            int left = 0;
            if (isDrawer(child)) {
                boolean open = ((LayoutParams) child.getLayoutParams()).open;
                if (absoluteGravity(child) == Gravity.LEFT) {
                    left = open ? 0 : -childWidth;
                } else {
                    left = open ? width - childWidth : width;
                }
            }
            child.layout(left, 0, left + childWidth, child.getMeasuredHeight());
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        View drawer = openDrawerView();
        if (drawer != null && !isDrawer(child)) {
            canvas.drawColor(SCRIM_COLOR);
        }
        if (child == drawer && mShadow != null) {
            int size = mShadow.getIntrinsicWidth() > 0 ? mShadow.getIntrinsicWidth() : 0;
            boolean left = absoluteGravity(child) == Gravity.LEFT;
            int edge = left ? child.getRight() : child.getLeft();
            mShadow.setBounds(left ? edge : edge - size, child.getTop(), left ? edge + size : edge, child.getBottom());
            mShadow.draw(canvas);
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View drawer = openDrawerView();
        // A touch outside the open drawer lands on the scrim.
        return drawer != null && (ev.getX() < drawer.getLeft() || ev.getX() >= drawer.getRight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View drawer = openDrawerView();
        if (drawer == null) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            closeDrawer(drawer);
        }
        return true;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // The library copies gravity and margins from a DrawerLayout or margin LayoutParams; this
        // keeps only width and height, so a copied drawer's params lose their gravity and the
        // child is laid out as content.
        return new LayoutParams(p.width, p.height);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public int gravity = Gravity.NO_GRAVITY;
        boolean open;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            TypedArray a = c.obtainStyledAttributes(attrs, new int[]{android.R.attr.layout_gravity});
            gravity = a.getInt(0, Gravity.NO_GRAVITY);
            a.recycle();
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
