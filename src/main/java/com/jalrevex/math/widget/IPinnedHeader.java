/*
 * Declares what a pinned-header provider must answer: which of three states the header takes at a
 * position, and how to fill the header view for it.
 */
package com.jalrevex.math.widget;

import android.view.View;

public interface IPinnedHeader {

    public static final int PINNED_HEADER_GONE = 0;
    public static final int PINNED_HEADER_VISIBLE = 1;
    public static final int PINNED_HEADER_PUSHED_UP = 2;

    public int getPinnedHeaderState(int position);

    public void configurePinnedHeader(View header, int position);
}
