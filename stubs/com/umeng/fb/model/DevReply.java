// Stand-in for com.umeng.fb.model.DevReply of the Umeng feedback SDK (not served): a developer's
// answer. There is no feedback server here, so none is ever received.
package com.umeng.fb.model;

import java.util.Date;

public class DevReply extends Reply {

    public DevReply(String content, Date datetime) {
        super(content, datetime);
    }
}
