/*
 * Shows an icon with a text label inflated from a layout, with the icon, label and a
 * press-animation flag read from XML attributes. Icon and label are kept in fields and pushed to
 * the child views once onFinishInflate has found them, so the setters work before and after that
 * point. After setAnimationListener, touches go to a ButtonTouchHelper instead of normal dispatch.
 * When a holder ImageView is given, several views can share it: its tag marks the current owner,
 * and it is moved over the touched icon and shown while that icon is hidden, then handed back
 * after the animation ends.
 */
package com.jalrevex.math.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrevex.math.R;
import com.jalrevex.math.util.ButtonTouchHelper;
import com.zyt.common.util.SimpleAnimationListener;

public class ImageTextView extends LinearLayout {
	private ImageView mImageView;
	private ImageView mHolderView;
	private TextView mTextView;
	private String mText;
	private int mSrc;
	private boolean mAnimated;

	public ImageTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public ImageTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		LayoutInflater.from(context).inflate(R.layout.image_text_view, this, true);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageTextView, defStyle, 0);
		int res = a.getResourceId(R.styleable.ImageTextView_itvIcon, 0);
		// A missing attribute yields 0, so the icon and the label are only set when a resource is
		// given.
		if (res > 0) {
			setResource(res);
		}
		res = a.getResourceId(R.styleable.ImageTextView_itvLabel, 0);
		if (res > 0) {
			setText(res);
		}
		mAnimated = a.getBoolean(R.styleable.ImageTextView_itvPressAnimated, false);
		a.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mTextView = findViewById(R.id.text);
		mImageView = findViewById(R.id.image);
		// The child views are only looked up here, so the values set from attributes in init were
		// only stored; they are applied now.
		setText(mText);
		setResource(mSrc);
	}

	private ButtonTouchHelper mTouchHelper;
	public void setAnimationListener(ImageView holder, final ImageAnimationListener listener) {
		mAnimationListener = listener;
		mHolderView = holder;
		// Each call replaces the touch helper. Start is forwarded only when not already started,
		// and end only after a forwarded start, so the listener sees them in pairs.
		mTouchHelper = new ButtonTouchHelper(getContext(), new SimpleAnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {
				if (mAnimationListener != null && !mAnimStarted) {
					mAnimStarted = true;
					mAnimationListener.onAnimationStart(ImageTextView.this, mImageView, mTextView, animation);
				}
				// The holder stands in for the icon while it animates, so the icon is hidden.
				if (mHolderView != null) {
					mHolderView.setVisibility(View.VISIBLE);
					mImageView.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (mAnimationListener != null && mAnimStarted) {
					mAnimStarted = false;
					mAnimationListener.onAnimationEnd(
							ImageTextView.this, mImageView, mTextView, animation);
					// Clearing the tag frees the holder; the delayed restore then hides it unless
					// another touch has claimed it by then.
					if (mHolderView != null) {
						mHolderView.setTag(null);
						showImageView();
					} else {
						mImageView.clearAnimation();
					}
				}
			}

		}, new ButtonTouchHelper.AnimationCancelListener() {
			@Override
			public void onAnimationCancel() {
				// A cancel resets the start flag without telling the listener and restores the
				// icon at once, without the delay used after a normal end.
				mAnimStarted = false;
				if (mHolderView != null) {
					mHolderView.setTag(null);
					mHolderView.clearAnimation();
					mImageView.setVisibility(View.VISIBLE);
					mHolderView.setVisibility(View.GONE);
				} else {
					mImageView.clearAnimation();
				}
			}
		});
	}
	
	private void showImageView() {
		// Removing first keeps only one restore pending, so two ends 300 ms apart restore once,
		// 750 ms after the later end.
		mImageView.removeCallbacks(showImageViewRunnable);
		mImageView.postDelayed(showImageViewRunnable, 750);
	}
	
	private Runnable showImageViewRunnable = new Runnable(){
		@Override
		public void run() {
			// A touch that claimed the holder since (this view or another) keeps it; this view's
			// image comes back unless this view is the one animating again.
			if (mHolderView.getTag() == null) {
				mHolderView.clearAnimation();
				mHolderView.setVisibility(View.GONE);
			}
			if (mHolderView.getTag() != ImageTextView.this) {
				mImageView.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mHolderView != null) {
			// Setup runs only when this view does not already own the holder; later events of the
			// same touch go straight to the helper.
			if (mHolderView.getTag() != this) {
				// The previous owner's icon was hidden while it held the holder, so it is shown
				// again before ownership passes here.
				if (mHolderView.getTag() != null) {
					((ImageTextView)mHolderView.getTag()).mImageView.setVisibility(View.VISIBLE);
				}
				mHolderView.setTag(this);
				mHolderView.clearAnimation();
				mHolderView.setImageDrawable(mImageView.getDrawable());
				final int[] loc = new int[2];
				mImageView.getLocationOnScreen(loc);
				// place the holder one image height above the image's screen position
				loc[1] -= mImageView.getHeight();
				// The cast needs the holder's parent to give it margin layout parameters; the
				// shifted screen position becomes its left and top margins.
				MarginLayoutParams lp = (MarginLayoutParams)mHolderView.getLayoutParams();
				lp.leftMargin = loc[0];
				lp.topMargin = loc[1];
				mHolderView.setLayoutParams(lp);
				mImageView.setVisibility(View.INVISIBLE);
				mHolderView.setVisibility(View.VISIBLE);
			}
			// super.dispatchTouchEvent is not called here, so children of this layout never
			// receive these touches.
			return mTouchHelper.onTouch(mHolderView, ev);
		} else if (mTouchHelper != null) {
			return mTouchHelper.onTouch(mImageView, ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	public void setResource(int res) {
		mSrc = res;
		if (mImageView != null) {
			mImageView.setImageResource(mSrc);
		}
	}

	public void setText(int res) {
		// A non-positive id clears the label to an empty string.
		setText(res > 0 ? getResources().getString(res) : "");
	}

	public void setText(String text) {
		mText = text;
		if (mTextView != null) {
			mTextView.setText(mText);
		}
	}

	public String getText() {
		return mText;
	}

	/**
	 * Set when a start is forwarded and cleared on end or cancel.
	 */
	private boolean mAnimStarted;
	private ImageAnimationListener mAnimationListener;
	public interface ImageAnimationListener {
		public void onAnimationStart(ImageTextView host, ImageView img, TextView text, Animation anim);
		public void onAnimationEnd(ImageTextView host, ImageView img, TextView text, Animation anim);
	}
}
