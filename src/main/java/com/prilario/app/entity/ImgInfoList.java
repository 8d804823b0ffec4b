/*
 * Holds two lists of ImgInfo pictures that start empty rather than null.
 */
package com.prilario.app.entity;

import java.util.ArrayList;
import java.util.List;

public class ImgInfoList {
    /**热门图片*/
    List<ImgInfo > hotPics = new ArrayList<ImgInfo>();

    /**地区图片*/
    List<ImgInfo> locationPics = new ArrayList<ImgInfo>();

    public List<ImgInfo> getHotPics() {
        return hotPics;
    }

    /**
     * Stores the given list itself, so it may replace the empty default with null.
     */
    public void setHotPics(List<ImgInfo> hotPics) {
        this.hotPics = hotPics;
    }

    public List<ImgInfo> getLocationPics() {
        return locationPics;
    }

    public void setLocationPics(List<ImgInfo> locationPics) {
        this.locationPics = locationPics;
    }
}
