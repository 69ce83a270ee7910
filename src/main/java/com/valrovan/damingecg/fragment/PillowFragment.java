/*
 * Runs a pillow-breathing page. A button toggles a frame animation with music, a counter shows how
 * many animation cycles have begun, and stopping opens a result dialog with dismiss, try-again and
 * screenshot-share buttons. The active state is stored in SPManager, and set_anim_state chooses
 * start or stop from it. Two timers feed the handler: one ticks once per full animation cycle to
 * raise the count, and the other reads the heart rate each second while the page is resumed. The
 * handler applies both values to text views on the main thread, and onPause stops the run and the
 * heart-rate timer.
 */
package com.valrovan.damingecg.fragment;

import android.annotation.SuppressLint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.dialog.BreathDialog;
import com.valrovan.damingecg.service.GlobalStatus;
import com.valrovan.damingecg.utils.Program;
import com.valrovan.damingecg.utils.SPManager;
import com.valrovan.damingecg.utils.ScreenShotUtils;
import com.valrovan.damingecg.utils.UIUtil;

import java.util.Timer;
import java.util.TimerTask;

public class PillowFragment extends BaseFragment {
	/**
	 * Two distinct message codes let one handler tell a cycle tick from a heart-rate update.
	 */
	private final int HANDLER_ANIM_COUNT = 1000;

	private final int HANDLER_SEND_HEART_VALUE = 1001;

	private int heart_value;

	private TextView heart_value_tv;
	private Button pillow_bt;
	private ImageButton music_ib;
	private Timer anim_count_timer;
	private SPManager spManager;
	private BreathDialog breathDialog;
	private TextView anim_count_tv;
	private View my_view;

