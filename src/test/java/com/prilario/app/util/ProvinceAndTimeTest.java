/*
 * Checks the province and city tables that DataManager.initProvinceDatas fills in, and the way
 * DateUtil.lastTimeFormat buckets elapsed time.
 */
package com.prilario.app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.prilario.app.util.sax.DataManager;

import org.junit.Test;

/** The province and city lists of the address wheels, and the relative times on posts and comments. */
public class ProvinceAndTimeTest {

	@Test
	public void everyProvinceHasItsOwnCities() {
		// The constructor gets null, so this test relies on initProvinceDatas needing no
		// constructor argument.
		DataManager data = new DataManager(null);
		data.initProvinceDatas();
		assertEquals(34, data.mProvinceDatas.length);
		assertEquals("北京", data.mCurrentProviceName);
		assertEquals("东城", data.mCitisDatasMap.get("北京")[0]);
		assertArrayEquals(new String[] { "海口", "三亚" }, data.mCitisDatasMap.get("海南"));
		for (String province : data.mProvinceDatas) {
			// The province is the failure message, so a failure names the province with no cities.
			assertEquals(province, true, data.mCitisDatasMap.get(province).length > 0);
		}
	}

	@Test
	public void relativeTimesGrowFromMinutesToTheDate() {
		long now = System.currentTimeMillis();
		assertEquals("刚刚", DateUtil.lastTimeFormat(now - 5000));
		// Each offset is one second past its bucket's boundary, so the result does not hang on how
		// the boundary itself is rounded.
		assertEquals("5分钟前", DateUtil.lastTimeFormat(now - 5 * 60000 - 1000));
		assertEquals("3小时前", DateUtil.lastTimeFormat(now - 3 * 3600000 - 1000));
		assertEquals("2天前", DateUtil.lastTimeFormat(now - 2 * 86400000L - 1000));
		// The L is needed because 30 * 86400000 = 2,592,000,000 is larger than the int maximum of
		// 2,147,483,647.
		long old = now - 30 * 86400000L;
		// The expected value comes from dateFormatShort rather than a fixed string because the
		// date depends on today.
		assertEquals(DateUtil.dateFormatShort(old), DateUtil.lastTimeFormat(old));
	}
}
