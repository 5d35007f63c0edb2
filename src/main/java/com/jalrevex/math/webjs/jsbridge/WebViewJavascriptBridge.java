/*
 * Sends data to page JavaScript, optionally with a reply callback.
 */
package com.jalrevex.math.webjs.jsbridge;

public interface WebViewJavascriptBridge {

    public void send(String data);

    public void send(String data, CallBackFunction responseCallback);
}
