// Stand-in for com.tencent.android.tpush.XGPushTextMessage of the Tencent XG push SDK (not served).
package com.tencent.android.tpush;

import android.content.Intent;

/**
 * Title and content show only in toString here, while the XG SDK's class also offers getTitle and
 * getContent.
 */
public class XGPushTextMessage {
    private final String title;
    private final String content;
    private final String customContent;

    XGPushTextMessage(Intent intent) {
        title = intent.getStringExtra("title");
        content = intent.getStringExtra("content");
        customContent = intent.getStringExtra("customContent");
    }

    public String getCustomContent() {
        return customContent;
    }

    @Override
    public String toString() {
        return "XGPushTextMessage [title=" + title + ", content=" + content
                + ", customContent=" + customContent + "]";
    }
}
