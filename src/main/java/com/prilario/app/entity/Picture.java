/*
 * Data holder for one picture: its id, URL and creation time, each 0 or null until set.
 */
package com.prilario.app.entity;

/**
 * A picture of a feed entry.
 */
public class Picture {
    private int picID;
    /**
     * The URL is kept as a String and is not parsed.
     */
    private String picURL;
    private long createTime;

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

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
