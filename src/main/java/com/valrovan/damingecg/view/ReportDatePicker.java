/*
 * A dialog for choosing the day of a report and opening ReportActivity for it. Whenever a date is
 * set or changed, it is formatted as yyyy-MM-dd. A background thread then asks the server for that
 * account's service package on that day, and the package's serverMode, posted back through
 * handler, sets the report type to doctor or machine. The commit button checks the mode, the login
 * mode, network access and the per-user Wi-Fi-only setting before it starts the report screen and
 * closes the dialog.
 */
package com.valrovan.damingecg.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.activity.ReportActivity;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.global.SettingInfo;
import com.valrovan.damingecg.utils.HttpUtils;
import com.valrovan.damingecg.utils.UIUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 报告日期选择对话框
public class ReportDatePicker extends Dialog {
	
	Context context;
	/**
	 * month is zero-based, as DatePicker reports it; one is added only when the date string is
	 * formatted.
	 */
	int yearR = 0, month = 0, day = 0;
	DatePicker picker;
	TextView commitTv;
	CheckBox machineTv;
	CheckBox docTv;
	SettingInfo setting;
	/**
	 * The latest package request; requestMode cancels it before replacing it.
	 */
	PackageRequestRunnable modeRequest;

	// 报告类型，0为机器，1为医生
	int mode = 0;
	/**
	 * The message codes the worker posts to handler; GET_MODE is handled as a no-op.
	 */
	final int GET_MODE = 984;
	final int MODE_DOC = 985;
	final int MODE_MACHINE = 987;
	final int MODE_NO_BASE_SERVER = 988;
	/**
	 * The chosen date as yyyy-MM-dd, zero-padded; for example, month index 2 and day 5 give
	 * "-03-05".
	 */
	StringBuilder sb;

	private String userName;
	private String mReportCountCode;

