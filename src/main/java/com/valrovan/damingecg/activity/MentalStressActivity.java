/*
 * Shows the user's current stress level and a seven-day score trend. Each resume sets the age and
 * sex bounds, rates the heart rate and pNN50 held in GlobalStatus, redraws the trend from stored
 * preferences, and registers for heart broadcasts. The receiver reruns the same rating on each new
 * reading until onPause unregisters it. The two static maps turn the rated state name into a score
 * and an icon, so a state missing from them shows no score and keeps the previous icon.
 */
package com.valrovan.damingecg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.service.GlobalStatus;
import com.valrovan.damingecg.utils.DateUtil;
import com.valrovan.damingecg.view.ShowPressureTrendView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stress detail screen reached from the stress page: the level rated from the live heart
 * rate and pNN50 (DateUtil.check_mental_values, on the user's age and sex), its score and icon as
 * the stress page shows them, and the last 7 days' mean scores from "Mental0..6". Community
 * opens WeWebsiteActivity, whose back key starts this screen again, so this one finishes.
 */
public class MentalStressActivity extends BaseActivity {

    /**
     * Score per state name, keyed by the exact string check_mental_values returns; two states
     * share 50.
     */
    private static final Map<String, Integer> SCORES = new HashMap<String, Integer>();
    /**
     * Drawable per state name, with the same keys as SCORES; a state missing here leaves the icon
     * as it was.
     */
    private static final Map<String, Integer> ICONS = new HashMap<String, Integer>();

    static {
        SCORES.put("平衡", 100);      ICONS.put("平衡", R.drawable.phicon);
        SCORES.put("轻度紧张", 85);   ICONS.put("轻度紧张", R.drawable.qdjzicon);
        SCORES.put("轻度焦虑", 80);   ICONS.put("轻度焦虑", R.drawable.qdjlicon);
        SCORES.put("紧张", 75);       ICONS.put("紧张", R.drawable.jzicon);
        SCORES.put("焦虑", 70);       ICONS.put("焦虑", R.drawable.jlicon);
        SCORES.put("烦躁", 65);       ICONS.put("烦躁", R.drawable.fnicon);
        SCORES.put("郁闷", 60);       ICONS.put("郁闷", R.drawable.ymicon);
        SCORES.put("注意力分散", 50); ICONS.put("注意力分散", R.drawable.zylfsicon);
        SCORES.put("慵懒", 50);       ICONS.put("慵懒", R.drawable.ylnicon);
    }

    private ImageView iconIv;
    private TextView stateTv;
    private TextView scoreTv;
    private TextView valuesTv;
    private ShowPressureTrendView trendView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mental_stress);
        iconIv = (ImageView) findViewById(R.id.ms_icon_iv);
        stateTv = (TextView) findViewById(R.id.ms_state_tv);
        scoreTv = (TextView) findViewById(R.id.ms_score_tv);
        valuesTv = (TextView) findViewById(R.id.ms_values_tv);
        trendView = (ShowPressureTrendView) findViewById(R.id.ms_trend_view);
        findViewById(R.id.ms_back_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.ms_community_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MentalStressActivity.this, WeWebsiteActivity.class));
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs before showLevel so the rating uses the current user's age and sex.
        DateUtil.set_floor_upper(BaseApplication.userData.age, BaseApplication.userData.sex);
        showLevel(GlobalStatus.getInstance().getHeartRate(), GlobalStatus.getInstance().getPnn50());
        showTrend();
        // Registered here and removed in onPause, so updates only arrive while the screen is in
        // front; the two calls must stay paired, because unregistering a receiver that was never
        // registered throws.
        registerReceiver(receiver, new IntentFilter("com.valrovan.damingecg.UPDATE_HEART_FROM_SERVICE"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    /** Both values must be measured (non-zero) to rate a level. */
    private void showLevel(int heartRate, float pnn50) {
        // A 0 in either value, such as from a broadcast missing an extra, clears the text fields;
        // the icon is left as it was.
        if (heartRate == 0 || pnn50 == 0) {
            stateTv.setText(R.string.mental_none);
            scoreTv.setText("");
            valuesTv.setText("");
            return;
        }
        // pNN50 arrives as a fraction and is passed scaled by 100, so 0.12 is shown as 12.0.
        valuesTv.setText(getString(R.string.stress_values, heartRate, pnn50 * 100));
        String state = DateUtil.check_mental_values(heartRate, pnn50);
        stateTv.setText(state);
        Integer score = SCORES.get(state);
        scoreTv.setText(score == null ? "" : getString(R.string.stress_score, score));
        Integer icon = ICONS.get(state);
        if (icon != null) {
            iconIv.setImageResource(icon);
        }
    }

    /** Oldest day first, as the stress page draws it; days without a score are left out. */
    private void showTrend() {
        List<Integer> scores = new ArrayList<Integer>();
        List<String> dates = new ArrayList<String>();
        for (int i = 6; i >= 0; i--) {
            // The loop starts at Mental6, so that file holds the oldest day and Mental0 the
            // newest.
            SharedPreferences sp = getSharedPreferences("Mental" + i, Context.MODE_PRIVATE);
            int tick = sp.getInt("Tick", 0);
            // Score holds a running sum over Tick samples; both Today and Tick must be non-zero,
            // which also keeps the division below from dividing by zero.
            if (sp.getInt("Today", 0) != 0 && tick != 0) {
                // Integer division truncates the mean: a Score of 250 over 3 ticks plots 83.
                scores.add(sp.getInt("Score", 0) / tick);
                dates.add(sp.getString("Date", "-1"));
            }
        }
        trendView.setDatas(scores, dates, Color.BLACK);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras default to 0, which showLevel treats as unmeasured.
            showLevel(intent.getIntExtra("heart", 0), intent.getFloatExtra("pnn50", 0));
        }
    };
}
