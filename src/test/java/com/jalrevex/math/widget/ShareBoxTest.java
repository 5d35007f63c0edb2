/*
 * Robolectric tests for ShareBox, a share dialog with a grid of share targets. showBox() builds a
 * box and registers an SnsPostListener that logs the start and the completion with platform,
 * status code, entity title and URL. It then sets the given ShareModel and shows the dialog.
 * clickItem() taps a grid cell and idles the main looper, so work posted by the click runs before
 * the checks.
 */
package com.jalrevex.math.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.GridView;

import com.jalrevex.math.R;
import com.jalrevex.math.module.ShareModel;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareBoxTest {

    private Activity mActivity;
    private final StringBuilder mLog = new StringBuilder();

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private ShareBox showBox(ShareModel model) {
        ShareBox box = new ShareBox(mActivity);
        box.setSnsPostListener(new SocializeListeners.SnsPostListener() {
            public void onStart() { mLog.append("start "); }
            public void onComplete(SHARE_MEDIA platform, int code, SocializeEntity entity) {
                mLog.append(platform + ":" + code + ":" + entity.getTitle() + ":" + entity.getUrl());
            }
        });
        box.setShareModel(model);
        box.show();
        return box;
    }

    private static void clickItem(ShareBox box, int position) {
        GridView grid = (GridView) box.findViewById(R.id.gv_share);
        grid.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wechatItemSharesModelThroughStandIn() {
        ShareModel model = new ShareModel();
        model.setShareName("detail");
        model.setTitle("勾股定理");
        model.setText("解题过程");
        model.setUrl("http://www.mathsite.example/q/1");
        ShareBox box = showBox(model);
        // The grid holds four targets, and position 2 must share to WEIXIN.
        assertEquals(4, ((GridView) box.findViewById(R.id.gv_share)).getAdapter().getCount());
        clickItem(box, 2);
        assertFalse(box.isShowing());
        // The expected code is UMSocialService.ST_CODE_NO_CLIENT, and the entity must carry the
        // model's title and URL.
        assertEquals("start WEIXIN:" + UMSocialService.ST_CODE_NO_CLIENT + ":勾股定理:http://www.mathsite.example/q/1",
                mLog.toString());
    }

    @Test
    public void withoutModelOrOnCancelNothingIsShared() {
        ShareBox box = showBox(null);
        // With no model, a grid tap still closes the box but starts no share, so nothing is
        // logged.
        clickItem(box, 0);
        assertFalse(box.isShowing());
        box = showBox(new ShareModel());
        // Cancel closes the box without sharing.
        box.findViewById(R.id.btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(box.isShowing());
        assertEquals("", mLog.toString());
    }
}
