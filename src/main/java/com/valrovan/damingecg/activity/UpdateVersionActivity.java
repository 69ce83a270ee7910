/*
 * Shows the installed version name, then compares the stored user version string with the numeric
 * version code. On a match it shows a plain prompt; otherwise it opens a non-cancelable dialog
 * offering an update. Choosing to update hands control to UpdateManager's download dialog.
 * Postponing, like pressing back, reopens SetActivity and closes this screen.
 */
package com.valrovan.damingecg.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.global.UpdateManager;

public class UpdateVersionActivity extends BaseActivity {
	private UpdateManager myAutoUpdate;

	private TextView promptTv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_update_version);
		setContentView(R.layout.activity_update_version);

		// Created before bindView so that the positive button's listener already has a manager to
		// call.
		myAutoUpdate = new UpdateManager(this);
		bindView();
	}

	private void bindView() {
		promptTv = (TextView) findViewById(R.id.update_version_prompt);
		((TextView)findViewById(R.id.current_version_tv)).setText("当前版本: "+m_version_name);
		// The code is turned into a string with ""+ before comparing, so a stored "12" matches
		// code 12. Any other value, whether newer, older or empty, takes the update branch.
		if (BaseApplication.userData.version.equalsIgnoreCase(""+m_version_code)) {
			promptTv.setVisibility(View.VISIBLE);
		} else {
			promptTv.setVisibility(View.GONE);
			// setCancelable(false) makes the two buttons the only way out of the dialog.
			new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle(BaseApplication.resource.getString(R.string.prompt))
					.setMessage(
							BaseApplication.resource
									.getString(R.string.find_new_version))
					.setNegativeButton(
							BaseApplication.resource.getString(R.string.later),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									startActivity(new Intent().setClass(
											UpdateVersionActivity.this,
											SetActivity.class));
									UpdateVersionActivity.this.finish();
								}
							})
					.setPositiveButton(
							BaseApplication.resource
									.getString(R.string.at_once),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The flag is cleared before each showDownloadDialog call, so
									// it is always false when that dialog starts.
									myAutoUpdate.interceptFlag = false;
									myAutoUpdate.showDownloadDialog();
								}
							}).create().show();
		}
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		// Back opens SetActivity and finishes this screen, but the event is still passed on to
		// super.onKeyDown afterwards.
		if (keycode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(UpdateVersionActivity.this,
					SetActivity.class));
			UpdateVersionActivity.this.finish();
		}
		return super.onKeyDown(keycode, event);

	}

	@Override
	public void setFullScrean() {
		// Only locks the orientation to portrait; this override sets no window flags.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
