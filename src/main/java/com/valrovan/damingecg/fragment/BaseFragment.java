/*
 * Gives breathing-training style fragments two shared helpers: sharing an image file through the
 * system chooser, and looping one of two bundled tracks. One MediaPlayer field is shared by play
 * and stop, and onDestroy releases it so no track outlives the fragment.
 */
package com.valrovan.damingecg.fragment;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.ImageButton;

import com.valrovan.damingecg.R;

import java.io.File;

/**
 * 呼吸训练等界面的基类：分享截图、背景音乐
 */
public class BaseFragment extends Fragment {

    /** The two background tracks, chosen by music_value 0 or 1. */
    private static final int[] MUSIC = {R.raw.music_one, R.raw.music_two};
    private static final int[] MUSIC_ICON = {R.drawable.music_one, R.drawable.music_two};

    private MediaPlayer mediaPlayer;

    public void shareImage(String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(intent, getString(R.string.app_name)));
    }

    public void playMusic(int music_value) {
        // Releases any track already playing first, so at most one player exists. music_value must
        // be 0 or 1, or MUSIC throws ArrayIndexOutOfBoundsException.
        stopMusic();
        mediaPlayer = MediaPlayer.create(getActivity(), MUSIC[music_value]);
        // MediaPlayer.create returns null when it cannot prepare the track; then nothing plays and
        // the field stays null.
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        }
    }

    public void stopMusic() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            // Nulling the field makes a second stopMusic call do nothing.
            mediaPlayer = null;
        }
    }

    /** Shows on the button which track the next run plays. */
    public void selectMusic(int music_value, ImageButton music_ib) {
        music_ib.setImageResource(MUSIC_ICON[music_value]);
    }

    @Override
    public void onDestroy() {
        stopMusic();
        super.onDestroy();
    }
}
