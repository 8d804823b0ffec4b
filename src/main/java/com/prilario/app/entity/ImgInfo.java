/*
 * Describes one shared picture: its ids and URL, the poster's id, name and picture, a theme and
 * location, praise and comment counts, a time value and the glasses it is tagged with. It can be
 * built empty, from all sixteen values at once, or from a Parcel. The CREATOR uses the Parcel
 * constructor, which reads the fields back in the exact order writeToParcel wrote them. Getters
 * and setters store and return values as given, with no checks.
 */
package com.prilario.app.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ImgInfo implements Parcelable{
    private int no;
    private int picID;
    private String picURL;
    private int userID;
    private String userName;
    private String userPic;
    private String theme;
    private int themeID;
    private String location;
    private int praiseNum;
    private int praiseFlag;
    /**
     * This is the only long field. It must be written with writeLong and read with readLong, or
     * every following field shifts.
     */
    private long time;
    private String glassLabel;
    private int glassID;
    private String description;
    private int commentNum;


    /**
     * Android looks up this static field to rebuild ImgInfo objects from a parcel; newArray
     * returns an array of nulls.
     */
    public static final Creator<ImgInfo> CREATOR = new Creator<ImgInfo>() {

        @Override
        public ImgInfo createFromParcel(Parcel source) {
            return new ImgInfo(source);
        }

        @Override
        public ImgInfo[] newArray(int size) {
            return new ImgInfo[size];
        }
    };


    /**
     * Leaves all numbers at 0 and all strings null.
     */
    public ImgInfo() {

    }

    public ImgInfo(Parcel in){
        readFromParcel(in);
    }

    /**
     * Parameters follow the field declaration order. Many adjacent ones share a type, so swapping
     * two of them, such as picID and userID, still compiles and stores wrong values.
     */
    public ImgInfo(int no,int picID,String picURL,int userID,
                   String userName,String userPic,String theme,int themeID,String location,
                   int praiseNum,int praiseFlag,
                   long time,String glassLabel,int glassID,String description,int commentNum) {
        this.no = no;
        this.picID = picID;
        this.picURL = picURL;
        this.userID = userID;
        this.userName = userName;
        this.userPic  = userPic;
        this.theme = theme;
        this.themeID = themeID;
        this.location = location;
        this.praiseNum = praiseNum;
        this.praiseFlag = praiseFlag;
        this.time = time;
        this.glassLabel = glassLabel;
        this.glassID = glassID;
        this.description = description;
        this.commentNum = commentNum;

    }

    public int getNo() {
        return no;
    }

    public void setNo(int no) {
        this.no = no;
    }

    public int getPicID() {
        return picID;
    }

    public void setPicID(int picID) {
        this.picID = picID;
    }

    public String getPicURL() {
        return picURL;
    }

    public void setPicURL(String picURL) {
        this.picURL = picURL;
    }

    public int getPraiseNum() {
        return praiseNum;
    }

    public void setPraiseNum(int praiseNum) {
        this.praiseNum = praiseNum;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public String getUserPic() {
        return userPic;
    }

    public void setUserPic(String userPic) {
        this.userPic = userPic;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public int getThemeID() {
        return themeID;
    }

    public void setThemeID(int themeID) {
        this.themeID = themeID;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getPraiseFlag() {
        return praiseFlag;
    }

    public void setPraiseFlag(int praiseFlag) {
        this.praiseFlag = praiseFlag;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getGlassLabel() {
        return glassLabel;
    }

    public void setGlassLabel(String glassLabel) {
        this.glassLabel = glassLabel;
    }

    public int getGlassID() {
        return glassID;
    }

    public void setGlassID(int glassID) {
        this.glassID = glassID;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getCommentNum() {
        return commentNum;
    }

    public void setCommentNum(int commentNum) {
        this.commentNum = commentNum;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each value is written by position only, in the same order readFromParcel reads it.
        // Swapping praiseNum and praiseFlag on one side would silently exchange them on the other.
        dest.writeInt(no);
        dest.writeInt(picID);
        dest.writeString(picURL);
        dest.writeInt(userID);
        dest.writeString(userName);
        dest.writeString(userPic);
        dest.writeString(theme);
        dest.writeInt(themeID);
        dest.writeString(location);
        dest.writeInt(praiseNum);
        dest.writeInt(praiseFlag);
        dest.writeLong(time);
        dest.writeString(glassLabel);
        dest.writeInt(glassID);
        dest.writeString(description);
        dest.writeInt(commentNum);

    }


    /**
     * Called only from the Parcel constructor, so every field is overwritten starting from the
     * parcel's current position.
     */
    private void readFromParcel(Parcel in){
        no = in.readInt();
        picID = in.readInt();
        picURL = in.readString();
        userID = in.readInt();
        userName = in.readString();
        userPic = in.readString();
        theme = in.readString();
        themeID = in.readInt();
        location = in.readString();
        praiseNum = in.readInt();
        praiseFlag = in.readInt();
        time = in.readLong();
        glassLabel = in.readString();
        glassID = in.readInt();
        description = in.readString();
        commentNum = in.readInt();
    }
}
