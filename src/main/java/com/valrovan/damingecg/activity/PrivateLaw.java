/*
 * Shows a fixed text screen: the layout's content TextView is filled with the string resource
 * personal_item_content.
 */
package com.valrovan.damingecg.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.valrovan.damingecg.R;

public class PrivateLaw extends Activity {
	private TextView declare;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_private_law);
		declare = (TextView) findViewById(R.id.show_content);
		declare.setText(R.string.personal_item_content);
	}
}
