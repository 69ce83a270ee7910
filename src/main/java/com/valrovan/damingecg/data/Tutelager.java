/*
 * A bean holding a monitored person's name, accoutCode and loginName, each filled through its
 * setter. Every field is a String, so the whole object serializes with no extra code.
 */
package com.valrovan.damingecg.data;

import java.io.Serializable;

/**
 * One entry of a user's monitoring list: a person the user watches over, or the user alone.
 * Serializable because UserData carries the list in intents.
 */
public class Tutelager implements Serializable {
    /**
     * All three fields stay null until their setter runs.
     */
    private String name;
    private String accoutCode;
    private String loginName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccoutCode() {
        return accoutCode;
    }

    public void setAccoutCode(String accoutCode) {
        this.accoutCode = accoutCode;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }
}
