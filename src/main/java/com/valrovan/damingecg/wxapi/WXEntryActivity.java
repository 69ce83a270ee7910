/*
 * Receives the result of a WeChat authorization request and turns a granted code into user profile
 * data for the rest of the app. onCreate hides the activity and hands the incoming intent to the
 * SDK, which calls back onResp. On success, a background thread exchanges the code for an access
 * token and openid, then uses those to fetch the profile. Every network outcome is reported by a
 * package-scoped broadcast, either THIRD_LOGIN_WX with profile fields or a failure action, after
 * which the activity finishes itself.
 */
package com.valrovan.damingecg.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.global.Constant;
import com.valrovan.damingecg.utils.UIUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	// IWXAPI 是第三方app和微信通信的openapi接口
	private IWXAPI wxApi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must be requested before any content view is set; none is ever set here.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 弹出窗口时，不管用户操作，都挂起至最底层，这样就会有一种无UI的感觉
		moveTaskToBack(true);
		super.onCreate(savedInstanceState);

		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		wxApi = WXAPIFactory.createWXAPI(this, Constant.getInstance()
				.getWXAPPID(), true);
		// 处理微信传来的Intent，结果回调到本类
		wxApi.handleIntent(getIntent(), this);
	}


	/**
	 * 微信回调这块主要负责做登录处理
	 */
	@Override
	public void onResp(BaseResp resp) {
		// Only these three codes are handled; any other code leaves the activity open with no
		// broadcast and no finish call.
		switch (resp.errCode) {
		// The cast assumes the response came from a SendAuth request. The activity is not finished
		// here but by the worker thread once both network calls end.
		case BaseResp.ErrCode.ERR_OK:
			//启动窗口圈
			sendBroadcast(new Intent("SHOW_LOAD_DIALOG").setPackage(getPackageName()));
			// code用来换取access_token
			String code = ((SendAuth.Resp) resp).code;
			// 通过code获取access_token
			getAccessToken(code);
			break;
		// No broadcast is sent on cancel or denial, and SHOW_LOAD_DIALOG was never sent on these
		// paths, so there is no loading dialog to dismiss.
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			UIUtil.setLongToast(this, BaseApplication.resource.getString(R.string.user_cancel_accredit));
			finish();
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			UIUtil.setLongToast(this, BaseApplication.resource.getString(R.string.user_refuse_accredit));
			finish();
			break;
		}
	}

	@Override
	public void onReq(BaseReq baseReq) {

	}

	/**
	 * 通过code获取授权并获取用户信息<br/>
	 * 
	 * 
	 * @param code
	 *            请求码
	 */

	private void getAccessToken(final String code) {
		// Network I/O runs on this worker thread, not the main thread, and the broadcasts and
		// finish calls below are made from it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String token_path = "https://api.weixin.qq.com/sns/oauth2/access_token?"
						+ "appid="
						+ Constant.getInstance().getWXAPPID()
						+ "&secret="
						+ Constant.getInstance().getWXSECRET()
						+ "&code="
						+ code
						+ "&grant_type=authorization_code";
				HttpsURLConnection httpsURLConnection = null;
				try {
					// 根据上面得到的code换取access_token
					URL url = new URL(token_path);
					httpsURLConnection = (HttpsURLConnection) url.openConnection();
					httpsURLConnection.setDoOutput(true);
					httpsURLConnection.setDoInput(true);
					httpsURLConnection.connect();
					// Only a 200 status is read; any other status is reported as
					// THIRD_LOGIN_WX_FAIL_BY_ACCESS.
					if(httpsURLConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
						StringBuilder stringBuilder = new StringBuilder();
						String line = null;
						while((line=bufferedReader.readLine()) != null) {
							stringBuilder.append(line);
						}
						// getString throws JSONException if access_token or openid is absent, for
						// example when the body is an error object, and the catch turns that into
						// the access failure broadcast.
						JSONObject jsonObject = new JSONObject(stringBuilder.toString().trim());
						// 获取上面请求返回的access_token和openid
						String accessToken = jsonObject.getString("access_token");
						String openId = jsonObject.getString("openid");
						// 根据上面得到的access_token和openid换取用户信息
						String user_info_path = "https://api.weixin.qq.com/sns/userinfo?"
								+ "access_token="
								+ accessToken
								+ "&openid="
								+ openId;
						URL userInfoUrl = new URL(user_info_path);
						HttpsURLConnection userInfoConnection = (HttpsURLConnection) userInfoUrl.openConnection();
						userInfoConnection.setDoOutput(true);
						userInfoConnection.setDoInput(true);
						userInfoConnection.connect();
						// A non-200 profile status is the only path that sends
						// THIRD_LOGIN_WX_FAIL_BY_INFO.
						if(userInfoConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
							BufferedReader userInfoReader = new BufferedReader(new InputStreamReader(userInfoConnection.getInputStream()));
							StringBuilder userInfoText = new StringBuilder();
							String userInfoLine = null;
							while((userInfoLine=userInfoReader.readLine()) != null) {
								userInfoText.append(userInfoLine);
							}
							JSONObject userJsonObject = new JSONObject(userInfoText.toString().trim());
							String nickName = userJsonObject.getString("nickname");
							// getString coerces a numeric value to text, so a sex value of 1
							// arrives as "1".
							String sex = userJsonObject.getString("sex");
							String city = userJsonObject.getString("city");
							String photo = userJsonObject.getString("headimgurl");
							String id = userJsonObject.getString("openid");
							// Receivers read the extras nickname, sex, city, photo (taken from
							// headimgurl) and id (the profile's openid).
							sendBroadcast(new Intent("THIRD_LOGIN_WX")
											.setPackage(getPackageName())
											.putExtra("nickname", nickName)
											.putExtra("sex", sex)
											.putExtra("city", city)
											.putExtra("photo", photo)
											.putExtra("id", id));
						} else {
							sendBroadcast(new Intent("THIRD_LOGIN_WX_FAIL_BY_INFO").setPackage(getPackageName()));
						}
						userInfoConnection.disconnect();
					} else {
						sendBroadcast(new Intent("THIRD_LOGIN_WX_FAIL_BY_ACCESS").setPackage(getPackageName()));
					}
					// Reached after either status branch, so every path that does not throw ends
					// the activity here.
					httpsURLConnection.disconnect();
					finish();
				} catch (Exception e) {
					e.printStackTrace();
					sendBroadcast(new Intent("THIRD_LOGIN_WX_FAIL_BY_ACCESS").setPackage(getPackageName()));
					finish();
				}
			}
		}).start();

	}


}
