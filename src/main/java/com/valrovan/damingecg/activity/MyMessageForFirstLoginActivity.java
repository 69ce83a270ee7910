/*
 * Loads the signed-in user's profile from BaseApplication.userData into an editable form, lets the
 * user pick a birthday and a city in dialogs, and uploads the edited profile when the confirm
 * button is pressed. A confirm click runs checkHeightAndWeight, shows the save dialog and starts
 * mythread. That thread builds strJsonStr with TurnObjectArray, sends it in getUserInfo, and posts
 * REQUEST_SUCCESS or REQUEST_FAILURE to handler. On the main thread, handler reads outFlag; only
 * "1" writes the form back into userData and moves on. Any non-empty reply also starts
 * BackgroundLogin, which re-logs in, stores the returned user data offline and broadcasts
 * userData. strJsonStr and mClient_data are written on the worker thread and read later by
 * handler.
 */
package com.valrovan.damingecg.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.data.Account;
import com.valrovan.damingecg.data.Tutelager;
import com.valrovan.damingecg.dialog.DateDialog;
import com.valrovan.damingecg.dialog.SaveDialog;
import com.valrovan.damingecg.dialog.SelectCityDialog;
import com.valrovan.damingecg.global.Client;
import com.valrovan.damingecg.global.OfflineLoginManager;
import com.valrovan.damingecg.interfaces.CityCallBack;
import com.valrovan.damingecg.utils.HttpUtils;
import com.valrovan.damingecg.utils.Program;
import com.valrovan.damingecg.utils.UIUtil;
import com.valrovan.damingecg.utils.UtilStr;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * First-login profile form. The back key is blocked until a save succeeds. A successful save
 * uploads the profile, copies it into BaseApplication.userData and opens
 * BindECGDeviceActivity.
 */
public class MyMessageForFirstLoginActivity extends BaseActivity
{
	private TextView	province,sure,device_name;
	private EditText	name,date,height,weight,add,postcode,telphone,elses,mphone,emailEt;
	private Context context;
	private final int RESET_DATA = 0;
	private final int IS_WARNING = 1;
	private String sexString;
	private SaveDialog saveDialog;
	private DateDialog dataDialog;
	private LinearLayout my_guardian;
	private RadioGroup sex;
	private RadioButton male, female;
	private DatePicker datePicker;
	private Button sures;
	private String datetime;
	/**
	 * Filled once by getlist_data with each entry's "capital" value from userData.provinceList, or
	 * a single placeholder text when that JSON cannot be parsed; handed to SelectCityDialog.
	 */
	private ArrayList<String> city_list = new ArrayList<String>();
	private ArrayList<Tutelager> monitoring_object_lists;
	
	/**
	 * mMonth is zero-based, as DatePicker uses. These are filled from the saved birthday and then
	 * from each date-dialog confirm, and stay 0 when no birthday could be parsed.
	 */
	private int mYear, mMonth, mDay;
	private Spinner position;
	private ArrayAdapter<String> adapter;
	private String[] m_levels;
	
	/**
	 * Position chosen in the city dialog; it is written to the "city_index_llx" preferences under
	 * the user's myName key only after the server accepts the save.
	 */
	private int city_index;
	private SharedPreferences city_index_sp;
	private SharedPreferences.Editor editor;

