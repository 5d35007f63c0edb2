/*
 * Tallies activity in the composition section: hot-recommendation categories, search entry points,
 * grade, style and word-count filter choices, topic versus model-article views, clicks per list
 * position and clicks per article. Filter callbacks receive a key string and compare it with
 * string resources to pick a counter, ignoring keys that match none. An article click creates a
 * ReportItem keyed by article id on the first click and bumps it afterwards, while a sparse array
 * counts clicks per list position. toJson writes everything into one object under key 147 with two
 * arrays for positions and articles, and fromJson restores the counters and clears, then refills,
 * both collections.
 */
package com.jalrevex.math.analysis.report;

import android.content.Context;
import android.util.SparseIntArray;

import com.jalrevex.math.R;
import com.zyt.common.util.Jsons;
import com.zyt.common.util.Maps;
import com.zyt.common.util.Objects;
import com.zyt.common.util.SparseArrays;
import com.zyt.common.util.Strings;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompositionReport extends Report {
    private int mHRExpositionAccessTimes;           // 热门推荐 说明
    private int mHRArgumentationAccessTimes;        // 热门推荐 议论
    private int mHRNarrationAccessTimes;            // 热门推荐 记叙
    private int mHRTopicCompositionAccessTimes;     // 热门推荐 话题作文
    private int mHRPoemAndProseAccessTimes;         // 热门推荐 诗词和散文
    private int mHROthersAccessTimes;               // 热门推荐 其它

    private int mHomeInputBoxClicks;                // 首页 输入框点击

    private int mSysIMSSearchClicks;                // 首页 键盘搜索次数
    private int mSearchInputBoxSearchClicks;        // 搜索界面 搜索

    private int mGradeUnlimitedAccessTimes;
    private int mGradePrimaryAccessTimes;
    private int mGradeJuniorAccessTimes;
    private int mGradeSeniorAccessTimes;

    private int mStyleUnlimitedAccessTimes;
    private int mStyleExpositionAccessTimes;
    private int mStyleArgumentationAccessTimes;
    private int mStyleNarrationAccessTimes;
    private int mStyleTopicCompositionAccessTimes;
    private int mStylePoemAndProseAccessTimes;
    private int mStyleOthersAccessTimes;

    private int mWordsUnlimitedAccessTimes;
    private int mWordsWithin400AccessTimes;
    private int mWordsBetween400And600AccessTimes;
    private int mWordsBetween600And800AccessTimes;
    private int mWordsBetween800And1000AccessTimes;
    private int mWordsAbove1000AccessTimes;

    private int mTopicAccessTimes;                  // 话题
    private int mTopicArticleAccessTimes;           // 范文

    /**
     * Article id to its click record; the first click stores title, word count, grade and subject,
     * and later clicks keep those values.
     */
    private final Map<String, ReportItem> mItems = Maps.newHashMap();   // 文章点击, 按文章 id
    /**
     * List position to click count; positions never clicked are absent and read as 0 through
     * get().
     */
    private final SparseIntArray mRanks = SparseArrays.newSparseIntArray();         // 各位置的点击次数

    public CompositionReport(Report parent) {
        super(parent);
    }

    /**
     * Compares the key with each grade resource in turn and counts the first match; the Context
     * only resolves those resources, and a key matching none changes nothing.
     */
    public void onGradeAccess(final Context context, final String key) {
        if (Strings.equals(key, context.getString(R.string.filter_grade_unlimited_key))) {
            mGradeUnlimitedAccessTimes ++;
        } else if (Strings.equals(key, context.getString(R.string.filter_grade_primary_key))) {
            mGradePrimaryAccessTimes ++;
        } else if (Strings.equals(key, context.getString(R.string.filter_grade_junior_key))) {
            mGradeJuniorAccessTimes ++;
        } else if (Strings.equals(key, context.getString(R.string.filter_grade_senior_key))) {
            mGradeSeniorAccessTimes ++;
        }
    }

    /**
     * Subject filter keys are counted in the style counters, with the same first-match rule and
     * unknown keys ignored.
     */
    public void onSubjectAccess(final Context context, final String key) {
        if (Strings.equals(key, context.getString(R.string.filter_subject_unlimited_key))) {
            mStyleUnlimitedAccessTimes ++;
        } else if (Strings.equals(key, context.getString(R.string.filter_subject_exposition_key))) {
            mStyleExpositionAccessTimes ++;
        } else if (Strings.equals(key,
                context.getString(R.string.filter_subject_argumentation_key))) {
            mStyleArgumentationAccessTimes ++;
        } else if (Strings.equals(key,
                context.getString(R.string.filter_subject_narration_key))) {
            mStyleNarrationAccessTimes ++;
        } else if (Strings.equals(key,
                context.getString(R.string.filter_subject_topic_composition_key))) {
            mStyleTopicCompositionAccessTimes ++;
        } else if (Strings.equals(key,
                context.getString(R.string.filter_subject_poem_and_prose_key))) {
            mStylePoemAndProseAccessTimes ++;
        } else if (Strings.equals(key,
                context.getString(R.string.filter_subject_other_key))) {
            mStyleOthersAccessTimes ++;
        }
    }

    /**
     * Six word-count choices including no limit; the first matching resource key wins.
     */
    public void onWordsAccess(final Context context, final String key) {
        if (Strings.equals(key, context.getString(R.string.words_no_limit_key))) {
            mWordsUnlimitedAccessTimes ++;
        } else if (Strings.equals(key, context.getString(R.string.words_within_400_key))) {
            mWordsWithin400AccessTimes ++;
        } else if (Strings.equals(key, context.getString(R.string.words_between_400_and_600_key))) {
            mWordsBetween400And600AccessTimes ++;
        } else if (Strings.equals(key, context.getString(R.string.words_between_600_and_800_key))) {
            mWordsBetween600And800AccessTimes ++;
        } else if (Strings.equals(key,
                context.getString(R.string.words_between_800_and_1000_key))) {
            mWordsBetween800And1000AccessTimes ++;
        } else if (Strings.equals(key, context.getString(R.string.words_above_1000_key))) {
            mWordsAbove1000AccessTimes ++;
        }
    }

    /**
     * true counts a topic view, false a model-article view.
     */
    public CompositionReport onTopicAccess(final boolean topic) {
        if (topic) {
            mTopicAccessTimes ++;
        } else {
            mTopicArticleAccessTimes ++;
        }
        return this;
    }

    public CompositionReport onItemClick(final int position, final String id,
                                         final String title, final int words,
                                         final String grade, final String subject) {
        // The position tally rises even for an article already seen. Example: two clicks at
        // position 3 on article "a" leave position 3 at 2 and one item for "a" with 2 clicks,
        // holding the title from the first click.
        mRanks.put(position, mRanks.get(position) + 1);
        ReportItem item = mItems.get(id);
        if (item == null) {
            item = new CompositionReport.ReportItem();
            item.mId = id;
            item.mTitle = title;
            item.mWords = words;
            item.mGrade = grade;
            item.mSubject = subject;
            mItems.put(id, item);
        }
        item.mClicks ++;
        return this;
    }

    public CompositionReport onHotRecommendExpositionAccessTimes() {
        mHRExpositionAccessTimes ++;
        return this;
    }

    public CompositionReport onHotRecommendArgumentationAccessTimes() {
        mHRArgumentationAccessTimes ++;
        return this;
    }

    public CompositionReport onHotRecommendNarrationAccessTimes() {
        mHRNarrationAccessTimes ++;
        return this;
    }

    public CompositionReport onHotRecommendTopicCompositionAccessTimes() {
        mHRTopicCompositionAccessTimes ++;
        return this;
    }

    public CompositionReport onHotRecommendPoemAndProseAccessTimes() {
        mHRPoemAndProseAccessTimes ++;
        return this;
    }

    public CompositionReport onHotRecommendOthersAccessTimes() {
        mHROthersAccessTimes ++;
        return this;
    }

    public CompositionReport onHomeInputBoxClick() {
        mHomeInputBoxClicks++;
        return this;
    }

    public CompositionReport onSearchInputBoxSearchClick() {
        mSearchInputBoxSearchClicks ++;
        return this;
    }

    public CompositionReport onSysIMSSearchClick() {
        mSysIMSSearchClicks++;
        return this;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        final JSONObject data = Jsons.opt(json, "147");
        mHomeInputBoxClicks = data.optInt("152");
        mSysIMSSearchClicks = data.optInt("154");
        mSearchInputBoxSearchClicks = data.optInt(
                "153");
        mHRExpositionAccessTimes = data.optInt("14C");
        mHRArgumentationAccessTimes = data.optInt(
                "14D");
        mHRNarrationAccessTimes = data.optInt("14E");
        mHRTopicCompositionAccessTimes = data.optInt(
                "14F");
        mHRPoemAndProseAccessTimes = data.optInt(
                "150");
        mHROthersAccessTimes = data.optInt("151");
        mGradeUnlimitedAccessTimes = data.optInt("155");
        mGradePrimaryAccessTimes = data.optInt("156");
        mGradeJuniorAccessTimes = data.optInt("157");
        mGradeSeniorAccessTimes = data.optInt("158");
        mStyleUnlimitedAccessTimes = data.optInt("159");
        mStyleExpositionAccessTimes = data.optInt("15A");
        mStyleArgumentationAccessTimes = data.optInt(
                "15B");
        mStyleNarrationAccessTimes = data.optInt("15C");
        mStyleTopicCompositionAccessTimes = data.optInt(
                "15D");
        mStylePoemAndProseAccessTimes = data.optInt(
                "15E");
        mStyleOthersAccessTimes = data.optInt("15F");
        mWordsUnlimitedAccessTimes = data.optInt("160");
        mWordsWithin400AccessTimes = data.optInt("161");
        mWordsBetween400And600AccessTimes = data.optInt(
                "162");
        mWordsBetween600And800AccessTimes = data.optInt(
                "163");
        mWordsBetween800And1000AccessTimes = data.optInt(
                "164");
        mWordsAbove1000AccessTimes = data.optInt("165");
        mTopicAccessTimes = data.optInt("14A");
        mTopicArticleAccessTimes = data.optInt("14B");

        // Both collections are cleared before refilling, so restored data replaces the current
        // tallies instead of merging with them.
        mRanks.clear();
        JSONArray ranks = data.optJSONArray("148");
        if (ranks != null) {
            for (int i = 0; i < ranks.length(); i++) {
                final JSONObject rank = ranks.optJSONObject(i);
                if (rank != null) {
                    // A rank entry without a position key falls back to its array index, and a
                    // missing count becomes 0; entries that are not objects are skipped.
                    final int key = rank.optInt("16C", i);
                    final int value = rank.optInt("16D");
                    mRanks.put(key, value);
                }
            }
        }

        mItems.clear();
        JSONArray items = data.optJSONArray("149");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                final JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    // Each article restores itself; a later entry with the same id replaces the
                    // earlier one.
                    final ReportItem o = new ReportItem();
                    o.fromJson(item);
                    mItems.put(o.mId, o);
                }
            }
        }
    }

    @Override
    public JSONObject toJson(JSONObject json) throws JSONException {
        super.toJson(json);
        // The nested object is attached before it is filled; org.json keeps the reference, so the
        // later puts into data show up inside json.
        final JSONObject data = new JSONObject();
        json.put("147", data);
        data.put("14C", mHRExpositionAccessTimes)
                .put("14D", mHRArgumentationAccessTimes)
                .put("14E", mHRNarrationAccessTimes)
                .put("14F",
                        mHRTopicCompositionAccessTimes)
                .put("150",
                        mHRPoemAndProseAccessTimes)
                .put("151", mHROthersAccessTimes)
                .put("152", mHomeInputBoxClicks)
                .put("153", mSearchInputBoxSearchClicks)
                .put("154", mSysIMSSearchClicks)
                .put("155", mGradeUnlimitedAccessTimes)
                .put("156", mGradePrimaryAccessTimes)
                .put("157", mGradeJuniorAccessTimes)
                .put("158", mGradeSeniorAccessTimes)
                .put("159", mStyleUnlimitedAccessTimes)
                .put("15A", mStyleExpositionAccessTimes)
                .put("15B",
                        mStyleArgumentationAccessTimes)
                .put("15C", mStyleNarrationAccessTimes)
                .put("15D",
                        mStyleTopicCompositionAccessTimes)
                .put("15E",
                        mStylePoemAndProseAccessTimes)
                .put("15F", mStyleOthersAccessTimes)
                .put("160", mWordsUnlimitedAccessTimes)
                .put("161", mWordsWithin400AccessTimes)
                .put("162",
                        mWordsBetween400And600AccessTimes)
                .put("163",
                        mWordsBetween600And800AccessTimes)
                .put("164",
                        mWordsBetween800And1000AccessTimes)
                .put("165", mWordsAbove1000AccessTimes)
                .put("14A", mTopicAccessTimes)
                .put("14B", mTopicArticleAccessTimes);

        // Positions are written as position/count pairs in the sparse array's ascending key order,
        // in the shape fromJson reads back.
        JSONArray array = new JSONArray();
        for (int i = 0; i < mRanks.size(); i++) {
            array.put(new JSONObject()
                    .put("16C", mRanks.keyAt(i))
                    .put("16D", mRanks.valueAt(i)));
        }
        data.put("148", array);

        // Articles are written in the map's iteration order; fromJson keys them again by id, so
        // the order carries no meaning.
        array = new JSONArray();
        for (Map.Entry<String, ReportItem> entry : mItems.entrySet()) {
            array.put(entry.getValue().toJson(new JSONObject()));
        }

        data.put("149", array);

        return json;
    }

    /**
     * One article's metadata and click count, serialized flat with no parent section; its identity
     * is the id alone.
     */
    public static class ReportItem extends Report {

        private String mId;
        private String mTitle;

        private String mGrade;
        private String mSubject;

        private int mWords;

        /**
         * Incremented by the outer class directly; it starts at 0, so the first onItemClick makes
         * it 1.
         */
        private int mClicks;

        public ReportItem() {
            super(null);
        }

        @Override
        public void fromJson(final JSONObject json) {
            mId = json.optString("166");
            mTitle = json.optString("167");
            mWords = json.optInt("168");
            mGrade = json.optString("169");
            mClicks = json.optInt("16A");
            mSubject = json.optString("16B");

        }

        @Override
        public JSONObject toJson(final JSONObject json) throws JSONException {
            return json.put("166", mId)
                    .put("167", mTitle)
                    .put("168", mWords)
                    .put("169", mGrade)
                    .put("16A", mClicks)
                    .put("16B", mSubject);
        }

        /**
         * hashCode and equals use only mId, so two items with the same id but different titles or
         * counts compare equal.
         */
        @Override
        public int hashCode() {
            return Objects.hashCode(mId);
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (!(o instanceof CompositionReport.ReportItem)) return false;
            final CompositionReport.ReportItem item = (CompositionReport.ReportItem)o;
            return Objects.equals(mId, item.mId);
        }
    }
}
