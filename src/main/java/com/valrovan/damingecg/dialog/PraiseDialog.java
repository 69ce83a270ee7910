/*
 * Shows a list of strings through PraiseAdapter in a full-screen, title-less dialog. It closes
 * from the close label, the back key or a touch outside. The list given to the constructor is
 * handed to the adapter when onCreate runs.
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
import com.valrovan.damingecg.adapter.PraiseAdapter;

import java.util.ArrayList;

public class PraiseDialog extends Dialog {

	private ListView listView;
	private TextView close_tv;
	private PraiseAdapter adapter;
	private Context context;
	private ArrayList<String> arrayList;
	
	public PraiseDialog(Context context,ArrayList<String> arrayList) {
		super(context);
		this.context=context;
		this.arrayList=arrayList;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature inside setFullScrean is only accepted before setContentView, so
		// this call must stay ahead of it.
		setFullScrean();
		setContentView(R.layout.dialog_praise);
		setCanceledOnTouchOutside(true);
		listView=(ListView)findViewById(R.id.dialog_praise_listivew);
		close_tv=(TextView)findViewById(R.id.praise_dialog_close);
		close_tv.setOnClickListener(new CloseDialog(this));
		adapter=new PraiseAdapter(context,arrayList);
		listView.setAdapter(adapter);
	}
	
	public void setFullScrean(){
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
	               WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back cancels the dialog explicitly, and the key then still goes to the default handling.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			cancel();
		}
		return super.onKeyDown(keyCode, event);
	}

}
