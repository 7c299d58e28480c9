/*
 * Formats the current time or a millisecond time with a SimpleDateFormat pattern, and turns date
 * text into a Chinese year-month label or a weekday name.
 */
package com.nd.android.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeFun {
	/**
	 * 按格式取当前时间
	 */
	public static String getDateTime(String pattern) {
		return getFmtDate(pattern, new Date());
	}

	/**
	 * 按格式转换毫秒数表示的时间
	 */
	public static String millisToDateTime(String pattern, long millis) {
		return getFmtDate(pattern, new Date(millis));
	}

	public static String getFmtDate(String pattern, Date date) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * "yyyy-MM" 转成 "yyyy年MM月"
	 */
	public static String getCnYearMonth(String yearMonth) {
		// The offsets are fixed: characters 0–3 are the year and 5–6 the month, so text shorter
		// than seven characters throws.
		return yearMonth.substring(0, 4) + "年" + yearMonth.substring(5, 7) + "月";
	}

	/**
	 * 取日期("yyyy-MM-dd ...")是星期几，如"星期五"；日期不对时返回""
	 */
	public static String getWeekday(String dateTime) {
		try {
			// parse(String) reads only the leading date, so a trailing time part is ignored.
			Date date = new SimpleDateFormat("yyyy-MM-dd").parse(dateTime);
			return new SimpleDateFormat("EEEE", Locale.CHINA).format(date);
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
	}
}
