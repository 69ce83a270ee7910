/*
 * Parses one JSON object string in the constructor into nine string fields for the getters, with
 * no setters to change them later. The constructor throws JSONException when the text is not a
 * JSON object, so a caller gets either a whole record or none.
 */
package com.valrovan.damingecg.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One doctor from the getDoctorInformation reply, built from the record's JSON text. A missing
 * or null key stays null. Serializable because the list hands it to DoctorDetailActivity.
 */
public class DocInfo implements Serializable {
    private String name;
    private String photo;
    private String hospital;
    private String department;
    private String disname;
    private String skill;
    private String experience;
    private String hospitalAddress;
    private String workTime;

    public DocInfo(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        name = text(obj, "name");
        photo = text(obj, "photo");
        hospital = text(obj, "hospital");
        department = text(obj, "department");
        disname = text(obj, "disname");
        skill = text(obj, "skill");
        experience = text(obj, "experience");
        hospitalAddress = text(obj, "hospitalAddress");
        workTime = text(obj, "workTime");
    }

    private static String text(JSONObject obj, String key) {
        // isNull is true both for a missing key and for an explicit JSON null, and both become
        // Java null. Any other value comes back as its text, a number included, e.g. 5 gives "5".
        return obj.isNull(key) ? null : obj.optString(key);
    }

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }

    public String getHospital() {
        return hospital;
    }

    public String getDepartment() {
        return department;
    }

    public String getDisname() {
        return disname;
    }

    public String getSkill() {
        return skill;
    }

    public String getExperience() {
        return experience;
    }

    public String getHospitalAddress() {
        return hospitalAddress;
    }

    public String getWorkTime() {
        return workTime;
    }
}
