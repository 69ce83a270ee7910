/*
 * Full-screen list of the timed readings for one exception, chosen by the index that the caller
 * stores in BaseApplication.userData.exceptionIndex before showing the dialog. The title comes
 * from userData.exceptionIndexName, and each row joins an entry's time and value. Both fields are
 * read in onCreate, so they must be set before show is first called.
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
import com.valrovan.damingecg.data.ItemExceptionData;

import java.util.ArrayList;

//自定心率dialog
public class HdetailDialog extends Dialog {
    private TextView close_tv;
    private HeartWAdapter adapter;
    private ListView listView;
    private Context context;

    public HdetailDialog(Context context) {
        super(context);
        this.context = context;
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScrean();
        setContentView(R.layout.dialog_praise); //view必须创建好之后才能对其中的元素进行触发
        setTitle(BaseApplication.userData.exceptionIndexName);
        listView = (ListView) findViewById(R.id.dialog_praise_listivew);
        close_tv = (TextView) findViewById(R.id.praise_dialog_close);
        close_tv.setOnClickListener(new CloseDialog(this));
        adapter = new HeartWAdapter(context);
        setAdapterList();
        listView.setAdapter(adapter);
    }

    private void setAdapterList() {
        // exceptionIndex must be a valid position in exceptionDataList, and AlarmUserDialog sets
        // it from a tapped row of that same list.
        final int index = BaseApplication.userData.exceptionIndex;
        ArrayList<ItemExceptionData> itemExceptionDataList = BaseApplication.userData.exceptionDataList.get(index).getException_datas();

        // A null item list is treated as empty, giving zero rows instead of a failure.
        int num = (itemExceptionDataList != null) ? itemExceptionDataList.size() : 0;
        for (int j = 0; j < num; j++) {
            ItemExceptionData itemExceptionData = itemExceptionDataList.get(j);
            // The \r\n splits each row into two lines, so time "10:05" with value 120 shows 10:05
            // above 120.
            String title = itemExceptionData.getTime() + "\r\n" + itemExceptionData.getValue();
            adapter.addItem(title);
        }

        adapter.notifyDataSetChanged();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
        }
        // Back dismisses on key down, and the event is then still passed to the default Dialog
        // handling.
        return super.onKeyDown(keyCode, event);
    }

    public void setFullScrean() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

}
