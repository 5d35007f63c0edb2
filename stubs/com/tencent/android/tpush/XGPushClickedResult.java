// Stand-in for com.tencent.android.tpush.XGPushClickedResult of the Tencent XG push SDK (not served).
package com.tencent.android.tpush;

import android.content.Intent;

public class XGPushClickedResult {
    /** The notification was opened. */
    public static final long NOTIFACTION_CLICKED_TYPE = 0;
    /** The notification was cleared. */
    public static final long NOTIFACTION_DELETED_TYPE = 2;

    private final String customContent;
    private final long actionType;

    XGPushClickedResult(Intent intent) {
        customContent = intent.getStringExtra("customContent");
        actionType = intent.getLongExtra("actionType", NOTIFACTION_CLICKED_TYPE);
    }

    public String getCustomContent() {
        return customContent;
    }

    public long getActionType() {
        return actionType;
    }

    @Override
    public String toString() {
        return "XGPushClickedResult [customContent=" + customContent + ", actionType=" + actionType + "]";
    }
}
