/*
 * Writes a date picked in a DatePickerDialog into the history activity. The activity's startOrEnd
 * flag chooses whether the start or the end fields and label get the date, and the history is then
 * reloaded.
 */
package com.valrovan.damingecg.view;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.valrovan.damingecg.activity.HistoryDataActivity;

import java.lang.ref.WeakReference;

public class StartDateSetListenerForHistory implements DatePickerDialog.OnDateSetListener {
	HistoryDataActivity ha;
	
	int year, month, day;

	public StartDateSetListenerForHistory(HistoryDataActivity ha) {
		WeakReference<HistoryDataActivity> rf = new WeakReference<HistoryDataActivity>(ha);
		this.ha = rf.get();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		if (ha.startOrEnd) {
			ha.chooseStartYear = year;
			ha.chooseStartMonth = monthOfYear;
			ha.chooseStartDay = dayOfMonth;
			// The picker's month is zero-based, so 1 is added for display, and months and days
			// under 10 get a leading zero: year 2024, month 2, day 5 shows 2024-03-05.
			ha.startDateTv.setText(year + "-"
					+ (monthOfYear + 1 < 10 ? "0" + (monthOfYear + 1) : (monthOfYear + 1)) + "-"
					+ (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth));
		} else {
			ha.chooseEndYear = year;
			ha.chooseEndMonth = monthOfYear;
			ha.chooseEndDay = dayOfMonth;
			ha.endDateTv.setText(year + "-"
					+ (monthOfYear + 1 < 10 ? "0" + (monthOfYear + 1) : (monthOfYear + 1)) + "-"
					+ (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth));
		}
		// The charts follow the chosen dates.
		ha.loadHistory();
	}

}
