/*
 * Runs the main screen from broadcasts received while the fragment is attached. One kind of
 * broadcast toggles a "more" panel whose history and share entries open history data or save and
 * share a screenshot. Another reads the latest pNN50 and heart rate from GlobalStatus and places a
 * marker on a 3 by 3 grid, using bounds chosen by the user's age and sex. A third collects pNN50
 * samples in batches of ten, which the main-thread handler scales and pushes into a rolling
 * 750-point array drawn by PNN50SurfaceView. A delayed message registers a pre-draw listener that
 * records the grid's measured size, and the marker stays hidden until that size is known.
 */
package com.valrovan.damingecg.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.activity.EcgPainterBase.PNN50SurfaceView;
import com.valrovan.damingecg.activity.HistoryDataActivity;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.service.GlobalStatus;
import com.valrovan.damingecg.utils.Program;
import com.valrovan.damingecg.utils.ScreenShotUtils;
import com.valrovan.damingecg.utils.UIUtil;
import com.valrovan.damingecg.view.ANSView;

/**
 * 主页面<br>
 * 1、心率H与PNN50的散点图
 * 2、心率失常DataSet数据的绘图
 */
@SuppressLint("HandlerLeak")
public class MainFragment extends BaseFragment {

    /**
     * This broadcast carries no payload; the receiver pulls the latest values from GlobalStatus.
     */
    public static final String ACTION_PUT_ANSVIEW = "com.valrovan.damingecg.SetHeartFree.ACTION_PUT_ANSVIEW";
    /**
     * Capacity of PNN50Data; points arrive in batches of ten, so it holds 75 batches.
     */
    public static final int MAX_POINT = 750;
    Boolean showMore = false;
    public PNN50SurfaceView mSurfaceView;
    private int draw_width;
    private int draw_height;
    private RelativeLayout shareRelative;
    private ANSView ansView;
    private LinearLayout mainMoreLinear;
    private RelativeLayout historyRelative;
    private RelativeLayout mainStressRelative;
    /**
     * The screenshot is written to this path and the same path is then handed to shareImage.
     */
    private String image_path = Program.getSDLangLangImagePath() + "/heart_image.png";
    /**
     * Grid lines at one and two thirds of the measured width and height, recomputed on every
     * marker update.
     */
    private float width_x_0;
    private float width_x_1;
    private float height_y_0;
    private float height_y_1;
    private float x;
    private float y;
    private float pnn50 = 0;
    private int heart_rate = 0;
    /**
     * pNN50 bounds set from the user's age by set_floor_upper; they split the x axis into three
     * bands.
     */
    private float pnn50_floor = 0;
    private float pnn50_upper = 0;

    private int user_age;
    /**
     * Heart-rate bounds set from age and sex; they split the y axis into three bands.
     */
    private float heart_floor = 0;
    private float heart_upper = 0;
    private int user_sex;
    private final int HANDLER_GET_PNN5O_HEART_RATE = 1117;
    private final int HANDLER_GET_LAYOUT_WIDTH = 1116;
    public final int UPDATE_CANVAS = 1;

