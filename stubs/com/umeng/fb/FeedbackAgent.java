// Stand-in for com.umeng.fb.FeedbackAgent of the Umeng feedback SDK (not served).
// There is no feedback server: the conversation and the user info stay on the device, in the
// SharedPreferences file "umeng_feedback" (see model/Conversation).
package com.umeng.fb;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FeedbackAgent {

    private final Context mContext;

    private final SharedPreferences mPrefs;

    public FeedbackAgent(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences("umeng_feedback", Context.MODE_PRIVATE);
    }

    public Conversation getDefaultConversation() {
        return new Conversation(mContext);
    }

    /** Null until setUserInfo has been called once. */
    public UserInfo getUserInfo() {
        String stored = mPrefs.getString("contact", null);
        if (stored == null) {
            return null;
        }
        Map<String, String> contact = new HashMap<String, String>();
        try {
            JSONObject obj = new JSONObject(stored);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                contact.put(key, obj.optString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UserInfo info = new UserInfo();
        info.setContact(contact);
        return info;
    }

    public void setUserInfo(UserInfo info) {
        JSONObject obj = new JSONObject();
        if (info.getContact() != null) {
            try {
                for (Map.Entry<String, String> entry : info.getContact().entrySet()) {
                    obj.put(entry.getKey(), entry.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mPrefs.edit().putString("contact", obj.toString()).apply();
    }
}
