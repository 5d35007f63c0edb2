// Stand-in for the ViewPager of Google's later support library (r7, the newest served, fills its
// pages already in setAdapter; later ones wait for the first layout). A pager's parent fragment
// that sets its adapter in onViewCreated then finds no tab fragment made yet, as SchoolFragment
// expects. r7's populate() waits while the pager has no window token, so it is given none until
// its first measure.
package android.support.v4.view;

import android.content.Context;
import android.os.IBinder;
import android.util.AttributeSet;

/**
 * Null before the first measure, unlike View, which gives its window's token once attached.
 */
public class LazyViewPager extends ViewPager {

    private boolean mMeasured;

    public LazyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public IBinder getWindowToken() {
        return mMeasured ? super.getWindowToken() : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mMeasured = true;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
