/*
 * Shows the user's payment history in a pull-to-refresh list with three filter tabs. Pulling from
 * the top runs RefreshPageAsync, which requests page 1, and pulling from the bottom runs
 * LoadPageAsync, which requests the next page. Each task sends its socket reply to the handler as
 * REFRESH_LISTVIEW or LOAD_LISTVIEW. The handler parses the JSON into PayRecords and keeps two
 * lists: listForCopy holds every record loaded, and list holds what the adapter shows. The tab
 * buttons post TITLE_* messages that rebuild list from listForCopy by status. A spinner dialog
 * opened in onCreate closes on the first reply, and after each parsed reply pulling is disabled
 * for one second.
 */
package com.valrovan.damingecg.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.adapter.PayRecordAdapter;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.data.PayRecord;
import com.valrovan.damingecg.dialog.SaveDialog;
import com.valrovan.damingecg.utils.UIUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayRecordActivity extends BaseActivity {
	private PullToRefreshListView listview;
	private Button allBtn;
	private Button waitPayBtn;
	private Button finishBtn;
	private PayRecordAdapter adapter;
	private List<PayRecord> list;
	/**
	 * Set when a pull starts a request and cleared when its reply is handled.
	 */
	private boolean isRefreshing = false;
	// 标记行为
	public int REFRESH_LISTVIEW = 1551;
	/**
	 * What-codes for handler messages; the five values differ, so each message takes exactly one
	 * branch of the handler's if-chain.
	 */
	public int TITLE_ALL = 1554;
	public int TITLE_FINISH_PAY = 1553;
	public int TITLE_WAIT_PAY = 1552;

	public int LOAD_LISTVIEW = 1555;
	// 页码
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_payrecord);
		setContentView(R.layout.set_pay_record);
		// 开启进度条
		showUploadDialog();
		// Both lists are created before bindView because the adapter and the handler work on them;
		// list is changed in place and then followed by notifyDataSetChanged.
		listForCopy = new ArrayList<PayRecord>();
		list = new ArrayList<PayRecord>();
		adapter = new PayRecordAdapter(this.getApplicationContext(), list);
		bindView();
		// 发出请求数据
		refreshPage();
	}

	/**
	 * Overrides the base class hook to lock this screen to portrait.
	 */
	@Override
	public void setFullScrean() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/*
	 * 初始化
	 */
	private void bindView() {
		// 列表控件
		listview = (PullToRefreshListView) this.findViewById(R.id.pay_record_lv);
		// 拉列表控件
		ListView lv = listview.getRefreshableView();

		// 点击事件
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(PayRecordActivity.this, PayRecordDetailActivity.class);
				// Positions from the pull-to-refresh list count its header row, so position 1 is
				// the first record.
				PayRecord record = list.get(position - 1);
				intent.putExtra("PayRecordType", record.getType());
				intent.putExtra("PayRecordStatus", record.getStatus());
				intent.putExtra("PayRecordTime", record.getTime());
				intent.putExtra("PayRecordAmount", record.getAmount());
				intent.putExtra("PayRecordPayWay", record.getPayWay());
				intent.putExtra("PayRecordStartTime", record.getStartTime());
				intent.putExtra("PayRecordEndTime", record.getEndTime());
				intent.putExtra("PayRecordAlipayNo", record.getAlipayNo());
				startActivity(intent);
			}
		});
		lv.setAdapter(adapter);
		listview.setMode(Mode.BOTH);
		// These three labels go on the bottom loading layout only (start false, end true), which
		// is the one shown while pulling up for more.
		listview.getLoadingLayoutProxy(false, true).setPullLabel(BaseApplication.resource.getString(R.string.pull_up_to_load));
		listview.getLoadingLayoutProxy(false, true).setRefreshingLabel(BaseApplication.resource.getString(R.string.in_load));
		listview.getLoadingLayoutProxy(false, true).setReleaseLabel(BaseApplication.resource.getString(R.string.to_load));
		// 监听下拉刷新
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (!isRefreshing) {
					String label = DateUtils.formatDateTime(PayRecordActivity.this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					listview.getLoadingLayoutProxy().setLastUpdatedLabel(BaseApplication.resource.getString(R.string.last_refresh_time) + label);
					isRefreshing = true;
					// The end being pulled decides the request: the top reloads page 1, and the
					// bottom fetches the next page.
					if (listview.getCurrentMode() == Mode.PULL_FROM_START) {
						refreshPage();
					} else if (listview.getCurrentMode() == Mode.PULL_FROM_END) {
						loadNextPage();
					}
				} else {
					isRefreshing = false;
					listview.onRefreshComplete();
				}
			}
		});
		// 标题按钮初始化
		allBtn = (Button) this.findViewById(R.id.pay_record_all_btn);
		waitPayBtn = (Button) this.findViewById(R.id.pay_record_wait_pay_btn);
		finishBtn = (Button) this.findViewById(R.id.pay_record_finish_btn);
		// The screen starts with the all tab highlighted.
		clearAll();
		allBtn.setBackgroundResource(R.drawable.left_select_shape);
		allBtn.setTextColor(Color.parseColor("#ffffff"));
		allBtn.setOnClickListener(listener);
		waitPayBtn.setOnClickListener(listener);
		finishBtn.setOnClickListener(listener);
	}

	/*
	 * 用于重置标题按钮
	 */
	private void clearAll() {
		// Resets all three tabs to unselected; each caller then highlights one.
		allBtn.setBackgroundResource(R.drawable.left_unselect_shape);
		waitPayBtn.setBackgroundResource(R.drawable.center_unselect_shape);
		finishBtn.setBackgroundResource(R.drawable.right_unselect_shape);
		allBtn.setTextColor(Color.parseColor("#007AFF"));
		waitPayBtn.setTextColor(Color.parseColor("#007AFF"));
		finishBtn.setTextColor(Color.parseColor("#007AFF"));
	}

	private List<PayRecord> listForCopy;
	/**
	 * Runs on the main thread; both tasks' replies and the tab buttons reach it as messages keyed
	 * by the what-codes above.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == REFRESH_LISTVIEW) {
				// 标题重置，停留在全部按钮上
				// TITLE_ALL then shows every record loaded so far, after this reply's records are in.
				clearAll();
				allBtn.setBackgroundResource(R.drawable.left_select_shape);
				allBtn.setTextColor(Color.parseColor("#ffffff"));
				UIUtil.setMessage(handler, TITLE_ALL);
				// No reply (null, or the requester's "Timeout") ends the loading with a toast.
				if (msg.obj == null || "Timeout".equals(msg.obj)) {
					listview.onRefreshComplete();
					isRefreshing = false;
					dialogCancel();
					UIUtil.setLongToast(PayRecordActivity.this, BaseApplication.resource.getString(R.string.server_do_not_response));
					return;
				}
				// A refresh replaces everything, so both lists are emptied before page 1's records
				// go in.
				list.clear();
				listForCopy.clear();

				String result = msg.obj.toString();
				try {
					// Expected shape: an array whose first object has "dataList", an array of
					// arrays of record objects.
					JSONArray array = new JSONArray(result);
					JSONObject object = array.getJSONObject(0);
					JSONArray data_list = object.getJSONArray("dataList");
					for (int j = 0; j < data_list.length(); j++) {
						JSONArray data_array = (JSONArray) data_list.get(j);
						for (int i = 0; i < data_array.length(); i++) {
							JSONObject dataObject = data_array.getJSONObject(i);
							// Each record is built from its object's JSON text and added to both
							// lists.
							PayRecord pay = new PayRecord(dataObject.toString());
							list.add(pay);
							listForCopy.add(pay);
						}
					}
				} catch (JSONException e1) {
					// The lists were cleared above, so the adapter is told before the retry.
					adapter.notifyDataSetChanged();
					// The retry reloads page 1 and leaves the dialog and isRefreshing as they are
					// until a later reply parses or gets no reply.
					refreshPage();
					e1.printStackTrace();
					return;
				}

				if (list.size() == 0) {
					UIUtil.setLongToast(PayRecordActivity.this, BaseApplication.resource.getString(R.string.no_pay_data));
				}

				// 通知改变Adapter
				adapter.notifyDataSetChanged();
				// 取消列表刷新
				listview.onRefreshComplete();
				isRefreshing = false;
				// Pulling is switched off here, and listViewEnable switches it back on after 1000
				// ms.
				listview.setMode(Mode.DISABLED);
				handler.postDelayed(listViewEnable, 1000);
				// 取消dialog
				dialogCancel();
			} else if (msg.what == TITLE_ALL) {
				// Restores the full set from listForCopy into list, then notifies the adapter.
				list.clear();
				for (int i = 0; i < listForCopy.size(); i++) {
					list.add(listForCopy.get(i));
				}
				adapter.notifyDataSetChanged();
			} else if (msg.what == TITLE_FINISH_PAY) {
				// The finish tab keeps records whose status is the string "1"; the wait tab below
				// keeps "2".
				list.clear();
				for (int i = 0; i < listForCopy.size(); i++) {
					PayRecord pay = listForCopy.get(i);
					if (pay.getStatus().equals("1")) {
						list.add(pay);
					}
				}
				adapter.notifyDataSetChanged();
			} else if (msg.what == TITLE_WAIT_PAY) {
				list.clear();
				for (int i = 0; i < listForCopy.size(); i++) {
					PayRecord pay = listForCopy.get(i);
					if (pay.getStatus().equals("2")) {
						list.add(pay);
					}
				}
				adapter.notifyDataSetChanged();
			} else if (msg.what == LOAD_LISTVIEW) {
				// As with REFRESH_LISTVIEW, the tabs reset to all; unlike it, the lists are not
				// cleared, so this page's records are appended to what is already loaded.
				clearAll();
				allBtn.setBackgroundResource(R.drawable.left_select_shape);
				allBtn.setTextColor(Color.parseColor("#ffffff"));
				UIUtil.setMessage(handler, TITLE_ALL);
				if (msg.obj == null || "Timeout".equals(msg.obj)) {
					listview.onRefreshComplete();
					isRefreshing = false;
					dialogCancel();
					UIUtil.setLongToast(PayRecordActivity.this, BaseApplication.resource.getString(R.string.server_do_not_response));
					// The next pull asks for the page that got no reply again.
					page--;
					return;
				}
				String result = msg.obj.toString();

				try {
					JSONArray array = new JSONArray(result);
					JSONObject object = array.getJSONObject(0);
					JSONArray data_list = object.getJSONArray("dataList");
					for (int j = 0; j < data_list.length(); j++) {
						JSONArray data_array = (JSONArray) data_list.get(j);
						// An empty inner array means the page had no records: list is rebuilt from
						// listForCopy, a no-more-data toast is shown, and the loop moves on
						// without lowering page.
						if (data_array == null || data_array.toString().equals("[]")) {
							list.clear();
							for (int i = 0; i < listForCopy.size(); i++) {
								list.add(listForCopy.get(i));
							}
							UIUtil.setLongToast(PayRecordActivity.this, BaseApplication.resource.getString(R.string.no_more_data));
							continue;
						}

						for (int i = 0; i < data_array.length(); i++) {
							JSONObject dataObject = data_array.getJSONObject(i);
							PayRecord pay = new PayRecord(dataObject.toString());
							// Appended records go to both lists, so the filters and the queued
							// TITLE_ALL see them too.
							list.add(pay);
							listForCopy.add(pay);
						}
					}
				} catch (JSONException e1) {
					// The retry asks for the same page again.
					page--;
					loadNextPage();
					e1.printStackTrace();
					return;
				}

				// 通知改变Adapter
				adapter.notifyDataSetChanged();
				// 取消列表刷新
				listview.onRefreshComplete();
				isRefreshing = false;
				listview.setMode(Mode.DISABLED);
				handler.postDelayed(listViewEnable, 1000);
				// 取消dialog
				dialogCancel();
			}
		};
	};

	/**
	 * Restores pulling at both ends once the one-second pause after a reply is over.
	 */
	Runnable listViewEnable = new Runnable() {
		@Override
		public void run() {
			listview.setMode(Mode.BOTH);
		}
	};

	/**
	 * Each tab resets the others, highlights itself and posts its filter code; the filter then
	 * rebuilds list from listForCopy without sending a new request.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.pay_record_all_btn:
				clearAll();
				allBtn.setBackgroundResource(R.drawable.left_select_shape);
				allBtn.setTextColor(Color.parseColor("#ffffff"));
				UIUtil.setMessage(handler, TITLE_ALL);
				break;
			case R.id.pay_record_finish_btn:
				clearAll();
				finishBtn.setBackgroundResource(R.drawable.right_select_shape);
				finishBtn.setTextColor(Color.parseColor("#ffffff"));
				UIUtil.setMessage(handler, TITLE_FINISH_PAY);
				break;
			case R.id.pay_record_wait_pay_btn:
				clearAll();
				waitPayBtn.setBackgroundResource(R.drawable.center_select_shape);
				waitPayBtn.setTextColor(Color.parseColor("#ffffff"));
				UIUtil.setMessage(handler, TITLE_WAIT_PAY);
				break;
			default:
				break;
			}
		}
	};

	private RefreshPageAsync rpa;
	/*
	 * 刷新页面
	 */
	private void refreshPage() {
		// A cancelled AsyncTask does not run onPostExecute, so only the newest refresh request's
		// reply reaches the handler.
		if (rpa != null) {
			rpa.cancel(true);
			rpa = null;
		}
		rpa = new RefreshPageAsync();
		rpa.execute();
	}

	class RefreshPageAsync extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			// Page is reset to 1 on the worker thread before the request text is built.
			page = 1;
			// The request is a one-element array holding accountCode, page and userName from
			// BaseApplication.userData, built by concatenating text.
			String requestString = "[{accountCode:\"" + BaseApplication.userData.accountCode + "\",page:\"" + page + "\",userName:\""
					+ BaseApplication.userData.myName + "\"}]";
			try {
				// If send throws, result stays null and the handler takes its no-reply branch.
				result = BaseApplication.getSocketRequester().send("getPaymentHistory", requestString, BaseApplication.getNetworkType());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// onPostExecute runs on the main thread and forwards the reply, which may be null, as
			// REFRESH_LISTVIEW.
			UIUtil.setMessage(handler, REFRESH_LISTVIEW, result);
		}
	}

	private LoadPageAsync lpa;

	/*
	 * 加载后面
	 */
	private void loadNextPage() {
		// Uses the same cancel-then-start pattern as refreshPage, so only the newest next-page
		// reply is handled.
		if (lpa != null) {
			lpa.cancel(true);
			lpa = null;
		}
		lpa = new LoadPageAsync();
		lpa.execute();
	}

	class LoadPageAsync extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			// Page is raised before sending, lowered again when that page fails, and RefreshPageAsync
			// resets it to 1.
			page++;

			String requestString = "[{accountCode:\"" + BaseApplication.userData.accountCode + "\",page:\"" + page + "\",userName:\""
					+ BaseApplication.userData.myName + "\"}]";
			try {
				result = BaseApplication.getSocketRequester().send("getPaymentHistory", requestString, BaseApplication.getNetworkType());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Forwards the reply, which may be null, as LOAD_LISTVIEW.
			UIUtil.setMessage(handler, LOAD_LISTVIEW, result);
		}
	}

	private SaveDialog loadDialog;

	/*
	 * 显示dialog
	 */
	private void showUploadDialog() {
		// The dialog is opened once, in onCreate, and the back key cannot cancel it; saveCallBack
		// handles its Cancel.
		loadDialog = new SaveDialog(PayRecordActivity.this, saveCallBack);
		loadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadDialog.setMessage(BaseApplication.resource.getString(R.string.loading));
		loadDialog.setIndeterminate(false);
		loadDialog.setCancelable(false);
		loadDialog.show();
	}

	/*
	 * 取消dialog
	 */
	private void dialogCancel() {
		// The null check and reset let every reply call this safely; after the first call there is
		// no dialog left, and later calls do nothing.
		if (loadDialog != null) {
			loadDialog.cancel();
			loadDialog.dismiss();
			loadDialog = null;
		}
	}

	private SaveDialog.SaveCallBack saveCallBack = new SaveDialog.SaveCallBack() {
		@Override
		public void Cancel() {
			// When the dialog's Cancel callback fires, the user is sent to MainLayoutActivity and
			// this screen finishes.
			startActivity(new Intent(PayRecordActivity.this, MainLayoutActivity.class));
			loadDialog.cancel();
			PayRecordActivity.this.finish();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling both tasks and clearing the queue keeps replies and listViewEnable from
		// touching views after destruction.
		if (lpa != null) {
			lpa.cancel(true);
			lpa = null;
		}
		if (rpa != null) {
			rpa.cancel(true);
			rpa = null;
		}
		handler.removeCallbacksAndMessages(null);
	}
}
