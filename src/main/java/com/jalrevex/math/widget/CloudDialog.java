/*
 * Builds a centered dialog from one fixed layout and uses a ButtonStyle to decide which title
 * decoration, message area, buttons and extra panels are visible. The constructor fills in the
 * title, message and positive text. initButtons then shapes the layout for the style, and
 * initListener routes both buttons to one handler that reports to OnButtonClickListener and
 * dismisses. cancel() and onBackPressed() turn closing without a button into a positive or
 * negative report, depending on the style. The class name typed in the EDIT_CLASSNAME_CANCEL_OK
 * style is kept in a static field that every new dialog resets to null, so it reflects only the
 * latest dialog.
 */
package com.jalrevex.math.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrevex.math.R;

public class CloudDialog extends Dialog {
    protected View mRootView;
    protected Context mContext;
    protected TextView mTitleView;
    protected TextView mMessageView;
    protected TextView mMessagePush;
    protected TextView mPositiveView;
    protected TextView mNegativeView;
    private EditText mEditClassNameView;
    private LinearLayout mShareLayoutView;
    private LinearLayout mPushMessageLayout;
    protected ButtonStyle mStyle;
    protected OnButtonClickListener mClickListener;

    /**
     * Chooses the layout set up in initButtons, whether the title gets the icon or left alignment,
     * and how cancel and back are reported. OK_CANCEL and YES_NO have no case in initButtons, so
     * their buttons keep the layout's defaults.
     */
    public enum ButtonStyle {
        NONE,
        TITLE,
        TITLE_ICON,
        OK_CANCEL,
        YES_NO,
        CANCEL_OK,
        SHARE_CANCEL_COPY,
        EDIT_CLASSNAME_CANCEL_OK,
        PUSH_MESSAGE,
        EVALUATION_TIP_SUCCESS,
        TITLE_LEFT,
        TITLE_ICON_LEFT,
        DISMISS_OK_CANCEL,
    }

    public interface OnButtonClickListener {
        void positiveClicked();

        void negativeClicked();
    }

    /**
     * Shared by all instances rather than kept per dialog; holds the trimmed text from the
     * class-name field after a positive click, or null.
     */
    private static String sClassName;

    public CloudDialog(Context context, ButtonStyle style, String title, String message, String positive) {
        super(context, R.style.Theme_MessageBox);
        setContentView(R.layout.fragment_dialog);
        mContext = context;
        mStyle = style;

        mRootView = findViewById(R.id.root_layout);

        // The attributes are read and written back unchanged; only the gravity call alters the
        // window, centering it.
        Window window = this.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        window.setAttributes(params);

        mEditClassNameView = findViewById(R.id.edit_classname);

        mShareLayoutView = findViewById(R.id.share_layout);
        mPushMessageLayout = findViewById(R.id.push_message_layout);

        // Setup title
        mTitleView = findViewById(R.id.title);
        if (!TextUtils.isEmpty(title)) {
            mTitleView.setText(title);
        } else {
            mTitleView.setVisibility(View.GONE);
        }

        // setCompoundDrawables draws a drawable at its own bounds, so the bounds are first set to
        // its minimum size; without them the icon would have no size.
        if (mStyle == ButtonStyle.TITLE_ICON || mStyle == ButtonStyle.SHARE_CANCEL_COPY || mStyle == ButtonStyle.TITLE_ICON_LEFT) {
            Drawable drawable = mContext.getResources().getDrawable(R.drawable.ic_dialog_title);
            if (drawable != null) {
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            }

            mTitleView.setCompoundDrawablePadding(mContext.getResources().getDimensionPixelOffset(R.dimen.horizontal_padding_medium));
            mTitleView.setCompoundDrawables(drawable, null, null, null);
        }

        if (mStyle == ButtonStyle.TITLE_LEFT || mStyle == ButtonStyle.TITLE_ICON_LEFT) {
            mTitleView.setGravity(Gravity.LEFT);
        }

        // setup message view
        mMessageView = findViewById(R.id.description);
        mMessagePush = findViewById(R.id.tv_push_message);
        // The same text goes to both the plain description and the push-message view, so
        // PUSH_MESSAGE shows it in its own panel. When the text is empty, only the description is
        // hidden.
        if (!TextUtils.isEmpty(message)) {
            mMessageView.setText(message);
            mMessagePush.setText(message);
        } else {
            mMessageView.setVisibility(View.GONE);
        }

        //setup button
        mPositiveView = findViewById(R.id.positive);
        mNegativeView = findViewById(R.id.negative);
        // An empty positive text leaves the layout's default label in place.
        if (!TextUtils.isEmpty(positive)) {
            mPositiveView.setText(positive);
        }

        // initButtons must run after all views are looked up, because it changes their visibility
        // and size.
        initButtons();
        initListener();

        // Reset on every construction so that a class name from an earlier dialog is not read back
        // after this one.
        sClassName = null;
    }

