/*
 * Maps one JSON object string to eight fields named unlike their keys: packageID becomes type,
 * mCreateDate time, payamount amount, payType payWay, packageBeginDate and packageEndDate the
 * start and end times, and alpayNumber alipayNo. Every field is a string, amount included, so any
 * arithmetic needs it converted first. The constructor throws JSONException when the text is not a
 * JSON object.
 */
package com.valrovan.damingecg.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One payment from the getPaymentHistory reply, built from the record's JSON text. The keys are
 * those uploadPaymentInformation sends, plus mCreateDate for when the order was made. A missing
 * key reads as "".
 */
public class PayRecord {
    /** Package id: "2", "3" or "4" custom service, "8" monthly machine, "14" renewal. */
    private String type;
    /** "1" paid, "2" waiting for payment. */
    private String status;
    private String time;
    private String amount;
    private String payWay;
    /** "yyyy-MM-dd HH:mm:ss" text. */
    private String startTime;
    private String endTime;
    private String alipayNo;

    /**
     * optString turns a numeric value into its text, so a payamount of 0.01 is stored as "0.01".
     */
    public PayRecord(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        type = obj.optString("packageID");
        status = obj.optString("status");
        time = obj.optString("mCreateDate");
        amount = obj.optString("payamount");
        payWay = obj.optString("payType");
        startTime = obj.optString("packageBeginDate");
        endTime = obj.optString("packageEndDate");
        alipayNo = obj.optString("alpayNumber");
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public String getTime() {
        return time;
    }

    public String getAmount() {
        return amount;
    }

    public String getPayWay() {
        return payWay;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getAlipayNo() {
        return alipayNo;
    }
}
