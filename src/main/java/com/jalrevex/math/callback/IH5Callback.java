/*
 * Declares a login callback that takes a phone number, with an overload that also takes a
 * competition id.
 */
package com.jalrevex.math.callback;

public interface IH5Callback {
    /**
     * 直接与作业通登录.
     */
    public void zuoYeTongAppLogin(String phone);

    public void zuoYeTongAppLogin(String phone,String competitionId);
}
