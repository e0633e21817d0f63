/*
 * Builds parallel arrays for the last n days, today first: date strings and the matching weekday
 * names. Each loop moves its own Calendar back one day per index.
 */
package com.selmedor.lingtong.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 从今天往前的日期与星期，下标 0 为今天。
 */
public class DateUtil {
	private static final String[] WEEK = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

	/** 从今天往前 n 天的日期，"yyyy-MM-dd" */
	public static String[] getDays(int n) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String[] days = new String[n];
		Calendar c = Calendar.getInstance();
		// Calendar.add rolls over month and year ends. An n of 0 gives an empty array.
		for (int i = 0; i < n; i++) {
			days[i] = format.format(c.getTime());
			c.add(Calendar.DAY_OF_MONTH, -1);
		}
		return days;
	}

	/** 与 getDays(n) 对应的星期名 */
	public static String[] getWeekDays(int n) {
		String[] weeks = new String[n];
		Calendar c = Calendar.getInstance();
		for (int i = 0; i < n; i++) {
			// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one gives the index
			// into WEEK.
			weeks[i] = WEEK[c.get(Calendar.DAY_OF_WEEK) - 1];
			c.add(Calendar.DAY_OF_MONTH, -1);
		}
		return weeks;
	}
}
