/*
 * Two text fields with getters and setters; both start null, and neither is parsed, so time keeps
 * whatever format it was set in.
 */
package com.valrovan.damingecg.data;

import java.io.Serializable;

/**
 * One occurrence of an exception: its time and value as the server sent them. Serializable
 * because ExceptionData, and so UserData, holds it.
 */
public class ItemExceptionData implements Serializable {
    private String time;
    private String value;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
