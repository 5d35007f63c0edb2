/*
 * Counts taps on eight account and profile buttons and saves them as a nested JSON section under
 * the USER key. Each click method adds one to a counter and returns the report, so calls can be
 * chained. fromJson and toJson pass the same JSON object to the wrapped report first.
 */
package com.jalrevex.math.analysis.report;

import com.zyt.common.util.Jsons;

import org.json.JSONException;
import org.json.JSONObject;

// 个人中心
public class UserReport extends Report {
    private int mVerifyCodeGetClicks; // 验证码获取按钮
    private int mVerifyCodeCheckClicks; // 获取验证码后的验证按钮
    private int mNickNameClicks; // 昵称设置按钮
    private int mSchoolClicks; // 学校设置按钮
    private int mGradeClicks; // 年级设置按钮
    private int mGenderClicks; // 性别设置按钮
    private int mMobileChangeClicks; // 手机号换绑点击数
    private int mLogoutClicks; // 登出按钮

    /**
     * report is the inner link of the chain, or null to end it.
     */
    public UserReport(Report report) {
        super(report);
    }

    /**
     * Each call adds one to a plain int counter with no cap, so a value past Integer.MAX_VALUE
     * wraps to a negative number.
     */
    public UserReport onVerifyCodeGetClick() {
        ++mVerifyCodeGetClicks;
        return this;
    }

    public UserReport onVerifyCodeCheckClick() {
        ++mVerifyCodeCheckClicks;
        return this;
    }

    public UserReport onNickNameClick() {
        ++mNickNameClicks;
        return this;
    }

    public UserReport onSchoolClick() {
        ++mSchoolClicks;
        return this;
    }

    public UserReport onGradeClick() {
        ++mGradeClicks;
        return this;
    }

    public UserReport onGenderClick() {
        ++mGenderClicks;
        return this;
    }

    public UserReport onMobileChangeClick() {
        ++mMobileChangeClicks;
        return this;
    }

    public UserReport onLogoutClick() {
        ++mLogoutClicks;
        return this;
    }

    @Override
    public void fromJson(JSONObject json) {
        // The inner report reads its own sections first; this report then reads from the nested
        // USER object, and optInt sets any missing counter to 0, which discards the earlier count.
        super.fromJson(json);

        JSONObject userObj = Jsons.opt(json, ReportContract.UserReports.USER);
        mVerifyCodeGetClicks = userObj.optInt(ReportContract.UserReports.VERIFY_CODE_GET_CLICKS);
        mVerifyCodeCheckClicks = userObj.optInt(ReportContract.UserReports.VERIFY_CODE_CHECK_CLICKS);
        mNickNameClicks = userObj.optInt(ReportContract.UserReports.NICK_NAME_CLICKS);
        mSchoolClicks = userObj.optInt(ReportContract.UserReports.SCHOOL_CLICKS);
        mGradeClicks = userObj.optInt(ReportContract.UserReports.GRADE_CLICKS);
        mGenderClicks = userObj.optInt(ReportContract.UserReports.GENDER_CLICKS);
        mMobileChangeClicks = userObj.optInt(ReportContract.UserReports.MOBILE_CHANGE_CLICKS);
        mLogoutClicks = userObj.optInt(ReportContract.UserReports.LOGOUT_CLICKS);
    }

    @Override
    public JSONObject toJson(JSONObject json) throws JSONException {
        // Inner sections go in first; putting USER afterwards replaces whatever that key held.
        super.toJson(json);

        // The eight keys written here are the same eight that fromJson reads, so a round trip
        // keeps every count.
        json.put(ReportContract.UserReports.USER, new JSONObject()
                .put(ReportContract.UserReports.VERIFY_CODE_GET_CLICKS, mVerifyCodeGetClicks)
                .put(ReportContract.UserReports.VERIFY_CODE_CHECK_CLICKS, mVerifyCodeCheckClicks)
                .put(ReportContract.UserReports.NICK_NAME_CLICKS, mNickNameClicks)
                .put(ReportContract.UserReports.SCHOOL_CLICKS, mSchoolClicks)
                .put(ReportContract.UserReports.GRADE_CLICKS, mGradeClicks)
                .put(ReportContract.UserReports.GENDER_CLICKS, mGenderClicks)
                .put(ReportContract.UserReports.MOBILE_CHANGE_CLICKS, mMobileChangeClicks)
                .put(ReportContract.UserReports.LOGOUT_CLICKS, mLogoutClicks));

        return json;
    }
}