    /**
     * Batch buffer of ten pNN50 samples, with i as the next write index; the same array object
     * goes to the handler each time.
     */
    public float[] data = new float[10];
    public int i = 0;
    /**
     * Count of valid leading entries in PNN50Data, from 0 to MAX_POINT, with the newest value at
     * index 0.
     */
    public int pointNumber = 0;
    public float[] PNN50Data = new float[MAX_POINT];


    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("MORE.ACTION".equals(action)) {
                showHide();
            } else if (ACTION_PUT_ANSVIEW.equals(action)) {
                pnn50 = GlobalStatus.getInstance().getPnn50();
                heart_rate = GlobalStatus.getInstance().getHeartRate();
                //读进实时的有效数据进行绘制
                set_ANS_x_y();
                UIUtil.setMessage(handler, HANDLER_GET_PNN5O_HEART_RATE);
            } else if ("com.valrovan.damingecg.activity.PNN50DrawActivity.ACTION_ALARM".equals(action)) {

                // The broadcast that finds i at 10 sends the batch and stores no sample of its
                // own, so each batch spans eleven broadcasts.
                if (i < 10) {
                    data[i] = GlobalStatus.getInstance().getPnn50();
                    i++;
                } else {
                    UIUtil.setMessage(handler, UPDATE_CANVAS, data);
                    i = 0;
                }

            }
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.main_more_history_relative:
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), HistoryDataActivity.class);
                    startActivity(intent);
                    break;
                case R.id.main_more_share_relative:
                    // shotBitmap reports success; only then is the saved file shared.
                    if (ScreenShotUtils.shotBitmap(getActivity(), image_path)) {
                        UIUtil.setLongToast(getActivity(),
                                BaseApplication.resource
                                        .getString(R.string.take_photo_success));
                        shareImage(image_path);
                    } else {
                        UIUtil.setLongToast(getActivity(),
                                BaseApplication.resource
                                        .getString(R.string.can_not_take_photo));
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /** 将布局文件转换成view **/
        View view = inflater.inflate(R.layout.main, container, false);
        // bindViews assigns mSurfaceView, which the callback below needs, and starts DrawThread.
        bindViews(view);
        // Reset on each view creation so the stopPainting callback lets the new surface view
        // paint.
        stopPainting = false;
        afterBindViews();
        mSurfaceView.setCallback(new PNN50SurfaceView.CanvasReadyCallback() {
            @Override
            public void notifyCanvasReady() {
                isECGCanvasInitialized = true;
            }

            @Override
            public boolean getCapture() {
                // Always reports no capture request; it takes lockCapture.
                synchronized (lockCapture) {
                    return false;
                }
            }

            @Override
            public boolean stopPainting() {
                return stopPainting;
            }

            @Override
            public void onPaintingStopped(float yValue) {
                // mIsExplainShowed is never reset, so only the first stop for this fragment
                // instance records its y grid value.
                if (!mIsExplainShowed) {
                    mYGridValue = yValue;
                    mIsExplainShowed = true;
                }
            }

            @Override
            public void onCaptured(Bitmap buffer) {

            }
        });
        return view;
    }

    /** 绑定控件Id **/
    private void bindViews(View view) {
        mainStressRelative = (RelativeLayout) view.findViewById(R.id.main_ans_relative);

        mainMoreLinear = (LinearLayout) view.findViewById(R.id.main_more_linear);

        historyRelative = (RelativeLayout) view.findViewById(R.id.main_more_history_relative);
        historyRelative.setOnClickListener(onClickListener);

        shareRelative = (RelativeLayout) view.findViewById(R.id.main_more_share_relative);
        shareRelative.setOnClickListener(onClickListener);
        mSurfaceView = (PNN50SurfaceView) view.findViewById(R.id.main_heartrate_abberrance_linear);
        DrawThread dt = new DrawThread();
        dt.start();
    }

    class DrawThread extends Thread {

        @Override
        public void run() {
            super.run();
            try {
                // After one second the handler, which touches views, registers the size listener.
                sleep(1000);
                UIUtil.setMessage(handler, HANDLER_GET_LAYOUT_WIDTH);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    /** 在控件实例化后调用 **/
    private void afterBindViews() {

        // The marker starts at (0,0) and hidden, and the handler shows it only once the layout
        // width is known.
        ansView = new ANSView(getActivity().getApplicationContext());
        ansView.current_x = 0;
        ansView.current_y = 0;
        ansView.setVisibility(View.GONE);
        mainStressRelative.addView(ansView);
        user_age = BaseApplication.userData.age;
        user_sex = BaseApplication.userData.sex;
        // Bounds are computed once per view creation from the user's age and sex held in
        // BaseApplication.
        set_floor_upper();
    }

    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HANDLER_GET_PNN5O_HEART_RATE) {
                // While draw_width is still 0 the layout is unmeasured and the marker would sit at
                // sizes of zero, so it stays hidden.
                if (draw_width > 0) {
                    ansView.setVisibility(View.VISIBLE);
                }
                ansView.invalidate();
            } else if (msg.what == HANDLER_GET_LAYOUT_WIDTH) {
                // The listener stays registered and re-reads the measured size before every draw,
                // returning true so drawing goes on.
                mainStressRelative.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        draw_height = mainStressRelative.getMeasuredHeight();
                        draw_width = mainStressRelative.getMeasuredWidth();
                        return true;
                    }
                });
            } else if (msg.what == UPDATE_CANVAS) {
                float[] temp = new float[10];
                float[] dataSet = (float[]) msg.obj;
                // Fewer than ten values cannot fill a batch, so such a message is ignored.
                if (dataSet == null || dataSet.length < 10) {
                    return;
                }
                //数据缩放
                for (int i = 0; i < 10; i++) {
                    // Example: a sample of 64 becomes 0.5.
                    temp[i] = dataSet[i] * 1 / 128.0f;
                }
                //添加至画布数组
                //判断数据量是否已满
                //数据量大时，移动画布内数据，容量保持在MAX_POINT以内
                if (pointNumber <= 740) {
                    if (pointNumber != 0) {
                        for (int i = pointNumber - 1; i >= 0; i--) {
                            PNN50Data[i + 10] = PNN50Data[i];
                        }
                    }
                } else {
                    // Only when full: with pointNumber at 750, the loop moves indexes 739 to 0
                    // into 749 to 10, dropping the ten oldest points.
                    for (int i = pointNumber - 10 - 1; i >= 0; i--) {
                        PNN50Data[i + 10] = PNN50Data[i];
                    }
                }
                //添加新增的Y值到数组起始位置
                for (int i = 0; i < 10; i++) {
                    // Reversed: temp[0] lands at index 9 and temp[9] at index 0, so the last
                    // sample of the batch is first.
                    PNN50Data[10 - 1 - i] = temp[i];
                }
                //记录新值量
                pointNumber += 10;
                // Caps the count at 750 once the array is full.
                if (pointNumber >= MAX_POINT) {
                    pointNumber = MAX_POINT;
                }
                mSurfaceView.drawECG(PNN50Data, pointNumber);
            }
        }
    };


    public void showHide() {
        if (!showMore) {
            mainMoreLinear.setVisibility(View.VISIBLE);
            showMore = true;
        } else if (showMore) {
            mainMoreLinear.setVisibility(View.GONE);
            showMore = false;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered here and unregistered in onDestroy; the unregister sits in a try so an
        // exception there is only logged.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("MORE.ACTION");
        intentFilter.addAction(ACTION_PUT_ANSVIEW);
        intentFilter.addAction("com.valrovan.damingecg.activity.PNN50DrawActivity.ACTION_ALARM");
        activity.registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Dropping queued messages keeps any pending redraw from reaching views after destruction.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void set_ANS_x_y() {
        // draw_width and draw_height are ints, so the division truncates: a width of 301 gives 100
        // and 200.
        width_x_0 = draw_width / 3;
        width_x_1 = draw_width / 3 * 2;
        height_y_0 = draw_height / 3;
        height_y_1 = draw_height / 3 * 2;
        // The top band divides by 160 - heart_upper while the rate is capped at 150, so y stays
        // above 0.
        if (heart_rate > 150) {
            heart_rate = 150;
        }
        if (pnn50 < pnn50_floor) {

            // Example with width 300 and age 25 (bounds 0.110 and 0.334): pNN50 0.222 gives x =
            // 0.112 / 0.224 * 100 + 100 = 150, the middle of the grid.
            x = pnn50 / pnn50_floor * width_x_0;
        } else if (pnn50 >= pnn50_floor && pnn50 <= pnn50_upper) {

            x = (pnn50 - pnn50_floor) / (pnn50_upper - pnn50_floor) * width_x_0 + width_x_0;
        } else {

            x = (pnn50 - pnn50_upper) / (1 - pnn50_upper) * width_x_0 + width_x_1;
        }
        if (heart_rate < heart_floor) {
            // Screen y grows downward, so a low heart rate lands in the bottom third; example with
            // height 300, bounds 51 and 96, and rate 150 (capped): y = 100 - 54 / 64 * 100 =
            // 15.625.
            y = draw_height - heart_rate / heart_floor * height_y_0;
        } else if (heart_rate >= heart_floor && heart_rate <= heart_upper) {

            y = height_y_1 - (heart_rate - heart_floor) / (heart_upper - heart_floor) * height_y_0;
        } else {

            y = height_y_0 - (heart_rate - heart_upper) / (160 - heart_upper) * height_y_0;
        }

        ansView.current_x = x;
        ansView.current_y = y;

    }

    private void set_floor_upper() {
        // Six age bands from under 20 to 60 and over, each giving the pNN50 bounds of the middle
        // third.
        if (user_age < 20) {
            pnn50_floor = 0.152f;
            pnn50_upper = 0.452f;
        } else if (user_age >= 20 && user_age < 30) {
            pnn50_floor = 0.110f;
            pnn50_upper = 0.334f;
        } else if (user_age >= 30 && user_age < 40) {
            pnn50_floor = 0.080f;
            pnn50_upper = 0.304f;
        } else if (user_age >= 40 && user_age < 50) {
            pnn50_floor = 0.017f;
            pnn50_upper = 0.223f;
        } else if (user_age >= 50 && user_age < 60) {
            pnn50_floor = 0.0227f;
            pnn50_upper = 0.1793f;
        } else {
            // With a negative floor, the left band is reached only when pNN50 is below -0.034.
            pnn50_floor = -0.034f;
            pnn50_upper = 0.234f;
        }
        // Only sex value 1 takes the first table; any other value takes the second.
        if (user_sex == 1) {
            // Under 18 takes the youngest band, as the pNN50 bounds above do.
            if (user_age <= 29) {
                heart_floor = 51;
                heart_upper = 96;
            } else if (user_age >= 30 && user_age <= 39) {
                heart_floor = 52;
                heart_upper = 94;
            } else if (user_age >= 40 && user_age <= 49) {
                heart_floor = 51;
                heart_upper = 93;
            } else if (user_age >= 50 && user_age <= 59) {
                heart_floor = 53;
                heart_upper = 92;
            } else if (user_age >= 60) {
                heart_floor = 51;
                heart_upper = 97;
            }
        } else {
            if (user_age <= 29) {
                heart_floor = 57;
                heart_upper = 100;
            } else if (user_age >= 30 && user_age <= 39) {
                heart_floor = 56;
                heart_upper = 94;
            } else if (user_age >= 40 && user_age <= 49) {
                heart_floor = 55;
                heart_upper = 91;
            } else if (user_age >= 50 && user_age <= 59) {
                heart_floor = 51;
                heart_upper = 95;
            } else if (user_age >= 60) {
                heart_floor = 51;
                heart_upper = 99;
            }
        }

    }


    /**
     * ECG伪彩图界面
     */
    boolean isECGCanvasInitialized = false;    //伪彩图Canvas是否已经初始化以供外部调用
    /**
     * Taken by getCapture in the surface-view callback.
     */
    Object lockCapture = new Object();            //抓图成员锁
    /**
     * Guards onPaintingStopped so mYGridValue is stored once.
     */
    private boolean mIsExplainShowed = false;    //幅值读数是否显示过
    private float mYGridValue = 0.0f;    //背景网格Y轴距离值
    private boolean stopPainting = false;    //停止绘图


}
