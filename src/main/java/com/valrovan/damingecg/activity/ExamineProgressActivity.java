/*
 * Lists the user's examination records, fetched page by page through a socket request, with three
 * tabs that filter them by service status. A refresh, at start or on pull-down, sets the page to 1
 * and replaces the records, while a pull-up asks for the next page and appends. Each AsyncTask
 * posts its raw reply to the handler, which parses it on the main thread into listForCopy, the
 * full set, and list, the subset the adapter shows. Tab clicks rebuild list from listForCopy.
 * Clicking a row starts a thread that marks that record's date as read on the server.
 */
package com.valrovan.damingecg.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.adapter.ExamProgressAdapter;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.data.ExamProgress;
import com.valrovan.damingecg.dialog.SaveDialog;
import com.valrovan.damingecg.dialog.SaveDialog.SaveCallBack;
import com.valrovan.damingecg.utils.HttpUtils;
import com.valrovan.damingecg.utils.UIUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ExamineProgressActivity extends BaseActivity 
{
	
	/**
	 * Set when a pull starts a request and cleared when its reply is handled; a pull that comes
	 * while it is set only stops the spinner.
	 */
	private boolean isRefreshing = false;
	private List<ExamProgress> list;
	/**
	 * Holds every record fetched so far; the tab filters always rebuild list from here.
	 */
	private List<ExamProgress> listForCopy;
	/**
	 * These are handler message codes: the three TITLE_ values pick a tab filter, and the two
	 * below carry a reply from a refresh task or a page-load task.
	 */
	public final int TITLE_WAIT_PAY = 1552;
	public final int TITLE_FINISH_PAY = 1553;
	public final int TITLE_ALL = 1554;
	private final int REFRESH_LISTVIEW = 7322;
	private final int LOAD_LISTVIEW = 7323;
	private PullToRefreshListView listview;
	private ExamProgressAdapter adapter;
	private Button allBtn,waitPayBtn,finishBtn;
	private SaveDialog loadDialog;
	private RefreshPageAsync rpa;
	private LoadPageAsync lpa;
	/**
	 * Last page requested; the refresh task sets it to 1 and the load task increments it, both on
	 * background threads.
	 */
	private int page;
	private SharedPreferences.Editor editor = null;
	/**
	 * Date of the last clicked record, read later by updateIsRead on its own thread.
	 */
	private String date;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setTitle(BaseApplication.resource.getString(R.string.examine_record));
		setContentView(R.layout.set_pay_record);
		// The dialog cannot be dismissed by touch and is closed by dialogCancel when the first
		// reply is handled.
		showUploadDialog();
		listForCopy = new ArrayList<ExamProgress>();
		list = new ArrayList<ExamProgress>();
		// The adapter shares this list instance, so later changes only need notifyDataSetChanged.
		adapter = new ExamProgressAdapter(getApplicationContext(), list);
		bindView();
		refreshPage();
		editor = getSharedPreferences("REPORT_" + BaseApplication.userData.myName + "_llx", Context.MODE_PRIVATE).edit();
	}
	@Override
	public void setFullScrean() 
	{
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	private void bindView()
	{
		listview = (PullToRefreshListView) findViewById(R.id.pay_record_lv);
		ListView listV = listview.getRefreshableView();
		listV.setAdapter(adapter);
		// BOTH lets the user pull down from the top to refresh and pull up from the bottom to load
		// more.
		listview.setMode(Mode.BOTH);
		// The (false, true) proxy changes only the pull-up footer's labels, not the header's.
		listview.getLoadingLayoutProxy(false, true).setPullLabel(BaseApplication.resource.getString(R.string.pull_up_to_load));
		listview.getLoadingLayoutProxy(false, true).setRefreshingLabel(BaseApplication.resource.getString(R.string.in_load));
		listview.getLoadingLayoutProxy(false, true).setReleaseLabel(BaseApplication.resource.getString(R.string.to_load));
		listview.setOnRefreshListener(new OnRefreshListener<ListView>() 
		{
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) 
			{
				if (!isRefreshing) 
				{
					String label = DateUtils.formatDateTime(
							ExamineProgressActivity.this,
							System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME
									| DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
					listview.getLoadingLayoutProxy().setLastUpdatedLabel(BaseApplication.resource.getString(R.string.last_refresh_time) + label);
					isRefreshing = true;
					// The current mode tells which end was pulled: the start reloads page 1 and
					// the end fetches the next page.
					if (listview.getCurrentMode() == Mode.PULL_FROM_START) 
					{
						refreshPage();
					} 
					else if (listview.getCurrentMode() == Mode.PULL_FROM_END) 
					{
						loadNextPage();
					}
				} 
				else 
				{
					// A pull that comes while a request is running sends nothing new; it clears
					// the flag and stops the spinner.
					isRefreshing = false;
					listview.onRefreshComplete();
				}
			}
		});
		allBtn = (Button) findViewById(R.id.pay_record_all_btn);
		waitPayBtn = (Button) findViewById(R.id.pay_record_wait_pay_btn);
		finishBtn = (Button) findViewById(R.id.pay_record_finish_btn);
		
		clearAll();
		allBtn.setText(BaseApplication.resource.getString(R.string.all));
		waitPayBtn.setText(BaseApplication.resource.getString(R.string.ing));
		finishBtn.setText(BaseApplication.resource.getString(R.string.finished));
		allBtn.setBackgroundResource(R.drawable.left_select_shape);
		allBtn.setTextColor(Color.parseColor("#ffffff"));
		
		
		allBtn.setOnClickListener(listener);
		waitPayBtn.setOnClickListener(listener);
		finishBtn.setOnClickListener(listener);
		
		//点击item时，记录其日期并在后台标记为已读（位置0为下拉头部）
		listV.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Position 0 is the header, so row 1 maps to list index 0. The index is into the
				// filtered list, which matches what is on screen.
				date = list.get(position - 1).getDate();
				new Thread(updateIsRead).start();
			}
		});
	}
	
	//将自己的检测记录更新成已经浏览的form
	private Runnable updateIsRead = new Runnable() 
	{
		@Override
		public void run()
		{
			String result;
			String param;
			int errorCount = 0;
			int networkType = -1;
			// Tries are repeated only while the user is logged in online and a network is up; each
			// try reads the network type again.
			while (BaseApplication.userData.loginMode == BaseApplication.LOGIN_MODE_ONLINE && BaseApplication.getNetworkType() != BaseApplication.NW_TYPE_NONE	&& HttpUtils.isNetworkAvailable(ExamineProgressActivity.this)) 
			{
				result = null;
				param = "[{accountCode:\"" + BaseApplication.userData.accountCode + 
						"\",userName:\"" + BaseApplication.userData.myName +
						"\",date:\"" + date + "\"}]";
				
				networkType = BaseApplication.getNetworkType();
				
				try 
				{
					// On Wi-Fi the request always goes out; on any other network it goes out only
					// if the Wi-Fi-only upload setting is off.
					if (networkType == BaseApplication.NW_TYPE_WIFI)
					{
						result = BaseApplication.getSocketRequester().send("updatePaypackageIsRead", param, BaseApplication.getNetworkType());
					} 
					else if (networkType != BaseApplication.NW_TYPE_NONE)
					{
						if (!isUploadWifiOnly()) 
						{
							result = BaseApplication.getSocketRequester().send("updatePaypackageIsRead", param, BaseApplication.getNetworkType());
						}
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				
				// A null result (an exception, or a request skipped under Wi-Fi-only) or "Timeout"
				// counts as a failure, and three failures end the loop. So a user on mobile data
				// with Wi-Fi-only on makes three passes and sends nothing. Any other reply ends
				// the loop at once, whatever its content.
				if(result == null || result.equals("Timeout"))
				{
					errorCount ++;
					if(errorCount >= 3)
					{
						break;
					}
				}
				else 
				{
					break;
				}
			}
		}
	}; 
	//设置按钮监听事件
	private OnClickListener listener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Each button first resets all three to the unselected style, then marks itself and
			// asks the handler for its filter.
			switch (v.getId()) 
			{
			case R.id.pay_record_all_btn:
				clearAll();
				allBtn.setBackgroundResource(R.drawable.left_select_shape);
				allBtn.setTextColor(Color.parseColor("#ffffff"));
				UIUtil.setMessage(handler, TITLE_ALL);
				break;
			case R.id.pay_record_wait_pay_btn:
				clearAll();
				waitPayBtn.setBackgroundResource(R.drawable.center_select_shape);
				waitPayBtn.setTextColor(Color.parseColor("#ffffff"));
				UIUtil.setMessage(handler, TITLE_WAIT_PAY);
				break;
			case R.id.pay_record_finish_btn:
				clearAll();
				finishBtn.setBackgroundResource(R.drawable.right_select_shape);
				finishBtn.setTextColor(Color.parseColor("#ffffff"));
				UIUtil.setMessage(handler, TITLE_FINISH_PAY);
				break;
			}
		}
	};	
	/**
	 * Runs on the main thread: the TITLE_ codes rebuild list from listForCopy, and the two reply
	 * codes parse a server reply into both lists.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(msg.what == TITLE_WAIT_PAY)
			{
				// list is refilled from the full set, so switching tabs never loses records; a
				// status other than "1" or "2" appears only under the all tab.
				list.clear();
				for(int i = 0 ; i < listForCopy.size() ; i++)
				{
					ExamProgress info = listForCopy.get(i);
					if(info.getServiceStatus().equals("1"))//待检测
					{
						list.add(info);
					}
				}
				adapter.notifyDataSetChanged();
			}
			else if(msg.what == TITLE_FINISH_PAY)
			{
				list.clear();
				for(int i = 0 ; i < listForCopy.size() ; i++)
				{
					ExamProgress info = listForCopy.get(i);
					if(info.getServiceStatus().equals("2"))//已检测
					{
						list.add(info);
					}
				}
				adapter.notifyDataSetChanged();
			}
			else if(msg.what == TITLE_ALL)
			{
				list.clear();
				for(int i = 0 ; i < listForCopy.size() ; i++)
				{
					list.add(listForCopy.get(i));
				}
				adapter.notifyDataSetChanged();
			}
			else if(msg.what == REFRESH_LISTVIEW)
			{
				// Each reply rebuilds an unfiltered list, so the tab goes back to "all", and TITLE_ALL
				// shows every record fetched so far, after this reply's records are in.
				clearAll();
				allBtn.setBackgroundResource(R.drawable.left_select_shape);
				allBtn.setTextColor(Color.parseColor("#ffffff"));
				UIUtil.setMessage(handler, TITLE_ALL);
				// No reply (null, or the requester's "Timeout") ends the loading with a toast.
				if(msg.obj == null || "Timeout".equals(msg.obj))
				{
					listview.onRefreshComplete();
					isRefreshing = false;
					dialogCancel();
					UIUtil.setLongToast(ExamineProgressActivity.this, BaseApplication.resource.getString(R.string.server_do_not_response));
					return;
				}
				// Both lists are cleared only once a reply has arrived, so a timeout leaves the
				// previous records on screen.
				list.clear();
				listForCopy.clear();
				String value = msg.obj.toString();
				try 
				{
					JSONArray replyArray = new JSONArray(value);
					// The reply is a JSON array whose first object holds "dataList", an array of
					// arrays of record objects; every record goes into both lists.
					JSONArray ja = replyArray.getJSONObject(0).getJSONArray("dataList");
					for(int j = 0 ; j < ja.length() ; j ++)
					{
						JSONArray pageArray = (JSONArray) ja.get(j);
						for(int i = 0 ; i < pageArray.length() ; i ++)
						{
							ExamProgress info = new ExamProgress(pageArray.getJSONObject(i).toString());
							list.add(info);
							listForCopy.add(info);
						}
					}
				} 
				catch (JSONException e) 
				{
					// The lists were cleared above, so the adapter is told before the retry.
					adapter.notifyDataSetChanged();
					refreshPage();
					e.printStackTrace();
					return;
				}
				if(list.size() == 0)
				{
					UIUtil.setLongToast(ExamineProgressActivity.this, BaseApplication.resource.getString(R.string.have_no_pay_record));
				}
				adapter.notifyDataSetChanged();
				listview.onRefreshComplete(); // 结束下拉刷新

				isRefreshing = false;
				// Pulling is disabled for one second after each handled reply, then listViewEnable
				// restores BOTH.
				listview.setMode(Mode.DISABLED);
				handler.postDelayed(listViewEnable, 1000);
				dialogCancel();
			}
			else if(msg.what == LOAD_LISTVIEW)
			{
				clearAll();
				allBtn.setBackgroundResource(R.drawable.left_select_shape);
				allBtn.setTextColor(Color.parseColor("#ffffff"));
				UIUtil.setMessage(handler, TITLE_ALL);
				if(msg.obj == null || "Timeout".equals(msg.obj))
				{
					listview.onRefreshComplete();
					isRefreshing = false;
					dialogCancel();
					UIUtil.setLongToast(ExamineProgressActivity.this, BaseApplication.resource.getString(R.string.server_do_not_response));
					// The next pull asks for the page that got no reply again.
					page--;
					return;
				}
				String value = msg.obj.toString();
				try 
				{
					JSONArray replyArray = new JSONArray(value);
					JSONArray ja = replyArray.getJSONObject(0).getJSONArray("dataList");
					for(int j = 0 ; j < ja.length() ; j ++)
					{
						JSONArray pageArray = (JSONArray) ja.get(j);
						// An empty page means there are no more records: the shown list is rebuilt
						// from the full set and a toast says so. page is not stepped back here, so
						// the next pull asks for the page after the empty one.
						if(pageArray == null || pageArray.toString().equals("[]"))
						{
							list.clear();
							for(int i = 0 ; i < listForCopy.size() ; i ++)
							{
								list.add(listForCopy.get(i));
							}
							UIUtil.setLongToast(ExamineProgressActivity.this, BaseApplication.resource.getString(R.string.have_no_more));
						}
						else
						{
							// Unlike a refresh, nothing is cleared first, so the new records are
							// appended to both lists, and list can briefly hold the old filter's
							// rows until the all filter rebuilds it.
							for(int i = 0 ; i < pageArray.length() ; i ++)
							{
								ExamProgress info = new ExamProgress(pageArray.getJSONObject(i).toString());
								list.add(info);
								listForCopy.add(info);
							}
						}
					}
				} 
				catch (JSONException e) 
				{
					// The retry asks for the same page again.
					page--;
					loadNextPage();
					e.printStackTrace();
					return;
				}
				adapter.notifyDataSetChanged();
				listview.onRefreshComplete(); // 结束下拉刷新

				isRefreshing = false;
				listview.setMode(Mode.DISABLED);
				handler.postDelayed(listViewEnable, 1000);
				dialogCancel();
			}
		}
	};
	
	/**
	 * Posted one second after each reply; onDestroy removes it along with the handler's other
	 * callbacks.
	 */
	Runnable listViewEnable = new Runnable()
	{
		@Override
		public void run() 
		{
			listview.setMode(Mode.BOTH);
		}
		
	};
	
	/**
	 * Puts all three tab buttons in the unselected shape with blue text; callers then highlight
	 * the one chosen.
	 */
	private void clearAll()
	{
		allBtn.setBackgroundResource(R.drawable.left_unselect_shape);
		waitPayBtn.setBackgroundResource(R.drawable.center_unselect_shape);
		finishBtn.setBackgroundResource(R.drawable.right_unselect_shape);
		allBtn.setTextColor(Color.parseColor("#007AFF"));
		waitPayBtn.setTextColor(Color.parseColor("#007AFF"));
		finishBtn.setTextColor(Color.parseColor("#007AFF"));
	}
	private void refreshPage()
	{
		// A refresh still running is cancelled so that only the newest one posts a reply, because
		// a cancelled AsyncTask skips onPostExecute.
		if (rpa != null) 
		{
			rpa.cancel(true);
			rpa = null;
		}
		rpa = new RefreshPageAsync();
		rpa.execute();
	}
	private void loadNextPage()
	{
		// Same replacement rule as refreshPage, for page loads only; a refresh and a load can
		// still run at the same time.
		if (lpa != null) 
		{
			lpa.cancel(true);
			lpa = null;
		}
		lpa = new LoadPageAsync();
		lpa.execute();
	}
	/**
	 * 显示加载数据dialog
	 */
	private void showUploadDialog()
	{
		// The callback's Cancel closes this screen along with the dialog.
		loadDialog = new SaveDialog(this, saveCallBack);
		loadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadDialog.setMessage(BaseApplication.resource.getString(R.string.loading));
		loadDialog.setIndeterminate(false);
		loadDialog.setCancelable(false);
		loadDialog.show();
	}
	/**
	 * 显示加载数据dialog动画取消事件
	 */
	private SaveCallBack saveCallBack = new SaveCallBack() 
	{
		@Override
		public void Cancel() 
		{
			loadDialog.cancel();
			finish();
		}
	};
	
	/**
	 * 取消dialog
	 */
	private void dialogCancel()
	{
		// loadDialog is null after the first call, so later replies skip this.
		if(loadDialog != null)
		{
			loadDialog.cancel();
			loadDialog.dismiss();
			loadDialog = null;
		}
	}
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		if(lpa != null)
		{
			lpa.cancel(true);
			lpa = null;
		}
		if(rpa != null)
		{
			rpa.cancel(true);
			rpa = null;
		}
		// Drops queued filter and reply messages and any pending listViewEnable, so none of them
		// touches the views after destruction.
		handler.removeCallbacksAndMessages(null);
	}
	class RefreshPageAsync extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... params) 
		{
			// Each refresh starts again from page 1.
			page = 1;
			// The request body is a one-element JSON array holding the account code and the page
			// number as a string.
			String json = "[{accountCode:\"" + BaseApplication.userData.accountCode + "\",page:\"" + page + "\"}]";
			String value = null;
			try 
			{
				// Any exception leaves value null, which the handler treats like a timeout.
				value = BaseApplication.getSocketRequester().send("getPaypackageServiceStatus", json, BaseApplication.getNetworkType());
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			return value;
		}
		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			// Runs on the main thread and hands the reply, possibly null, to the handler.
			UIUtil.setMessage(handler, REFRESH_LISTVIEW, result);
		}
	}
	class LoadPageAsync extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... params) 
		{
			// Each load asks for the page after the last one loaded. Two loads after a refresh
			// request page 2, then page 3; a failed page is asked for again.
			page ++;
			String json = "[{accountCode:\"" + BaseApplication.userData.accountCode + "\",page:\"" + page + "\"}]";
			String value = null;
			try 
			{
				// If this fails, the handler steps page back by one.
				value = BaseApplication.getSocketRequester().send("getPaypackageServiceStatus", json, BaseApplication.getNetworkType());
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			return value;
		}
		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			UIUtil.setMessage(handler, LOAD_LISTVIEW, result);
		}
	}
}
