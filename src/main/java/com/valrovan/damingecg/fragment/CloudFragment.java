/*
 * Runs a breathing-guide page in which five cloud images and a tongue image move back and forth
 * while a live heart-rate value is shown. The start button flips a run flag kept in SPManager.
 * While the flag is set, each animation's end listener starts its partner animation, so each pair
 * loops until the flag is cleared. A Timer started in onResume reads the heart rate every second
 * off the main thread and posts a message to handler, which writes the value to the text view.
 * Stopping a run opens a BreathDialog whose buttons go through the same click listener as the
 * page. onPause stops the run and cancels the timer.
 */
package com.valrovan.damingecg.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.activity.MainFragmentActivity;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.dialog.BreathDialog;
import com.valrovan.damingecg.service.GlobalStatus;
import com.valrovan.damingecg.utils.Program;
import com.valrovan.damingecg.utils.SPManager;
import com.valrovan.damingecg.utils.ScreenShotUtils;
import com.valrovan.damingecg.utils.UIUtil;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("ValidFragment")
public class CloudFragment extends BaseFragment{

    private Button cloud_start_anim;
    private Animation animation_left_one;
    private Animation animation_left_two;
    private Animation animation_right_one;
    private Animation animation_right_two;
    private Animation animation_down_center;
    private Animation animation_center_down;
    private Animation animation_tongue_tobig;
    private Animation animation_tongue_tosmall;
    private Animation animation_cright_one;
    private Animation animation_cleft_one;
    private Animation animation_cright_two;
    private Animation animation_cleft_two;
    private ImageView left_anim_one;
    private ImageView left_anim_two;
    private ImageView right_anim_one;
    private ImageView right_anim_two;
    private ImageView center_anim_one;
    private ImageView eye_iv;
    private ImageView tongue_anim_iv;
    private ImageButton music_ib;
    private SPManager spManager;
    private TextView heart_value_tv;
    /**
     * Written by the timer thread and read later when handler processes the message, so it holds
     * the most recent reading.
     */
    private int heart_value;
    /**
     * Message code that the timer sends and handler switches on.
     */
    private final int HANDLER_SEND_HEART_VALUE=1000;
    /**
     * Root of the inflated layout; getViewId finds every child view through it.
     */
    public View my_view;
    @SuppressLint("HandlerLeak")
    Handler handler;
    MainFragmentActivity ma;
    private RelativeLayout parent_relative;
    /**
     * File the share button writes the screenshot to and then hands to shareImage.
     */
    private String image_path=Program.getSDLangLangImagePath()+"/cloud_image.png";
    private BreathDialog breathDialog;
    /**
     * Null until the first onResume; a new Timer replaces it on each resume.
     */
    private Timer timer_1s=null;
    /**
     * Music choice toggled between 0 and 1; it is passed to selectMusic and playMusic.
     */
    private int music_value=0;
    /**
     * One listener serves the page's views and the dialog's buttons, dispatched by view id.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.cloud_1://停止或运行
                    set_anim_state();
                    break;
                case R.id.cloud_green_parent_relative:
                    // Both branches make the same call, so every tap on the background invokes
                    // showOrHideHeadAndBottom once. ma comes from getActivity(), so a page built
                    // with the no-argument constructor handles the tap too.
                    ma = (MainFragmentActivity) getActivity();
                    if (ma.hideHeadAndBottom){
                        ma.showOrHideHeadAndBottom();
                    }else if (!ma.hideHeadAndBottom){
                        ma.showOrHideHeadAndBottom();
                    }
                    break;
                case R.id.dialog_breath_share_bt:
                    // shareImage runs only if the screenshot was saved; otherwise only a failure
                    // toast is shown.
                    if(ScreenShotUtils.shotBitmap(getActivity(), image_path)){
                        UIUtil.setLongToast(getActivity(), BaseApplication.resource.getString(R.string.take_photo_success));
                        shareImage(image_path);
                    }else{
                        UIUtil.setLongToast(getActivity(),BaseApplication.resource.getString(R.string.can_not_take_photo));
                    }
                    break;
                case R.id.cloud_music_ib://控制音乐的开关
                    // Flips 0 to 1 or 1 to 0. The button is disabled while a run is active, so the
                    // choice changes only between runs.
                    if (music_value==0){
                        music_value=1;
                    }else {
                        music_value=0;
                    }
                    selectMusic(music_value,music_ib);
                    break;
                case R.id.dialog_breath_try_again_bt://重新测量
                    // The flag is already false after a stop, so set_anim_state starts a new run.
                    breathDialog.cancel();
                    set_anim_state();
                    break;
                case R.id.dialog_breath_dismiss_tw://退出
                    breathDialog.cancel();
                    break;
                default:
                    break;
            }
        }};
/**
 * Leaves ma null; the background click handler takes it from getActivity().
 */
public CloudFragment(){

}
    /**
     * Stores the given activity in ma; the background tap handler reassigns ma from getActivity()
     * before using it.
     */
    public CloudFragment(MainFragmentActivity ma){
        WeakReference wr = new WeakReference<>(ma);
        this.ma = (MainFragmentActivity) wr.get();
        wr = null;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created once per fragment instance and reused when the view is recreated.
        if (spManager==null){
            spManager = new SPManager(getActivity());
        }
        // A new page runs nothing: a flag left set by an earlier run would make the first press stop.
        spManager.set_cloud_anim_state(false);
        my_view = inflater.inflate(R.layout.cloud_breath_green,container,false);
        // Must run before getOnclick, because listeners attach to the views it finds; it also
        // calls init_anim, which needs those views for contexts.
        getViewId();
        getOnclick();
        return my_view;
    }

