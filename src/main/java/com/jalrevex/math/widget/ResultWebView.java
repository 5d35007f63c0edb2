/*
 * Web view that passes the new vertical scroll offset to an optional listener on each scroll
 * change.
 */
package com.jalrevex.math.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ResultWebView extends WebView {
	private OnScrollListener onScrollListener;

	public ResultWebView(Context context) {
		this(context, null);
	}

	public ResultWebView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ResultWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
    public void setOnScrollListener(OnScrollListener onScrollListener) {
    	this.onScrollListener = onScrollListener;
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(null != onScrollListener) {
        	// Only the vertical offset t is reported; the horizontal and old values are dropped.
        	onScrollListener.onScroll(t);
        }
    }
    
    public interface OnScrollListener { 
        void onScroll(int scrollY);
    } 
}
