package com.zyt.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Base of the app's fragments: view lookup, the shared preferences file, a main-thread handler,
 * resume/pause and back hooks for the host, and child fragments (see ChildFragmentManager).
 */
public class BaseFragment extends Fragment {

    protected final Handler mUiHandler = new Handler(Looper.getMainLooper());

    Fragment mParentFragment;
    private ChildFragmentManager mChildFragmentManager;

    protected <T extends View> T findView(int id) {
        return getView().findViewById(id);
    }

    public Context getActivityContext() {
        return getActivity();
    }

    /**
     * The app-wide preferences, the same file as {@link BaseActivity#getPreferences()}.
     */
    public SharedPreferences getPreferences() {
        return getActivity().getSharedPreferences(BaseActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Called by the host on back. Returns true when the fragment consumed it.
     */
    public boolean onFragmentBackPressed() {
        return false;
    }

    /**
     * Makes the host activity take its default back action.
     */
    public boolean onActivityBackPressed() {
        return ((BaseActivity) getActivity()).onActivityBackPressed();
    }

    /**
     * Called when the fragment is shown again: from onResume while visible to the user, and by the
     * host when it brings the fragment back.
     */
    public void onFragmentResume() {
    }

    /**
     * Called from onPause, and by the host when it covers the fragment.
     */
    public void onFragmentPause() {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            onFragmentResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        onFragmentPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Children live in the activity's manager, so they go with the parent when it is removed.
        if (mChildFragmentManager != null && isRemoving()) {
            mChildFragmentManager.removeAll();
        }
    }

    protected void hideKeypad() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * The fragment that added this one through its getChildFragmentManager(), or null. A child the
     * activity's manager restored finds its parent again by the tag in its arguments.
     */
    public Fragment getParentFragment() {
        if (mParentFragment == null && getArguments() != null && getActivity() != null) {
            String tag = getArguments().getString(ChildFragmentManager.ARGS_PARENT_TAG);
            Fragment parent = tag == null ? null : getActivity().getSupportFragmentManager().findFragmentByTag(tag);
            if (parent instanceof BaseFragment) {
                ((BaseFragment) parent).getChildFragmentManager().adopt(this);
            }
        }
        return mParentFragment;
    }

    public ChildFragmentManager getChildFragmentManager() {
        if (mChildFragmentManager == null) {
            mChildFragmentManager = new ChildFragmentManager(this);
        }
        return mChildFragmentManager;
    }

    /**
     * A runnable for posting work of a fragment; go() runs only while the fragment is added.
     */
    public static abstract class FragmentRunnable implements Runnable {
        private final String mName;
        private final Fragment mFragment;

        public FragmentRunnable(String name, Fragment fragment) {
            mName = name;
            mFragment = fragment;
        }

        public abstract void go();

        @Override
        public void run() {
            if (mFragment.isAdded()) {
                go();
            }
        }

        @Override
        public String toString() {
            return "FragmentRunnable " + mName;
        }
    }
}
