package com.prilario.app.entity;

/**
 * A new follower, one row of table "newFans". NewFansDao stores every declared field under its own
 * name through its getter, so the fields are exactly the NewFansColumn names.
 */
public class NewFans {
    /**
     * userID is an int here, while ChatEntity keeps it as a string. Field names are the stored
     * column names.
     */
    private int userID;
    private String userName;
    private String userPic;

    public NewFans() {
    }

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
}
