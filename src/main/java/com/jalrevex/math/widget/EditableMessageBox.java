/*
 * Message box whose content is replaced by a layout with a title, an editable text field and two
 * text buttons, all reporting to OnEditableMessageBoxListener. The positive button closes the box
 * only when positiveClicked returns true, while the negative button always hides the keyboard and
 * closes it. Cancel and back presses are also forwarded to the listener as positive or negative,
 * depending on the style.
 */
package com.jalrevex.math.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrevex.math.R;

//Editable Message box.
public class EditableMessageBox extends MessageBox {

    private TextView mTvTitle;
    private EditText mEditText;
    private TextView mTvPositive;
    private TextView mTvNegative;
    private OnEditableMessageBoxListener onEditableMessageBoxListener;

    public EditableMessageBox(Context context, ButtonStyle style, final String title,
                              final String text, OnEditableMessageBoxListener onEditableMessageBoxListener) {
        this(context, style, title, text);
        this.onEditableMessageBoxListener = onEditableMessageBoxListener;
    }

    public EditableMessageBox(Context context, ButtonStyle style, final String title,
                              final String text) {
        super(context, style, title, text);

        // Replaces the parent's layout, so the views looked up below come from this new layout.
        setContentView(R.layout.editable_message_box_layout);

        mTvTitle = findViewById(R.id.title);
        mEditText = findViewById(R.id.edit_text);
        mTvPositive = findViewById(R.id.tv_positive);
        mTvNegative = findViewById(R.id.tv_negative);

        mEditText.setText(text);
        // The inherited mTitleView belongs to the replaced layout, so the title goes to this
        // layout's R.id.title, as in setTitleName.
        mTvTitle.setText(title);
        initListener(context);
    }

    public void setTitleName(String text) {
        mTvTitle.setText(text);
    }

    private void initListener(final Context context) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, taps do nothing, not even dismiss the box.
                if (onEditableMessageBoxListener != null) {
                    if (v == mTvPositive) {
                        boolean isSubmitted = onEditableMessageBoxListener.positiveClicked();
                        InputMethodManager inputMethodManager = (InputMethodManager) context
                                .getSystemService(Context.INPUT_METHOD_SERVICE);

                        // A false return leaves the box open and the keyboard up.
                        if (isSubmitted) {
                            // The keyboard is hidden through the tapped button's window token,
                            // which belongs to this dialog's window.
                            inputMethodManager.hideSoftInputFromWindow(
                                    v.getWindowToken(), 0); // hide keyboard
                            dismiss();
                        }
                    } else if (v == mTvNegative) {
                        onEditableMessageBoxListener.negativeClicked();

                        InputMethodManager inputMethodManager = (InputMethodManager) context
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(
                                v.getWindowToken(), 0); // hide keyboard
                        dismiss();
                    } else if (v == mEditText) {
                        onEditableMessageBoxListener.editorClicked();
                        mEditText.requestFocus();
                        String editTextName = mEditText.getText().toString();
                        // Puts the caret at the end of the current text: "abc" gives position 3,
                        // and empty text gives 0.
                        mEditText.setSelection(TextUtils.isEmpty(editTextName) ? 0 : editTextName.length());
                    }
                }
            }
        };

        mTvPositive.setOnClickListener(listener);
        mTvNegative.setOnClickListener(listener);
        mEditText.setOnClickListener(listener);
    }

    public void setEditText(String text) {
        mEditText.setText(text);
    }

    /**
     * Returns the current field text, including the user's edits, not only what setEditText or the
     * constructor put there.
     */
    public String getEditText() {
        return mEditText.getText().toString();
    }

    @Override
    public void cancel() {
        super.cancel();
        // CANCEL_OK maps a cancel to negativeClicked and every other style to positiveClicked; the
        // return value of positiveClicked is ignored here.
        if (onEditableMessageBoxListener != null) {
            if (mStyle == ButtonStyle.CANCEL_OK) {
                onEditableMessageBoxListener.negativeClicked();
            } else {
                onEditableMessageBoxListener.positiveClicked();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Same mapping as cancel(), applied after the parent's back handling.
        if (onEditableMessageBoxListener != null) {
            if (mStyle == ButtonStyle.CANCEL_OK) {
                onEditableMessageBoxListener.negativeClicked();
            } else {
                onEditableMessageBoxListener.positiveClicked();
            }
        }
    }

    public interface OnEditableMessageBoxListener {
        /**
         * Returns whether the entered text was accepted; only a true result closes the box on a
         * positive tap.
         */
        boolean positiveClicked();

        void negativeClicked();

        void editorClicked();
    }
}
