/*
 * A fallback BridgeHandler that ignores the incoming data and replies with a fixed string.
 */
package com.jalrevex.math.webjs.jsbridge;

public  class DefaultHandler implements BridgeHandler {

    String TAG = "DefaultHandler";

    @Override
    public void handler(String data, CallBackFunction function) {
        // If the callback is null, no reply is sent.
        if(function != null) {
            function.onCallBack( "DefaultHandler response data" );
        }
    }
}
