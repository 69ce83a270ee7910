/*
 * Lists the upload tasks stored for the current user in a text view when the start button is
 * pressed. start() builds the text in the shared mMsg field, then posts SHOW_MSG to mHandler,
 * which copies mMsg into txtMsg. onDestroy drops any such message still queued.
 */
package com.valrovan.damingecg.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.data.UploadTaskInfo;
import com.valrovan.damingecg.manager.UploadTaskManager;
import com.valrovan.damingecg.utils.UIUtil;

import java.util.List;

public class ViewDBActivity extends Activity {
	private static final int SHOW_MSG = 1;

	private UploadTaskManager uploadTaskManager = new UploadTaskManager(ViewDBActivity.this);

	private TextView txtMsg;
	private Button btStart;
	private String mMsg;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_MSG:
				txtMsg.setText(mMsg);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_db);
		txtMsg = (TextView) findViewById(R.id.viewdb_msg_tw);
		btStart = (Button) findViewById(R.id.viewdb_start_btn);

		btStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				start();
			}
		});
	}

	/**
	 * Tasks are looked up by BaseApplication.userData.myName, and each task's minuteData is
	 * appended with a trailing newline. Two tasks give "a\nb\n", and no tasks give an empty
	 * string.
	 */
	private void start() {
		String user = BaseApplication.userData.myName;
		List<UploadTaskInfo> list = uploadTaskManager
					.fetchUploadTaskByUser(user);
		mMsg = "";
		for (int i = 0; i < list.size(); i++) {
			UploadTaskInfo u = list.get(i);
			mMsg = mMsg + u.minuteData;
			mMsg = mMsg + "\n";
		}
		// mMsg must be complete before this message is sent, because the handler reads the field
		// only when the message is handled.
		UIUtil.setMessage(mHandler, SHOW_MSG);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.view_db, menu);
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		if (keycode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return super.onKeyDown(keycode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing queued messages stops handleMessage from writing to txtMsg after the activity
		// is gone.
		mHandler.removeCallbacksAndMessages(null);
	}
}
