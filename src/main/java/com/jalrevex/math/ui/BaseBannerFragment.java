/*
 * Abstract base for banner fragments. It inflates the banner layout and finds the image view. It
 * lets the subclass fill the image through initImage, then registers the fragment as the click
 * listener. onAttach throws unless the parent fragment implements Callback.
 */
package com.jalrevex.math.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalrevex.math.R;
import com.zyt.common.BaseFragment;

public abstract class BaseBannerFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = BaseBannerFragment.class.getSimpleName();

    protected Callback mCallback;

    protected ImageView mImageView;

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    BaseBannerFragment() {}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(!(getParentFragment() instanceof Callback)) {
            // Attaching fails when the parent fragment does not implement Callback; the host
            // activity is not checked.
            throw new IllegalArgumentException("");
        }

        mCallback = (Callback) getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_banner, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mImageView = findView(R.id.image);
        // Runs after mImageView is assigned and before the click listener is set, so subclasses
        // can use the view without a null check.
        initImage();
        mImageView.setOnClickListener(this);
    }

    protected abstract void initImage();

    /**
     * Has no methods; only the parent's type is checked.
     */
    public interface Callback {

    }
}
