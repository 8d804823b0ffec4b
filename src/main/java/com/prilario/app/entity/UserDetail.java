/*
 * Holds a user's profile and counters, and makes them Parcelable so the profile can pass between
 * Android components. CREATOR rebuilds an instance through the Parcel constructor, which must read
 * exactly the sequence of values that writeToParcel writes.
 */
package com.prilario.app.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user's profile. sex: 0 male, 1 female. followFlag (viewer to this user): -1 self,
 * 0 not followed, 1 followed, 2 mutual. writeToParcel and the Parcel constructor keep the same
 * field order.
 */
public class UserDetail implements Parcelable {
    private String userName;
    private String userPic;
    private int sex;
    private String province;
    private String city;
    private String description;
    /**
     * praiseNum, picNum, glassNum, attentionNum and fansNum are plain counts that are stored as
     * given; nothing here keeps them consistent with any list.
     */
    private int praiseNum;
    private int followFlag;
    private int picNum;
    private int glassNum;
    private int attentionNum;
    private int fansNum;

    /**
     * Android looks up this public static CREATOR field by name to unparcel the class. newArray
     * only allocates an array of the requested size, filled with nulls.
     */
    public static final Creator<UserDetail> CREATOR = new Creator<UserDetail>() {

        @Override
        public UserDetail createFromParcel(Parcel source) {
            return new UserDetail(source);
        }

        @Override
        public UserDetail[] newArray(int size) {
            return new UserDetail[size];
        }
    };

    public UserDetail() {
    }

    /**
     * Reads two Strings, one int, three Strings, then six ints. A new field needs a read here and
     * a write in writeToParcel at the same position; a mismatch shifts every value that comes
     * after it.
     */
    public UserDetail(Parcel in) {
        userName = in.readString();
        userPic = in.readString();
        sex = in.readInt();
        province = in.readString();
        city = in.readString();
        description = in.readString();
        praiseNum = in.readInt();
        followFlag = in.readInt();
        picNum = in.readInt();
        glassNum = in.readInt();
        attentionNum = in.readInt();
        fansNum = in.readInt();
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPic() {
        return userPic;
    }

    public void setUserPic(String userPic) {
        this.userPic = userPic;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getPraiseNum() {
        return praiseNum;
    }

    public void setPraiseNum(int praiseNum) {
        this.praiseNum = praiseNum;
    }

    public int getFollowFlag() {
        return followFlag;
    }

    public void setFollowFlag(int followFlag) {
        this.followFlag = followFlag;
    }

    public int getPicNum() {
        return picNum;
    }

    public void setPicNum(int picNum) {
        this.picNum = picNum;
    }

    public int getGlassNum() {
        return glassNum;
    }

    public void setGlassNum(int glassNum) {
        this.glassNum = glassNum;
    }

    public int getAttentionNum() {
        return attentionNum;
    }

    public void setAttentionNum(int attentionNum) {
        this.attentionNum = attentionNum;
    }

    public int getFansNum() {
        return fansNum;
    }

    public void setFansNum(int fansNum) {
        this.fansNum = fansNum;
    }

    @Override
    public int describeContents() {
        // Returns 0 because none of the written fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Strings may be null: writeString and readString carry null through, so an unset text
        // field is still null after a round trip.
        dest.writeString(userName);
        dest.writeString(userPic);
        dest.writeInt(sex);
        dest.writeString(province);
        dest.writeString(city);
        dest.writeString(description);
        dest.writeInt(praiseNum);
        dest.writeInt(followFlag);
        dest.writeInt(picNum);
        dest.writeInt(glassNum);
        dest.writeInt(attentionNum);
        // fansNum is written last, which matches the last read in the Parcel constructor.
        dest.writeInt(fansNum);
    }
}
