/*
 * Bundles an id, a uid and two minute strings into one record whose public fields the constructor
 * sets.
 */
package com.valrovan.damingecg.data;

public class BatchUploadTaskInfo {

	public int		id;
	public String	uid;
	public String	minuteDatas;
	public String	minute;

	public BatchUploadTaskInfo(int id, String uid, String minuteDatas, String minute) {
		this.id = id;
		this.uid = uid;
		this.minuteDatas = minuteDatas;
		this.minute = minute;
	}

}
