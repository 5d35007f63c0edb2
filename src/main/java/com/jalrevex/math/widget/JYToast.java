package com.jalrevex.math.widget;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.math.R;

public class JYToast extends Toast {

    private TextView mMsgView;

    public JYToast(Context context) {
        super(context);

        // The custom layout replaces the default toast view, so setText is overridden to write
        // into it; with no tv_msg in the layout, text is silently dropped.
        View view = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
        mMsgView = view.findViewById(R.id.tv_msg);

        setGravity(Gravity.CENTER, 0, 0);
        setView(view);
    }

    @Override
    public void setText(CharSequence s) {
        if (mMsgView != null){
            mMsgView.setText(s);
        }
    }

    @Override
    public void setText(int resId) {
        if (mMsgView != null){
            mMsgView.setText(resId);
        }
    }

    /**
     * Make a standard JYToast that just contains a text view.
     *
     * @param context  The context to use.  Usually your {@link Application}
     *                 or {@link Activity} object.
     * @param resId    The resource id of the string resource to use.
     * @param duration How long to display the message.  Either {@link #LENGTH_SHORT} or
     *                 {@link #LENGTH_LONG}
     */
    public static JYToast makeText(Context context, int resId, int duration)
            throws Resources.NotFoundException {
        // Throws if the id is not a string resource.
        return makeText(context, context.getResources().getText(resId), duration);
    }

    /**
     * Make a standard JYToast that just contains a text view.
     *
     * @param context  The context to use.  Usually your {@link Application}
     *                 or {@link Activity} object.
     * @param text     The text to show.  Can be formatted text.
     * @param duration How long to display the message.  Either {@link #LENGTH_SHORT} or
     *                 {@link #LENGTH_LONG}
     */
    public static JYToast makeText(Context context, CharSequence text, int duration) {
        JYToast result = new JYToast(context);
        result.setText(text);
        result.setDuration(duration);
        return result;
    }
}
