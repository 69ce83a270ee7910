/*
 * Shows the live heart rate from the device service together with today's hourly averages, and
 * routes to the measuring, device-binding, report and login screens. A broadcast receiver,
 * registered only between onResume and onPause, takes each new rate, buffers it into per-hour
 * SharedPreferences files ("Hour0" to "Hour23", each keyed by Day, Hits and Times) and refreshes
 * the dial or ring view. TestView reads those files back as one average per hour for the bar chart
 * and recomputes today's overall average, which the ring view then uses. A double press of Back
 * within two seconds reports the exit to the server, stops the service and returns to the login
 * screen.
 */
package com.valrovan.damingecg.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.activity.BindECGDeviceActivity;
import com.valrovan.damingecg.activity.HeartRateActivity;
import com.valrovan.damingecg.activity.LoginActivity;
import com.valrovan.damingecg.activity.MainFragmentActivity;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.data.CycleBarParam;
import com.valrovan.damingecg.global.SettingInfo;
import com.valrovan.damingecg.service.GlobalStatus;
import com.valrovan.damingecg.utils.HttpUtils;
import com.valrovan.damingecg.utils.UIUtil;
import com.valrovan.damingecg.view.CycleProcessBarView;
import com.valrovan.damingecg.view.DisplayPeriodHeartRate;
import com.valrovan.damingecg.view.HeartRateTabView;
import com.valrovan.damingecg.view.ReportDatePicker;
import com.valrovan.damingecg.view.ShowMeanTipsView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class EcgFragment extends Fragment {
    // 水平柱状图
    private DisplayPeriodHeartRate mPeriodHeartRateView;
    private CycleProcessBarView mCycleProcessBarView;
    // Tabview
    private HeartRateTabView mHeartRateTabView;
    // 评估提示
    private ShowMeanTipsView mShowMeanTipsView;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Static, so it is shared by every instance; it decides which account-validity flag the report
     * button checks.
     */
    public static boolean showTip = true;
    private String mParam1;
    private String mParam2;
    /**
     * Set true at the end of onCreateView; setUserVisibleHint only redraws once the views it
     * touches have been looked up.
     */
    private boolean isPrepared = false;
    private Activity mTheActivity;
    //Log
    private final String Tag = "ECGFragment";
    private TextView mHeartStatus;

    private SetLoginStatusThread slst;
    int TestTip = 1;
    int mAvergeHits = 0; //Bpm
    /**
     * Counter behind the gate at the top of getHeartRateRecordsPerHour.
     */
    int updateTimes = 0;
    /**
     * Count of samples received, used to flush the buffer to storage on every tenth sample.
     */
    private int times=0;
    /**
     * Sum of the rates received since the last flush.
     */
    private int bufHits = 0;
    /**
     * Last positive rate shown; a new reading only redraws when it differs from this.
     */
    int preHeartRate = 0;

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.button_ecg:
                    //Start Heart Rate Activity
                    Intent answerintent = new Intent(mTheActivity,
                            HeartRateActivity.class);
                    mTheActivity.startActivityForResult(answerintent, 1);
                    break;
                case R.id.scan_ble:
                    //to BindECGDeviceActivity
                    Intent intent = new Intent(mTheActivity,
                            BindECGDeviceActivity.class);
                    mTheActivity.startActivityForResult(intent.putExtra("from", 1), 1);
                    break;
                case R.id.imageButton2:
                    //test cycle progress bar view or tab view
                    if(mHeartRateTabView.getVisibility() == View.INVISIBLE) {
                        mHeartRateTabView.setMaxValue(176);
                        mHeartRateTabView.setMinValue(0);
                        mHeartRateTabView.setStartRadian(150);
                        mHeartRateTabView.setEndRadian(240);
                        mHeartRateTabView.setValue(70);
                        mHeartRateTabView.setVisibility(View.VISIBLE);
                        mCycleProcessBarView.setVisibility(View.INVISIBLE);
                    }else{
                        if(mCycleProcessBarView.getVisibility() == View.INVISIBLE) {
                            mHeartRateTabView.setVisibility(View.INVISIBLE);
                            mCycleProcessBarView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case R.id.readReport_btn:
                    int year, month, day;
                    // Both branches first require a network; showTip picks whether the own account
                    // or the other user's account must still be valid, each with its own message.
                    if (showTip) {
                        if (!HttpUtils.isNetworkAvailable(getActivity())) {
                            UIUtil.setLongToast(mTheActivity, getResources().getString(R.string.no_network));
                            return;
                        } else if (!BaseApplication.userData.isValid) {
                            UIUtil.setLongToast(mTheActivity, BaseApplication.resource.getString(R.string.base_server_outdate7));
                            return;
                        }
                    } else {
                        if (!HttpUtils.isNetworkAvailable(getActivity())) {
                            UIUtil.setLongToast(mTheActivity, getResources().getString(R.string.no_network));
                            return;
                        } else if (!BaseApplication.userData.isOtherUserValid) {
                            UIUtil.setLongToast(mTheActivity, BaseApplication.resource.getString(R.string.report_outdate));
                            return;
                        }
                    }

                    // Default report start date will be yesterday
                    Calendar calendar = Calendar.getInstance();
                    // 24 * 3600 * 1000 is 86,400,000 ms, one day, so the picker opens on
                    // yesterday's date.
                    calendar.setTimeInMillis(System.currentTimeMillis() - (24 * 3600 * 1000));
                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                    day = calendar.get(Calendar.DAY_OF_MONTH);

                    // Init ReportDatePicker when click the button
                    ReportDatePicker dp = new ReportDatePicker(mTheActivity, year, month, day);
                    dp.show();
                    break;
                default:
                    break;
            }

        }
    };


    /**
     * Only param1 is stored; onCreate reads it back from the arguments.
     */
    public static EcgFragment newInstance(String param1) {
        EcgFragment fragment = new EcgFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    public EcgFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
        }
        // Cached here and used by every later step, including the receiver, the listeners and the
        // storage methods.
        mTheActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_ecg, container, false);
        // The view must be focusable in touch mode for keyListener to receive the Back key.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(keyListener);
        WindowManager wm = (WindowManager) mTheActivity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        float density = dm.density;
        int densityDpi = dm.densityDpi;
        // Each view is only looked up while its field is still null, so the dial's 0 to 176 range
        // and starting value are set on the first lookup only.
        if(mPeriodHeartRateView == null){
            mPeriodHeartRateView = (DisplayPeriodHeartRate)view.findViewById(R.id.DisplayPeriodHeartRateView);
        }
        if(mCycleProcessBarView == null){
            mCycleProcessBarView = (CycleProcessBarView)view.findViewById(R.id.CycleProcessBarView);
            Log.e(Tag+"...","mCycleProcessBarView findViewById");
        }
        if(mHeartRateTabView == null){
            mHeartRateTabView = (HeartRateTabView)view.findViewById(R.id.HeartRateTabView);
            mHeartRateTabView.setVisibility(View.VISIBLE);
            mHeartRateTabView.setMaxValue(176);
            mHeartRateTabView.setMinValue(0);
            mHeartRateTabView.setStartRadian(150);
            mHeartRateTabView.setEndRadian(240);
            mHeartRateTabView.setValue(70);
        }
        if(mShowMeanTipsView == null){
            mShowMeanTipsView = (ShowMeanTipsView)view.findViewById(R.id.ecg_show_mean_tips);
        }
        mHeartStatus = (TextView) view.findViewById(R.id.herat_rate_status);
        isPrepared = true;
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Called before super so the first visible hint arrives after onCreateView has set
        // isPrepared, which makes TestView run here.
        setUserVisibleHint(true);
        super.onActivityCreated(savedInstanceState);
        Button onHeartRateActivity = (Button)getView().findViewById(R.id.button_ecg);
        onHeartRateActivity.setOnClickListener(listener);
        Button scanBle = (Button)getView().findViewById(R.id.scan_ble);
        scanBle.setOnClickListener(listener);

        Button test = (Button)getView().findViewById(R.id.imageButton2);
        test.setOnClickListener(listener);

        ImageButton readReportBtn = (ImageButton) getView().findViewById(R.id.readReport_btn);
        readReportBtn.setOnClickListener(listener);

        Button consultBut = (Button) getView().findViewById(R.id.consult_but);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here pairs with the unregistration in onPause, so readings only arrive
        // while the fragment is resumed.
        mTheActivity.registerReceiver(mSyncEcgInfoReceiver, makeSyncEcgIntentFilter());
    }

    @Override
    public void onPause() {
        super.onPause();
        mTheActivity.unregisterReceiver(mSyncEcgInfoReceiver);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.e("TAG2","setUserVisibleHint "+isPrepared+"/ "+isVisibleToUser);
        // Both conditions are needed: before onCreateView the views TestView uses are still null.
        if(isPrepared && isVisibleToUser){
            TestView();
        }
    }

    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onStart() {
        super.onStart();
        TestView();
    }

    /**
     * Fills the legend, rebuilds the hourly bar chart from storage, then redraws the ring and sets
     * the dial to the last rate received, which is 0 before any reading.
     */
    public void TestView(){
        ArrayList<String> showOptions = new ArrayList<String>();
        showOptions.add("#00FF00");
        showOptions.add("#FFFF00");
        showOptions.add("#FF0000");

        ArrayList<String> showTitles = new ArrayList<String>();
        showTitles.add("正常");
        showTitles.add("异常");
        showTitles.add("警告");

        mShowMeanTipsView.setShowItems(showOptions,showTitles);
        mShowMeanTipsView.postInvalidate();


        List<Integer> mHeartRateHits = new ArrayList<Integer>();
        Random random = new Random();
        if(TestTip == 0){
            SharedPreferences sharedPreferences = mTheActivity.getSharedPreferences("Hour0", Context.MODE_PRIVATE);
            ResetTodayRecords(sharedPreferences.getInt("Day", -1));
            times=0;
            TestTip++;
        }
        // Also refreshes mAvergeHits as a side effect, which the receiver later uses as the ring's
        // range.
        getHeartRateRecordsPerHour(mHeartRateHits);

        // Passes the chart its current on-screen size, which is 0 by 0 if it has not been laid out
        // yet.
        mPeriodHeartRateView.setDimension(mPeriodHeartRateView.getWidth(),mPeriodHeartRateView.getHeight());
        mPeriodHeartRateView.setDatas(mHeartRateHits, Color.BLACK);
        CycleBarParam cycleBarParam = new CycleBarParam();
        cycleBarParam.mProgress = 20;
        cycleBarParam.mTargetProgress = random.nextInt(90);
        cycleBarParam.mTitle = "%";
        cycleBarParam.mBackColor = Color.GRAY;
        cycleBarParam.mFrontColor = Color.GREEN;
        cycleBarParam.mTextColor = Color.GREEN;
        cycleBarParam.mStrokeWidth = 50;

        mCycleProcessBarView.SetProcessValue(Color.GRAY,Color.GREEN,Color.GREEN,0,70,30);
        mCycleProcessBarView.postInvalidate();
        mHeartRateTabView.setValue(preHeartRate);
    }

    /**
     * Appends one entry per hour from midnight to the current hour, counting only hours whose
     * stored Day equals today; the entry is that hour's stored Hits divided by Times, or 0 with no
     * samples. Example: Hits 720 with Times 10 gives 72.
     */
    private void getHeartRateRecordsPerHour(List<Integer> datas){
        // Passes when the counter is a multiple of 50 before the increment; the counter is then
        // set back to 0.
        if((updateTimes++)%50 != 0){
            return ;
        }
        updateTimes = 0;
        //Get Current Hour,
        Calendar calendar = Calendar.getInstance();
        int curHour = calendar.get(Calendar.HOUR_OF_DAY);
        // The date as one number, so the same weekday of an earlier week is not today.
        int curDay = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
        boolean isAllEmpty = true;
        int Hits = 0;
        int totalHits = 0;
        for(Integer i = 0; i<=curHour; ++i) {
            SharedPreferences sharedPreferences =
                    mTheActivity.getSharedPreferences("Hour" + i, Context.MODE_PRIVATE);
            int mTimes     = sharedPreferences.getInt("Times",0);
            int mDay       = sharedPreferences.getInt("Day",0);
            Log.e("Hour: Times: ", " "+ i +" "+mTimes);
            if (curDay == mDay) {
                if (mTimes > 0) {
                    int mAverageHit = (sharedPreferences.getInt("Hits", 0) / mTimes);
                    ++Hits;
                    totalHits += mAverageHit;
                    isAllEmpty = false;
                    datas.add(mAverageHit);
                } else {
                    if (!isAllEmpty) {
                        // an hour without samples shows no rate
                        datas.add(0);
                        continue;
                    }
                    datas.add(0);
                }
            }
        }
        // Today's average is the mean of the hourly averages with samples; hours at 72 and 80 give
        // 76. With no samples the previous value is kept.
        if(Hits >0 ) {
            mAvergeHits = totalHits / Hits;
        }
    }
    /**
     * Buffers one positive rate for the current hour. If that hour's file holds another day, all
     * 24 hours are reset to today and this sample is not counted.
     */
    private void setHeartRateRecordsPerHour(int hit) {
        Calendar calendar = Calendar.getInstance();
        int curDay = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
        int curHour = calendar.get(Calendar.HOUR_OF_DAY);
        SharedPreferences sharedPreferences =
                mTheActivity.getSharedPreferences("Hour" + curHour, Context.MODE_PRIVATE );

        int mDay       = sharedPreferences.getInt("Day",-1);
        if (curDay != mDay) {
            ResetTodayRecords(curDay);
        }else {
            SharedPreferences.Editor editor =
                    mTheActivity.getSharedPreferences("Hour" + curHour, Context.MODE_PRIVATE).edit();
            // The buffer and the counter are fields, not kept per hour, so the ten samples flushed
            // together are all credited to the hour current at the tenth one.
            bufHits += hit;
            ++times;
            // Example: after ten samples of 70, Times grows by 10 and Hits by 700, so the stored
            // hour average stays Hits/Times.
            if(times%10 == 0) {
                int Times = sharedPreferences.getInt("Times", 0);
                Times += 10;
                int Hits = sharedPreferences.getInt("Hits", 0);
                Hits += bufHits;
                editor.putInt("Day", curDay);
                editor.putInt("Hits", Hits);
                editor.putInt("Times", Times);
                editor.apply();
                Log.e("Put Heart data: ", " " + Hits + " " + Times);
                bufHits=0;
            }
        }
    }

    private int getAverageHitsToday(){
        return mAvergeHits;
    }

    /**
     * Writes Day, zero Hits and zero Times to all 24 hour files, so every hour reads as empty for
     * that day.
     */
    void ResetTodayRecords(int day){
        for(int i = 0; i<24; ++i){
            SharedPreferences.Editor editor =
                    mTheActivity.getSharedPreferences("Hour"+i, Context.MODE_PRIVATE ).edit();
            editor.putInt("Day", day);
            editor.putInt("Hits", 0);
            editor.putInt("Times", 0);
            editor.apply();
            Log.e("Reset Heart data: ", "000");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Opens the dialer with the number filled in rather than placing the call.
     */
    public void diallPhone(String mPhoneNumber) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:" + mPhoneNumber);
        intent.setData(data);
        mTheActivity.startActivity(intent);
    }

    /**
     * The four actions handled by mSyncEcgInfoReceiver; each action string must match exactly what
     * the sender broadcasts.
     */
    private static IntentFilter makeSyncEcgIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valrovan.damingecg.UPDATE_HEART_FROM_SERVICE");
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_RESPONSE_BLE_STATE");
        intentFilter.addAction("CONNECT_FAIL");
        return intentFilter;
    }
    /**
     * Handles new rates from the service and the connection-state messages, which only change the
     * status text.
     */
    private final BroadcastReceiver mSyncEcgInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            final String action = i.getAction();
            int curHeartRate;
            if ("com.valrovan.damingecg.UPDATE_HEART_FROM_SERVICE".equals(action)) {
                curHeartRate = i.getIntExtra("heart", 0);
                Log.e("PreHeart "+preHeartRate,"curHeartRate "+curHeartRate);
                // Zero, also the default when the extra is missing, is never stored or shown.
                if(curHeartRate > 0) {
                    setHeartRateRecordsPerHour(curHeartRate);
                }
                if((curHeartRate != preHeartRate) && (curHeartRate>0)) {
                    if(mCycleProcessBarView.getVisibility() == View.VISIBLE){
                        int mGreenColorRange = getAverageHitsToday();
                        // With no stored average yet, the ring falls back to 70.
                        if(mGreenColorRange == 0){
                            mGreenColorRange = 70;
                        }
                        mCycleProcessBarView.SetProcessValue(
                                Color.GRAY,Color.GREEN,Color.GREEN,
                                mGreenColorRange,mGreenColorRange,30);
                        mCycleProcessBarView.postInvalidate();
                    }else{
                        mHeartRateTabView.setValue(curHeartRate);
                        updateHeartStatus(curHeartRate);
                    }
                    preHeartRate = curHeartRate;
                }
            } else if("ACTION_GATT_CONNECTED".equals(action)){
                mHeartStatus.setText("正在连接");
            } else if("ACTION_RESPONSE_BLE_STATE".equals(action)){
                // The state is stored globally first, and the text changes only when it equals
                // BluetoothProfile.STATE_CONNECTED.
                int bleState = i.getIntExtra("data",0);
                    GlobalStatus.getInstance().setBleState(bleState);
                if(GlobalStatus.getInstance().getBleState() == BluetoothProfile.STATE_CONNECTED){
                    mHeartStatus.setText("连接成功");
                }
            }else if("CONNECT_FAIL".equals(action)){
                mHeartStatus.setText("连接失败");
            }
        }
    };
    /**
     * Starts at creation time, so a Back press within two seconds of creation already takes the
     * exit path.
     */
    private long exitTime = System.currentTimeMillis();
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if(event.getAction() == KeyEvent.ACTION_DOWN){
                if(keyCode  == KeyEvent.KEYCODE_BACK){
                    // First press, or one more than 2000 ms after the last, only shows a hint and
                    // restarts the window; a second press inside the window exits.
                    if ((System.currentTimeMillis()-exitTime) > 2000) {
                        UIUtil.setToast(mTheActivity, BaseApplication.resource.getString(R.string.exit_app));
                        exitTime = System.currentTimeMillis();
                    }else {
                        // The status report runs on its own thread because it goes over the
                        // network; the service is then told to stop and the login screen replaces
                        // this activity.
                        slst = new SetLoginStatusThread(MainFragmentActivity.LOGIN_STATUS_EXIT);
                        slst.start();
                        Intent intent = new Intent("STOP_SERVICE");
                        mTheActivity.sendBroadcast(intent);
                        mTheActivity.startActivity(new Intent(mTheActivity, LoginActivity.class));
                        mTheActivity.finish();
                    }
                    return true;
                }
            }
            return false;
        }
    };
    /**
     * Below 40 shows the slow-rate text, above 120 the fast-rate text, and 40 to 120 inclusive the
     * normal text.
     */
    private void updateHeartStatus(int heartValue){
        String temp = "心率正常";
        if(heartValue < 40){
            temp = "心动过缓";
        }else if(heartValue > 120) {
            temp = "心动过速";
        }
        mHeartStatus.setText(temp);
    }
    /**
     * Reads the upload-network setting saved under the current user name; a value of 1 means
     * upload over WiFi only.
     */
    public boolean isUploadWifiOnly() {
        int type = 0;
        SettingInfo settingInfo;
        settingInfo = new SettingInfo(mTheActivity, BaseApplication.userData.myName);
        type = settingInfo.getUploadNetwork();
        //1:only wifi
        return (type == 1);
    }

    /**
     * Sends the user's login status to the server off the main thread.
     */
    class SetLoginStatusThread extends Thread {
        String status;

        public SetLoginStatusThread(String status)
        {
            this.status = status;
        }

        public void run()
        {
            super.run();
            try {
                // Nothing is sent unless the user is logged in online.
                if(BaseApplication.userData.loginMode != BaseApplication.LOGIN_MODE_ONLINE) return;
                String sendDatas="[{username:\""+BaseApplication.userData.myName+"\",status:\""+status+"\"}]";
                int networkType=BaseApplication.getNetworkType();
                // On WiFi it sends and stops; with no network it stops without sending; on any
                // other network it sends only when WiFi-only upload is off.
                if(networkType==BaseApplication.NW_TYPE_WIFI||networkType==BaseApplication.NW_TYPE_NONE){
                    if(networkType==BaseApplication.NW_TYPE_WIFI)
                        BaseApplication.getSocketRequester().send("setLoginStatus", sendDatas, BaseApplication.getNetworkType());
                    return;
                }
                if(isUploadWifiOnly()) return;
                BaseApplication.getSocketRequester().send("setLoginStatus", sendDatas, BaseApplication.getNetworkType());
            } catch(Exception e) {}
        }
    }
}
