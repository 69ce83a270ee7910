/*
 * Base screen for most of the app's activities. onCreate records the new screen as the static
 * context, builds TipsUtil and a SettingInfo for the signed-in user, and reads the package's
 * version code and name into the static fields; it then calls the setFullScrean hook. onResume and
 * onPause keep context and isPaused in step with whichever screen is in front. The two helpers
 * read the upload network setting and a one-shot upload-failure flag from preferences.
 */
package com.valrovan.damingecg.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.global.SettingInfo;
import com.valrovan.damingecg.utils.TipsUtil;

/**
 * 大多数界面的基类：全屏设置、仅 Wi-Fi 上传的判断、上传失败提示和版本号
 */
public class BaseActivity extends FragmentActivity {

    /** The version code and name sent with sign-in and shown on the version screen. */
    public static int m_version_code;
    public static String m_version_name = "";
    /** The screen in front, for helpers that need a Context. */
    public static Context context;
    /** True while no screen of the app is in front (FloatService hides its button then). */
    public static boolean isPaused = true;

    protected TipsUtil tipsUtil;
    protected SettingInfo settingInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here as well as in onResume, so helpers have this screen as a Context while it is
        // still being created.
        context = this;
        tipsUtil = new TipsUtil(this);
        // BaseApplication.userData must already be non-null here, because its myName is read for
        // the per-user settings.
        settingInfo = new SettingInfo(this, BaseApplication.userData.myName);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            m_version_code = info.versionCode;
            m_version_name = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Runs after super.onCreate but before a subclass's own onCreate body continues, so window
        // flags set in the hook come before its setContentView.
        setFullScrean();
    }

    /** Window settings made before any content is set; subclasses override it. */
    public void setFullScrean() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        context = this;
        isPaused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    public boolean isUploadWifiOnly() {
        SettingInfo settingInfo = new SettingInfo(this, BaseApplication.userData.myName);
        // A setting of 1 means upload on Wi-Fi only; any other value allows any network.
        return settingInfo.getUploadNetwork() == 1;
    }

    /** Shows, once, that stored data could not be uploaded; UploadService sets the flag. */
    public void showUploadFailPromptDialog() {
        SharedPreferences sp = getSharedPreferences("upload_llx", Context.MODE_PRIVATE);
        if (!sp.getBoolean("uploadFailed", false)) {
            return;
        }
        // The flag is cleared before the dialog is built, so one failure gives one dialog even if
        // the screen is recreated.
        sp.edit().putBoolean("uploadFailed", false).apply();
        new AlertDialog.Builder(this).setTitle(R.string.prompt).setMessage(R.string.upload_fail_prompt)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
