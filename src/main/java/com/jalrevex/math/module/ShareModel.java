/*
 * Carries the values of one share as five independent string fields with no checks; any field left
 * unset stays null.
 */
package com.jalrevex.math.module;

/**
 * What a share posts: title, text, link and image, and the name shown for the share.
 */
public class ShareModel {
    private String title;
    private String text;
    private String url;
    private String imageUrl;
    private String shareName;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * imageUrl has a setter but no getter in this class.
     */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getShareName() {
        return shareName;
    }

    public void setShareName(String shareName) {
        this.shareName = shareName;
    }
}
