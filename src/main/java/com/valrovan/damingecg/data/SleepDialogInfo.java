/*
 * Holds four strings for one sleep record: index, start time, wake time and valid sleep time. Each
 * is set and read through plain accessors with no parsing or checks.
 */
package com.valrovan.damingecg.data;

public class SleepDialogInfo {
	private String index ;
	private String start_sleep_time ;
	private String wake_sleep_time;
	private String valid_sleep_time;
	public String getIndex() {
		return index;
	}
	public void setIndex(String index) {
		this.index = index;
	}
	public String getStart_sleep_time() {
		return start_sleep_time;
	}
	public void setStart_sleep_time(String start_sleep_time) {
		this.start_sleep_time = start_sleep_time;
	}
	public String getWake_sleep_time() {
		return wake_sleep_time;
	}
	public void setWake_sleep_time(String wake_sleep_time) {
		this.wake_sleep_time = wake_sleep_time;
	}
	public String getValid_sleep_time() {
		return valid_sleep_time;
	}
	public void setValid_sleep_time(String valid_sleep_time) {
		this.valid_sleep_time = valid_sleep_time;
	}
	
}
