/*
 * Bound Android service that keeps one BLE GATT connection to an ECG patch and sorts every
 * notification packet by its length and header bytes. ECG-bearing packets are turned into 20-byte
 * frames starting 5A 5A 12, which are rebroadcast as intents. Packets with an 8X or FX header go
 * through the main-thread handler: it fills sequence gaps with placeholder packets, batches 24
 * data packets with one status packet, and expands each batch into frames. Other byte streams go
 * straight into receivedQueue, which a 500 ms timer drains into FrameStateMachine, emitting
 * ACTION_DATA_AVAILABLE per completed frame. For deviceType 6, a 50 ms timer relays
 * DeviceOperation commands to characteristic FFF1, and incoming frames are passed back into the
 * SDK. connect, disconnect and the disconnect callback share gattLock, and each waits at most one
 * second for the stack to report the link down.
 */
package com.valrovan.damingecg.service;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.ble.FrameAnalyzer;
import com.valrovan.damingecg.ble.FrameStateMachine;
import com.valrovan.damingecg.ble.GattServicesInfo;
import com.valrovan.damingecg.ble.SampleGattAttributes;
import com.valrovan.damingecg.data.UserData;
import com.valrovan.damingecg.global.Constant;
import com.valrovan.damingecg.global.SettingInfo;
import com.valrovan.damingecg.global.WebSocketHttpRequester;
import com.valrovan.damingecg.manager.LastUploadManager;
import com.valrovan.damingecg.manager.UploadTaskManager;
import com.valrovan.damingecg.utils.DateUtilSDF;
import com.valrovan.damingecg.utils.Program;
import com.valrovan.damingecg.utils.UIUtil;
import com.valrovan.damingecg.view.MyToast;
import com.mindray.ecgpatch.DeviceOperation;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;

@SuppressLint("NewApi")
public class BluetoothLeService extends BaseService {
	private final static String TAG = BluetoothLeService.class.getSimpleName();
	public BluetoothGatt mBluetoothGatt;
	/**
	 * Set to STATE_CONNECTING when a connection is requested and to STATE_CONNECTED or
	 * STATE_DISCONNECTED from the GATT callback.
	 */
	private int mConnectionState = STATE_DISCONNECTED;
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	/**
	 * Liveness signal sent after every 75 counted data packets or frames, or after every fifth 70
	 * 00 heartbeat packet.
	 */
	public final static String ACTION_GATT_DATA_ALIVE = "ACTION_GATT_DATA_ALIVE";
	public final static String ACTION_GATT_CONNECTED = "ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "ACTION_DATA_AVAILABLE";
	public final static String ACTION_DATA_AVAILABLE_MI = "ACTION_DATA_AVAILABLE_MI";
	public final static String ACTION_ECG_DATA_AVAILABLE = "ACTION_ECG_DATA_AVAILABLE";
	public final static String ACTION_GATT_RSSI = "ACTION_GATT_RSSI";
	public final static String ACTION_OTHER_COM_DATA = "ACTION_OTHER_COM_DATA";

	/**
	 * Sent from onDescriptorWrite: REMOVE when the last descriptor write succeeded, REPOST when it
	 * failed.
	 */
	public final static String ACTION_REMOVE_FIRST_CHARACTERISTIC = "ACTION_REMOVE_FIRST_CHARACTERISTIC";
	public final static String ACTION_REPOST_FIRST_CHARACTERISTIC = "ACTION_REPOST_FIRST_CHARACTERISTIC";
	public final static int DATA_FRAME_60 = 0;
	public final static int DATA_FRAME_61 = 2;
	public final static int DATA_FRAME_62 = 3;
	public final static int DATA_FRAME_63 = 4;
	public final static int DATA_FRAME_64 = 5;
	public final static int DATA_FRAME_65 = 6;
	public final static int DATA_FRAME_90 = 1;
	public final static int DATA_FRAME_UNKNOWN = -1;
	// 所有数据類型
	public final static int DATA_TYPE_ECG = 100;
	public final static int DATA_TYPE_BREATH = 101;
	public final static int DATA_TYPE_ACCE = 102;
	public final static int DATA_TYPE_FALL = 103;
	public final static int DATA_TYPE_TEMP = 104;
	// 加速度所有数据類型
	public final static int DATA_TYPE_ACCE_X = 1020;
	public final static int DATA_TYPE_ACCE_Y = 1021;
	public final static int DATA_TYPE_ACCE_Z = 1022;
	public final static String EXTRA_DATA = "EXTRA_DATA";
	public final static String EXTRA_DATA_TYPE = "EXTRA_DATA_TYPE";

	public final static String HAVE_WRONG_FRAME = "com.valrovan.damingecg.HAVE_WRONG_FRAME";
	/**
	 * Handler message codes, not protocol bytes: TRANS_DATA carries one 8X data packet and
	 * TRANS_DATA_SPECIAL carries a 25-packet batch ready for expansion.
	 */
	public final static int TRANS_DATA = 0x4E;
	public final static int TRANS_DATA_SPECIAL = 0X5B;
	public final static UUID UUID_HEART_RATE_MEASUREMENT = UUID
			.fromString(SampleGattAttributes.HEART_RATE_MEASUREMENT);
	/**
	 * Handler message codes for the weak-signal toast, the SEND_A toast path and the disconnect
	 * toast.
	 */
	private final static int SEND_RSSI = 3;
	private final static int SEND_A = 4;
	private final static int SEND_DISCONNECTED = 11;
	/**
	 * Handler message code for an FX packet, which closes a batch of 24 data packets.
	 */
	private final int READY_FOR_SPECIAL = 8745;
	private String mBluetoothDeviceAddress;
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	public BluetoothDevice device;
	private GattServicesInfo gattServicesInfo;
	private DeviceOperation operation;
	private Timer mindrayTimer;
	private SharedPreferences peopledatas;
	private String mName;
	private SettingInfo settingInfo;
	int counter = 0;
	byte seq = 0;

	/**
	 * Hand-off between the GATT callback thread, the main-thread handler and the timer thread;
	 * producers and the drain task synchronize on this queue object itself.
	 */
	private Queue<Byte> receivedQueue = new LinkedList<Byte>();// 接收到的字节队列，等待处理

	/**
	 * Per-tick snapshot of receivedQueue: at most 10240 bytes are moved per tick, and
	 * receivedNumber counts how many of them are valid.
	 */
	byte[] receivedBuffer = new byte[10240];// 用于存放receivedQueue内容
	int receivedNumber = 0;// 数组内容数量

	StringBuilder globalStringBuilder = new StringBuilder();

	LastUploadManager lastUploadManager = new LastUploadManager(this);
	UploadTaskManager uploadTaskManager = new UploadTaskManager(this);
	
	private FrameAnalyzer frameAnalyzer = new FrameAnalyzer();
	
	/**
	 * Used only by saveDebugInfoToFile to end each appended line.
	 */
	String nextLine = System.getProperty("line.separator");// 换行符

	public byte bPreFrame60SequenceNO = -1;
	public boolean isFirstPoint = false;
	
	private Date preResetDate = new Date();

	private boolean isFirstConnect = true;

	StringBuilder global70FrameCountStringBuilder = new StringBuilder();

	/**
	 * Fed only from the timer thread through processReceivedByte and reset in the delayed part of
	 * onCreate.
	 */
	FrameStateMachine frameStateMachine = new FrameStateMachine();
	
	/**
	 * Drives the drain task. A java.util.Timer cannot accept new tasks after cancel, so startTimer
	 * works only while this timer is live and non-null.
	 */
	private Timer mTimer = new Timer();
	/**
	 * Shared count toward the next ACTION_GATT_DATA_ALIVE. It is incremented from the GATT thread
	 * and from the timer thread, and reset to 0 at 75.
	 */
	private int mDataCount = 0;
	/**
	 * Counts 70 00 heartbeat packets; reset to 0 at every fifth one.
	 */
	private int deviceHeartTimes = 0;

