/*
 * Switches one area between content, loading, empty, error, redo and solving states, using
 * ViewAnimator to display one child at a time. The constructor with attributes records a layout id
 * per state, falling back to default layouts. Each state view is created only the first time it is
 * shown, either from a ViewStub in the layout or by inflating and adding it. Every show call goes
 * through showView, which posts the actual switch, and a click on the error view is passed to the
 * ContentListener.
 */
package com.jalrevex.math.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ViewAnimator;

import com.jalrevex.math.R;

public class ContentView extends ViewAnimator implements View.OnClickListener{
    public static final String TAG = "ContentView";
    private View mContentView;
    private View mLoadingView;
    private View mEmptyView;
    private View mErrorView;
    private View mRedoView;
    private View mSolvingView;
    /**
     * Layout ids per state; an id is used only when that state's view is next created.
     */
    private int mEmptyResId;
    private int mErrorResId;
    private int mRedoResId;
    private int mLoadingResId;
    private int mContentResId;
    private int mSolvingResId;
    /**
     * Index of the child waiting to be displayed, or -1 once the posted switch has run. It starts
     * at 0, the child ViewAnimator displays first.
     */
    private int mShowViewIndex;
    private ContentListener mContentListener;

    /**
     * This constructor reads no attributes, so every state id stays 0 until a setter is called.
     */
    public ContentView(Context context) {
        super(context);
    }

