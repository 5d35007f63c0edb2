// Stand-in for com.umeng.socialize.bean.SHARE_MEDIA of the old Umeng social SDK, which no registry
// serves: the share platforms the app offers.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ, QZONE, WEIXIN, WEIXIN_CIRCLE
}