    private void getViewId(){
        heart_value_tv=(TextView)my_view.findViewById(R.id.cloud_heart_value_tv);
        music_ib=(ImageButton)my_view.findViewById(R.id.cloud_music_ib);
        cloud_start_anim = (Button) my_view.findViewById(R.id.cloud_1);
        left_anim_one = (ImageView) my_view.findViewById(R.id.cloud_anim_left_one_iv);
        left_anim_two = (ImageView) my_view.findViewById(R.id.cloud_anim_left_two_iv);
        right_anim_one = (ImageView) my_view.findViewById(R.id.cloud_anim_right_one_iv);
        right_anim_two = (ImageView) my_view.findViewById(R.id.cloud_anim_right_two_iv);
        center_anim_one = (ImageView) my_view.findViewById(R.id.cloud_anim_center_iv);
        tongue_anim_iv = (ImageView) my_view.findViewById(R.id.cloud_tongue_iv);
        eye_iv = (ImageView) my_view.findViewById(R.id.cloud_face_anim_iv);
        parent_relative=(RelativeLayout) my_view.findViewById(R.id.cloud_green_parent_relative);
        init_anim();
        // Shows the last stored reading (0 on a fresh instance) until the first timer message
        // arrives.
        heart_value_tv.setText(heart_value+"");
    }
    private void getOnclick(){
        cloud_start_anim.setOnClickListener(listener);
        music_ib.setOnClickListener(listener);
        parent_relative.setOnClickListener(listener);
    }
    /**
     * Loads six pairs of animations: five cloud images each have an inward and an outward leg, and
     * the tongue has a grow and a shrink leg. setFillAfter keeps each image at its end transform,
     * so it does not jump back between legs. Each end listener starts the partner leg only while
     * the run flag is set. For the clouds, the background becomes face_07 for the outward leg and
     * cloud_07 for the inward leg.
     */
    private void init_anim() {
        //leftone
        animation_left_one = AnimationUtils.loadAnimation(
                left_anim_one.getContext(), R.anim.cloud_lefttocenter_one);
        animation_left_one.setFillAfter(true);
        animation_cleft_one = AnimationUtils.loadAnimation(
                left_anim_one.getContext(), R.anim.cloud_centertoleft_one);
        animation_cleft_one.setFillAfter(true);
        //leftTwo
        animation_left_two = AnimationUtils.loadAnimation(
                left_anim_two.getContext(), R.anim.cloud_lefttocenter_two);
        animation_left_two.setFillAfter(true);
        animation_cleft_two=AnimationUtils.loadAnimation(
                left_anim_two.getContext(), R.anim.cloud_centertoleft_two);
        animation_cleft_two.setFillAfter(true);
        //rightone
        animation_right_one = AnimationUtils.loadAnimation(
                right_anim_one.getContext(), R.anim.cloud_righttocenter_one);
        animation_right_one.setFillAfter(true);
        animation_cright_one=AnimationUtils.loadAnimation(
                right_anim_one.getContext(), R.anim.cloud_centertoright_one);
        animation_cright_one.setFillAfter(true);
        //righttwo
        animation_right_two = AnimationUtils.loadAnimation(
                right_anim_two.getContext(), R.anim.cloud_righttocenter_two);
        animation_right_two.setFillAfter(true);
        animation_cright_two=AnimationUtils.loadAnimation(
                right_anim_two.getContext(), R.anim.cloud_centertoright_two);
        animation_cright_two.setFillAfter(true);
        //center
        animation_down_center = AnimationUtils.loadAnimation(
                center_anim_one.getContext(), R.anim.cloud_downtocenter_one);
        animation_down_center.setFillAfter(true);
        animation_center_down = AnimationUtils.loadAnimation(
                center_anim_one.getContext(), R.anim.cloud_centertodown_one);
        animation_center_down.setFillAfter(true);
        //tongue
        animation_tongue_tobig=AnimationUtils.loadAnimation(
                tongue_anim_iv.getContext(),R.anim.tongue_tobig);
        animation_tongue_tobig.setFillAfter(true);
        animation_tongue_tosmall=AnimationUtils.loadAnimation(
                tongue_anim_iv.getContext(),R.anim.tongue_tosmall);
        animation_tongue_tosmall.setFillAfter(true);

            //add the animation listening for animation to roll

        animation_left_one.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Reads the flag at the moment the leg ends, so clearing it stops the loop at the
                // next leg boundary.
                if(spManager.get_cloud_anim_state()){
                    left_anim_one.setBackgroundResource(R.drawable.face_07);
                      left_anim_one.startAnimation(animation_cleft_one);
                }
            }

        });
        animation_cleft_one.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(spManager.get_cloud_anim_state()){
                    left_anim_one.setBackgroundResource(R.drawable.cloud_07);
                      left_anim_one.startAnimation(animation_left_one);
                }
            }

        });
        animation_left_two.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(spManager.get_cloud_anim_state()){
                    left_anim_two.setBackgroundResource(R.drawable.face_07);
                      left_anim_two.startAnimation(animation_cleft_two);
                }
            }

        });
        animation_cleft_two.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(spManager.get_cloud_anim_state()){
                    left_anim_two.setBackgroundResource(R.drawable.cloud_07);
                      left_anim_two.startAnimation(animation_left_two);
                }
            }
        });
        animation_right_one.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(spManager.get_cloud_anim_state()){
                    right_anim_one.setBackgroundResource(R.drawable.face_07);
                      right_anim_one.startAnimation(animation_cright_one);
                }
            }
        });
        animation_cright_one.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(spManager.get_cloud_anim_state()){
                    right_anim_one.setBackgroundResource(R.drawable.cloud_07);
                      right_anim_one.startAnimation(animation_right_one);
                }
            }

        });
        animation_right_two.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(spManager.get_cloud_anim_state()){
                    right_anim_two.setBackgroundResource(R.drawable.face_07);
                      right_anim_two.startAnimation(animation_cright_two);
                }
            }

        });
        animation_cright_two.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(spManager.get_cloud_anim_state()){
                    right_anim_two.setBackgroundResource(R.drawable.cloud_07);
                      right_anim_two.startAnimation(animation_right_two);
                }
            }

        });
        animation_down_center.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(spManager.get_cloud_anim_state()){
                    center_anim_one.setBackgroundResource(R.drawable.face_07);
                      center_anim_one.startAnimation(animation_center_down);
                }
            }
        });
        animation_center_down.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(spManager.get_cloud_anim_state()){
                    center_anim_one.setBackgroundResource(R.drawable.cloud_07);
                      center_anim_one.startAnimation(animation_down_center);
                }
            }
        });
        animation_tongue_tobig.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (spManager.get_cloud_anim_state()){
                    // The tongue only scales, so no background change is needed between its legs.
                    tongue_anim_iv.startAnimation(animation_tongue_tosmall);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation_tongue_tosmall.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (spManager.get_cloud_anim_state()){
                    tongue_anim_iv.startAnimation(animation_tongue_tobig);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Toggles between running and stopped based on the stored flag; the start button's label and
     * the music button's enabled state follow it.
     */
    private void set_anim_state() {
        if (spManager.get_cloud_anim_state()){//如果为真，此时处于动画状态，下一步处于停止状态
            eye_iv.setBackgroundResource(R.drawable.face_03);
            // The flag is cleared before stopAnim, so no end listener that fires after this point
            // restarts a leg.
            spManager.set_cloud_anim_state(false);
            cloud_start_anim.setText(R.string.cloud_start);
            stopAnim();
            stopMusic();
            // The dialog opens only on a stop made through this method; the pause path never shows
            // it.
            show_dialog();
            music_ib.setEnabled(true);
        }else {//如果为假，此时处于停止状态，下一步处于开始动画状态
            // The flag is set before the first legs start, so their end listeners keep the loop
            // going.
            spManager.set_cloud_anim_state(true);
            eye_iv.setBackgroundResource(R.drawable.face2_03);
            // Each of the six images starts its first leg here; its partner leg then follows from
            // the listeners.
            tongue_anim_iv.startAnimation(animation_tongue_tobig);
            center_anim_one.startAnimation(animation_down_center);
            right_anim_one.startAnimation(animation_right_one);
            right_anim_two.startAnimation(animation_right_two);
            left_anim_two.startAnimation(animation_left_two);
            left_anim_one.startAnimation(animation_left_one);
            cloud_start_anim.setText(R.string.cloud_stop);
            playMusic(music_value);
            // Keeps the music choice fixed during a run; it is re-enabled only on a stop made
            // through set_anim_state.
            music_ib.setEnabled(false);
        }
    }
    /**
     * Clears every image's animation and resets each cloud to cloud_07, so a restart begins from
     * the cloud picture. The tongue never changes background, so it is only cleared.
     */
    private void stopAnim(){
        left_anim_one.clearAnimation();
        left_anim_one.setBackgroundResource(R.drawable.cloud_07);
        left_anim_two.clearAnimation();
        left_anim_two.setBackgroundResource(R.drawable.cloud_07);
        right_anim_one.clearAnimation();
        right_anim_one.setBackgroundResource(R.drawable.cloud_07);
        right_anim_two.clearAnimation();
        right_anim_two.setBackgroundResource(R.drawable.cloud_07);
        center_anim_one.clearAnimation();
        center_anim_one.setBackgroundResource(R.drawable.cloud_07);
        tongue_anim_iv.clearAnimation();
    }
    @Override
    public void onPause() {
        super.onPause();
        // Unlike set_anim_state, this only clears the flag, so any running leg finishes and then
        // stops at its end listener; no dialog is shown and the animations are not cleared.
        stop_anim();
        // Paired with setTimer in onResume, so at most one timer from this page runs while it is
        // in the foreground.
        close_timer();
    }

    @Override
    public void onResume() {
        super.onResume();
        setTimer();
    }
    /**
     * Does nothing if no run is active, so pausing an idle page changes no UI.
     */
    private void stop_anim(){
        if(spManager.get_cloud_anim_state()){
            eye_iv.setBackgroundResource(R.drawable.face_03);
            spManager.set_cloud_anim_state(false);
            cloud_start_anim.setText(R.string.cloud_start);
            stopMusic();
        }
    }
    /**
     * A new dialog is made on every stop. breathDialog keeps only the latest, which the dismiss
     * and try-again handlers cancel. It is not cancelable, so only its buttons close it.
     */
    private void show_dialog(){
        breathDialog=new BreathDialog(getActivity());
        breathDialog.setCancelable(false);
        breathDialog.show();
        // Buttons are looked up after show(); they route to the shared listener, so the dismiss,
        // try-again and share cases in its switch handle them.
        TextView dismiss_tw = (TextView)breathDialog.findViewById(R.id.dialog_breath_dismiss_tw);
        Button again_bt = (Button) breathDialog.findViewById(R.id.dialog_breath_try_again_bt);
        Button share_bt = (Button) breathDialog.findViewById(R.id.dialog_breath_share_bt);
        dismiss_tw.setOnClickListener(listener);
        again_bt.setOnClickListener(listener);
        share_bt.setOnClickListener(listener);
    }
    //获取真实的心率值
    private void setTimer(){
        // A new Timer is needed on each resume, because a cancelled Timer cannot schedule more
        // tasks.
        timer_1s=new Timer();
        timer_1s.schedule(new TimerTask() {
                              @Override
                              public void run() {
                                  // Runs on the Timer's own thread, so it stores the value and
                                  // leaves the text view update to handler. The first read is at
                                  // 0.5 s after resume, then at 1.5 s, 2.5 s, and so on.
                                  heart_value = GlobalStatus.getInstance().getHeartRate();
                                  UIUtil.setMessage(handler, HANDLER_SEND_HEART_VALUE);
                              }
                          },
                500, 1000);
    }
    private void close_timer(){
        // Guards against a pause before any resume. Cancelling stops future runs of the task.
        if (timer_1s!=null){
            timer_1s.cancel();
        }
    }
        {
        handler=new Handler()
        {
           public void handleMessage(Message msg){
               switch (msg.what){
                   case HANDLER_SEND_HEART_VALUE :
                       // Reads heart_value when the message is handled, so the text shows the
                       // latest reading even if the timer has stored a newer one since it sent the
                       // message.
                       heart_value_tv.setText(heart_value+"");
                       break;
               }
           }
        };

    }
}
