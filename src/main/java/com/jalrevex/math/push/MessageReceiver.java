/*
 * Receives push-service callbacks and fans them out to the app. Shown notifications without custom
 * content are stored through NotificationService, announced by broadcast and passed to message
 * listeners; clicked notifications whose custom JSON carries a push address open BrowserActivity.
 * Registration and unregistration results reach push listeners as (registered, succeeded).
 * Listeners are kept in static lists, so they are shared across receiver instances and must be
 * removed by their owners.
 */
package com.jalrevex.math.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.jalrevex.math.ui.BrowserActivity;
import com.jalrevex.math.ui.listeners.MessageReceiverListener;
import com.jalrevex.math.ui.listeners.OnPushChangedListener;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends XGPushBaseReceiver {
    public static final String LogTag = "TPushReceiver";
    /**
     * Copy-on-write lists let callbacks iterate a snapshot while listeners are added or removed,
     * without ConcurrentModificationException.
     */
    private static CopyOnWriteArrayList<MessageReceiverListener> sListeners = new CopyOnWriteArrayList<>();
    private static CopyOnWriteArrayList<OnPushChangedListener> sPushListeners = new CopyOnWriteArrayList<>();
    /**
     * Broadcast after each stored notification so receivers registered for this action learn of
     * it.
     */
    private Intent intent = new Intent("com.jalrevex.math.activity.UPDATE_LISTVIEW");

    @Override
    public void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt) {
        if (context == null || notifiShowedRlt == null) {
            return;
        }
        // Notifications with custom content are not stored, broadcast or passed to listeners; only
        // plain ones continue.
        if (!TextUtils.isEmpty(notifiShowedRlt.getCustomContent())) {
            return;
        }
        XGNotification notific = new XGNotification();
        notific.setMsg_id(notifiShowedRlt.getMsgId());
        notific.setTitle(notifiShowedRlt.getTitle());
        notific.setContent(notifiShowedRlt.getContent());
        notific.setNotificationActionType(notifiShowedRlt.getNotificationActionType());
        notific.setActivity(notifiShowedRlt.getActivity());
        // Records when the device showed the notification, in the device's default time zone.
        notific.setUpdate_time(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()));
        NotificationService.getInstance(context).save(notific);
        context.sendBroadcast(intent);

        for (MessageReceiverListener listener : sListeners) {
            listener.onMessageReceiver(notific);
        }
    }

    @Override
    public void onUnregisterResult(Context context, int errorCode) {
        if (context == null) {
            return;
        }

        for (OnPushChangedListener listener : sPushListeners) {
            // Reports push as off; the second argument is true only when errorCode is 0.
            listener.onPushChanged(false, errorCode == 0);
        }
    }

    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {
        if (context == null) {
            return;
        }
        String text = "";
        if (errorCode == 0) {
            text = "\"" + tagName + "\"设置成功";
        } else {
            text = "\"" + tagName + "\"设置失败,错误码：" + errorCode;
        }

    }

    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {
        if (context == null) {
            return;
        }
        String text = "";
        if (errorCode == 0) {
            text = "\"" + tagName + "\"删除成功";
        } else {
            text = "\"" + tagName + "\"删除失败,错误码：" + errorCode;
        }
    }

    /**
     * Parses the push address and title from the notification's custom JSON, then acts only on the
     * opened case; a cleared notification does nothing further.
     */
    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult message) {
        if (context == null || message == null) {
            return;
        }
        String value = "";
        String title = "";
        // 获取自定义key-value
        String customContent = message.getCustomContent();
        // Bad JSON is swallowed, which leaves value and title as "". Explicit JSON null values
        // are skipped too.
        if (customContent != null && customContent.length() != 0) {
            try {
                JSONObject obj = new JSONObject(customContent);
                if (!obj.isNull("push")) {
                    value = obj.optString("push");
                }
                if (!obj.isNull("title")) {
                    title = obj.optString("title");
                }
            } catch (JSONException e) {
            }
        }
        if (message.getActionType() == XGPushClickedResult.NOTIFACTION_CLICKED_TYPE) {
            // 通知被打开
            String content = "通知被打开 :" + message;
            // Without a push address there is nothing to open, so the click is ignored.
            if (TextUtils.isEmpty(value)) {
                return;
            }
            Intent intent = new Intent(context, BrowserActivity.class);
            // show_title is false and back_text carries the title from the custom JSON, which may
            // be empty.
            intent.putExtra("show_title", false)
                    .putExtra("back_text", title)
                    .putExtra("url", value)
                    .putExtra("from_notification", true);
            // Required because the context here is not an Activity; starting an activity from it
            // without a new task fails.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (message.getActionType() == XGPushClickedResult.NOTIFACTION_DELETED_TYPE) {
            // 通知被清除
            String content = "通知被清除 :" + message;

        }

    }

    @Override
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message) {
        if (context == null || message == null) {
            return;
        }

        Log.d(LogTag, "get message value:" + message.toString());

        // Reports push as on, with success meaning errorCode 0; listeners hear the result even on
        // failure.
        for (OnPushChangedListener listener : sPushListeners) {
            listener.onPushChanged(true, errorCode == 0);
        }

    }

    /**
     * Only logs: the custom content's key value when present, then the whole message; malformed
     * JSON prints a stack trace and logging continues.
     */
    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        // 获取自定义key-value
        String show = "收到消息:" + message.toString();
        String customContent = message.getCustomContent();
        if (customContent != null && customContent.length() != 0) {
            try {
                JSONObject obj = new JSONObject(customContent);
                if (!obj.isNull("key")) {
                    // getString cannot throw for a missing key here because isNull has already
                    // excluded that case.
                    String value = obj.getString("key");
                    Log.d(LogTag, "get custom value:" + value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d(LogTag, show);

    }

    /**
     * Ignores null and listeners already present, so each listener is called once per shown
     * notification.
     */
    public static void addMessageListener(MessageReceiverListener listener) {
        if (null != listener && !sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    /**
     * Null or unregistered listeners are ignored.
     */
    public static void removeMessageListener(MessageReceiverListener listener) {
        if (null != listener && sListeners.contains(listener)) {
            sListeners.remove(listener);
        }
    }

    /**
     * Same duplicate and null filtering as addMessageListener, for push state listeners.
     */
    public static void addPushListener(OnPushChangedListener listener) {
        if (null != listener && !sPushListeners.contains(listener)) {
            sPushListeners.add(listener);
        }
    }

    public static void removePushListener(OnPushChangedListener listener) {
        if (null != listener && sPushListeners.contains(listener)) {
            sPushListeners.remove(listener);
        }
    }

}
