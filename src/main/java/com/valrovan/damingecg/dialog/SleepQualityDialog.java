/*
 * Full-screen transparent dialog listing sleep sessions stored as the "sleepList" JSON array in
 * the private "sleepData_llx" preferences. Each JSON object becomes a SleepDialogInfo row in
 * SleepDialogAdapter. Rows are loaded once in onCreate, before the adapter is attached to the
 * list. It closes from the close label or the back key.
 */
package com.valrovan.damingecg.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.adapter.SleepDialogAdapter;
import com.valrovan.damingecg.data.SleepDialogInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SleepQualityDialog extends Dialog {

	private SleepDialogAdapter adapter;
	private Context context;
	private TextView close_tv;
	private SharedPreferences sPreferences;
	private ListView listvew;

	public SleepQualityDialog(Context context) {
		super(context);
		this.context = context;
		sPreferences = context.getSharedPreferences("sleepData_llx", Context.MODE_PRIVATE);
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		// setFullScrean stays before setContentView because requestWindowFeature is rejected once
		// content is set.
		setFullScrean();
		setContentView(R.layout.dialog_sleep_quality);
		listvew = (ListView) findViewById(R.id.sleep_dialog_listview);
		adapter = new SleepDialogAdapter(context);
		set_sleep_section_data();
		listvew.setAdapter(adapter);
		close_tv = (TextView) findViewById(R.id.sleep_dialog_close_tv);
		close_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		
	}
	
	private void set_sleep_section_data() {
		// A missing key falls back to "[]", which yields zero rows.
		String string = sPreferences.getString("sleepList", "[]");
		try {
			JSONArray array = new JSONArray(string);
			// Each object needs id, beginDate, endDate and effectiveDate. getString throws
			// JSONException on a missing key, which ends the loop but keeps the rows already
			// added. For example, if the second of three entries lacks endDate, only the first row
			// is shown.
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				SleepDialogInfo info = new SleepDialogInfo();
				
				info.setIndex(object.getString("id"));
				info.setStart_sleep_time(object.getString("beginDate"));
				info.setWake_sleep_time(object.getString("endDate"));
				info.setValid_sleep_time(object.getString("effectiveDate"));
				adapter.addListItem(info);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancel();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void setFullScrean() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

}