    /**
     * The listener is assigned after the button handlers are attached; they read mClickListener at
     * click time, so it still takes effect.
     */
    public CloudDialog(Context context, ButtonStyle style, String title, String message, String positive, OnButtonClickListener listener) {
        this(context, style, title, message, positive);
        mClickListener = listener;
    }

    @Override
    public void cancel() {
        // For every style except DISMISS_OK_CANCEL, a cancel is reported as a choice: CANCEL_OK
        // treats it as positive and all other styles as negative. Nothing is reported without a
        // listener.
        super.cancel();
        if (mClickListener == null || mStyle == ButtonStyle.DISMISS_OK_CANCEL) {
            return;
        }

        if (mStyle == ButtonStyle.CANCEL_OK) {
            mClickListener.positiveClicked();
        } else {
            mClickListener.negativeClicked();
        }
    }

    @Override
    public void onBackPressed() {
        // The platform back handling cancels a cancelable dialog, and cancel() has then already
        // reported (except for DISMISS_OK_CANCEL), so this reports only when it has not.
        super.onBackPressed();
        // && binds tighter than ||. So this reports when a listener exists and either the dialog
        // is still showing (the back press did not close it) or the style is DISMISS_OK_CANCEL,
        // whose cancel() stays silent.
        if (mClickListener == null || !isShowing() && mStyle != ButtonStyle.DISMISS_OK_CANCEL) {
            return;
        }

        if (mStyle == ButtonStyle.CANCEL_OK) {
            mClickListener.positiveClicked();
        } else {
            mClickListener.negativeClicked();
        }
    }

