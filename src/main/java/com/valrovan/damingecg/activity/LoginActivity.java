/*
 * The sign-in screen. Both password sign-in and the WeChat path end in login, which sends the
 * request on a worker thread and posts one of three outcomes to the handler. A good reply becomes
 * the session's user data, is saved for later offline use and leads to device binding or the main
 * screen. If the server cannot be reached, the password and reply stored at the last online
 * sign-in are tried instead. WeChat results arrive as broadcasts, received between onCreate and
 * onDestroy.
 */
package com.valrovan.damingecg.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valrovan.damingecg.R;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.dialog.ModifiedPwdDialog;
import com.valrovan.damingecg.dialog.SaveDialog;
import com.valrovan.damingecg.fragment.EcgFragment;
import com.valrovan.damingecg.global.Constant;
import com.valrovan.damingecg.global.OfflineLoginManager;
import com.valrovan.damingecg.global.UserInfo;
import com.valrovan.damingecg.utils.UIUtil;
import com.valrovan.damingecg.utils.UtilStr;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;

/**
 * 登录界面：账号密码登录、离线登录、注册、微信登录
 */
public class LoginActivity extends BaseActivity {

    /**
     * The three outcomes login posts to the handler; the first two carry the reply text.
     */
    private static final int LOGIN_OK = 1, LOGIN_REFUSED = 2, SERVER_UNREACHABLE = 3;

    private EditText userNameEt, passwordEt;
    /** The password typed in; ModifiedPwdDialog sends it as the old password. */
    public String pwd;
    /**
     * Holds the typed name for a password sign-in, or the WeChat id.
     */
    private String userName;
    private IWXAPI wxApi;
    /** Shown while a WeChat sign-in is under way. */
    private SaveDialog loadDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        userNameEt = (EditText) findViewById(R.id.login_username_et);
        passwordEt = (EditText) findViewById(R.id.login_password_et);
        Button loginBtn = (Button) findViewById(R.id.login_btn);
        loginBtn.setOnClickListener(listener);
        findViewById(R.id.login_register_tv).setOnClickListener(listener);
        findViewById(R.id.login_privacy_tv).setOnClickListener(listener);
        findViewById(R.id.login_wx_btn).setOnClickListener(listener);
        // RegisterActivity comes back with the new account filled in.
        userNameEt.setText(getIntent().getStringExtra("userName"));
        passwordEt.setText(getIntent().getStringExtra("password"));
        // Registered as not exported, so broadcasts from outside the app's own package do not
        // reach it.
        IntentFilter filter = new IntentFilter("THIRD_LOGIN_WX");
        filter.addAction("THIRD_LOGIN_WX_FAIL_BY_INFO");
        filter.addAction("THIRD_LOGIN_WX_FAIL_BY_ACCESS");
        filter.addAction("SHOW_LOAD_DIALOG");
        registerReceiver(wxReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        cancelLoadDialog();
        unregisterReceiver(wxReceiver);
        super.onDestroy();
    }

