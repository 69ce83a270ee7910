/*
 * Formats the current date as a Chinese year-month-day string, and turns a yyyy-MM-dd date string
 * into a three-letter English weekday abbreviation, both through DateUtilSDF.
 */
package com.valrovan.damingecg.data;

import com.valrovan.damingecg.utils.DateUtilSDF;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class DayWeek {
	// 主要实现功能有获取当天日期，对返回的时间格式化，可根据具体需要获得当天的日期：年月日，周
	// 获得当天日期
	public String getDay() {

		Date date = new Date(System.currentTimeMillis());
		return DateUtilSDF.format(date, "yyyy年MM月dd日");

	}

	// 获得星期几
	public String getWeek(String sdate) {
		// At most one of the seven checks below can match, so the result is one abbreviation; a
		// Monday, for example, gives MON.
		String sB = "";
		// 再转换为时间
		Calendar calendar = Calendar.getInstance();
		// If parsing fails, the exception is only printed and the calendar keeps the current time,
		// so today's weekday is returned.
		try {
			calendar.setTime(DateUtilSDF.parse(sdate, "yyyy-MM-dd"));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// DAY_OF_WEEK 的范围 1~7
		// 1=星期日 7=星期六，其他类推
		if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			sB += "SUN";
		}
		if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
			sB += "MON";
		}
		if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
			sB += "TUE";
		}
		if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
			sB += "WED";
		}
		if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
			sB += "THU";
		}
		if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
			sB += "FRI";
		}
		if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
			sB += "SAT";
		}

		return sB;
	}
}
