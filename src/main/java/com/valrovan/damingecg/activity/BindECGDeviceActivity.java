/*
 * Lets the user pick an ECG Bluetooth LE device, either from a scan list or by typing a device
 * number, then registers the binding with a server and starts the background services. onCreate
 * checks BLE support and Bluetooth state, then loads the manufacturer list on a worker thread.
 * Scans feed named devices into bleDeviceAdapter through mLeScanCallback. doBindDevice saves the
 * chosen device and, when its MAC differs from the one in userData, runs bindDevice and then
 * bindEquipmentForAndroid on a worker thread. Worker threads report only by posting message codes
 * to handler, which updates the UI, stores the result and starts services or finishes according to
 * the from extra.
 */
package com.valrovan.damingecg.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.adapter.BleDeviceAdapter;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.data.OrganData;
import com.valrovan.damingecg.dialog.SaveDialog;
import com.valrovan.damingecg.global.Constant;
import com.valrovan.damingecg.service.BleConnectionService;
import com.valrovan.damingecg.service.BluetoothLeService;
import com.valrovan.damingecg.service.DataStorageService;
import com.valrovan.damingecg.service.UploadService;
import com.valrovan.damingecg.utils.UIUtil;
import com.valrovan.damingecg.view.DeviceNumberEditor;
import com.valrovan.damingecg.view.ListDialog;
import com.valrovan.damingecg.view.waterWaveView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BindECGDeviceActivity extends BaseActivity {
    private DeviceNumberEditor deviceNumberEditor;
    private TextView bindBtn, scanBtn, connectDevice;
    private ScanCallback scanCallBack;
    private waterWaveView mWaterWaveView;
    private BleDeviceAdapter bleDeviceAdapter;
    private ListView deviceList;
    private BluetoothAdapter mBluetoothAdapter;
    public List<String> scanFlagList;
    public TextView selectFactoryTv;
    public TextView skipTv;
    public List<OrganData> organList = new ArrayList<>();
    /**
     * Organization id sent with every bindingCheck request; the field is public and the activity
     * itself is handed to ListDialog.
     */
    public String organId = "30074";
    /**
     * Message codes for handler. They must stay distinct because handleMessage picks its branch by
     * msg.what alone.
     */
    private final int LOAD_OVER = 6512;//获取厂商成功
    private final int STOP_SCAN = 5448;//停止扫描
    private final int REQUEST_ENABLE_BT = 1;
    /**
     * True from the moment startBleScan starts a scan until a stop. It is cleared by the stop
     * branch of startBleScan, by the STOP_SCAN message and by the factory button. The scan button
     * reads it to choose between starting and stopping.
     */
    private boolean scanFlag = false;//扫描Ble标志
    private final int TIMEOUT = 954;//请求超时
    private final int UPLOAD_SUCCESS = 744;//绑定成功
    private final int UPLOAD_FAIL = 4415;//绑定失败
    private final int CLIENT_ERR = 4478;//客户端错误
    private final int NETWORK_ERR = 9932;//网络异常
    private SaveDialog loadDialog;
    /**
     * Taken from the "from" intent extra. 0 means open MainLayoutActivity after a successful bind,
     * and 1 means return to the caller. 1 also hides the skip button and makes the back key
     * broadcast START_SERVICE. With -1, success neither starts services nor finishes.
     */
    private int from = -1;

    /**
     * mac, deviceName and detail are filled from the bindingCheck reply in bindDevice. detail is
     * the exact request body bindEquipmentForAndroid sends, so it must be set before that call.
     * mac is what its success message carries.
     */
    private String mac;
    private String deviceName;
    private String detail;

	/**
	 * Set when the typed device number is not in the list. The next scan result whose name
	 * contains the number is then bound directly instead of being listed.
	 */
	private boolean bSpecialConnectFlg=false;

    TextView tipsTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_device);
		//蓝牙服务
		sendBroadcast(new Intent("STOP_SERVICE"));

        // Read before bindView, because bindView hides the skip button when from is 1.
        from = getIntent().getIntExtra("from", -1);
        bindView();
        bleDeviceAdapter = new BleDeviceAdapter(BindECGDeviceActivity.this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Keeps only devices that have a name containing the fixed marker text, and adds them
            // to the list on the UI thread.
            scanCallBack = new ScanCallback() {
                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void onScanResult(int callbackType, final ScanResult result) {
                    super.onScanResult(callbackType, result);
                    final BluetoothDevice device = result.getDevice();
                    Log.e("Bind...", device.getName());
                    if (device.getName() == null||!device.getName().contains("MrECG"))
                        return;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bleDeviceAdapter.add(device);
                            bleDeviceAdapter.notifyDataSetChanged();
                        }
                    });
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
            };
        }

        // 如果不支持蓝牙BLE，那么关闭该activity
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT)
                    .show();
            finish();
        }

        //获取蓝牙适配器
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // 设备不支持BLE，退出
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        //如果蓝牙是关闭的,则发送intent请求打开蓝牙
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
        deviceList.setAdapter(bleDeviceAdapter);
        // The device list stays hidden until the user taps the scan button.
        deviceList.setVisibility(View.INVISIBLE);
        // The manufacturer list; its view shows once it is loaded.
        showLoadDialog();
        // getOrgan does blocking network requests in a loop, so it runs off the UI thread. It ends
        // by posting LOAD_OVER, which closes the loading dialog.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getOrgan();
            }
        }).start();
    }

    /**
     * Looks up the views and routes every button to the single listener. It needs setContentView
     * to have run and reads from, so onCreate calls it after both.
     */
    private void bindView() {
        selectFactoryTv = (TextView) findViewById(R.id.bind_device_select_factory);//选择工厂
        //绑定设备
        bindBtn = (TextView) findViewById(R.id.bind_device_bind_btn);
        if (bindBtn != null) {
            bindBtn.setBackgroundColor(Color.parseColor("#E8E8E8"));
            bindBtn.setVisibility(View.INVISIBLE);
        }
        scanBtn = (TextView) findViewById(R.id.bind_device_scan);//扫描设备
        connectDevice = (TextView) findViewById(R.id.bind_device_title);//连接设备
        // The editor and its callback are set up only once per activity instance, while the field
        // is still null.
        if (deviceNumberEditor == null) {
            tipsTv=(TextView) findViewById(R.id.tips_tv);
            deviceNumberEditor = (DeviceNumberEditor) findViewById(R.id.device_number_editor);
            deviceNumberEditor.setFocusable(true);
            deviceNumberEditor.setFocusableInTouchMode(true);
            deviceNumberEditor.setVisibility(View.INVISIBLE);
            tipsTv.setVisibility(View.INVISIBLE);

            deviceNumberEditor.setComparePassword(new DeviceNumberEditor.onPasswordListener() {
                @Override
                public void inputFinished(String sequence) {
                    inputSequence=sequence;
                    Log.e("Bind...sq. ",inputSequence);

					if(bleDeviceAdapter.Contains(inputSequence))
					{
						String mac = bleDeviceAdapter.getSelectedMac();
						String name = bleDeviceAdapter.getSelectedName();
						doBindDevice(mac, name);
					}else{
						bSpecialConnectFlg=true;
						// An argument of false starts a scan and true stops one, so this starts a
						// fresh scan.
						startBleScan(false);
					}
                }

                @Override
                public void onDifference(String oldText, String newText) {

                }

                @Override
                public void onEqual(String sameText) {

                }
            });
        }
        mWaterWaveView = (waterWaveView) findViewById(R.id.waterWaveViewId);
        deviceList = (ListView) findViewById(R.id.bind_device_list);
        skipTv = (TextView) findViewById(R.id.bind_device_skip);//跳过

        selectFactoryTv.setOnClickListener(listener);
        skipTv.setOnClickListener(listener);
        scanBtn.setOnClickListener(listener);
        bindBtn.setOnClickListener(listener);
        connectDevice.setOnClickListener(listener);
        selectFactoryTv.setVisibility(View.GONE);
        if (from == 1) {
            skipTv.setVisibility(View.GONE);
        }
    }

    /**
     * 按钮点击处理
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Switches to number-entry mode. It shows the editor and tip, hides the list and
                // stops the wave animation.
                case R.id.bind_device_title:
                    deviceNumberEditor.setVisibility(View.VISIBLE);
                    tipsTv.setVisibility(View.VISIBLE);
                    deviceList.setVisibility(View.INVISIBLE);
                    mWaterWaveView.stop();
                    mWaterWaveView.setVisibility(View.INVISIBLE);
                    scanBtn.setTextColor(Color.GRAY);

                    connectDevice.setTextColor(Color.BLUE);
                    bindBtn.setVisibility(View.INVISIBLE);
                    break;
                case R.id.bind_device_scan:
                    deviceList.setVisibility(View.VISIBLE);
                    deviceNumberEditor.setVisibility(View.INVISIBLE);
                    tipsTv.setVisibility(View.INVISIBLE);
                    // Leaves number mode, so scan results are listed rather than bound
                    // automatically.
                    bSpecialConnectFlg=false;
                    scanBtn.setTextColor(Color.BLUE);
                    if (!scanFlag) {//已经停止，这时候将启动扫面
                        scanBtn.setText("暂停扫描");
						mWaterWaveView.setVisibility(View.VISIBLE);
                        mWaterWaveView.start();
                    } else {//扫描正在进行，这时候将停止扫描
                        bleDeviceAdapter.clear();
                        bleDeviceAdapter.notifyDataSetChanged();
                        scanBtn.setText("扫描设备");
						mWaterWaveView.setVisibility(View.INVISIBLE);
                        mWaterWaveView.pause();
                    }
                    // The current flag is passed as the stop request, so the call toggles the
                    // scan. First tap: scanFlag false, so startBleScan(false) starts scanning and
                    // sets it true. Second tap: startBleScan(true) stops scanning and sets it
                    // false.
                    startBleScan(scanFlag);
                    scanBtn.setTextColor(Color.BLACK);

                    bindBtn.setVisibility(View.VISIBLE);
                    break;
                case R.id.bind_device_bind_btn:
                    // Clears the names already seen, so a later scan reports the same devices
                    // again. If the adapter has no selection, mac or name is null and doBindDevice
                    // only shows a toast.
                    seenDevices.clear();
                    String mac = BindECGDeviceActivity.this.bleDeviceAdapter.getSelectedMac();
                    String name = BindECGDeviceActivity.this.bleDeviceAdapter.getSelectedName();
                    scanBtn.setTextColor(Color.GRAY);
                    
                    connectDevice.setTextColor(Color.GRAY);

                    bindBtn.setTextColor(Color.BLUE);
                    doBindDevice(mac, name);
                    break;
                case R.id.bind_device_skip:
                    // Asks for confirmation before skipping. Yes starts the four services, opens
                    // the main screen and finishes without binding; no only closes the dialog.
                    AlertDialog tempDialog = new AlertDialog.Builder(BindECGDeviceActivity.this)
                            .setTitle(BaseApplication.resource.getString(R.string.prompt))
                            .setMessage(BaseApplication.resource.getString(R.string.skip_bind))
                            .setPositiveButton(BaseApplication.resource.getString(R.string.yes),
                                    new android.content.DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(android.content.DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            dialog.cancel();
                                            startService();
                                            startActivity(new Intent(BindECGDeviceActivity.this, MainLayoutActivity.class));
                                            finish();
                                        }
                                    })
                            .setNegativeButton(BaseApplication.resource.getString(R.string.no),
                                    new android.content.DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(android.content.DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            dialog.cancel();
                                        }
                                    }).create();
                    // Not cancelable, so the dialog closes only through one of its two buttons.
                    tempDialog.setCancelable(false);
					tempDialog.show();
                    break;
                // Stops the scan and shows the manufacturer list. The device list is cleared 500 ms
                // later.
                case R.id.bind_device_select_factory:
                    //停止扫描并弹出厂商选择框
                    UIUtil.setMessage(handler, STOP_SCAN);
                    // Cleared here as well as in the STOP_SCAN branch, because that message is
                    // handled later on the main loop.
                    scanFlag = false;
                    if (organList.size() != 0) {
                        new ListDialog(BindECGDeviceActivity.this, organList, BindECGDeviceActivity.this).show();
                    } else {
                        UIUtil.setLongToast(BindECGDeviceActivity.this, "无可用厂商");
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bleDeviceAdapter.clear();
                            bleDeviceAdapter.notifyDataSetChanged();
                        }
                    }, 500);
                    break;
                default:
            }
        }
    };

    /**
     * 开始连接设备
     *
     * @param mac
     * @param deviceName
     */
    private void doBindDevice(String mac, String deviceName) {
        if (mac != null && deviceName != null) {
            SharedPreferences mSharedPreferences = getSharedPreferences("MrDevice", Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = mSharedPreferences.edit();
            mEditor.putString("DeviceName", deviceName);
            mEditor.putString("DeviceMac", mac);
            sendBroadcast(new Intent("resetMac").putExtra("mac", mac));
            mEditor.commit();
            if (!mac.replace(":", "").equals(BaseApplication.userData.mac)) {
                final String sName = deviceName;
                final String sMac = mac;
                showLoadDialog();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        bindDevice(sName, sMac.replace(":", ""));
                    }
                }).start();
            } else {
                UIUtil.setMessage(handler, UPLOAD_SUCCESS, mac.replace(":", ""));
            }
        } else {
            // Reached when no device is selected, or when a scan result had no name or address.
            UIUtil.setLongToast(BindECGDeviceActivity.this, "请选择设备");
        }
    }

    /**
     * 开启连接、存储和上传服务
     *
     */
	private void startService() {
		// 启动服务
		Intent bleConnectionServiceIntent = new Intent(this, BleConnectionService.class);
		bleConnectionServiceIntent.putExtra("userData", BaseApplication.userData);
		bleConnectionServiceIntent.putExtra("constantData", Constant.getInstance());
		startService(bleConnectionServiceIntent);
	
		Intent BluetoothLeServiceIntent = new Intent(this, BluetoothLeService.class);
		BluetoothLeServiceIntent.putExtra("userData", BaseApplication.userData);
		BluetoothLeServiceIntent.putExtra("constantData", Constant.getInstance());
		startService(BluetoothLeServiceIntent);
	
		Intent dataStorageServiceIntent = new Intent(this, DataStorageService.class);
		dataStorageServiceIntent.putExtra("userData", BaseApplication.userData);
		dataStorageServiceIntent.putExtra("constantData", Constant.getInstance());
		startService(dataStorageServiceIntent);
	
		Intent uploadServiceIntent = new Intent(this, UploadService.class);
		uploadServiceIntent.putExtra("userData", BaseApplication.userData);
		uploadServiceIntent.putExtra("constantData", Constant.getInstance());
		startService(uploadServiceIntent);
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // User chose not to enable Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Routes the dialog's Cancel through cancelLoadDialog, so the loadDialog field is reset as
     * well.
     */
    private SaveDialog.SaveCallBack saveCallBack = new SaveDialog.SaveCallBack() {
        @Override
        public void Cancel() {
            cancelLoadDialog();
        }
    };

    private void showLoadDialog() {
        // A new dialog replaces the field on each call. It is shown only while the activity is not
        // finishing, because showing a dialog on a closing window fails.
        loadDialog = new SaveDialog(this, saveCallBack);
        loadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadDialog.setMessage("正在加载数据,请稍候.....");
        loadDialog.setIndeterminate(false);
        loadDialog.setCancelable(false);
        if (!isFinishing())
            loadDialog.show();
    }

    /**
     * 提交绑定请求
     */
    public void bindEquipmentForAndroid() {
        String params = detail;
        try {
            String result = BaseApplication.getSocketRequester().send("bindEquipmentForAndroid", params, BaseApplication.getNetworkType());
            if (result != null) {
                if ("Timeout".equals(result)) {
                    UIUtil.setMessage(handler, TIMEOUT);
                    return;
                }
                JSONArray jsonArray = new JSONArray(result);
                JSONObject jsonObject = (JSONObject) jsonArray.get(0);
                if (jsonObject.get("outFlag").equals("1")) {
                    UIUtil.setMessage(handler, UPLOAD_SUCCESS, mac);
                } else {
                    UIUtil.setMessage(handler, UPLOAD_FAIL, 5);
                }
            } else {
                UIUtil.setMessage(handler, NETWORK_ERR);
            }

        } catch (Exception e) {
            UIUtil.setMessage(handler, CLIENT_ERR);
        }
    }

    /**
     * 检查是否可以绑定
     *
     * @param deviceName
     * @param mac
     */
    public void bindDevice(String deviceName, String mac) {
        if (deviceName != null && deviceName.length() > 0 && mac != null && mac.length() > 0) {
            SharedPreferences mSharedPreferences = getSharedPreferences("MrDevice", Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = mSharedPreferences.edit();
            mEditor.putString("DeviceName", deviceName);
            mEditor.putString("DeviceMac", mac);
            sendBroadcast(new Intent("resetMac").putExtra("mac", mac));
            mEditor.commit();
        }
        BaseApplication.userData.deviceName = deviceName;
        String params = "[{organId:\"" + organId
                + "\",equipmentName:\"" + deviceName
                + "\",userName:\"" + BaseApplication.userData.userName
                + "\",mac:\"" + mac + "\"}]";
        try {
            String result = BaseApplication.getSocketRequester().send("bindingCheck", params, BaseApplication.getNetworkType());
            if (result != null) {
                if ("Timeout".equals(result)) {
                    UIUtil.setMessage(handler, TIMEOUT);
                    return;
                }
                System.out.println("result : " + result);
                JSONArray jsonArray = new JSONArray(result);
                JSONObject jsonObject = (JSONObject) jsonArray.get(0);
                JSONArray array = jsonObject.getJSONArray("dataList");
                JSONObject jsonData = (JSONObject) array.get(0);
                int status = jsonData.getInt("status");
                // detail is built for -1 as well as 0, because the -1 confirmation dialog later
                // calls bindEquipmentForAndroid, which sends it.
                if (status == 0 || status == -1) {
                    this.mac = jsonData.getString("mac");
                    String userName = jsonData.getString("userName");
                    String systemId = jsonData.getString("systemId");
                    String organId = jsonData.getString("organId");
                    this.deviceName = jsonData.getString("equipmentName");
                    String packageId = jsonData.getString("packageId");
                    String serverMode = jsonData.getString("serverMode");
                    String singDayAmount = jsonData.getString("singDayAmount");
                    String accountCode = jsonData.getString("accountCode");
                    int days = jsonData.getInt("days");
                    int db = jsonData.getInt("db");
                    // days and db are read as integers but sent as quoted strings, like the other
                    // fields.
                    detail = "[{" +
                            "userName:\"" + userName +
                            "\",mac:\"" + this.mac +
                            "\",systemId:\"" + systemId +
                            "\",organId:\"" + organId +
                            "\",equipmentName:\"" + this.deviceName +
                            "\",packageId:\"" + packageId +
                            "\",serverMode:\"" + serverMode +
                            "\",singDayAmount:\"" + singDayAmount +
                            "\",accountCode:\"" + accountCode +
                            "\",days:\"" + days +
                            "\",db:\"" + db + "\"}]";
                }
                if (status == 0) {
                    bindEquipmentForAndroid();
                } else {
                    UIUtil.setMessage(handler, UPLOAD_FAIL, status);
                }
            } else {
                UIUtil.setMessage(handler, NETWORK_ERR);
            }
        } catch (Exception e) {
            UIUtil.setMessage(handler, CLIENT_ERR);
        }
    }

    /**
     * Every call clears the seen names, so a new scan lists devices found before. Starting also
     * arms a 50-second automatic stop, and stopping removes that timer. Exceptions from the
     * adapter are ignored, so a failed start leaves scanFlag set to true.
     */
    private void startBleScan(boolean enable) {

		seenDevices.clear();
		try{
			if (!enable) {
				scanFlag = true;//扫描标志改变 后面执行停止扫描
				//50秒后停止扫描
				handler.postDelayed(stopRunnable, 50000);
				//执行扫描
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			} else {
				scanFlag = false;//扫描标志改变 后面执行打开扫描
				handler.removeCallbacks(stopRunnable);
				mBluetoothAdapter.stopLeScan(mLeScanCallback);

			}
		}catch(Exception e){
		}
    }

    /**
     * Runs 50 s after a scan starts. It posts STOP_SCAN, and if exactly one device was found, it
     * selects that device and simulates a tap on the bind button, so it is bound without user
     * input.
     */
    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            UIUtil.setMessage(handler, STOP_SCAN);
            if (bleDeviceAdapter.getCount() == 1) {
                bleDeviceAdapter.selected = 0;
                bindBtn.performClick();
            }
        }
    };

	/**
	 * Keyed by device name, so devices that share a name appear once, with the first address seen.
	 */
	private Map seenDevices=new HashMap<String, String>();
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device.getName() == null || !device.getName().contains("MrECG"))
                return;		
			if (seenDevices.containsKey(device.getName())){
				return;
			}else
				seenDevices.put(device.getName(), device.getAddress());
           Log.e("ScanCallback...", device.getName());
			Log.e("ScanCallback..", " " + bSpecialConnectFlg);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
					// In number mode, the first device whose name contains the typed number is
					// bound and not listed. The first device that does not match clears the flag,
					// so it and all later devices are only listed, even one that matches later.
					if (bSpecialConnectFlg){
						 
						if (device.getName().contains(inputSequence)) {
						 	doBindDevice(device.getAddress(), device.getName());
						 	return;
						}
						 else
						 	bSpecialConnectFlg=false;
						
					}
					bleDeviceAdapter.add(device);
                    bleDeviceAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Created with the default constructor while the activity is built on the main thread, so
     * handleMessage runs on the UI thread. Worker threads change the UI only by posting here.
     */
    Handler handler  =new Handler() {
        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == LOAD_OVER) {
                //加载厂商信息完毕
                cancelLoadDialog();
                // The manufacturer button is revealed even when loading failed. The button itself
                // toasts if organList is empty.
                selectFactoryTv.setVisibility(View.VISIBLE);
            } else if (msg.what == STOP_SCAN) {
                //停止扫描
                scanFlag = false;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    else mBluetoothAdapter.stopLeScan(mLeScanCallback);
                } catch (Exception e) {
                    //empty
                }
                scanBtn.setText("扫描设备");
            } else if (msg.what == NETWORK_ERR) {
                //连接服务器失败
                cancelLoadDialog();
                UIUtil.setLongToast(BindECGDeviceActivity.this, BaseApplication.resource.getString(R.string.network_err));
            } else if (msg.what == UPLOAD_FAIL) {
                //绑定失败
                if ((Integer) msg.obj == 1) {//设备禁用
                    UIUtil.setLongToast(BindECGDeviceActivity.this, "绑定失败,该设备已禁用");
                } else if ((Integer) msg.obj == 2) {//设备过期
                    UIUtil.setLongToast(BindECGDeviceActivity.this, "绑定失败,该设备已过期");
                } else if ((Integer) msg.obj == 3) {//被其他用户绑定
                    UIUtil.setLongToast(BindECGDeviceActivity.this, "绑定失败,该设备已被其他用户绑定");
                } else if ((Integer) msg.obj == 4) {//无效设备
                    UIUtil.setLongToast(BindECGDeviceActivity.this, "绑定失败,该设备无效");
                } else if ((Integer) msg.obj == 5) {//绑定请求失败
                    UIUtil.setLongToast(BindECGDeviceActivity.this, "绑定失败");
                } else if ((Integer) msg.obj == -1) {//弹出对话框提示是否继续绑定
                    try {
                        AlertDialog.Builder db = new AlertDialog.Builder(BindECGDeviceActivity.this);
                        db.setNegativeButton(BaseApplication.resource.getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).setPositiveButton(BaseApplication.resource.getString(R.string.ensure), new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                dialog.cancel();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        bindEquipmentForAndroid();
                                    }
                                }).start();
                            }
                        }).setTitle(BaseApplication.resource.getString(R.string.prompt)).setMessage("继续绑定该设备将导致原有套餐失效，是否继续？");
                        db.create().show();
                    } catch (Exception e) {
                        //empty
                    }
                    // Returns before cancelLoadDialog, so the loading dialog stays up while the
                    // user decides. After confirmation, the message from bindEquipmentForAndroid
                    // closes it.
                    return;
                }
                cancelLoadDialog();
            } else if (msg.what == UPLOAD_SUCCESS) {
                //绑定成功
                cancelLoadDialog();
                // The MAC here has no colons. It comes either from doBindDevice or from the server
                // reply.
                String mac = (String) msg.obj;
                UIUtil.setLongToast(BindECGDeviceActivity.this, "绑定成功");
                BaseApplication.userData.mac = mac;
                BaseApplication.userData.role = "user";
                BaseApplication.userData.userRole = "user";
                // Saved with MODE_MULTI_PROCESS, so other processes reading device_add_llx get the
                // new device and user name.
                SharedPreferences preferences = getSharedPreferences("device_add_llx", Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor mEditor = preferences.edit();
                mEditor.putString("device_add", BaseApplication.userData.mac);
                mEditor.putString("user_name", BaseApplication.userData.userName);
                mEditor.commit();
                if (BindECGDeviceActivity.this.from == 0) {
                    startService();
                    startActivity(new Intent(BindECGDeviceActivity.this, MainLayoutActivity.class));
                    sendBroadcast(new Intent("START_SERVICE").putExtra("mac", mac));
                    // Reset so a second success message before the activity closes does not repeat
                    // the start and navigation.
                    from = -1;
                    finish();
                } else if (BindECGDeviceActivity.this.from == 1) {
                    startService();
                    sendBroadcast(new Intent("START_SERVICE").putExtra("mac", mac));
                    finish();
                }
            } else if (msg.what == TIMEOUT) {
                //请求超时
                cancelLoadDialog();
                UIUtil.setLongToast(BindECGDeviceActivity.this, BaseApplication.resource.getString(R.string.request_timeout));
            } else if (msg.what == CLIENT_ERR) {
                //客户端异常
                cancelLoadDialog();
                UIUtil.setLongToast(BindECGDeviceActivity.this, "服务器/网络异常");
            }
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Leaving a screen opened with from 1 broadcasts START_SERVICE with the current MAC and a
        // flag extra, restarting what onCreate stopped. The event is still passed on, so Back
        // closes the screen as usual.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && from == 1) {
            sendBroadcast(new Intent("START_SERVICE").putExtra("mac", BaseApplication.userData.mac).putExtra("flag", true));
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Fetches pages of 20 starting at page 0 until a page comes back with an empty dataList, then
     * posts LOAD_OVER. A null result leaves page unchanged, so the same page is requested again.
     * A failed request or answer ("Timeout" included) is printed and also ends the loading.
     */
    private void getOrgan() {
        // Cleared first, so only manufacturers from this load remain.
        organList.clear();
        int page = 0;
        while (true) {
            String params = "[{pageSize:\"20\",page:\"" + page + "\"}]";
            try {
                String result = BaseApplication.getSocketRequester().send("getMakeList", params, BaseApplication.getNetworkType());
                if (result != null) {
                    page++;
                    JSONArray jsonArray = new JSONArray(result);
                    //纯数组
                    JSONObject jsonObject = (JSONObject) jsonArray.get(0);
					JSONArray dataArray = (JSONArray) jsonObject.get("dataList");
                    if (dataArray.length() > 0) {
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject jsonData = (JSONObject) dataArray.get(i);
                            // The devices field is a comma-separated list, stored split into
                            // strings on the OrganData.
                            String[] split = jsonData.getString("devices").split(",");
                            List<String> list = new ArrayList<>();
                            for (String string : split) {
                                list.add(string);
                            }
                            // Only the entry whose name equals one fixed string is kept, together
                            // with its own organId.
                            if (jsonData.getString("name").equals("达铭（Mr.damingecg）"))
                                organList.add(new OrganData(jsonData.getString("name"), list, jsonData.getString("organId")));
                        }
                    } else {
                        UIUtil.setMessage(handler, LOAD_OVER);
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                UIUtil.setMessage(handler, LOAD_OVER);
                return;
            }
        }
    }


    /**
     * Sets the field to null, so a second call is a no-op and showLoadDialog always builds a fresh
     * dialog.
     */
    private void cancelLoadDialog() {
        if (loadDialog != null) {
            loadDialog.cancel();
            loadDialog = null;
        }
    }

	/**
	 * Set by inputFinished before the number-mode scan starts, so mLeScanCallback can match it
	 * against device names.
	 */
	private String inputSequence;//编辑框里填的数字
	
}
