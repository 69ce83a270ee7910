/*
 * Shows one sleep graph page: the layout's SleepGraphView2 gets a language-dependent background
 * and data, and a tap on it is forwarded to the hosting SleepNewActivity. Data arrives two ways:
 * setmSleepGraphData stores it for the next onCreateView, while setSleepGraphData2 pushes it into
 * an existing view without storing it.
 */
package com.valrovan.damingecg.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.activity.MainLayoutActivity;
import com.valrovan.damingecg.activity.SleepNewActivity;
import com.valrovan.damingecg.data.SleepGraphData2;
import com.valrovan.damingecg.view.SleepGraphView2;

public class Sleep_one_fragment extends Fragment{

	private SleepGraphData2 				mSleepGraphData = null;
	private SleepGraphView2 				mSleepGraphView;
	private View 							mView;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_sleep_one, container, false);

		mSleepGraphView = (SleepGraphView2)mView.findViewById(R.id.sleep_datagraph_view);
        // language 2 uses the Japanese background
        if(MainLayoutActivity.currentLanguage==2)
            mSleepGraphView.setBackgroundResource(R.drawable.sleep_dataone_jp);
        else
            mSleepGraphView.setBackgroundResource(R.drawable.sleep_dataone);

		//将睡眠数据绑定到图上
		mSleepGraphView.setData(mSleepGraphData);
		
		// The cast requires a SleepNewActivity host; any other activity throws ClassCastException
		// on tap.
		mSleepGraphView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((SleepNewActivity)getActivity()).set_control_is_cloak();
			}
		});
		return mView;
	}


	
	/**
	 * No-op before onCreateView or for null data; the value is not stored, so a recreated view
	 * binds the older mSleepGraphData.
	 */
	public void setSleepGraphData2(SleepGraphData2 sleepGraphData) {
		//如果gragh图已经初始化完毕，就setdata
		if (mSleepGraphView != null && sleepGraphData != null) {
			mSleepGraphView.setData(sleepGraphData);
		}	
	}
	/**
	 * Does nothing until the view exists.
	 */
	public void invalidateSleepGraphView() {	
		if (mSleepGraphView != null) {			
			mSleepGraphView.invalidate();
		}
	}

	@SuppressLint("NewApi")
	public void recycleBitmap() {

	}

	/**
	 * Only takes effect if called before onCreateView.
	 */
	public void setmSleepGraphData(SleepGraphData2 mSleepGraphData) {
		this.mSleepGraphData = mSleepGraphData;
	}



}
