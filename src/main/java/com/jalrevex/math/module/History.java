/*
 * Holds one search-history record, either typed text or an image search, and converts it between a
 * database row, a Parcel and ContentValues. Rows are read through the FACTORY cursor creator or
 * the Cursor constructor and written back with contentValues, using the same eight column names.
 * Language is persisted as its enum ordinal and restored through Language.fromValue. Equality and
 * hashing depend on the timeline value alone.
 */
package com.jalrevex.math.module;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.zyt.common.content.CursorCreator;

import java.io.Serializable;

public class History implements Parcelable, Serializable {

    public static final int HISTORY_TEXT_TYPE = 1;
    public static final int HISTORY_IMAGE_TYPE = 2;


    /**
     * Lets cursor-based loaders build a History from the current row; the cursor must already be
     * positioned on a row holding all eight columns read by the Cursor constructor.
     */
    public static final CursorCreator<History> FACTORY = new CursorCreator<History>() {

        @Override
        public String toString() {
            return "History CursorCreator";
        }

        @Override
        public History createFromCursor(Cursor cursor) {
            return new History(cursor);
        }
    };

    public static final Parcelable.Creator<History> CREATOR = new Parcelable.Creator<History>() {
        public History createFromParcel(Parcel parcel) {
            return new History(parcel);
        }

        public History[] newArray(int size) {
            return new History[size];
        }
    };

    public final int mType;
    public final String mKeyword;
    public final String mImgUrl;
    public final String mImgRawUrl;
    public final int mIsSearchOk;
    public final long mTimeline;
    public final int mSubject;
    public final Language mLanguage;

    public History(int type, String keyword, String imgUrl, String imgRawUrl, int isSearchOk,
                   long timeline, int subject, Language language) {
        mType = type;
        mKeyword = keyword;
        mImgUrl = imgUrl;
        mImgRawUrl = imgRawUrl;
        mIsSearchOk = isSearchOk;
        mTimeline = timeline;
        mSubject = subject;
        mLanguage = language;
    }

    /**
     * Column names here must stay identical to the keys in contentValues, or a stored record reads
     * back from the wrong column. A language column value outside 0 to 3 becomes NONE.
     */
    public History(Cursor cursor) {
        mType = cursor.getInt(cursor.getColumnIndex("search_type"));
        mKeyword = cursor.getString(cursor.getColumnIndex("keyword"));
        mImgUrl = cursor.getString(cursor.getColumnIndex("img_url"));
        mImgRawUrl = cursor.getString(cursor.getColumnIndex("img_raw_url"));
        mIsSearchOk = cursor.getInt(cursor.getColumnIndex("is_search_ok"));
        mTimeline = cursor.getLong(cursor.getColumnIndex("timeline"));
        mSubject = cursor.getInt(cursor.getColumnIndex("subject"));
        mLanguage = Language.fromValue(cursor.getInt(cursor.getColumnIndex("language")));
    }

    /**
     * Must read fields in the order writeToParcel writes them; a Parcel carries no field names, so
     * reordering either side shifts every later value.
     */
    public History(Parcel in) {
        mType = in.readInt();
        mKeyword = in.readString();
        mImgUrl = in.readString();
        mImgRawUrl = in.readString();
        mIsSearchOk = in.readInt();
        mTimeline = in.readLong();
        mSubject = in.readInt();
        mLanguage = Language.fromValue(in.readByte());
    }

    public ContentValues contentValues() {
        ContentValues values = new ContentValues();
        values.put("search_type", mType);
        values.put("keyword", mKeyword);
        values.put("img_url", mImgUrl);
        values.put("img_raw_url", mImgRawUrl);
        values.put("is_search_ok", mIsSearchOk);
        values.put("timeline", mTimeline);
        values.put("subject", mSubject);
        // Stores the ordinal, so inserting or reordering Language constants changes the meaning of
        // rows already saved.
        values.put("language", mLanguage.ordinal());
        return values;
    }


    /**
     * Two records are equal whenever their timeline values match. All other fields are ignored,
     * in hashCode too.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof History)) return false;
        return !(mTimeline != ((History) o).mTimeline);

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit timeline into an int by XOR of its high and low halves, which keeps it
        // consistent with equals; for example timeline 0x100000002 gives 1 ^ 2 = 3.
        return (int) (mTimeline ^ (mTimeline >>> 32));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType);
        dest.writeString(mKeyword);
        dest.writeString(mImgUrl);
        dest.writeString(mImgRawUrl);
        dest.writeInt(mIsSearchOk);
        dest.writeLong(mTimeline);
        dest.writeInt(mSubject);
        dest.writeInt(mLanguage.ordinal());
    }
}