	public ReportDatePicker(Context context, int year, int month, int day,
			String userName, String mReportCountCode) {
		super(context);
		this.context = context;
		yearR = year;
		this.month = month;
		this.day = day;
		this.userName =userName;
		this.mReportCountCode= mReportCountCode;
	}
	/**
	 * Uses the logged-in user's name and report account code.
	 */
	public ReportDatePicker(Context context, int year, int month, int day) {
		super(context);
		this.context = context;
		yearR = year;
		this.month = month;
		this.day = day;
		userName=BaseApplication.userData.myName;
		mReportCountCode=BaseApplication.userData.reportAccountCode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.report_date_picker);
        // The settings are per user; they are read later for the mobile-data upload rule.
        setting=new SettingInfo(context, userName);
		picker = (DatePicker) findViewById(R.id.report_date_picker);
		picker.init(yearR, month, day, new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				yearR = year;
				month = monthOfYear;
				day = dayOfMonth;
				sb = new StringBuilder().append(yearR).append("-")
						.append((month + 1) < 10 ? "0" + (month + 1) : (month + 1))
						.append("-").append((day < 10) ? "0" + day : day);
				// Any date change resets the report type to machine until the day's package is known.
				setMode(0);
				requestMode();
			}
		});
		commitTv = (TextView) findViewById(R.id.report_date_picker_commit_tv);
		machineTv = (CheckBox) findViewById(R.id.report_date_picker_machine_cb);
		docTv = (CheckBox) findViewById(R.id.report_date_picker_doc_cb);
		commitTv.setOnClickListener(listener);
		machineTv.setOnClickListener(listener);
		// The type checkboxes stay hidden, but setMode still ticks them so that they match mode.
		machineTv.setVisibility(View.GONE);
		docTv.setVisibility(View.GONE);
		docTv.setOnClickListener(listener);
		sb = new StringBuilder().append(yearR).append("-")
				.append((month + 1) < 10 ? "0" + (month + 1) : (month + 1))
				.append("-").append((day < 10) ? "0" + day : day);
		// Starts the lookup for the initial date; until a reply arrives, mode stays 0 (machine).
		requestMode();
	}

	// Asks for the chosen day's service package, which picks the report type; a reply still due
	// for an earlier day is dropped.
	private void requestMode() {
		if (modeRequest != null) {
			modeRequest.cancel();
		}
		modeRequest = new PackageRequestRunnable(sb.toString());
		// Runs the network call on a plain thread; results return only as handler messages.
		new Thread(modeRequest).start();
	}

	// 设置报告类型，0为机器，1为医生，2为禁用选择
	private void setMode(int mode) {
		this.mode = mode;
		machineTv.setChecked(false);
		docTv.setChecked(false);
		if (mode == 0) {
			machineTv.setChecked(true);
		} else if (mode == 1) {
			docTv.setChecked(true);
		}else if(mode==2){
			docTv.setEnabled(false);
			machineTv.setEnabled(false);
		}
	}

	/**
	 * Built with the no-argument constructor, so it handles messages on the thread that creates
	 * the dialog, where setMode can touch the checkboxes.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == GET_MODE) { // 获取模式结束
			} else if (msg.what == MODE_DOC) {
				// 设置医生模式
				setMode(1);
			} else if (msg.what == MODE_MACHINE) {
				// 设置机器模式
				setMode(0);				
			}else if (msg.what==MODE_NO_BASE_SERVER) {
				// Shows the chosen date followed by the no_base_server text.
				UIUtil.setLongToast(context, sb.toString()+BaseApplication.resource.getString(R.string.no_base_server));
			}
		}
	};
	
	class PackageRequestRunnable implements Runnable {

		/**
		 * Set when a newer date replaces this request; a cancelled run still makes its network
		 * call but posts nothing.
		 */
		boolean cancelled = false;
		String date;

		PackageRequestRunnable(String date) {
			this.date = date;
		}

		private void cancel() {
			cancelled = true;
		}

		@Override
		public void run() {
			// Up to three attempts are made. An exception from the network call or from parsing
			// the reply moves on to the next try, and the first attempt that completes returns. If
			// all three fail, nothing is posted and mode keeps its last value.
			for (int i = 0; i < 3; i++) {
				try {
					String data = requestPackage(mReportCountCode, date);
					if (!cancelled) {
						String mode = serverMode(data);
						// A serverMode of "2" means doctor and "1" means machine; any other value
						// posts MODE_NO_BASE_SERVER.
						if (mode.equals("2")) {
							// 医生
							UIUtil.setMessage(handler, MODE_DOC);
						} else if (mode.equals("1")) {
							// 机器
							UIUtil.setMessage(handler, MODE_MACHINE);
						}else {
							//主服务器
							UIUtil.setMessage(handler, MODE_NO_BASE_SERVER);
						}
					}
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Asks getCurrentUserPackage for the account's package on date ("yyyy-MM-dd"); SetActivity asks too. */
	public static String requestPackage(String accountCode, String date) throws Exception {
		// Builds a one-element array with unquoted keys, such as [{accountCode:"A1",date:"…"}] for
		// account A1.
		String params = "[{accountCode:\"" + accountCode
				+ "\",date:\"" + date + "\"}]";
		return BaseApplication.getSocketRequester().send(
				"getCurrentUserPackage", params,
				BaseApplication.getNetworkType());
	}

	/** The serverMode of a getCurrentUserPackage reply: "2" doctor, "1" machine, else none. */
	public static String serverMode(String data) throws JSONException {
		// An empty array or a missing dataList key throws here, and run() treats that as a failed
		// attempt.
		JSONArray array = new JSONArray(data);
		JSONObject all = array.getJSONObject(0);
		JSONArray dataArray = all.getJSONArray("dataList");
		JSONObject o = (JSONObject) dataArray.get(0);
		// toString gives "2" whether the reply holds the number 2 or the string "2".
		return o.get("serverMode").toString();
	}

	Runnable delayGetMode = new Runnable() {
		@Override
		public void run() {
			handler.sendEmptyMessage(GET_MODE);
		}
	};

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = null;
			switch (v.getId()) {
			case R.id.report_date_picker_commit_tv:
				// Mode 2 blocks reports for this date.
				if (mode==2) {
					UIUtil.setLongToast(context, BaseApplication.resource
							.getString(R.string.do_not_get_report));
					break;
				}
				// Reports need an online login.
				if (BaseApplication.userData.loginMode != BaseApplication.LOGIN_MODE_ONLINE) {
					UIUtil.setLongToast(context, BaseApplication.resource
							.getString(R.string.in_offline_mode));
					break;
				}
				if (HttpUtils.isNetworkAvailable(context)) {
					int type = BaseApplication.getNetworkType();
					// On Wi-Fi the report opens; with NW_TYPE_NONE nothing happens and the dialog
					// stays open.
					if (type == BaseApplication.NW_TYPE_WIFI || type == BaseApplication.NW_TYPE_NONE) {
						if (type == BaseApplication.NW_TYPE_WIFI) {
							// ReportActivity receives the date string, the report type under
							// "from", and the account code.
							intent = new Intent(context, ReportActivity.class)
									.putExtra("time", sb.toString())
									.putExtra("from", mode)
									.putExtra("reportAccoutCode", mReportCountCode);
							context.startActivity(intent);
							// Closes the picker once the report screen has been started.
							cancel();
						}
					} else {
						// A setting of 1 restricts reports to Wi-Fi, so on other networks only a
						// toast appears.
						if (setting.getUploadNetwork() == 1) {
							UIUtil.setLongToast(context, BaseApplication.resource
									.getString(R.string.only_wifi));
						} else {
							intent = new Intent(context, ReportActivity.class)
									.putExtra("time", sb.toString())
									.putExtra("from", mode)
									.putExtra("reportAccoutCode", mReportCountCode);
							context.startActivity(intent);
							cancel();
						}
					}
				} else {
					UIUtil.setLongToast(context, BaseApplication.resource
							.getString(R.string.no_network));
				}
				break;
			case R.id.report_date_picker_machine_cb:
				setMode(0);
				break;
			case R.id.report_date_picker_doc_cb:
				setMode(1);
				break;
			}
		}
	};

}
