/*
 * Full-screen list of exception names, drawn from one of two shared lists in
 * BaseApplication.userData that is chosen by the bFromRlv flag given at construction. Each row
 * shows only an exception name, and no item-click listener is set, so tapping a row opens nothing.
 * The close text gets a CloseDialog listener bound to this dialog, and back dismisses it.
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
import com.valrovan.damingecg.data.ExceptionData;

import java.util.ArrayList;

//自定心率dialog
public class HWDialog extends Dialog {
    private TextView close_tv;
    private HeartWAdapter adapter;
    private ListView listView;
    private HdetailDialog hdetailDialog;
    private Context context;
    private ArrayList<ExceptionData> exceptionData_list;
    /**
     * When true, rlvExceptionDataList is used; when false (the one-argument constructor's
     * default), exceptionDataList is used.
     */
    private boolean bFromRlv;

    public HWDialog(Context context) {
        super(context);
        this.context = context;
        this.bFromRlv = false;
    }

    public HWDialog(Context context, boolean bFromRlv) {
        super(context);
        this.context = context;
        this.bFromRlv = bFromRlv;
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must precede setContentView because requestWindowFeature only takes effect before
        // content is set.
        setFullScrean();
        setContentView(R.layout.dialog_praise); //view必须创建好之后才能对其中的元素进行触发
        listView = (ListView) findViewById(R.id.dialog_praise_listivew);
        close_tv = (TextView) findViewById(R.id.praise_dialog_close);
        close_tv.setOnClickListener(new CloseDialog(this));
        adapter = new HeartWAdapter(context);
        setAdapterList();
        listView.setAdapter(adapter);
    }

    private void show_detail_dialog() {
        hdetailDialog = new HdetailDialog(context);
        hdetailDialog.show();
    }

    private void setAdapterList() {
        // The list is chosen each time onCreate runs, so it reflects whichever list userData holds
        // at that moment.
        if( bFromRlv){
            exceptionData_list = BaseApplication.userData.rlvExceptionDataList;
        }else{
            exceptionData_list = BaseApplication.userData.exceptionDataList;
        }

        // Each exception adds one row with its name, and an empty list shows no rows.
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
            // Back dismisses on key down, and the event then still reaches Dialog's own handling.
            dismiss();
        }
        return super.onKeyDown(keyCode, event);
    }

}
