/*
 * Feeds a ListView with two row types. setList filters the given replies into a new list,
 * getItemViewType picks the layout by reply class, and getView fills in the content and a
 * day-aware time. clear() empties only the displayed list. The cut-off time is read from shared
 * preferences on each setList call, so it must be stored there before that call for it to apply.
 */
package com.jalrevex.math.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrevex.math.R;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The feedback conversation: developer replies on the left (feedback_from_item), the user's own
 * replies on the right (feedback_to_item). Replies older than the last "clear all" (prefs
 * "Clearing_time") are left out, so a clear stays in effect after the next sync.
 */
public class UMFeedbackListAdapter extends BaseAdapter {

    private static final int VIEW_TYPE_DEV = 0;

    private static final int VIEW_TYPE_USER = 1;

    private Context mContext;

    private LayoutInflater mInflater;

    private List<Reply> mList = new ArrayList<Reply>();

    public UMFeedbackListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setList(List<Reply> list) {
        // When nothing has been cleared, the default 0 keeps every reply.
        long clearingTime = mContext.getSharedPreferences("com.jalrevex.math", Context.MODE_PRIVATE)
                .getLong("Clearing_time", 0);
        mList = new ArrayList<Reply>();
        if (list != null) {
            for (Reply reply : list) {
                // The comparison is strict, so a reply timed exactly at the cut-off is dropped;
                // the given order is kept.
                if (reply.getDatetime().getTime() > clearingTime) {
                    mList.add(reply);
                }
            }
        }
        notifyDataSetChanged();
    }

    public void clear() {
        mList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any Reply that is not a DevReply is treated as the user's own.
        return mList.get(position) instanceof DevReply ? VIEW_TYPE_DEV : VIEW_TYPE_USER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when there is no recycled view; with two declared view types, ListView
            // recycles within a type, so a reused row already has the correct side.
            convertView = mInflater.inflate(getItemViewType(position) == VIEW_TYPE_DEV
                    ? R.layout.feedback_from_item : R.layout.feedback_to_item, parent, false);
        }
        Reply reply = mList.get(position);
        TextView content = convertView.findViewById(R.id.tv_message_content);
        TextView time = convertView.findViewById(R.id.tv_message_time);
        content.setText(reply.getContent());
        time.setText(formatTime(reply.getDatetime().getTime()));
        return convertView;
    }

    /**
     * "HH:mm" for a reply of today, "M月d日" for an older one.
     */
    private String formatTime(long time) {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        // Compares calendar days as yyyyMMdd strings in the device time zone; for example, a reply
        // from 23:50 yesterday shows its date, not its time.
        if (day.format(time).equals(day.format(System.currentTimeMillis()))) {
            return new SimpleDateFormat("HH:mm", Locale.CHINA).format(time);
        }
        return new SimpleDateFormat("M月d日", Locale.CHINA).format(time);
    }
}
