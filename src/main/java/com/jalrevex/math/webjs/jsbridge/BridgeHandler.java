/*
 * Receives a string payload and can reply through the callback passed along with it.
 */
package com.jalrevex.math.webjs.jsbridge;

public interface BridgeHandler {

    void handler(String data, CallBackFunction function);
}
