/*
 * Runs a timed breathing exercise screen with a frame-by-frame demonstration drawable, a pillar
 * image and a ball image. The pillar scales to six times its height and back while the ball rises
 * and falls, each leg taking 2.5 seconds, and end listeners chain the legs while start_anim is
 * true. A one-second timer started in onResume reads the heart rate on a background thread and
 * posts a message to handler, which updates the text view on the main thread. Starting a session
 * also sets a five-minute alarm; its broadcast reaches the receiver registered in onCreate, which
 * ends the session and opens a result dialog, as pressing stop does. The dialog can restart the
 * session, close, or save a screenshot and share it.
 */
package com.valrovan.damingecg.fragment;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.activity.MainFragmentActivity;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.dialog.VisualizeDialog;
import com.valrovan.damingecg.service.GlobalStatus;
import com.valrovan.damingecg.utils.Program;
import com.valrovan.damingecg.utils.ScreenShotUtils;
import com.valrovan.damingecg.utils.UIUtil;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @function 可视化功能
 */
@SuppressLint("ValidFragment")
public class VisualizeFragment extends BaseFragment {


    /**
     * Message code the timer posts; handleMessage updates the heart rate text only for this value.
     */
    private final int HANDLER_SEND_HEART_VALUE = 1000;
    /**
     * A new Timer is created on every onResume and cancelled on onPause, so this holds only the
     * latest one.
     */
    private Timer timer_1s = null;
    /**
     * Written by the timer thread and read by handleMessage on the main thread.
     */
    private int heart_value;
    private View view;
    private TextView heart_value_tv;
    private Button start_tw;
    private LinearLayout parent_linear;

    private ImageView pillars_im, ball_im, breathing_demonstration_im;
    private AnimationDrawable breath_animation;
    private ScaleAnimation stretch_anim, shrinkage_anim;    //拉伸动画，缩小动画
    private TranslateAnimation up_anim, down_anim;  //向上移动动画，向下移动动画
    /**
     * Session flag: the animation end listeners start the next leg only while it is true, and the
     * alarm receiver acts only while it is true.
     */
    private boolean start_anim = false;
    private VisualizeDialog visualizeDialog;
    MainFragmentActivity ma;
    private ImageButton voice_ib;
    /**
     * Screenshot target path, built once when the fragment is constructed.
     */
    private String image_path = Program.getSDLangLangImagePath() + "/visualize_image.png";
    /**
     * Action shared by the alarm intent and the receiver's intent filter; both must use the same
     * string for the broadcast to arrive.
     */
    private static final String ALARMMANAGER_AFTER_FIVE = "alarmmnager_after_five";
    /**
     * Fixed request code, so each getBroadcast call yields a matching PendingIntent and a new
     * am.set replaces the pending alarm instead of adding another.
     */
    private int VISUALIZE_FRAGMENT_CODE = 13245;
    /**
     * Music choice toggled between 0 and 1 by the voice button and passed to playMusic and
     * selectMusic.
     */
    private int music_value = 0;

    public VisualizeFragment() {

    }

