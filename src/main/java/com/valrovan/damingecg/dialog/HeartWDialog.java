/*
 * Full-screen list of heart-rate readings passed in as ValueEntry items, one row per entry showing
 * its formatted timestamp and value. The constructor stores the context's Resources in the static
 * BaseApplication.resource, and setAdapterList then reads the row labels from it, so that shared
 * field is overwritten whenever one of these dialogs is built.
 */
package com.valrovan.damingecg.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.adapter.HeartWAdapter;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.data.ValueEntry;
import com.valrovan.damingecg.utils.DateUtilSDF;

import java.util.ArrayList;
import java.util.Date;

//自定心率dialog
public class HeartWDialog extends Dialog {
    private TextView close_tv;
    private HeartWAdapter adapter;
    private ListView listView;
    private ArrayList<ValueEntry> arrayList;
    private Context context;


    public HeartWDialog(Context context, ArrayList<ValueEntry> arrayList) {
        super(context);
        this.context = context;
        this.arrayList = arrayList;
        BaseApplication.resource = context.getResources();
    }


    private void setAdapterList() {
        String heart_w;
        // Entries are shown in list order, arrayList must not be null, and an empty list gives no
        // rows.
        for (int i = 0; i < arrayList.size(); i++) {
            ValueEntry valueEntry = arrayList.get(i);
            long time = valueEntry.timestamp;
            int heart_value = valueEntry.value;
            // For a value of 72, a row reads the time label, the formatted date, a full-width
            // comma, the heart rate label and then 72.
            heart_w = BaseApplication.resource.getString(R.string.time) + longToString(time) + "，" + BaseApplication.resource.getString(R.string.heart_rate_text) + heart_value;
            adapter.addItem(heart_w);
        }

        adapter.notifyDataSetChanged();
    }

    private String longToString(long time) {
        Date date = new Date();
        // Date.setTime takes milliseconds since the epoch, so timestamp is treated as milliseconds
        // before being formatted as year-month-day hour:minute:second.
        date.setTime(time);
        String add_time = DateUtilSDF.format(date, "yyyy-MM-dd HH:mm:ss");
        return add_time;
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScrean();
        setContentView(R.layout.dialog_praise); //view必须创建好之后才能对其中的元素进行触发
        listView = (ListView) findViewById(R.id.dialog_praise_listivew);
        close_tv = (TextView) findViewById(R.id.praise_dialog_close);
        close_tv.setOnClickListener(new CloseDialog(this));
        adapter = new HeartWAdapter(context);
        setAdapterList();
        // The adapter is filled before it is attached, so the readings are in place on first draw.
        listView.setAdapter(adapter);
    }

    public void setFullScrean() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    //重写该方法后，不管在dialog任何位置，按返回键都会触发
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back cancels rather than dismisses, so any cancel listener set by the caller is
            // notified.
            cancel();
        }
        return super.onKeyDown(keyCode, event);
    }

}
