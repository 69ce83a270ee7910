/*
 * Builds the review-plan order form and pays it. onCreate fixes the order day and one order number
 * for the whole screen, then feeds today's date through onStartSet so
 * StartDateSetListenerForPayNew fills the start text and day choices before the amount is shown.
 * The date listener shares state with this screen through its public fields. pay() checks login
 * mode and network on the UI thread, then a worker thread uploads the waiting order, runs the
 * Alipay task and posts one message to the handler, which re-enables the button and reports the
 * outcome.
 */
package com.valrovan.damingecg.activity;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.valrovan.damingecg.R;
import com.valrovan.damingecg.alipay.PayResult;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.utils.DateUtilSDF;
import com.valrovan.damingecg.utils.HttpUtils;
import com.valrovan.damingecg.utils.UIUtil;
import com.valrovan.damingecg.view.DatePickerForPay;
import com.valrovan.damingecg.view.StartDateSetListenerForPayNew;

import java.util.Calendar;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;

/**
 * 支付界面: buys the doctor review plan. The user picks the first day, from three days before the
 * order day to three days after, and the number of days (StartDateSetListenerForPayNew offers as
 * many as fit in that window). Paying stores the order on the server as waiting (status "2"),
 * then pays through Alipay; only an Alipay answer of "9000" stores it as paid (status "1").
 */
public class PayActivity extends BaseActivity {
    /** Price of one day of review. */
    private static final int DAY_PRICE = 30;
    /**
     * Message codes for handler: the Alipay result map arrives with PAY_RESULT; ORDER_FAIL means
     * the waiting order was not stored and Alipay was never called.
     */
    private static final int PAY_RESULT = 1;
    private static final int ORDER_FAIL = 2;

    /** StartDateSetListenerForPay's flags: this screen only picks a start, so startOrEnd is true. */
    public boolean startOrEnd = true;
    public boolean firstClickEnd;
    /** The chosen start, month from 0; the date listeners write them. */
    public int chooseStartYear, chooseStartMonth, chooseStartDay;
    /** The chosen start as "yyyy-MM-dd". */
    public String startDateStr;
    public TextView payTimeStart;
    /** How many days from the start the plan covers. */
    public Spinner payDaySpn;