	/**
	 * Notification count used by sendRssi to space RSSI reads.
	 */
	private int countFrame = 0;
	/**
	 * Serializes connect, disconnect and the disconnect branch of onConnectionStateChange, so only
	 * one of them closes and nulls mBluetoothGatt at a time.
	 */
	private Object gattLock = new Object();
	private Object lockForConnect = new Object();

	/**
	 * Reset to 0 whenever an 8X or FX packet of at least 20 bytes arrives.
	 */
	public int wrongFrame = 0;
	/*
	 * 以下为数据传输差错控制数据
	 */
	private ArrayList<byte[]> received25 = new ArrayList<byte[]>(25);
	/**
	 * received25 collects up to 24 8X packets (real or placeholder) and then the FX packet.
	 * received25ForTrans is the copy handed to TRANS_DATA_SPECIAL, so received25 can be cleared
	 * before that message runs.
	 */
	private ArrayList<byte[]> received25ForTrans = new ArrayList<byte[]>(25);
	/**
	 * Last accepted 8X sequence byte (0 to 255); -1 until the first 8X packet arrives.
	 */
	private int oldSeq8X = -1;
	/**
	 * Sequence of the last FX packet, read from its bytes 18 and 19; -1 until the first one.
	 */
	private int oldSeqFX = -1;
	private Date oldSeq8XTime;
	private TimerTask mTask;
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Lets in-process clients reach this service instance directly through the binder returned
	 * from onBind.
	 */
	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {// 返回service
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {// 必须实现的方法
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * Returns false when the system has no Bluetooth manager or adapter. connect and
	 * connectForReconnect rely on the adapter set here.
	 */
	public boolean initialize() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			return false;
		}
		return true;
	}

