/*
 * Lists doctors in a pull-to-refresh list, fetched ten per page over the app's socket requester on
 * a worker thread. bindView starts the first load, and each later pull calls loadPage, which stops
 * any fling and starts a thread running loadDocRunnable. That runnable tries the request up to
 * three times and posts either the reply or "Timeout" to handler. On the UI thread, handler
 * rebuilds or extends list from the JSON reply and refreshes the adapter. The loading dialog shown
 * in onCreate is closed through dialogCancel, which both threads call under lock, and a
 * "FINISH_FINDDOC" broadcast closes the screen.
 */
package com.valrovan.damingecg.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.adapter.DocInfoAdapter;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.data.DocInfo;
import com.valrovan.damingecg.dialog.SaveDialog;
import com.valrovan.damingecg.utils.DateUtilSDF;
import com.valrovan.damingecg.utils.HttpUtils;
import com.valrovan.damingecg.utils.UIUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查找医生界面
 */
public class FindDoctorActivity extends BaseActivity {
    /**
     * Message code that handler acts on; messages with any other what are ignored.
     */
    public final int DOC_INFO = 1513;
    /**
     * Backing list shared with adapter; only the UI-thread handler changes it, and item clicks
     * read from it.
     */
    List<DocInfo> list;
    private DocInfoAdapter adapter;
    private TextView serverIntroduce;
    private PullToRefreshListView docInfoLv;
    private Button findDocBtn;
    SaveDialog loadDialog;
    /**
     * Zero-based page index sent in each request; header pulls reset it, footer pulls raise it,
     * and failed loads step it back.
     */
    private int page = 0;
    private Thread loadThread;
    /**
     * Set when a pull starts a load and cleared when its reply is handled; a pull arriving while
     * it is set only ends the refresh.
     */
    private boolean isRefreshing = false;
    /**
     * Reflective handle on AbsListView's private fling runnable, used together with
     * mFlingEndMethod in loadPage.
     */
    public Field mFlingEndField = null;
    private Method mFlingEndMethod = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_doc);
        try {
            mFlingEndField = AbsListView.class.getDeclaredField("mFlingRunnable");
            mFlingEndField.setAccessible(true);
            mFlingEndMethod = mFlingEndField.getType().getDeclaredMethod("endFling");
            mFlingEndMethod.setAccessible(true);
        } catch (Exception e) {
            // Any failure of the private-member lookup turns off the fling stop instead of failing
            // onCreate, and loadPage then skips it.
            mFlingEndMethod = null;
        }
        // The dialog is shown before bindView, so the first load started there runs under it.
        showUploadDialog();
        bindView();
        registerIntentFilter();
    }

    /**
     * 注册广播，收到后关闭本界面
     */
    private void registerIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("FINISH_FINDDOC");
        // Registered here and unregistered in onDestroy.
        registerReceiver(receiver, filter);
    }

    /**
     * 请求页数
     */
    private void loadPage() {
        // Ends a running fling on the inner ListView before new rows arrive, by calling the
        // reflected endFling on its fling runnable.
        if (mFlingEndMethod != null) {
            try {
                mFlingEndMethod.invoke(mFlingEndField.get(docInfoLv.getRefreshableView()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Each load gets a new thread; loadThread keeps only the latest one, for cancelAll.
        loadThread = new Thread(loadDocRunnable);
        loadThread.start();
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if (action.equals("FINISH_FINDDOC")) {
                finish();
            }

        }
    };
    /**
     * 网络请求
     */
    Runnable loadDocRunnable = new Runnable() {
        @Override
        public void run() {
            int i = 0;
            String str = null;
            // The loop runs only while both network checks pass; with no network the body never
            // runs and str stays null.
            while (BaseApplication.getNetworkType() != BaseApplication.NW_TYPE_NONE && HttpUtils.isNetworkAvailable(FindDoctorActivity.this)) {
                str = null;
                // The request is a one-element array built by hand, e.g. page 2 gives
                // [{page:"2",dempId:"",organId:"",pageSize:"10",language:"…"}] with the current
                // language value, keys unquoted.
                StringBuffer requestContent = new StringBuffer();
                requestContent.append("[{");
                requestContent.append("page:\"").append(page).append("\",");
                requestContent.append("dempId:\"").append("\",");
                requestContent.append("organId:\"").append("\",");
                requestContent.append("pageSize:\"").append("10\",");
                requestContent.append("language:\"").append(MainLayoutActivity.currentLanguage).append("\"");
                requestContent.append("}]");
                try {
                    // Any exception from send leaves str null, and that counts as a failed
                    // attempt.
                    str = BaseApplication.getSocketRequester().send("getDoctorInformation", requestContent.toString(), BaseApplication.getNetworkType());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (str != null) {
                    UIUtil.setMessage(FindDoctorActivity.this.handler, FindDoctorActivity.this.DOC_INFO, str);
                    break;
                }
                // i counts failed attempts: after the first and second failures it is 1 and 2, so
                // the loop repeats; the third makes it 3 and ends the loop, giving at most three
                // sends.
                if (++i < 3) continue;
                break;
            }
            // Without any reply, or with no network, the handler gets "Timeout", which ends the pull.
            if (str == null) {
                UIUtil.setMessage(FindDoctorActivity.this.handler, FindDoctorActivity.this.DOC_INFO, "Timeout");
            }
            // Runs after every outcome, so the dialog from onCreate closes even when no reply
            // came.
            FindDoctorActivity.this.dialogCancel();
        }
    };

    /**
     * 取消上传框
     */
    private void dialogCancel() {
        // Called from both the worker thread and the UI thread; the lock plus the null reset make
        // any second call do nothing.
        synchronized (lock) {
            if (null != loadDialog) {
                loadDialog.dismiss();
                loadDialog.cancel();
                loadDialog = null;
            }
        }
    }

    /**
     * 显示加载进度框
     */
    private void showUploadDialog() {

        // SaveDialog is given saveCallBack, whose Cancel leaves this screen; setCancelable(false)
        // below keeps the back key from closing it.
        loadDialog = new SaveDialog(this, saveCallBack);
        loadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置进度条的形式为圆形转动的进度条
        loadDialog.setMessage(BaseApplication.resource.getString(R.string.loading));
        loadDialog.setIndeterminate(false);// 设置进度条是否为不明确
        loadDialog.setCancelable(false);// 设置进度条是否可以按退回键取消
        loadDialog.show();
    }

    private SaveDialog.SaveCallBack saveCallBack = new SaveDialog.SaveCallBack() {

        @Override
        public void Cancel() {
            // Cancelling the loading dialog returns to MainLayoutActivity and closes this screen.
            FindDoctorActivity.this.startActivity(new Intent(FindDoctorActivity.this, MainLayoutActivity.class));
            FindDoctorActivity.this.dialogCancel();
            FindDoctorActivity.this.finish();
        }
    };
    /**
     * Guards loadDialog in dialogCancel; as a field it exists before any call can use it.
     */
    private Object lock = new Object();

    /**
     * 绑定界面
     */
    private void bindView() {
        list = new ArrayList<DocInfo>();
        adapter = new DocInfoAdapter(this, list);
        docInfoLv = (PullToRefreshListView) findViewById(R.id.find_doc_infomation_lv);

        // The same adapter is set on both the pull-to-refresh wrapper and its inner ListView.
        docInfoLv.setAdapter(adapter);
        docInfoLv.getRefreshableView().setAdapter(adapter);
        // BOTH lets a pull from the top reload page 0 and a pull from the bottom fetch the next
        // page.
        docInfoLv.setMode(PullToRefreshBase.Mode.BOTH);

        // Only the end (footer) loading layout gets these load-more labels.
        docInfoLv.getLoadingLayoutProxy(false, true).setPullLabel(BaseApplication.resource.getString(R.string.pull_up_to_load));
        docInfoLv.getLoadingLayoutProxy(false, true).setRefreshingLabel(BaseApplication.resource.getString(R.string.in_load));
        docInfoLv.getLoadingLayoutProxy(false, true).setReleaseLabel(BaseApplication.resource.getString(R.string.to_load));

        docInfoLv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                if (!isRefreshing) {
                    String label = DateUtilSDF.format(new Date(), "yyyy-MM-dd HH:mm:ss.SSS");

                    docInfoLv.getLoadingLayoutProxy().setLastUpdatedLabel(BaseApplication.resource.getString(R.string.last_refresh_time) + label);
                    isRefreshing = true;
                    // A header pull loads page 0, which handler uses to replace list; a footer
                    // pull loads the next page to append, e.g. page 1 becomes 2.
                    if (docInfoLv.getCurrentMode().showHeaderLoadingLayout())
                        page = 0;
                    else if (docInfoLv.getCurrentMode().showFooterLoadingLayout()) {
                        page++;
                    }
                    loadPage();
                } else {
                    // A pull while a load is running starts nothing; it clears the flag and ends
                    // the refresh animation.
                    isRefreshing = false;
                    docInfoLv.onRefreshComplete();
                }
            }
        });
        docInfoLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position given here is one ahead of the list index, so i - 1 picks the
                // tapped DocInfo, passed on as the "data" extra.
                startActivity(new Intent(FindDoctorActivity.this, DoctorDetailActivity.class).putExtra("data", list.get(i - 1)));
            }
        });
        findDocBtn = (Button) this.findViewById(R.id.find_doc_makesure_btn);
        serverIntroduce = (TextView) this.findViewById(R.id.find_doc_server_introduce);
        serverIntroduce.setOnClickListener(listener);
        findDocBtn.setOnClickListener(listener);
        // First load, for page 0.
        loadPage();
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.find_doc_makesure_btn:
                    forwardToPay();
                    break;
                case R.id.find_doc_server_introduce:
                    forwardToServerIntroduce();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 转点到支付界面
     */
    private void forwardToPay() {
        Intent intent = new Intent(getApplicationContext(), PayActivity.class);
        startActivity(intent);
    }

    /**
     * 转点到服务界面
     */
    private void forwardToServerIntroduce() {
        Intent intent = new Intent(getApplicationContext(), ServerIntroduceActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelAll();
        try {
            // Throws when the receiver is not registered; it is caught so onDestroy still
            // completes.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Drops queued replies and the pending listViewEnable so that neither touches views after
        // destroy.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 取消请求
     */
    private void cancelAll() {
        if (loadThread != null) {
            // Signals the worker and drops the reference; a later loadPage makes a new thread.
            loadThread.interrupt();
            loadThread = null;
        }
    }

    Runnable listViewEnable = new Runnable() {
        @Override
        public void run() {
            // Allows pulls in both directions again once the delay set in handler ends.
            docInfoLv.setMode(PullToRefreshBase.Mode.BOTH);
        }
    };
    /**
     * 消息处理
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages with a null obj are ignored; the worker always sends either the reply or
            // "Timeout".
            if (msg.what == DOC_INFO && msg.obj != null) {
                docInfoLv.onRefreshComplete();
                isRefreshing = false;
                // Pulls stay off for one second after each reply, and then listViewEnable restores
                // them.
                docInfoLv.setMode(PullToRefreshBase.Mode.DISABLED);
                handler.postDelayed(listViewEnable, 1000);
                // The requester's "Timeout" is no reply: the list stays as it was, and a later page
                // that got none is asked for again by the next pull.
                if ("Timeout".equals(msg.obj)) {
                    UIUtil.setLongToast(FindDoctorActivity.this, BaseApplication.resource.getString(R.string.server_do_not_response));
                    if (page > 0) page--;
                    return;
                }
                // A reply for page 0 replaces the list, and replies for other pages are appended
                // to it.
                if (page == 0) {
                    list.clear();
                }
                String docInfoStr = msg.obj.toString();
                try {
                    // The reply is read as an array whose first object holds "dataList", with one
                    // DocInfo built from the JSON text of each element.
                    JSONArray jsonArray = new JSONArray(docInfoStr);
                    JSONObject replyObject = jsonArray.getJSONObject(0);
                    JSONArray infoArray = replyObject.getJSONArray("dataList");
                    for (int i = 0; i < infoArray.length(); i++) {
                        JSONObject objectInfo = infoArray.getJSONObject(i);
                        DocInfo info = new DocInfo(objectInfo.toString());
                        list.add(info);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a parse error the adapter is told of a cleared page 0, and the next pull asks
                    // for a later page again. The dialog is still closed by the worker after its loop.
                    if (page > 0) page--;
                    adapter.notifyDataSetChanged();
                    return;
                }
                adapter.notifyDataSetChanged();
                // Closes the dialog after a good parse; the worker also calls dialogCancel, and
                // whichever call comes second does nothing.
                dialogCancel();
            }
        }
    };
}
