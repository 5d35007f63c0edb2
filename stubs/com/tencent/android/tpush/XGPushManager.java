// Stand-in for com.tencent.android.tpush.XGPushManager of the Tencent XG push SDK (not served).
// There is no push server: register and unregister always succeed and answer through the
// ACTION_FEEDBACK broadcast. showNotification, clickNotification and sendTextMessage are not in
// the SDK; they let a test deliver what the server and the status bar would.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class XGPushManager {

    public static void registerPush(Context context) {
        // The token is a name-based UUID of the package name, the same on every device and every
        // run, unlike the SDK's token issued per device by the push server.
        send(context, feedback(XGPushBaseReceiver.TYPE_REGISTER)
                .putExtra("token", UUID.nameUUIDFromBytes(context.getPackageName().getBytes()).toString()));
    }

    public static void unregisterPush(Context context) {
        send(context, feedback(XGPushBaseReceiver.TYPE_UNREGISTER));
    }

    /** A notification without action shown in the status bar; it would open the launcher activity. */
    public static void showNotification(Context context, long msgId, String title, String content,
            String customContent) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        send(context, feedback(XGPushBaseReceiver.TYPE_NOTIFACTION_SHOWED)
                .putExtra("msgId", msgId)
                .putExtra("title", title)
                .putExtra("content", content)
                .putExtra("customContent", customContent)
                .putExtra("actionType", XGPushShowedResult.NOTIFICATION_ACTION_ACTIVITY)
                .putExtra("activity", launch == null || launch.getComponent() == null
                        ? null : launch.getComponent().getClassName()));
    }

    /** actionType: XGPushClickedResult.NOTIFACTION_CLICKED_TYPE (opened) or NOTIFACTION_DELETED_TYPE. */
    public static void clickNotification(Context context, String customContent, long actionType) {
        send(context, feedback(XGPushBaseReceiver.TYPE_NOTIFACTION_CLICKED)
                .putExtra("customContent", customContent)
                .putExtra("actionType", actionType));
    }

    public static void sendTextMessage(Context context, String title, String content, String customContent) {
        send(context, new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE)
                .putExtra("title", title)
                .putExtra("content", content)
                .putExtra("customContent", customContent));
    }

    private static Intent feedback(int type) {
        return new Intent(XGPushBaseReceiver.ACTION_FEEDBACK)
                .putExtra(XGPushBaseReceiver.EXTRA_TYPE, type)
                .putExtra(XGPushBaseReceiver.EXTRA_ERROR_CODE, 0);
    }

    private static void send(Context context, Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }
}
