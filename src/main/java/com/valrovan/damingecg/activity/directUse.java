/*
 * Displays the activity_direct_use layout and does nothing else.
 */
package com.valrovan.damingecg.activity;

import android.app.Activity;
import android.os.Bundle;

import com.valrovan.damingecg.R;

public class directUse extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_direct_use);
	}
}
