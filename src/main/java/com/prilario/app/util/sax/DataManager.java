package com.prilario.app.util.sax;

import android.content.Context;

import com.prilario.app.config.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * Provinces and their cities for the linked province/city wheels, read from
 * Constants.city_cn (each entry: the province, then its cities separated by commas).
 */
public class DataManager {

	/**
	 * All provinces, in the order of Constants.city_cn.
	 */
	public String[]					mProvinceDatas;

	/**
	 * Province name to its cities.
	 */
	public Map<String, String[]>	mCitisDatasMap	= new HashMap<String, String[]>();

	/**
	 * The province shown on the wheel; the callers set it.
	 */
	public String					mCurrentProviceName;

	public DataManager(Context context) {
	}

	public void initProvinceDatas() {
		mProvinceDatas = new String[Constants.city_cn.length];
		for (int i = 0; i < Constants.city_cn.length; i++) {
			mProvinceDatas[i] = Constants.city_cn[i][0];
			mCitisDatasMap.put(mProvinceDatas[i], Constants.city_cn[i][1].split(","));
		}
		mCurrentProviceName = mProvinceDatas[0];
	}

}
