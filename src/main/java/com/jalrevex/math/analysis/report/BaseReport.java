/*
 * Builds the top-level report section holding device identity, app version, a date, a GPS position
 * and three timing lists, and restores it from saved JSON. fromJson and toJson first pass the same
 * JSONObject to the Report superclass, then read or write one nested object under key 110, so the
 * key sets of the two methods must stay matched. Callers set the date and location through the
 * chained setters, and time operations through the three ReportItem objects; each start()/finish()
 * pair on an item appends one "duration:success" record. Device fields are never stored; toJson
 * reads them fresh from system services each time it runs.
 */
package com.jalrevex.math.analysis.report;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.jalrevex.math.JalrevexApplication;
import com.zyt.common.log.LogUtils;
import com.zyt.common.util.Jsons;
import com.zyt.common.util.Strings;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseReport extends Report {

    /**
     * Log tag, shared by the nested ReportItem's error logs.
     */
    public static final String TAG = "BaseReport";

    /***
     * Separator between time records, each record is "duration:success",
     * e.g. 1200:1,800:0
     */
    public static final String TIME_LIST_SEPARATOR = ",";

    /**
     * Milliseconds in 24 hours, 86,400,000, computed in long; finish() drops any measured duration
     * above it.
     */
    public static final long ONE_DAY_MS = 24l* 60l * 60l * 1000l;

    /**
     * One timing list per operation; the getters return these same instances, so callers run
     * start()/finish() on them directly and toJson nests each list.
     */
    private final ReportItem mUploadReport = new ReportItem();
    private final ReportItem mDetailReport = new ReportItem();
    private final ReportItem mSearchReport = new ReportItem();

    /**
     * Written out as given by setDate; fromJson turns an absent value into an empty string.
     */
    private String mDate;
    /**
     * Both coordinates stay 0 when never set and when missing from saved JSON.
     */
    private double mLongitude;
    private double mLatitude;

    public BaseReport(Report parent) {
        super(parent);
    }

    public ReportItem getSearchReport() {
        return mSearchReport;
    }

    public ReportItem getDetailReport() {
        return mDetailReport;
    }

    public ReportItem getUploadReport() {
        return mUploadReport;
    }

    public BaseReport setDate(String date) {
        mDate = date;
        return this;
    }

    public BaseReport setLocation(double longitude, double latitude) {
        mLongitude = longitude;
        mLatitude = latitude;
        return this;
    }

    @Override
    public void fromJson(final JSONObject json) {
        super.fromJson(json);

        // Everything this class owns sits in the nested object, and each timing item reads its own
        // sub-object under the key toJson writes it to.
        final JSONObject data = Jsons.opt(json, "110");
        mDate = data.optString("111");
        // GPS 信息
        mLongitude = data.optDouble("11C", 0);
        mLatitude = data.optDouble("11D", 0);

        mUploadReport.fromJson(Jsons.opt(data, "11E"));

        mSearchReport.fromJson(Jsons.opt(data, "120"));

        mDetailReport.fromJson(Jsons.opt(data, "11F"));
    }

    @Override
    public JSONObject toJson(final JSONObject json) throws JSONException {
        super.toJson(json);

        // Services are looked up through the application singleton on every call, so toJson needs
        // that singleton in place before it runs.
        final TelephonyManager tm =
                (TelephonyManager) JalrevexApplication.getInstance().getApplicationContext()
                        .getSystemService(Context.TELEPHONY_SERVICE);
        final WifiManager wifi =
                (WifiManager) JalrevexApplication.getInstance().getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
        // Picks one identifier for key 112: the subscriber id, else the device id, else the Wi-Fi
        // MAC, else the application's own device id, taking the first that is not empty. For
        // example, an empty subscriber id with a non-empty device id yields the device id.
        String uniqueID = tm.getSubscriberId();
        final String deviceId = tm.getDeviceId();
        final String mac = wifi.getConnectionInfo().getMacAddress();
        final String did = JalrevexApplication.getInstance().getDeviceId_2();
        if (Strings.isEmpty(uniqueID)) {
            if (!Strings.isEmpty(deviceId)) {
                uniqueID = deviceId;
            } else if (!Strings.isEmpty(mac)) {
                uniqueID = mac;
            } else {
                uniqueID = did;
            }
        }
        // The raw values are written again beside the chosen one, each read anew from the
        // services; the MAC under 115 is URI-encoded, while a MAC chosen for 112 is written as is.
        return json.put("110", new JSONObject()
                .put("111", mDate)
                .put("112", uniqueID)
                .put("113", tm.getSubscriberId())
                .put("114", tm.getDeviceId())
                .put("115", Uri.encode(wifi.getConnectionInfo().getMacAddress()))
                .put("116", JalrevexApplication.getInstance().getDeviceId_2())
                .put("117", JalrevexApplication.getInstance().getVersionName())
                .put("118", JalrevexApplication.getInstance().getVersionCode())
                .put("119", Build.BRAND)
                .put("11A", Build.MODEL)
                .put("11B", tm.getSimOperatorName())
                .put("11C", mLongitude)
                .put("11D", mLatitude)
                .put("11E", mUploadReport.toJson(new JSONObject()))
                .put("120", mSearchReport.toJson(new JSONObject()))
                .put("11F", mDetailReport.toJson(new JSONObject()))
        );
    }

    /**
     * Collects the durations of one repeated operation as a comma-separated string of
     * "milliseconds:1" or "milliseconds:0" records; it has no parent and serializes only that
     * string.
     */
    public static class ReportItem extends Report {

        private String mTimeList;

        private long mStartTimeMs;

        public ReportItem() {
            super(null);
        }

        public void start() {
            mStartTimeMs = System.currentTimeMillis();
        }

        /**
         * The start time is cleared first, so a second finish() without a new start() logs an
         * error and records nothing. A record is also dropped when the clock went backwards or
         * more than a day passed. Example: start at 10,000 ms and a successful finish at 11,200 ms
         * append "1200:1", turning "800:0" into "800:0,1200:1".
         */
        public void finish(final boolean success) {
            final long startTimeMs = mStartTimeMs;
            mStartTimeMs = 0;

            // 确认开始时间是有效的
            if (startTimeMs <= 0) {
                LogUtils.e(TAG, "Invalid start time %d", startTimeMs);
                return;
            }
            final long nowMs = System.currentTimeMillis();
            // 数据记录合理 防止用户更改系统时间
            if (nowMs < startTimeMs) {
                LogUtils.e(TAG, "System time maybe changed by user.");
                return;
            }

            final long useTimeMs = nowMs - startTimeMs;
            // 用时大于24小时 则认为数据是无用的
            if (useTimeMs > ONE_DAY_MS) {
                LogUtils.e(TAG, "Invalid upload time record, time so long %d", useTimeMs);
                return;
            }

            if (Strings.isEmpty(mTimeList)) {
                mTimeList = useTimeMs + ":" + (success ? "1" : "0");
            } else {
                mTimeList = mTimeList + TIME_LIST_SEPARATOR + useTimeMs + ":" + (success ? "1" : "0");
            }
        }

        @Override
        public void fromJson(final JSONObject json) {
            // A missing key gives an empty string, which finish() treats as an empty list.
            mTimeList = json.optString("121");
        }

        @Override
        public JSONObject toJson(final JSONObject json) throws JSONException {
            return json.put("121", mTimeList);
        }
    }
}
