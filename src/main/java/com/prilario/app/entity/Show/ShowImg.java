package com.prilario.app.entity.Show;

/**
 * Element of ShowImgList. No member of it is used.
 */
public class ShowImg {

}
