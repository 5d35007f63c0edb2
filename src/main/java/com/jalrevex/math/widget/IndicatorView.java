/*
 * A checkable row that inflates a text view and an image indicator into itself and fills them from
 * XML attributes or setters. Each setter stores its value in a field and pushes it to the child
 * view only once that view is bound. Values given during construction are therefore cached and
 * replayed in onFinishInflate. toggleIndicator plays the in or out animation on the image and does
 * nothing until both animations are set.
 */
package com.jalrevex.math.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrevex.math.R;
import com.zyt.common.util.SimpleAnimationListener;

/**
 * A toggle indicator that display the text and indicator.
 */
public class IndicatorView extends JYLinearLayout {

    private int mIndicator;
    private String mText;

    private ImageView mIndicatorView;
    private TextView mTextView;

    private Animation mInAnimation;
    private Animation mOutAnimation;

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public IndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public IndicatorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // attachToRoot is true, so the layout's children become children of this view and are
        // later found with findViewById.
        LayoutInflater.from(context).inflate(R.layout.search_filter_item_view, this, true);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.IndicatorView, defStyleAttr, 0);
        // Styleable indices: 0 text, 1 in animation, 2 out animation, 3 indicator.
        int res = array.getResourceId(R.styleable.IndicatorView_ivToggleIcon, 0);
        // getResourceId returns the default 0 when the attribute is absent, so only attributes
        // actually given reach a setter. The child views are not bound yet, so these setters only
        // cache their values.
        if (res > 0) setIndicator(res);
        res = array.getResourceId(R.styleable.IndicatorView_ivCaption, 0);
        if (res > 0) setText(res);
        res = array.getResourceId(R.styleable.IndicatorView_ivInAnim, 0);
        if (res > 0) setInAnimation(context, res);
        res = array.getResourceId(R.styleable.IndicatorView_ivOutAnim, 0);
        if (res > 0) setOutAnimation(context, res);
        array.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children come from the layout inflated in init. Binding them here and then calling
        // the setters again applies the text and indicator cached before the views existed.
        mTextView = findViewById(R.id.text);
        mIndicatorView = findViewById(R.id.indicator);
        // Initialize the TextView.
        setText(mText);
        setIndicator(mIndicator);
    }

    public void toggleIndicator(boolean in) {
        // Both animations are required; with either one missing the call is a no-op, whichever
        // direction is asked.
        if (mInAnimation == null || mOutAnimation == null) return;
        if (in) {
            mIndicatorView.startAnimation(mInAnimation);
        } else {
            mIndicatorView.startAnimation(mOutAnimation);
            // The listener is set on each out toggle and replaces any earlier one on that shared
            // Animation; when the animation ends it clears the view's animation. The in branch
            // leaves its animation attached.
            mOutAnimation.setAnimationListener(new SimpleAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    super.onAnimationEnd(animation);
                    mIndicatorView.clearAnimation();
                }
            });
        }
    }

    public void setIndicator(int resId) {
        mIndicator = resId;
        if (mIndicatorView != null) {
            mIndicatorView.setImageResource(resId);
        }
    }

    public void setText(int resId) {
        // A resId of 0 or below gives an empty string instead of a resource lookup, so setText(0)
        // clears the text.
        String text = "";
        if (resId > 0) {
            text = getResources().getString(resId);
        }
        setText(text);
    }

    public void setText(String text) {
        mText = text;
        if (mTextView != null) {
            mTextView.setText(mText);
        }
    }

    public String getText() {
        return mText;
    }

    public Animation getInAnimation() {
        return mInAnimation;
    }

    public IndicatorView setInAnimation(Animation animation) {
        mInAnimation = animation;
        return this;
    }

    public Animation getOutAnimation() {
        return mOutAnimation;
    }

    public IndicatorView setOutAnimation(Animation animation) {
        mOutAnimation = animation;
        return this;
    }

    public void setInAnimation(Context context, int id) {
        setInAnimation(AnimationUtils.loadAnimation(context, id));
    }

    public void setOutAnimation(Context context, int id) {
        setOutAnimation(AnimationUtils.loadAnimation(context, id));
    }
}