	SaveDialog.SaveCallBack saveCallBack = new SaveDialog.SaveCallBack()
	{
		@Override
		public void Cancel()
		{
			// Closes the save dialog when SaveDialog reports a cancel; the upload thread keeps
			// running and its result is still posted to handler.
			saveDialog.cancel();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_mymessage);
		setContentView(R.layout.activity_mymessage);
		city_index_sp = getSharedPreferences("city_index_llx", MODE_PRIVATE);
		// Three labels for the position spinner; getViewId selects index 1, the middle one, by
		// default.
		m_levels = new String[] {BaseApplication.resource.getString(R.string.top_text), BaseApplication.resource.getString(R.string.middle_text), BaseApplication.resource.getString(R.string.bottom_text)};
		// Keyed to the current user; BackLoginThread reads the stored password for that user from
		// it.
		mOfflineLoginManager = new OfflineLoginManager(getApplicationContext(), BaseApplication.userData.myName);
		// Created once per activity; getUserInfo starts it after every non-empty server reply, and
		// its lock keeps a repeat start from spawning a second thread.
		mBackgroundLogin=new BackgroundLogin();
		// Must run before showCityDialog, which passes city_list to the dialog.
		getlist_data();
		context=this;
		getViewId();
		getOnclick();
		// Runs after getViewId and getOnclick because it writes into the views they fetched, and
		// its sex.check call also fires the listener already registered.
		mappingData();
	}
	private void showSaveDialog()
	{
		
		saveDialog = new SaveDialog(this, saveCallBack);
		saveDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		saveDialog.setMessage(BaseApplication.resource.getString(R.string.saving));
		saveDialog.setIndeterminate(false);
		saveDialog.setCancelable(true);
		// The last setCancelable call wins, so the back key cannot dismiss the dialog; it closes
		// through handler, saveCallBack or cancelAll.
		saveDialog.setCancelable(false);
		saveDialog.show();
	}

	/**
	 * Null, empty, non-numeric or out-of-range text gives 0, which checkHeightAndWeight rejects
	 * with its message instead of the form crashing.
	 */
	private int StringToInt(String string)
	{
		if (string == null || "".equals(string))
		{
			return 0;
		}
		try { return Integer.parseInt(string); } catch (NumberFormatException e) { return 0; }
	}

	private void setdatePickerDateShow(String string)
	{
		if (string == null || "".equals(string))
		{
			return;
		}
		// Expects "year-month-day" with no padding needed, e.g. "1980-3-15" gives mYear 1980,
		// mMonth 2 and mDay 15. Text with fewer than three parts leaves the fields unchanged, and
		// any non-numeric part becomes 0.
		String[] strs = string.split("-");
		if (strs.length > 2)
		{
			mYear = StringToInt(strs[0]);
			mMonth = StringToInt(strs[1]) - 1;
			mDay = StringToInt(strs[2]);

		}
	}

	private void mappingData()
	{
		// Parsed first so the date dialog later opens on the stored birthday.
		setdatePickerDateShow(BaseApplication.userData.birthday);
		// accountCode identifies the account in the JSON that TurnObjectArray uploads.
		accountCode=BaseApplication.userData.accountCode;
		name.setText(BaseApplication.userData.finalName);// 姓名
		date.setText(BaseApplication.userData.birthday);
		height.setText(BaseApplication.userData.height+"");
		weight.setText(BaseApplication.userData.weight+"");
		add.setText(BaseApplication.userData.address);
		postcode.setText(BaseApplication.userData.postCode);
		telphone.setText(BaseApplication.userData.phone);
		mphone.setText(BaseApplication.userData.telephone);
		elses.setText(BaseApplication.userData.elses);
		device_name.setText(BaseApplication.userData.mac);
		province.setText(BaseApplication.userData.province);
		emailEt.setText(BaseApplication.userData.mail);
		// Comparing as text works whatever type sex has. "1" selects male and anything else, null
		// included, selects female, so sexString always holds "1" or "0".
		if ("1".equals(BaseApplication.userData.sex+""))
		{
			sexString="1";
			sex.check(R.id.mymessage_male);
		}
		else
		{
			sexString="0";
			sex.check(R.id.mymessage_wife);
		}
	}

