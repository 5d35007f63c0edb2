/*
 * Counts clicks on each drawer menu entry and keeps them as one nested JSON section under the
 * DRAWER key. Each click method adds one to an int counter and returns the same report, so calls
 * can be chained. fromJson and toJson first pass the JSON object to the wrapped report and then
 * read or write this section, so a chain of reports shares one JSON document.
 */
package com.jalrevex.math.analysis.report;

import com.zyt.common.util.Jsons;

import org.json.JSONException;
import org.json.JSONObject;

public class DrawerReport extends Report {
    private int mMessagesClicks;
    private int mShareClicks;
    private int mFeedbackClicks;
    private int mSettingsClicks;
    private int mPushSwitcherClicks;
    private int mVersionCheckClicks;
    private int mSearchGuideClicks;
    private int mAboutAppClicks;
    private int mClearCacheClicks;
    private int mProfileClicks;
    private int mLoginClicks;

    /**
     * report is the inner link of the chain and is read and written before this one; null ends the
     * chain.
     */
    public DrawerReport(Report report) {
        super(report);
    }

    /**
     * Each click method adds one to its counter with no cap, so a count past Integer.MAX_VALUE
     * wraps to a negative value; returning this allows chains such as
     * onShareClick().onSettingsClick().
     */
    public DrawerReport onMessageClick() {
        ++mMessagesClicks;
        return this;
    }

    public DrawerReport onProfileClick() {
        ++mProfileClicks;
        return this;
    }

    public DrawerReport onLoginClick() {
        ++mLoginClicks;
        return this;
    }

    public DrawerReport onShareClick() {
        ++mShareClicks;
        return this;
    }

    public DrawerReport onFeedbackClick() {
        ++mFeedbackClicks;
        return this;
    }

    public DrawerReport onSettingsClick() {
        ++mSettingsClicks;
        return this;
    }

    public DrawerReport onPushSwitchClicks() {
        ++mPushSwitcherClicks;
        return this;
    }

    public DrawerReport onVersionCheckClick() {
        ++mVersionCheckClicks;
        return this;
    }

    public DrawerReport onAboutAppClick() {
        ++mAboutAppClicks;
        return this;
    }

    public DrawerReport onClearCacheClick() {
        ++mClearCacheClicks;
        return this;
    }

    public DrawerReport onSearchGuideClick() {
        ++mSearchGuideClicks;
        return this;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);

        // Counters come from the nested object under DRAWER, after the inner report has read its
        // own sections from the same top-level object.
        JSONObject drawerObj = Jsons.opt(json, ReportContract.DrawerReports.DRAWER);

        // optInt yields 0 for an absent or non-numeric key, so a partial section resets the
        // missing counters instead of keeping their old values.
        mLoginClicks = drawerObj.optInt(ReportContract.DrawerReports.LOGIN_CLICKS);
        mProfileClicks = drawerObj.optInt(ReportContract.DrawerReports.PROFILE_CLICKS);
        mMessagesClicks = drawerObj.optInt(ReportContract.DrawerReports.MESSAGE_CLICKS);
        mShareClicks = drawerObj.optInt(ReportContract.DrawerReports.SHARE_CLICKS);
        mFeedbackClicks = drawerObj.optInt(ReportContract.DrawerReports.FEEDBACK_CLICKS);
        mSettingsClicks = drawerObj.optInt(ReportContract.DrawerReports.SETTINGS_CLICKS);
        mPushSwitcherClicks = drawerObj.optInt(ReportContract.DrawerReports.PUSH_SWITCHER_CLICKS);
        mClearCacheClicks = drawerObj.optInt(ReportContract.DrawerReports.CLEAR_CACHE_CLICKS);
        mVersionCheckClicks = drawerObj.optInt(ReportContract.DrawerReports.VERSION_CHECK_CLICKS);
        mSearchGuideClicks = drawerObj.optInt(ReportContract.DrawerReports.SEARCH_GUIDE_CLICKS);
        mAboutAppClicks = drawerObj.optInt(ReportContract.DrawerReports.ABOUT_APP_CLICKS);
    }

    @Override
    public JSONObject toJson(JSONObject json) throws JSONException {
        // Inner sections go in first; putting DRAWER then replaces any value already stored under
        // that key.
        super.toJson(json);
        // All eleven counters are written, the same set that fromJson reads, so a toJson followed
        // by fromJson keeps every count.
        json.put(ReportContract.DrawerReports.DRAWER, new JSONObject()
                .put(ReportContract.DrawerReports.MESSAGE_CLICKS, mMessagesClicks)
                .put(ReportContract.DrawerReports.SHARE_CLICKS, mShareClicks)
                .put(ReportContract.DrawerReports.FEEDBACK_CLICKS, mFeedbackClicks)
                .put(ReportContract.DrawerReports.SETTINGS_CLICKS, mSettingsClicks)
                .put(ReportContract.DrawerReports.PUSH_SWITCHER_CLICKS, mPushSwitcherClicks)
                .put(ReportContract.DrawerReports.CLEAR_CACHE_CLICKS, mClearCacheClicks)
                .put(ReportContract.DrawerReports.VERSION_CHECK_CLICKS, mVersionCheckClicks)
                .put(ReportContract.DrawerReports.SEARCH_GUIDE_CLICKS, mSearchGuideClicks)
                .put(ReportContract.DrawerReports.ABOUT_APP_CLICKS, mAboutAppClicks)
                .put(ReportContract.DrawerReports.LOGIN_CLICKS, mLoginClicks)
                .put(ReportContract.DrawerReports.PROFILE_CLICKS, mProfileClicks));

        return json;
    }

}
