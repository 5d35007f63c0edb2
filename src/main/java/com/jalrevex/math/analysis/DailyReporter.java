/*
 * Holds one chain of report objects per calendar day, each created with the previous one as its
 * parent. Callers get the chain through getInstance, which first checks the date. On the first
 * call of a process or of a new day, the chain is replaced, and the saved file is either restored
 * into it or uploaded and deleted.
 */
package com.jalrevex.math.analysis;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrevex.math.JalrevexApplication;
import com.jalrevex.math.analysis.report.BaseReport;
import com.jalrevex.math.analysis.report.CameraReport;
import com.jalrevex.math.analysis.report.CompositionReport;
import com.jalrevex.math.analysis.report.DetailReport;
import com.jalrevex.math.analysis.report.DrawerReport;
import com.jalrevex.math.analysis.report.HomeReport;
import com.jalrevex.math.analysis.report.ReportContract;
import com.jalrevex.math.analysis.report.ResultReport;
import com.jalrevex.math.analysis.report.UserReport;
import com.jalrevex.math.request.JYVolley;
import com.jalrevex.math.util.FileUtils;
import com.zyt.common.util.Jsons;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the chain of reports of the current day. The chain is kept in one file; the first use on a
 * new day uploads the file of an earlier day and starts a fresh chain.
 */
public class DailyReporter {
    public static final String TAG = "DailyReporter";

    private static final String REPORT_FILE = "daily_report.json";

    private static DailyReporter sInstance;

    private String mDate;
    private BaseReport mBaseReport;
    private HomeReport mHomeReport;
    private DrawerReport mDrawerReport;
    private CameraReport mCameraReport;
    private ResultReport mResultReport;
    private CompositionReport mCompositionReport;
    private DetailReport mDetailReport;
    private UserReport mUserReport;

    public static synchronized DailyReporter getInstance() {
        if (sInstance == null) {
            sInstance = new DailyReporter();
        }
        // Every access runs the date check, so crossing midnight rotates the chain on the next
        // call. References taken before that still point to the replaced objects.
        sInstance.checkDate();
        return sInstance;
    }

    private DailyReporter() {
    }

    public BaseReport getBaseReport() {
        return mBaseReport;
    }

    public HomeReport getHomeReport() {
        return mHomeReport;
    }

    public DrawerReport getDrawerReport() {
        return mDrawerReport;
    }

    public CameraReport getCameraReport() {
        return mCameraReport;
    }

    public ResultReport getResultReport() {
        return mResultReport;
    }

    public CompositionReport getCompositionReport() {
        return mCompositionReport;
    }

    public DetailReport getDetailReport() {
        return mDetailReport;
    }

    public UserReport getUserReport() {
        return mUserReport;
    }

    /**
     * Writes the whole chain as JSON to the report file, replacing the previous save.
     */
    public synchronized void saveReport() {
        try {
            // The whole file is serialised from the last link, mUserReport.
            FileUtils.saveFileTextData(getReportFile(), mUserReport.toJson(new JSONObject()).toString());
        } catch (JSONException e) {
            Log.e(TAG, "Failed to save report", e);
        }
    }

    /**
     * On a change of day the running chain is saved first, so it is uploaded with the file.
     */
    private void checkDate() {
        final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        if (today.equals(mDate)) {
            return;
        }
        // mDate is still the old day here, so saveReport writes the old chain. The read below then
        // finds that file with the old date and uploads it; on the first call of a process there
        // is nothing in memory to save.
        if (mDate != null) {
            saveReport();
        }
        mDate = today;
        newChain();

        // Null means either no file or a file that is not JSON. A malformed file is left in place
        // until saveReport overwrites it.
        final JSONObject saved = readFile();
        if (saved == null) {
            return;
        }
        final String savedDate = Jsons.opt(saved, ReportContract.BaseReports.BASE)
                .optString(ReportContract.BaseReports.DATE);
        // A file saved earlier today, for example before the process restarted, is loaded back
        // into the fresh chain instead of being uploaded.
        if (today.equals(savedDate)) {
            mUserReport.fromJson(saved);
        } else {
            // The file is deleted as soon as the upload is queued, without waiting for the request
            // to finish; a failed upload is only logged.
            upload(saved);
            getReportFile().delete();
        }
    }

    private void newChain() {
        // The links are built from the root down, each taking the one before, so UserReport is the
        // last and is used for the save and the restore.
        mBaseReport = new BaseReport(null).setDate(mDate);
        mHomeReport = new HomeReport(mBaseReport);
        mDrawerReport = new DrawerReport(mHomeReport);
        mCameraReport = new CameraReport(mDrawerReport);
        mResultReport = new ResultReport(mCameraReport);
        mCompositionReport = new CompositionReport(mResultReport);
        mDetailReport = new DetailReport(mCompositionReport);
        mUserReport = new UserReport(mDetailReport);
    }

    private static void upload(JSONObject report) {
        final JYVolley volley = JYVolley.getInstance();
        volley.getRequestQueue().add(volley.newJYReportRequest(report,
                new Response.SimpleResponseListener<JSONObject>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Failed to upload report", error);
                    }
                }));
    }

    private static File getReportFile() {
        // This depends on the application instance being set, which happens in attachBaseContext.
        return new File(JalrevexApplication.getInstance().getFilesDir(), REPORT_FILE);
    }

    private static JSONObject readFile() {
        final String text = FileUtils.getFileTextData(getReportFile());
        // Null text is treated as there being no saved report.
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            Log.e(TAG, "Saved report is not JSON", e);
        }
        return null;
    }
}
