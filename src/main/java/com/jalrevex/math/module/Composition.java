/*
 * Holds one composition record in final fields, built from a JSON object, from a Cursor row
 * through FACTORY, or from a Parcel through CREATOR. writeToParcel writes the fields in one fixed
 * order, and the Parcel constructor must read them back in that order. In every form, Tags is held
 * as a single comma-separated string and not as a list.
 */
package com.jalrevex.math.module;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.zyt.common.content.CursorCreator;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class Composition implements Serializable, Parcelable {

	private static final long mSerialVersionUID = 1L;
	public final int mId;
	public final int mCount;
	public final int mWords;

	public final String mGrade;
	public final String mSubject;

	public final String mTitle;
	public final String mUrl;
	public final String mExtract;

	public final String mSite;
	public final String mSubjectIndex;

	public final String mTags;

	/**
	 * Lets cursor-based loaders turn each row into a Composition through the Cursor constructor.
	 */
	public static final CursorCreator<Composition> FACTORY = new CursorCreator<Composition>() {
		@Override
		public Composition createFromCursor(Cursor c) {
			return new Composition(c);
		}

		@Override
		public String toString() {
			return "Composition CursorCreator";
		}
	};

	/**
	 * Missing keys do not throw here: optInt yields 0 and optString yields an empty string. The
	 * Genre key fills mSubject, while the Subject key fills mSubjectIndex.
	 */
	public Composition(JSONObject json) {
		mId = json.optInt("_id");
		mCount = json.optInt("Count");
		mWords = json.optInt("Wordcnt");

		mGrade = json.optString("Grade");
		mSubject = json.optString("Genre");

		mTitle = json.optString("Title");

		mUrl = json.optString("Url");
		mExtract = json.optString("Abstract");

		mSite = json.optString("Site");
		mSubjectIndex = json.optString("Subject");

		// Tags are joined into one comma-separated string
		JSONArray tags = json.optJSONArray("Tags");
		// Tags ["a","b","c"] become "a,b,c" with no trailing comma. A missing or non-array Tags
		// gives an empty string.
		StringBuilder sb = new StringBuilder();
		if (tags != null) {
			for (int i = 0; i < tags.length(); i++) {
				sb.append(tags.opt(i));
				if (i != tags.length() - 1) {
					sb.append(",");
				}
			}
		}

		mTags = sb.toString();
	}

	/**
	 * Reads each column by name. Tags comes back as the already-joined string stored in the row.
	 */
	public Composition(Cursor c) {
		this.mId = c.getInt(c.getColumnIndex("_id"));
		this.mCount = c.getInt(c
				.getColumnIndex("Count"));
		this.mWords = c.getInt(c
				.getColumnIndex("Wordcnt"));

		this.mGrade = c.getString(c
				.getColumnIndex("Grade"));
		this.mSubject = c.getString(c
				.getColumnIndex("Genre"));

		this.mTitle = c.getString(c
				.getColumnIndex("Title"));

		this.mUrl = c.getString(c
				.getColumnIndex("Url"));
		this.mExtract = c.getString(c
				.getColumnIndex("Abstract"));

		this.mSite = c.getString(c
				.getColumnIndex("Site"));
		this.mSubjectIndex = c.getString(c
				.getColumnIndex("Subject"));

		this.mTags = c.getString(c
				.getColumnIndex("Tags"));
	}

	/**
	 * Reads in exactly the order writeToParcel writes: three ints (id, count, words), then eight
	 * strings ending with tags.
	 */
	public Composition(Parcel in, ClassLoader loader) {
		this.mId = in.readInt();
		this.mCount = in.readInt();
		this.mWords = in.readInt();

		this.mGrade = in.readString();
		this.mSubject = in.readString();

		this.mTitle = in.readString();

		this.mUrl = in.readString();
		this.mExtract = in.readString();

		this.mSite = in.readString();
		this.mSubjectIndex = in.readString();

		this.mTags = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.mId);
		dest.writeInt(this.mCount);
		dest.writeInt(this.mWords);

		dest.writeString(this.mGrade);
		dest.writeString(this.mSubject);

		dest.writeString(this.mTitle);
		dest.writeString(this.mUrl);
		dest.writeString(this.mExtract);

		dest.writeString(this.mSite);
		dest.writeString(this.mSubjectIndex);

		dest.writeString(this.mTags);

	}

	/**
	 * Handles both Parcel creation paths; the path without a class loader passes null.
	 */
	public static final Parcelable.ClassLoaderCreator<Composition> CREATOR = new Parcelable.ClassLoaderCreator<Composition>() {

		@Override
		public Composition createFromParcel(Parcel source, ClassLoader loader) {
			return new Composition(source, loader);
		}

		@Override
		public Composition createFromParcel(Parcel source) {
			return new Composition(source, null);
		}

		@Override
		public Composition[] newArray(int size) {
			return new Composition[size];
		}

	};
}
