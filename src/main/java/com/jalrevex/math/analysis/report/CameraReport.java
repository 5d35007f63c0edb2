/*
 * Counts how often the camera flow is entered from three screens and what is tapped on its capture
 * and crop screens, and saves or restores those nine counters as JSON. Each on... method bumps one
 * counter. toJson writes them into one object nested under key 134 after the superclass writes its
 * part, and fromJson reads them from the same keys, so a key changed in one method must change in
 * the other.
 */
package com.jalrevex.math.analysis.report;

import com.zyt.common.util.Jsons;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraReport extends Report {

    // 从首页拍照进入的次数
    private int mEntryHomeTimes;
    // 从搜索 结果 页面拍照进入的次数
    private int mEntryResultTimes;
    // 从搜索 详情 页面拍照进入的次数
    private int mEntryDetailTimes;

    // 在拍照界面正常退出
    private int mCaptureCloseClicks;
    // 在拍照界面点击图库
    private int mCaptureGalleryClicks;
    // 在拍照界面点击拍照按钮
    private int mCaptureClicks;

    // 在裁剪界面正常退出
    private int mCropCloseClicks;
    // 在裁剪界面点击整体旋转
    private int mCropRotateClicks;
    // 在裁剪界面点击确定
    private int mCropClicks;

    public CameraReport(Report parent) {
        super(parent);
    }

    /**
     * Counters only grow here; nothing in this class caps or resets them apart from fromJson
     * overwriting them.
     */
    public void onEntryFromHome() {
        mEntryHomeTimes ++;
    }

    public void onEntryFromDetail () {
        mEntryDetailTimes ++;
    }

    public void onEntryFromResult() {
        mEntryResultTimes ++;
    }

    public void onCaptureClick() {
        mCaptureClicks ++;
    }

    public void onCaptureCloseClick() {
        mCaptureCloseClicks ++;
    }

    public void onCaptureGalleryClick() {
        mCaptureGalleryClicks ++;
    }

    public void onCropCloseClick() {
        mCropCloseClicks ++;
    }

    public void onCropClick() {
        mCropClicks ++;
    }

    public void onCropRotationClick() {
        mCropRotateClicks ++;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);

        // optInt gives 0 for any counter missing from the saved object, so partial data restores
        // the missing counts as zero.
        final JSONObject data = Jsons.opt(json, "134");

        mEntryHomeTimes = data.optInt("135");
        mEntryResultTimes = data.optInt("136");
        mEntryDetailTimes = data.optInt("137");
        mCaptureClicks = data.optInt("138");
        mCaptureCloseClicks = data.optInt("139");
        mCaptureGalleryClicks = data.optInt("13A");
        mCropClicks = data.optInt("13B");
        mCropCloseClicks = data.optInt("13C");
        mCropRotateClicks = data.optInt("13D");
    }

    @Override
    public JSONObject toJson(JSONObject json) throws JSONException {
        super.toJson(json);

        // Keys match those read in fromJson; toJson does not reset the counters, so repeated calls
        // report running totals.
        return json.put("134", new JSONObject()
                        .put("135", mEntryHomeTimes)
                        .put("136", mEntryResultTimes)
                        .put("137", mEntryDetailTimes)
                        .put("138", mCaptureClicks)
                        .put("139", mCaptureCloseClicks)
                        .put("13A", mCaptureGalleryClicks)
                        .put("13B", mCropClicks)
                        .put("13C", mCropCloseClicks)
                        .put("13D", mCropRotateClicks)
                );
    }
}
