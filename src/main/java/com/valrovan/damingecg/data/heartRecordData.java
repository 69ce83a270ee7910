/*
 * Wraps one date text string that callers read and replace through the getter and setter.
 */
package com.valrovan.damingecg.data;

public class heartRecordData {
    private String m_date_txt;

    public heartRecordData(String m_date_txt) {
        this.m_date_txt = m_date_txt;
    }

    public String getDateTxt() {
        return m_date_txt;
    }

    public void setDateTxt(String m_date_txt) {
        this.m_date_txt = m_date_txt;
    }
}
