// Stand-in for com.umeng.fb.model.Reply of the Umeng feedback SDK (not served): one message of the
// feedback conversation, as sent by the user.
package com.umeng.fb.model;

import java.util.Date;

public class Reply {

    private final String content;

    private final Date datetime;

    public Reply(String content, Date datetime) {
        this.content = content;
        this.datetime = datetime;
    }

    public String getContent() {
        return content;
    }

    public Date getDatetime() {
        return datetime;
    }
}
