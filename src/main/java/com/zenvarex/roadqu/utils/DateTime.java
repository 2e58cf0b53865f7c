/*
 * Thin wrappers over SimpleDateFormat for formatting and parsing with a given pattern, plus a
 * relative "how long ago" label.
 */
package com.zenvarex.roadqu.utils;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formatting and parsing.
 */
public class DateTime {

	public static String formatDate(long millis, String pattern) {
		// A new formatter on each call, in the default locale and time zone.
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}

	/**
	 * Returns null when text does not match pattern.
	 */
	public static Date getDate(String text, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * How long ago date was: 刚刚 under a minute (or in the future), then N分钟前, N小时前, and
	 * from a day on the date itself.
	 */
	public static String getHowLongStr(Date date) {
		// Integer division truncates toward zero: 59 seconds gives 0 (刚刚), 119 seconds gives 1分钟前,
		// and 150 minutes gives 2小时前 because 150/60 is 2.
		long minutes = (System.currentTimeMillis() - date.getTime()) / DateUtils.MINUTE_IN_MILLIS;
		if (minutes < 1) {
			return "刚刚";
		}
		if (minutes < 60) {
			return minutes + "分钟前";
		}
		if (minutes < 24 * 60) {
			return (minutes / 60) + "小时前";
		}
		// Reached from 1440 minutes on.
		return formatDate(date.getTime(), "yyyy-MM-dd HH:mm");
	}
}
