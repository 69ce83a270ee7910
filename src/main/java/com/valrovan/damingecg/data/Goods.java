/*
 * Holds display data for one item: a name and image id from the constructor, plus text and
 * resource-id forms of info, title and outline, and a load type. The String and int overloads of
 * SetInfo and setOutLine fill separate fields, so callers read getInfo or getInfoId to match the
 * one that was set. setTitle replaces the constructor's name.
 */
package com.valrovan.damingecg.data;

public class Goods {

	private String	mName;
	private int		mInfoSrcId;
	private String	mInfo;
	private int		mTitleSrcId;
	private String	mOutLine;
	private int		mOutLineId;
	private int		mImageId;
	private int		mLoadType;

	public Goods(String title, int imgId) {
		mName = title;
		mImageId = imgId;
	}

	public String getName() {
		return mName;
	}

	public void SetInfo(String info) {
		mInfo = info;
	}

	public void SetInfo(int rsId) {
		mInfoSrcId = rsId;
	}

	public void setTitle(String title) {
		mName = title;
	}

	public void setTitleId(int rsId) {
		mTitleSrcId = rsId;
	}

	public void setOutLine(String info) {
		mOutLine = info;
	}

	public void setImageId(int rsId) {
		mImageId = rsId;
	}

	public void setOutLine(int rsId) {
		mOutLineId = rsId;
	}

	public void setLoadType(int type) {
		mLoadType = type;
	}

	public int getLoadType() {
		return mLoadType;
	}

	public int getImageId() {
		return mImageId;
	}

	public String getInfo() {
		return mInfo;
	}

	public String getOutLine() {
		return mOutLine;
	}

	public int getInfoId() {
		return mInfoSrcId;
	}

	public int getOutLineId() {
		return mOutLineId;
	}

	public int getTitleId() {
		return mTitleSrcId;
	}
}