    private final View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.login_btn:
                    // The name is trimmed but the password is not, so spaces in a password count.
                    userName = userNameEt.getText().toString().trim();
                    pwd = passwordEt.getText().toString();
                    if (userName.length() == 0 || pwd.length() == 0) {
                        UIUtil.setToast(LoginActivity.this, getString(R.string.can_not_be_null));
                        return;
                    }
                    // The server receives the name, the password as UtilStr.getEncryptPassword
                    // returns it, and the version code, as one object in a JSON array.
                    login("getUserInfo", "[{username:\"" + userName + "\",password:\""
                            + UtilStr.getEncryptPassword(pwd) + "\",version:\"" + m_version_code + "\"}]");
                    break;
                case R.id.login_register_tv:
                    startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
                    break;
                case R.id.login_privacy_tv:
                    startActivity(new Intent(LoginActivity.this, PrivateLaw.class));
                    break;
                case R.id.login_wx_btn:
                    // The API is created and registered on each tap. The result comes back as the
                    // broadcasts that wxReceiver handles.
                    wxApi = WXAPIFactory.createWXAPI(LoginActivity.this, Constant.getInstance().getWXAPPID(), true);
                    wxApi.registerApp(Constant.getInstance().getWXAPPID());
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "login";
                    wxApi.sendReq(req);
                    break;
            }
        }
    };

    /**
     * WXEntryActivity's answer: the loading dialog while it trades WeChat's code, then sign in with
     * the WeChat identity, or say why not.
     */
    private final BroadcastReceiver wxReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("SHOW_LOAD_DIALOG".equals(intent.getAction())) {
                showLoadDialog();
            } else if ("THIRD_LOGIN_WX".equals(intent.getAction())) {
                userName = intent.getStringExtra("id");
                // With pwd null, this session saves no password, and offlineLogin refuses it if
                // the server cannot be reached.
                pwd = null;
                login("thirdLogin", "[{openId:\"" + userName + "\",nickname:\"" + intent.getStringExtra("nickname")
                        + "\",sex:\"" + intent.getStringExtra("sex") + "\",city:\"" + intent.getStringExtra("city")
                        + "\",version:\"" + m_version_code + "\"}]");
            } else {
                // Both failure actions lead here and give the same message.
                cancelLoadDialog();
                UIUtil.setToast(LoginActivity.this, getString(R.string.user_refuse_accredit));
            }
        }
    };

    private void showLoadDialog() {
        cancelLoadDialog();
        loadDialog = new SaveDialog(this, null);
        loadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadDialog.setMessage(getString(R.string.loading));
        loadDialog.setIndeterminate(false);
        loadDialog.setCancelable(false);
        loadDialog.show();
    }

    private void cancelLoadDialog() {
        if (loadDialog != null) {
            loadDialog.cancel();
            loadDialog = null;
        }
    }

    private void login(final String method, final String param) {
        new Thread() {
            @Override
            public void run() {
                String reply = null;
                try {
                    reply = BaseApplication.getSocketRequester().send(method, param, BaseApplication.getNetworkType());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // No reply, an exception, or the text "null" or "Timeout" all mean the server is
                // treated as unreachable and the offline fallback runs.
                if (reply == null || "null".equals(reply) || "Timeout".equals(reply)) {
                    UIUtil.setMessage(handler, SERVER_UNREACHABLE);
                    return;
                }
                try {
                    // The reply's first object holds outFlag. "0" means refused, and dataList then
                    // names the reason that the handler turns into a message.
                    JSONObject obj = new JSONArray(reply).getJSONObject(0);
                    if ("0".equals(obj.getString("outFlag"))) {
                        UIUtil.setMessage(handler, LOGIN_REFUSED, obj.optString("dataList"));
                        return;
                    }
                } catch (Exception e) {
                    // A reply that cannot be parsed also leads to the offline fallback rather than
                    // an error message.
                    UIUtil.setMessage(handler, SERVER_UNREACHABLE);
                    return;
                }
                // The whole reply text is passed on, and the handler parses it again as user data.
                UIUtil.setMessage(handler, LOGIN_OK, reply);
            }
        }.start();
    }

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every outcome closes the loading dialog, which only the WeChat path opens.
            cancelLoadDialog();
            if (msg.what == LOGIN_OK) {
                if (!BaseApplication.setUserData(msg.obj.toString())) {
                    UIUtil.setToast(LoginActivity.this, getString(R.string.init_data_err));
                } else if (0 == BaseApplication.userData.enabled) {
                    UIUtil.setLongToast(LoginActivity.this, getString(R.string.user_disabled));
                } else {
                    UserInfo.getIntance().setUserData(msg.obj.toString());
                    BaseApplication.userData.loginMode = BaseApplication.LOGIN_MODE_ONLINE;
                    // A new session shows the user's own data, not a user chosen in the last one.
                    EcgFragment.showTip = true;
                    MainLayoutActivity.isOther = false;
                    saveLogin(msg.obj.toString());
                    // An updateFlag of "0" sends the user to ModifiedPwdDialog instead of straight
                    // on.
                    if ("0".equals(BaseApplication.userData.updateFlag)) {
                        new ModifiedPwdDialog(LoginActivity.this, LoginActivity.this).show();
                    } else {
                        forwardToNextActivity();
                    }
                }
            } else if (msg.what == LOGIN_REFUSED) {
                if ("userNotExist".equals(msg.obj)) {
                    UIUtil.setToast(LoginActivity.this, getString(R.string.user_not_exist));
                } else if ("passwordWrong".equals(msg.obj)) {
                    UIUtil.setToast(LoginActivity.this, getString(R.string.password_wrong));
                } else {
                    UIUtil.setToast(LoginActivity.this, getString(R.string.check_login_info));
                }
            } else if (msg.what == SERVER_UNREACHABLE) {
                // Only an unreachable server falls back; a refused sign-in never does.
                offlineLogin();
            }
        }
    };

    /** Keeps what MainLayoutActivity and the services read to sign in again. */
    private void saveLogin(String reply) {
        // Only a password sign-in stores its name, password, reply and time. A WeChat sign-in
        // saves only the flag below.
        if (pwd != null) {
            SharedPreferences.Editor account = getSharedPreferences("userInfo_llx", Context.MODE_PRIVATE).edit();
            account.putString("USER_NAME", userName).putString("PASSWORD", pwd).commit();
            OfflineLoginManager offline = new OfflineLoginManager(this, userName);
            offline.setPassword(userName, pwd);
            offline.setUserData(userName, reply);
            offline.setLastLogin(userName, new Date());
        }
        // Signed in here: MainLayoutActivity only starts the services.
        getSharedPreferences("Routine", Context.MODE_PRIVATE).edit().putInt("FromAct", 1).commit();
    }

    /** The server can't be reached: the last good credentials of this user sign in offline. */
    private void offlineLogin() {
        OfflineLoginManager offline = new OfflineLoginManager(this, userName);
        String stored = offline.getPassword(userName);
        // The typed password must equal the one stored at this user's last online sign-in. A
        // WeChat attempt, or a name never signed in online, gets the no-response message instead.
        if (pwd == null || stored == null || !stored.equals(pwd)) {
            UIUtil.setToast(this, getString(R.string.server_do_not_response));
            return;
        }
        if (!BaseApplication.setUserData(offline.getUserData(userName))) {
            UIUtil.setToast(this, getString(R.string.init_data_err));
            return;
        }
        // BaseService's background sign-in reads the user from here once the server answers again.
        UserInfo.getIntance().setUserData(offline.getUserData(userName));
        BaseApplication.userData.loginMode = BaseApplication.LOGIN_MODE_OFFLINE;
        EcgFragment.showTip = true;
        MainLayoutActivity.isOther = false;
        UIUtil.setToast(this, getString(R.string.in_offline_mode));
        // The same flag that saveLogin sets after an online sign-in.
        getSharedPreferences("Routine", Context.MODE_PRIVATE).edit().putInt("FromAct", 1).commit();
        forwardToNextActivity();
    }

    /** Without a patch the user binds one first; otherwise the main screen. */
    public void forwardToNextActivity() {
        // A null or empty mac opens binding, with a "from" extra of 0.
        if (BaseApplication.userData.mac == null || BaseApplication.userData.mac.length() == 0) {
            startActivity(new Intent(this, BindECGDeviceActivity.class).putExtra("from", 0));
        } else {
            startActivity(new Intent(this, MainLayoutActivity.class));
        }
        // The sign-in screen is finished, so going back from the next screen does not return here.
        finish();
    }

    /** First sign-in: the profile form, which goes on to binding. */
    public void forwardToMessage() {
        startActivity(new Intent(this, MyMessageForFirstLoginActivity.class));
        finish();
    }
}
