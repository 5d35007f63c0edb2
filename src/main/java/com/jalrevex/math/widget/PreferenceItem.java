/*
 * Builds a settings row by inflating item_preference into itself: text on the left and, on the
 * right, either text or an icon. Values from XML attributes or the setters are kept in fields and
 * only pushed to the child views once onFinishInflate has looked them up, which also replays the
 * stored values. The right text and right icon hide each other, so the setter called last decides
 * which is shown. Setters return the item so calls can be chained.
 */
package com.jalrevex.math.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrevex.math.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * 二级选项 Preference Item
 */
public class PreferenceItem extends RelativeLayout {
    private TextView mLeftTextView;
    private TextView mRightTextView;
    private ImageView mRightIconView;
    private String leftText;
    private String rightText;
    private int rightIconId;
    private String path;

    public PreferenceItem(Context context) {
        super(context);
        init(context, null, 0);
        // Not inflated from XML, so onFinishInflate is not called for it.
        onFinishInflate();
    }

    public PreferenceItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public PreferenceItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public void init(Context context, AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.item_preference, this, true);
        // A missing attribute yields id 0, and ids of 0 or less are skipped; at this point the
        // views are not yet found, so the setters only store values.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreferenceItem, defStyleAttr, 0);
        int id = a.getResourceId(R.styleable.PreferenceItem_leftText, 0);
        if (id > 0) {
            setLeftText(id);
        }
        id = a.getResourceId(R.styleable.PreferenceItem_rightText, 0);
        if (id > 0) {
            setRightText(id);
        }
        id = a.getResourceId(R.styleable.PreferenceItem_rightIcon, 0);
        if (id > 0) {
            setRightIcon(id);
        }
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mLeftTextView = findViewById(R.id.tv_left);
        mRightTextView = findViewById(R.id.tv_right);
        mRightIconView = findViewById(R.id.iv_right);
        setLeftText(leftText);
        setRightText(rightText);
        // Applied last, so an icon set in XML wins over right text: both setters hide the other
        // view. With no icon the right text stays shown.
        if (rightIconId > 0) {
            setRightIcon(rightIconId);
        }
    }

    private PreferenceItem setLeftText(int id) {
        // An id of 0 or less gives an empty string instead of a lookup.
        return setLeftText(id > 0 ? getResources().getString(id) : "");
    }

    public PreferenceItem setLeftText(String text) {
        leftText = text;
        if (null != mLeftTextView) {
            mLeftTextView.setText(text);
        }
        return this;
    }

    private PreferenceItem setRightText(int id) {
        return setRightText(id > 0 ? getResources().getString(id) : "");
    }

    public PreferenceItem setRightText(String text) {
        rightText = text;
        // Before the views are found this only stores the text; after, it shows the text and hides
        // the icon.
        if (null != mRightTextView && null != mRightIconView) {
            mRightTextView.setText(text);
            mRightTextView.setVisibility(VISIBLE);
            mRightIconView.setVisibility(GONE);
        }
        return this;
    }

    public PreferenceItem setRightIcon(int id) {
        // The id is kept so onFinishInflate can reapply it; only a positive id is reapplied there.
        rightIconId = id;
        if (null != mRightIconView && null != mRightTextView) {
            mRightIconView.setImageResource(id);
            mRightIconView.setVisibility(VISIBLE);
            mRightTextView.setVisibility(GONE);
        }
        return this;
    }

    public PreferenceItem setRightIcon(String absolutePath) {
        path = absolutePath;
        // A null or empty path is stored but changes nothing on screen.
        if (!TextUtils.isEmpty(path) && null != mRightIconView && null != mRightTextView) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cloneFrom(DisplayImageOptions.createSimple())
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();
            // The path is URI-decoded before loading, so percent-escaped paths are accepted; a
            // plain file path gets the file scheme the loader needs.
            ImageLoader.getInstance().displayImage(absolutePath.startsWith("/") ? "file://" + absolutePath
                    : Uri.decode(absolutePath), mRightIconView, options);
            mRightIconView.setVisibility(VISIBLE);
            mRightTextView.setVisibility(GONE);
        }
        return this;
    }

    public String getLeftText() {
        // A value never set comes back as an empty string rather than null.
        return leftText == null ? "" : leftText;
    }

    public String getRightText() {
        return rightText == null ? "" : rightText;
    }
}
