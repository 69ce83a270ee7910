/*
 * Shows one row per guardian with a delete button and a watch button. Watch opens
 * WatchRelativeActivity for that row. Delete asks for confirmation and checks the network, then
 * shows a spinner and starts Delete_guardian_thread, which sends a deleteAccountRelation request
 * and reports back through handler with one of the message codes below. The handler closes the
 * spinner and shows a toast; on success it also removes the row and matching entries in
 * userNameList. The shared position field carries the tapped row from the click to the handler, so
 * it is overwritten on every button tap.
 */
package com.valrovan.damingecg.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.activity.BaseActivity;
import com.valrovan.damingecg.activity.WatchRelativeActivity;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.data.GuardianData;
import com.valrovan.damingecg.dialog.SaveDialog;
import com.valrovan.damingecg.global.SettingInfo;
import com.valrovan.damingecg.utils.HttpUtils;
import com.valrovan.damingecg.utils.UIUtil;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;

public class GuardiansAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<GuardianData> guardian_list;
	private SaveDialog bufferDialog;
	private LayoutInflater inflater;
	/**
	 * Row index of the last delete or watch tap, read later by tellWatchRelative and by the
	 * handler when a removal succeeds.
	 */
	private int position;
	private Delete_guardian_thread delete_guardian_thread;

	/**
	 * Message codes posted to handler. The first three close the spinner; PROMPT_ONLY_WIFI only
	 * shows a toast, and the closeDialog runnable closes the spinner two seconds later.
	 */
	private final int HANDLER_SAVE_WIN = 1000;
	private final int HANDLER_SAVE_LOSER = 1001;
	private final int HANDLER_NETWORK_ANOMALY = 1002;
	private int PROMPT_ONLY_WIFI = 8973;

	private String TAG = "GuardiansAdapter";
	//登陆后保存的历史用户列表
	private ArrayList<String> userNameList;

	/**
	 * Starts with an empty list; rows come only from add_list.
	 */
	public GuardiansAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.guardian_list = new ArrayList<GuardianData>();
	}

	/**
	 * Appends without calling notifyDataSetChanged, so the caller refreshes the list after adding.
	 */
	public void add_list(GuardianData data) {
		this.guardian_list.add(data);

	}

	public void clear_list() {
		this.guardian_list.clear();
	}

	public int size() {
		return this.guardian_list.size();
	}

	@Override
	public int getCount() {
		return this.guardian_list.size();
	}

	/**
	 * Rows read guardian_list directly, so getItem and getItemId return placeholders.
	 */
	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view = convertView;
		// A holder is built only when a row is inflated and is then kept in the view's tag, so
		// recycled views skip findViewById.
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.item_guardians, null);
			holder.user_name = (TextView) view
					.findViewById(R.id.item_gd_username_tv);
			holder.login_name = (TextView) view
					.findViewById(R.id.item_gd_loginnub_tv);
			holder.login_password = (TextView) view
					.findViewById(R.id.item_gd_loginpd_tv);
			holder.delete = (Button) view.findViewById(R.id.item_gd_delete_bt);
			holder.watchBtn = (Button) view.findViewById(R.id.item_watch_relatve);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		holder.user_name.setText(guardian_list.get(position).getUsername());
		holder.login_name
				.setText(guardian_list.get(position).getLogin_name());
		holder.login_password.setText(guardian_list.get(position).getPassword());
		// Listeners are set again on every bind, so a recycled view's buttons capture the position
		// of the row it now shows.
		holder.delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				GuardiansAdapter.this.position = position;
				delete_dialog();
			}
		});
		holder.watchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GuardiansAdapter.this.position = position;
				tellWatchRelative();
			}
		});
		return view;
	}

	private void tellWatchRelative() {
		String userName = guardian_list.get(position).getLogin_name();
		int tipCount = BaseApplication.userData.monitoringList.size();
		String slpCountCode = guardian_list.get(position).getId();
		Log.e(TAG, "tellWatchRelative: slpCountCode " + slpCountCode);
		// "username" carries the login name, while "familyname" carries the display name from
		// getUsername.
		context.startActivity(new Intent().setClass(context, WatchRelativeActivity.class)
				.putExtra("username",userName)
				.putExtra("slpCountCode",slpCountCode)
				.putExtra("familyname",guardian_list.get(position).getUsername()));

	}

	class ViewHolder {
		TextView user_name, login_name, login_password;
		Button delete,watchBtn;
	}

	public void setUserNameList(ArrayList<String> userNameList){
		this.userNameList = userNameList;
	}

	/**
	 * Captures the row index at creation for the request body. The handler later uses the
	 * adapter's own position field.
	 */
	class Delete_guardian_thread extends Thread {
		/**
		 * Written on the UI thread through setCancel and read on this worker thread, hence
		 * volatile.
		 */
		private volatile boolean cancelled = false;

		/**
		 * Set when the thread object is built and used to compute the minimum delay before a
		 * result is posted.
		 */
		private Date first_date = new Date();
		private int position;

		public Delete_guardian_thread(int position) {
			this.position = position;
		}

		public void setCancel() {
			cancelled = true;
		}

		@Override
		public void run() {
			super.run();
			if(BaseApplication.userData.loginMode != BaseApplication.LOGIN_MODE_ONLINE){
				return;
			}
			// The request body is a one-element JSON array holding the logged-in account code and
			// the guardian's id as rvsAccountCode.
			String json = "[{accountCode:\"" + BaseApplication.userData.accountCode + "\",rvsAccountCode:\"" + guardian_list.get(position).getId() + "\"}]";
			try {
				String s = null;
				int type = BaseApplication.getNetworkType();
				// WiFi sends at once and no network returns without sending. Any other network
				// type first checks the WiFi-only upload setting.
				switch (type) {
					case BaseApplication.NW_TYPE_WIFI:
						s = BaseApplication.getSocketRequester().send("deleteAccountRelation", json, BaseApplication
								.getNetworkType());
						break;
					case BaseApplication.NW_TYPE_NONE:
						return;
					default:
						if(isUploadWifiOnly()){
							handler.sendEmptyMessage(PROMPT_ONLY_WIFI);
							handler.postDelayed(closeDialog,2*1000);
							return;
						}

						s = BaseApplication.getSocketRequester().send("deleteAccountRelation", json, BaseApplication
								.getNetworkType());
						break;
				}
				// Replies that arrive within two seconds are held back one more second. For
				// example, a reply at 500 ms is posted at about 1500 ms, while one at 2500 ms is
				// posted at once.
				Date second_date = new Date();
				if (second_date.getTime() - first_date.getTime() < 2 * 1000) {
					try {
						Thread.sleep(1 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Cancelling does not stop the request already sent; it only suppresses the result
				// message.
				if (cancelled) {
					return;
				}
				// A null reply or the literal text "null" counts as a network failure.
				if (s == null || "null".equals(s)) {
					UIUtil.setMessage(handler,HANDLER_NETWORK_ANOMALY);
				} else {
					// Only the first object's outFlag is read: "1" means removed and anything else
					// means failed. A parse error goes to the catch block and posts no message.
					JSONArray array = new JSONArray(s);
					String str = array.getJSONObject(0).getString("outFlag");
					if (str.equals("1")) {
						UIUtil.setMessage(handler,HANDLER_SAVE_WIN);
					} else {
						UIUtil.setMessage(handler,HANDLER_SAVE_LOSER);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the adapter, so the
	 * adapter is created on a thread with a Looper.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// On success, names in userNameList equal to the row's login name (ignoring case) are
			// dropped, then the row at position is removed and the list invalidated.
			if (msg.what == HANDLER_SAVE_WIN) {
				close_dialog();
				for (int i = 0; i < userNameList.size(); i++) {
					if(guardian_list.get(position).getLogin_name().equalsIgnoreCase(userNameList.get(i))){
						userNameList.remove(i);
					}
				}
				guardian_list.remove(position);
				notifyDataSetInvalidated();
				UIUtil.setToast(context, BaseApplication.resource.getString(R.string.remove_success));
			} else if (msg.what == HANDLER_NETWORK_ANOMALY) {
				close_dialog();
				UIUtil.setToast(context, BaseApplication.resource.getString(R.string.timeout));
			} else if (msg.what == HANDLER_SAVE_LOSER) {
				close_dialog();
				UIUtil.setToast(context, BaseApplication.resource.getString(R.string.remove_fail));
			} else if (msg.what == PROMPT_ONLY_WIFI) {
				UIUtil.setLongToast(BaseActivity.context, BaseApplication.resource.getString(R.string.only_wifi));
			}

		}
	};
	/**
	 * Unlike close_dialog, this also dismisses the dialog and clears bufferDialog.
	 */
	private Runnable closeDialog = new Runnable() {
		@Override
		public void run() {
			if (bufferDialog != null) {
				bufferDialog.cancel();
				bufferDialog.dismiss();
				bufferDialog = null;
			}

		}
	};

	/**
	 * Reads the current user's settings on each call; an upload-network value of 1 means uploads
	 * are limited to WiFi.
	 */
	public boolean isUploadWifiOnly(){
		SettingInfo m_setting = new SettingInfo(BaseActivity.context, BaseApplication.userData.myName);
		if(m_setting == null)
			return false;
		if(m_setting.getUploadNetwork() == 1){
			return true;
		}else {
			return false;
		}

	}

	private void delete_dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(BaseApplication.resource.getString(R.string.are_you_sure_to_remove_guardian));
		builder.setNegativeButton(BaseApplication.resource.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).setPositiveButton(BaseApplication.resource.getString(R.string.ensure), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// The network check happens before the spinner and the thread, so an offline tap
				// shows only a toast.
				if (!HttpUtils.isNetworkAvailable(context.getApplicationContext())) {
					UIUtil.setToast(context, BaseApplication.resource.getString(R.string.check_network));
				} else {

					showHintDialog();
					delete_guardian_thread = new Delete_guardian_thread(position);
					delete_guardian_thread.start();
				}
			}
		}).show();
	}

	/** 显示dialog */
	private void showHintDialog() {
		// Back cannot close the spinner (setCancelable false); it closes through a handler
		// message, closeDialog or bufferCallBack.
		bufferDialog = new SaveDialog(context, bufferCallBack);
		bufferDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		bufferDialog.setMessage(BaseApplication.resource.getString(R.string.removing));
		bufferDialog.setIndeterminate(false);
		bufferDialog.setCancelable(false);
		bufferDialog.show();
	}

	SaveDialog.SaveCallBack bufferCallBack = new SaveDialog.SaveCallBack() {

		@Override
		public void Cancel() {
			bufferDialog.cancel();
			if(delete_guardian_thread != null){
				delete_guardian_thread.setCancel();
				delete_guardian_thread = null;
			}
		}
	};

	/**
	 * Cancels the spinner but keeps the reference, so a later closeDialog run will still dismiss
	 * it.
	 */
	private void close_dialog() {
		if (bufferDialog != null) {
			bufferDialog.cancel();
		}
	}
}
