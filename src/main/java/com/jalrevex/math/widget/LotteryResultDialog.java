/*
 * Modal result dialog with a title, a message and one button, laid out from a fixed layout and
 * pinned near the bottom center of the screen. The button dismisses the dialog and then notifies
 * an optional listener.
 */
package com.jalrevex.math.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.jalrevex.math.R;

public class LotteryResultDialog extends Dialog implements View.OnClickListener{
    private OnButtonClickListener mListener;

    private TextView mTitle,mMessage;
    private Button mOption;
    public LotteryResultDialog(Context context,OnButtonClickListener listener) {
        super(context, R.style.Theme_LotteryDialog);
        mListener = listener;
        setContentView(R.layout.lottery_result_dialog);
        Window window = getWindow();

        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.y = 100;  //设置对话框的y轴偏移量， 即距离屏幕底部100px
        window.setAttributes(params);

        // Neither back nor an outside touch cancels it, so the button is the dialog's own way to
        // close.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        mTitle = findViewById(R.id.title);
        mMessage = findViewById(R.id.message);
        mOption = findViewById(R.id.btn_option);
        mOption.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dismissal comes first, so the listener runs with the dialog already closed; with a null
        // listener the click just closes it.
        dismiss();
        if (mListener != null){
            mListener.onButtonClick();
        }
    }

    /**
     * Writes into the layout's title view instead of the window title; only the int overload does
     * this, so setTitle(CharSequence) keeps Dialog's behavior.
     */
    @Override
    public void setTitle(int titleId) {
        if (mTitle != null){
            mTitle.setText(titleId);
        }
    }

    public void setMessage(String message) {
        if (mMessage != null){
            mMessage.setText(message);
        }
    }

    public void setButton(int buttonId){
        if (mOption != null){
            mOption.setText(buttonId);
        }
    }

    public void setListener(OnButtonClickListener listener) {
        mListener = listener;
    }

    public  interface OnButtonClickListener{
        void onButtonClick();
    }
}
