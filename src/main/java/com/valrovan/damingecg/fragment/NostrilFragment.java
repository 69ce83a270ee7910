/*
 * Runs a nostril-breathing page. A start button toggles a frame animation together with music, and
 * stopping it opens a result dialog with dismiss, try-again and screenshot-share buttons. Whether
 * a run is active is kept in SPManager rather than in a field, so onCreateView, check_start_anim
 * and stop_anim all read or reset that stored flag. While the page is resumed, a Timer reads the
 * current heart rate each second on its own thread and posts a message to the handler, which
 * writes the value into a text view on the main thread. onPause stops any run and cancels that
 * timer.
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
public class NostrilFragment extends BaseFragment {

	/**
	 * Written by the timer thread and read by the handler on the main thread; it holds the latest
	 * rate taken from GlobalStatus.
	 */
	private int heart_value;

	/**
	 * The message code the handler checks for; only this code updates the heart-rate view.
	 */
	private final int HANDLER_SEND_HEART_VALUE = 1000;

	private TextView heart_value_tv;
	private ImageView breath_anim_iw;
	private ImageButton music_ib;
	private SPManager spManager;
	private Button start_anim_bt;
	private BreathDialog breathDialog;
	private View my_view;

	RelativeLayout parent_relative;

	/**
	 * The host activity whose head and bottom bars a tap on the parent layout toggles.
	 */
	MainFragmentActivity ma;

	public NostrilFragment() {
		super();
	}

	/**
	 * The parent-layout tap takes ma from getActivity() again, so a page built with the
	 * no-argument constructor handles it too.
	 */
	public NostrilFragment(MainFragmentActivity activity) {
		super();

		WeakReference<MainFragmentActivity> reference = new WeakReference<MainFragmentActivity>(
				activity);
		ma = reference.get();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (spManager == null) {
			spManager = new SPManager(getActivity());
		}
		// A new page runs nothing: a flag left set by an earlier run would make the first press stop.
		spManager.set_nostril_anim_state(false);
		my_view = inflater.inflate(R.layout.cloud_breath_nostril, container,
				false);
		getViewId();

		getOnclick();
		return my_view;
	}

	private void getViewId() {
		heart_value_tv = (TextView) my_view
				.findViewById(R.id.nostril_heart_value_tv);

		start_anim_bt = (Button) my_view.findViewById(R.id.nostril_1);
		breath_anim_iw = (ImageView) my_view
				.findViewById(R.id.nostril_breath_anim_iw);
		// The AnimationDrawable is taken from the background after this call, so nostril_animation
		// can only be read once the resource is set.
		breath_anim_iw.setBackgroundResource(R.drawable.nostril_anim);
		nostril_animation = (AnimationDrawable) breath_anim_iw.getBackground();

		music_ib = (ImageButton) my_view.findViewById(R.id.nostril_voice_ib);

		parent_relative = (RelativeLayout) my_view
				.findViewById(R.id.cloud_nostril_parent_relative);
	}

	/**
	 * One listener serves both the page's views and the result dialog's buttons, choosing by view
	 * id; the dialog ids only arrive after show_dialog attaches this listener.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.nostril_1:
				check_start_anim();
				break;
			case R.id.nostril_voice_ib:
				// Alternates between 0 and 1; the value goes to selectMusic now and to playMusic
				// when the next run starts.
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
				// The stored flag was cleared when the run stopped, so check_start_anim takes its
				// start branch and begins a new run.
				check_start_anim();
				break;
			case R.id.dialog_breath_share_bt:
				// shotBitmap reports success as a boolean, and only an image saved at image_path
				// is shared.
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
			case R.id.cloud_nostril_parent_relative:
				ma = (MainFragmentActivity) getActivity();
				// Both branches make the same call, so each tap toggles the bars whatever their
				// current state.
				if (ma.hideHeadAndBottom) {
					ma.showOrHideHeadAndBottom();
				} else if (!ma.hideHeadAndBottom) {
					ma.showOrHideHeadAndBottom();
				}
				break;
			default:
				break;
			}
		}
	};

	private AnimationDrawable nostril_animation;

	/**
	 * The stored flag is flipped before the animation check, so it changes even when the
	 * animation's running state does not match it; in that case the UI steps are skipped. Stopping
	 * shows the result dialog and unlocks the music button, while starting locks it so the music
	 * choice stays fixed for the run.
	 */
	private void check_start_anim() {
		if (spManager.get_nostril_anim_state()) {
			spManager.set_nostril_anim_state(false);
			if (nostril_animation != null && nostril_animation.isRunning()) {
				nostril_animation.stop();
				start_anim_bt.setText(R.string.cloud_start);
				show_dialog();
				stopMusic();
				music_ib.setEnabled(true);
			}

		} else {
			spManager.set_nostril_anim_state(true);
			if (nostril_animation != null && !nostril_animation.isRunning()) {
				nostril_animation.start();
				start_anim_bt.setText(R.string.cloud_stop);
				playMusic(music_value);
				music_ib.setEnabled(false);
			}

		}
	}

	private void getOnclick() {
		start_anim_bt.setOnClickListener(listener);
		music_ib.setOnClickListener(listener);
		parent_relative.setOnClickListener(listener);
	}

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

	/**
	 * Used on pause. Unlike a stop from the button, it shows no dialog and leaves the music
	 * button's enabled state as it was.
	 */
	private void stop_anim() {
		if (spManager.get_nostril_anim_state()) {
			spManager.set_nostril_anim_state(false);
			if (nostril_animation != null && nostril_animation.isRunning()) {
				nostril_animation.stop();
				start_anim_bt.setText(R.string.cloud_start);
				stopMusic();
			}
		}
	}

	private void show_dialog() {
		breathDialog = new BreathDialog(getActivity());
		// Not cancellable, so the dialog closes only through its dismiss or try-again buttons.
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

	private Timer timer_1s;

	/**
	 * A new Timer is built on each resume because a cancelled Timer cannot schedule again. The
	 * first read comes after 500 ms, then one every 1000 ms.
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

	/**
	 * Created on the thread that builds the fragment, so handleMessage runs there and may touch
	 * views; the timer thread only posts messages to it.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == HANDLER_SEND_HEART_VALUE) {
				heart_value_tv.setText(heart_value + "");
			}
		};
	};

	/**
	 * The fixed path where the share screenshot is written and then read back for sharing.
	 */
	private String image_path = Program.getSDLangLangImagePath()
			+ "/nostril_image.png";
	private int music_value = 0;

}
