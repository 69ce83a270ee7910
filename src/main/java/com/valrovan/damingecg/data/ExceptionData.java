/*
 * Holds an exception name and a list of time/value items parsed from a JSON array string. The list
 * exists only after setException_datas runs, so getException_datas returns null before that.
 */
package com.valrovan.damingecg.data;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExceptionData implements Serializable {
	private String	exception_name;
	private ArrayList<ItemExceptionData>	exception_datas;
	
	public String getException_name() {
		return exception_name;
	}
	public void setException_name(String exception_name) {
		this.exception_name = exception_name;
	}
	
	
	public ArrayList<ItemExceptionData> getException_datas() {
		return exception_datas;
	}
	public void setException_datas(String exception_datas) {
		// The list is replaced before parsing, so earlier items are dropped; on bad JSON it keeps
		// the items added before the failure.
		this.exception_datas = new ArrayList<ItemExceptionData>();
		try {
			JSONArray jsonArray = new JSONArray(exception_datas);
			if(jsonArray.length()>0){
				for(int i=0;i<jsonArray.length();i++){
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					ItemExceptionData itemExceptionData = new ItemExceptionData();
					// Each element needs string fields time and v, or parsing stops there.
					itemExceptionData.setTime(jsonObject.getString("time"));
					itemExceptionData.setValue(jsonObject.getString("v"));
					this.exception_datas.add(itemExceptionData);
				}
			}
		} catch (JSONException e) {
			
		}
	}
}