    public ContentView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ContentView);
        // Each state falls back to its default layout when the attribute is missing.
        int emptyResId = typedArray.getResourceId(R.styleable.ContentView_emptyView, R.layout.default_empty_view);
        setEmptyView(emptyResId);

        int errorResId = typedArray.getResourceId(R.styleable.ContentView_errorView, R.layout.default_error_view);
        setErrorView(errorResId);

        int redoResId = typedArray.getResourceId(R.styleable.ContentView_redoView, R.layout.default_redo_view);
        setRedoView(redoResId);

        int loadingResId = typedArray.getResourceId(R.styleable.ContentView_loadingView, R.layout.default_loading_view);
        setLoadingView(loadingResId);

        int solvingResId = typedArray.getResourceId(R.styleable.ContentView_solvingView, R.layout.default_solving_view);
        setSolvingView(solvingResId);

        typedArray.recycle();
    }


    public void setContentView(@LayoutRes int contentResId) {
        // Every setter follows this pattern. If the view already exists, an identical id is a
        // no-op and a different one removes the old child, so the next show call builds the view
        // from the new id. If the view is not yet created, the id is simply recorded.
        if (mContentView != null) {
            if (mContentResId == contentResId) {
                return;
            }

            removeView(mContentView);
            mContentView = null;
        }

        mContentResId = contentResId;
    }

    public void setEmptyView(@LayoutRes int emptyResId) {
        if (mEmptyView != null) {
            if (mEmptyResId == emptyResId) {
                return;
            }

            removeView(mEmptyView);
            mEmptyView = null;
        }

        mEmptyResId = emptyResId;
    }

    public void setErrorView(@LayoutRes int errorResId) {
        if (mErrorView != null) {
            if (mErrorResId == errorResId) {
                return;
            }

            removeView(mErrorView);
            mErrorView = null;
        }

        mErrorResId = errorResId;
    }

    public void setRedoView(@LayoutRes int redoResId) {
        if (mRedoView != null) {
            if (mRedoResId == redoResId) {
                return;
            }

            removeView(mRedoView);
            mRedoView = null;
        }

        mRedoResId = redoResId;
    }

    public void setLoadingView(@LayoutRes int layoutResId) {
        if (mLoadingView != null) {
            if (mLoadingResId == layoutResId) {
                return;
            }

            removeView(mLoadingView);
            mLoadingView = null;
        }

        mLoadingResId = layoutResId;
    }

    public void setSolvingView(@LayoutRes int layoutResId) {
        if (mSolvingView != null) {
            if (mSolvingResId == layoutResId) {
                return;
            }

            removeView(mSolvingView);
            mSolvingView = null;
        }

        mSolvingResId = layoutResId;
    }

    public View showEmptyView() {
        if (mEmptyView == null) {
            mEmptyView = inflateOrViewStub(R.id.vs_empty, mEmptyResId);
        }

        return showView(mEmptyView);
    }

    public View showErrorView() {
        if (mErrorView == null) {
            mErrorView = inflateOrViewStub(R.id.vs_error, mErrorResId);
            // The click listener is attached once, when the error view is created, so later show
            // calls do not add it again.
            mErrorView.setOnClickListener(this);
        }

        return showView(mErrorView);
    }

    public void showRedoView() {
        if (mRedoView == null) {
            mRedoView = inflateOrViewStub(R.id.vs_redo, mRedoResId);
        }

        showView(mRedoView);
    }

    public void showLoadingView() {
        if (mLoadingView == null) {
            mLoadingView = inflateOrViewStub(R.id.vs_loading, mLoadingResId);
        }

        showView(mLoadingView);
        // The animation starts right away, while the switch to the loading view is still only
        // posted.
        toggleImageAnimation(mLoadingView, true);
    }

    private void toggleImageAnimation(View view, boolean start) {
        if (view == null) {
            return;
        }

        // Only a child with id R.id.image that is an ImageView holding an AnimationDrawable is
        // animated; any other layout is left untouched.
        View image = view.findViewById(R.id.image);
        if (image instanceof ImageView) {
            Drawable drawable = ((ImageView) image).getDrawable();
            if (drawable instanceof AnimationDrawable) {
                if (start) {
                    ((AnimationDrawable) drawable).start();
                } else {
                    ((AnimationDrawable) drawable).stop();
                }
            }
        }
    }

    public View showSolvingView() {
        if (mSolvingView == null) {
            mSolvingView = inflateOrViewStub(R.id.vs_solving, mSolvingResId);
        }

        toggleImageAnimation(mSolvingView, true);
        return showView(mSolvingView);
    }

    public void showContentView() {
        if (mContentView == null) {
            // The content view is not inflated from mContentResId; it is the child with id
            // R.id.content already in the layout.
            mContentView = findViewById(R.id.content);
        }

        showView(mContentView);
    }

    /**
     * The switch is posted, not done at once, so several show calls in one frame collapse into the
     * last one. The shown check stops re-posting for a view that is already visible, unless a
     * switch away from it is pending.
     */
    private View showView(View view) {
        int index = indexOfChild(view);
        if (mShowViewIndex == index || view.isShown() && mShowViewIndex < 0) {
            return view;
        }

        mShowViewIndex = index;
        // Removing the earlier post keeps only one switch pending. For example, with loading at
        // index 2 pending, a request for content at index 0 overwrites the index, and the run
        // displays child 0.
        removeCallbacks(mShowViewRunnable);
        post(mShowViewRunnable);
        return view;
    }

    private final Runnable mShowViewRunnable = new Runnable() {
        @Override
        public void run() {
            // Resetting to -1 marks that nothing is pending, which lets showView again skip a view
            // that is already visible.
            setDisplayedChild(mShowViewIndex);
            mShowViewIndex = -1;
        }
    };

    public boolean isContentViewShown() {
        return mContentView != null && mContentView.isShown();
    }

    public boolean isLoadingViewShown() {
        return mLoadingView != null && mLoadingView.isShown();
    }

    public boolean isEmptyViewShown() {
        return mEmptyView != null && mEmptyView.isShown();
    }

    public boolean isErrorViewShown() {
        return mErrorView != null && mErrorView.isShown();
    }

    /**
     * The first use inflates the in-layout ViewStub, which removes it from the tree. After that,
     * or if no stub exists, the layout is inflated and added to this view, and the new child is
     * returned.
     */
    private View inflateOrViewStub(@IdRes int viewStubId, @LayoutRes int layoutResId) {
        View view = findViewById(viewStubId);
        if (view != null) {
            ((ViewStub) view).setLayoutResource(layoutResId);
            view = ((ViewStub) view).inflate();
        } else {
            // Passing this view as parent with attachToRoot false gives the new view layout params
            // for this container; addView then attaches it as the last child.
            view = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
            addView(view);
        }
        return view;
    }

    /**
     * Same check as isContentViewShown. isShown is true only if the view and all its ancestors are
     * visible and it is attached to a window.
     */
    public boolean isContentShown() {
        return mContentView != null && mContentView.isShown();
    }

    public void setContentListener(ContentListener listener) {
        mContentListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Only clicks on the error view are forwarded; the listener is read at click time.
        if (v == mErrorView && mContentListener != null) {
            mContentListener.onErrorClick(mErrorView);
        }
    }

    public interface ContentListener {
        void onErrorClick(View view);
    }

    /**
     * A non-static inner class with a do-nothing callback, so creating one needs a ContentView
     * instance.
     */
    public class SimpleContentListener implements ContentListener {

        @Override
        public void onErrorClick(View view) {

        }
    }
}
