/*
 * Grid view that, when given attributes, turns a string-array resource into a list of styled
 * TextViews and colors them from an int-array resource, matching colors to texts by position.
 * Texts must be set before colors, because setColors only touches views already in the list.
 */
package com.jalrevex.math.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.TextView;

import com.jalrevex.math.R;

import java.util.ArrayList;
import java.util.List;

public class CompositionHotView extends GridView {
    /**
     * One TextView per text, in array order; setColors indexes into this list.
     */
    private List<TextView> mTextViewList = new ArrayList<>();
    private String[] mTexts;
    private int mColorArrayId;
    /**
     * Without attributes nothing is read, so the list stays empty until setTexts is called.
     */
    public CompositionHotView(Context context) {
        super(context);
    }

    public CompositionHotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public CompositionHotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }
    /**
     * Every constructor given attributes reads the styled ones.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CompositionHotView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr);
    }


    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CompositionHotView, defStyleAttr, 0);
        // index 1: text array resource
        int compositionHotTextId = typedArray.getResourceId(R.styleable.CompositionHotView_hotTexts, 0);
        // A resource id of 0 means the attribute was not set. Texts are loaded first so the color
        // step has views to color.
        if (compositionHotTextId > 0 ) {
            setTexts(compositionHotTextId, context);
        }
        // index 0: color array resource
        int compositionHotTextColorId = typedArray.getResourceId(R.styleable.CompositionHotView_hotColors, 0);
        if (compositionHotTextColorId > 0) {
            setColors(compositionHotTextColorId);
        }
        typedArray.recycle();
    }

    public void setTexts(String[] texts, Context context) {
        mTexts = texts;
        // New views are appended without clearing, so a second call adds to the earlier ones; a
        // null or empty array adds none.
        if (mTexts != null && mTexts.length > 0) {
            for (String text : texts) {
                TextView textView = new TextView(context);
                textView.setBackgroundResource(R.drawable.bg_keypad_top);
                textView.setText(text);
                mTextViewList.add(textView);
            }
        }
    }

    public void setTexts(int compositionHotTextId, Context context) {
        String[] texts = null;
        // A non-positive id passes null on, which adds no views.
        if (compositionHotTextId > 0)
            texts = getResources().getStringArray(compositionHotTextId);

        setTexts(texts, context);
    }

    public void setColors(int textColorArrayId) {
        mColorArrayId = textColorArrayId;
        // Colors apply only to views already created; views added later keep the default color.
        // The color array needs at least as many entries as there are views: with 5 views and 4
        // colors, the fifth lookup throws.
        if (mColorArrayId > 0 && mTextViewList.size() > 0) {
            int[] textColors = getResources().getIntArray(mColorArrayId);

            for(int i = 0; i < mTextViewList.size(); i++) {
                mTextViewList.get(i).setTextColor(textColors[i]);
            }
        }
    }


}
