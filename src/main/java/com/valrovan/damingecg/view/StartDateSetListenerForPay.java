/*
 * Handles a date picked for the pay screen, and PayActivity's startOrEnd flag chooses the branch.
 * A start pick that falls before today is first pulled forward to today. It is then stored in the
 * activity's chooseStart fields, shown in payTimeStart as year-MM-dd, and firstClickEnd is raised.
 * An end pick made while firstClickEnd is still false sets the start to the current date and shows
 * it. The listener shares all of this state with the activity, and the start branch here is the
 * one that sets firstClickEnd.
 */
package com.valrovan.damingecg.view;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.valrovan.damingecg.activity.PayActivity;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class StartDateSetListenerForPay implements DatePickerDialog.OnDateSetListener {
	/**
	 * Captured once, when the listener is built. The start-date clamp compares against this
	 * instant, not the time of each pick, so a listener kept past midnight still treats the
	 * earlier day as today.
	 */
	Calendar c = Calendar.getInstance();
	PayActivity pa;
	
	int year, month, day;

	/**
	 * The activity comes from the weak reference at construction. onDateSet dereferences pa
	 * directly, so a live activity must be passed in.
	 */
	public StartDateSetListenerForPay(PayActivity payActivity) {
		WeakReference<PayActivity> rf = new WeakReference<PayActivity>(payActivity);
		this.pa = rf.get();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// When startOrEnd is true the pick is the start date; when it is false, the pick is the
		// end date.
		if (pa.startOrEnd) {
			// 当前日期后
			if(year < c.get(Calendar.YEAR)) {
				// A year before today's replaces the whole pick with today. With c at 2024-06-15,
				// a pick of 2023-12-01 becomes 2024-06-15.
				year = c.get(Calendar.YEAR);
				monthOfYear = c.get(Calendar.MONTH);
				dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
			} else if (monthOfYear < c.get(Calendar.MONTH)) {
				// Reached only when the year is not before today's. A month before today's, in
				// today's year, moves to today's month and day: 2024-03-20 becomes 2024-06-15,
				// while 2025-03-20 is left as it is.
				if (year <= c.get(Calendar.YEAR)) {
					monthOfYear = c.get(Calendar.MONTH);
					dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
				}
			} else if (dayOfMonth < c.get(Calendar.DAY_OF_MONTH)) {
				// Here the month is not before today's, so this check only fires in today's year
				// and month: 2024-06-10 becomes 2024-06-15, while 2024-07-10 stays.
				if (year <= c.get(Calendar.YEAR) && monthOfYear <= c.get(Calendar.MONTH)) {
					dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
				}
			}
			if (pa.chooseStartYear != 0 && pa.chooseStartYear != year
					|| pa.chooseStartMonth != monthOfYear
					|| (pa.chooseStartDay != dayOfMonth && pa.chooseStartDay != 0)) {
				// 结束日期只在本地推算，不写回所选的开始日期
				int endDay = dayOfMonth;
				int endMonth = monthOfYear;
				if (monthOfYear == 3 || monthOfYear == 5 || monthOfYear == 8 || monthOfYear == 10) {
					// 如果是30天结束的月
					if (dayOfMonth + 6 > 30) {
						endDay = (dayOfMonth + 6) - 30;
						endMonth += 1;
					} else {
						endDay = dayOfMonth + 6;
					}
				} else if (monthOfYear == 0 || monthOfYear == 2 || monthOfYear == 4 || monthOfYear == 6 || monthOfYear == 7
						|| monthOfYear == 9 || monthOfYear == 11) {
					// 如果是31天结束的月
					if (dayOfMonth + 6 > 31) {
						endDay = (dayOfMonth + 6) - 31;
						endMonth += 1;
					} else {
						endDay = dayOfMonth + 6;
					}
				} else {
					// 如果是闰年
					if (year % 4 == 0) {
						if (dayOfMonth + 6 > 29) {
							endDay = (dayOfMonth + 6) - 29;
							endMonth += 1;
						} else {
							endDay = dayOfMonth + 6;
						}
					} else {
						// 不是闰年
						if (dayOfMonth + 6 > 28) {
							endDay = (dayOfMonth + 6) - 28;
							endMonth += 1;
						} else {
							endDay = dayOfMonth + 6;
						}
					}
				}
			}
			// The clamped date is what gets stored and shown, so this branch never stores a start
			// day earlier than c's day.
			pa.chooseStartYear = year;
			pa.chooseStartMonth = monthOfYear;
			pa.chooseStartDay = dayOfMonth;
			// Same year-MM-dd format as elsewhere: the zero-based month is raised by 1, and single
			// digits are padded with a zero.
			pa.payTimeStart.setText(year + "-"
					+ (monthOfYear + 1 < 10 ? "0" + (monthOfYear + 1) : (monthOfYear + 1)) + "-"
					+ (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth));
			// Tells the end branch that a start date has already been chosen through this
			// listener.
			pa.firstClickEnd = true;
		} else {
			if (pa.firstClickEnd) {
				if (year != pa.chooseStartYear && pa.chooseStartYear != 0) {
					year = pa.chooseStartYear;
				}
				if (monthOfYear != pa.chooseStartMonth) {
					if (monthOfYear - pa.chooseStartMonth > 1) {
						// 如果结束月份链接大于1
						if (pa.chooseStartMonth == 3 || pa.chooseStartMonth == 5 || pa.chooseStartMonth == 8 || pa.chooseStartMonth == 10) {
							if (pa.chooseStartDay + 6 > 30) {
								dayOfMonth = pa.chooseStartDay;
								monthOfYear = pa.chooseStartMonth;
							} else {
								dayOfMonth = pa.chooseStartDay;
								monthOfYear = pa.chooseStartMonth;
							}
						} else if (pa.chooseStartMonth == 0 || pa.chooseStartMonth == 2 || pa.chooseStartMonth == 4 || pa.chooseStartMonth == 6 || pa.chooseStartMonth == 7
								|| pa.chooseStartMonth == 9 || pa.chooseStartMonth == 11) {
							if (pa.chooseStartDay + 6 > 31) {
								dayOfMonth = pa.chooseStartDay;
								monthOfYear = pa.chooseStartMonth + 1;
							} else {
								dayOfMonth = pa.chooseStartDay;
								monthOfYear = pa.chooseStartMonth;
							}
						} else {
							if (pa.chooseStartYear % 4 == 0) {
								if (pa.chooseStartDay + 6 > 29) {
									dayOfMonth = pa.chooseStartDay;
									monthOfYear = pa.chooseStartMonth;
								} else {
									dayOfMonth = pa.chooseStartDay;
									monthOfYear = pa.chooseStartMonth;
								}
							} else {
								if (pa.chooseStartDay + 6 > 28) {
									dayOfMonth = pa.chooseStartDay;
									monthOfYear = pa.chooseStartMonth;
								} else {
									dayOfMonth = pa.chooseStartDay;
									monthOfYear = pa.chooseStartMonth;
								}
							}
						}
					} else if (monthOfYear < pa.chooseStartMonth) {
						if (year <= pa.chooseStartYear) {
							monthOfYear = pa.chooseStartMonth;
							dayOfMonth = pa.chooseStartDay;
						}
					} else if (monthOfYear - pa.chooseStartMonth == 1) {
						// 如果链接为一个月
						if (pa.chooseStartMonth == 3 || pa.chooseStartMonth == 5 || pa.chooseStartMonth == 8 || pa.chooseStartMonth == 10) {
							// 如果链接为30天结束的月
							if (pa.chooseStartDay + 6 > 30) {
								dayOfMonth = (pa.chooseStartDay + 6) - 30;
							} else {
								monthOfYear = pa.chooseStartMonth;
								dayOfMonth = pa.chooseStartDay;
							}
						} else if (pa.chooseStartMonth == 0 || pa.chooseStartMonth == 2 || pa.chooseStartMonth == 4 || pa.chooseStartMonth == 6 || pa.chooseStartMonth == 7
								|| pa.chooseStartMonth == 9 || pa.chooseStartMonth == 11) {
							// 如果链接为31天的月
							if (pa.chooseStartDay + 6 > 31) {
								dayOfMonth = (pa.chooseStartDay + 6) - 31;
							} else {
								monthOfYear = pa.chooseStartMonth;
								dayOfMonth = pa.chooseStartDay;
							}
						} else {
							if (pa.chooseStartYear % 4 == 0) {
								if (pa.chooseStartDay + 6 > 29) {
									dayOfMonth = (pa.chooseStartDay + 6) - 29;
								} else {
									monthOfYear = pa.chooseStartMonth;
									dayOfMonth = pa.chooseStartDay;
								}
							} else {
								if (pa.chooseStartDay + 6 > 28) {
									dayOfMonth = (pa.chooseStartDay + 6) - 28;
								} else {
									monthOfYear = pa.chooseStartMonth;
									dayOfMonth = pa.chooseStartDay;
								}
							}
						}
					}
				} else {
					if (dayOfMonth < pa.chooseStartDay) {
						dayOfMonth = pa.chooseStartDay;
					} else if (dayOfMonth - 6 > pa.chooseStartDay) {
						dayOfMonth = pa.chooseStartDay;
					}
				}
			} else {
				// No start date has been chosen yet, so the start becomes the current date. It is
				// read from fresh Calendar instances rather than from c, and payTimeStart is
				// updated to match. Calendar.DATE is the same field as DAY_OF_MONTH.
				pa.chooseStartYear = Calendar.getInstance().get(Calendar.YEAR);
				pa.chooseStartMonth = Calendar.getInstance().get(Calendar.MONTH);
				pa.chooseStartDay = Calendar.getInstance().get(Calendar.DATE);
				pa.payTimeStart.setText(pa.chooseStartYear + "-"
						+ (pa.chooseStartMonth + 1 < 10 ? "0" + (pa.chooseStartMonth + 1) : (pa.chooseStartMonth + 1)) + "-"
						+ (pa.chooseStartDay < 10 ? "0" + pa.chooseStartDay : pa.chooseStartDay));
				if (year != pa.chooseStartYear && pa.chooseStartYear != 0) {
					year = pa.chooseStartYear;
				}
				if (monthOfYear != pa.chooseStartMonth) {
					if (monthOfYear - pa.chooseStartMonth > 1) {
						// 如果结束月份链接大于1
						if (pa.chooseStartMonth == 3 || pa.chooseStartMonth == 5 || pa.chooseStartMonth == 8 || pa.chooseStartMonth == 10) {
							if (pa.chooseStartDay + 6 > 30) {
								dayOfMonth = pa.chooseStartDay;
								monthOfYear = pa.chooseStartMonth;
							} else {
								dayOfMonth = pa.chooseStartDay;
								monthOfYear = pa.chooseStartMonth;
							}
						} else if (pa.chooseStartMonth == 0 || pa.chooseStartMonth == 2 || pa.chooseStartMonth == 4 || pa.chooseStartMonth == 6 || pa.chooseStartMonth == 7
								|| pa.chooseStartMonth == 9 || pa.chooseStartMonth == 11) {
							if (pa.chooseStartDay + 6 > 31) {
								dayOfMonth = pa.chooseStartDay;
								monthOfYear = pa.chooseStartMonth + 1;
							} else {
								dayOfMonth = pa.chooseStartDay;
								monthOfYear = pa.chooseStartMonth;
							}
						} else {
							if (pa.chooseStartYear % 4 == 0) {
								if (pa.chooseStartDay + 6 > 29) {
									dayOfMonth = pa.chooseStartDay;
									monthOfYear = pa.chooseStartMonth;
								} else {
									dayOfMonth = pa.chooseStartDay;
									monthOfYear = pa.chooseStartMonth;
								}
							} else {
								if (pa.chooseStartDay + 6 > 28) {
									dayOfMonth = pa.chooseStartDay;
									monthOfYear = pa.chooseStartMonth;
								} else {
									dayOfMonth = pa.chooseStartDay;
									monthOfYear = pa.chooseStartMonth;
								}
							}
						}
					} else if (monthOfYear < pa.chooseStartMonth) {
						monthOfYear = pa.chooseStartMonth;
						dayOfMonth = pa.chooseStartDay;
					} else if (monthOfYear - pa.chooseStartMonth == 1) {
						// 如果链接为一个月
						if (pa.chooseStartMonth == 3 || pa.chooseStartMonth == 5 || pa.chooseStartMonth == 8 || pa.chooseStartMonth == 10) {
							// 如果链接为30天结束的月
							if (pa.chooseStartDay + 6 > 30) {
								dayOfMonth = (pa.chooseStartDay + 6) - 30;
							} else {
								monthOfYear = pa.chooseStartMonth;
								dayOfMonth = pa.chooseStartDay;
							}
						} else if (pa.chooseStartMonth == 0 || pa.chooseStartMonth == 2 || pa.chooseStartMonth == 4 || pa.chooseStartMonth == 6 || pa.chooseStartMonth == 7
								|| pa.chooseStartMonth == 9 || pa.chooseStartMonth == 11) {
							// 如果链接为31天的月
							if (pa.chooseStartDay + 6 > 31) {
								dayOfMonth = (pa.chooseStartDay + 6) - 31;
							} else {
								monthOfYear = pa.chooseStartMonth;
								dayOfMonth = pa.chooseStartDay;
							}
						} else {
							if (pa.chooseStartYear % 4 == 0) {
								if (pa.chooseStartDay + 6 > 29) {
									dayOfMonth = (pa.chooseStartDay + 6) - 29;
								} else {
									monthOfYear = pa.chooseStartMonth;
									dayOfMonth = pa.chooseStartDay;
								}
							} else {
								if (pa.chooseStartDay + 6 > 28) {
									dayOfMonth = (pa.chooseStartDay + 6) - 28;
								} else {
									monthOfYear = pa.chooseStartMonth;
									dayOfMonth = pa.chooseStartDay;
								}
							}
						}
					}
				} else {
					if (dayOfMonth < pa.chooseStartDay) {
						dayOfMonth = pa.chooseStartDay;
					} else if (dayOfMonth - 6 > pa.chooseStartDay) {
						dayOfMonth = pa.chooseStartDay;
					}
				}
			}
			
		}
		
	}

}
