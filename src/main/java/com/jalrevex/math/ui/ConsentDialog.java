/*
 * A non-cancelable dialog whose two buttons each dismiss it and then report the choice to one
 * optional listener. Set the listener before the dialog is shown, because a click made while none
 * is set only dismisses the dialog.
 */
package com.jalrevex.math.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.jalrevex.math.R;

/**
 * The first-run consent dialog of the start screens: the listener hears
 * {@link Listener#onDecline()} when the user declines and {@link Listener#onAccept()} when the
 * user accepts.
 */
public class ConsentDialog extends Dialog implements View.OnClickListener {

    public interface Listener {
        /** Declined. */
        void onDecline();

        /** Accepted. */
        void onAccept();
    }

    private Listener mListener;

    public ConsentDialog(Context context) {
        super(context);
        // Back and touches outside cannot close it, so the user can leave it only through one of
        // the two buttons.
        setCancelable(false);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_hh);
        findViewById(R.id.hh_accept).setOnClickListener(this);
        findViewById(R.id.hh_decline).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (mListener == null) {
            return;
        }
        // Any clicked view other than hh_accept counts as a decline; only the two buttons are
        // wired to this listener.
        if (v.getId() == R.id.hh_accept) {
            mListener.onAccept();
        } else {
            mListener.onDecline();
        }
    }
}
