/*
 * Formats the current local time, replacing each pattern letter with a zero-padded number.
 */
package com.mivenex.Utils;

import java.util.Calendar;

public class DateTime {
	private static final String CODES = "YmdHis";
	private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
			Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

	/**
	 * 当前本地时间: Y年 m月 d日 H时 i分 s秒, 其他字符照原样
	 */
	public static String format(String f) {
		Calendar now = Calendar.getInstance();
		StringBuilder s = new StringBuilder();
		for (char c : f.toCharArray()) {
			// The position in CODES picks the Calendar field. Months get +1 because Calendar
			// counts them from 0; the year is padded to four digits, the rest to two.
			int i = CODES.indexOf(c);
			if (i < 0) s.append(c);
			else s.append(String.format(i == 0 ? "%04d" : "%02d", now.get(FIELDS[i]) + (i == 1 ? 1 : 0)));
		}
		return s.toString();
	}
}
