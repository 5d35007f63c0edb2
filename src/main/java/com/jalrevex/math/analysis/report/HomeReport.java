/*
 * Counts clicks on five home-screen entries and saves them as a nested JSON section under the HOME
 * key, after the wrapped report has handled the same JSON object. Click methods return the report
 * so they can be chained.
 */
package com.jalrevex.math.analysis.report;

import com.zyt.common.util.Jsons;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeReport extends Report {
    private int mBannerClicks; // 首页 banner 访问次数
    private int mCameraClicks; // 点击相机模块的访问次数
    private int mCompositionClicks; // 点击作文按钮的访问次数
    private int mFavoriteClicks; // 首页-我的收藏的访问次数
    private int mHistoryClicks; // 首页-浏览历史的访问次数
    private int mMingShiKetangClicks; // 首页-名师课堂的访问次数
    private int mXuexiQuanClicks; // 首页-学习圈的访问次数
    private int mSearchpaperClicks;

    public HomeReport(Report report)
    {
        super(report);
    }

    /**
     * Each click method adds one to its counter and returns this, so several clicks can be
     * recorded in one chained call.
     */
    public HomeReport onBannerClick()
    {
        ++mBannerClicks;
        return this;
    }

    public HomeReport onCameraClick()
    {
        ++mCameraClicks;
        return this;
    }

    public HomeReport onCompositionClick()
    {
        ++mCompositionClicks;
        return this;
    }

    public HomeReport onFavoriteClick()
    {
        ++mFavoriteClicks;
        return this;
    }

    public HomeReport onHistoryClick()
    {
        ++mHistoryClicks;
        return this;
    }

    @Override
    public void fromJson(JSONObject json)
    {
        // Delegating first lets the inner report read its sections from the same object; the five
        // counters then come from the nested HOME object, and optInt gives 0 for any missing key.
        super.fromJson(json);
        JSONObject homeObj = Jsons.opt(json, ReportContract.HomeReports.HOME);

        mBannerClicks = homeObj.optInt(ReportContract.HomeReports.BANNER_CLICKS);
        mCameraClicks = homeObj.optInt(ReportContract.HomeReports.CAMERA_CLICKS);
        mCompositionClicks = homeObj.optInt(ReportContract.HomeReports.COMPOSITION_CLICKS);
        mFavoriteClicks = homeObj.optInt(ReportContract.HomeReports.FAVORITE_CLICKS);
        mHistoryClicks = homeObj.optInt(ReportContract.HomeReports.HISTORY_CLICKS);
    }

    @Override
    public JSONObject toJson(JSONObject json) throws JSONException
    {
        // Inner sections are written first; putting HOME afterwards replaces any earlier value
        // under that key.
        super.toJson(json);

        json.put(ReportContract.HomeReports.HOME, new JSONObject()
                .put(ReportContract.HomeReports.BANNER_CLICKS, mBannerClicks)
                .put(ReportContract.HomeReports.CAMERA_CLICKS, mCameraClicks)
                .put(ReportContract.HomeReports.COMPOSITION_CLICKS, mCompositionClicks)
                .put(ReportContract.HomeReports.FAVORITE_CLICKS, mFavoriteClicks)
                .put(ReportContract.HomeReports.HISTORY_CLICKS, mHistoryClicks));

        return json;
    }

}
