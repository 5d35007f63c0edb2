/*
 * Tests that DailyReporter's counters survive a save and a new instance, and that a report from an
 * earlier day is uploaded and replaced. The static singleton is cleared through reflection before
 * each test, so each getInstance after that builds a new reporter. chain serialises the user
 * report's JSON to a string, used as a snapshot for comparing whole states.
 */
package com.jalrevex.math.analysis;

import static com.jalrevex.math.Helpers.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.jalrevex.math.analysis.report.BaseReport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class DailyReporterTest {

    @Before
    public void restart() throws Exception {
        // sInstance is static, so there is no target object.
        setField(null, "sInstance", null);
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        Field f = DailyReporter.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    private static String chain() throws Exception {
        return DailyReporter.getInstance().getUserReport().toJson(new JSONObject()).toString();
    }

    /**
     * Each value counts as one start and finish of the item, e.g. (true, true) records two runs
     * both finished with true.
     */
    private static void record(BaseReport.ReportItem item, boolean... results) {
        for (boolean ok : results) {
            item.start();
            item.finish(ok);
        }
    }

    private static void clickEverywhere() {
        DailyReporter r = DailyReporter.getInstance();
        BaseReport base = r.getBaseReport().setLocation(116.3, 39.9);
        record(base.getUploadReport(), true);
        record(base.getSearchReport(), false);
        record(base.getDetailReport(), true, true);
        r.getHomeReport().onBannerClick().onHistoryClick();
        r.getDrawerReport().onLoginClick().onClearCacheClick();
        r.getCameraReport().onCropRotationClick();
        r.getResultReport().onItemClick(2, "e1", "21", "bank");
        r.getCompositionReport().onItemClick(0, "c1", "春天", 600, "7", "narration")
                .onTopicAccess(false).onHotRecommendOthersAccessTimes();
        r.getCompositionReport().onWordsAccess(RuntimeEnvironment.getApplication(), "400,600");
        r.getDetailReport().onAccessItem(22).onShareClick();
        r.getUserReport().onLogoutClick();
    }

    @Test
    public void savedCountersComeBackAfterRestart() throws Exception {
        clickEverywhere();
        String before = chain();
        DailyReporter.getInstance().saveReport();

        // Dropping the singleton forces a new reporter, which must read back the saved counters
        // for the snapshots to match.
        setField(null, "sInstance", null);
        assertEquals(before, chain());
    }

    @Test
    public void earlierDaysReportIsUploadedAndANewOneStarted() throws Exception {
        Backend.start();
        String fresh = chain();
        DailyReporter r = DailyReporter.getInstance();
        r.getHomeReport().onCameraClick();
        // Both the report and the reporter now carry a past date, so the next access sees a day
        // other than today.
        r.getBaseReport().setDate("2000-01-01");
        setField(r, "mDate", "2000-01-01"); // the app ran past midnight

        // After the date moved, reading again yields a report equal to a fresh one; the camera
        // click stays with the old day's report.
        assertEquals(fresh, chain());
        JSONObject today = DailyReporter.getInstance().getUserReport().toJson(new JSONObject());
        // The new report carries today's date, formatted yyyy-MM-dd, under key 111 of object 110.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
                today.getJSONObject("110").getString("111"));
        // No saved report file is left after the rollover.
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "daily_report.json").exists());

        // A one-element array lets the lambda store the matching body.
        String[] uploaded = new String[1];
        await(() -> {
            for (String body : Backend.reports()) {
                if (body.contains("2000-01-01")) {
                    uploaded[0] = body;
                }
            }
            return uploaded[0] != null;
        });
        // The count 1 at 122/124 matches the single camera click recorded before the date moved.
        assertEquals(1, new JSONObject(uploaded[0]).getJSONObject("122").getInt("124"));
    }
}