	/**
	 * Called only after the server returns outFlag "1". finalName is always replaced, but name is
	 * replaced only when MainLayoutActivity.isOther is false. Height and weight have already passed
	 * checkHeightAndWeight.
	 */
	private void setmapping()
	{
		BaseApplication.userData.finalName= name.getText().toString();
		if (!MainLayoutActivity.isOther) {
			BaseApplication.userData.name = name.getText().toString();
		}
        BaseApplication.userData.birthday = date.getText().toString();
		// sexString is only ever "1" or "0", so this parse cannot fail.
		BaseApplication.userData.sex = Integer.valueOf(sexString);
		BaseApplication.userData.height = Integer.valueOf(height.getText().toString());
		BaseApplication.userData.weight = Integer.valueOf(weight.getText().toString());
		BaseApplication.userData.address = add.getText().toString();
		BaseApplication.userData.postCode = postcode.getText().toString();
		BaseApplication.userData.phone = telphone.getText().toString();
		BaseApplication.userData.telephone = mphone.getText().toString();
		BaseApplication.userData.elses = elses.getText().toString();
		BaseApplication.userData.province =province.getText().toString();
        BaseApplication.userData.mail = emailEt.getText().toString();
	}

	@Override
	public void setFullScrean()
	{
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 竖屏

	}

