/*
 * Handles the start date picked on the pay screen and limits the day-count spinner by how far that
 * date lies after a base time. The base is timeStamp, parsed as yyyyMMdd and moved back three
 * days. The pick is stored in PayActivity's chooseStart fields and startDateStr and shown in
 * payTimeStart. The gap in whole days selects one of the dayN arrays as the spinner's options: the
 * later the start, the fewer the options.
 */
package com.valrovan.damingecg.view;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;

import com.valrovan.damingecg.activity.PayActivity;
import com.valrovan.damingecg.utils.DateUtilSDF;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.Calendar;

public class StartDateSetListenerForPayNew implements DatePickerDialog.OnDateSetListener {
	Calendar c = Calendar.getInstance();
	PayActivity pa;
	String timeStamp;
	Calendar c2 = Calendar.getInstance();

	public StartDateSetListenerForPayNew(PayActivity payActivity, String timeStamp) {
		WeakReference<PayActivity> rf = new WeakReference<PayActivity>(payActivity);
		this.timeStamp = timeStamp;
		this.pa = rf.get();
	}
	
	/**
	 * dayN lists the choices 1 to N. A gap of k whole days, from 0 to 6, selects the list with 7
	 * minus k entries.
	 */
	String[] day7 = {"1",  "2",  "3",  "4",  "5",  "6",  "7"};
	String[] day6 = {"1",  "2",  "3",  "4",  "5",  "6"};
	String[] day5 = {"1",  "2",  "3",  "4",  "5"};
	String[] day4 = {"1",  "2",  "3",  "4"};
	String[] day3 = {"1",  "2",  "3"};
	String[] day2 = {"1",  "2"};
	String[] day1 = {"1"};


	@SuppressLint("NewApi")
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// 订单时间
		 long timeDate;  
		 try {
			timeDate = DateUtilSDF.parse(timeStamp, "yyyyMMdd").getTime();
			// Moves the base back three days in milliseconds. The largest such product here, 86400
			// * 1000 * 6, still fits in an int.
			timeDate -= 86400 * 1000 * 3;
		} catch (ParseException e) {
			// With an unparsable timeStamp the base is the epoch. l then equals the picked date's
			// full millisecond value, and the day1 branch is taken.
			timeDate = 0;
			e.printStackTrace();
		}
		pa.chooseStartYear = year;
		pa.chooseStartMonth = monthOfYear;
		pa.chooseStartDay = dayOfMonth;
		StringBuilder startTimeStr = new StringBuilder();
		startTimeStr
				.append(year)
				.append("-")
				.append(monthOfYear + 1 < 10 ? "0" + (monthOfYear + 1) : (monthOfYear + 1))
				.append("-")
				.append(dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth);
		// set changes only the date fields, so c2 keeps the time of day from when the listener was
		// built, and l includes that offset.
		c2.set(year, monthOfYear, dayOfMonth);
		long l = c2.getTimeInMillis() - timeDate;
		// Example: with a base of 2024-06-07 00:00, a pick of 2024-06-09 and c2 holding 10:00, l
		// is 2 days 10 hours. That falls in the 2-day band and offers day5. A negative l, meaning
		// a pick before the base, matches no band and leaves the spinner's adapter as it was.
		if (l >= 86400 * 1000 * 6)
		{
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
					pa, android.R.layout.simple_spinner_dropdown_item, day1);
			pa.payDaySpn.setAdapter(arrayAdapter);
		} else if (l >= 86400 * 1000 * 5) {
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
					pa, android.R.layout.simple_spinner_dropdown_item, day2);
			pa.payDaySpn.setAdapter(arrayAdapter);
		} else if (l >= 86400 * 1000 * 4) {
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
					pa, android.R.layout.simple_spinner_dropdown_item, day3);
			pa.payDaySpn.setAdapter(arrayAdapter);
		} else if (l >= 86400 * 1000 * 3) {
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
					pa, android.R.layout.simple_spinner_dropdown_item, day4);
			pa.payDaySpn.setAdapter(arrayAdapter);
		} else if (l >= 86400 * 1000 * 2) {
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
					pa, android.R.layout.simple_spinner_dropdown_item, day5);
			pa.payDaySpn.setAdapter(arrayAdapter);
		} else if (l >= 86400 * 1000 * 1) {
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
					pa, android.R.layout.simple_spinner_dropdown_item, day6);
			pa.payDaySpn.setAdapter(arrayAdapter);
		} else if (l >= 86400 * 1000 * 0) {
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
					pa, android.R.layout.simple_spinner_dropdown_item, day7);
			pa.payDaySpn.setAdapter(arrayAdapter);
		}
		
		pa.payTimeStart.setText(startTimeStr);
		pa.startDateStr = startTimeStr.toString();

	}

}
