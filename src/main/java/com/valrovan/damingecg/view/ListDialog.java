/*
 * Shows a list of OrganData rows in a borderless full-screen dialog; tapping a row copies its
 * name, scan flag and organ id into the BindECGDeviceActivity that opened it and closes the
 * dialog. The activity is held through a weak reference, so the dialog alone does not keep it
 * reachable.
 */
package com.valrovan.damingecg.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.activity.BindECGDeviceActivity;
import com.valrovan.damingecg.adapter.ListAdapter;
import com.valrovan.damingecg.data.OrganData;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * listview弹出框
 */

public class ListDialog extends Dialog {

    Context context;
    List<OrganData> data;
    ListAdapter adapter;
    WeakReference<BindECGDeviceActivity> activity;
    int from = 0;

    public ListDialog(Context context, List<OrganData> data, BindECGDeviceActivity activity) {
        super(context);
        this.context = context;
        this.data = data;
        this.activity = new WeakReference<>(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects requestWindowFeature once
        // content has been added to the window.
        setFullScrean();
        setContentView(R.layout.dialog_listview);
        adapter = new ListAdapter(context, data);
        bindView();
    }

    /**
     * 绑定控件和数据
     */
    private void bindView() {
        ListView lv = (ListView) findViewById(R.id.dialog_lv);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Writes straight into the activity's public fields; position indexes data, the
                // same list the adapter was built from.
                activity.get().selectFactoryTv.setText(data.get(position).getName());
                activity.get().scanFlagList = data.get(position).getScanFlag();
                activity.get().organId = data.get(position).getOrganId();
                cancelDialog();
            }
        });
    }

    /**
     * 取消弹框
     */
    private void cancelDialog() {
        cancel();
    }

    /**
     * 全屏问题
     */
    private void setFullScrean() {
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back cancels the dialog, then still passes the event on to the default handling.
                cancel();
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
