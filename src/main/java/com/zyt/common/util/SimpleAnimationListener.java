package com.zyt.common.util;

import android.view.animation.Animation;

/**
 * An AnimationListener that does nothing; override the callbacks you need.
 */
public class SimpleAnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Empty by default, so an override here needs no call to super.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
