package com.jalrevex.math.ui.listeners;

/**
 * Told by MessageReceiver how a push register (isRegister true) or unregister call ended.
 */
public interface OnPushChangedListener {
    /**
     * isSuccess is false when the register or unregister call failed.
     */
    void onPushChanged(boolean isRegister, boolean isSuccess);
}
