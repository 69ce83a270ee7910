/*
 * Shows a server report in a WebView. onCreate builds the URL from the intent's time, from and
 * reportAccoutCode extras, then loads it. Load progress appears in the window title, and links
 * open inside the same view. A load error is posted to handler, which runs onLoadFailed to hide
 * the page and show the prompt text instead; pending messages are dropped in onDestroy.
 */
package com.valrovan.damingecg.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.global.Constant;
import com.valrovan.damingecg.utils.UIUtil;

import java.util.Calendar;

@SuppressLint("SetJavaScriptEnabled")
public class ReportActivity extends BaseActivity {

    private Calendar calendar = Calendar.getInstance();
    private WebView webView;
    private String url_path;
    private TextView txtPrompt;
    private static final int UPDATE_LOAD_SUCCESS = 0;
    private static final int UPDATE_LOAD_FAILED = 1;

    /**
     * Only UPDATE_LOAD_FAILED is posted in this class; the success branch sets the same title the
     * progress callback sets at 100.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == UPDATE_LOAD_SUCCESS) {
                // 加载完毕后回调
                setTitle(BaseApplication.resource.getString(R.string.load_complete));
            } else if (msg.what == UPDATE_LOAD_FAILED) {
                onLoadFailed();
            }
        }

    };
    private String mReportAccoutCode;
    private final String TAG = "ReportActivity";

    @TargetApi(21)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wewebsite);
        Intent in = getIntent();
        String time = (String) in.getExtras().get("time");
        // from selects the URL: 0 gives the report path with showPrint=false and dayFlag=0, 1
        // gives the document path, and with -1 (missing) or any other value url_path is never
        // assigned.
        int dayFlag = in.getIntExtra("from", -1);
        mReportAccoutCode = in.getStringExtra("reportAccoutCode");
        if (dayFlag == 0) {
            // Example: with reportAccoutCode A1 and time T this yields the report base path
            // followed by A1&reportDate=T&showPrint=false&dayFlag=0.
            url_path = Constant.getInstance().getSysfragment_report_path() + mReportAccoutCode + "&reportDate="
                    + time + "&showPrint=false&dayFlag=0";
        } else if (dayFlag == 1) {
            url_path = Constant.getInstance().getReport_docurl_path() + mReportAccoutCode + "&reportDate=" + time;
        }
        Log.e(TAG, "onCreate: " + url_path + "reportAccoutCode " + mReportAccoutCode);
        webView = (WebView) this.findViewById(R.id.we_webview);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);    //设置滚动条风格
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true); //设置可以允许自使用文件
        webSettings.setBuiltInZoomControls(true); //设置支持缩放
        webSettings.setLoadWithOverviewMode(true);    //根据内容调整网页缩放比例
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true); //设置支持javaScript
        webSettings.setDomStorageEnabled(true);   //DOM Storage

        webView.loadUrl(url_path);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Example: at 40 the title reads the in_load text followed by 40%, and at 100 it
                // switches to load_complete.
                if (progress == 100) {
                    // 加载完毕后回调
                    setTitle(BaseApplication.resource.getString(R.string.load_complete));
                } else {
                    // 加载进度回调
                    setTitle(BaseApplication.resource.getString(R.string.in_load_text) + progress + "%");
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded in this same WebView, and returning true tells it the app
                // handled the URL, so no other app opens it.
                view.loadUrl(url);
                return true;
            }

            /**
             * 连接失败
             */
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                //加载失败
                UIUtil.setMessage(handler, UPDATE_LOAD_FAILED);
            }

            /**
             * https 证书错误时拒绝加载
             */
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();

            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }
        });

        txtPrompt = (TextView) findViewById(R.id.wewebsite_prompt_tv);

    }

    /**
     * Replaces the page with the prompt text and sets the title to load_fail; nothing reloads
     * afterwards.
     */
    private void onLoadFailed() {
        // 加载失败则显示界面信息
        // 隐藏 WebView
        webView.setVisibility(View.GONE);
        txtPrompt.setText(BaseApplication.resource.getString(R.string.load_fail_check_network));
        txtPrompt.setVisibility(View.VISIBLE);
        setTitle(BaseApplication.resource.getString(R.string.load_fail));

    }

    /**
     * 重新布置页面,全屏显示
     */
    @Override
    public void setFullScrean() {
        // FLAG_FULLSCREEN hides the status bar while this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

    /**
     * 按下返回键退出activity
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity before the default handling also runs, so it never steps back
        // through the WebView's history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears queued messages so a late failure cannot touch views after the activity is gone.
        handler.removeCallbacksAndMessages(null);
    }


}
