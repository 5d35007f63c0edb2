/*
 * Scroll view that, on every scroll change, first checks whether the top or bottom has been
 * reached for the border listener and then passes the new vertical offset to the scroll listener;
 * either listener may be left unset.
 */
package com.jalrevex.math.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ResultScrollView extends ScrollView {
	private OnBorderListener onBorderListener;
	private OnScrollListener onScrollListener;

	public ResultScrollView(Context context) {
		this(context, null);
	}

	public ResultScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ResultScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
    public void setOnScrollListener(OnScrollListener onScrollListener) {
    	this.onScrollListener = onScrollListener;
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        doOnBorderListener();
        
        if(null != onScrollListener) {
        	onScrollListener.onScroll(t);
        }
    }
    
    public interface OnScrollListener { 
        void onScroll(int scrollY);
    } 
    
    /**
	 * 设置滑动到达边界的事件监听。
	 */
	public void setOnBorderListener(final OnBorderListener listener) {
		onBorderListener = listener;
	}

	/**
	 * 滑动到达边界监听器。
	 */
	public interface OnBorderListener {

		/**
		 * 滑动到达底部
		 */	
		void onBottom();

		/**
		 * 滑动到达顶部
		 */
		void onTop();
	}

	/**
	 * 判断是否滑动到达边界，并通知监听器
	 */
	private void doOnBorderListener() {
		// Bottom when the content fits within the scrolled window: content 2000 high, view 800
		// high and offset 1200 give 2000 <= 2000. Content shorter than the view reports onBottom
		// even at offset 0, since this check comes first, and each scroll change at a border fires
		// again.
		if (computeVerticalScrollRange() <= getScrollY() + getHeight()) {
			if (onBorderListener != null) {
				onBorderListener.onBottom();
			}
		} else if (getScrollY() == 0) {
			if (onBorderListener != null) {
				onBorderListener.onTop();
			}
		}
	}
}
