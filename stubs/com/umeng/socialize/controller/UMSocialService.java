// Stand-in for com.umeng.socialize.controller.UMSocialService of the old Umeng social SDK, which no
// registry serves. No share client (QQ, WeChat) is installed here, so no share board is shown and
// every share ends on the main thread right after the call: the listener hears onStart, then
// onComplete with ST_CODE_NO_CLIENT. The content to share is kept in the entity.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

public class UMSocialService {

    /**
     * The stand-in's result code: no client app to share through.
     */
    public static final int ST_CODE_NO_CLIENT = 40000;

    private final SocializeEntity mEntity;

    public UMSocialService(String descriptor) {
        mEntity = new SocializeEntity();
    }

    public SocializeEntity getEntity() {
        return mEntity;
    }

    /**
     * Opens the share board; with no client installed there is nothing to choose from.
     */
    public void openShare(Activity activity, boolean forceLogin) {
    }

    public void openShare(Activity activity, SocializeListeners.SnsPostListener listener) {
        postShare(activity, null, listener);
    }

    public void postShare(Context context, final SHARE_MEDIA platform,
                          final SocializeListeners.SnsPostListener listener) {
        // With no listener nothing happens at all, unlike the SDK, which shares whether or not a
        // listener is given.
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
                listener.onComplete(platform, ST_CODE_NO_CLIENT, mEntity);
            }
        });
    }

    public void dismissShareBoard() {
    }
}
