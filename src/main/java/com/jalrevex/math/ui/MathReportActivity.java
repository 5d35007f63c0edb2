/*
 * Shows every notification NotificationService holds. onCreate wires the adapter, loads the list
 * once, then registers a broadcast receiver that reloads the whole list on ACTION_UPDATE_LISTVIEW
 * until onDestroy unregisters it. Each reload replaces the adapter's list instead of appending to
 * it. A tap turns the stored notification's activity string into an intent, either for
 * BrowserActivity or for a class named by the string, and slides the new screen in from the right.
 */
package com.jalrevex.math.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrevex.math.R;
import com.jalrevex.math.push.NotificationService;
import com.jalrevex.math.push.XGNotification;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer's "messages" screen: the push notifications stored by NotificationService, newest
 * first. The list is reloaded whenever MessageReceiver announces a newly stored notification.
 */
public class MathReportActivity extends SwipableActivity implements AdapterView.OnItemClickListener {

    /**
     * Sent by MessageReceiver after it has stored a notification.
     */
    public static final String ACTION_UPDATE_LISTVIEW = "com.jalrevex.math.activity.UPDATE_LISTVIEW";

    private MessageAdapter mAdapter;

    /**
     * A receiver registered without a handler runs on the main thread, so it can update the
     * adapter directly.
     */
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadMessages();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_math_report);
        super.initGestures();
        super.initHeader();

        ListView listView = findViewById(R.id.list_message);
        listView.setEmptyView(findViewById(R.id.tv_message_empty));
        // The adapter must exist before loadMessages, which hands the loaded list to it.
        mAdapter = new MessageAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        loadMessages();
        // Registered here and unregistered in onDestroy; the two calls form a pair, and dropping
        // the second would leak the receiver past the activity.
        registerReceiver(mUpdateReceiver, new IntentFilter(ACTION_UPDATE_LISTVIEW));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mUpdateReceiver);
        super.onDestroy();
    }

    private void loadMessages() {
        NotificationService service = NotificationService.getInstance(this);
        // Requests rows from offset 0 through the current count, so each call shows the whole
        // store rather than one page.
        mAdapter.setList(service.getScrollData(0, service.getCount()));
    }

    /**
     * Opens the page the notification names: a web address in BrowserActivity (as MessageReceiver
     * does for a clicked notification), otherwise the activity class it names.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        XGNotification notification = (XGNotification) mAdapter.getItem(position);
        // A notification with no target page does nothing when tapped.
        String page = notification.getActivity();
        if (TextUtils.isEmpty(page)) {
            return;
        }
        Intent intent;
        // Only these two schemes count as a web address; a bare host name without a scheme falls
        // through to the class-name branch.
        if (page.startsWith("http://") || page.startsWith("https://")) {
            intent = new Intent(this, BrowserActivity.class)
                    .putExtra("show_title", false)
                    .putExtra("back_text", notification.getTitle())
                    .putExtra("url", page);
        } else {
            // The string is used unchanged as a class name inside this app's package.
            intent = new Intent().setClassName(this, page);
        }
        startActivity(intent);
        // Forward slide; goBack plays the reverse pair.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    class MessageAdapter extends BaseAdapter {

        private List<XGNotification> mList = new ArrayList<XGNotification>();

        void setList(List<XGNotification> list) {
            // The loaded list becomes the backing list directly, and its size drives getCount.
            mList = list;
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
            // The row position serves as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given; there is only one row layout, so any
            // recycled view fits.
            if (convertView == null) {
                convertView = LayoutInflater.from(MathReportActivity.this)
                        .inflate(R.layout.math_report_item, parent, false);
            }
            XGNotification notification = mList.get(position);
            ((TextView) convertView.findViewById(R.id.tv_message_title)).setText(notification.getTitle());
            ((TextView) convertView.findViewById(R.id.tv_message_content)).setText(notification.getContent());
            ((TextView) convertView.findViewById(R.id.tv_message_time)).setText(notification.getUpdate_time());
            return convertView;
        }
    }
}
