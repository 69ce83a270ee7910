/*
 * Gives a focusable view a press-twice-to-exit back key. The first press shows a toast. A second
 * press within two seconds reports an exit login status in the background, broadcasts
 * STOP_SERVICE, opens the login screen and passes the back press on to the activity. The status
 * report goes out through the socket requester only when the login mode and network settings allow
 * it.
 */
package com.valrovan.damingecg.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.activity.LoginActivity;
import com.valrovan.damingecg.activity.MainFragmentActivity;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.global.SettingInfo;
import com.valrovan.damingecg.utils.UIUtil;

public class OnKeyFragment extends Fragment {
	private SetLoginStatusThread slst;
	/**
	 * Starts at creation time, so a back press within two seconds of the fragment being built
	 * already takes the exit path.
	 */
	private long exitTime = System.currentTimeMillis();
	private View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
			if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// For example, with presses at 0 ms and 1500 ms, the first shows the toast and
					// stores 0. The second finds 1500 is not above 2000 and exits.
					if (System.currentTimeMillis() - exitTime > 2000) {
						UIUtil.setToast(getActivity(),
								BaseApplication.resource.getString(R.string.exit_app));
						exitTime = System.currentTimeMillis();
					} else {
						slst = new SetLoginStatusThread(MainFragmentActivity.LOGIN_STATUS_EXIT);
						slst.start();
						getActivity().sendBroadcast(new Intent("STOP_SERVICE"));
						getActivity().startActivity(
								new Intent(getActivity(), LoginActivity.class));

						getActivity().onBackPressed();
					}
					// Only a back key-down is consumed; every other key or action returns false so
					// normal handling continues.
					return true;
				}
			}
			return false;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_on_key, container, false);
		// 处理Fragment界面按键, 有可能包含键盘, 设置Fragment可以获得焦点
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.setOnKeyListener(keyListener);
		return view;
	}

	/**
	 * A setting value of 1 means upload on WiFi only; any other value allows other networks.
	 */
	public boolean isUploadWifiOnly() {
		SettingInfo settingInfo = new SettingInfo(getActivity(),
				BaseApplication.userData.myName);
		if (settingInfo.getUploadNetwork() == 1) {
			return true;
		} else {
			return false;
		}
	}

	class SetLoginStatusThread extends Thread {
		String status;

		public SetLoginStatusThread(String status) {
			this.status = status;
		}

		@Override
		public void run() {
			super.run();
			try {
				// Only the online login mode reports status. Any exception below ends the thread silently.
				if (BaseApplication.userData.loginMode != BaseApplication.LOGIN_MODE_ONLINE)
					return;
				// Builds a one-element array holding the user's name and the given status.
				String content = "[{username:" + "\""
						+ BaseApplication.userData.myName + "\","
						+ "status:\"" + status + "\"}" + "]";
				int networkType = BaseApplication.getNetworkType();
				// WiFi always sends and no network never sends. Any other type sends unless
				// the upload-on-wifi-only setting is on.
				if (networkType == BaseApplication.NW_TYPE_WIFI || networkType == BaseApplication.NW_TYPE_NONE) {
					if (networkType == BaseApplication.NW_TYPE_WIFI) {
						BaseApplication.getSocketRequester().send(
								"setLoginStatus", content,
								BaseApplication.getNetworkType());
					}
				} else {
					if (isUploadWifiOnly())// 设置只在wifi环境下上传时
						return;
					BaseApplication.getSocketRequester().send("setLoginStatus",
							content, BaseApplication.getNetworkType());
				}
			} catch (Exception e) {
			
			}
		}
	}
}
