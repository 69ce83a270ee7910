/*
 * Wraps each server method in a static call that passes a JSON-array string to the shared socket
 * requester and returns the reply text. Every call goes through request, which turns any thrown
 * exception and the literal reply "Timeout" into null. Callers therefore need one null check for
 * network failure and never see the timeout text. The network type is read again on each call.
 */
package com.valrovan.damingecg.global;

import com.valrovan.damingecg.base.BaseApplication;

/**
 * One call per server method. Each sends its argument, a hand-built JSON array such as
 * "[{username:\"...\"}]", to "<request url><method>.action" and returns the reply text. A failed
 * request, thrown or answered "Timeout", returns null, which callers treat as a network error.
 */
public class Client {

    /**
     * Private, so the class is only a set of static calls.
     */
    private Client() {
    }

    /**
     * Signs in with "[{username, password, version}]". The server method is getUserInfo, the same
     * one the login screen and the background logins use, so the reply is the user data that
     * BaseApplication.setUserData parses.
     */
    public static String getLogin(String info) {
        return request("getUserInfo", info);
    }

    /** Sleep quotient: the first element's "result". */
    public static String getSleepTips(String info) {
        return request("getSleepTips", info);
    }

    /** Live values of a user: age, sex, stepsValue, heartValue, pnn50, heartCount and so on. */
    public static String getRealTimeByUserInfo(String info) {
        return request("getRealTimeByUserInfo", info);
    }

    /** Alarms of one type: elements with "alertDate" and "value". */
    public static String getAlarmDetail(String info) {
        return request("getAlarmDetail", info);
    }

    /** Heart-rate tips: heartRate, alterCount, status and dataList. */
    public static String getHeartRateTips(String info) {
        return request("getHeartRateTips", info);
    }

    /** Sex, age, pnn50 and heartValue of a user. */
    public static String getPNN5o(String info) {
        return request("getPNN5o", info);
    }

    /** Stress tips: resultTips, compareTips, graphDataList and status. */
    public static String getPressureTips(String info) {
        return request("getPressureTips", info);
    }

    /** Messages to a user: elements with name, mCreateDate and type. */
    public static String getNewMessage(String info) {
        return request("getNewMessage", info);
    }

    /** Sends a message to another user; the reply is shown as it is. */
    public static String sendRequest(String info) {
        return request("sendRequest", info);
    }

    /** Step tips: pose, poseName, calories, stepCount, restTimes, compareTips and status. */
    public static String getStepTips(String info) {
        return request("getStepTips", info);
    }

    /** Days of a date range (startDate, endDate): dataList elements with date, pnn50 and heart. */
    public static String getHistoryData(String info) {
        return request("getHistoryData", info);
    }

    /**
     * info is passed on as it is, with no escaping or checks here.
     */
    private static String request(String method, String info) {
        String reply;
        try {
            reply = BaseApplication.getSocketRequester().send(method, info,
                    BaseApplication.getNetworkType());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // equals is called on the constant, so a null reply also passes through as null, the same
        // result as a failure.
        if ("Timeout".equals(reply)) {
            return null;
        }
        return reply;
    }
}
