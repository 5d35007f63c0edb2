/*
 * ImageView that holds a checked flag and adds the platform's checked state to its drawable state,
 * so state-list drawables can show it; toggle and setChecked change the flag and refresh the
 * drawable state.
 */
package com.jalrevex.math.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

public class CheckedImageView extends ImageView implements Checkable{
    public static final String TAG = "CheckedImageView";
    private boolean mChecked;
    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    public CheckedImageView(Context context) {
        super(context);
    }
    public CheckedImageView(Context context, AttributeSet attrs){
        super(context, attrs);
    }
    public CheckedImageView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CheckedImageView(Context context, AttributeSet attrs, int defStyle, int styleRes){
        super(context, attrs, defStyle, styleRes);
    }
    @Override
    public int[] onCreateDrawableState(int extraSpace) {

        // Asks for one spare slot so state_checked can be merged in without outgrowing the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
    @Override
    public boolean isChecked(){
        return mChecked;
    }
    @Override
    public void toggle(){
        setChecked(!mChecked);
    }
    @Override
    public void setChecked(boolean checked){
        // Skips refreshDrawableState when the value is unchanged.
        if(mChecked == checked) {
            return;
        }
        mChecked = checked;
        refreshDrawableState();
    }
}
