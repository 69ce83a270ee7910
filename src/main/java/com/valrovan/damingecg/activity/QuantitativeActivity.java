/*
 * Hosts a QuantitativeView created in code inside the layout's frame, redraws it on every resume,
 * shows a toast when the message-state label is tapped, and on Back returns to MainLayoutActivity
 * instead of the earlier screen. No data passes between the activity and the view beyond its
 * construction and the redraw request.
 */
package com.valrovan.damingecg.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.utils.UIUtil;
import com.valrovan.damingecg.view.QuantitativeView;

public class QuantitativeActivity extends BaseActivity {
    private TextView message_state;
    private FrameLayout frameLayout;
    private QuantitativeView quantitativeView;

    int time12_count = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quantitative);
        getViewId();
        getOnclick();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks the view to redraw each time the screen comes back to the foreground, so it draws
        // with current data.
        quantitativeView.postInvalidate();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // 获取控件id
    @SuppressWarnings("deprecation")
    private void getViewId() {
        message_state = (TextView) findViewById(R.id.qte_messagestate_tw);
        frameLayout = (FrameLayout) findViewById(R.id.qte_fly);
        // Built here with the activity as its context rather than declared in XML, so the frame
        // layout is its only container.
        quantitativeView = new QuantitativeView(this);
        frameLayout.addView(quantitativeView);
    }

    // 控件点击事件
    private void getOnclick() {
        message_state.setOnClickListener(listener);
    }

    private View.OnClickListener listener = new View.OnClickListener() {

        public void onClick(View v) {
            if (v.getId() == R.id.qte_messagestate_tw) {
                UIUtil.setToast(QuantitativeActivity.this, BaseApplication.resource.getString(R.string.more_message));
            }
        }
    };


    // 返回事件
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Starts MainLayoutActivity and finishes this one before the event reaches super, so Back
        // always goes to the main screen whatever came before.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(QuantitativeActivity.this,
                    MainLayoutActivity.class);
            startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
