package com.jalrevex.math.ui.listeners;

import com.jalrevex.math.push.XGNotification;

/**
 * Told by MessageReceiver about each push notification it has stored.
 */
public interface MessageReceiverListener {
    /**
     * Called once for each stored notification, with that notification.
     */
    void onMessageReceiver(XGNotification notification);
}
