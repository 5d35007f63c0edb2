/*
 * Describes one banner by type, drawable, target URL, image URL and optional title, and can be
 * sent through a Parcel. mType and mUrl are fixed at construction; the other fields stay public
 * and mutable.
 */
package com.jalrevex.math.module;

import android.os.Parcel;
import android.os.Parcelable;

public class Banner implements Parcelable {

	public static final int BANNER_TYPE_NORMAL = 0;
	public static final int BANNER_TYPE_INNER = 2;
	public static final int BANNER_TYPE_OUTER = 3;

	public final int mType;
	public final String mUrl;

	public int mDrawable;
	public String mTitle;

	public String mImageUrl;

	@Override
	public String toString() {
		return "Banner{" + "mType=" + mType + ", mUrl='" + mUrl + '\''
				+ ", mDrawable=" + mDrawable + ", mTitle=" + mTitle
				+ ", mImageUrl='" + mImageUrl + '\'' + '}';
	}

	public Banner(int type, int drawable, String url, String imageUrl,
			String title) {
		mUrl = url;
		mType = type;
		mDrawable = drawable;
		mImageUrl = imageUrl;
		mTitle = title;
	}

	/**
	 * Leaves mTitle null.
	 */
	public Banner(int type, int drawable, String url, String imageUrl) {
		mUrl = url;
		mType = type;
		mDrawable = drawable;
		mImageUrl = imageUrl;
	}

	/**
	 * Reads type, drawable, URL and image URL in the same order that writeToParcel writes them, so
	 * the two methods must change together.
	 */
	protected Banner(Parcel in) {
		this.mType = in.readInt();
		this.mDrawable = in.readInt();
		this.mUrl = in.readString();
		this.mImageUrl = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.mType);
		dest.writeInt(this.mDrawable);
		dest.writeString(this.mUrl);
		dest.writeString(this.mImageUrl);
	}

	public static final Parcelable.Creator<Banner> CREATOR = new Parcelable.Creator<Banner>() {
		public Banner createFromParcel(Parcel in) {
			return new Banner(in);
		}

		public Banner[] newArray(int size) {
			return new Banner[size];
		}
	};
}
