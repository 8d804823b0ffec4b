/*
 * Holds one ImgInfoList and one list of UserNews. Both stay null until set, and the accessors
 * store and return the references unchanged.
 */
package com.prilario.app.entity;

import java.util.List;

public class ShowCategory {

    private ImgInfoList imgInfoList;
    private List<UserNews> userNewses;


    public ImgInfoList getImgInfoList() {
        return imgInfoList;
    }

    public void setImgInfoList(ImgInfoList imgInfoList) {
        this.imgInfoList = imgInfoList;
    }

    public List<UserNews> getUserNewses() {
        return userNewses;
    }

    public void setUserNewses(List<UserNews> userNewses) {
        this.userNewses = userNewses;
    }
}