	private ImageView pillow_anim_iv;
	private AnimationDrawable pillow_anim;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (spManager == null) {
			spManager = new SPManager(getActivity());
		}
		// A new page runs nothing: a flag left set by an earlier run would make the first press stop.
		spManager.set_pillow_anim_state(false);
		my_view = inflater.inflate(R.layout.cloud_breath_pillow, container,
				false);
		getViewId();
		getOnclick();
		return my_view;
	}

	private void getViewId() {
		heart_value_tv = (TextView) my_view
				.findViewById(R.id.pillow_heart_value_tv);
		pillow_bt = (Button) my_view.findViewById(R.id.pillow_1);
		pillow_anim_iv = (ImageView) my_view
				.findViewById(R.id.pillow_pillow_anim_iv);
		anim_count_tv = (TextView) my_view
				.findViewById(R.id.pillow_anim_count_iv);
		music_ib = (ImageButton) my_view.findViewById(R.id.pillow_voice_ib);
		init_anim();
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.pillow_1:
				set_anim_state();
				break;
			case R.id.pillow_voice_ib:
				if (music_value == 0) {
					music_value = 1;
				} else {
					music_value = 0;
				}

				selectMusic(music_value, music_ib);
				break;
			case R.id.dialog_breath_dismiss_tw:
				breathDialog.cancel();
				break;
			case R.id.dialog_breath_try_again_bt:
				breathDialog.cancel();
				set_anim_state();
				break;
			case R.id.dialog_breath_share_bt:
				if (ScreenShotUtils.shotBitmap(getActivity(), image_path)) {
					UIUtil.setLongToast(
							getActivity(),
							BaseApplication.resource
									.getString(R.string.take_photo_success));
					shareImage(image_path);
				} else {
					UIUtil.setLongToast(
							getActivity(),
							BaseApplication.resource
									.getString(R.string.can_not_take_photo));
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Raised by the cycle timer thread and shown by the handler; it is reset to zero when a run
	 * stops.
	 */
	private int anim_count;

	private void getOnclick() {
		pillow_bt.setOnClickListener(listener);
		music_ib.setOnClickListener(listener);
	}

	/**
	 * The total of all frame durations in milliseconds, that is, one full animation cycle; it is
	 * the cycle timer's period.
	 */
	private int anim_time_valus;

	private void init_anim() {

		pillow_anim_iv.setBackgroundResource(R.drawable.pillow_anim);
		pillow_anim = (AnimationDrawable) pillow_anim_iv.getBackground();

		// For example, 8 frames of 250 ms each give 2000 ms. The sum must be positive, because
		// Timer rejects a period of zero or less.
		int size = pillow_anim.getNumberOfFrames();
		// Summed from zero, as a view made again runs this again on the same fragment.
		anim_time_valus = 0;
		for (int j = 0; j < size; j++) {
			anim_time_valus += pillow_anim.getDuration(j);
		}
	}

	/**
	 * Does nothing if the animation is already running, so a second start cannot create a second
	 * cycle timer. The first tick comes 100 ms after start, so with a 2000 ms cycle the count
	 * reads 1, 2 and 3 at about 0.1, 2.1 and 4.1 s.
	 */
	private void start_anim() {
		if (pillow_anim != null && !pillow_anim.isRunning()) {
			spManager.set_pillow_anim_state(true);
			pillow_bt.setText(R.string.cloud_stop);
			pillow_anim.start();
			anim_count_timer = new Timer();
			anim_count_timer.schedule(new TimerTask() {
				@Override
				public void run() {
					anim_count++;
					UIUtil.setMessage(handler, HANDLER_ANIM_COUNT);
				}
			}, 100, anim_time_valus);
		}
	}

	/**
	 * Guarded by the animation's running state rather than the stored flag. Only the field is
	 * zeroed, so the counter text keeps its last value until the next run's first tick.
	 */
	private void stop_anim() {
		if (pillow_anim != null && pillow_anim.isRunning()) {
			anim_count = 0;
			pillow_anim.stop();
			spManager.set_pillow_anim_state(false);
			pillow_bt.setText(R.string.cloud_start);
			if (anim_count_timer != null) {
				anim_count_timer.cancel();
				anim_count_timer = null;
			}
			stopMusic();
		}
	}

	/**
	 * Start locks the music button so the choice stays fixed during a run. Only this stop branch
	 * opens the result dialog and unlocks the button again.
	 */
	private void set_anim_state() {
		if (!spManager.get_pillow_anim_state()) {
			start_anim();
			playMusic(music_value);
			music_ib.setEnabled(false);
		} else {
			stop_anim();
			show_dialog();
			stopMusic();
			music_ib.setEnabled(true);
		}
	}

	/**
	 * Stops through stop_anim, so leaving the page shows no dialog and leaves the music button
	 * locked if a run was active.
	 */
	@Override
	public void onPause() {
		super.onPause();
		stop_anim();
		close_timer();
	}

	@Override
	public void onResume() {
		super.onResume();
		setTimer();
	}

	private void show_dialog() {
		breathDialog = new BreathDialog(getActivity());
		// Not cancellable, so the dialog closes only through its dismiss or try-again buttons,
		// whose clicks reach the shared listener.
		breathDialog.setCancelable(false);
		breathDialog.show();
		TextView dismissTv = (TextView) breathDialog
				.findViewById(R.id.dialog_breath_dismiss_tw);
		Button tryAgainBt = (Button) breathDialog
				.findViewById(R.id.dialog_breath_try_again_bt);
		Button shareBt = (Button) breathDialog
				.findViewById(R.id.dialog_breath_share_bt);
		dismissTv.setOnClickListener(listener);
		tryAgainBt.setOnClickListener(listener);
		shareBt.setOnClickListener(listener);
	}

	private Timer timer_1s = null;

	/**
	 * A new Timer is built on each resume, since the one cancelled in onPause cannot schedule
	 * again. The first read comes after 500 ms, then one each second.
	 */
	private void setTimer() {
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
		if (timer_1s != null) {
			timer_1s.cancel();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == HANDLER_ANIM_COUNT) {
				anim_count_tv.setText(anim_count + "");
			} else if (msg.what == HANDLER_SEND_HEART_VALUE) {
				heart_value_tv.setText(heart_value + "");
			}
		};
	};

	/**
	 * The screenshot target for the share button: shotBitmap writes it and it is then passed to
	 * shareImage.
	 */
	private String image_path = Program.getSDLangLangImagePath()
			+ "/pillow_image.png";

	private int music_value = 0;
}
