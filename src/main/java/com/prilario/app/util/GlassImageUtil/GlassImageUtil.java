package com.prilario.app.util.GlassImageUtil;

/**
 * Only the declared type of PhotoOperateActivity.glassImageUtil, which nothing uses; no caller
 * needs a member.
 */
public class GlassImageUtil {

}