	/**
	 * Appends info plus the platform line separator to deb_kkk.csv under Program.getSDPath(),
	 * creating the file first; every error is printed and swallowed.
	 */
	private void saveDebugInfoToFile(String info) {
		String filePath = Program.getSDPath() + File.separator
				+ "deb_kkk.csv";
		File file = new File(filePath);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		BufferedWriter output = null;
		try {
			output = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(filePath, true)));
			output.write(info + nextLine);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (output != null) {
					output.flush();
					output.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	@Override
	public void onCreate() {
		// onCreate runs on the main thread, so this gives that thread nice value -20, the most
		// favourable. The handler below also runs on that thread.
		android.os.Process.setThreadPriority(-20);
		super.onCreate();
		// Built from BaseApplication.userData right away, so callbacks that read settings have an
		// instance before the delayed block rebuilds it from userData.
		settingInfo = new SettingInfo(getApplicationContext(), BaseApplication.userData.myName);
		registerReceiver();
		// Requests initial data without waiting for it. The block below runs 3 s later whatever
		// has arrived by then.
		sendBroadcast(new Intent("com.valrovan.damingecg.REQEUST_INIT_DATA"));
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// A restart without user data also falls back to the last stored login.
				if (userData == null)
					userData = new UserData();
				// A null role counts as no login. The string saved under LAST_LOGIN_USERDATA, or
				// null when none was saved, is passed to setUserData.
				if (userData.role == null) {
					SharedPreferences spf = getSharedPreferences("LAST_LOGIN_USER", Context.MODE_PRIVATE);
					String str = spf.getString("LAST_LOGIN_USERDATA", null);
					setUserData(str);
				}

				// Parsing state is reset before startTimer, so the first drain starts from an
				// empty queue and a fresh state machine.
				isFirstPoint = true;
				mappingData();// 映射信息
				// 生成数据帧状态机初始化
				frameStateMachine.reset();
				frameAnalyzer.reset();// 帧控制重置
				mDataCount = 0;
				receivedNumber = 0;
				receivedQueue.clear();
				// 定时器初始化
				startTimer();
				// 参数初始化
				settingInfo = new SettingInfo(getApplicationContext(),
						userData.myName);
			}
		}, 3000);
	}

	/**
	 * Stops every timer and the alarm thread and nulls their fields. Because mTimer becomes null,
	 * startTimer cannot run afterwards, so this belongs only to teardown.
	 */
	private void cancelAll() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		if (alarmThread != null) {
			alarmThread.interrupt();
			alarmThread = null;
		}

		if (guardianTimer != null) {
			guardianTimer.cancel();
			guardianTimer = null;
		}
		
		if(mindrayTimer != null){
			mindrayTimer.cancel();
			mindrayTimer = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops queued handler work, including pending TRANS_DATA packets, delayed loop broadcasts
		// and the onCreate init block if it has not run yet.
		handler.removeCallbacksAndMessages(null);
		isFirstNotifyType = true;
		// Tells listeners the device type is 0 again.
		sendBroadcast(new Intent("com.valrovan.damingecg.UPDATE_DEVICE_TYPE").putExtra("type",
				0));
		// unregisterReceiver throws if the receiver is not registered; that exception is ignored
		// here.
		try {
			unregisterReceiver(receiver);
		} catch (Exception ex) {
		}
		cancelAll();
		// close clears receivedQueue only while mBluetoothGatt is non-null, so the unconditional
		// clear below also covers the case where it is null.
		close();
		
		receivedQueue.clear();
		
		stopForeground(true);
		// Closes the GATT client at once, without the one-second disconnect wait that disconnect()
		// performs.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter = null;
		}
		mBluetoothManager = null;
		
	}


	/**
	 * Recent first-byte voltage readings for deviceType 4, forming the sliding window in
	 * onCharacteristicRead.
	 */
	private ArrayList<Float> voltageList = new ArrayList<Float>();
	/**
	 * mflag becomes true once the first FA 20 01 58 header is seen after a state change. mcount
	 * counts bytes since the last header, mindraySeq holds the latest header's sequence byte, and
	 * mset holds packets not yet passed to the SDK.
	 */
	private boolean mflag=false;
	private int mcount=0;
	private int mindraySeq=-1;
	ArrayList<byte[]> mset = new ArrayList<byte[]>();
	/**
	 * Callbacks run on a Binder thread, not the main thread. Work meant for the main thread is
	 * posted to handler.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public synchronized void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// Every connect or disconnect resets the deviceType 6 framing state and stops the
			// command timer, so the header search starts from scratch on each link.
			isFirstNotifyType = true;
			mflag = false;
			mcount = 0;
			mset.clear();
			lastMindraySeq = -1;
			lastMindrayDate = null;
			mindraySeq = -1;
			if(mindrayTimer != null){
				mindrayTimer.cancel();
				mindrayTimer = null;
			}
			Program.logToSDCard(DateUtilSDF.format(new Date(), "yyyy-MM-dd HH:mm:ss.SSS") + " connection state change " + status +"    " + newState + "  " + GlobalStatus.getInstance().getRssi() + "\n", "MindrayStatus.txt");
			System.out.println("ble state : " +  status + "  " + newState);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				voltageList.clear();
				
				// deviceType is chosen from substrings of the advertised name as 2, 6, 4 or 0.
				// Type 1 is never set here; it is set when the first 8X packet arrives.
				if (gatt.getDevice().getName().contains("LaPatch") || gatt.getDevice().getName().contains("TCG-CH")) {
					deviceType = 2;
				} else if (gatt.getDevice().getName().contains("MrECG") || gatt.getDevice().getName().contains("Mindray")) {
					deviceType = 6;
					
					// The SDK object is created once per service instance and kept across
					// reconnects, so the setup commands and the clock command reach it only on the
					// first type 6 connection.
					if(operation == null){
						operation = new DeviceOperation();
						operation.OpenMRWearEcgPatch();
						byte[] setting = { 0 };
						operation.SendCMDToPatch(3, 1, setting);
						setting = new byte[] { 1 };
						operation.SendCMDToPatch(4, 1, setting);
						
						operation.SendCMDToPatch(0, 8, new byte[] { 'M', 'i', 'n', 'd', 'r', 'a', 'y', '9' });
						
						operation.SendCMDToPatch(1, 8, new byte[] { '0', '1', '2', '3', '4', '5', '6', '7' });
						
						// Clock payload: byte 0 is zero, then second, minute, hour, day of month,
						// month shifted from Time's 0-based value to 1-based, year minus 2000, and
						// weekday.
						Time now = new Time();
						now.setToNow();// 取得系统时间。
						byte[] time = new byte[8];
						time[0] = 0;
						time[1] = (byte) now.second;
						time[2] = (byte) now.minute;
						time[3] = (byte) now.hour;
						time[4] = (byte) now.monthDay;
						time[5] = (byte) (now.month + 1);
						time[6] = (byte) (now.year - 2000);
						time[7] = (byte) now.weekDay;
						operation.SendCMDToPatch(2, 8, time);

					}
					
					
					// A new timer per connection, starting after 500 ms and ticking every 50 ms.
					// Each tick writes at most one 20-byte command.
					mindrayTimer = new Timer();
					mindrayTimer.schedule(new TimerTask() {
						// A command taken from the SDK but not yet written to the patch.
						byte[] pending;
						
						@Override
						public void run() {
							// When the SDK returns no command, command 3 with payload 0 is fed
							// back into the SDK, the same call made during setup.
							byte[] setting = { 0 };
							byte[] buf = new byte[20];
							int i;
							// All 20 bytes of buf are written whatever len is, so unused bytes go
							// out as zeros.
							for (i = 0; i < 20; i++){
								buf[i] = 0;
							}
							
							byte len;
							// A pending command's own length decides; otherwise
							// GetCommandDataFromSDK fills buf and returns the count, narrowed here
							// to a byte.
							len = pending != null ? (byte)pending.length : (byte)operation.GetCommandDataFromSDK(buf,20);
							if(len > 0){
								if (pending != null)
									buf = pending;
								// Before service discovery the lookup returns null and the write
								// throws. The catch keeps the command and the next tick sends it again.
								try {
									// Each tick rebuilds the characteristic tree from the current
									// service list. The UUID match ignores case.
									BluetoothGattCharacteristic targetChar = getCharacteristicByUUID(
											getGattServicesInfo(true, null).getHierarchicalGattCharacteristicsList(), "0000FFF1-0000-1000-8000-00805f9b34fb");
									targetChar.setValue(buf);
									mBluetoothGatt.writeCharacteristic(targetChar); 
									pending = null;
								} catch (Exception e) {
									pending = buf;
								}
								
							}else{
								operation.SendCMDToPatch(3, 1, setting);
							}
						}
					}, 500, 50);
				} else if (gatt.getDevice().getName().contains("Mi-Rhythm")) {
					deviceType = 4;
				} else {
					deviceType = 0;
				}
				sendBroadcast(new Intent("com.valrovan.damingecg.UPDATE_DEVICE_TYPE").putExtra("type",
						deviceType));
				// Records when this link came up, for DataStorageService.
				DataStorageService.connectDate = new Date();
				mConnectionState = STATE_CONNECTED;
				broadcastUpdate(ACTION_GATT_CONNECTED);
				// Blocks the callback thread for one second before discovery starts.
				// onServicesDiscovered later broadcasts ACTION_GATT_SERVICES_DISCOVERED.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Attempts to discover services after successful connection.
				mBluetoothGatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Polls the manager's connection state for up to 1 s. It closes and nulls the
				// client once the state reads DISCONNECTED and repeats disconnect while it reads
				// CONNECTED. If neither happens in time the client stays open, yet the
				// notifications below are still sent.
				synchronized (gattLock) {
					// 最多1秒内等待GATT断开并关闭
					long now = System.currentTimeMillis();
					while (System.currentTimeMillis() - now < 1000) {
						Program.logToSDCard(DateUtilSDF.format(new Date(), "yyyy-MM-dd HH:mm:ss.SSS") + " on state change \n", "MindrayStatus.txt");
						if (mBluetoothGatt == null)
							break;

						if (mBluetoothManager
								.getConnectionState(mBluetoothGatt.getDevice(),
										BluetoothProfile.GATT) == BluetoothProfile.STATE_DISCONNECTED) {
							mBluetoothGatt.close();
							mBluetoothGatt = null;
							break;
						}

						if (mBluetoothManager
								.getConnectionState(mBluetoothGatt.getDevice(),
										BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
							mBluetoothGatt.disconnect();
						}
					}

					mConnectionState = STATE_DISCONNECTED;
					// A setting of 0 shows the disconnect toast through SEND_DISCONNECTED.
					if (settingInfo.getDisconnectedNotification() == 0) {
						UIUtil.setMessage(handler, SEND_DISCONNECTED);
					}
					broadcastUpdate(ACTION_GATT_DISCONNECTED);
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Only a successful discovery is broadcast; a failure produces no event.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Only deviceType 4 reads are interpreted, using the first byte as voltage. The
				// first reading is reported as is. On the fifth, the mean is reported and the
				// oldest value removed, so each later read reports the mean of the last five.
				// Example: 30,31,32,33,34 gives 32.0, then 35 gives 33.0.
				if(deviceType == 4){
					final byte[] data = characteristic.getValue();
					if (data == null || data.length == 0) {
						return;
					}
					voltageList.add((float) data[0]);
					if(voltageList.size() == 1){
						GlobalStatus.getInstance().setVoltage(data[0]);
						sendBroadcast(new Intent("com.valrovan.damingecg.UPDATE_VOLTEMP_FROM_SERVICE")
								.putExtra("voltage",
										GlobalStatus.getInstance().getVoltage()));
					}else if(voltageList.size() == 5){
						float sum = 0.0f;
						for(Float fdata : voltageList){
							sum += fdata;
						}
						sum = sum / 5;
						GlobalStatus.getInstance().setVoltage(sum);
						sendBroadcast(new Intent("com.valrovan.damingecg.UPDATE_VOLTEMP_FROM_SERVICE")
								.putExtra("voltage",
										GlobalStatus.getInstance().getVoltage()));
						voltageList.remove(0);
					}
					
				} 
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			// These descriptor writes come from setCharacteristicNotification.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendBroadcast(new Intent(ACTION_REMOVE_FIRST_CHARACTERISTIC));
			} else {
				sendBroadcast(new Intent(ACTION_REPOST_FIRST_CHARACTERISTIC));
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Runs before any parsing, so RSSI reads follow the notification rate.
			sendRssi();
			final byte data[] = characteristic.getValue();
			// A 10-byte FF 50 reply counts only when byte 9 equals Program.getCheckSum of the
			// packet; byte 4 is broadcast as the result. The 6-byte FF 50 02 'A' reply keeps its
			// checksum in byte 5.
			if (data.length == 10 && data[0] == (byte) 0xFF
					&& data[1] == (byte) 0x50) {
				if (data[9] == Program.getCheckSum(data)) {
					sendBroadcast(new Intent("com.valrovan.damingecg.QUERY_RESULT")
							.putExtra("data", data[4]));
				}
			} else if (data.length == 6 && data[0] == (byte) 0xFF
					&& data[1] == (byte) 0x50 && data[2] == 2
					&& data[3] == 'A') {
				if (data[5] == Program.getCheckSum(data))
					sendBroadcast(new Intent("com.valrovan.damingecg.START_DEVICE_RECORD_RESULT")
							.putExtra("data", data[4]));
			} else if (data.length == 9 || data.length == 11) {
				sendBroadcast(new Intent("ACTION_DATA_AVAILABLE_MI").putExtra("langlangdata", data));
				Log.e("BLESERVC...", "ACTION_DATA_AVAILABLE_MI");
				mDataCount++;
				if (mDataCount >= 75) {
					Intent intentdata = new Intent(ACTION_GATT_DATA_ALIVE);
					sendBroadcast(intentdata);
					mDataCount = 0;
				}
			} else {	
				
				// For type 6, every other packet is kept in mset for the SDK and also queued below
				// for the state machine.
				if(deviceType == 6){
					mset.add(data);
					mDataCount++;
					if (mDataCount >= 75) {
						Intent intentdata = new Intent(ACTION_GATT_DATA_ALIVE);
						sendBroadcast(intentdata);
						mDataCount = 0;
					}
					// Once a header has been seen, each packet adds its 20 bytes to mcount, the
					// header packet included.
					if(mflag){
						mcount=mcount+20;
					}
					StringBuilder dataString = new StringBuilder();  
					for (byte b : data) {  
						dataString.append(String.format("%02X", b));  
					}
					String rd = dataString.toString();
					// Header search runs on the hex text. idx is the hex position two past the
					// match, so idx/2 is the byte offset just after FA. Every buffered packet
					// except the current one, which starts the new frame, goes to the SDK. On the
					// first header mset is reduced to the current packet.
					if(rd.contains("FA200158")){
						if(mflag){
							int lastIndex = mset.size()-1;//只传送新帧之前的帧
							for(int i=0;i<lastIndex;i++){
								operation.SendDataIntoSDK(mset.get(0), 20);
								mset.remove(0);
							}
						} else {
							mset.clear();
							mset.add(data);
						}
						mflag =true;
						int idx = rd.indexOf("FA200158") + 2;
						// Swaps the header packet's +20 for the b bytes before FA, so mcount
						// becomes the byte length of the frame that just ended. Example: 17 bytes
						// after an FA at byte 3, 16 full packets, then FA at byte 3 again gives
						// 17+320+20-21+4 = 340.
						mcount -= 21;
						mcount += idx / 2;
						// The sequence byte sits 5 bytes after FA and is read as unsigned 0 to 255
						// through the hex round trip; -1 if it falls past this packet.
						int seqIndex = idx / 2 + 4;
						mindraySeq = seqIndex < data.length
								? Integer.parseInt(String.format("%02X", data[seqIndex]), 16)
								: -1;
						// A frame shorter than 340 bytes or not a multiple of 20 is reported at
						// once as loop -1 and its sequence is not recorded. This includes the
						// first header after a connect, where mcount comes out negative.
						if(mcount < 340 || mcount % 20 !=0){
							sendBroadcast(new Intent(ACTION_OTHER_COM_DATA).putExtra("loop", -1 ));
						} else {
							// Only a changed sequence in 0 to 59 is recorded. The first valid one
							// after a connect sends no loop message, since there is nothing to
							// compare it with.
							if(mindraySeq!=lastMindraySeq){//新帧收到
								if(mindraySeq>=0&&mindraySeq<=59){//在0~59合法范围数据
									Date now = new Date();
									if(lastMindraySeq!=-1){//判断是否有上一次的数据
										// Rules: a step of 1 within 2 s gives 0, and a step of n>1
										// within n+1 s gives n. A backward step is a wrap,
										// accepted when elapsed seconds lie between 57+seqdif and
										// 61+seqdif, giving seqdif+60. Example: 58 then 2 gives
										// seqdif -56, a 1 to 5 s window, and loop 4; 59 then 0
										// gives 0. Anything else stays -1.
										int seqdif = mindraySeq - lastMindraySeq;//相邻帧差值
										int loop = -1;
										if(seqdif == 1){//连续1帧
											long timeDiff = now.getTime()-lastMindrayDate.getTime();//与上一次相隔时间
											if( timeDiff <= 2 * 1000 && mcount >= 340 && mcount % 20 ==0){
												loop = 0;
											}
											
										} else if (seqdif > 0){//前一次收到的序号小，比如01,或者20
											long timeDiff = now.getTime()-lastMindrayDate.getTime();//与上一次相隔时间
											if(timeDiff <= (seqdif + 1)*1000){
												loop = seqdif;
											}
										} else {//前一次收到的序号大，比如59,30或者9，01，需要判断是否发生了循环
											long timeDiff = now.getTime()-lastMindrayDate.getTime();//与上一次相隔时间
											
										    if(timeDiff <= (seqdif + 60 + 1) * 1000 && timeDiff >= (58 + seqdif - 1) * 1000){//循环了
										    	loop = seqdif + 60;
										    	if(seqdif == -59 && mindraySeq == 0 && lastMindraySeq == 59 ){
										    		loop = 0;//循环一次
										    	}
										    }
										}
										// Posted to the main handler with a 500 ms delay, while -1
										// above is broadcast at once from this thread, so a later
										// -1 can arrive before an earlier delayed value.
										Message msg = handler.obtainMessage();
										msg.what = 15874;
										msg.obj = loop;
										handler.sendMessageDelayed(msg, 500);
									}
									lastMindrayDate = now;
									lastMindraySeq = mindraySeq;
								}
							}
						}
						// Restarts mcount as the bytes from FA to the end of this packet,
						// (42-idx)/2 = 20-b; with FA at byte 3 that is 17.
						mcount = 0;
						int newlen = 42 - idx;
						mcount += newlen / 2;
					} 
					// The packet's 5A 5A 12 frames also go to the timer's state machine.
					synchronized (receivedQueue) {
						for (int i = 0; i < data.length; i++)
							receivedQueue.offer(data[i]);
					}
					// Type 6 never reaches the parsing below.
					return;
				}
				
				if (data.length == 0) {
					return;
				}
				// Shifting the sign-extended byte right then left keeps its high nibble, so this
				// matches exactly 0x80 to 0x8F. The first match per connection sets deviceType 1
				// and broadcasts it once; isFirstNotifyType is reset on each state change.
				if ((data[0] >> 4 << 4) == (byte) 0x80) {
					if (isFirstNotifyType) {
						isFirstNotifyType = false;
						Intent intentStartWrite = new Intent(
								"com.valrovan.damingecg.UPDATE_DEVICE_TYPE");
						intentStartWrite.putExtra("type", 1);
						sendBroadcast(intentStartWrite);
						deviceType = 1;
					}
					// The handler reads up to index 19, so shorter 8X packets are dropped.
					if (data.length < 20) {
						return;
					}
					wrongFrame = 0;
					// 8X and FX packets share one handler queue, so the handler sees them in
					// arrival order.
					Message msg = handler.obtainMessage();
					msg.what = TRANS_DATA;
					msg.obj = data;
					handler.sendMessage(msg);
				}
				 else if ((data[0] >> 4 << 4) == (byte) 0xF0 && data[0] != (byte) 0xFF) {

					// FX packets close a batch. 0xFF is excluded because FF 50 replies start with
					// it.
					if (data.length < 20) {
						return;
					}
					wrongFrame = 0;

					Message msg = handler.obtainMessage();
					msg.what = READY_FOR_SPECIAL;
					msg.obj = data;
					handler.sendMessage(msg);

				}  else if (data.length >= 10 && data[0] == (byte) 0x6A
						&& data[1] == (byte) 0x6A) {
					// Accepted only if bytes 2,4,6,8 average to byte 2 and bytes 3,5,7,9 to byte 3
					// under integer division; storage is unsigned byte 2 over 256. Example:
					// 64,1,64,1,64,1,64,1 passes and gives 0.25.
					int tempMax = data[3] + data[5] + data[7] + data[9];
					int tempMin = data[2] + data[4] + data[6] + data[8];
					if (data[2] == tempMin / 4 && data[3] == tempMax / 4) {
						float deviceStorage = Program.byteToInt(data[2]) / 256f;
						GlobalStatus.getInstance().setDeviceStorage(
								deviceStorage);
						Intent intentStorage = new Intent(
								"com.valrovan.damingecg.UPDATE_DEVICE_STORAGE");
						intentStorage.putExtra("data", deviceStorage);
						sendBroadcast(intentStorage);
					}
				} else if (data.length >= 4 && data[0] == 0x70 && data[1] == 0x00) {
					final byte data70[] = new byte[] { data[2], data[3] };
					Intent intentQuestion = new Intent(
							"com.valrovan.damingecg.ACTION_RECEIVE_70");
					intentQuestion.putExtra("data", data70);
					sendBroadcast(intentQuestion);
					deviceHeartTimes ++;
					if(deviceHeartTimes >= 5 ){
						BleConnectionService.mBleState = BleConnectionService.STATE_NOTIFYING;
						Intent intentdata = new Intent(ACTION_GATT_DATA_ALIVE);
						sendBroadcast(intentdata);
						deviceHeartTimes = 0;
					}
				} else {
					// Everything else is queued raw for the state machine.
					synchronized (receivedQueue) {
						for (int i = 0; i < data.length; i++)
							receivedQueue.offer(data[i]);
					}
				}
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			GlobalStatus.getInstance().setRssi(rssi);
			final Intent intent = new Intent(ACTION_GATT_RSSI);
			intent.putExtra("data", rssi);
			sendBroadcast(intent);
			// A weakness setting of 0 with RSSI below -85 dBm shows the weak-signal toast.
			if (settingInfo.getWeaknessNotification() == 0 && rssi < -85) {
				UIUtil.setMessage(handler, SEND_RSSI);
			}
		}
	};

	/**
	 * Runs off the main thread and posts SEND_A with "1", which makes the handler show a short
	 * toast.
	 */
	class SendAlarm extends Thread {
		@Override
		public void run() {
			String change = "\"" + DateUtilSDF.format(new Date(), "yyyy-MM-dd HH:mm:ss") + "\"";
			String strArr = "[{username:\"" + mName
					+ "\",alertType:\"5\",alertTime:" + change
					+ ",value:\"1\",deviceNumber:\"1\"}]";
			Message msg = Message.obtain();
			msg.what = SEND_A;
			msg.obj = "1";
			handler.sendMessage(msg);
		}
	}

	private Thread alarmThread;
	Timer guardianTimer;
	/**
	 * Built on the application context with the TYPE_SYSTEM_ALERT window type, so it can appear
	 * from a service; the platform requires the overlay permission for that.
	 */
	private void showBox(Context context) {
		 AlertDialog.Builder builder = new AlertDialog.Builder(
		 getApplicationContext());
		 builder.setTitle("Title");
		 builder.setMessage("This is message");
		 builder.setNegativeButton("OK", null);
		 Dialog dialog = builder.create();
		 dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		 dialog.show();
	}

	private void showAlert() {
		showBox(getApplicationContext());
	}

	/*
	 * 按UUID查找GattCharacteristic
	 */
	BluetoothGattCharacteristic getCharacteristicByUUID(
			ArrayList<ArrayList<BluetoothGattCharacteristic>> list, String uuid) {
		// Linear search over every service's characteristics; returns the first case-insensitive
		// UUID match, or null when there is none.
		ArrayList<BluetoothGattCharacteristic> targetList;
		BluetoothGattCharacteristic targetChar;
		for (int i = 0; i < list.size(); i++) {
			targetList = list.get(i);
			for (int j = 0; j < targetList.size(); j++) {
				targetChar = targetList.get(j);
				if (targetChar.getUuid().toString().equalsIgnoreCase(uuid))
					return targetChar;
			}
		}
		return null;
	}

	boolean isFirstNotifyType = true;// 用于检测设备类型的標志位

	/**
	 * Runs on the timer thread and consumes bytes one at a time. Ready frames are kept only if
	 * they are 17 bytes and do not start with 0x70 (112); each is prefixed with 5A 5A 12 to make
	 * 20 bytes. The 25 ms sleep per frame delays the next tick, since Timer runs tasks one at a
	 * time: 40 frames keep this thread busy for 1 s.
	 */
	private void processReceivedByte() {
		for (int i = 0; i < receivedNumber; i++) {
			frameStateMachine.consume(receivedBuffer[i]);
			if (frameStateMachine.isFrameReady()) {
				final byte[] frame = frameStateMachine
						.getFrame();
				if (frame.length == 17// data帧
						&& Program.convertByteToUnsignedInt(frame[0]) != 112) {// 滤除0x70帧
					final byte[] data = new byte[frame.length + 3];
					data[0] = 90;
					data[1] = 90;
					data[2] = 18;
					for (int j = 0; j < frame.length; j++) {
						data[j + 3] = frame[j];
					}
					Intent intent = new Intent(ACTION_DATA_AVAILABLE);
					intent.putExtra("langlangdata", data);
					sendBroadcast(intent);
					try {
						Thread.sleep(25);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mDataCount++;
					if (mDataCount >= 75) {
						Intent intentdata = new Intent(ACTION_GATT_DATA_ALIVE);
						sendBroadcast(intentdata);
						mDataCount = 0;
					}
				}
			}
		}
	}

	/**
	 * Listens for calorie, upload-flag, user-data and constant updates.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.valrovan.damingecg.UPDATE_CAL");
		filter.addAction("com.valrovan.damingecg.UPDATE_UPLOAD_FLAG");
		filter.addAction("com.valrovan.damingecg.UPDATE_USERDATA");
		filter.addAction("com.valrovan.damingecg.UPDATE_CONSTANT");
		// Only the app sends these.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter, Constant.BROADCAST_PERMISSION, null);
		}
	}

	private void broadcastUpdate(String action) {
		sendBroadcast(new Intent(action));
	}

	/**
	 * Runs on the main thread. UPDATE_CAL ignores 0. UPDATE_USERDATA replaces userData, with null
	 * if the extra is absent. UPDATE_CONSTANT resets the static socket state exactly as
	 * onStartCommand does, with the port back to 80.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valrovan.damingecg.UPDATE_CAL".equals(action)) {
				int data = intent.getIntExtra("data", 0);
				if (data != 0)
					GlobalStatus.getInstance().setCalories(data);
			} else if ("com.valrovan.damingecg.UPDATE_UPLOAD_FLAG".equals(action)) {
				GlobalStatus.getInstance().setCanshow(true);
				GlobalStatus.getInstance().setUploadfail(false);
			} else if ("com.valrovan.damingecg.UPDATE_USERDATA".equals(action)) {
				UserData data = (UserData) intent
						.getSerializableExtra("data");
				userData = data;
			} else if ("com.valrovan.damingecg.UPDATE_CONSTANT".equals(action)) {
				Constant constant = (Constant) intent
						.getSerializableExtra("data");
				Constant.setConstant(constant);
				WebSocketHttpRequester.socket = null;
				WebSocketHttpRequester.outStream = null;
				WebSocketHttpRequester.result = null;
				WebSocketHttpRequester.port = 80;
				WebSocketHttpRequester.host = null;
				WebSocketHttpRequester.url = null;
				WebSocketHttpRequester.address = null;
				BaseApplication.resetSocketRequester();
			}
		}

	};

	/**
	 * Created while the service is constructed on the main thread, so every message runs there one
	 * at a time. That keeps received25 and the oldSeq fields on a single thread.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == SEND_A) {
				String retData = msg.obj.toString();
				
				if ("1"
						.equals(retData)) {
					Toast.makeText(getApplicationContext(), "",
							Toast.LENGTH_SHORT).show();
				} else {
					alarmThread = new SendAlarm();
					alarmThread.start();
				}
			} else if(msg.what == 15874){
				int loop = (Integer)msg.obj;
				final Intent intent = new Intent(ACTION_OTHER_COM_DATA);
				intent.putExtra("loop", loop);
				sendBroadcast(intent);
			} else if (msg.what == TRANS_DATA) {
				byte[] data = (byte[]) msg.obj;

				// The first 8X packet only records its sequence and is then appended below.
				if (oldSeq8X == -1) {
					oldSeq8X = Program.convertByteToUnsignedInt(data[1]);
					oldSeq8XTime = new Date();
				} else {
					int nextSeq = Program.convertByteToUnsignedInt(data[1]);
					Date now = new Date();
					long timeDifference = (now.getTime() - oldSeq8XTime
							.getTime());

					// The sequence advances by 2 per packet, because each packet later expands
					// into frames numbered seq and seq+1; -254 is the wrap, as in 254 to 0.
					int seqDelta = nextSeq - oldSeq8X;
					if (seqDelta == 2 || seqDelta == -254) {
						/*
						 * 接收到的包编号顺序或者为上一包的下一个编号
						 */
						oldSeq8X = nextSeq;
						oldSeq8XTime = now;
					} else if (seqDelta > 48) {
						/*
						 * 由于该编号与上一个编号相差超过24，清空收到的数据包
						 */
						received25.clear();

						oldSeq8X = nextSeq;
						oldSeq8XTime = now;
						return;
					} else {
						// A full buffer of 24 that receives another out-of-step 8X packet is
						// discarded.
						if (received25.size() >= 24) {
							// 数据丢失
							/*
							 * 清除延时队列里的数据，置oldSeq8X为今次收到的包的序号以备收集信息。
							 */
							received25.clear();

							oldSeq8X = nextSeq;
							oldSeq8XTime = now;
							return;
						} else {
							// The gap does not fit the remaining slots. Example: 20 buffered and a
							// step of 10 need 5 slots but only 4 remain, so everything is cleared.
							if (seqDelta / 2 > 24 - received25.size()) {
								received25.clear();

								oldSeq8X = nextSeq;
								oldSeq8XTime = now;
								return;
							} else {
								// 用全零包补齐丢失的包
								for (int i = 0; i < seqDelta / 2 - 1; i++) {
									byte[] virtualPacket = new byte[] { -114,
											(byte) (oldSeq8X + (i + 1) * 2), 0,
											0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
											0, 0, 0, 0, 0 };
									received25.add(virtualPacket);
								}
								oldSeq8X = nextSeq;
								oldSeq8XTime = now;
							}
						}
					}
				}
				// The 25th slot is reserved for the FX packet.
				if (received25.size() < 25) {
					received25.add(data);
				}

			}
			// A batch is emitted only with exactly 24 entries and an FX sequence that is the first
			// seen, or +1, or the -65535 wrap; anything else is discarded. oldSeqFX is updated
			// even on a discard, so the next consecutive FX packet can pass.
			if (msg.what == READY_FOR_SPECIAL) {
				byte[] data = (byte[]) msg.obj;

				int nextSeq = Program.bytesToInt(data[18], data[19]);
				if (received25.size() == 24) {
					int seqDelta = nextSeq - oldSeqFX;
					if (oldSeqFX == -1) {
						received25.add(data);
						received25ForTrans.clear();
						// The copy lets received25 be cleared before the batch message runs.
						for (int i = 0; i < 25; i++) {
							received25ForTrans.add(received25.get(i));
						}
						Message msg1 = handler.obtainMessage();
						msg1.what = TRANS_DATA_SPECIAL;
						msg1.obj = received25ForTrans;
						handler.sendMessage(msg1);
						received25.clear();

					} else if (seqDelta == 1 || seqDelta == -65535) {
						received25.add(data);
						received25ForTrans.clear();
						for (int i = 0; i < 25; i++) {
							received25ForTrans.add(received25.get(i));
						}
						Message msg1 = handler.obtainMessage();
						msg1.what = TRANS_DATA_SPECIAL;
						msg1.obj = received25ForTrans;
						handler.sendMessage(msg1);
						received25.clear();
					} else {
						received25.clear();
					}

				} else {
					received25.clear();
				}
				oldSeqFX = nextSeq;
			}
			if (msg.what == SEND_RSSI) {
				MyToast.show(
						BluetoothLeService.this.getApplication(),
						"",
						true, 0, R.raw.ble_rssi).show();	
			}
			if (msg.what == SEND_DISCONNECTED) {
				MyToast.show(
						BluetoothLeService.this.getApplication(),
						"",
						true, 0, R.raw.ble_deconected).show();	
			}
			 // Each of the 24 packets becomes two 20-byte frames: 5A 5A 12, then ECG_LOST for a
			 // 0x8E placeholder or ECG otherwise, then sequence temp[1] or temp[1]+1. Samples come
			 // from packet bytes 2-10 and 11-19, each 3 bytes giving 4, with byte 19 = 0xC0 plus
			 // the low nibble of the first byte. Two status frames follow, 50 frames in all.
			 if(msg.what == TRANS_DATA_SPECIAL){
			
				 ArrayList<byte[]> data = (ArrayList<byte[]>) msg.obj;
				 byte [] last = data.get(24);
				 byte[] generatedFrame = new byte[20];
				
				//全部恢复
				 for (int i = 0; i < 24; i++) {
				 byte [] temp = data.get(i);
					 generatedFrame[0] = 90;
					 generatedFrame[1] = 90;
					 generatedFrame[2] = 18;
					 if(temp[0] == -114){
						 generatedFrame[3] = FrameAnalyzer.TYPE_ECG_LOST;
					 }else{
						 generatedFrame[3] = FrameAnalyzer.TYPE_ECG;
					 }
					 generatedFrame[4] = temp[1];
				
					 generatedFrame[5] = Program.restore0x80(temp[2]);
					 generatedFrame[6] = Program.restore0x03(temp[2], temp[3]);
					 generatedFrame[7] = Program.restore0x08(temp[3], temp[4]);
					 generatedFrame[8] = Program.restore0x3F(temp[4]);
					 generatedFrame[9] = Program.restore0x80(temp[5]);
					 generatedFrame[10] = Program.restore0x03(temp[5], temp[6]);
					 generatedFrame[11] = Program.restore0x08(temp[6], temp[7]);
					 generatedFrame[12] = Program.restore0x3F(temp[7]);
					 generatedFrame[13] = Program.restore0x80(temp[8]);
					 generatedFrame[14] = Program.restore0x03(temp[8], temp[9]);
					 generatedFrame[15] = Program.restore0x08(temp[9], temp[10]);
					 generatedFrame[16] = Program.restore0x3F(temp[10]);
					 generatedFrame[17] = (byte) 0;
					 generatedFrame[18] = (byte) 0;
					 generatedFrame[19] = (byte) (192
					 + (temp[0] & 0x0f));
						// generatedFrame is reused, which is allowed because its bytes are copied
						// into the queue by value before being overwritten.
						synchronized (receivedQueue) {
							for (int u = 0; u < generatedFrame.length; u++){
								receivedQueue.offer(generatedFrame[u]);
							}
						}
					 generatedFrame[0] = 90;
					 generatedFrame[1] = 90;
					 generatedFrame[2] = 18;
					 if(temp[0] == -114){
						 generatedFrame[3] = FrameAnalyzer.TYPE_ECG_LOST;
					 }else{
						 generatedFrame[3] = FrameAnalyzer.TYPE_ECG;
					 }
					 generatedFrame[4] = (byte) (temp[1] + 1);
					 generatedFrame[5] = Program.restore0x80(temp[11]);
					 generatedFrame[6] = Program.restore0x03(temp[11], temp[12]);
					 generatedFrame[7] = Program.restore0x08(temp[12], temp[13]);
					 generatedFrame[8] = Program.restore0x3F(temp[13]);
					 generatedFrame[9] = Program.restore0x80(temp[14]);
					 generatedFrame[10] = Program.restore0x03(temp[14], temp[15]);
					 generatedFrame[11] = Program.restore0x08(temp[15], temp[16]);
					 generatedFrame[12] = Program.restore0x3F(temp[16]);
					 generatedFrame[13] = Program.restore0x80(temp[17]);
					 generatedFrame[14] = Program.restore0x03(temp[17], temp[18]);
					 generatedFrame[15] = Program.restore0x08(temp[18], temp[19]);
					 generatedFrame[16] = Program.restore0x3F(temp[19]);
					 generatedFrame[17] = (byte) 0;
					 generatedFrame[18] = (byte) 0;
					 generatedFrame[19] = (byte) (192
					+  (temp[0] & 0x0f));
					 
					 synchronized (receivedQueue) {
							for (int u = 0; u < generatedFrame.length; u++){
								receivedQueue.offer(generatedFrame[u]);
							}
					}

				}
				 
				 // STATUS_1 carries FX bytes 1 to 9 at positions 4 to 12, padded with 0xAA.
				 generatedFrame[0] = 90;
				 generatedFrame[1] = 90;
				 generatedFrame[2] = 18;
				 generatedFrame[3] = FrameAnalyzer.TYPE_STATUS_1;
				 generatedFrame[4] = last[1];
				 generatedFrame[5] = last[2];
				 generatedFrame[6] = last[3];
				 generatedFrame[7] = last[4];
				 generatedFrame[8] = last[5];
				 generatedFrame[9] = last[6];
				 generatedFrame[10] = last[7];
				 generatedFrame[11] = last[8];
				 generatedFrame[12] = last[9];
				 generatedFrame[13] = (byte) 0xAA;
				 generatedFrame[14] = (byte) 0xAA;
				 generatedFrame[15] = (byte) 0xAA;
				 generatedFrame[16] = (byte) 0xAA;
				 generatedFrame[17] = (byte) 0xAA;
				 generatedFrame[18] = (byte) 0xAA;
				 generatedFrame[19] = (byte) 0xAA;

					synchronized (receivedQueue) {
						for (int u = 0; u < generatedFrame.length; u++){
							receivedQueue.offer(generatedFrame[u]);
						}
					}
				 
				 // STATUS_2 repeats FX byte 1 at position 4 and then carries bytes 10 to 19, which
				 // include the FX sequence, padded with 0xAA.
				 generatedFrame[0] = 90;
				 generatedFrame[1] = 90;
				 generatedFrame[2] = 18;
				 generatedFrame[3] = FrameAnalyzer.TYPE_STATUS_2;
				 generatedFrame[4] = last[1];
				 generatedFrame[5] = last[10];
				 generatedFrame[6] = last[11];
				 generatedFrame[7] = last[12];
				 generatedFrame[8] = last[13];
				 generatedFrame[9] = last[14];
				 generatedFrame[10] = last[15];
				 generatedFrame[11] = last[16];
				 generatedFrame[12] = last[17];
				 generatedFrame[13] = last[18];
				 generatedFrame[14] = last[19];
				 generatedFrame[15] = (byte) 0xAA;
				 generatedFrame[16] = (byte) 0xAA;
				 generatedFrame[17] = (byte) 0xAA;
				 generatedFrame[18] = (byte) 0xAA;
				 generatedFrame[19] = (byte) 0xAA;
					synchronized (receivedQueue) {
						for (int u = 0; u < generatedFrame.length; u++){
							receivedQueue.offer(generatedFrame[u]);
						}
					}
			 }
		}
	};

	/**
	 * Reads userName from the first element of the JSON array stored under userinfo. Any failure,
	 * such as nothing being stored, leaves mName unchanged.
	 */
	private void mappingData() {
		peopledatas = getSharedPreferences("peopleinfo_llx", Context.MODE_PRIVATE);
		String myinfo_json = peopledatas.getString("userinfo", "");
		try {
			myinfo_json = new JSONArray(myinfo_json).getJSONObject(0)
					.getString("userName");

			mName = (myinfo_json);
		} catch (Exception e) {
		}
	}

	public BluetoothAdapter getBluetoothAdapter() {
		return mBluetoothAdapter;
	}

	/**
	 * Each tick drains the queue under its lock, then processes the bytes outside it, so producers
	 * are not held up by the 25 ms sleeps.
	 */
	public void startTimer() {
		mTask = new TimerTask() {
			@Override
			public void run() {
				synchronized (receivedQueue) {
					receivedNumber = 0;
					int size = receivedQueue.size();
					for (int i = 0; i < size; i++) {
						// Bytes beyond 10240 are not polled and stay queued for the next tick.
						if (i < receivedBuffer.length) {
							receivedBuffer[i] = receivedQueue.poll();
							receivedNumber++;
						}
					}
				}
				processReceivedByte();
			}
		};
		mTimer.schedule(mTask, 1000, 500);
	}

	/**
	 * Cancels without nulling mTimer; a later startTimer would throw IllegalStateException, since
	 * a cancelled Timer takes no new tasks.
	 */
	public void cancelTimer() {
		mTimer.cancel();
	}

	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * Enables notification locally, then writes the client configuration descriptor when the
	 * characteristic has one. The write completes in onDescriptorWrite, which broadcasts REMOVE or
	 * REPOST.
	 */
	public void setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(
				characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID
				.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
		if (descriptor != null) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			try {
				mBluetoothGatt.writeDescriptor(descriptor);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Retrieves a list of supported GATT services on the connected device. This
	 * should be invoked only after {@code BluetoothGatt#discoverServices()}
	 * completes successfully.
	 * 
	 * @return A {@code List} of supported services.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		if (mBluetoothGatt == null)
			return null;
		List<BluetoothGattService> list;
		try {
			list = mBluetoothGatt.getServices();
		} catch (Exception e) {
			list = null;
			e.printStackTrace();
		}
		return list;
	}

	// ECG模式为1时每25帧读取一次rssi，否则每帧读取
	private void sendRssi() {
		int timer = 1;
		if (GlobalStatus.getInstance().getCurrentECGMode() == 1) {
			timer = 25;
		}
		// In mode 1, every 25th notification triggers a read and the count restarts from 0.
		countFrame++;
		if (countFrame >= timer) {
			getRssiVal();
			countFrame = 0;
		}
	}

	/**
	 * Start RSSI ACTION_GATT_RSSI action will show up with the value of
	 * connected device
	 * 
	 * @return
	 */
	public boolean getRssiVal() {
		if (mBluetoothGatt == null)
			return false;
		return mBluetoothGatt.readRemoteRssi();
	}

	/**
	 * The address must have 17 characters, the XX:XX:XX:XX:XX:XX form. If a client already exists,
	 * this call only tears it down, waiting up to 1 s, and returns false, so the caller must call
	 * again to open a new link.
	 */
	public boolean connect(final String address) {
		synchronized (gattLock) {
			if (address.length() != 17) {
				return false;
			}
			if (mBluetoothGatt != null) {
				long now = System.currentTimeMillis();
				while (System.currentTimeMillis() - now < 1000) {
					System.out.println("gatt not null!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					Program.logToSDCard(DateUtilSDF.format(new Date(), "yyyy-MM-dd HH:mm:ss.SSS") + "  gatt not null " + mBluetoothGatt.getDevice().getName() + "  " + mBluetoothGatt.getDevice().getAddress() + "\n", "MindrayStatus.txt");
					if (mBluetoothGatt == null)
						return false;
					int recode = mBluetoothManager.getConnectionState(mBluetoothGatt.getDevice(), BluetoothProfile.GATT);
					Program.logToSDCard(DateUtilSDF.format(new Date(), "yyyy-MM-dd HH:mm:ss.SSS") + "  stop service " + recode + "\n", "MindrayStatus.txt");
					if (recode == BluetoothProfile.STATE_DISCONNECTED) {
						mBluetoothGatt.close();
						mBluetoothGatt = null;
						
						break;
					}

					if (mBluetoothManager.getConnectionState(mBluetoothGatt.getDevice(),
									BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
						mBluetoothGatt.disconnect();
					}
				}
				return false;
			}
			// device is looked up again when the address differs from the one it was found for.
			if(device == null || !address.equals(device.getAddress())){
				device = mBluetoothAdapter.getRemoteDevice(address);
			}
			if (mBluetoothAdapter == null || address == null) {
				Program.logToSDCard(DateUtilSDF.format(new Date(), "yyyy-MM-dd HH:mm:ss.SSS") + "  adapter address null \n", "MindrayStatus.txt");
				return false;
			}
			if (device == null) {
				Program.logToSDCard(DateUtilSDF.format(new Date(), "yyyy-MM-dd HH:mm:ss.SSS") + "  device null \n", "MindrayStatus.txt");
				return false;
			}
			Program.logToSDCard(DateUtilSDF.format(new Date(), "yyyy-MM-dd HH:mm:ss.SSS") + "  " + device.getName() + "  " + device.getAddress() + "\n", "MindrayStatus.txt");
			// autoConnect false requests a direct connection; the outcome arrives in
			// onConnectionStateChange.
			mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
			Log.d(TAG, "rying to create a new connection.");
			mBluetoothDeviceAddress = address;
			mConnectionState = STATE_CONNECTING;
			return true;
		}
	}

	/**
	 * Not guarded by gattLock. For the same address with an existing client it reuses that client
	 * through BluetoothGatt.connect; otherwise it creates a new client for the address.
	 */
	public boolean connectForReconnect(final String address) {
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}

		if (mBluetoothDeviceAddress != null
				&& address.equals(mBluetoothDeviceAddress)
				&& mBluetoothGatt != null) {
			if (mBluetoothGatt.connect()) {
				mConnectionState = STATE_CONNECTING;
				return true;
			} else {
				return false;
			}
		}
		final BluetoothDevice device = mBluetoothAdapter
				.getRemoteDevice(address);
		if (device == null) {
			return false;
		}
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		Log.d(TAG, "Trying to create a new connection.");
		mBluetoothDeviceAddress = address;
		mConnectionState = STATE_CONNECTING;
		return true;
	}

	/**
	 * Returns once the client is closed, or after 1 s with the client still open.
	 */
	public void disconnect() {
		synchronized (gattLock) {
			if (mBluetoothAdapter == null || mBluetoothGatt == null) {
				return;
			}
			long now = System.currentTimeMillis();
			while (System.currentTimeMillis() - now < 1000) {
				Program.logToSDCard(DateUtilSDF.format(new Date(), "yyyy-MM-dd HH:mm:ss.SSS") + "  gatt not null " + mBluetoothGatt.getDevice().getName() + "  " + mBluetoothGatt.getDevice().getAddress() + "\n", "MindrayStatus.txt");
				if (mBluetoothGatt == null)
					return;
				int recode = mBluetoothManager.getConnectionState(mBluetoothGatt.getDevice(), BluetoothProfile.GATT);
				Program.logToSDCard(DateUtilSDF.format(new Date(), "yyyy-MM-dd HH:mm:ss.SSS") + "  stop service " + recode + "\n", "MindrayStatus.txt");
				if (recode == BluetoothProfile.STATE_DISCONNECTED) {
					mBluetoothGatt.close();
					mBluetoothGatt = null;
					return;
				}

				if (mBluetoothManager.getConnectionState(mBluetoothGatt.getDevice(),
								BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
					mBluetoothGatt.disconnect();
				}
			}
		}
	}

	/**
	 * Only clears receivedQueue; closing the client is left to onDestroy and the disconnect paths.
	 */
	public void close() {
		if (mBluetoothGatt == null) {
			return;
		}
		clearReceivedQueue();
	}

	/**
	 * Does nothing if any argument is null. Completion arrives in onCharacteristicWrite, which
	 * does nothing.
	 */
	public void writeFrame(BluetoothGattCharacteristic targetChar, byte[] data) {
		if (mBluetoothGatt != null && targetChar != null && data != null) {
			targetChar.setValue(data);
			mBluetoothGatt.writeCharacteristic(targetChar);
		}
	}

	public void wirteCharacteristic(BluetoothGattCharacteristic targetChar) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.writeCharacteristic(targetChar);
	}

	public void clearReceivedQueue() {
		synchronized (receivedQueue) {
			receivedQueue.clear();
		}
	}

	/**
	 * Cached between calls. isNewGatt forces a rebuild from whatever getSupportedGattServices
	 * returns, which may be null before discovery or with no client.
	 */
	public GattServicesInfo getGattServicesInfo(boolean isNewGatt,
			Resources resources) {
		if (gattServicesInfo == null || isNewGatt)
			this.gattServicesInfo = new GattServicesInfo(
					this.getSupportedGattServices(), resources);
		return gattServicesInfo;
	}

	/**
	 * With an intent, userData and Constant are replaced from its extras (null when absent) and
	 * the static socket state is reset. A null intent, as on a sticky restart, only requests init
	 * data.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			UserData data = (UserData) intent.getSerializableExtra("userData");
			userData = data;
			Constant constant = (Constant) intent
					.getSerializableExtra("constantData");
			Constant.setConstant(constant);

			WebSocketHttpRequester.socket = null;
			WebSocketHttpRequester.outStream = null;
			WebSocketHttpRequester.result = null;
			WebSocketHttpRequester.port = 80;
			WebSocketHttpRequester.host = null;
			WebSocketHttpRequester.url = null;
			WebSocketHttpRequester.address = null;
			BaseApplication.resetSocketRequester();
		} else {
			sendBroadcast(new Intent("com.valrovan.damingecg.REQEUST_INIT_DATA"));
		}
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	/**
	 * Same gap logic as TRANS_DATA, but placeholders start with -128. It shares received25 and
	 * oldSeq8X with the handler, so it stays consistent only when run on the handler's thread.
	 */
	class transRunnable implements Runnable {

		byte[] data;

		public transRunnable(byte[] data) {
			this.data = data;
		}

		@Override
		public void run() {
			if (oldSeq8X == -1) {
				oldSeq8X = Program.convertByteToUnsignedInt(data[1]);
				oldSeq8XTime = new Date();
			} else {
				int nextSeq = Program.convertByteToUnsignedInt(data[1]);
				Date now = new Date();

				int seqDelta = nextSeq - oldSeq8X;
				if (seqDelta == 2 || seqDelta == -254) {
					// 如果正常则oldSeq8X变成当前编号，数据包不会被清空，并进入添加这个数据包
					oldSeq8X = nextSeq;
					oldSeq8XTime = now;
				} else if (seqDelta > 48) {
					// 全部清空并且不会进入添加这个数据包
					received25.clear();
					oldSeq8X = nextSeq;
					oldSeq8XTime = now;
					return;
				} else {
					if (received25.size() >= 24
							|| seqDelta / 2 > 24 - received25.size()) {
						// 数据丢失
						received25.clear();
						oldSeq8X = nextSeq;
						oldSeq8XTime = now;
						return;
					} else {
						for (int i = 0; i < seqDelta / 2 - 1; i++) {
							byte[] virtualPacket = new byte[] { -128,
									(byte) (oldSeq8X + (i + 1) * 2), 0, 0, 0,
									0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
									0 };
							received25.add(virtualPacket);
						}
						oldSeq8X = nextSeq;
						oldSeq8XTime = now;
					}
				}
			}
			if (received25.size() < 25)
				received25.add(data);
		}
	}

	/**
	 * Last accepted header sequence (0 to 59) and its arrival time, reset on every connection
	 * state change; -1 means none yet.
	 */
	int lastMindraySeq = -1;
	Date lastMindrayDate;
}
