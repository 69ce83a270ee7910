/*
 * Shows a static description screen: onCreate only sets the title and inflates the layout, and the
 * screen holds no state or listeners.
 */
package com.valrovan.damingecg.activity;

import android.os.Bundle;

import com.valrovan.damingecg.R;

/**
 * 服务介绍界面: what the doctor review plan sold on the pay screen gives, and how it is chosen.
 */
public class ServerIntroduceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.server_introduce_title);
        setContentView(R.layout.activity_server_introduce);
    }
}
