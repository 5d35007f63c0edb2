/*
 * Links reports into a chain in which each one wraps an optional inner report. fromJson and toJson
 * hand the same JSON object to the inner report first, so one object gathers every section in the
 * chain.
 */
package com.jalrevex.math.analysis.report;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Report implements Jsonable
{
    protected Report mReport;

    public Report(Report report)
    {
        this.mReport = report;
    }

    public void fromJson(JSONObject json)
    {
        if (mReport != null)
        {
            mReport.fromJson(json);
        }
    }

    @Override
    public JSONObject toJson(JSONObject json) throws JSONException {
        if (mReport != null)
        {
            mReport.toJson(json);
        }
        return json;
    }

    @Override
    public String toString() {
        try
        {
            JSONObject jsonObj = new JSONObject();
            if (mReport != null)
            {
                mReport.toJson(jsonObj);
            }

            return toJson(jsonObj).toString(INDENT_SPACES);
        }
        catch (JSONException e)
        {
            // If building the JSON fails, the default Object string is returned instead.
            return super.toString();
        }
    }
}
