/*
 * Holds one saved favorite question in final fields, built from a Cursor row through FACTORY or
 * from a Parcel through CREATOR. Identity rests on the question ID alone. equals and hashCode
 * ignore the row id, the user, the time and all other fields, so two favorites of the same
 * question compare equal even if different users saved them.
 */
package com.jalrevex.math.module;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.zyt.common.content.CursorCreator;

public class Favorite implements Parcelable {
	
	public final int mId;
	public final String mQuestionId;
	public final String mQuestionContent;
	public final long mFavoriteTime;
	
	public final String mFavoriteUser;
	public final int mSubjectId;
	public final String mSubjectName;
	public final String mOptions;
	
	public static final CursorCreator<Favorite> FACTORY = new CursorCreator<Favorite>() {
		@Override
		public Favorite createFromCursor(final Cursor c) {
			return new Favorite(c);
		}
		
		@Override
		public String toString() {
			return "Favorite CursorCreator";
		}
	};
	
	/**
	 * Maps columns such as question_subject and question_subject_name onto fields.
	 * question_options is kept as the raw stored string.
	 */
	public Favorite(final Cursor c) {
		this.mId = c.getInt(c.getColumnIndex("_id"));
		this.mQuestionId = c.getString(c.getColumnIndex("question_id"));
		this.mQuestionContent = c.getString(c.getColumnIndex("question_content"));
		this.mFavoriteTime = c.getLong(c.getColumnIndex("favorite_time"));
		this.mFavoriteUser = c.getString(c.getColumnIndex("favorite_user"));
		this.mSubjectId = c.getInt(c.getColumnIndex("question_subject"));
		this.mSubjectName = c.getString(c.getColumnIndex("question_subject_name"));
		this.mOptions = c.getString(c.getColumnIndex("question_options"));
	}
	
	/**
	 * Reads in the order writeToParcel writes: an int, two strings, a long, a string, an int, then
	 * two strings.
	 */
	public Favorite(Parcel in) {
		this.mId = in.readInt();
		this.mQuestionId = in.readString();
		this.mQuestionContent = in.readString();
		this.mFavoriteTime = in.readLong();
		this.mFavoriteUser = in.readString();
		this.mSubjectId = in.readInt();
		this.mSubjectName = in.readString();
		this.mOptions = in.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.mId);
		dest.writeString(this.mQuestionId);
		dest.writeString(this.mQuestionContent);
		dest.writeLong(this.mFavoriteTime);
		dest.writeString(this.mFavoriteUser);
		dest.writeInt(this.mSubjectId);
		dest.writeString(this.mSubjectName);
		dest.writeString(this.mOptions);
	}
	
	public static final Parcelable.Creator<Favorite> CREATOR = new Parcelable.Creator<Favorite>() {
		
		@Override
		public Favorite createFromParcel(Parcel source) {
			return new Favorite(source);
		}
		
		@Override
		public Favorite[] newArray(int size) {
			return new Favorite[size];
		}
		
	};

	/**
	 * Hashes only mQuestionId to match equals; a null ID gives 31 * 1 + 0 = 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
			+ ((mQuestionId == null) ? 0 : mQuestionId.hashCode());
		return result;
	}

	/**
	 * Two favorites are equal when both question IDs are null or both are equal strings. The
	 * runtime classes must match exactly, so a subclass instance never equals a plain Favorite.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Favorite other = (Favorite) obj;
		if (mQuestionId == null) {
			if (other.mQuestionId != null)
				return false;
		} else if (!mQuestionId.equals(other.mQuestionId))
			return false;
		return true;
	}

}
