/*
 * Shows a themed dialog with a title, a message and up to two text buttons, whose labels and
 * visibility depend on ButtonStyle. The constructor inflates the layout, sets up the buttons and
 * attaches one shared click handler; the optional listener is stored last and read only when an
 * event happens. A button tap reports positive or negative and then dismisses. Cancel and Back
 * report without a tap, mapping CANCEL_OK to positive and every other style to negative.
 */
package com.jalrevex.math.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.jalrevex.math.R;

public class MessageBox extends Dialog{
	
	/**
	 * Chooses the visible buttons and their labels in initButtons; NONE shows no buttons and
	 * reports a tap anywhere on the root as positive.
	 */
	public enum ButtonStyle {
		NONE,
		OK,
		OK_CANCEL,
		YES_NO,
		CANCEL_OK
	};
	protected Context mContext;
	
	protected TextView mTitleView;
	private TextView mMessageView;
	private TextView mTvPositive;
	private TextView mTvNegative;
	
	protected View mRootView;

	protected ButtonStyle mStyle;
	private OnButtonClickListener mClickListener;
	

	public interface OnButtonClickListener {
		void positiveClicked();
		void negativeClicked();
	}
	
	/**
	 * Without a listener, button taps still dismiss the dialog but report nothing.
	 */
	public MessageBox(Context context, ButtonStyle style, String title, String message){
		super(context, R.style.Theme_MessageBox);
		
		setContentView(R.layout.message_box_layout);
		
		mContext = context;
		mStyle = style;
		
		mRootView = findViewById(R.id.root_layout);
		mMessageView = findViewById(R.id.message);
		
		mTitleView = findViewById(R.id.title);
		mTitleView.setText(title);

		mTvPositive = findViewById(R.id.tv_positive);
		mTvNegative = findViewById(R.id.tv_negative);
		
		if (mStyle == ButtonStyle.OK_CANCEL)
		{
			mTvNegative .setVisibility(View.VISIBLE);
		}
		
		mMessageView.setText(message);
		
		initButtons();
		initListener();
	}
	
	public MessageBox(Context context, ButtonStyle style, String title, 
						String message, OnButtonClickListener clickListener){
	
		this(context, style, title, message);
		
		// Assigned after all setup, which still works because every handler reads mClickListener
		// only when an event fires.
		mClickListener = clickListener;
	}

	/**
	 * Reports cancellation as positive for CANCEL_OK, where the positive button is labelled save,
	 * and as negative for every other style.
	 */
	@Override
	public void cancel() {
		super.cancel();
		if (mClickListener != null) {
			if (mStyle == ButtonStyle.CANCEL_OK)
			{
				mClickListener.positiveClicked();
			} 
			else
			{
				mClickListener.negativeClicked();
			}
		}
	}

	/**
	 * Uses the same mapping as cancel: positiveClicked for CANCEL_OK, negativeClicked for every
	 * other style. It dismisses rather than cancels, since cancel() would report a second time.
	 */
	@Override
	public void onBackPressed() {
		dismiss();
		if (mClickListener != null) {
			if (mStyle == ButtonStyle.CANCEL_OK)
			{
				mClickListener.positiveClicked();
			} 
			else
			{
				mClickListener.negativeClicked();
			}
		}
	}

	private void initButtons(){
		switch (mStyle)
        {
            case NONE:
            	mTvPositive.setVisibility(View.GONE);
            	mTvNegative.setVisibility(View.GONE);
            	// With no buttons, the whole root acts as the positive action, and this handler
            	// does not dismiss the dialog.
            	mRootView.setOnClickListener(new View.OnClickListener() {
            		public void onClick(View v) {
            			if (mClickListener != null) {
            				mClickListener.positiveClicked();
            			}
            		}
            	});
                break;
            case OK:
            	mTvPositive.setVisibility(View.VISIBLE);
            	mTvNegative.setVisibility(View.GONE);
                break;
            
            case OK_CANCEL:
            	mTvPositive.setVisibility(View.VISIBLE);
            	mTvNegative .setVisibility(View.VISIBLE);
            	mTvNegative .setText(mContext.getResources().getString(R.string.btn_cancel));
            	break;
            
            case YES_NO:
            	mTvPositive.setVisibility(View.VISIBLE);
            	mTvNegative.setVisibility(View.VISIBLE);
            	mTvNegative.setText(mContext.getResources().getString(R.string.btn_no));
                break;
            
            // Swaps the usual roles: the positive button becomes save and the negative becomes
            // delete, each with its own colour.
            case CANCEL_OK:
            	mTvPositive.setVisibility(View.VISIBLE);
            	mTvPositive.setText(mContext.getResources().getString(R.string.btn_save));
            	mTvPositive.setTextColor(mContext.getResources().getColor(R.color.msgbox_cancel));
            	mTvNegative.setVisibility(View.VISIBLE);
            	mTvNegative.setText(mContext.getResources().getString(R.string.btn_delete));
            	mTvNegative.setTextColor(mContext.getResources().getColor(R.color.app_color));
                break;
            
            default:
                break;
        }

	}

	/**
	 * One handler serves both buttons and tells them apart by identity. It reports before
	 * dismissing, and using dismiss rather than cancel keeps cancel() from reporting a second
	 * time.
	 */
	private void initListener(){
		View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				if (mClickListener != null) {
					if (v == mTvPositive)
						mClickListener.positiveClicked();
					else if (v == mTvNegative)
						mClickListener.negativeClicked();
				}
				dismiss();
			}
		};
		
		mTvPositive.setOnClickListener(clickListener);
		mTvNegative.setOnClickListener(clickListener);

	}

	/**
	 * Takes a string resource id, not text, and overrides the label set by initButtons.
	 */
	public void setPositive(int message) {
		if (mTvPositive != null) {
			mTvPositive.setText(message);
		}
	}
	
	public void setNegative(int message) {
		if (mTvNegative != null) {
			mTvNegative.setText(message);
		}
	}
}
