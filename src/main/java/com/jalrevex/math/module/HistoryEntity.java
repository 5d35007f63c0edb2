/*
 * Plain serializable holder for a history row, including its database id, with a helper that picks
 * which image address to show.
 */
package com.jalrevex.math.module;

import android.text.TextUtils;

import java.io.Serializable;

public class HistoryEntity implements Serializable {
    public static final int HISTORY_TEXT_TYPE = 1;
    public static final int HISTORY_IMAGE_TYPE = 2;
    private static final long serialVersionUID = 1L;

    public long id;
    public int type;
    public String keyword;
    public String imgUrl;
    public String imgRawUrl;
    public int isSearchOk;
    public long timeline;
    public int subject;
    public int language;

    /**
     * Never returns null: imgUrl wins when non-empty, otherwise imgRawUrl, otherwise an empty
     * string.
     */
    public String getImageUrl() {
        if (!TextUtils.isEmpty(imgUrl)) {
            return imgUrl;
        } else {
            return imgRawUrl != null ? imgRawUrl : "";
        }
    }
}
