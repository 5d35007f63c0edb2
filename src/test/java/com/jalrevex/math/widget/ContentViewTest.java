/*
 * Robolectric tests for ContentView as the activity_search layout inflates it, switching between
 * loading, content, error and empty states. Each show call is followed by a main-looper idle
 * before the state is checked. The second test shows that two show calls made before that idle
 * leave only the last one in effect. The first test also checks that the error view's click
 * reaches the ContentListener and that a state's view is reused once it has been inflated.
 */
package com.jalrevex.math.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.jalrevex.math.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentViewTest {

    private ContentView mView;

    @Before
    public void setUp() {
        // A fully set-up plain Activity hosts the real activity_search layout, so ContentView is
        // tested the way that screen inflates it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.activity_search);
        mView = (ContentView) activity.findViewById(R.id.content_container);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchesBetweenLoadingContentErrorAndEmpty() {
        // A one-element array lets the anonymous listener record the clicked view, because a
        // captured local must be effectively final.
        final View[] clicked = new View[1];
        mView.setContentListener(new ContentView.ContentListener() {
            public void onErrorClick(View view) { clicked[0] = view; }
        });
        mView.showLoadingView();
        idle();
        assertTrue(mView.isLoadingViewShown());
        assertFalse(mView.isContentShown());

        mView.showContentView();
        idle();
        assertTrue(mView.isContentShown());
        assertFalse(mView.isLoadingViewShown());

        View error = mView.showErrorView();
        idle();
        assertTrue(mView.isErrorViewShown());
        error.performClick();
        assertSame(error, clicked[0]);

        mView.showEmptyView();
        idle();
        assertTrue(mView.isEmptyViewShown());
        assertFalse(mView.isErrorViewShown());
        // Coming back to a state reuses the view inflated from its stub.
        assertSame(error, mView.showErrorView());
        idle();
        assertTrue(mView.isErrorViewShown());
        // Six children are expected after the error view has been shown twice, so returning to a
        // state must not add a child.
        assertEquals(6, mView.getChildCount());
        // A layout set after the stub was used is inflated as a new child and shown.
        mView.setErrorView(R.layout.default_redo_view);
        View redo = mView.showErrorView();
        idle();
        assertSame(redo, mView.getCurrentView());
    }

    @Test
    public void showCallsInOneFrameEndOnTheLast() {
        mView.showLoadingView();
        mView.showContentView();
        idle();
        assertTrue(mView.isContentShown());
        assertFalse(mView.isLoadingViewShown());
    }
}
