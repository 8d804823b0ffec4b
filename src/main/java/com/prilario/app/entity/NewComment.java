package com.prilario.app.entity;

/**
 * An unread comment (isReply 0) or reply (isReply 1), one row of table "newComment".
 * NewCommentDao stores every declared field under its own name through its getter, so the fields
 * are exactly the NewCommentColumn names.
 */
public class NewComment {
    /**
     * NewCommentDao stores by field name, so renaming a field renames its column;
     * NewCommentService reads them back by the NewCommentColumn names.
     */
    private int userID;
    private String userName;
    private String userPic;
    private int picID;
    private int commentID;
    private String commentContent;
    /**
     * Stored and read back as an int; only 0 and 1 have a meaning.
     */
    private int isReply;

    public NewComment() {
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

    public int getPicID() {
        return picID;
    }

    public void setPicID(int picID) {
        this.picID = picID;
    }

    public int getCommentID() {
        return commentID;
    }

    public void setCommentID(int commentID) {
        this.commentID = commentID;
    }

    public String getCommentContent() {
        return commentContent;
    }

    public void setCommentContent(String commentContent) {
        this.commentContent = commentContent;
    }

    public int getIsReply() {
        return isReply;
    }

    public void setIsReply(int isReply) {
        this.isReply = isReply;
    }
}
