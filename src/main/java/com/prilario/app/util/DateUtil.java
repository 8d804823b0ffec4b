package com.prilario.app.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formatting of millisecond timestamps.
 */
public class DateUtil {

	private static final long	MINUTE	= 60 * 1000L;
	private static final long	HOUR	= 60 * MINUTE;
	private static final long	DAY		= 24 * HOUR;

	/**
	 * Date and time, e.g. "2015-03-08 14:05".
	 */
	public static String dateFormat(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(time));
	}

	/**
	 * Date only, e.g. "2015-03-08".
	 */
	public static String dateFormatShort(long time) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(time));
	}

	/**
	 * Time since the given moment: 刚刚 under a minute, then N分钟前, N小时前, N天前 up to a week,
	 * and the date after that.
	 */
	public static String lastTimeFormat(long time) {
		long diff = System.currentTimeMillis() - time;
		if (diff < MINUTE) {
			return "刚刚";
		} else if (diff < HOUR) {
			return diff / MINUTE + "分钟前";
		} else if (diff < DAY) {
			return diff / HOUR + "小时前";
		} else if (diff < 7 * DAY) {
			return diff / DAY + "天前";
		}
		return dateFormatShort(time);
	}

}
