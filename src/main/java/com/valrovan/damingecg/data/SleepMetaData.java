/*
 * Holds four display strings for one sleep day (weekday, date, total text and detail text), set
 * once by the constructor with no setters.
 */
package com.valrovan.damingecg.data;

public class SleepMetaData {

    private String m_week_day;
	private String m_date_txt;
	private String m_sleep_toal_txt;
	private String m_sleep_detail_txt;

	public SleepMetaData(String weekday, String date_Txt,String sleep_toal_txt, String sleep_detail_txt) {
        this.m_date_txt = date_Txt;
        this.m_sleep_toal_txt = sleep_toal_txt;
        this.m_sleep_detail_txt = sleep_detail_txt;
        this.m_week_day = weekday;
	}

	public String getDateTxt() {
		return m_date_txt;
	}

	/**
	 * Despite the Id suffix, this returns the stored total text string.
	 */
	public String getSleepTotalTxtId() {

		return m_sleep_toal_txt;
	}

	public String getSleepDetailTxtId() {
		return m_sleep_detail_txt;
	}

    public String getWeekDay() {
        return m_week_day;
    }
}
