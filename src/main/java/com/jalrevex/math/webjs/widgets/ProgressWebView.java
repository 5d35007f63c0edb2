package com.jalrevex.math.webjs.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import com.jalrevex.math.util.DensityUtil;
import com.jalrevex.math.webjs.jsbridge.BridgeWebView;

/**
 * Bridge WebView with a thin horizontal progress bar along its top. The bar starts hidden; the
 * screen drives it through getProgressBar(), since the chrome client is the screen's own.
 */
@SuppressWarnings("deprecation")
public class ProgressWebView extends BridgeWebView {

    private ProgressBar mProgressBar;

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setVisibility(View.GONE);
        addView(mProgressBar, new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DensityUtil.dip2px(context, 3), 0, 0));
    }

    public ProgressBar getProgressBar() {
        return mProgressBar;
    }
}
