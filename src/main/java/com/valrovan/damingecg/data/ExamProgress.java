/*
 * Reads three keys of one JSON object string into fields for the getters. The key is packageID,
 * with a capital ID, though the field is packageId. The constructor throws JSONException when the
 * text is not a JSON object.
 */
package com.valrovan.damingecg.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One service package from the getPaypackageServiceStatus reply, built from the record's JSON
 * text. A missing key reads as "".
 */
public class ExamProgress {
    /** "1" machine mode, "2" or "3" doctor mode. */
    private String packageId;
    /** "1" in service, "2" ended. */
    private String serviceStatus;
    private String date;

    public ExamProgress(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        packageId = obj.optString("packageID");
        serviceStatus = obj.optString("serviceStatus");
        date = obj.optString("date");
    }

    public String getPackageId() {
        return packageId;
    }

    public String getServiceStatus() {
        return serviceStatus;
    }

    public String getDate() {
        return date;
    }
}
