/*
 * Binds four settings switches to the shared SettingInfo, each write happening as soon as a switch
 * flips, and wires the version, user-choice and sign-out rows. Choosing another user goes through
 * SelectUserDialog and roleCallBack, which flips MainLayoutActivity.isOther and, for another
 * account, checks its package on a background thread. Sign-out hands the server notice to a thread
 * and leaves at once by broadcast.
 */
package com.valrovan.damingecg.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.dialog.SelectUserDialog;
import com.valrovan.damingecg.interfaces.RoleCallBack;
import com.valrovan.damingecg.utils.DateUtilSDF;
import com.valrovan.damingecg.view.ReportDatePicker;

import java.util.Date;

/**
 * Settings: the signed-in user's SettingInfo switches, the version check, whose data is shown,
 * and sign-out.
 */
public class SetActivity extends BaseActivity {

    /**
     * Label for the shown user, rewritten after each choice.
     */
    private TextView chooseUserTv;
    /**
     * Kept so roleCallBack can dismiss the dialog it was opened with; a new dialog is built on
     * each tap.
     */
    private SelectUserDialog selectUserDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_set);
        setContentView(R.layout.activity_set);

        // SettingInfo keeps 1 for "Wi-Fi only" and "low power", and 0 for an alert that is on.
        bindSwitch(R.id.set_upload_wifi, settingInfo.getUploadNetwork() == 1, new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                settingInfo.setUploadNetwork(checked ? 1 : 0);
            }
        });
        bindSwitch(R.id.set_low_power, settingInfo.getLowPower() == 1, new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                settingInfo.setLowPower(checked ? 1 : 0);
            }
        });
        bindSwitch(R.id.set_weak_signal, settingInfo.getWeaknessNotification() == 0, new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                settingInfo.setWeaknessNotification(checked ? 0 : 1);
            }
        });
        bindSwitch(R.id.set_disconnected, settingInfo.getDisconnectedNotification() == 0, new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                settingInfo.setDisconnectedNotification(checked ? 0 : 1);
            }
        });

        TextView versionTv = (TextView) findViewById(R.id.set_version);
        versionTv.setText(getString(R.string.set_version) + m_version_name);
        versionTv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // UpdateVersionActivity comes back here itself (later / back).
                startActivity(new Intent(SetActivity.this, UpdateVersionActivity.class));
                finish();
            }
        });

        chooseUserTv = (TextView) findViewById(R.id.set_choose_user);
        showChosenUser();
        chooseUserTv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // monitoringList supplies the dialog's rows.
                selectUserDialog = new SelectUserDialog(SetActivity.this,
                        BaseApplication.userData.monitoringList, roleCallBack);
                selectUserDialog.show();
            }
        });

        findViewById(R.id.set_sign_out).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signOut();
            }
        });
    }

    private void bindSwitch(int id, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        Switch sw = (Switch) findViewById(id);
        // The checked state is set before the listener is attached, so loading the stored value
        // does not write it back through the listener.
        sw.setChecked(checked);
        sw.setOnCheckedChangeListener(listener);
    }

    /**
     * SelectUserDialog has written the choice into userData: another user's data is shown, its
     * reports readable while its account holds a package; row 0 shows the user's own again.
     */
    private RoleCallBack roleCallBack = new RoleCallBack() {
        public void userCallBacks() {
            // isOther is set at once, while isOtherUserValid stays false until the thread below
            // answers.
            MainLayoutActivity.isOther = true;
            checkOtherUserPackage(BaseApplication.userData.reportAccountCode);
            selectUserDialog.dismiss();
            showChosenUser();
        }

        public void gaurdianCallBacks() {
            // Back to the user's own data; isOtherUserValid is left as the last check set it.
            MainLayoutActivity.isOther = false;
            selectUserDialog.dismiss();
            showChosenUser();
        }
    };

    /**
     * Asks the account's package for yesterday, the report's first day, as ReportDatePicker asks
     * it: serverMode "1" (machine) or "2" (doctor) makes its reports valid.
     */
    private void checkOtherUserPackage(final String accountCode) {
        // Cleared first, so until the reply arrives, and for good if the request fails or throws,
        // the account counts as invalid.
        BaseApplication.userData.isOtherUserValid = false;
        // 24 * 3600 * 1000 is 86,400,000 ms, within int range, so subtracting it from the long
        // time goes exactly one day back; the date is formatted yyyy-MM-dd.
        final String date = DateUtilSDF.format(new Date(System.currentTimeMillis() - 24 * 3600 * 1000), "yyyy-MM-dd");
        new Thread() {
            @Override
            public void run() {
                try {
                    String mode = ReportDatePicker.serverMode(ReportDatePicker.requestPackage(accountCode, date));
                    // Written from the worker thread; any mode other than "1" or "2", including
                    // null, leaves it false.
                    BaseApplication.userData.isOtherUserValid = "1".equals(mode) || "2".equals(mode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void showChosenUser() {
        String name = BaseApplication.userData.name;
        // A null or empty name falls back to userName.
        chooseUserTv.setText(getString(R.string.set_choose_user)
                + (name == null || name.length() == 0 ? BaseApplication.userData.userName : name));
    }

    /**
     * Tells the server the user left (status "4"), then MainLayoutActivity goes back to the sign-in
     * screen and stops the services.
     */
    private void signOut() {
        new Thread() {
            @Override
            public void run() {
                // Offline mode skips only the server notice; the broadcast and finish below still
                // run, since they are outside the thread.
                if (BaseApplication.userData.loginMode != 0) {
                    return;
                }
                // The username field is filled from myName.
                String json = "[{username:\"" + BaseApplication.userData.myName + "\",status:\"4\"}]";
                // 类型 1 直接上传，类型 0 不上传，其余类型按仅 WiFi 上传设置决定
                int networkType = BaseApplication.getNetworkType();
                try {
                    if (networkType == BaseApplication.NW_TYPE_WIFI || (networkType != BaseApplication.NW_TYPE_NONE && !isUploadWifiOnly())) {
                        BaseApplication.getSocketRequester().send("setLoginStatus", json, networkType);
                    }
                } catch (Exception e) {
                    // A failed send is only logged; the user is signed out locally either way.
                    e.printStackTrace();
                }
            }
        }.start();
        // Sent before the thread's request can finish, so sign-out never waits on the network.
        sendBroadcast(new Intent("com.valrovan.damingecg.BACK_TO_LOGIN"));
        finish();
    }
}
