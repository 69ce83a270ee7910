/*
 * Lists and adds guardians for the logged-in account over the app's socket requester. onCreate
 * reads the stored combo count, wires the views, starts a background fetch of the current list and
 * registers a receiver for scan results. Two buttons start worker threads that add a guardian
 * either by name and phone or by an existing login name; scanned text fills the login name and
 * clicks the second button. Each worker posts a message code to the single handler, which closes
 * the progress dialog, shows a toast and, on success, refills both the adapter and userNameList.
 * The cancel callback and onDestroy set flags so that a reply arriving late is dropped.
 */
package com.valrovan.damingecg.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valrovan.damingecg.R;
import com.valrovan.damingecg.adapter.GuardiansAdapter;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.codescan.CaptureActivity;
import com.valrovan.damingecg.data.GuardianData;
import com.valrovan.damingecg.dialog.SaveDialog;
import com.valrovan.damingecg.global.Constant;
import com.valrovan.damingecg.utils.HttpUtils;
import com.valrovan.damingecg.utils.Program;
import com.valrovan.damingecg.utils.ScreenShotUtils;
import com.valrovan.damingecg.utils.UIUtil;
import com.valrovan.damingecg.view.QRCodeDialog;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class GuardianActivity extends BaseActivity{
	
	private GuardiansAdapter adapter;
	
	private EditText name_ed,mobile_ed,username_ed;
	
	private Button add_exist_bt,save_bt;
	
	private ListView guardian_lv;
	
	private ImageView scanIv;//二维码扫描图标
	
	/**
	 * Message codes the workers post to handler. Each chained value is one more than the one
	 * before, except IN_OFFLINE_LOGIN, which is two more, so the codes are 1000 to 1004 and 1006.
	 * handleMessage picks its branch by equality, so these must stay distinct from each other and
	 * from PROMPT_ONLY_WIFI and ADD_FAIL_BY_SAME_ACCOUNT.
	 */
	private final int HANDLER_SAVE_WIN = 1000;
	private final int HANDLER_SAVE_LOSER = HANDLER_SAVE_WIN+1;
	private final int HANDLER_NETWORK_ANOMALY = HANDLER_SAVE_LOSER+1;//网络异常
	private final int HANDLER_NO_GUARDIAN = HANDLER_NETWORK_ANOMALY+1;
	private final int HANDLER_USER_NOT_EXIST = HANDLER_NO_GUARDIAN+1;
	private final int IN_OFFLINE_LOGIN = HANDLER_USER_NOT_EXIST+2;
	private int PROMPT_ONLY_WIFI = 7798;
	
	/**
	 * set_combo leaves 1 to 4 here when the stored value is one of those, and 0 for anything else.
	 */
	private int combo_count;//保存当前用户套餐类型
	
	/**
	 * Read once, when the activity object is built, so it holds the login name at that moment. The
	 * save and fetch requests both put it into their JSON.
	 */
	private String username = BaseApplication.userData.myName;
	/**
	 * Written by the save button on the UI thread before Add_guardian_thread is started; that
	 * thread reads them to build its request.
	 */
	private String name,mobile;
	/**
	 * Set by the add-by-login-name button, or by a scan through that button, before
	 * Add_exist_guardian_thread starts. The thread also compares it with the user's own name.
	 */
	private String add_username;
	
	/**
	 * Replaced on each showHintDialog call, so close_dialog and the cancel callback reach only the
	 * most recent dialog.
	 */
	private SaveDialog bufferDialog;
	
	/**
	 * Set by an add thread once a reply yields at least one parsed row. The handler's success
	 * branch shows the add toast only when it is set, then resets it, so a plain fetch never shows
	 * that toast.
	 */
	private boolean is_add = false;
	
	/**
	 * Stays 0 when the starting intent carries no fromFlag extra.
	 */
	private int fromFlag = 0;
	private final int ADD_FAIL_BY_SAME_ACCOUNT = 4874;
	/**
	 * Mirrors the login names of the rows now in the adapter. Only the UI thread reads or changes
	 * it: the buttons check its size and contents, and the handler rebuilds it.
	 */
	private ArrayList<String> userNameList = new ArrayList<String>();//防止亲友号重复添加
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guardian);
		// getViewId must run before the fetch starts, because the handler's success branch uses
		// adapter.
		set_combo();
		getViewId();
		fromFlag = getIntent().getIntExtra("fromFlag", 0);
		start_get_guardian_thread();
		
		// Registered only after the views exist, because onReceive writes username_ed and clicks
		// add_exist_bt.
		registerReceiver();
	}
	
	/**
	 * Looks up the views, attaches a new GuardiansAdapter and installs the click listeners for
	 * both add paths, the own-QR button and the scan icon.
	 */
	private void getViewId(){
		name_ed = (EditText) findViewById(R.id.guardian_username);
		mobile_ed = (EditText) findViewById(R.id.guardian_phone_nub);
		username_ed = (EditText) findViewById(R.id.guardian_username_exist);
		add_exist_bt = (Button) findViewById(R.id.guardian_add_exist_tv);
		save_bt = (Button) findViewById(R.id.guardian_add_tv);
		guardian_lv = (ListView) findViewById(R.id.guardian_listview);
		scanIv = (ImageView) findViewById(R.id.guardian_scan_iv);
		adapter = new GuardiansAdapter(this);
		guardian_lv.setAdapter(adapter);
		
		// The adapter receives this same list instance, which the handler clears and refills.
		adapter.setUserNameList(userNameList);
		
		// Checks run in this order: network, list size, empty fields, phone format. Each failure
		// toasts and returns before any dialog or thread exists.
		save_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(!HttpUtils.isNetworkAvailable(getApplicationContext())){
					UIUtil.setToast(GuardianActivity.this,BaseApplication.resource.getString(R.string.check_network));
					return ;
				}
				// The add proceeds while the list holds fewer than ten names: ten is the most.
				if(userNameList.size() >= 10) {
					UIUtil.setLongToast(GuardianActivity.this, BaseApplication.resource.getString(R.string.family_members_overflow));
					return;
				}
				// Trimming makes input that is only spaces count as empty.
				name = name_ed.getText().toString().trim();
				mobile = mobile_ed.getText().toString().trim();
				if(TextUtils.isEmpty(name) || TextUtils.isEmpty(mobile)){
					UIUtil.setToast(GuardianActivity.this, BaseApplication.resource.getString(R.string.can_not_be_null));
					return ;
				}
				if(!isMobile(mobile)){
					UIUtil.setToast(GuardianActivity.this,BaseApplication.resource.getString(R.string.wrong_number));
					return ;
				}
				showHintDialog();
				// Each click builds a new thread and overwrites the field, so cancelAll and the
				// dialog callback reach only the thread started last.
				add_guardian_thread = new Add_guardian_thread();
				add_guardian_thread.start();
			}
		});
		// Unlike the save button, this checks for an empty field before the size limit, and it
		// also rejects a login name that is already listed.
		add_exist_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(!HttpUtils.isNetworkAvailable(getApplicationContext())){
					UIUtil.setToast(GuardianActivity.this,BaseApplication.resource.getString(R.string.check_network));
					return ;
				}
				add_username = username_ed.getText().toString().trim();
				if(TextUtils.isEmpty(add_username)){
					UIUtil.setToast(GuardianActivity.this,BaseApplication.resource.getString(R.string.can_not_be_null));
					return ;
				}
				// On an empty list, both the limit check and the duplicate check are skipped.
				if(userNameList.size() > 0) {
					if(userNameList.size() >= 10){	//不能超过十个
						UIUtil.setLongToast(GuardianActivity.this, BaseApplication.resource.getString(R.string.family_members_overflow));
						return;
					}
					
					// Comparison is exact and case-sensitive: with "abc" listed, "abc" is refused
					// while "ABC" passes on to the server.
					for (String userName: userNameList) {
						if(add_username.equals(userName)) {
							UIUtil.setLongToast(GuardianActivity.this, BaseApplication.resource.getString(R.string.do_not_add_same_family_member));
							return;
						}
					}
				}
				showHintDialog();
				add_exist_guardian_thread = new Add_exist_guardian_thread();
				add_exist_guardian_thread.start();
			}
		});
		findViewById(R.id.guardian_my_qr_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showMyQRCode();
			}
		});
		// Opens the scanner with request code 3. Scan text reaches this activity through the
		// GET_SCAN_INFO receiver registered in onCreate.
		scanIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(GuardianActivity.this,CaptureActivity.class);
				startActivityForResult(intent, 3);
			}
		});
	}
	/**
	 * Shows the user's own QR code for a relative to scan: its text ends in "userName=" and the
	 * login name, which the scan's receiver below reads. The picture is kept where the dialog
	 * saves a local code.
	 */
	private void showMyQRCode() {
		// The file name contains the login name, so each account has its own image file.
		String path = Program.getSDLangLangImagePath() + "/qr_" + BaseApplication.userData.myName + ".png";
		try {
			// The encoded text uses the same "userName=" marker that the receiver splits on, so a
			// scan of this code fills the login-name field.
			BitMatrix matrix = new QRCodeWriter().encode("damingecg://guardian?userName=" + BaseApplication.userData.myName,
					BarcodeFormat.QR_CODE, 400, 400);
			// Pixels are stored row by row at index y*width+x: in a 400-wide matrix, module (5, 2)
			// lands at 2*400+5 = 805.
			int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
			for (int y = 0; y < matrix.getHeight(); y++) {
				for (int x = 0; x < matrix.getWidth(); x++) {
					pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
			// A failed save and an encoder exception lead to the same save_fail toast, and no
			// dialog opens in either case.
			if (!ScreenShotUtils.savePic(bitmap, path)) {
				UIUtil.setToast(this, BaseApplication.resource.getString(R.string.save_fail));
				return;
			}
		} catch (WriterException e) {
			UIUtil.setToast(this, BaseApplication.resource.getString(R.string.save_fail));
			return;
		}
		new QRCodeDialog(this, path, 1).show();
	}
	/**
	 * 注册广播
	 */
	private void registerReceiver(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.valrovan.damingecg.GET_SCAN_INFO");
		// From Android 13 an export flag is passed, and below it the sender must hold the app's
		// signature permission, so only this app can deliver the scan action.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		}else{
			registerReceiver(receiver, intentFilter, Constant.BROADCAST_PERMISSION, null);
		}
	}
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == ADD_FAIL_BY_SAME_ACCOUNT) {
				close_dialog();
				UIUtil.setLongToast(GuardianActivity.this, BaseApplication.resource.getString(R.string.self_can_not_be_guardian));
			} else if(msg.what == PROMPT_ONLY_WIFI) {
				//非wifi下，设置只允许wifi下才传，则弹出提示，并且不执行有关数据操作
				UIUtil.setLongToast(GuardianActivity.this, BaseApplication.resource.getString(R.string.only_wifi));
			} else if(msg.what == IN_OFFLINE_LOGIN) {
				close_dialog();
				UIUtil.setToast(GuardianActivity.this, BaseApplication.resource.getString(R.string.offline_mode));
			} else if(msg.what == HANDLER_NETWORK_ANOMALY) {//网络异常
				close_dialog();
				UIUtil.setToast(GuardianActivity.this,BaseApplication.resource.getString(R.string.timeout));
			} else if(msg.what == HANDLER_SAVE_WIN) {//保存数据成功
				close_dialog();
				// The rows a reply brought, if any, replace the list here on the UI thread, which
				// draws it; without rows the previous entries stay.
				if(msg.obj != null){
					userNameList.clear();
					adapter.clear_list();
					for(GuardianData guardianData : (ArrayList<GuardianData>) msg.obj){
						userNameList.add(guardianData.getLogin_name());
						adapter.add_list(guardianData);
					}
				}
				// Called even when the list is unchanged, so the view is refreshed on every
				// success.
				adapter.notifyDataSetInvalidated();
				if(is_add){
					UIUtil.setToast(GuardianActivity.this,BaseApplication.resource.getString(R.string.add_success));
					}
				is_add = false;
			} else if(msg.what == HANDLER_SAVE_LOSER) {//保存数据失败
				close_dialog();
				UIUtil.setToast(GuardianActivity.this,BaseApplication.resource.getString(R.string.add_fail));
			} else if(msg.what == HANDLER_NO_GUARDIAN) {//没有数据
				close_dialog();
				UIUtil.setToast(GuardianActivity.this,BaseApplication.resource.getString(R.string.have_no_guardian));
			} else if(msg.what == HANDLER_USER_NOT_EXIST) {
				close_dialog();
				UIUtil.setToast(GuardianActivity.this,BaseApplication.resource.getString(R.string.user_not_exist));
			}
		};
	};
	/**
	 * 判断是否是电话
	 * @param mobile
	 * @return
	 */
	private boolean isMobile(String mobile){
		// The rule registering checks too: 1, a digit from 3 to 9 and 9 more digits.
		return Program.checkMobile(mobile);
	}
	/**
	 * 根据服务保存的套餐类型设置当前套餐数
	 */
	private void set_combo(){
		// This local shadows the field. Any stored value other than 1 to 4, including empty text
		// (read as 0), leaves the field at 0: "3" gives 3, "7" gives 0.
		int combo_count = StringToInt(BaseApplication.userData.comboCount);
		if(combo_count == 1)
			this.combo_count = 1; 
		else if(combo_count == 2)
			this.combo_count = 2;
		else if(combo_count == 3)
			this.combo_count = 3;
		else if(combo_count == 4)
			this.combo_count = 4;
		else
			this.combo_count = 0;
	}
	/**
	 * 获取亲友信息
	 */
	private void start_get_guardian_thread(){
		// Without a network connection no dialog is shown and no thread starts, so the list stays
		// empty.
		if(!HttpUtils.isNetworkAvailable(getApplicationContext())){
			UIUtil.setToast(this,BaseApplication.resource.getString(R.string.check_network));
			return ;
		}
		showHintDialog();
		get_guardian_thread = new Get_guardian_thread();
		get_guardian_thread.start();
	}
	//加载进度条
	private void showHintDialog(){
		// Not cancelable by the back key. SaveDialog receives bufferCallBack, whose Cancel stops
		// the two add threads.
		bufferDialog = new SaveDialog(this,bufferCallBack);
		bufferDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		bufferDialog.setMessage(BaseApplication.resource.getString(R.string.loading));
		bufferDialog.setIndeterminate(false);
		bufferDialog.setCancelable(false);
		bufferDialog.show();
	}
	//关闭加载进度条
	private void close_dialog(){
		// Guards against calls made before any dialog has been shown.
		if(bufferDialog!=null)
		    bufferDialog.cancel();
	}
	//强制关闭加载进度条
	private Runnable closeLoadDialog = new Runnable(){
			@Override
			public void run() {
				close_dialog();
			}
	};
	/**
	 * 将字符串转为int型
	 * @param str
	 * @return
	 */
	private int StringToInt(String str){
		// Empty or null text gives 0. Any other text must be decimal digits, or Integer.parseInt
		// throws NumberFormatException.
		if(TextUtils.isEmpty(str))
			return 0;
		else 
			return Integer.parseInt(str);
	}
	/**
	 * Each field holds the latest thread of its kind, so cancelAll and the dialog callback can
	 * flag it; cancelAll sets all three to null.
	 */
	private Add_guardian_thread add_guardian_thread;
	private Add_exist_guardian_thread add_exist_guardian_thread;
	private Get_guardian_thread get_guardian_thread;
	//保存数据
	class Add_guardian_thread extends Thread{
		/**
		 * volatile so that a setCancel call on the UI thread is seen by the running thread.
		 */
		private volatile boolean cancelled = false;
		/**
		 * Taken when the click handler builds the thread; the post-reply delay below is measured
		 * from this time.
		 */
		private Date first_date = new Date();
		public void setCancel(){
			cancelled = true;
		}
		@Override
		public void run() {
			super.run();
			// Outside online login mode, no request is sent and only the offline toast appears.
			if(BaseApplication.userData.loginMode != BaseApplication.LOGIN_MODE_ONLINE) {
				UIUtil.setMessage(handler, IN_OFFLINE_LOGIN);
				return;
			}
			// name and mobile pass through JSONObject.quote, which escapes quotes and backslashes;
			// username is inserted between plain quotes.
			String json = "[{username:\""+ username +"\"," +
						   "guardian:[{"+
							  "name:"+JSONObject.quote(name)+","+
							  "mobile:"+JSONObject.quote(mobile)+
							  "}]"+
						  "}]";
			//网络类型为0时不发送请求
			int type = BaseApplication.getNetworkType();
			// With no network type, the thread returns without posting any message.
			if(type == BaseApplication.NW_TYPE_NONE)
				return ;
			//最多尝试3次
			for (int i = 0; i < 3; i++) {
				try {
					//判断网络请求是否需要wifi环境
					if(type != BaseApplication.NW_TYPE_WIFI && isUploadWifiOnly()) {
						handler.sendEmptyMessage(PROMPT_ONLY_WIFI);
						handler.postDelayed(closeLoadDialog, 2*1000);
						return;
					}
					String str = BaseApplication.getSocketRequester().send("saveGuardian", json, BaseApplication.getNetworkType());
					Date second_date = new Date();
					// A reply within two seconds of thread creation waits one more second: a reply
					// at 0.5 s is passed on at about 1.5 s, and one at 2.5 s at once.
					if(second_date.getTime()-first_date.getTime()<1000*2)
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					// Checked after the send and the wait, so a thread cancelled during either one
					// posts nothing.
					if(cancelled){
						return ;
					}
					if(str != null && !"null".equals(str)){
						// The reply is an array whose first object carries outFlag and dataList.
						// An outFlag of "0" means the add failed.
						JSONObject replyObject = new JSONArray(str).getJSONObject(0);
						if(replyObject.getString("outFlag").equals("0")){
							UIUtil.setMessage(handler, HANDLER_SAVE_LOSER);
							return ;
						}
						// dataList is itself a JSON array held as a string. Its first element is
						// an array of "id|login|name|password" strings.
						JSONArray array = new JSONArray(replyObject.getString("dataList"));
						ArrayList<GuardianData> rows = null;
						if(array.length()>0){
						   JSONArray array_data = (JSONArray) array.get(0);
						   if(array_data.length()>0){
							   rows = new ArrayList<GuardianData>();
							   for(int j=0;j<array_data.length();j++){
								   // The pipe is escaped because split takes a regex. "7|abc|Li|x"
								   // gives four parts and is kept. Trailing empty parts are
								   // dropped, so "7|abc||" gives two parts and is skipped.
								   String[] strs = array_data.get(j).toString().split("\\|");
								   if(strs.length>3){
									   GuardianData guardianData = new GuardianData();
									   guardianData.setId(strs[0]);
									   guardianData.setLogin_name(strs[1]);
									   guardianData.setUsername(strs[2]);
									   guardianData.setPassword(strs[3]);
									   rows.add(guardianData);
									   is_add = true;
								   }
							   }
						   }
						}
						// With no usable rows this sends null, so the handler keeps the old list,
						// and since is_add stays false, no success toast appears.
						UIUtil.setMessage(handler, HANDLER_SAVE_WIN, rows);
						return ;
					}else{
						UIUtil.setMessage(handler, HANDLER_NETWORK_ANOMALY);
					}
				} catch (Exception e) {
					e.printStackTrace();
					UIUtil.setMessage(handler, HANDLER_NETWORK_ANOMALY);
					continue;
				}
			}
		}
	}
	
	//通过亲友号添加亲友
	class Add_exist_guardian_thread extends Thread{
		private volatile boolean cancelled = false;
		private Date first_date = new Date();
		public void setCancel(){
			cancelled = true;
		}
		@Override
		public void run() {
			super.run();
			if(BaseApplication.userData.loginMode != BaseApplication.LOGIN_MODE_ONLINE) {
				UIUtil.setMessage(handler, IN_OFFLINE_LOGIN);
				return;
			}
			// Adding one's own login name is refused before any request is sent.
			if(add_username == null || add_username.equals(BaseApplication.userData.myName)) {
				UIUtil.setMessage(handler, ADD_FAIL_BY_SAME_ACCOUNT);
				return;
			}
			// add_username is escaped by JSONObject.quote; accountCode goes between plain quotes.
			String json = "[{accountCode:\""+BaseApplication.userData.accountCode+"\",rvsUserName:"+JSONObject.quote(add_username)+"}]";
			//网络类型为0时不发送请求
			int type = BaseApplication.getNetworkType();
			if(type == BaseApplication.NW_TYPE_NONE)
				return ;
			//最多尝试3次
			for (int i = 0; i < 3; i++) {
				try {
					//判断网络请求是否需要wifi环境
					if(type != BaseApplication.NW_TYPE_WIFI && isUploadWifiOnly()) {
						handler.sendEmptyMessage(PROMPT_ONLY_WIFI);
						handler.postDelayed(closeLoadDialog, 2*1000);
						return;
					}
					String str = BaseApplication.getSocketRequester().send("saveTutelageGuardian", json, BaseApplication.getNetworkType());
					Date second_date = new Date();
					if(second_date.getTime()-first_date.getTime()<1000*2)
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					if(cancelled){
						return ;
					}
					if(str != null && !"null".equals(str)){
						JSONObject replyObject = new JSONArray(str).getJSONObject(0);
						if(replyObject.getString("outFlag").equals("0")){
							UIUtil.setMessage(handler, HANDLER_USER_NOT_EXIST);
							return ;
						}
						JSONArray array = new JSONArray(replyObject.getString("dataList"));
						ArrayList<GuardianData> rows = null;
						if(array.length()>0){
						   JSONArray array_data = (JSONArray) array.get(0);
						   if(array_data.length()>0){
							   rows = new ArrayList<GuardianData>();
							   for(int j=0;j<array_data.length();j++){
								   String[] strs = array_data.get(j).toString().split("\\|");
								   if(strs.length>3){
									   GuardianData guardianData = new GuardianData();
									   guardianData.setId(strs[0]);
									   guardianData.setLogin_name(strs[1]);
									   guardianData.setUsername(strs[2]);
									   guardianData.setPassword(strs[3]);
									   rows.add(guardianData);
									   is_add = true;
								   }
							   }
						   }
						}
						UIUtil.setMessage(handler, HANDLER_SAVE_WIN, rows);
						return ;
					}else{
						UIUtil.setMessage(handler, HANDLER_NETWORK_ANOMALY);
					}
				} catch (Exception e) {
					e.printStackTrace();
					UIUtil.setMessage(handler, HANDLER_NETWORK_ANOMALY);
					continue;
				}
			}
		}
	}
	
	//获取亲友
	class Get_guardian_thread extends Thread{
		private volatile boolean cancelled = false;
		private Date first_date = new Date();
		public void setCancel(){
			cancelled = true;
		}
		@Override
		public void run() {
			super.run();
			if(BaseApplication.userData.loginMode != BaseApplication.LOGIN_MODE_ONLINE) {
				UIUtil.setMessage(handler, IN_OFFLINE_LOGIN);
				return;
			}
			String json = "[{username:\""+ username +"\"}]";
			
			//网络类型为0时不发送请求
			int type = BaseApplication.getNetworkType();
			if(type == BaseApplication.NW_TYPE_NONE)
				return ;
			//最多尝试3次
			for (int i = 0; i < 3; i++) {
				try {
					//判断网络请求是否需要wifi环境
					if(type != BaseApplication.NW_TYPE_WIFI && isUploadWifiOnly()) {
						handler.sendEmptyMessage(PROMPT_ONLY_WIFI);
						handler.postDelayed(closeLoadDialog, 2*1000);
						return;
					}
					String str = BaseApplication.getSocketRequester().send("getAccountGuardian", json, BaseApplication.getNetworkType());
					Date second_date = new Date();
					if(second_date.getTime()-first_date.getTime()<1000*2)
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					if(cancelled){
						return ;
					}
					if(str != null && !"null".equals(str)){
						JSONObject replyObject = new JSONArray(str).getJSONObject(0);
						// An outFlag of "0" is reported as having no guardians, and the dialog
						// closes.
						if(replyObject.getString("outFlag").equals("0")){
							UIUtil.setMessage(handler, HANDLER_NO_GUARDIAN);
							return ;
						}
						JSONArray array = new JSONArray(replyObject.getString("dataList"));
						Log.e("getAccountGuardian ", "dataList size " + array.length());
						ArrayList<GuardianData> rows = null;
						if(array.length()>0){
						   JSONArray array_data = (JSONArray) array.get(0);
						   if(array_data.length()>0){
							   rows = new ArrayList<GuardianData>();
							   for(int j=0;j<array_data.length();j++){
								   String[] strs = array_data.get(j).toString().split("\\|");
								   if(strs.length>3){
									   GuardianData guardianData = new GuardianData();
									   guardianData.setId(strs[0]);
									   guardianData.setLogin_name(strs[1]);
									   guardianData.setUsername(strs[2]);
									   guardianData.setPassword(strs[3]);
									   rows.add(guardianData);
								   }
							   }
						   }
						}
						UIUtil.setMessage(handler, HANDLER_SAVE_WIN, rows);
						return ;
					}
				} catch (Exception e) {
					continue;
				}
			}
			// No attempt brought a reply: the timeout message closes the dialog.
			if(!cancelled)
				UIUtil.setMessage(handler, HANDLER_NETWORK_ANOMALY);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// finish() is called and super also gets the key; the method returns what super returns.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if("com.valrovan.damingecg.GET_SCAN_INFO".equals(intent.getAction())){//二维码扫描返回的数据
				String str = intent.getStringExtra("SCAN_INFO");
				String[] result_str = str.split("userName=");
				if(result_str.length>=2&&!Program.isEmpty(result_str[1])){
					username_ed.setText(result_str[1]);
					add_exist_bt.performClick();
				}else{
					UIUtil.setLongToast(GuardianActivity.this,BaseApplication.resource.getString(R.string.qr_info_wrong));
				}
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		// Threads are flagged before the receiver goes away. The empty catch absorbs the exception
		// from unregistering a receiver that is not registered.
		super.onDestroy();
		cancelAll();
		try{
			unregisterReceiver(receiver);
		}catch(Exception e){
			
		}
		// Drops queued replies and any pending closeLoadDialog, so none of them runs after
		// destruction.
		handler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * The cancel flag makes each thread drop its reply. interrupt() can only cut short the
	 * one-second sleep, which is caught and logged.
	 */
	private void cancelAll() {
		if(add_exist_guardian_thread != null) {
			add_exist_guardian_thread.setCancel();
			add_exist_guardian_thread.interrupt();
			add_exist_guardian_thread = null;
		}
		if(add_guardian_thread != null) {
			add_guardian_thread.setCancel();
			add_guardian_thread.interrupt();
			add_guardian_thread = null;
		}
		if(get_guardian_thread != null) {
			get_guardian_thread.setCancel();
			get_guardian_thread.interrupt();
			get_guardian_thread = null;
		}
	}
	
	// 设置加载进度条取消回调
	private SaveDialog.SaveCallBack bufferCallBack = new SaveDialog.SaveCallBack(){
		@Override
		public void Cancel() {
			bufferDialog.cancel();
			if(add_guardian_thread != null){
				add_guardian_thread.setCancel();
				add_guardian_thread = null;
			}
			if(add_exist_guardian_thread != null){
				add_exist_guardian_thread.setCancel();
				add_exist_guardian_thread = null;
			}
		}
	};
}
