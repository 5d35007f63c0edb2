// Stand-in for com.umeng.socialize.controller.listener.SocializeListeners of the old Umeng social
// SDK, which no registry serves: the share result listener.
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

public class SocializeListeners {

    public interface SnsPostListener {
        void onStart();

        /**
         * statusCode 200 means the share was posted.
         */
        void onComplete(SHARE_MEDIA platform, int statusCode, SocializeEntity entity);
    }
}
