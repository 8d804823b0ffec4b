/*
 * Pairs a user ID with its login token, both held as strings and stored unchanged by the setters.
 * userID is a String here, unlike the int IDs of the other entities.
 */
package com.prilario.app.entity;

/**
 * Login or registration result.
 */
public class UserToken {
    private String userID;
    private String loginToken;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getLoginToken() {
        return loginToken;
    }

    public void setLoginToken(String loginToken) {
        this.loginToken = loginToken;
    }
}
