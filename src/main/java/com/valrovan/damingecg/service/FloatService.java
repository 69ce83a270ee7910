/*
 * Shows a small draggable overlay button that, when tapped, opens the dialer with
 * `BaseApplication.userData.phone`. `onCreate` builds and adds the overlay, then posts the first
 * `SHOW_FLOAT` message after one second. The handler re-posts itself every three seconds, showing
 * the overlay only while this app's package is in front and `BaseActivity.isPaused` is false. A
 * drag records `moveTime`, so a tap within a second of moving is ignored. `onDestroy` removes
 * pending messages and the overlay view.
 */
package com.valrovan.damingecg.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.activity.BaseActivity;
import com.valrovan.damingecg.base.BaseApplication;

import java.util.List;

/**
 * 用途：悬浮窗口服务
 */
@SuppressLint("NewApi")
public class FloatService extends Service {
    /**
     * Equals this class's fully qualified name.
     */
    public static final String SERVICE_NAME = "com.valrovan.damingecg.service.FloatService";


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // 定义浮动窗口布局
    LinearLayout mFloatLayout;
    /**
     * Shared by window creation and the touch listener, which moves the window by changing x and
     * y.
     */
    LayoutParams wmParams;
    // 创建浮动窗口设置布局参数的对象
    private WindowManager mWindowManager;
    ImageView mFloatView;
    private ActivityManager mActivityManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        createFloatView();
        handler.sendEmptyMessageDelayed(SHOW_FLOAT, 1000);

    }

    private void createFloatView() {
        wmParams = new LayoutParams();
        // 获取的是LocalWindowManager对象
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // 设置LayoutParams(全局变量）相关参数
        wmParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_PHONE; // 设置window type
        wmParams.format = PixelFormat.RGBA_8888; // 设置图片格式，效果为背景透明

        // 设置Window flag
        wmParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;

        wmParams.gravity = Gravity.LEFT | Gravity.TOP; // 调整悬浮窗显示的停靠位置为左侧置顶
        // 以屏幕左上角为原点，设置x、y初始值，相对于gravity
        wmParams.x = 0;
        wmParams.y = 0;

        // 设置悬浮窗口长宽数据
        wmParams.width = LayoutParams.WRAP_CONTENT;
        wmParams.height = LayoutParams.WRAP_CONTENT;

        LayoutInflater inflater = LayoutInflater.from(this);
        // 获取浮动窗口视图所在布局
        mFloatLayout = (LinearLayout) inflater.inflate(R.layout.float_layout,
                null);
        // 浮动窗口按钮
        mFloatView = mFloatLayout.findViewById(R.id.float_id);

        // Measuring with `UNSPECIFIED` gives the layout its natural size before it is added.
        mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // 设置监听浮动窗口的触摸移动
        mFloatView.setOnTouchListener(new OnTouchListener() {
            // The window position and raw pointer position recorded at touch-down; moves are
            // measured from these.
            int paramX, paramY;

            int lastX, lastY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 获取相对屏幕的坐标，即以屏幕左上角为原点
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        paramX = wmParams.x;
                        paramY = wmParams.y;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) event.getRawX() - lastX;
                        int dy = (int) event.getRawY() - lastY;
                        // A 20-pixel dead zone on each axis. From a touch-down at (100,100), a
                        // move to (115,110) is ignored, while (125,110) shifts the window by
                        // (25,10).
                        if (dx < 20 && dy < 20 && dx > -20 && dy > -20)
                            break;
                        wmParams.x = paramX + dx;
                        wmParams.y = paramY + dy;
                        // 更新悬浮窗口位置
                        mWindowManager
                                .updateViewLayout(mFloatLayout, wmParams);
                        // Records when the drag happened, for the click check below.
                        moveTime = System.currentTimeMillis();
                        break;
                    default:
                        break;
                }
                // Returning false lets the click listener still receive the tap.
                return false;
            }

        });

        mFloatView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // 判断是否是点击事件 如果是拖动后不久就不触发事件
                if (System.currentTimeMillis() - moveTime > 1000) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri
                            .parse("tel:" + BaseApplication.userData.phone));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

            }
        });
        // If `addView` throws, for example without overlay permission, the error is swallowed and
        // `isAdded` stays false.
        try {
            mWindowManager.addView(mFloatLayout, wmParams);
            isAdded = true;
        } catch (Exception e) {
        }
    }

    /**
     * After creation, the handler uses this to track visibility rather than whether the view is
     * attached.
     */
    private boolean isAdded = false;


    private final int SHOW_FLOAT = 774;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SHOW_FLOAT) {
                String packageName = null;
                List<ActivityManager.RunningTaskInfo> runningTaskInfos =
                        mActivityManager.getRunningTasks(1);
                if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
                    ComponentName componentName = runningTaskInfos.get(0).topActivity;
                    packageName = componentName.getPackageName();

                } else {
                    List<ActivityManager.RunningAppProcessInfo> processInfos = mActivityManager.getRunningAppProcesses();
                    if (processInfos != null) {
                        packageName = processInfos.get(0).processName;
                    }
                }
                if ("com.valrovan.damingecg".equals(packageName)
                        && !BaseActivity.isPaused) {
                    // Changes visibility only when the state actually changes.
                    if (!isAdded) {
                        mFloatLayout.setVisibility(View.VISIBLE);
                        isAdded = true;
                    }
                } else {
                    if (isAdded) {
                        mFloatLayout.setVisibility(View.GONE);
                        isAdded = false;
                    }
                }
                // Re-posting forms a three-second polling loop that ends only when `onDestroy`
                // removes the messages.
                handler.sendEmptyMessageDelayed(SHOW_FLOAT, 3000);
            }
        }
    };
    private long moveTime;
    private UsageStatsManager sUsageStatsManager;


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing pending messages first stops `handleMessage` from running after the views are
        // released.
        handler.removeMessages(SHOW_FLOAT);
        if (mWindowManager != null && mFloatLayout != null) {
            // The layout has a parent only if `addView` succeeded.
            if (mFloatLayout.getParent() != null) {
                mWindowManager.removeViewImmediate(mFloatLayout);
            }
        }
        handler.removeCallbacksAndMessages(null);
        mWindowManager = null;
        mActivityManager = null;
        handler = null;
    }

}
