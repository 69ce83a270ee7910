/*
 * Opens the platform date picker with the given theme, listener and starting date, and once
 * created makes its window resize when the soft keyboard appears.
 */
package com.valrovan.damingecg.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

public class DatePickerForPay extends DatePickerDialog {

	public DatePickerForPay(Context context, int theme, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
    	super(context, theme, callBack, year, monthOfYear, dayOfMonth);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
}
