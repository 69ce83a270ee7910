/*
 * Shows the second sleep graph page from fragment_sleep_two: its SleepGraphView2 gets a
 * language-dependent background and the stored data, and taps are passed to the hosting
 * SleepNewActivity. setmSleepGraphData must run before the view is created to take effect there;
 * setSleepGraphData2 later updates a live view only.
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

@SuppressLint({ "NewApi", "ValidFragment" })
public class Sleep_two_fragment extends android.support.v4.app.Fragment{
	// Stays null until setmSleepGraphData is called; read once, when the view is created.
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
		mView = inflater.inflate(R.layout.fragment_sleep_two, container, false);
		mSleepGraphView = (SleepGraphView2)mView.findViewById(R.id.sleep_datagraph_view);
        // language 2 uses the Japanese background
        if(MainLayoutActivity.currentLanguage==2)
            mSleepGraphView.setBackgroundResource(R.drawable.sleep_datatwo_jp);
        else
            mSleepGraphView.setBackgroundResource(R.drawable.sleep_datatwo);
		
		mSleepGraphView.setData(mSleepGraphData);

		
		// Casting getActivity() assumes a SleepNewActivity host; another host throws
		// ClassCastException on tap.
		mSleepGraphView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				  ((SleepNewActivity)getActivity()).set_control_is_cloak();
			}
		});
		return mView;
	}


	

	// Skipped for null data or before onCreateView; it does not update mSleepGraphData, so a
	// recreated view shows the earlier stored data.
	public void setSleepGraphData2(SleepGraphData2 sleepGraphData) {
		//如果gragh图已经初始化完毕，就setdata
		if (mSleepGraphView != null && sleepGraphData != null) {
			mSleepGraphView.setData(sleepGraphData);
		}	
	}
	// Requests a redraw of the graph; does nothing before the view exists.
	public void invalidateSleepGraphView() {	
		if (mSleepGraphView != null) {			
			mSleepGraphView.invalidate();		
		}
	}


	public void recycleBitmap() {
		
	}

	public void setmSleepGraphData(SleepGraphData2 mSleepGraphData) {
		this.mSleepGraphData = mSleepGraphData;
	}
	
	

}
