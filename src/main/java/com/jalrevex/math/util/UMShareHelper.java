package com.jalrevex.math.util;

import android.app.Activity;

import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMSocialService;

/**
 * Builds share controllers for the app's share actions.
 */
public class UMShareHelper {

    /**
     * Every controller built here uses this one descriptor.
     */
    private static final String DESCRIPTOR = "com.umeng.share";

    /**
     * A share controller loaded with one piece of content: shareName names the share board,
     * url is the page the share links to, imageUrl the picture shown with it (may be null).
     */
    public static UMSocialService getUMController(Activity activity, String shareName, String title,
                                                  String text, String url, String imageUrl) {
        // A new controller on each call, carrying only the content given here.
        UMSocialService controller = new UMSocialService(DESCRIPTOR);
        SocializeEntity entity = controller.getEntity();
        entity.setShareName(shareName);
        entity.setTitle(title);
        entity.setText(text);
        entity.setUrl(url);
        entity.setImageUrl(imageUrl);
        return controller;
    }
}
