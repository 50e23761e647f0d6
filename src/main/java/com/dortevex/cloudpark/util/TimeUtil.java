/*
 * Converts a millisecond timestamp or a Date into a day-of-week number, with two numbering
 * schemes: getWeek gives 1 to 7 by matching the formatted short day name, and getWeekOfDate gives
 * 0 to 6 from Calendar, where Sunday is 0.
 */
package com.dortevex.cloudpark.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtil {
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static SimpleDateFormat weekFormat = new SimpleDateFormat("E");

	public static int getWeek(long date) {
		// Matches the seven short day names that the "E" pattern gives under a Chinese default
		// locale; any other output, such as from another locale, leaves week at 0.
		String weekDay = weekFormat.format(new Date(date));
		int week = 0;
		switch (weekDay) {
		case "周一":
			week = 1;
			break;
		case "周二":
			week = 2;
			break;
		case "周三":
			week = 3;
			break;
		case "周四":
			week = 4;
			break;
		case "周五":
			week = 5;
			break;
		case "周六":
			week = 6;
			break;
		case "周日":
			week = 7;
			break;
		}
		return week;
	}
	//获取指定日期是星期几
	public static int getWeekOfDate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so subtracting one gives 0 for Sunday and 6
		// for Saturday, unlike getWeek where Sunday is 7.
		int weekIndex = cal.get(Calendar.DAY_OF_WEEK) - 1;
		if(weekIndex < 0){
			weekIndex = 0;
		}
		return weekIndex;
	}
}
