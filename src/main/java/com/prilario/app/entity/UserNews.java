/*
 * Holds one entry of a user news feed: who acted (ID, name and picture) and which pictures the act
 * concerns, with type telling the kind of act. The getters return exactly what the setters last
 * stored, and the pics list is kept by reference rather than copied.
 */
package com.prilario.app.entity;

import java.util.List;

/**
 * A feed entry: the user posted (type 0) or praised (type 1) the pictures in pics.
 */
public class UserNews {
    private int userID;
    private String userName;
    private String userPic;
    private int type;
    private List<Picture> pics;

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<Picture> getPics() {
        return pics;
    }

    public void setPics(List<Picture> pics) {
        this.pics = pics;
    }
}
