/*
 * Groups the title, progress, target, text color, stroke width and colors for a cycle bar.
 */
package com.valrovan.damingecg.data;

public class CycleBarParam {

	public String	mTitle;
	public int		mProgress;
	public int		mTargetProgress;
	public int		mTextColor;
	public int		mStrokeWidth;
	public int		mBackColor;
	public int		mFrontColor;
}
