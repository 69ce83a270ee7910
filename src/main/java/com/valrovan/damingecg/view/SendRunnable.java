/*
 * Sets a fixed text on a TextView when run, so it can be posted to the UI thread, where views must
 * be changed.
 */
package com.valrovan.damingecg.view;

import android.widget.TextView;

// 在TextView上显示给定文本的Runnable
public class SendRunnable implements Runnable {
	TextView tv;
	String value;
	public SendRunnable(TextView tv, String value) {
		this.tv = tv;
		this.value =value;
	}
	@Override
	public void run() {
		tv.setText(value);
		tv.invalidate();
	}
}
