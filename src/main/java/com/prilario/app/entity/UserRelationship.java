/*
 * Carries one person shown in a follow or fan list: identity, avatar, description and how the
 * viewing user relates to them. Each getter returns what its setter last stored. Nothing here
 * checks that followFlag stays within the four values the class comment names, so callers must
 * keep it within them.
 */
package com.prilario.app.entity;

/**
 * A row of the follow and fans lists. followFlag: -1 hidden, 0 not followed, 1 followed, 2 mutual.
 */
public class UserRelationship {
    private int userID;
    private String userName;
    private String userPic;
    private String description;
    private int followFlag;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getFollowFlag() {
        return followFlag;
    }

    public void setFollowFlag(int followFlag) {
        this.followFlag = followFlag;
    }
}