    private TextView amountTv;
    private Button payNowBtn;
    /** The order day, yyyyMMdd. */
    private String orderDay;
    /** This screen's order: paying again after an unpaid answer updates the same waiting order. */
    private String outTradeNo;
    private StartDateSetListenerForPayNew startListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pay_title);
        setContentView(R.layout.activity_pay);
        payTimeStart = (TextView) findViewById(R.id.pay_time_start_tv);
        payDaySpn = (Spinner) findViewById(R.id.pay_day_spn);
        amountTv = (TextView) findViewById(R.id.pay_amount_tv);
        payNowBtn = (Button) findViewById(R.id.pay_now_btn);

        Calendar today = Calendar.getInstance();
        orderDay = DateUtilSDF.format(today.getTime(), "yyyyMMdd");
        // Ten digits of month-to-second time plus five random digits, zero-padded so nextInt
        // returning 42 adds "00042", giving 15 characters; it stays fixed for this screen, so the
        // waiting upload, the paid upload and the Alipay order all share it.
        outTradeNo = DateUtilSDF.format(today.getTime(), "MMddHHmmss")
                + String.format("%05d", new Random().nextInt(100000));
        // Must come before the onStartSet call that follows, which delegates to this listener;
        // onStartSet itself is a field initialiser and so is already set even though it is
        // declared further down.
        startListener = new StartDateSetListenerForPayNew(this, orderDay);
        // The form starts on the order day, which also fills the day choices.
        onStartSet.onDateSet(null, today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                today.get(Calendar.DAY_OF_MONTH));

        payTimeStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStartPicker();
            }
        });
        payDaySpn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showAmount();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        payNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
    }

    /** The start listener, then the amount for the day choices it left. */
    private final DatePickerDialog.OnDateSetListener onStartSet = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The listener runs first so the chosen start and the day choices are updated before
            // showAmount reads the spinner.
            startListener.onDateSet(view, year, monthOfYear, dayOfMonth);
            showAmount();
        }
    };

    /** A picker limited to the days the start listener handles: the order day -3 to +3. */
    private void showStartPicker() {
        // Reset before each show so the listener treats the pick as a start.
        startOrEnd = true;
        DatePickerForPay picker = new DatePickerForPay(this, 0, onStartSet, chooseStartYear, chooseStartMonth,
                chooseStartDay);
        Calendar first = Calendar.getInstance();
        // Clearing the time makes both bounds midnights; the minimum is midnight three days back.
        first.set(Calendar.HOUR_OF_DAY, 0);
        first.set(Calendar.MINUTE, 0);
        first.set(Calendar.SECOND, 0);
        first.set(Calendar.MILLISECOND, 0);
        first.add(Calendar.DAY_OF_MONTH, -3);
        picker.getDatePicker().setMinDate(first.getTimeInMillis());
        // Adding 6 to the -3 point lands on midnight three days ahead, the maximum.
        first.add(Calendar.DAY_OF_MONTH, 6);
        picker.getDatePicker().setMaxDate(first.getTimeInMillis());
        picker.show();
    }

    private int days() {
        Object item = payDaySpn.getSelectedItem();
        // Items are parsed as integers, so an item "5" gives 5; with no selection the count is 0
        // and the amount 0.
        return item == null ? 0 : Integer.parseInt(item.toString());
    }

    private void showAmount() {
        // Days times DAY_PRICE, so 5 days shows 150.
        amountTv.setText(getString(R.string.pay_amount, String.valueOf(days() * DAY_PRICE)));
    }

    private void pay() {
        // Only loginMode 0 reaches the server; any other mode stops here with a toast.
        if (BaseApplication.userData.loginMode != 0) {
            UIUtil.setToast(this, BaseApplication.resource.getString(R.string.offline_mode));
            return;
        }
        int networkType = BaseApplication.getNetworkType();
        if (networkType == 0 || !HttpUtils.isNetworkAvailable(this)) {
            UIUtil.setToast(this, BaseApplication.resource.getString(R.string.check_network));
            return;
        }
        // Network type 1 passes whatever the Wi-Fi-only setting says; other connected types are
        // refused while it is on.
        if (networkType != 1 && isUploadWifiOnly()) {
            UIUtil.setLongToast(this, BaseApplication.resource.getString(R.string.only_wifi));
            return;
        }
        int days = days();
        Calendar end = Calendar.getInstance();
        // Month is zero-based as Calendar expects, matching how chooseStartMonth is stored; the
        // time of day stays as now, but only the date is formatted.
        end.set(chooseStartYear, chooseStartMonth, chooseStartDay);
        // The end is the start plus the day count: a 3-day plan starting on day 10 ends at 09:00
        // on day 13.
        end.add(Calendar.DAY_OF_MONTH, days);
        // The plan runs from 09:00 of the first day to 09:00 after the last.
        final String begin = startDateStr + " 09:00:00";
        final String finish = DateUtilSDF.format(end.getTime(), "yyyy-MM-dd") + " 09:00:00";
        final String amount = String.valueOf(days * DAY_PRICE);
        // Disabled so a second tap cannot start another upload while this one runs; the handler
        // re-enables it for both message codes.
        payNowBtn.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Anything other than an outFlag of "1", including the null of a failed request,
                // stops before Alipay is started.
                if (!"1".equals(upload(begin, finish, amount, "2"))) {
                    UIUtil.setMessage(handler, ORDER_FAIL);
                    return;
                }
                String orderInfo = "out_trade_no=\"" + outTradeNo + "\"&subject=\""
                        + BaseApplication.resource.getString(R.string.custom_doc_mode) + "\"&body=\""
                        + BaseApplication.resource.getString(R.string.custom_doc_mode_info) + "\"&total_fee=\""
                        + amount + "\"";
                // payV2 blocks until Alipay answers, which is why this runs off the UI thread.
                Map<String, String> result = new PayTask(PayActivity.this).payV2(orderInfo, true);
                // Only 9000 marks the order paid on the server; the reply to this second upload is
                // ignored, and other answers leave the order waiting under the same number.
                if ("9000".equals(result.get("resultStatus"))) {
                    upload(begin, finish, amount, "1");
                }
                UIUtil.setMessage(handler, PAY_RESULT, result);
            }
        }).start();
    }

    /** Sends the order with the given status; the reply's outFlag, or null when there is none. */
    private String upload(String begin, String end, String amount, String status) {
        // Both orderNumber and alpayNumber carry outTradeNo; status is "2" before paying and "1"
        // after.
        String command = "[{accountCode:\"" + BaseApplication.userData.accountCode
                + "\",orderNumber:\"" + outTradeNo
                + "\",alpayNumber:\"" + outTradeNo
                + "\",packageID:\"2\",packageBeginDate:\"" + begin
                + "\",packageEndDate:\"" + end
                + "\",payamount:\"" + amount
                + "\",tranType:\"1\",payType:\"2\",status:\"" + status + "\"}]";
        try {
            String reply = BaseApplication.getSocketRequester().send("uploadPaymentInformation", command,
                    BaseApplication.getNetworkType());
            // A failed request answers "Timeout", which is no JSON and ends here.
            return new JSONArray(reply).getJSONObject(0).getString("outFlag");
        } catch (Exception e) {
            e.printStackTrace();
            // Any send or parse failure yields null, which pay() treats as a failed order.
            return null;
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            payNowBtn.setEnabled(true);
            if (msg.what == ORDER_FAIL) {
                UIUtil.setLongToast(PayActivity.this, BaseApplication.resource.getString(R.string.server_do_not_response));
            } else if (msg.what == PAY_RESULT) {
                @SuppressWarnings("unchecked")
                PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                String status = payResult.getResultStatus();
                // The worker checked the same codes: 9000 is paid, 4000 and 8000 each get their
                // own toast, and anything else is shown as not paid, with Alipay's memo when
                // present.
                if ("9000".equals(status)) {
                    UIUtil.setToast(PayActivity.this, BaseApplication.resource.getString(R.string.pay_success));
                    // The doctor list closes too: the purchase is done.
                    sendBroadcast(new Intent("FINISH_FINDDOC").setPackage(getPackageName()));
                    finish();
                } else if ("4000".equals(status)) {
                    UIUtil.setToast(PayActivity.this,
                            BaseApplication.resource.getString(R.string.pay_fail_cause_by_not_have_account));
                } else if ("8000".equals(status)) {
                    UIUtil.setToast(PayActivity.this, BaseApplication.resource.getString(R.string.waitting_forpay_result));
                } else {
                    String memo = payResult.getMemo();
                    UIUtil.setLongToast(PayActivity.this, BaseApplication.resource.getString(R.string.pay_not_paid)
                            + (memo == null || memo.length() == 0 ? "" : " (" + memo + ")"));
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any queued result so none is handled after the screen is gone.
        handler.removeCallbacksAndMessages(null);
    }
}
