/*
 * Shows a full-screen list of the exception entries in BaseApplication.userData.exceptionDataList,
 * one row per exception name, and lets the user open a detail dialog for a tapped row. The tap
 * writes the row position and name into userData before it creates HdetailDialog, which reads them
 * back in its own onCreate, so those fields must be set first. A find-doctor button and prompt
 * text appear only in open mode, and the button starts FindDoctorActivity.
 */
package com.valrovan.damingecg.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.activity.FindDoctorActivity;
import com.valrovan.damingecg.adapter.HeartWAdapter;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.data.ExceptionData;

import java.util.ArrayList;

public class AlarmUserDialog extends Dialog {
    private TextView close_tv;
    private Button findDocBtn;
    private HeartWAdapter adapter;
    private ListView listView;
    private HdetailDialog hdetailDialog;
    public Context context;
    /**
     * After setAdapterList runs this is the same list object as userData.exceptionDataList, so
     * ListView positions line up with indices in that list.
     */
    private ArrayList<ExceptionData> exceptionData_list;

    public AlarmUserDialog(Context context) {
        super(context);
        this.context = context;
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so the full-screen setup has to
        // run first.
        setFullScrean();
        setContentView(R.layout.dialog_alarm); //view必须创建好之后才能对其中的元素进行触发
        listView = (ListView) findViewById(R.id.dialog_alarm_listivew);
        close_tv = (TextView) findViewById(R.id.alarm_dialog_close);
        close_tv.setOnClickListener(new CloseDialog(this));
        findDocBtn = (Button) findViewById(R.id.dialog_alarm_find_doc_btn);
        findDocBtn.setOnClickListener(new FindDocListener());
        TextView promptTv = (TextView) findViewById(R.id.dialog_alarm_prompt_tv);
        // openMode decides whether the prompt and find-doctor button take up space at all, because
        // GONE removes them from the layout, not just from sight.
        if (BaseApplication.userData.openMode) {
            promptTv.setVisibility(View.VISIBLE);
            findDocBtn.setVisibility(View.VISIBLE);
        } else {
            promptTv.setVisibility(View.GONE);
            findDocBtn.setVisibility(View.GONE);
        }
        adapter = new HeartWAdapter(context);
        // Rows are filled before the adapter is attached, so the list is already populated when it
        // first draws.
        setAdapterList();
        listView.setAdapter(adapter);
        // A row opens the times and values of that exception.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes exceptionData_list, which is userData.exceptionDataList
                // itself, so HdetailDialog can use the same index on that list.
                BaseApplication.userData.exceptionIndex = position;
                BaseApplication.userData.exceptionIndexName = exceptionData_list.get(position).getException_name();
                show_detail_dialog();
            }
        });
    }

    private void show_detail_dialog() {
        // A new detail dialog is built on every tap, and it reads exceptionIndex and
        // exceptionIndexName when it is created, so they must already hold the tapped row.
        hdetailDialog = new HdetailDialog(context);
        hdetailDialog.show();
    }

    private void setAdapterList() {
        exceptionData_list = BaseApplication.userData.exceptionDataList;
        // Only the names are passed to the adapter, and an empty list yields an empty ListView.
        for (int i = 0; i < exceptionData_list.size(); i++) {
            ExceptionData exceptionData = exceptionData_list.get(i);
            String title = exceptionData.getException_name();
            adapter.addItem(title);
        }
        adapter.notifyDataSetChanged();
    }

    public void setFullScrean() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    //重写该方法后，不管在dialog任何位置，按返回键都会触发
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back dismisses the dialog on key down, and the event then still goes on to the
            // default Dialog handling.
            dismiss();
        }
        return super.onKeyDown(keyCode, event);
    }

    class FindDocListener implements android.view.View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The activity is launched from the context given to the constructor, not from the
            // dialog itself.
            Intent intent = new Intent(context, FindDoctorActivity.class);
            context.startActivity(intent);
        }
    }
}