    /**
     * The click handler for the parent layout reassigns ma from getActivity() before using it.
     */
    public VisualizeFragment(MainFragmentActivity ma) {
        WeakReference reference = new WeakReference(ma);
        if (reference != null) {
            this.ma = (MainFragmentActivity) reference.get();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getviewId must run first because getOnclick and init_anim dereference the views it looks
        // up.
        view = inflater.inflate(R.layout.cloud_breath_visualize, container, false);
        getviewId();
        getOnclick();
        init_anim();
        return view;
    }

    private void getviewId() {
        heart_value_tv = (TextView) view.findViewById(R.id.vle_heart_value_tv);
        start_tw = (Button) view.findViewById(R.id.vle_start_tw);
        pillars_im = (ImageView) view.findViewById(R.id.vle_pillars_iv);
        ball_im = (ImageView) view.findViewById(R.id.vle_ball_iv);
        breathing_demonstration_im = (ImageView) view.findViewById(R.id.vle_demonstration_iv);
        parent_linear = (LinearLayout) view.findViewById(R.id.visualize_parent_linear);
        voice_ib = (ImageButton) view.findViewById(R.id.vle_voice_ib);
    }

    /**
     * Cancels the session and the heart rate timer while the screen is hidden; onResume starts a
     * new timer and resets the button label.
     */
    @Override
    public void onPause() {
        super.onPause();
        stop_anim();
        start_anim = false;
        close_timer();
    }

    @Override
    public void onResume() {
        super.onResume();
        start_tw.setText(R.string.cloud_start);
        //设置定时器
        setTimer();
    }

    @SuppressWarnings("Deprecation")
    private void getOnclick() {
        start_tw.setOnClickListener(listener);
        parent_linear.setOnClickListener(listener);
        voice_ib.setOnClickListener(listener);
    }

    /**
     * 停止所有动画
     */
    private void stop_anim() {
        // Halts the demonstration drawable, cancels all four view animations, stops music and
        // re-enables the voice button that start_anim disabled for the session.
        breath_animation.stop();
        stretch_anim.cancel();
        shrinkage_anim.cancel();
        up_anim.cancel();
        down_anim.cancel();
        stopMusic();
        voice_ib.setEnabled(true);
    }

    /**
     * 显示dialog
     */
    private void show_dialog() {
        // A new dialog is built on each call. It cannot be cancelled by back or an outside tap, so
        // the user must press one of its three buttons, which feed the shared listener below.
        visualizeDialog = new VisualizeDialog(getActivity());
        visualizeDialog.setCancelable(false);
        visualizeDialog.show();
        TextView dismiss_tw = (TextView) visualizeDialog.findViewById(R.id.dialog_vl_dismiss_tw);
        Button try_again_bt = (Button) visualizeDialog.findViewById(R.id.dialog_vl_try_again_bt);
        Button share_bt = (Button) visualizeDialog.findViewById(R.id.dialog_vl_share_bt);
        dismiss_tw.setOnClickListener(listener);
        try_again_bt.setOnClickListener(listener);
        share_bt.setOnClickListener(listener);
    }

    /**
     * 点击事件的监听
     */
    @SuppressWarnings("Deprecation")
    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View clickedView) {
            // One listener serves both the fragment's views and the dialog buttons and branches on
            // the clicked view's id.
            switch (clickedView.getId()) {
                //开始停止按钮点击后
                case R.id.vle_start_tw:
                    //正在运行则停止动画并显示dialog，否则开始动画
                    if (breath_animation.isRunning()) {
                        // The flag is cleared before cancelling so the end listeners, which check
                        // it, do not start another leg.
                        start_anim = false;
                        stop_anim();
                        show_dialog();
                        start_tw.setText(R.string.cloud_start);
                    } else {
                        // Each new session schedules a fresh five-minute alarm, replacing any
                        // alarm still pending from an earlier one.
                        set_alarmManager_5m();
                        start_anim = true;
                        start_anim();
                        start_tw.setText(R.string.cloud_stop);
                    }
                    break;

                case R.id.dialog_vl_try_again_bt:
                    // Closes the result dialog, then starts a session exactly as the start branch
                    // does.
                    visualizeDialog.cancel();
                    set_alarmManager_5m();
                    start_anim = true;
                    start_anim();
                    start_tw.setText(R.string.cloud_stop);
                    break;

                case R.id.dialog_vl_dismiss_tw:
                    visualizeDialog.cancel();
                    break;

                case R.id.dialog_vl_share_bt:
                    // shotBitmap reports success as a boolean; the image is shared only when the
                    // file was written.
                    if (ScreenShotUtils.shotBitmap(getActivity(), image_path)) {
                        UIUtil.setLongToast(getActivity(), BaseApplication.resource.getString(R.string.take_photo_success));
                        shareImage(image_path);
                    } else {
                        UIUtil.setLongToast(getActivity(), BaseApplication.resource.getString(R.string.can_not_take_photo));
                    }
                    break;

                case R.id.visualize_parent_linear:
                    //显示或者隐藏上下栏
                    ma = (MainFragmentActivity) getActivity();
                    // Both branches call the same method, so each tap toggles the header and
                    // bottom bars whatever their state.
                    if (ma.hideHeadAndBottom) {
                        ma.showOrHideHeadAndBottom();
                    } else if (!ma.hideHeadAndBottom) {
                        ma.showOrHideHeadAndBottom();
                    }
                    break;

                case R.id.vle_voice_ib:
                    //切换音乐开关
                    if (music_value == 0) {
                        music_value = 1;
                    } else {
                        music_value = 0;
                    }
                    selectMusic(music_value, voice_ib);
                    break;
            }
        }
    };

    /**
     * 设置5分钟定时器，到时发送广播
     */
    private void set_alarmManager_5m() {
        // Broadcast with the custom action, which the receiver's filter matches.
        Intent intent = new Intent(ALARMMANAGER_AFTER_FIVE);
        AlarmManager am = (AlarmManager) getActivity().getSystemService(getActivity().ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(getActivity(), VISUALIZE_FRAGMENT_CODE, intent, 0);
        // 5 × 60 × 1000 = 300000 ms. A start at time t fires the alarm at t + 300000 on the wall
        // clock.
        long timeOrLengthofWait = 5*60*1000;//表示5分钟
        long triggerTime = System.currentTimeMillis() + timeOrLengthofWait;
        // RTC_WAKEUP is a wall-clock alarm that wakes the device, which is why the trigger
        // time is based on currentTimeMillis.
        am.set(AlarmManager.RTC_WAKEUP, triggerTime, pi);
    }

    /**
     * 创建广播过滤器
     */
    private IntentFilter getIntentFilter() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ALARMMANAGER_AFTER_FIVE);
        return intentFilter;
    }

    /**
     * Registered on the activity in onCreate and paired with the unregister call in onDestroy.
     */
    private void registerBroadcastReceiver() {
        getActivity().registerReceiver(receiver, getIntentFilter());
    }

    private void unregisterBroadcastReceiver() {
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An alarm left over from a session already stopped by hand finds start_anim false and
            // does nothing.
            if (ALARMMANAGER_AFTER_FIVE.equals(action)) {
                if (start_anim) {
                    start_anim = false;
                    stop_anim();
                    show_dialog();
                    start_tw.setText(R.string.cloud_start);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerBroadcastReceiver();
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == HANDLER_SEND_HEART_VALUE) {
                // Runs on the main thread, so the view can be updated here with the value the
                // timer thread stored.
                heart_value_tv.setText("" + heart_value);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws if the receiver is not registered, so failures are caught and
        // only logged.
        try {
            unregisterBroadcastReceiver();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Drops queued heart rate messages so none reach the views after destruction.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 初始化各种动画
     */
    private void init_anim() {
        //呼吸示范动画
        breathing_demonstration_im.setBackgroundResource(R.drawable.breathing_demonstration);
        // 通过ImageView对象拿到背景显示的AnimationDrawable
        breath_animation = (AnimationDrawable) breathing_demonstration_im.getBackground();

        //拉伸动画
        stretch_anim = new ScaleAnimation(1.0f, 1.0f, 1.0f, 6.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.0f,
                ScaleAnimation.RELATIVE_TO_SELF, 1.0f);
        // Keeps x at 1 and grows y from 1 to 6 around a pivot at the view's bottom edge, so the
        // pillar rises from its base to six times its height. fillAfter holds it stretched until
        // the shrink starts.
        stretch_anim.setDuration(2500);  //设置动画持续时间
        stretch_anim.setFillAfter(true); //保持动画结束的状态

        //压缩动画
        shrinkage_anim = new ScaleAnimation(1.0f, 1.0f, 6.0f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 1.0f,
                ScaleAnimation.RELATIVE_TO_SELF, 1.0f);
        // Mirrors the stretch, taking y from 6 back to 1 around the same bottom pivot. Its x pivot
        // has no effect because the x scale stays 1.
        shrinkage_anim.setDuration(2500);  //设置动画持续时间
        shrinkage_anim.setFillAfter(true); //保持动画结束的状态


        //向上移动动画
        up_anim = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, -7.0f);
        // Moves the ball from 0 to −7 times its own height, so a 40 px ball rises 280 px in 2.5 s,
        // matching the pillar's stretch. fillAfter keeps it at the top.
        up_anim.setDuration(2500);
        up_anim.setFillAfter(true);

        //向下移动动画
        down_anim = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, -7.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        // Starts at −7 heights and returns to the resting position, so it begins where up_anim
        // left the ball.
        down_anim.setDuration(2500);
        down_anim.setFillAfter(true);

    }

    /**
     * 开始动画
     */
    private void start_anim() {
        // All four legs last 2500 ms, so one breath (rise plus fall) takes 5 s and the ball and
        // pillar stay in step. The listeners are set again on each call, replacing the earlier
        // ones.
        breath_animation.start();
        pillars_im.startAnimation(stretch_anim);
        ball_im.startAnimation(up_anim);
        playMusic(music_value);
        voice_ib.setEnabled(false);


        //球上移动画结束后，执行向下移动画
        up_anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The up/down loop ends once start_anim is false; otherwise each end starts the
                // opposite leg.
                if (start_anim) {
                    ball_im.startAnimation(down_anim);
                }
            }
        });
        //球下移动画结束后，执行向上移动
        down_anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (start_anim) {
                    ball_im.startAnimation(up_anim);
                }

            }
        });

        //拉伸动画结束后，执行紧缩动画
        stretch_anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Alternates stretch and shrink in the same way, stopping when the flag is
                // cleared.
                if (start_anim) {
                    pillars_im.startAnimation(shrinkage_anim);
                }
            }
        });
        //紧缩动画结束后，执行拉伸动画
        shrinkage_anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (start_anim) {
                    pillars_im.startAnimation(stretch_anim);
                }


            }
        });
    }

    /**
     * 设置定时器
     */
    private void setTimer() {
        // First run after 500 ms, then every 1000 ms. The task runs on the Timer's background
        // thread, so it hands the value to handler rather than touching views.
        timer_1s = new Timer();
        timer_1s.schedule(new TimerTask() {

            @Override
            public void run() {
                heart_value = GlobalStatus.getInstance().getHeartRate();
                UIUtil.setMessage(handler, HANDLER_SEND_HEART_VALUE);
            }
        }, 500, 1000);
    }

    private void close_timer() {
        // Cancelling stops further runs. The field is not cleared, but onResume replaces it with a
        // new Timer.
        if (timer_1s != null) {
            timer_1s.cancel();
        }
    }
}
