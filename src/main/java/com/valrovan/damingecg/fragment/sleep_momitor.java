/*
 * Shows a week of stored sleep records in a fragment: a list of per-weekday summaries, a drawn
 * night in SleepView with a colour legend, and a quality dialog opened by tapping the drawing. The
 * records sit in seven SharedPreferences files named "Slp" plus a weekday number. onCreate clears
 * the stale ones, then onCreateView orders the weekdays with getWeekSeq and turns each file's
 * light and deep minutes into text rows. While the fragment is resumed, an hourly Timer posts to
 * the Handler, which redraws the sleep view two seconds later and moves the shared calendar to the
 * current time. Pressing back twice within two seconds reports an exit status on a background
 * thread and opens the login screen.
 */
package com.valrovan.damingecg.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.activity.LoginActivity;
import com.valrovan.damingecg.activity.MainFragmentActivity;
import com.valrovan.damingecg.adapter.SleepDataAdapter;
import com.valrovan.damingecg.adapter.SleepNewAdapter;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.data.SleepMetaData;
import com.valrovan.damingecg.data.SlpData;
import com.valrovan.damingecg.dialog.SaveDialog;
import com.valrovan.damingecg.dialog.SleepQualityDialog;
import com.valrovan.damingecg.global.SettingInfo;
import com.valrovan.damingecg.manager.SlpDataManager;
import com.valrovan.damingecg.utils.DateUtilSDF;
import com.valrovan.damingecg.utils.Program;
import com.valrovan.damingecg.utils.SDChecker;
import com.valrovan.damingecg.utils.UIUtil;
import com.valrovan.damingecg.view.ShowMeanTipsView;
import com.valrovan.damingecg.view.SleepSketchView;
import com.valrovan.damingecg.view.SleepView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class sleep_momitor extends Fragment{



    /**
     * Handler message ids. Switch labels must differ, so a new id must not reuse 94443, 2165, 4 or
     * 30, the values already handled in handleMessage.
     */
    private static final int UPDATE_SLP_DATA =   94443;
    private static final int UPDATE_TIPS = 2165;
    private TextView wake_up;
    private TextView valid_sleep;
    private ListView listView;

    private TextView evaluates_tw;
    private TextView gotosleep_tw;
    private TextView knowledge_tw;
    private TextView suggest_tw;

    private RelativeLayout titlebg_layout;

    private List<SlpData> drawData;


    private SlpDataManager slpManager;


    /**
     * Set in onCreate. getWeekSeq reads today's weekday from it, and UpdateSleepInfo moves it to
     * the current time on each hourly tick, so a later onCreateView orders the rows from the new
     * day.
     */
    Calendar mCalendar;
    private View mContentView;

    private SharedPreferences sp;

    private String mParam1;
    private String mParam2;

    private SleepNewAdapter sleepNewAdapter;

    private SleepView slpView;

    /**
     * mContext is assigned before the constructor runs, so the SDChecker field initializers below
     * receive this context. A fragment built any other way gets whatever the static field held
     * last.
     */
    public static sleep_momitor  newInstance(Context context, String param1) {
        mContext = context;
        sleep_momitor  fragment = new sleep_momitor();
        Bundle args = new Bundle();
        args.putString(EXTRA_CONTENT, param1);
        fragment.setArguments(args);
        return fragment;
    }


    private static Context mContext;
    private Activity mTheActivity;
    private List<SleepMetaData> metaDataList;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTheActivity = getActivity();
        sp = mTheActivity.getSharedPreferences("sleepData_llx", Context.MODE_PRIVATE);
        slpManager = new SlpDataManager(mTheActivity);
        mCalendar = Calendar.getInstance();
        // Runs before onCreateView reads the Slp files, so the summary rows built there already
        // leave out stale weekdays.
        ReSetSleepRecords();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.activity_sleepitem, null);
        // A view only receives key events while it holds focus, and touch mode needs
        // focusable-in-touch-mode as well, so without these two calls keyListener would never see
        // the back key.
        mContentView.setFocusable(true);
        mContentView.setFocusableInTouchMode(true);
        mContentView.setOnKeyListener(keyListener);

        LinearLayout sleep_main_view = mContentView.findViewById(R.id.sleep_view);
        RecyclerView recyclerView = mContentView.findViewById(R.id.sleep_recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        metaDataList = new ArrayList<>();
        // InitsSleepInfo fills this same list after the adapter is set and before the view is
        // returned.
        recyclerView.setAdapter(new SleepDataAdapter(metaDataList));

        // Must be assigned before InitsSleepInfo, which sets the legend on it.
        mShowMeanTipsView = mContentView.findViewById(R.id.showMeanTipsView);

        InitsSleepInfo();

        drawData = new ArrayList<>();
        slpView = new SleepView(mTheActivity, drawData);

        DisplayMetrics dm = new DisplayMetrics();
        mTheActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The width is the full screen width in pixels. The height fills the parent, so the real
        // size is only known after layout.
        slpView.setLayoutParams(new LinearLayout.LayoutParams(dm.widthPixels, LinearLayout.LayoutParams.MATCH_PARENT));
        sleep_main_view.addView(slpView);
        // A tap on the night shows its sleep sections.
        slpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_sleepDialog();
            }
        });

        // The runnable runs after the view has been laid out, so getHeight and getWidth return
        // measured sizes instead of 0.
        slpView.post(new Runnable() {
            @Override
            public void run() {

                slpView.setHeight(slpView.getHeight());
                slpView.setWidth(slpView.getWidth());
            }

        });


        return mContentView;
    }


    ShowMeanTipsView mShowMeanTipsView;

    /**
     * Builds the legend and one summary row per weekday file, in the order given by getWeekSeq.
     */
    void InitsSleepInfo(){



        // Each colour pairs with the label at the same index in toptip, three entries each.
        ArrayList<String> colors = new ArrayList<String>();
        colors.add("#00FF00");
        colors.add("#0000FF");
        colors.add("#FFFFFF");

        ArrayList<String> toptip = new ArrayList<String>();
        toptip.add("浅睡");
        toptip.add("深睡");
        toptip.add("清醒");

        mShowMeanTipsView.setShowItems(colors,toptip);


        mShowMeanTipsView.invalidate();

        ArrayList<Integer> weekSeqs = new ArrayList<Integer>();
        getWeekSeq(weekSeqs);


        for(int iDay = 0; iDay  < weekSeqs.size(); iDay++){
            SharedPreferences sharedPreferences = mTheActivity.getSharedPreferences("Slp"+weekSeqs.get(iDay), Context.MODE_PRIVATE);
            int lightTime = sharedPreferences.getInt("lightSleep",0);
            int deepTime = sharedPreferences.getInt("deepSleep",0);
            // Values are minutes. With lightSleep 130 and deepSleep 95: total 225 gives 3 h 45
            // min, deep gives 1 h 35 min, light gives 2 h 10 min.
            int sleepTime = lightTime + deepTime;
            int sleepTimeh  = sleepTime/60;
            int sleepTimem = sleepTime %60;

            int deepTimeh = deepTime/60;
            int deepTimem = deepTime%60;

            int lighttimeh = lightTime/60;
            int lighttimem  = lightTime%60;
            String wkDay = sharedPreferences.getString("wkDay","null");
            String disDay = sharedPreferences.getString("date","2018-09-08");
            // A file without "wkDay", such as one cleared by ReSetSleepRecords, adds no row, so
            // the list can hold fewer than seven entries.
            if(wkDay.equals("null")){

            }else{
                String mainInfo = "睡眠总时长" + sleepTimeh+"小时"+sleepTimem + "分钟";
                String mMainSleepInfo = "深睡眠" + deepTimeh +"小时"+  deepTimem+"分钟";
                String mSunSleepInfo = "浅睡眠" +lighttimeh + "小时"+ lighttimem+"分钟";
                SleepMetaData sleepMetaData = new SleepMetaData(wkDay,disDay,mainInfo,mMainSleepInfo+mSunSleepInfo);
                metaDataList.add(sleepMetaData);
            }

        }


    }





    /**
     * Finds the file Slp1 to Slp7 whose stored "wkSeq" equals today's Calendar weekday (1 is
     * Sunday, 7 is Saturday), then lists the other indexes counting down and wrapping. If the
     * match is Slp3, the result is [3, 2, 1, 7, 6, 5, 4].
     */
    private void getWeekSeq(ArrayList<Integer> wkSeq){
        int tmpWeek = mCalendar.get(Calendar.DAY_OF_WEEK);

        int firstSeq = 0;
        // Only the first match is taken. When no file matches, firstSeq stays 0, this loop adds
        // nothing, and the later loops give [7, 6, 5, 4, 3, 2, 1].
        for(int iday = 1; iday <=7; iday++){
            SharedPreferences sharedPreferences = mTheActivity.getSharedPreferences("Slp"+iday, Context.MODE_PRIVATE);
            int wkday  = sharedPreferences.getInt("wkSeq",-1);
            if( tmpWeek == wkday) {
                wkSeq.add(iday);
                firstSeq = iday;
                break;
            }
        }


        for(int i =firstSeq-1; i > 0; i--){
            wkSeq.add(i);
        }

        for ( int j = 7; j >firstSeq ; j--){
            wkSeq.add(j);
        }

    }


    @Override
    public void onResume() {
        super.onResume();

        // A pause without a stop keeps the earlier timer, so it goes before a new one is made.
        cancelSleepDataTimer();
        RequireSleepDataTimer();
    }

    private SleepQualityDialog sleepQualityDialog;
    /**
     * Each tap builds a new non-cancelable dialog and replaces the field, and the handler shows it
     * 500 ms later.
     */
    private void show_sleepDialog(){
        if (mTheActivity!= null) {
            sleepQualityDialog = new SleepQualityDialog(mTheActivity);

            sleepQualityDialog.setCancelable(false);
            handler.postDelayed(showDialog, 500);
        }
    }

    private void dismissDialog(){
        if (sleepQualityDialog!= null){
            sleepQualityDialog.dismiss();
        }
    }
    private Runnable showDialog = new Runnable() {
        @Override
        public void run() {
            sleepQualityDialog.show();
        }
    };


    @Override
    public void onStop() {
        super.onStop();
        cancelSleepDataTimer();
        // The timer stops with the fragment and the dialog is closed, so no hourly message or
        // dialog stays alive while the fragment is not visible.
        dismissDialog();
    }

    /**
     * Posts a redraw of slpView two seconds later, then sets the shared calendar to the current
     * time.
     */
    private void UpdateSleepInfo(){
        int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
        int wkDay = mCalendar.get(Calendar.DAY_OF_WEEK);

        Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                slpView.invalidate();
            }
        };
        handler.postDelayed(updateRunnable,2000);

        mCalendar.setTime(new Date(System.currentTimeMillis()));

    }

    /**
     * Built by a field initializer, so it is bound to the looper of the thread that constructs the
     * fragment. The Timer thread only sends messages here and never touches views itself.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the fragment is detached are dropped, so a late timer
            // tick does not touch views that are gone.
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                case UPDATE_NOTHING:
                    if (uploaDialog != null) {
                        uploaDialog.cancel();
                    }
                    initializeUIData();
                    break;
                case ALERT_SD_STATUS:
                    sdAlert.checkAndAlert();
                    break;
                case UPDATE_SLP_DATA:
                    UpdateSleepInfo();
                    break;
                // This message is accepted but does nothing.
                case UPDATE_TIPS:
                default:
                    break;
            }

        }
    };

  private void initializeUIData(){
  }

    private int mBleState = 0;



    public static final int UPDATE_DATA_GRAPH  =1;

    private static final String EXTRA_CONTENT = "content";


    private final int UPDATE_DATA_KNOWLEDGE = 3;
    private final int UPDATE_NOTHING        = 4;
    private final int UPDATE_DATA_WRANNING  = 5;

    private final int ALERT_SD_STATUS      = 30;

    private final int UPDATA_BLE_STATE     = 40;
    private final int SHARE_IMAGE          = 50;
    private final int SHOW_CAPTURE_SUCCESS = 51;

    private String path_image = Program.getSDLangLangImagePath()+"/sleep_image.png";
    private static final int UPDATA_BLE_STATES =  301;

    private SaveDialog uploaDialog = null;

    private static final int UPDATA_VOLTAGE = 20; //更新电池电量的id

    private static final int UPDATA_RSSI = 21; //更新rssi的id

    /**
     * Field initializers run during construction, so they read mContext and the user name as they
     * stand at that moment.
     */
    SDChecker sdChecker = new SDChecker(mContext,  10L, BaseApplication.userData.myName);
    SDChecker sdAlert = new SDChecker(mContext);

    private Timer timer_1min;

    private Timer timer_1h;

    private float voltage;

    private Bitmap mScreenBitmap = null;



    private  boolean first_come_in = false;

    private boolean show_lly = false;

    private boolean canTouch = true;



    private  LinearLayout more_lly;

    private  final int UPDATE_UNCONNECT = 4855;
    private  final int  UPDATE_C7       = 4856;

    private  String mRole_user     = BaseApplication.userData.userRole;


    private String suggest;
    private String evaluates;
    private String knowledge;

    private  SleepSketchView ssv;


    private int deepSlpTime = 0;

    private int lightSlpTime = 0;

    private final int  FLPeroid = 60000; // 获取数据周期为1分钟.


    private  SetLoginStatusThread slst;

    /**
     * Starts at construction time, so a back press within two seconds of creating the fragment
     * goes straight into the exit flow.
     */
    private  long exitTime = System.currentTimeMillis();
    //按返回键退回登陆页面.
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                // The first press, or any press more than 2000 ms after the last toast, only shows
                // a toast and restarts the window. A second press inside the window exits.
                if (System.currentTimeMillis() - exitTime > 2000) {
                    UIUtil.setToast(mTheActivity, BaseApplication.resource.getString(R.string.exit_app));
                    exitTime = System.currentTimeMillis();
                } else {
                    // The status report runs on its own thread so the network call stays off the
                    // key-event thread. The broadcast, the login screen and the back press then go
                    // ahead without waiting for it.
                    slst = new SetLoginStatusThread(MainFragmentActivity.LOGIN_STATUS_EXIT);
                    slst.start();
                    mTheActivity.sendBroadcast(new Intent("STOP_SERVICE"));
                    mTheActivity.startActivity(new Intent(mTheActivity, LoginActivity.class));
                    mTheActivity.onBackPressed();
                }
                // Consuming the back key keeps the default back handling from also running on the
                // first press.
                return true;
            }
            return false;
        }
    };




    /**
     * Sends one setLoginStatus request for the current user with the given status.
     */
    class SetLoginStatusThread extends Thread{
        String status;
        public SetLoginStatusThread(String status){
            this.status  = status;
        }

        @Override
        public void run() {
            super.run();
            try{
                // Only the online login mode reports a status. Any exception is dropped, so the exit flow
                // still goes on.
                if(BaseApplication.userData.loginMode != BaseApplication.LOGIN_MODE_ONLINE){
                    return;
                }
                // For user "amy" and status "x" this builds [{username:"amy",status:"x"}], with
                // unquoted keys.
                String tmp = "[{username:\"" + BaseApplication.userData.myName + "\"," +
                        "status:\"" + status + "\"" +
                        "}]";
                int type = BaseApplication.getNetworkType();
                // WiFi sends directly, no network sends nothing, any other type honours the upload-network setting
                if (type == BaseApplication.NW_TYPE_WIFI || type == BaseApplication.NW_TYPE_NONE) {
                    if (type == BaseApplication.NW_TYPE_WIFI) {
                        BaseApplication.getSocketRequester().send("setLoginStatus", tmp, BaseApplication.getNetworkType());
                    }
                } else {
                    if (isUploadWifiOnly()) {
                        return;
                    } else {
                        BaseApplication.getSocketRequester().send("setLoginStatus", tmp, BaseApplication.getNetworkType());
                    }
                }
            }catch (Exception e){

            }
        }
    }

    /**
     * Reads the per-user setting each time it is called. Only the value 1 counts as true.
     */
    public boolean isUploadWifiOnly() {
        SettingInfo info = new SettingInfo(mTheActivity, BaseApplication.userData.myName);
        return info.getUploadNetwork() == 1;
    }


    /**
     * Clears each weekday file "Slp1" to "Slp7" (SlpDataManager writes them; SleepView and
     * InitsSleepInfo read them) whose "date" is not that weekday's date in the last seven days, so
     * a weekday with no sleep stored since shows nothing instead of the night of a week before.
     */
    private void ReSetSleepRecords(){
        // A local calendar, so stepping back a day here leaves the field mCalendar at today.
        Calendar mCalendar = Calendar.getInstance();
        for(int i = 0; i < 7; i++){
            SharedPreferences sharedPreferences = mTheActivity.getSharedPreferences("Slp" + mCalendar.get(Calendar.DAY_OF_WEEK), Context.MODE_PRIVATE);
            String date = sharedPreferences.getString("date", null);
            // The file's name comes from the weekday of the day being checked. A file whose "date"
            // is that day's date is kept, and a file with no "date" is left as it is.
            if (date != null && !date.equals(DateUtilSDF.format(mCalendar.getTime(), "yyyy-MM-dd"))) {
                sharedPreferences.edit().clear().apply();
                Log.e("Reset SleepDatas", "Slp" + mCalendar.get(Calendar.DAY_OF_WEEK) + " " + date);
            }
            // Steps back one day. The seven passes cover today and the six days before, one per
            // weekday file.
            mCalendar.add(Calendar.DAY_OF_MONTH, -1);
        }
    }



    /**
     * Fires once at once, then every 3,600,000 ms (one hour). The task runs on the Timer thread,
     * so it only posts to the handler. onResume cancels the earlier Timer before it creates a new
     * one, and onStop cancels it, which keeps at most one running.
     */
    private void RequireSleepDataTimer(){
        timer_1h = new Timer();
        timer_1h.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(UPDATE_SLP_DATA);
            }
        }, 0, 60*60*1000);
    }


    /**
     * A cancelled Timer takes no new tasks, so the field is cleared and RequireSleepDataTimer
     * always builds a fresh one. Clearing it also makes a second cancel a no-op.
     */
    private void cancelSleepDataTimer() {
        Log.e("SLPMnitor", "cancelSleepDataTimer: ");
        if (timer_1h != null) {
            timer_1h.cancel();
            timer_1h = null;
        }
    }


}
