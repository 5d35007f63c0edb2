// Stand-in for com.umeng.onlineconfig.UmengOnlineConfigureListener of the Umeng online-config SDK (not served).
package com.umeng.onlineconfig;

import org.json.JSONObject;

public interface UmengOnlineConfigureListener {
    void onDataReceived(JSONObject json);
}
