/*
 * Shows one payment record passed in through Intent extras and, for an unpaid record, lets the
 * user pay it again through the Alipay SDK. A click on the pay button starts check() on a worker
 * thread, which posts SDK_CHECK_FLAG to the handler. On the main thread the handler then calls
 * pay(), which builds and signs the order string and runs PayTask on another worker thread. The
 * result comes back as SDK_PAY_FLAG, and on success uploadPayment reports the payment to the
 * server. outTradeNo and payStatus are shared between these steps: bindView must run first so that
 * outTradeNo holds the record's Alipay number.
 */
package com.valrovan.damingecg.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.valrovan.damingecg.R;
import com.valrovan.damingecg.alipay.PayResult;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.utils.UIUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class PayRecordDetailActivity extends BaseActivity {

    public static final String PARTNER = "";
    public static final String SELLER = "";
    public static final String RSA_PRIVATE = "";
    public static final String RSA_PUBLIC = "";

    /**
     * what codes for messages posted to handler; SDK_PAY_FLAG carries the PayTask result map and
     * SDK_CHECK_FLAG carries a Boolean.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;

    private TextView typeTv;//礼包名
    private TextView statusTv;//状态
    private TextView timeTv;//下订单时间
    private TextView startTimeTV;//开始
    private TextView endTimeTv;
    private TextView amountTv;
    private TextView payWayTv;
    private TextView alipayNoTv;

    private Button payNowBtn;

    private String type;
    private String status;
    private String time;
    private String startTime;
    private String endTime;
    private String amount;
    private String payWay;
    private String alipayNo;

    /**
     * Set in bindView from alipayNo, so a repeat payment reuses the record's existing number
     * instead of a new one from getOutTradeNo().
     */
    private String outTradeNo;//支付流水号 

    /**
     * Written as "1" by the handler just before uploadPayment starts, and read only by that
     * runnable.
     */
    private String payStatus;//支付状态

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_record_detail);
        // All extras arrive as strings; type, status, startTime and endTime are dereferenced in
        // bindView, so the caller must supply them.
        Intent intent = getIntent();
        if (intent != null) {
            type = intent.getExtras().getString("PayRecordType");
            status = intent.getExtras().getString("PayRecordStatus");
            time = intent.getExtras().getString("PayRecordTime");
            startTime = intent.getExtras().getString("PayRecordStartTime");
            endTime = intent.getExtras().getString("PayRecordEndTime");
            amount = intent.getExtras().getString("PayRecordAmount");
            payWay = intent.getExtras().getString("PayRecordPayWay");
            alipayNo = intent.getExtras().getString("PayRecordAlipayNo");
        }
        bindView();
    }

    private void bindView() {
        typeTv = (TextView) findViewById(R.id.pay_record_detail_pack_tv);
        statusTv = (TextView) findViewById(R.id.pay_record_detail_state_tv);
        timeTv = (TextView) findViewById(R.id.pay_record_detail_create_date_show_tv);
        startTimeTV = (TextView) findViewById(R.id.pay_record_detail_date_start_tv);
        endTimeTv = (TextView) findViewById(R.id.pay_record_detail_date_end_tv);
        amountTv = (TextView) findViewById(R.id.pay_record_detail_money_tv);
        payWayTv = (TextView) findViewById(R.id.pay_record_detail_way_show_tv);
        alipayNoTv = (TextView) findViewById(R.id.pay_record_detail_pay_num_show_tv);
        payNowBtn = (Button) findViewById(R.id.pay_record_detail_pay_now_btn);

        // Only status "2" (waiting for payment) can be paid again; every other status hides the
        // button.
        payNowBtn.setVisibility("2".equals(status) ? View.VISIBLE : View.GONE);

        // Types "2", "3" and "4" share one label and "8" has another; any other type keeps
        // whatever text the layout gives.
        if (type.equals("2") ||type.equals("3") || type.equals("4"))
            typeTv.setText(BaseApplication.resource.getString(R.string.custom_server_pack));
        else if (type.equals("8"))
            typeTv.setText(BaseApplication.resource.getString(R.string.month_machine_pack));

        // "1" is shown as paid in blue and "2" as waiting in amber; other values leave the
        // layout's default text and color.
        if (status.equals("1")) {
            statusTv.setTextColor(Color.parseColor("#007AFF"));
            statusTv.setText(BaseApplication.resource.getString(R.string.already_pay));
        } else if (status.equals("2")) {
            statusTv.setTextColor(Color.parseColor("#F2B422"));
            statusTv.setText(BaseApplication.resource.getString(R.string.wait_pay));
        }

        timeTv.setText(time);
        // Keeps the first 16 characters, so a value shaped like yyyy-MM-dd HH:mm:ss is shown as
        // yyyy-MM-dd HH:mm; a shorter string throws.
        startTimeTV.setText(startTime.substring(0, 16));
        endTimeTv.setText(endTime.substring(0, 16));
        amountTv.setText("+" + amount);
        payWayTv.setText(payWay);
        alipayNoTv.setText(alipayNo);

        payNowBtn.setOnClickListener(listener);

        outTradeNo = alipayNo;
    }

    /**
     * Handles the pay button only for login mode 0 and only when the network allows it, going
     * through check() and then the handler to reach pay().
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @SuppressWarnings("deprecation")
        public void onClick(View v) {
            if (v.getId() == R.id.pay_record_detail_pay_now_btn) {
                if (BaseApplication.userData.loginMode != 0)
                    return;
                int networkType = BaseApplication.getNetworkType();
                // 1: wifi, 0: no network, anything else: mobile network
                if (networkType != 0) {
                    if (networkType == 1)
                        check();
                    else {
                        if (isUploadWifiOnly())
                            UIUtil.setLongToast(PayRecordDetailActivity.this, BaseApplication.resource.getString(R.string.only_wifi));
                        else
                            check();
                    }
                } else {
                    UIUtil.setLongToast(PayRecordDetailActivity.this, BaseApplication.resource.getString(R.string.only_wifi));
                }
                // Runs on every path after the login-mode check, so a second tap cannot start
                // another payment; only the SDK_CHECK_FLAG message makes the button clickable
                // again.
                payNowBtn.setClickable(false);
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @SuppressLint("SimpleDateFormat")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    @SuppressWarnings("unused")
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        Toast.makeText(
                                PayRecordDetailActivity.this,
                                BaseApplication.resource.getString(R.string.pay_success),
                                Toast.LENGTH_SHORT).show();
                        payStatus = "1";
                        new Thread(uploadPayment).start();
                    } else {
                        // 判断resultStatus 为非“9000”则代表可能支付失败
                        // “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        if (TextUtils.equals(resultStatus, "4000")) {
                            Toast.makeText(
                                    PayRecordDetailActivity.this,
                                    BaseApplication.resource
                                            .getString(R.string.pay_fail_cause_by_not_have_account),
                                    Toast.LENGTH_SHORT).show();
                        } else if (TextUtils.equals(resultStatus, "8000")) {// 结果未知
                            Toast.makeText(
                                    PayRecordDetailActivity.this,
                                    BaseApplication.resource
                                            .getString(R.string.waitting_forpay_result),
                                    Toast.LENGTH_SHORT).show();
                        } else {// Not paid (cancelled, say): the order stays waiting
                            Toast.makeText(
                                    PayRecordDetailActivity.this,
                                    BaseApplication.resource.getString(R.string.pay_not_paid),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                }
                // Turns the button back on first, then goes on to pay() only for a true result;
                // this case has no break and falls into default, which only breaks.
                case SDK_CHECK_FLAG: {
                    payNowBtn.setClickable(true);
                    if (msg.obj.equals(false)) {
                        Toast.makeText(
                                PayRecordDetailActivity.this,
                                BaseApplication.resource
                                        .getString(R.string.pay_fail_cause_by_not_have_account),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (msg.obj.equals(true))
                        pay(BaseApplication.resource.getString(R.string.custom_doc_mode),
                                BaseApplication.resource.getString(R.string.custom_doc_mode_info),
                                amount);
                }
                default:
                    break;
            }
        }
    };

    /**
     * 支付宝支付业务
     */
    public void pay(String subject, String body, String price) {
        String orderInfo = getOrderInfo(subject, body, price);
        // 对订单做RSA 签名
        String sign = sign(orderInfo);
        try {
            // 仅需对sign 做URL编码
            sign = URLEncoder.encode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If encoding fails the signature stays unencoded and the payment still goes ahead.
            e.printStackTrace();
        }
        // 完整的符合支付宝参数规范的订单信息
        final String payInfo = orderInfo + "&sign=\"" + sign + "\"&"
                + getSignType();
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(PayRecordDetailActivity.this);
                // 调用支付接口，获取支付结果
                Map<String, String> result = alipay.payV2(payInfo, true);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * 在后台线程中构造 PayTask 对象
     */
    public void check() {
        Runnable checkRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask payTask = new PayTask(PayRecordDetailActivity.this);
                UIUtil.setMessage(handler, SDK_CHECK_FLAG, true);
            }
        };

        Thread checkThread = new Thread(checkRunnable);
        checkThread.start();
    }

    /**
     * get the sdk version. 获取SDK版本号
     */
    public void getSDKVersion() {
        PayTask payTask = new PayTask(this);
        String version = payTask.getVersion();
        Toast.makeText(this, version, Toast.LENGTH_SHORT).show();
    }

    /**
     * create the order info. 创建订单信息
     */
    public String getOrderInfo(String subject, String body, String price) {
        // 签约合作者身份ID
        String orderInfo = "partner=" + "\"" + PARTNER + "\"";
        // 签约卖家支付宝账号
        orderInfo += "&seller_id=" + "\"" + SELLER + "\"";
        // 商户网站唯一订单号
        orderInfo += "&out_trade_no=" + "\"" + outTradeNo + "\"";
        // 商品名称
        orderInfo += "&subject=" + "\"" + subject + "\"";
        // 商品详情
        orderInfo += "&body=" + "\"" + body + "\"";
        // 商品金额
        orderInfo += "&total_fee=" + "\"" + price + "\"";
        // 服务器异步通知页面路径
        orderInfo += "&notify_url=" + "\"" + "http://notify.msp.hk/notify.htm"
                + "\"";
        // 接口名称， 固定值
        orderInfo += "&service=\"mobile.securitypay.pay\"";
        // 支付类型， 固定值
        orderInfo += "&payment_type=\"1\"";
        // 参数编码， 固定值
        orderInfo += "&_input_charset=\"utf-8\"";

        // 支付宝处理完请求后，当前页面跳转到商户指定页面的路径，可空
        orderInfo += "&return_url=" + "\"" + "m.alipay.com" + "\"";

        return orderInfo;
    }

    /**
     * get the out_trade_no for an order. 获取外部订单号
     */
    public String getOutTradeNo() {
        SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss",
                Locale.getDefault());
        Date date = new Date();
        String key = format.format(date);

        Random r = new Random();
        key = key + r.nextInt();
        key = key.substring(0, 15);
        return key;
    }

    /**
     * sign the order info. 对订单信息进行签名
     *
     * @param content 待签名订单信息
     */
    public String sign(String content) {
        return "";
    }

    /**
     * get the sign type we use. 获取签名方式
     */
    public String getSignType() {
        return "sign_type=\"RSA\"";
    }

    /**
     * Sends a one-element array that reuses outTradeNo for both the order and the Alipay number,
     * with fixed package, transaction and pay type codes. The begin and end dates keep only their
     * first ten characters, followed by a fixed time of day. Send failures are only printed, so
     * nothing is retried or shown to the user.
     */
    private Runnable uploadPayment = new Runnable() {
        public void run() {
            String command = "[{accountCode:\"" + BaseApplication.userData.accountCode
                    + "\", orderNumber:\"" + outTradeNo
                    + "\",alpayNumber:\"" + outTradeNo
                    + "\",packageID:\"" + "2"
                    + "\", packageBeginDate:\"" + startTime.substring(0, 10) + " 09:00:00"
                    + "\",packageEndDate:\"" + endTime.substring(0, 10) + " 09:00:00"
                    + "\", payamount:\"" + amount
                    + "\",tranType:\"" + "1"
                    + "\", payType:\"" + "2"
                    + "\", status:\"" + payStatus
                    + "\"}]";

            try {
                BaseApplication.getSocketRequester().send("uploadPaymentInformation", command, BaseApplication.getNetworkType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops messages still queued so they are not handled after the views are gone.
        handler.removeCallbacksAndMessages(null);
    }

}
