/*
 * Lets a report write its state into a JSON object the caller supplies.
 */
package com.jalrevex.math.analysis.report;

import org.json.JSONException;
import org.json.JSONObject;

public interface Jsonable {
    int INDENT_SPACES = 4;

    JSONObject toJson(JSONObject json) throws JSONException;

}
