/*
 * Runs a two-step sign-up by mobile number. Step one checks the typed number, and on Next it
 * requests a verification code and shows step two. Step two checks the code and both passwords,
 * then sends the registration. Both requests run on fresh threads and report back only through
 * handler messages, which update the UI on the main thread. A Timer drives the resend countdown
 * through the same handler. The mobile field set on Next is read later by both request threads,
 * and on success the login screen opens with the number and password.
 */
package com.valrovan.damingecg.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.dialog.SaveDialog;
import com.valrovan.damingecg.utils.Program;
import com.valrovan.damingecg.utils.UIUtil;
import com.valrovan.damingecg.utils.UtilStr;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 注册
 *
 */
public class RegisterActivity extends BaseActivity{
	private String mobile;
	/**
	 * Filled once in onCreate and sent unchanged with every code request, resends included.
	 */
	private String mobileFlag;
	private String code;
	private String password;
	private String ensurePassword;

	private Timer repostTimer;
	private SaveDialog loadDialog;
	/**
	 * Kept in step with the phone field by the text watcher: true only while the current text
	 * passes Program.checkMobile, so Next does nothing otherwise.
	 */
	private boolean canGoNext = false;
	/**
	 * Seconds left before Resend is enabled again; set to 60 on each send and decremented by every
	 * timer tick in the handler, starting at -1 before any code is requested.
	 */
	private int repostTime = -1;
	/**
	 * Distinct msg.what codes that route background results to the matching handler branch;
	 * GET_CODE_OVERFLOW carries server text or null, and REGISTER_FIAL carries server text or the
	 * markers "0" and "1".
	 */
	private final int UPDATE_REPOST_BTN = 0x160E;
	private final int GET_CODE_OVERFLOW = 0xBE6F;
	private final int REGISTER_FIAL = 0x4D3;
	private final int TIME_OUT = 0x26E5;
	private final int REGISTER_SUCCESS = 0x2703;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		bindView();
		TelephonyManager phoneManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// Sent as remoteId with every verification-code request. From Android 10 an app like this
		// one may not read the device id: the call throws and remoteId is sent as null.
		try {
			mobileFlag = phoneManager.getDeviceId();
		} catch (SecurityException e) {
		}
	}

	private void bindView() {
		stepOneRelative = (RelativeLayout)findViewById(R.id.register_step_one);
		stepTwoRelative = (RelativeLayout)findViewById(R.id.register_step_two);
		wrongPhoneTv = (TextView)findViewById(R.id.register_phone_wrong_tv);
		wrongPasswordTv = (TextView)findViewById(R.id.register_ensure_password_wrong_tv);
		nextBtn = (Button)findViewById(R.id.register_next_btn);
		registerBtn = (Button)findViewById(R.id.register_register_btn);
		verificationCodeEt = (EditText)findViewById(R.id.register_verification_code_et);
		passwordEt = (EditText)findViewById(R.id.register_password_et);
		ensurePasswordEt = (EditText)findViewById(R.id.register_ensure_password_et);
		repostBtn = (Button)findViewById(R.id.register_repost_btn);
		repostBtn.setOnClickListener(listener);
		phoneEt = (EditText)findViewById(R.id.register_phone_et);
		phoneEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs on every edit, so the warning line and canGoNext always reflect the whole
				// current text, not just the change.
				if(Program.checkMobile(phoneEt.getText().toString())){
					wrongPhoneTv.setVisibility(View.INVISIBLE);
					canGoNext = true;
				}else{
					wrongPhoneTv.setVisibility(View.VISIBLE);
					canGoNext = false;
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		nextBtn.setOnClickListener(listener);
		registerBtn.setOnClickListener(listener);
	}
	
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(android.view.View v) {
			switch(v.getId()){
			case R.id.register_next_btn:
				if(canGoNext){
					// mobile is captured here, before getCode starts its thread, because that
					// thread reads the field when it builds the request.
					mobile = phoneEt.getText().toString();
					wrongPhoneTv.setVisibility(View.INVISIBLE);
					getCode();
					stepTwoRelative.setVisibility(View.VISIBLE);
					stepOneRelative.setVisibility(View.GONE);
					// Countdown example: the timer's first tick fires at once and shows 59s, and
					// the 60th tick, about a minute later, reaches 0 and re-enables the button.
					repostTime = 60;
					repostBtn.setEnabled(false);
					startRepostTimer();
				}
				break;
			case R.id.register_register_btn:
				code = verificationCodeEt.getText().toString();
				password = passwordEt.getText().toString();
				ensurePassword = ensurePasswordEt.getText().toString();
				// Checks run in order and stop at the first failure: empty code, then length, then
				// spaces, then the match; only a full pass shows the dialog and sends.
				if(Program.isEmpty(code)){
					UIUtil.setLongToast(RegisterActivity.this, BaseApplication.resource.getString(R.string.input_verification_code));
					return;
				}
				if(password == null){
					return;
				}
				if(ensurePassword == null){
					return;
				}
				// Both fields need at least 6 characters and no spaces; if they still differ,
				// the mismatch line under the second field shows and nothing is sent.
				if(password.length() < 6 || ensurePassword.length() < 6){
					UIUtil.setLongToast(RegisterActivity.this, "请确认密码长度不低于6位");
					return;
				}
				if(password.contains(" ") || ensurePassword.contains(" ")){
					UIUtil.setLongToast(RegisterActivity.this, "密码不得包含空格符");
					return;
				}
				// Set on every attempt, so a corrected second try hides the mismatch line again.
				wrongPasswordTv.setVisibility(password.equals(ensurePassword) ? View.GONE : View.VISIBLE);
				if(password.equals(ensurePassword)){
					// The dialog ignores Back; it closes through the handler once register reports
					// success, failure or timeout.
					showLoadDialog();
					register();
				}
				break;
			case R.id.register_repost_btn:
				// Resend repeats the code request for the number captured on Next and restarts the
				// countdown from 60.
				getCode();
				repostTime = 60;
				repostBtn.setEnabled(false);
				startRepostTimer();
				break;
			}
		}
	};
	Button registerBtn;
	EditText passwordEt;
	EditText ensurePasswordEt;
	Button repostBtn;
	TextView wrongPasswordTv;
	EditText phoneEt;
	RelativeLayout stepOneRelative;
	RelativeLayout stepTwoRelative;
	EditText verificationCodeEt;
	Button nextBtn;
	TextView wrongPhoneTv;
	
	/**
	 * 注册
	 */
	private void register() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Builds a one-element array literal by hand, with unquoted keys and quoted
				// values; userName is the mobile number, and the password goes out in the form
				// UtilStr.getEncryptPassword returns.
				StringBuilder sb = new StringBuilder();
				sb.append("[{");
				sb.append("passWord:\"");
				sb.append(UtilStr.getEncryptPassword(password));
				sb.append("\"");
				sb.append(",mobile:\"");
				sb.append(mobile);
				sb.append("\"");
				sb.append(",userName:\"");
				sb.append(mobile);
				sb.append("\"");
				sb.append(",code:\"");
				sb.append(code);
				sb.append("\"");
				sb.append("}]");
				try {
					String registerStr = BaseApplication.getSocketRequester().send("createMobileUser", sb.toString(), BaseApplication.getNetworkType());
					if (registerStr != null) {
						// The literal reply "Timeout" maps to TIME_OUT; otherwise the first array
						// element decides, with outFlag "1" meaning success and any other value
						// sending the first dataList entry as the error text.
						if(registerStr.equals("Timeout")){
							UIUtil.setMessage(handler, TIME_OUT);
							return;
						}
						JSONArray array = new JSONArray(registerStr);
						JSONObject jsonObject = (JSONObject)array.get(0);
						if(jsonObject.getString("outFlag").equals("1")){
							UIUtil.setMessage(handler, REGISTER_SUCCESS);
						}else{
							String errorStr = (String)jsonObject.getJSONArray("dataList").get(0);
							UIUtil.setMessage(handler, REGISTER_FIAL, errorStr);
						}
					} else {
						// A null reply sends "0" and any exception (unparsable JSON, missing keys,
						// a failed send) sends "1"; the handler turns both into the same
						// network-error message.
						UIUtil.setMessage(handler, REGISTER_FIAL, "0");
					}
				} catch (Exception e) {
					UIUtil.setMessage(handler, REGISTER_FIAL, "1");
				}
			}
		}).start();
	}
	
	/**
	 * 获取验证码
	 */
	private void getCode() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				StringBuilder sb = new StringBuilder();
				sb.append("[{");
				sb.append("mobile:\"");
				sb.append(mobile);
				sb.append("\"");
				sb.append(",remoteId:\"");
				sb.append(mobileFlag);
				sb.append("\"");
				sb.append("}]");
				// At most 3 attempts; null, "Timeout" and exceptions all lead to another attempt after
				// a 3 s pause, the first parsed reply ends the thread, and when none parses the
				// network-error text is shown.
				for (int tries = 0; tries < 3; tries++) {
					try {
						if (tries > 0) Thread.sleep(3000);
						String codeStr = BaseApplication.getSocketRequester().send("sendMobileCode", sb.toString(), BaseApplication.getNetworkType());
						if(codeStr == null || codeStr.equals("Timeout")){
							// 超时重发
							continue;
						}
						JSONArray array = new JSONArray(codeStr);
						JSONObject jsonObject = (JSONObject)array.get(0);
						// A parsed reply with outFlag "1" posts nothing, leaving the countdown as
						// the only feedback; any other flag shows the server's first dataList
						// text.
						if(!jsonObject.getString("outFlag").equals("1")){
							String codeInfo = (String)jsonObject.getJSONArray("dataList").get(0);
							UIUtil.setMessage(handler, GET_CODE_OVERFLOW, codeInfo);
						}
						return;
					} catch (Exception e) {
					}
				}
				// Reached only when no attempt produced a parsed reply; the null text goes to the
				// handler's GET_CODE_OVERFLOW branch.
				UIUtil.setMessage(handler, GET_CODE_OVERFLOW, null);
			}
		}).start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 页面关闭后不再倒计时
		if(repostTimer !=null){
			repostTimer.cancel();
			repostTimer = null;
		}
	}

	private void startRepostTimer(){
		// Cancelling the old timer first keeps a single ticker alive; two would each decrement
		// repostTime and halve the countdown.
		if(repostTimer !=null){
			repostTimer.cancel();
			repostTimer = null;
		}
		repostTimer = new Timer();
		// Delay 0 and period 1000 ms, so the first tick comes at once. The task runs on the
		// Timer's own thread, so it only posts a message and leaves the button to the handler. It
		// keeps ticking after zero, and later ticks take the handler's else branch again.
		repostTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				UIUtil.setMessage(handler, UPDATE_REPOST_BTN);
			}
		}, 0, 1000);
	}
	
	/**
	 * Created as a field on the main thread, so messages from the worker and Timer threads are
	 * handled there, where views may be touched.
	 */
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if(msg.what == UPDATE_REPOST_BTN){
				repostTime--;
				if(repostTime > 0){
					repostBtn.setText("重新发送" + repostTime + "s");
				}else{
					repostBtn.setText("重新发送");		
					repostBtn.setEnabled(true);
				}
			}else if(msg.what == GET_CODE_OVERFLOW){
				if(!Program.isEmpty((String)msg.obj)){
					UIUtil.setLongToast(RegisterActivity.this, (String)msg.obj);
				}else{
					UIUtil.setLongToast(RegisterActivity.this, BaseApplication.resource.getString(R.string.network_err));
				}
			}else if(msg.what == REGISTER_FIAL){
				cancelLoadDialog();
				String info = (String)msg.obj;
				// The "0" and "1" markers from register become a generic failure text; any other
				// string is the server's own message and is shown as is.
				if(("0").equals(info) || ("1").equals(info)){
					info = "注册失败," + BaseApplication.resource.getString(R.string.network_err);
				}
				UIUtil.setLongToast(RegisterActivity.this, info);
			}else if(msg.what == REGISTER_SUCCESS){
				cancelLoadDialog();
				UIUtil.setLongToast(RegisterActivity.this, "注册成功");
				// Passes the number and the plain password so the login screen can be prefilled; the
				// sign-in screen that opened this one comes back with them, not a second one.
				startActivity(new Intent(RegisterActivity.this, LoginActivity.class).putExtra("userName", mobile).putExtra("password", password)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
			}else if(msg.what == TIME_OUT){
				cancelLoadDialog();
				UIUtil.setLongToast(RegisterActivity.this, BaseApplication.resource.getString(R.string.request_timeout));
			}
		};
	};

	private void showLoadDialog() {
		// A new dialog is made on each send; loadDialog holds only the latest one.
		loadDialog = new SaveDialog(this, saveCallBack);
		loadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// 设置ProgressDialog提示信息
		loadDialog.setMessage("正在加载数据,请稍后.....");
		// 设置ProgressDialog 的进度条是否不明确
		loadDialog.setIndeterminate(false);
		// 设置ProgressDialog 是否可以按退回按键取消
		loadDialog.setCancelable(false);
		loadDialog.show();
	}

	private SaveDialog.SaveCallBack saveCallBack = new SaveDialog.SaveCallBack() {

		@Override
		public void Cancel() {
			// The SaveDialog cancel callback reuses cancelLoadDialog.
			cancelLoadDialog();
		}
	};

	private void cancelLoadDialog() {
		// Nulling the field after cancel turns repeat calls from the callback and the handler into
		// no-ops.
		if (loadDialog != null) {
			loadDialog.cancel();
			loadDialog = null;
		}
	}
}
