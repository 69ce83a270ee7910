/*
 * Full-screen picker over monitored people. Choosing a row writes that person's name, login name,
 * position and account code into the shared userData and calls back through RoleCallBack. On open
 * it also fetches a fresh list on a worker thread. If that list has entries, it is passed to
 * BaseApplication.setTutelageList, then the handler rebuilds the rows from userData.monitoringList
 * and broadcasts UPDATE_MONITORINGLIST. Position 0 triggers gaurdianCallBacks and every other
 * position triggers userCallBacks.
 */
package com.valrovan.damingecg.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.fragment.EcgFragment;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.data.Tutelager;
import com.valrovan.damingecg.interfaces.RoleCallBack;
import com.valrovan.damingecg.utils.UIUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class SelectUserDialog extends Dialog {

	private Context context;
	private ListView listView;
	private MyAdapter adapter;
	private RoleCallBack roleCallBack;
	private ArrayList<String> list;
	/**
	 * Filled by mapping() with names from userData.monitoringList at construction, and left empty
	 * when that list is null.
	 */
	private ArrayList<String> monitoring_list = new ArrayList<String>();
	private ArrayList<Tutelager> lists;
	
	
	public SelectUserDialog(Context context,ArrayList<Tutelager> lists,RoleCallBack roleCallBack) {
		super(context);
		this.lists=lists;
		this.context=context;
		this.roleCallBack=roleCallBack;
		mapping();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature only works before content is set, so setFullScrean runs ahead of
		// super.onCreate and setContentView.
		setFullScrean();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_selectuser);
		listView=(ListView)findViewById(R.id.selectuser_listview);
		adapter=new MyAdapter();
		for(int i=0;i<lists.size();i++){
			adapter.addListItem(lists.get(i).getName());
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int position,
					long id) {
				// The position indexes lists, which the handler may replace with
				// userData.monitoringList, so the rows stay aligned only because the adapter is
				// rebuilt from that same list.
				BaseApplication.userData.name = lists.get(position).getName();
				BaseApplication.userData.userName = lists.get(position).getLoginName();
				BaseApplication.userData.index=position;
				BaseApplication.userData.reportAccountCode=lists.get(position).getAccoutCode();
				// At position 0 showTip is true unless role is "guardian", and at other positions
				// it is always false. For example, with role "guardian", tapping row 0 gives
				// showTip false and then gaurdianCallBacks.
				if (position == 0) {
					if("guardian".equals(BaseApplication.userData.role)){
						EcgFragment.showTip = false;
					} else {
						EcgFragment.showTip = true;
					}
					roleCallBack.gaurdianCallBacks();
				} else {
					EcgFragment.showTip = false;
					roleCallBack.userCallBacks();
				}
			}
		});
		updateUserList();
	}

	private void mapping() {
		if(BaseApplication.userData.monitoringList!=null){
			for(Tutelager t:BaseApplication.userData.monitoringList){
				monitoring_list.add(t.getName());
			}
		}

	}
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Code 1563 leaves the rows untouched. Code 1564 refills the adapter from
			// userData.monitoringList after the worker has passed the new data to setTutelageList.
			// An exception during the refill is swallowed, keeping whatever rows were added so
			// far.
			if(msg.what==1563){
				// request failed: keep the current list
			}else if(msg.what==1564){
				try {
					adapter.clear();
					lists=BaseApplication.userData.monitoringList;
					for(int i=0;i<lists.size();i++){
						adapter.addListItem(lists.get(i).getName());
					}
					adapter.notifyDataSetChanged();
					context.sendBroadcast(new Intent("UPDATE_MONITORINGLIST"));
				} catch (Exception e) {
				}

			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			cancel();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void setFullScrean(){
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
	                WindowManager.LayoutParams.FLAG_FULLSCREEN);  
	}
	
	private void updateUserList() {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// The request body is a one-element array carrying only the current accountCode.
				String msgStr = "[{accountCode:\"" + BaseApplication.userData.accountCode + "\"}]";
				try {
					String result = BaseApplication.getSocketRequester().send("getTutelageList", msgStr,
							BaseApplication.getNetworkType());
					System.out.println("result : " + result);
					JSONArray ja = new JSONArray(result);
					JSONObject json = (JSONObject) ja.get(0);
					JSONArray dataList = (JSONArray) json.get("dataList");
					// An empty dataList stores nothing and posts no 1564. Otherwise 1564 is posted
					// through the handler after a 500 ms delay.
					if (dataList.length() > 0) {
						BaseApplication.setTutelageList(dataList.toString());
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								UIUtil.setMessage(handler, 1564);
							}
						}, 500);
					}
				} catch (Exception e) {
				}
				// Sent after every attempt, including successful ones and ones that threw, and the
				// handler takes no action on it.
				UIUtil.setMessage(handler,1563);
			}
		});
		thread.start();
	}
	
	/**
	 * Holds display names only. getItem returns null and getItemId 0, so the click listener
	 * indexes lists by position instead.
	 */
	class MyAdapter extends BaseAdapter{
		
		private ArrayList<String> arrayList=new ArrayList<String>();
		
		public MyAdapter(){
		}
		
		public void addListItem(String str){
			arrayList.add(str); 
		}
		
		public void clear(){
			arrayList.clear();
		}
		
		@Override
		public int getCount() {
			return arrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds a fresh TextView per call. The row whose position equals userData.index gets
			// user_list_choose and the others user_list_off, so with index 2 the third row is
			// highlighted.
			TextView textView=new TextView(context);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setTextColor(context.getResources().getColor(R.color.golden));
			textView.setPadding(30, 0, 0, 0);
			textView.setTextSize(20f);
			textView.setBackgroundResource(R.drawable.user_list_off);
			if(BaseApplication.userData.index==position){
				textView.setBackgroundResource(R.drawable.user_list_choose);
			}
			textView.setText(arrayList.get(position));
			return textView;
		} 
		
	} 
	
}
