/*
 * Data holder for one comment under a show picture. It names the sender by id, name and picture
 * URL, and the recipient by id and name.
 */
package com.prilario.app.entity;

/**
 * A comment on a show picture. isReply 1 = a reply to toUserName, 0 = a plain comment.
 */
public class Comment {
    /**
     * id identifies the comment itself, separate from the two user ids below.
     */
    private int id;
    private int fromUserID;
    private String fromUserName;
    private String fromUserPic;
    private int toUserID;
    private String toUserName;
    private String content;
    /**
     * Kept as an int rather than a boolean, so this class accepts any value, not only 0 and 1.
     */
    private int isReply;
    /**
     * A long that, like every other field here, stays 0 until its setter is called.
     */
    private long time;

    public Comment() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFromUserID() {
        return fromUserID;
    }

    public void setFromUserID(int fromUserID) {
        this.fromUserID = fromUserID;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getFromUserPic() {
        return fromUserPic;
    }

    public void setFromUserPic(String fromUserPic) {
        this.fromUserPic = fromUserPic;
    }

    public void setToUserID(int toUserID) {
        this.toUserID = toUserID;
    }

    public String getToUserName() {
        return toUserName;
    }

    public void setToUserName(String toUserName) {
        this.toUserName = toUserName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getIsReply() {
        return isReply;
    }

    public void setIsReply(int isReply) {
        this.isReply = isReply;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
