/*
 * Drives an animated screen with a start/stop button, a music choice button and a heart rate
 * readout. Starting a run sets a boolean kept through SPManager, starts one animation on each of
 * four corner images and one on a centre image, and plays music. Every animation's end listener
 * checks that flag before starting its partner, so each image keeps alternating between two
 * animations until the flag is cleared. Stopping clears the flag, stops the music and opens a
 * BreathDialog whose close, retry and share buttons come back to the same click listener.
 * Separately, a Timer started in onResume and cancelled in onPause reads the global heart rate
 * once a second and passes it through a Handler to the text view.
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
public class EnergyFragment extends BaseFragment {
	private View my_view;
	private SPManager spManager;

	private ImageView up_right_im, up_left_im, down_right_im, down_left_im, center_anim_im;
	private Button start_anim_bt;
	private TextView heart_value_tv;
	private Animation up_right_to_center_anim, up_center_to_right_anim, up_left_to_center_anim, up_center_to_left_anim,
			down_right_to_center_anim, down_center_to_right_anim, down_left_to_center_anim, down_center_to_left_anim,
			diminish_center_anim, largen_center_anim;
	/**
	 * Replaced by a new dialog each time a run is stopped, so the dialog cases in the listener
	 * always act on the latest one.
	 */
	private BreathDialog breathDialog;
	private ImageButton music_ib;
	private RelativeLayout parent_relative;
	/**
	 * Overwritten from getActivity() on every background tap, so it does not depend on which
	 * constructor built the page.
	 */
	private MainFragmentActivity ma;
	/**
	 * Message code the timer task posts and handleMessage matches; it only has to differ from any
	 * other code sent to this handler.
	 */
	private final int HANDLER_SEND_HEART_VALUE = 1000;
	/**
	 * Written on the Timer's background thread and read on the handler's thread; the task stores
	 * it before posting the message, so the handler reads the value just fetched.
	 */
	private int heart_value;
	/**
	 * A new Timer is made on every resume because a java.util.Timer cannot schedule again once
	 * cancelled.
	 */
	private Timer timer_1s = null;
	/**
	 * Holds 0 or 1; it changes only through the music button and is read by playMusic when a run
	 * starts.
	 */
	private int music_value = 0;
	private String image_path = Program.getSDLangLangImagePath() + "/energy_image.png";// 用以保存截屏，分享时使用

	public EnergyFragment() {
		super();
	}

	/**
	 * The background tap handler takes ma from getActivity(), so a page the system rebuilds with
	 * the no-argument constructor handles that tap too.
	 */
	public EnergyFragment(MainFragmentActivity ma) {
		super();
		WeakReference<MainFragmentActivity> wr = new WeakReference<MainFragmentActivity>(ma);
		this.ma = wr.get();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		my_view = inflater.inflate(R.layout.cloud_breath_energy, container, false);
		// Must run first, because getOnclick and init_anim both use the views it looks up.
		getViewId();
		getOnclick();
		init_anim();
		// spManager is created after init_anim, but the listeners read it only when an animation
		// ends, and animations start only from set_anim_state after this point.
		spManager = new SPManager(getActivity());
		// A new page runs nothing: a flag left set by an earlier run would make the first press stop.
		spManager.set_energy_anim_state(false);
		return my_view;
	}

	private void getViewId() {
		heart_value_tv = (TextView) my_view.findViewById(R.id.energy_heart_value_tv);
		start_anim_bt = (Button) my_view.findViewById(R.id.energy_1);
		up_right_im = (ImageView) my_view.findViewById(R.id.energy_up_right_iw);
		up_left_im = (ImageView) my_view.findViewById(R.id.energy_up_left_iw);
		down_right_im = (ImageView) my_view.findViewById(R.id.energy_down_right_iw);
		down_left_im = (ImageView) my_view.findViewById(R.id.energy_down_left_iw);
		center_anim_im = (ImageView) my_view.findViewById(R.id.energy_center_iw);
		music_ib = (ImageButton) my_view.findViewById(R.id.energy_voice_ib);
		parent_relative = (RelativeLayout) my_view.findViewById(R.id.cloud_energy_parent_relative);
	}

	private void getOnclick() {
		start_anim_bt.setOnClickListener(listener);
		music_ib.setOnClickListener(listener);
		parent_relative.setOnClickListener(listener);
	}

	/**
	 * One listener serves three views on the page and three in the dialog, choosing the action by
	 * view id.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cloud_energy_parent_relative:
				ma = (MainFragmentActivity) getActivity();
				// Both branches reach showOrHideHeadAndBottom, so every background tap calls it
				// whatever hideHeadAndBottom holds.
				if (ma.hideHeadAndBottom) {
					ma.showOrHideHeadAndBottom();
				} else {
					if (!ma.hideHeadAndBottom) {
						ma.showOrHideHeadAndBottom();
					}
				}
				break;
			case R.id.energy_1:
				set_anim_state();
				break;
			case R.id.dialog_breath_dismiss_tw:// 点击对话框的关闭
				breathDialog.cancel();
				break;
			case R.id.dialog_breath_try_again_bt:// 点击“重新测试”按钮
				// The flag was already cleared when this dialog opened, so set_anim_state takes
				// its start branch and begins a new run.
				breathDialog.cancel();
				set_anim_state();
				break;
			case R.id.dialog_breath_share_bt:
				// 点击“分享”按钮，截屏后分享
				if (ScreenShotUtils.shotBitmap(getActivity(), image_path)) {
					// Only when shotBitmap reports success is the file at image_path passed to
					// shareImage; the dialog stays open in both cases.
					UIUtil.setLongToast(getActivity(),
							BaseApplication.resource.getString(R.string.take_photo_success));

					shareImage(image_path);

				} else {
					UIUtil.setLongToast(getActivity(),
							BaseApplication.resource.getString(R.string.can_not_take_photo));
				}
				break;
			case R.id.energy_voice_ib:
				// Successive taps give 0, 1, 0, and so on; selectMusic gets the new value along
				// with the button.
				if (music_value == 0)
					music_value = 1;
				else
					music_value = 0;
				selectMusic(music_value, music_ib);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Toggles a run by the stored flag: when it is set, this stops and opens the dialog; otherwise
	 * it starts the first animation on each of the five images.
	 */
	private void set_anim_state() {
		boolean anim_state = spManager.get_energy_anim_state();
		// Clearing the flag does not cancel the running animations: each finishes its current
		// animation, and its end listener then starts nothing more.
		if (anim_state) {
			spManager.set_energy_anim_state(false);
			start_anim_bt.setText(R.string.cloud_start);

			show_dialog();

			stopMusic();
			// The music button is disabled for the length of a run, so music_value can change only
			// between runs.
			music_ib.setEnabled(true);

		} else {
			// The flag is set before the animations start, so their end listeners find it true and
			// chain on.
			spManager.set_energy_anim_state(true);
			up_right_im.startAnimation(up_right_to_center_anim);
			up_left_im.startAnimation(up_left_to_center_anim);
			down_right_im.startAnimation(down_right_to_center_anim);
			down_left_im.startAnimation(down_left_to_center_anim);
			center_anim_im.startAnimation(diminish_center_anim);
			start_anim_bt.setText(R.string.cloud_stop);

			playMusic(music_value);
			music_ib.setEnabled(false);
		}
	}

	/**
	 * Loads ten animations in five pairs, one pair per image; fill-after keeps each image in its
	 * final pose, so the next animation starts from there and a stopped image stays where it
	 * ended.
	 */
	private void init_anim() {
		up_right_to_center_anim = AnimationUtils.loadAnimation(up_right_im.getContext(),
				R.anim.up_righttocenter);
		up_right_to_center_anim.setFillAfter(true);
		up_center_to_right_anim = AnimationUtils.loadAnimation(up_right_im.getContext(),
				R.anim.up_centertoright);
		up_center_to_right_anim.setFillAfter(true);

		up_left_to_center_anim = AnimationUtils.loadAnimation(up_left_im.getContext(), R.anim.up_lefttocenter);
		up_left_to_center_anim.setFillAfter(true);
		up_center_to_left_anim = AnimationUtils.loadAnimation(up_left_im.getContext(), R.anim.up_centertoleft);
		up_center_to_left_anim.setFillAfter(true);

		down_right_to_center_anim = AnimationUtils.loadAnimation(down_right_im.getContext(),
				R.anim.down_righttocenter);
		down_right_to_center_anim.setFillAfter(true);
		down_center_to_right_anim = AnimationUtils.loadAnimation(down_right_im.getContext(),
				R.anim.down_centertoright);
		down_center_to_right_anim.setFillAfter(true);

		down_left_to_center_anim = AnimationUtils.loadAnimation(down_left_im.getContext(), R.anim.down_lefttocenter);
		down_left_to_center_anim.setFillAfter(true);
		down_center_to_left_anim = AnimationUtils.loadAnimation(down_left_im.getContext(), R.anim.down_centertoleft);
		down_center_to_left_anim.setFillAfter(true);

		diminish_center_anim = AnimationUtils.loadAnimation(center_anim_im.getContext(), R.anim.diminish_center);
		diminish_center_anim.setFillAfter(true);
		largen_center_anim = AnimationUtils.loadAnimation(center_anim_im.getContext(), R.anim.largen_center);
		largen_center_anim.setFillAfter(true);

		// Example loop for the upper right image: up_right_to_center ends and starts
		// up_center_to_right, whose end starts up_right_to_center again, for as long as the flag
		// is true.
		up_right_to_center_anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (spManager.get_energy_anim_state())
					up_right_im.startAnimation(up_center_to_right_anim);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		up_center_to_right_anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (spManager.get_energy_anim_state())
					up_right_im.startAnimation(up_right_to_center_anim);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		up_left_to_center_anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (spManager.get_energy_anim_state())
					up_left_im.startAnimation(up_center_to_left_anim);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		up_center_to_left_anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (spManager.get_energy_anim_state())
					up_left_im.startAnimation(up_left_to_center_anim);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		down_right_to_center_anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (spManager.get_energy_anim_state())
					down_right_im.startAnimation(down_center_to_right_anim);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		down_center_to_right_anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (spManager.get_energy_anim_state())
					down_right_im.startAnimation(down_right_to_center_anim);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		down_left_to_center_anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (spManager.get_energy_anim_state())
					down_left_im.startAnimation(down_center_to_left_anim);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		down_center_to_left_anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (spManager.get_energy_anim_state())
					down_left_im.startAnimation(down_left_to_center_anim);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		// The centre image loops the same way between diminish_center_anim and largen_center_anim.
		diminish_center_anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (spManager.get_energy_anim_state())
					center_anim_im.startAnimation(largen_center_anim);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		largen_center_anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (spManager.get_energy_anim_state())
					center_anim_im.startAnimation(diminish_center_anim);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

	}

	@Override
	public void onPause() {
		super.onPause();

		// Leaving the page ends any run and the timer, so neither animations nor timer ticks
		// continue while the page is hidden.
		stop_anim();

		close_timer();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with close_timer in onPause, so no more than one timer runs while the page is
		// visible.
		setTimer();
	}

	/**
	 * Unlike the stop branch of set_anim_state, this opens no dialog, and it does nothing when no
	 * run is going.
	 */
	private void stop_anim() {
		boolean anim_state = spManager.get_energy_anim_state();
		if (anim_state) {
			spManager.set_energy_anim_state(false);
			start_anim_bt.setText(R.string.cloud_start);
			stopMusic();
		}
	}

	// 显示停止动画时的对话框
	private void show_dialog() {
		// A new dialog is built for each stop; its three buttons are then routed to the page's
		// shared listener.
		breathDialog = new BreathDialog(getActivity());
		breathDialog.setCancelable(false);// 设置点击对话框外面，对话框不取消
		breathDialog.show();

		// 获取对话框的布局，并且设置布局里面对应控件的事件
		TextView dismiss = (TextView) breathDialog.findViewById(R.id.dialog_breath_dismiss_tw);
		Button testAgain = (Button) breathDialog.findViewById(R.id.dialog_breath_try_again_bt);
		Button share = (Button) breathDialog.findViewById(R.id.dialog_breath_share_bt);

		dismiss.setOnClickListener(listener);
		testAgain.setOnClickListener(listener);
		share.setOnClickListener(listener);

	}

	/**
	 * The Timer task cannot touch views from its own thread, so it posts a message here and the
	 * text is set on this Handler's thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == HANDLER_SEND_HEART_VALUE) {
				// Concatenation turns the int into text; TextView.setText(int) would take the
				// number as a string resource id.
				heart_value_tv.setText(heart_value + "");
			}
		};
	};

	private void setTimer() {
		timer_1s = new Timer();
		// The first read comes 500 ms after resume, then one every 1000 ms on the Timer's
		// background thread.
		timer_1s.schedule(new TimerTask() {

			@Override
			public void run() {
				heart_value = GlobalStatus.getInstance().getHeartRate();
				UIUtil.setMessage(handler, HANDLER_SEND_HEART_VALUE);
			}
		}, 500, 1000);

	}

	private void close_timer() {
		// timer_1s stays null until the first setTimer, so a pause before any resume has nothing
		// to cancel.
		if (timer_1s != null)
			timer_1s.cancel();
	}

}