    /**
     * Single-button styles give the positive button a fixed width and height from dimension
     * resources and hide the negative button.
     */
    protected void initButtons() {
        switch (mStyle) {
            case NONE:
                mPositiveView.setVisibility(View.GONE);
                mNegativeView.setVisibility(View.GONE);

                // With no buttons, a tap anywhere on the root counts as positive; this handler
                // does not dismiss the dialog.
                mRootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mClickListener != null) mClickListener.positiveClicked();
                    }
                });
                break;

            case TITLE_LEFT:
                mPositiveView.setLayoutParams(new LinearLayout.LayoutParams((int) mContext.getResources().getDimension(R.dimen.text_width_large),
                        (int) mContext.getResources().getDimension(R.dimen.text_height_normal)));
                mPositiveView.setVisibility(View.VISIBLE);
                mNegativeView.setVisibility(View.GONE);
                break;

            case TITLE:
                mPositiveView.setLayoutParams(new LinearLayout.LayoutParams((int) mContext.getResources().getDimension(R.dimen.text_width_large), (int) mContext.getResources().getDimension(R.dimen.text_height_normal)));
                mPositiveView.setVisibility(View.VISIBLE);
                mNegativeView.setVisibility(View.GONE);
                break;

            case TITLE_ICON:
                mPositiveView.setLayoutParams(new LinearLayout.LayoutParams((int) mContext.getResources().getDimension(R.dimen.text_width_large), (int) mContext.getResources().getDimension(R.dimen.text_height_normal)));
                mPositiveView.setVisibility(View.VISIBLE);
                mNegativeView.setVisibility(View.GONE);
                break;

            case TITLE_ICON_LEFT:
                mPositiveView.setLayoutParams(new LinearLayout.LayoutParams((int) mContext.getResources().getDimension(R.dimen.text_width_large), (int) mContext.getResources().getDimension(R.dimen.text_height_normal)));
                mPositiveView.setVisibility(View.VISIBLE);
                mNegativeView.setVisibility(View.GONE);
                break;

            case CANCEL_OK:
                mPositiveView.setVisibility(View.VISIBLE);
                mNegativeView.setVisibility(View.VISIBLE);
                // Only the negative label is set here; the positive keeps the constructor text or
                // the layout default.
                mNegativeView.setText(mContext.getResources().getString(R.string.cancel));
                break;

            case DISMISS_OK_CANCEL:
                mPositiveView.setVisibility(View.VISIBLE);
                mNegativeView.setVisibility(View.VISIBLE);
                mNegativeView.setText(mContext.getResources().getString(R.string.cancel));

                // Same two buttons as CANCEL_OK but restyled; its cancel and back handling differ
                // as described above.
                mPositiveView.setBackgroundResource(R.drawable.bg_btn_45_orange);
                mNegativeView.setBackgroundResource(R.drawable.bg_btn_45_blue);
                mNegativeView.setTextColor(getContext().getResources().getColor(R.color.text_primary));
                break;

            case SHARE_CANCEL_COPY:
                // The buttons keep their layout state; only the share panel is revealed.
                mShareLayoutView.setVisibility(View.VISIBLE);
                break;

            case EDIT_CLASSNAME_CANCEL_OK:
                mEditClassNameView.setVisibility(View.VISIBLE);
                // Hides the title even if the constructor set text, leaving the edit field as the
                // main content.
                mMessageView.setVisibility(View.GONE);
                mTitleView.setVisibility(View.GONE);
                break;

            case PUSH_MESSAGE:
                mTitleView.setVisibility(View.GONE);
                mMessageView.setVisibility(View.GONE);
                mPushMessageLayout.setVisibility(View.VISIBLE);
                mPositiveView.setVisibility(View.GONE);
                mNegativeView.setVisibility(View.GONE);
                break;
            case EVALUATION_TIP_SUCCESS:
                mTitleView.setTextColor(mContext.getResources().getColor(R.color.text_orange));
                mMessageView.setTextColor(mContext.getResources().getColor(R.color.text_tertiary));
                mPositiveView.setLayoutParams(new LinearLayout.LayoutParams((int) mContext.getResources().getDimension(R.dimen.text_width_large), (int) mContext.getResources().getDimension(R.dimen.text_height_normal)));
                // The message width is fixed to the same large width as the button, so long text
                // wraps within it.
                mMessageView.setLayoutParams(new LinearLayout.LayoutParams((int) mContext.getResources().getDimension(R.dimen.text_width_large), ViewGroup.LayoutParams.WRAP_CONTENT));

                mPositiveView.setVisibility(View.VISIBLE);
                mNegativeView.setVisibility(View.GONE);
                break;
        }
    }

    protected void initListener() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons are told apart by reference, since one handler serves both.
                if (mClickListener != null) {
                    if (v == mPositiveView) {
                        // The class name is stored before positiveClicked, so the listener can
                        // read it through getClassName. Blank input such as "   " becomes null,
                        // and "  3A " is stored as "3A".
                        if (mStyle == ButtonStyle.EDIT_CLASSNAME_CANCEL_OK) {
                            if (TextUtils.isEmpty(mEditClassNameView.getText().toString().trim())) {
                                setClassName(null);
                            } else {
                                setClassName(mEditClassNameView.getText().toString().trim());
                            }
                        }
                        mClickListener.positiveClicked();
                    } else if (v == mNegativeView) {
                        mClickListener.negativeClicked();
                    }
                }

                // Dismissing runs even without a listener, and dismiss() does not go through
                // cancel(), so a button click is reported only once.
                dismiss();
            }
        };

        mPositiveView.setOnClickListener(listener);
        mNegativeView.setOnClickListener(listener);
    }

    /**
     * Lets a caller replace the label after construction with a string resource; the null check
     * covers a layout without the view.
     */
    public void setPositive(int resId) {
        if (mPositiveView != null) {
            mPositiveView.setText(resId);
        }
    }

    public void setNegative(int resId) {
        if (mNegativeView != null) {
            mNegativeView.setText(resId);
        }
    }

    /**
     * Static, so it can be read after the dialog is gone. It is null if nothing was stored or if a
     * new dialog has been built since.
     */
    public static String getClassName() {
        return sClassName;
    }

    public static void setClassName(String className) {
        sClassName = className;
    }

}
