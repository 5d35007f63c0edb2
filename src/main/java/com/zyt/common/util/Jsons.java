package com.zyt.common.util;

import org.json.JSONObject;

public final class Jsons {

    private Jsons() {
    }

    /**
     * The object under key, or an empty object when json is null or holds no object there.
     */
    public static JSONObject opt(JSONObject json, String key) {
        JSONObject value = json == null ? null : json.optJSONObject(key);
        // Never returns null; the new empty object is not put into json, so puts into it never
        // reach json.
        return value == null ? new JSONObject() : value;
    }
}
