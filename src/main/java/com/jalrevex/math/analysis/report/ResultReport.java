/*
 * Records clicks on search result entries in two tallies: how often each list position was
 * clicked, and how often each result, keyed by id, was clicked. onItemClick updates both at once.
 * fromJson replaces both from a nested RESULT object, and toJson writes them back as two arrays
 * after the wrapped report has handled the same JSON object.
 */
package com.jalrevex.math.analysis.report;

import android.util.SparseIntArray;

import com.zyt.common.util.Maps;
import com.zyt.common.util.Objects;
import com.zyt.common.util.SparseArrays;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 搜索结果页
public class ResultReport extends Report {
    /**
     * Maps a result id to its tally; ids are unique keys, so repeat clicks update a single
     * ReportItem.
     */
    private final Map<String, ReportItem> mItems;
    /**
     * Maps a list position to its click count; SparseIntArray keeps its keys sorted, so toJson
     * emits ranks in ascending position.
     */
    private final SparseIntArray mRanks;

    public ResultReport(Report report) {
        super(report);

        mItems = Maps.newHashMap();
        mRanks = SparseArrays.newSparseIntArray();
    }

    /**
     * Counts one click both at position seq and on item id. Subject and source are kept from the
     * first click on an id and ignored afterwards. Example: clicks at seq 2 and seq 5 on id "a"
     * give ranks {2:1, 5:1} and item "a" with 2 clicks.
     */
    public void onItemClick(final int seq, final String id, final String subject, final String source) {
        // SparseIntArray.get returns 0 for an unknown key, so the first click at a position stores
        // 1.
        mRanks.put(seq, mRanks.get(seq) + 1);

        ReportItem item = mItems.get(id);
        if (item == null) {
            item = new ReportItem();
            item.mId = id;
            item.mSource = source;
            item.mSubject = subject;

            mItems.put(id, item);
        }
        ++item.mClicks;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);

        // Loading replaces rather than merges: counts gathered before this call are dropped, even
        // when the JSON has no RESULT section.
        mRanks.clear();
        mItems.clear();

        JSONObject resultObj = json.optJSONObject(ReportContract.ResultReports.RESULT);
        if (resultObj != null) {
            JSONArray ranksArr = resultObj.optJSONArray(ReportContract.ResultReports.RANKS);
            if (ranksArr != null) {
                for (int i = 0, size = ranksArr.length(); i < size; i++) {
                    JSONObject rankObj = ranksArr.optJSONObject(i);
                    if (rankObj != null) {
                        // An entry without SEQUENCE is filed under its array index, so the third
                        // entry goes to position 2; when a position repeats, the last entry wins.
                        final int seq = rankObj.optInt(ReportContract.ResultReports.Ranks.SEQUENCE, i);
                        final int clicks = rankObj.optInt(ReportContract.ResultReports.Ranks.CLICKS);
                        mRanks.put(seq, clicks);
                    }
                }
            }

            final JSONArray items = resultObj.optJSONArray(ReportContract.ResultReports.ITEMS);
            if (items != null) {
                for (int i = 0, size = items.length(); i < size; i++) {
                    // Non-object entries are skipped; if two items share an id, only the later one
                    // stays in the map.
                    JSONObject itemObj = items.optJSONObject(i);
                    if (itemObj != null) {
                        ReportItem item = new ReportItem();
                        item.fromJson(itemObj);
                        mItems.put(item.mId, item);
                    }
                }
            }
        }
    }

    @Override
    public JSONObject toJson(JSONObject json) throws JSONException {
        super.toJson(json);

        JSONObject resultObj = new JSONObject();
        json.put(ReportContract.ResultReports.RESULT, resultObj);
        {
            JSONArray ranksArr = new JSONArray();
            for (int i = 0; i < mRanks.size(); i++) {
                JSONObject rankObj = new JSONObject().put(ReportContract.ResultReports.Ranks.SEQUENCE, mRanks.keyAt(i))
                        .put(ReportContract.ResultReports.Ranks.CLICKS, mRanks.valueAt(i));
                ranksArr.put(rankObj);
            }
            resultObj.put(ReportContract.ResultReports.RANKS, ranksArr);
        }

        {
            JSONArray itemsArr = new JSONArray();
            for (Map.Entry<String, ReportItem> entry : mItems.entrySet()) {
                itemsArr.put(entry.getValue().toJson(new JSONObject()));
            }
            resultObj.put(ReportContract.ResultReports.ITEMS, itemsArr);
        }
        return json;
    }

    /**
     * Holds one result's id, subject, source and click count. It wraps no inner report, and
     * equality uses only the id, matching its key in mItems.
     */
    public static class ReportItem extends Report {
        private String mId;
        private String mSubject;
        private String mSource;
        private int mClicks;

        public ReportItem() {
            super(null);
        }

        @Override
        public void fromJson(JSONObject json) {
            // Missing text fields become empty strings and a missing count becomes 0; this method
            // does not call super because there is no inner report.
            mId = json.optString(ReportContract.ResultReports.Items.ID);
            mSubject = json.optString(ReportContract.ResultReports.Items.SUBJECT);
            mSource = json.optString(ReportContract.ResultReports.Items.SOURCE);
            mClicks = json.optInt(ReportContract.ResultReports.Items.CLICKS);
        }

        @Override
        public JSONObject toJson(JSONObject json) throws JSONException {
            // JSONObject.put with a null value removes the key, so a null subject or source passed
            // to onItemClick is left out of the output.
            return json.put(ReportContract.ResultReports.Items.ID, mId)
                    .put(ReportContract.ResultReports.Items.SUBJECT, mSubject)
                    .put(ReportContract.ResultReports.Items.SOURCE, mSource)
                    .put(ReportContract.ResultReports.Items.CLICKS, mClicks);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(mId);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (!(obj instanceof ReportItem)) {
                return false;
            }

            final ReportItem other = (ReportItem) obj;
            return Objects.equals(mId, other.mId);
        }
    }
}
