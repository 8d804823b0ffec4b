package com.prilario.app.entity.Show;

/**
 * Element of ShowNewsList. No member of it is used.
 */
public class ShowNews {

}
