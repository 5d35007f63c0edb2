// Stand-in for com.umeng.onlineconfig.OnlineConfigAgent of the Umeng online-config SDK (not served).
// There is no online-config server: no parameters are ever set, so every parameter reads as ""
// and the listener is never called.
package com.umeng.onlineconfig;

import android.content.Context;

public class OnlineConfigAgent {

    private static OnlineConfigAgent sInstance;

    public static synchronized OnlineConfigAgent getInstance() {
        if (sInstance == null) {
            sInstance = new OnlineConfigAgent();
        }
        return sInstance;
    }

    /** Nothing is logged here, so the mode changes nothing. */
    public void setDebugMode(boolean debugMode) {
    }

    /** Nothing to fetch: the stand-in has no online parameters. */
    public void updateOnlineConfig(Context context) {
    }

    public String getConfigParams(Context context, String key) {
        return "";
    }

    /** No parameters ever arrive, so the listener is not kept. */
    public void setOnlineConfigListener(UmengOnlineConfigureListener listener) {
    }

    public void removeOnlineConfigListener() {
    }
}
