/*
 * Counts activity on the detail screen: camera and text search taps, share and favorite taps, and
 * item views per subject. onAccessItem classifies a subject code through Utils predicates and
 * bumps one of ten subject counters. toJson nests all fourteen counters under key 16E after the
 * superclass writes, and fromJson reads the same keys back, turning missing ones into 0.
 */
package com.jalrevex.math.analysis.report;

import com.jalrevex.math.util.Utils;
import com.zyt.common.util.Jsons;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailReport extends Report {

    /** 拍照搜索点击量 */
    private int mCameraClicks;
    /** 文字搜索点击量 */
    private int mTextClicks;
    /** 分享按钮点击 */
    private int mShareClicks;
    /** 收藏按钮点击 */
    private int mFavoriteClicks;

    /** 数学访问次数 */
    private int mMathAccessTimes;
    /** 物理访问次数 */
    private int mPhysicsAccessTimes;
    /** 化学访问次数 */
    private int mChemistryAccessTimes;
    /** 生物访问次数 */
    private int mBiologyAccessTimes;
    /** 地理访问次数 */
    private int mGeographyAccessTimes;
    /** 政治访问次数 */
    private int mPoliticsAccessTimes;
    /** 历史访问次数 */
    private int mHistoryAccessTimes;
    /** 语文访问次数 */
    private int mChineseAccessTimes;
    /** 英语访问次数 */
    private int mEnglishAccessTimes;
    /** 作文访问次数 */
    private int mCompositionAccessTimes;

    public DetailReport(Report parent) {
        super(parent);
    }

    /**
     * Each on... method bumps one counter and returns this, so several events can be recorded in
     * one chained statement.
     */
    public DetailReport onCameraClick() {
        mCameraClicks ++;
        return this;
    }

    public DetailReport onTextClick() {
        mTextClicks ++;
        return this;
    }

    public DetailReport onShareClick() {
        mShareClicks ++;
        return this;
    }

    public DetailReport onFavoriteClick() {
        mFavoriteClicks ++;
        return this;
    }

    /**
     * The tests run in a fixed order and stop at the first match, so the order decides which
     * counter rises if a code satisfies more than one predicate; a code matching none is counted
     * nowhere, and this is still returned.
     */
    public DetailReport onAccessItem(final int subject) {
        if (Utils.isMath(subject)) {
            mMathAccessTimes ++;
        } else if (Utils.isPhysics(subject)) {
            mPhysicsAccessTimes ++;
        } else if (Utils.isChemistry(subject)) {
            mChemistryAccessTimes ++;
        } else if (Utils.isBiology(subject)) {
            mBiologyAccessTimes ++;
        } else if (Utils.isGeography(subject)) {
            mGeographyAccessTimes ++;
        } else if (Utils.isComposition(subject)) {
            mCompositionAccessTimes ++;
        } else if (Utils.isEnglish(subject)) {
            mEnglishAccessTimes ++;
        } else if (Utils.isPolitics(subject)) {
            mPoliticsAccessTimes ++;
        } else if (Utils.isHistory(subject)) {
            mHistoryAccessTimes ++;
        } else if (Utils.isChinese(subject)) {
            mChineseAccessTimes ++;
        }
        return this;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        // All fields come from the nested object; optInt gives 0 for missing keys.
        final JSONObject data = Jsons.opt(json, "16E");
        mCameraClicks = data.optInt("16F");
        mTextClicks = data.optInt("170");
        mShareClicks = data.optInt("171");
        mFavoriteClicks = data.optInt("172");
        mMathAccessTimes = data.optInt("173");
        mPhysicsAccessTimes = data.optInt("174");
        mChemistryAccessTimes = data.optInt("175");
        mBiologyAccessTimes = data.optInt("176");
        mGeographyAccessTimes = data.optInt("177");
        mCompositionAccessTimes = data.optInt("178");
        mEnglishAccessTimes = data.optInt("179");
        mPoliticsAccessTimes = data.optInt("17A");
        mHistoryAccessTimes = data.optInt("17B");
        mChineseAccessTimes = data.optInt("17C");
    }

    @Override
    public JSONObject toJson(JSONObject json) throws JSONException {
        super.toJson(json);
        // Composition sits between geography and English both here and in fromJson, unlike the
        // field declarations; the keys must stay paired across the two methods.
        json.put("16E", new JSONObject()
                        .put("16F", mCameraClicks)
                        .put("170", mTextClicks)
                        .put("171", mShareClicks)
                        .put("172", mFavoriteClicks)
                        .put("173", mMathAccessTimes)
                        .put("174", mPhysicsAccessTimes)
                        .put("175", mChemistryAccessTimes)
                        .put("176", mBiologyAccessTimes)
                        .put("177", mGeographyAccessTimes)
                        .put("178", mCompositionAccessTimes)
                        .put("179", mEnglishAccessTimes)
                        .put("17A", mPoliticsAccessTimes)
                        .put("17B", mHistoryAccessTimes)
                        .put("17C", mChineseAccessTimes)
                );
        // Returns the object passed in, now holding both the superclass data and this section.
        return json;
    }
}
