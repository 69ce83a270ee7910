/*
 * A toast that can play a raw sound resource when it is shown. The static show builds one with an
 * inflated message layout placed near the bottom of the screen and returns it without showing it.
 * The caller then calls show(), which starts the sound only when sound is switched on and a player
 * was created.
 */
package com.valrovan.damingecg.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valrovan.damingecg.R;

public class MyToast extends Toast {

	private MediaPlayer mPlayer;
	private boolean isSound;

	public MyToast(Context context) {
		this(context, false, 0);
	}

	public MyToast(Context context, boolean isSound, int rawId) {
		super(context);
		this.isSound = isSound;
		// The player is created even when isSound is false; rawId 0 (a toast built from a context
		// alone) names no sound, so there is no player.
		if (rawId != 0) {
			mPlayer = MediaPlayer.create(context, rawId);
		}

		if (mPlayer != null) {
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Releases the player as soon as one playback ends.
					mp.release();
				}
			});
		}
	}

	@Override
	public void show() {
		super.show();
		if (isSound && mPlayer != null) {
			mPlayer.start();
		}
	}

	/**
	 * Takes effect at the next show(); the player itself depends only on rawId given to the
	 * constructor.
	 */
	public void setIsSound(boolean isSound) {
		this.isSound = isSound;
	}

	public static MyToast show(final Context context, final CharSequence text,
			boolean isSound, final int duration, final int rawId) {

		MyToast toast = new MyToast(context, isSound, rawId);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		View v = inflater.inflate(R.layout.item_toast, null);
		TextView tv = (TextView) v
				.findViewById(R.id.item_new_data_toast_message);

		tv.setText(text);
		toast.setView(v);
		toast.setDuration(duration);
		// Raises the toast 85 dp above the bottom edge, converted to pixels; for example, density
		// 2.0 gives 170 px.
		toast.setGravity(Gravity.BOTTOM, 0, (int) (85 * displayMetrics.density));

		// Despite the method's name, the toast is only built here; the caller must still call
		// show() on it.
		return toast;
	}
}
