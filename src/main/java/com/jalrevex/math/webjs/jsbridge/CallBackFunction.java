/*
 * Gives a handler a way to send a string result back.
 */
package com.jalrevex.math.webjs.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
