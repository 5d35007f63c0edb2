package com.jalrevex.math.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.jalrevex.math.R;

/**
 * The first-run consent dialog of the start screens: the listener hears {@link a#a()} when the
 * user declines and {@link a#b()} when the user accepts.
 */
public class HhDialog extends Dialog implements View.OnClickListener {

    public interface a {
        /** Declined. */
        void a();

        /** Accepted. */
        void b();
    }

    private a mListener;

    public HhDialog(Context context) {
        super(context);
        setCancelable(false);
    }

    public void setListener(a listener) {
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
        if (v.getId() == R.id.hh_accept) {
            mListener.b();
        } else {
            mListener.a();
        }
    }
}
