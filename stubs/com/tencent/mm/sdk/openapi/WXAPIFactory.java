// Stand-in for com.tencent.mm.sdk.openapi.WXAPIFactory of the old WeChat SDK, which no registry
// serves. No WeChat client is installed here, so registering always fails.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return false;
            }
        };
    }
}
