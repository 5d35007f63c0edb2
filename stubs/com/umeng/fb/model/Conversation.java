// Stand-in for com.umeng.fb.model.Conversation of the Umeng feedback SDK (not served).
// There is no feedback server: the conversation is kept on the device in the SharedPreferences
// file "umeng_feedback" (key "replies", a JSON array), and sync answers that there are no new
// developer replies.
package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Conversation {

    public interface SyncListener {
        void onReceiveDevReply(List<DevReply> replies);

        void onSendUserReply(List<Reply> replies);
    }

    private final SharedPreferences mPrefs;

    private final List<Reply> mReplies = new ArrayList<Reply>();

    /** User replies added since the last sync. */
    private final List<Reply> mUnsent = new ArrayList<Reply>();

    public Conversation(Context context) {
        mPrefs = context.getSharedPreferences("umeng_feedback", Context.MODE_PRIVATE);
        try {
            JSONArray array = new JSONArray(mPrefs.getString("replies", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                mReplies.add(new Reply(obj.getString("content"), new Date(obj.getLong("created_at"))));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addUserReply(String content) {
        Reply reply = new Reply(content, new Date());
        mReplies.add(reply);
        mUnsent.add(reply);
        JSONArray array = new JSONArray();
        try {
            for (Reply r : mReplies) {
                array.put(new JSONObject().put("content", r.getContent())
                        .put("created_at", r.getDatetime().getTime()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mPrefs.edit().putString("replies", array.toString()).apply();
    }

    public List<Reply> getReplyList() {
        return mReplies;
    }

    /** Hands over the replies added since the last sync as sent, then reports no developer replies. */
    public void sync(SyncListener listener) {
        List<Reply> sent = new ArrayList<Reply>(mUnsent);
        mUnsent.clear();
        listener.onSendUserReply(sent);
        listener.onReceiveDevReply(new ArrayList<DevReply>());
    }
}