	private void getViewId()
	{
		my_guardian = (LinearLayout) findViewById(R.id.mymessage_guardians_lly);
		province=(TextView)findViewById(R.id.mymessage_province_edittext);
		sure = (TextView) findViewById(R.id.mymessage_mmsure_button);
		name = (EditText) findViewById(R.id.mymessage_name_edittext);
		date = (EditText) findViewById(R.id.mymessage_date_edittext);
		height = (EditText) findViewById(R.id.mymessage_heght_edittext);
		weight = (EditText) findViewById(R.id.mymessage_weight_edittext);
		add = (EditText) findViewById(R.id.mymessage_add_edittext);
		postcode = (EditText) findViewById(R.id.mymessage_postcode_edittext);
		telphone = (EditText) findViewById(R.id.mymessage_phone_edittext);
		mphone = (EditText) findViewById(R.id.mymessage_mphone_edittext);
		elses = (EditText) findViewById(R.id.mymessage_else_edittext);
		device_name = (TextView) findViewById(R.id.mymessage_devicenumber_edittext);
		sex = (RadioGroup) findViewById(R.id.mymessage_sex_radiogroup);
		male = (RadioButton) findViewById(R.id.mymessage_male);
		female = (RadioButton) findViewById(R.id.mymessage_wife);
		position = (Spinner) findViewById(R.id.mymessage_spinner);
		emailEt = (EditText) findViewById(R.id.mymessage_email_edittext);
		//我们自定义的spinner布局文件
				adapter = new ArrayAdapter<String>(MyMessageForFirstLoginActivity.this, R.layout.spinner_item_layout,m_levels);
				//spinner中的选项的UI布局样式(系统自带)
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				//spinner加载适配器
				position.setAdapter(adapter);
				
				//设置spinner默认选项为中等
				position.setSelection(1);
				
				//spinner相应监听器
				position.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						
					}
					
					
				});
				
	}

	private void getOnclick()
	{
		// Every clickable view shares one listener that branches on the view id.
		sure.setOnClickListener(listener);
		sex.setOnCheckedChangeListener(radioChangeListener);
		date.setOnClickListener(listener);
		province.setOnClickListener(listener);
		my_guardian.setOnClickListener(listener);
	}

	private void TurnObjectArray()
	{
		// Packs the current field text into one Account and serializes it as a one-element JSON
		// array into strJsonStr. It runs on mythread just before getUserInfo reads strJsonStr.
		// Height and weight go out as the raw text, and the birthday is sent as "year-month-day".
		List<Account> account_list = new ArrayList<Account>();
		Account account = new Account();
		account.setAccountCode(accountCode);
		account.setMbirthDay(date.getText().toString());
		account.setHeight(height.getText().toString());
		account.setWeight(weight.getText().toString());
		account.setAddress(add.getText().toString());
		account.setPostCode(postcode.getText().toString());
		account.setTelephoneNo(telphone.getText().toString());
		account.setMobile(mphone.getText().toString());
		account.setName(name.getText().toString());
		account.setRemark(elses.getText().toString());
		account.setCity(province.getText().toString());
		account.setSex(sexString);
		account.setEmail(emailEt.getText().toString());
		
		account_list.add(account);
		strJsonStr=new Gson().toJson(account_list);
	}
	private void set_monitorint_lbject_list()
	{
		
				// This is the list object userData holds, not a copy, so renaming its first entry
				// also changes the data other screens read.
				monitoring_object_lists = BaseApplication.userData.monitoringList;
				if (monitoring_object_lists.size()> 0)
				{
					// Only the first monitored person is renamed, using the trimmed name; entries
					// after it are left unchanged.
					monitoring_object_lists.get(0).setName(name.getText().toString().trim());// 设置第一个监护对象的名字
				}
				
		}
		

	
	private View.OnClickListener listener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			 
			switch (v.getId())
			{
			case R.id.mymessage_guardians_lly:// 监护人信息
				// A guardian-role user only gets a toast. Anyone else is sent to GuardianActivity
				// with fromFlag 1, and this form is finished without being saved.
				if("guardian".equals(BaseApplication.userData.role))
				{
					UIUtil.setToast(MyMessageForFirstLoginActivity.this, BaseApplication.resource.getString(R.string.not_have_authority));
				}else
				{
					startActivity(new Intent(MyMessageForFirstLoginActivity.this, GuardianActivity.class).putExtra("fromFlag", 1));
					finish();
				}
				
				break;
			
			case R.id.mymessage_date_edittext:
				showDateDialog();
				break;
			case R.id.mymessage_province_edittext:
				showCityDialog();
				break;
			case R.id.mymessage_mmsure_button:// 确定保存
				// Validation errors are shown on the fields themselves, and nothing is uploaded
				// while any check fails.
				boolean b = checkHeightAndWeight();
				if(!b) return;
				showSaveDialog();
				// Disabled so a second click cannot start a second upload thread. Every failure
				// branch in handler re-enables it, and a successful save leaves the screen
				// instead.
				sure.setEnabled(false);
				// A fresh Thread is needed for each attempt because a Java Thread cannot be
				// started twice.
				mt=new mythread();
				mt.start();
				
				break;
			default:
				break;
			}

		}

	};

	private void showDateDialog()
	{
		dataDialog = new DateDialog(this);
		// The dialog is shown before its views are looked up, so findViewById finds them.
		dataDialog.show();
		datePicker = (DatePicker) dataDialog.findViewById(R.id.data_datePicker);
	      sures= (Button) dataDialog.findViewById(R.id.date_sure_button);
		sures.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				setData();
				dataDialog.cancel();

			}
		});
		// The picker opens on mYear, mMonth and mDay from the saved birthday or the last confirmed
		// pick.
		datePicker.init(mYear, mMonth, mDay, new MyonDateChangedListener());
		// Caps the picker at the current moment so no future birthday can be chosen.
		datePicker.setMaxDate(new Date().getTime());
	}
	private void setData()
	{
		// Month is shifted back to one-based with no zero padding, e.g. 2001, month index 0, day 5
		// gives "2001-1-5". setdatePickerDateShow can parse this format back.
		datetime = datePicker.getYear() + "-" + (datePicker.getMonth() + 1) + "-" + datePicker.getDayOfMonth();
		date.setText(datetime);
		mYear = datePicker.getYear();
		mMonth = datePicker.getMonth();
		mDay = datePicker.getDayOfMonth();
	}

	private class MyonDateChangedListener implements DatePicker.OnDateChangedListener
	{

		@Override
		public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
		}

	}
	//更新我的信息
	private String mClient_data;
	String strJsonStr;
	/**
	 * The what codes posted to handler by the upload thread through UIUtil.setMessage.
	 */
	private final int REQUEST_SUCCESS = 0;
	private final static int REQUEST_FAILURE = 1;
	private mythread mt;
	@SuppressLint("HandlerLeak")
	Handler handler=new Handler()
	{
		// Created as a field on the main thread, so these branches run on the UI thread after
		// mythread has finished its network work.
		public void handleMessage(Message msg)
		{
			if (msg.what == REQUEST_SUCCESS)
			{
				saveDialog.cancel();
				
				String outFlag = null;
				try
				{
					// The reply must be a JSON array whose first object holds a string outFlag. A
					// parse failure leaves outFlag null, which falls through to the save-failed
					// branch.
					outFlag = (String) new JSONArray(mClient_data).getJSONObject(0).get("outFlag");
				}
				catch (JSONException e1)
				{
					e1.printStackTrace();
				}
				
				if ("1".equals(outFlag))
				{
					// The chosen city index is remembered only once the server has accepted the
					// save.
					editor = city_index_sp.edit();
					editor.putInt(BaseApplication.userData.myName,city_index);
					editor.commit();
					// Runs before set_monitorint_lbject_list and the navigation, so userData
					// already holds the new values when BindECGDeviceActivity opens.
					setmapping();
					UIUtil.setToast(MyMessageForFirstLoginActivity.this, BaseApplication.resource.getString(R.string.save_success));
					set_monitorint_lbject_list();
					// A one-second delay lets the success toast be seen before switching screens.
					// onDestroy removes this runnable if the activity goes away first.
					handler.postDelayed(new Runnable()
					{
						public void run()
						{
							startActivity(new Intent(MyMessageForFirstLoginActivity.this, BindECGDeviceActivity.class).putExtra("from", 0));
							finish();
						}
					}, 1000);
					
					
				}
				else
				{
					saveDialog.cancel();
					sure.setEnabled(true);
					UIUtil.setToast(MyMessageForFirstLoginActivity.this, BaseApplication.resource.getString(R.string.save_fail));

				}

			}if(msg.what==REQUEST_FAILURE)
	 		{
	 			saveDialog.cancel();
				sure.setEnabled(true);
				UIUtil.setToast(MyMessageForFirstLoginActivity.this, BaseApplication.resource.getString(R.string.network_err));
	 		}

		}
	};
	class mythread extends Thread
	{

		public void run()
	 	{
			
			// With no connection, failure is posted at once and no JSON is built.
			if(! HttpUtils.isNetworkAvailable(MyMessageForFirstLoginActivity.this)){
				UIUtil.setMessage(handler, REQUEST_FAILURE);
	 			return;
			}
				TurnObjectArray();
                // For network types 0, and for other types when WiFi-only upload is on, no upload
                // happens and REQUEST_FAILURE is posted.
                int netType = BaseApplication.getNetworkType();
                // 类型1直接上传，类型0不上传，其他类型受“仅WiFi上传”设置限制
                if (netType == BaseApplication.NW_TYPE_WIFI || netType == BaseApplication.NW_TYPE_NONE) {
                    if (netType == BaseApplication.NW_TYPE_WIFI) {
                        getUserInfo();
                    } else {
                        UIUtil.setMessage(handler, REQUEST_FAILURE);
                    }
                }  else if (!isUploadWifiOnly()) {
                    getUserInfo();
                } else {
                    UIUtil.setMessage(handler, REQUEST_FAILURE);
                }
	 		
	 		

	 	}
	}
	private BackgroundLogin mBackgroundLogin = null;
	private void getUserInfo()
	{
		// strJsonStr is set by TurnObjectArray on this same thread right before this call.
		if (strJsonStr!= null)
		{
			try
			{
				// Sends the "updateUserInfo" command with the JSON over the current network type.
				// A thrown exception is only printed, and the null or non-null check below then
				// decides the outcome.
				mClient_data = BaseApplication.getSocketRequester().send("updateUserInfo",strJsonStr,BaseApplication.getNetworkType());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (mClient_data != null)
			{		
				// An empty reply counts as a failure, the same as null.
				if("".equals(mClient_data)){
						UIUtil.setMessage(handler, REQUEST_FAILURE);
						return;
					}
				// Started for any non-empty reply, before handler has checked outFlag, so a
				// rejected save still triggers the background login.
				if (mBackgroundLogin != null)
				{
					mBackgroundLogin.start();
				}
				UIUtil.setMessage(handler, REQUEST_SUCCESS);
				

			}
			else
			{
				UIUtil.setMessage(handler, REQUEST_FAILURE);
			}
		}
		
	}
	private String accountCode;   //用户ID
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returning false without calling super skips the default back handling that would close
		// the form; every other key goes to super.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			UIUtil.setLongToast(this, BaseApplication.resource.getString(R.string.complete_info_first));	
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private RadioGroup.OnCheckedChangeListener radioChangeListener = new RadioGroup.OnCheckedChangeListener()
	{

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			// Uses the same "1" for male and "0" otherwise that mappingData sets and
			// TurnObjectArray sends.
			if (checkedId == male.getId())
			{
				sexString = "1";

			}
			else
			{
				sexString = "0";
			}

		}

	};
	private OfflineLoginManager mOfflineLoginManager=null;
	/**
	 * Re-logs in on a worker thread with the offline-stored password. The volatile state flag lets
	 * setCancel from another thread take effect, but it is checked only after the login request
	 * returns, so a cancel drops the results and the broadcast, not the request.
	 */
	class BackLoginThread extends Thread
	{
 		private volatile boolean state = false;
		private BackgroundLogin m_login = null;

		public void setCancel()
		{
			state = true;
		}

		public BackLoginThread(BackgroundLogin login)
		{
			m_login = login;
		}

		public void run()
		{
			String username = BaseApplication.userData.myName;
			// Skips the login entirely when there is no user name or no stored password, but still
			// resets the status and broadcasts.
			if (username != null && username.length() > 0 && mOfflineLoginManager.getPassword(username) != null)
			{
				String userPsw = mOfflineLoginManager.getPassword(username);
				String encryptPsw = UtilStr.getEncryptPassword(userPsw);
				String jsonstr = "[{username:\"" + username + "\",password:\"" + encryptPsw + "\"," + "version:\"" + m_version_name
						+ "\"}]";
				String client_data = null;
				int network = BaseApplication.getNetworkType();
				// Uses the same rule as mythread: WiFi always sends, no network never sends, and
				// other types send only when WiFi-only upload is off.
				if(network == BaseApplication.NW_TYPE_WIFI)
					client_data = Client.getLogin(jsonstr);
				else if(network != BaseApplication.NW_TYPE_NONE && !isUploadWifiOnly())
					client_data = Client.getLogin(jsonstr);
				
				if (state)
					return;
				
				// Replies "0" and "1" are treated as failures. Any other non-null reply is stored
				// as this user's offline data, with the last-login time set to now and loginMode
				// set to 0.
				if (client_data != null && !client_data.equals("0") && !client_data.equals("1"))
				{
					Date date = new Date();
					mOfflineLoginManager.setLastLogin(username, date);
					BaseApplication.userData.loginMode = 0;
		    		mOfflineLoginManager.setUserData(BaseApplication.userData.myName, client_data);
				}
			}
			// Clearing loginStarted lets a later BackgroundLogin.start run a new login. The
			// broadcast carries userData whether or not this login succeeded.
			m_login.resetStatus();
			Intent intent = new Intent("com.valrovan.damingecg.UPDATE_USERDATA").putExtra("data", BaseApplication.userData);
			sendBroadcast(intent);			
		}
	}
	
	/**
	 * Its lock guards loginStarted, so concurrent start calls launch at most one BackLoginThread
	 * until the thread calls resetStatus or stop is called.
	 */
	private class BackgroundLogin
	{
		private BackLoginThread m_backThread = null;
		private boolean loginStarted = false;
		private Object lock = new Object();
		public void start()
		{
			synchronized (lock)
	    	{
		    	if (loginStarted)
		    		return ;
		    	loginStarted = true;
		    	m_backThread = new BackLoginThread(this);
		    	m_backThread.start();
	    	}
		}
		
		public void stop()
		{
			synchronized (lock)
			{
				if (!loginStarted)	return ;
				loginStarted = false;
				
				if (m_backThread != null) m_backThread.setCancel();
				m_backThread = null;
			}
		}

		public void resetStatus()
		{
			synchronized (lock)
			{
				loginStarted = false;
			}
		}
	}
	

	@Override
	protected void onDestroy()
	{
		super.onDestroy();	
		cancelAll();		
		// Removes pending result messages and the delayed navigation so none run against a
		// destroyed activity.
		handler.removeCallbacksAndMessages(null);
	}
	/**
	 * Closes every open dialog and drops thread references. mt is only interrupted, and an upload
	 * still in flight may still post to handler, whose queue onDestroy has just cleared.
	 */
	private void cancelAll()
	{
		if (dataDialog != null)
		{
			dataDialog.cancel();
			dataDialog = null;
		}
		if (datePicker != null)
		{
			datePicker = null;
		}
		if (saveDialog != null)
		{
			saveDialog.cancel();
			saveDialog = null;
		}
		if (dataDialog != null)
		{
			dataDialog.cancel();
			dataDialog = null;
		}
		if(selectCityDialog != null){
			selectCityDialog.cancel();
			selectCityDialog = null;
		}
		if (mt != null)
		{
			mt.interrupt();
			mt=null;
		}
		if (mBackgroundLogin != null)
		{
			mBackgroundLogin = null;
		}
	}
	private ArrayList<String> monitoring_object_list;
	private void getlist_data()
	{
		JSONArray jsonArray = null;
		JSONObject jsonObject = null;
		String city_jsodata = BaseApplication.userData.provinceList;
		try
		{
			// provinceList must be a JSON array of objects that each have a "capital" string. If
			// parsing fails partway, the entries read so far stay and the placeholder is appended
			// after them.
			jsonArray = new JSONArray(city_jsodata);
			for (int i = 0; i < jsonArray.length(); i++)
			{
				jsonObject = jsonArray.getJSONObject(i);
				city_list.add(jsonObject.getString("capital"));
			}
		}
		catch (JSONException e)
		{
			city_list.add(BaseApplication.resource.getString(R.string.list_null));
			e.printStackTrace();
		}	
	}
	
	SelectCityDialog selectCityDialog;
	private void showCityDialog()
	{
		// Each tap builds a new dialog over the same city_list, with callBack receiving the chosen
		// index.
		selectCityDialog = new SelectCityDialog(this, city_list, callBack);
		selectCityDialog.show();
		selectCityDialog.setCancelable(true);
	}
	
	private CityCallBack callBack = new CityCallBack()
	{
		
		@Override
		public void callBacks(int index)
		{
			// Only the index comes back; the text shown is read from userData.temporaryProvince,
			// not from city_list.
			city_index = index;
			province.setText(BaseApplication.userData.temporaryProvince);
			selectCityDialog.cancel();
		}

	};
	
	private boolean checkHeightAndWeight()
	{
		int w = this.StringToInt(weight.getText().toString().trim());
		int h = this.StringToInt(height.getText().toString().trim());
		String emailStr = emailEt.getText().toString();
		boolean b = true;
		if(w < 0 || w == 0 || w > 200){
			weight.setError(BaseApplication.resource.getString(R.string.input_valid_weight));
			b = false;
		}
		if(h < 0 || h == 0 || h > 270){
			height.setError(BaseApplication.resource.getString(R.string.input_valid_height));
			b = false;
		}
		if(!Program.isEmpty(emailStr)){
			boolean emailb = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*").matcher(emailStr).matches();
			if(!emailb){
				emailEt.setError(BaseApplication.resource.getString(R.string.input_valid_email));
				b = false;
			}
		}
		
		return b;
	}

}
