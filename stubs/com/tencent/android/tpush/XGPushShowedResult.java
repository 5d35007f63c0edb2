// Stand-in for com.tencent.android.tpush.XGPushShowedResult of the Tencent XG push SDK (not served).
package com.tencent.android.tpush;

import android.content.Intent;

public class XGPushShowedResult {
    /** The notification opens an activity of the app. */
    public static final int NOTIFICATION_ACTION_ACTIVITY = 1;

    private final long msgId;
    private final String title;
    private final String content;
    private final String customContent;
    private final String activity;
    private final int notificationActionType;

    XGPushShowedResult(Intent intent) {
        msgId = intent.getLongExtra("msgId", 0);
        title = intent.getStringExtra("title");
        content = intent.getStringExtra("content");
        customContent = intent.getStringExtra("customContent");
        activity = intent.getStringExtra("activity");
        notificationActionType = intent.getIntExtra("actionType", NOTIFICATION_ACTION_ACTIVITY);
    }

    public long getMsgId() {
        return msgId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getCustomContent() {
        return customContent;
    }

    public String getActivity() {
        return activity;
    }

    public int getNotificationActionType() {
        return notificationActionType;
    }
}
