/*
 * Picks one health tip per day from a string-array resource, so the same tip shows all day and the
 * next one comes the following day.
 */
package com.valrovan.damingecg.utils;

import android.content.Context;

import com.valrovan.damingecg.R;

import java.util.Calendar;

/**
 * 健康小贴士：按一年中的日子轮换
 */
public class TipsUtil {

    private final Context context;

    public TipsUtil(Context context) {
        this.context = context;
    }

    public String getHeartTips() {
        return tipOfToday(R.array.heart_tips);
    }

    public String getSleepTips() {
        return tipOfToday(R.array.sleep_tips);
    }

    private String tipOfToday(int arrayId) {
        String[] tips = context.getResources().getStringArray(arrayId);
        // DAY_OF_YEAR counts from 1, so with 10 tips, day 45 shows index 5 and day 10 shows index
        // 0; the array must not be empty.
        return tips[Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % tips.length];
    }
}
