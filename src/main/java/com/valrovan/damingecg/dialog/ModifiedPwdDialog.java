/*
 * Lets a user set a new password from the login screen. The two entries are checked on the UI
 * thread, and the update request is sent over the app's socket requester on a worker thread. The
 * result comes back to the UI thread through a Handler keyed by three message codes. On success
 * the offline login record is updated before the UI is told, and the login activity then moves on
 * according to the user's update flag. The old password sent is the login activity's pwd field, so
 * that field must hold the current password when the button is pressed.
 */
package com.valrovan.damingecg.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.activity.LoginActivity;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.global.OfflineLoginManager;
import com.valrovan.damingecg.utils.UtilStr;

import java.lang.ref.WeakReference;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModifiedPwdDialog extends Dialog{

	LoginActivity loginActivity;

	Button ensureBtn;

	EditText newPwdEt,ensurePwdEt;

	/**
	 * These values are only message `what` codes passed from UpdatePasswordRunnable to handler, so
	 * they must stay distinct from each other.
	 */
	private int CLIENT_WRONG = 4452, // client wrong
			UPDATE_SUCCESS = 5524, ORIGIN_WRONG = 8659;

	public ModifiedPwdDialog(Context context,LoginActivity loginActivity) {
		super(context);
		WeakReference<LoginActivity> loginactivity=new WeakReference<LoginActivity>(loginActivity);
		this.loginActivity = loginactivity.get();
		// Sets the shared resources that onCreate and every toast here read strings from, so they
		// are ready before onCreate runs.
		BaseApplication.resource=context.getResources();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(BaseApplication.resource.getString(R.string.modification_password));
		setContentView(R.layout.dialog_modified_pwd);
		// bindView must follow setContentView, because findViewById returns null before the layout
		// is set and setOnClickListener would then throw.
		bindView();
	}

	private void bindView() {
		ensureBtn = (Button) findViewById(R.id.modified_pwd_ensure_btn);
		newPwdEt = (EditText) findViewById(R.id.modified_pwd_newpwd_et);
		ensurePwdEt = (EditText) findViewById(R.id.modified_pwd_ensurepwd_et);
		ensureBtn.setOnClickListener(listener);

	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.modified_pwd_ensure_btn:
				String newPwd = newPwdEt.getText().toString();
				String ensurePwd = ensurePwdEt.getText().toString();
				// Checks run in this order: empty, then length 6 to 18 inclusive on both fields,
				// then spaces, then match, and the first failure shows one toast and stops. For
				// example, "abc12" (5 chars) gets the length toast even if the confirmation
				// differs.
				if (newPwd != null && ensurePwd != null && !newPwd.equals("") && !ensurePwd.equals("")) {
					if ((newPwd.length() < 6 || newPwd.length() > 18) || (ensurePwd.length() < 6 || ensurePwd.length() > 18)) {
						Toast.makeText(loginActivity, BaseApplication.resource.getString(R.string.password_length),
								Toast.LENGTH_LONG).show();
					} else if (newPwd.contains(" ") || ensurePwd.contains(" ")) {
						Toast.makeText(loginActivity, BaseApplication.resource.getString(R.string.contains_space),
								Toast.LENGTH_LONG).show();
					} else if (!newPwd.equals(ensurePwd)) {
						Toast.makeText(loginActivity, BaseApplication.resource.getString(R.string.different_password),
								Toast.LENGTH_LONG).show();
					} else {
						UpdatePasswordRunnable runnable = new UpdatePasswordRunnable(newPwd);
						// The socket send blocks, so it runs off the UI thread, and its outcome
						// reaches the UI only through handler.
						new Thread(runnable).start();
					}
				} else {
					Toast.makeText(loginActivity, BaseApplication.resource.getString(R.string.can_not_be_null),
							Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * A Handler built without a Looper binds to the thread that creates the dialog, so
	 * handleMessage runs there and can show toasts and start navigation.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == CLIENT_WRONG) {
				Toast.makeText(loginActivity, BaseApplication.resource.getString(R.string.server_do_not_response),
						Toast.LENGTH_LONG).show();
			} else if (msg.what == UPDATE_SUCCESS) {
				Toast.makeText(loginActivity, BaseApplication.resource.getString(R.string.edit_password_success),
						Toast.LENGTH_LONG).show();
				// An updateFlag of "1" or null goes to forwardToNextActivity, and any other value
				// goes to forwardToMessage.
				String updateFlag = BaseApplication.userData.updateFlag;
				if (updateFlag != null) {
					if (updateFlag.equals("1")) {
						loginActivity.forwardToNextActivity();
					} else {
						loginActivity.forwardToMessage();
					}
				} else {
					loginActivity.forwardToNextActivity();
				}

			}else if(msg.what == ORIGIN_WRONG){
				// For this code, msg.obj carries the server's retMessage text.
				Toast.makeText(loginActivity, msg.obj.toString(), Toast.LENGTH_LONG).show();
			}
		}

	};

	class UpdatePasswordRunnable implements Runnable {

		String newPwd;

		UpdatePasswordRunnable(String newPwd){
			this.newPwd = newPwd;
		}

		@Override
		public void run() {
			// The request body is a one-element array built by concatenation, with both the old
			// and the new password passed through UtilStr.getEncryptPassword.
			String msgStr = " [{accountCode:\"" + BaseApplication.userData.accountCode + "\",oldPwd:\""
					+ UtilStr.getEncryptPassword(loginActivity.pwd) + "\",newPwd:\"" + UtilStr.getEncryptPassword(newPwd)
					+ "\"}]";

			try {
				String result = BaseApplication.getSocketRequester().send("updatePassWord", msgStr,
						BaseApplication.getNetworkType());
				// A null, empty or literal "Timeout" reply is treated as no answer and reported as
				// CLIENT_WRONG.
				if (result == null || "".equals(result) || "Timeout".equals(result)) {
					handler.sendEmptyMessage(CLIENT_WRONG);
				}else{
					// The reply is expected as [{"dataList":[{"retCode":...,"retMessage":...}]}].
					// A missing key, a wrong type or an empty array throws, and the catch reports
					// CLIENT_WRONG.
					JSONArray ja = new JSONArray(result);
					JSONObject json = (JSONObject) ja.get(0);
					JSONArray dataList = (JSONArray) json.get("dataList");
					JSONObject json1 = (JSONObject) dataList.get(0);
					String retMessage = (String) json1.get("retMessage");
					String retCode = (String) json1.get("retCode");
					// Only retCode "1" counts as success. The offline record is written on this
					// worker thread before UPDATE_SUCCESS is posted, so it is in place before the
					// handler navigates away.
					if (retCode.equals("1")) {
						updateOfflinePassword(newPwd);
						handler.sendEmptyMessage(UPDATE_SUCCESS);
					} else {
						Message msg = handler.obtainMessage();
						msg.what = ORIGIN_WRONG;
						msg.obj = retMessage;
						handler.sendMessage(msg);
					}
				}
			} catch (Exception e) {
				handler.sendEmptyMessage(CLIENT_WRONG);
			}
		}
	}

	/**
	 * Keys the offline record by userData.myName, passes newPwd as typed, and stamps the last
	 * login with the current time.
	 */
	private void updateOfflinePassword(String newPwd){
		OfflineLoginManager offlineLoginManager = new OfflineLoginManager(loginActivity, BaseApplication.userData.myName);
        offlineLoginManager.setPassword(BaseApplication.userData.myName,newPwd);
        offlineLoginManager.setLastLogin(BaseApplication.userData.myName,new Date());
	}
}
