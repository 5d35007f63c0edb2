// Stand-in for com.tencent.mm.sdk.openapi.IWXAPI of the old WeChat SDK, which no registry serves:
// the app's handle on the WeChat client.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

    /**
     * Registers the app with WeChat; false when that cannot be done.
     */
    boolean registerApp(String appId);
}
