// Stand-in for com.umeng.socialize.bean.SocializeEntity of the old Umeng social SDK, which no
// registry serves. Here it holds what a share would post; the share listener receives it.
package com.umeng.socialize.bean;

public class SocializeEntity {
    private String mShareName;
    private String mTitle;
    private String mText;
    private String mUrl;
    private String mImageUrl;

    public String getShareName() {
        return mShareName;
    }

    public void setShareName(String shareName) {
        mShareName = shareName;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }
}
