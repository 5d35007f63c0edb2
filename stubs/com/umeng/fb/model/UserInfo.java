// Stand-in for com.umeng.fb.model.UserInfo of the Umeng feedback SDK (not served): the user's
// contact details sent along with the feedback.
package com.umeng.fb.model;

import java.util.Map;

public class UserInfo {

    private Map<String, String> contact;

    public Map<String, String> getContact() {
        return contact;
    }

    public void setContact(Map<String, String> contact) {
        this.contact = contact;
    }
}
