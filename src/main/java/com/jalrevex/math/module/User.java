/*
 * Holds a user's profile as fourteen string fields and converts it between a server JSON object, a
 * database row, a Parcel and ContentValues. The JSON constructor reads server data, contentValues
 * and queryProjections define the stored columns that the Cursor constructor reads back, and the
 * Parcel pair carries it between components. The gender helpers interpret the stored gender code.
 */
package com.jalrevex.math.module;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class User implements Parcelable {

    public final String mCountry;
    public final String mProvince;
    public final String mCity;
    public final String mDistrict;
    public final String mSchool;
    public final String mGrade;
    public final String mName;
    public final String mNickName;
    public final String mAvatar;

    public final String mGender;
    public final String mMobile;
    public final String mEmail;
    public final String mBirthday;
    public final String mCode;

    /**
     * Takes avatar first, unlike the field order used by the other constructors and writeToParcel,
     * so arguments must follow this parameter list.
     */
    public User(String avatar, String country, String province, String city, String district,
                String school, String grade, String name, String nickName, String gender,
                String mobile, String email, String birthday, String code) {
        mAvatar = avatar;
        mCountry = country;
        mProvince = province;
        mCity = city;
        mDistrict = district;
        mSchool = school;
        mGrade = grade;
        mName = name;
        mNickName = nickName;
        mGender = gender;
        mMobile = mobile;
        mEmail = email;
        mBirthday = birthday;
        mCode = code;
    }

    /**
     * optString returns an empty string for missing keys, so every field except birthday is
     * non-null; birthday falls back to a fixed default instead. The server key areaCode fills
     * mCode.
     */
    public User(JSONObject infoJson) {
        mCountry = infoJson.optString("country");
        mProvince = infoJson.optString("province");
        mCity = infoJson.optString("city");
        mDistrict = infoJson.optString("district");
        mSchool = infoJson.optString("school");
        mGrade = infoJson.optString("grade");
        mName = infoJson.optString("name");
        mNickName = infoJson.optString("nickName");
        mAvatar = infoJson.optString("avatar");
        mGender = infoJson.optString("gender");
        mMobile = infoJson.optString("mobile");
        mEmail = infoJson.optString("email");
        mBirthday = infoJson.optString("birthday", "1989-06-14");
        mCode = infoJson.optString("areaCode");
    }

    /**
     * Expects the columns listed by queryProjections; column names must match the keys used in
     * contentValues.
     */
    public User(Cursor cursor) {
        mCountry = cursor.getString(cursor.getColumnIndex("country"));
        mProvince = cursor.getString(cursor.getColumnIndex("province"));
        mCity = cursor.getString(cursor.getColumnIndex("city"));
        mDistrict = cursor.getString(cursor.getColumnIndex("district"));
        mSchool = cursor.getString(cursor.getColumnIndex("school"));
        mGrade = cursor.getString(cursor.getColumnIndex("grade"));
        mName = cursor.getString(cursor.getColumnIndex("name"));
        mNickName = cursor.getString(cursor.getColumnIndex("nickName"));
        mAvatar = cursor.getString(cursor.getColumnIndex("avatar"));
        mGender = cursor.getString(cursor.getColumnIndex("gender"));
        mMobile = cursor.getString(cursor.getColumnIndex("mobile"));
        mEmail = cursor.getString(cursor.getColumnIndex("email"));
        mBirthday = cursor.getString(cursor.getColumnIndex("birthday"));
        mCode = cursor.getString(cursor.getColumnIndex("areaCode"));
    }

    /**
     * Must read the fourteen strings in the same order writeToParcel writes them, since a Parcel
     * stores values by position only.
     */
    public User(Parcel in) {
        mCountry = in.readString();
        mProvince = in.readString();
        mCity = in.readString();
        mDistrict = in.readString();
        mSchool = in.readString();
        mGrade = in.readString();
        mName = in.readString();
        mNickName = in.readString();
        mAvatar = in.readString();
        mGender = in.readString();
        mMobile = in.readString();
        mEmail = in.readString();
        mBirthday = in.readString();
        mCode = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCountry);
        dest.writeString(mProvince);
        dest.writeString(mCity);
        dest.writeString(mDistrict);
        dest.writeString(mSchool);
        dest.writeString(mGrade);
        dest.writeString(mName);
        dest.writeString(mNickName);
        dest.writeString(mAvatar);
        dest.writeString(mGender);
        dest.writeString(mMobile);
        dest.writeString(mEmail);
        dest.writeString(mBirthday);
        dest.writeString(mCode);
    }

    public ContentValues contentValues() {
        ContentValues values = new ContentValues();
        // Pins _id to 0 so every stored user uses the same row id.
        values.put("_id", 0);
        values.put("country", mCountry);
        values.put("province", mProvince);
        values.put("city", mCity);
        values.put("district", mDistrict);
        values.put("school", mSchool);
        values.put("grade", mGrade);
        values.put("name", mName);
        values.put("nickName", mNickName);
        values.put("avatar", mAvatar);
        values.put("gender", mGender);
        values.put("mobile", mMobile);
        values.put("email", mEmail);
        values.put("birthday", mBirthday);
        values.put("areaCode", mCode);
        return values;
    }

    /**
     * Returns a new array each call with the fourteen columns the Cursor constructor reads; _id is
     * left out because that constructor never reads it.
     */
    public static String[] queryProjections() {
        return new String[]{
                "country", "province", "city", "district", "school",
                "grade", "name", "nickName", "avatar", "gender",
                "mobile", "email", "birthday", "areaCode"
        };
    }

    /**
     * Rebuilds a User through the Parcel constructor when the system unparcels it.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Gender codes: "2" male, "1" female, "0" unknown. A null or any other value makes all three
     * helpers return false.
     */
    public boolean isMale() {
        return "2".equals(mGender);
    }

    public boolean isFemale() {
        return "1".equals(mGender);
    }

    public boolean unknownGender() {
        return "0".equals(mGender);
    }
}
