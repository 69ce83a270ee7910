// Stand-in for the Alipay payment SDK: only the members this app calls; it takes no payment and
// always answers unpaid.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * One payment request. There is no payment service: every payment ends as "6001" (the user
 * cancelled), which is an honest unpaid answer. Only a test may choose another status.
 */
public class PayTask {

    /** resultStatus the stand-in gives; only setAnswerForTest changes it. */
    private static volatile String answer = "6001";

    /** The activity would host the payment screen; the stand-in shows none. */
    public PayTask(Activity activity) {
    }

    /**
     * For tests only: the resultStatus later payV2 calls give, e.g. "9000" or "4000". Nothing in
     * the app calls this.
     */
    public static void setAnswerForTest(String resultStatus) {
        answer = resultStatus;
    }

    /**
     * Returns at once with keys "resultStatus", "result" (empty: nothing was signed back) and
     * "memo". showLoading is ignored, as nothing is shown.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        String status = answer;
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", status);
        result.put("result", "");
        result.put("memo", "6001".equals(status) ? "cancelled: no payment service" : "");
        return result;
    }

    public String getVersion() {
        return "stand-in";
    }
}
