/*
 * Fills a page with one HistoryView and leaves its contents to the host: each onResume, and each
 * tap on nerve1, passes that view to HistoryDataActivity.showNerve. Both casts need the host to be
 * a HistoryDataActivity.
 */
package com.valrovan.damingecg.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.activity.HistoryDataActivity;
import com.valrovan.damingecg.utils.UIUtil;
import com.valrovan.damingecg.view.HistoryView;

/**
 * The nerve page of HistoryDataActivity: a HistoryView inside nerve_lly showing the chosen days'
 * autonomic nerve rates the activity holds.
 */
public class HistoryNerveFragment extends Fragment {
	private View my_view;
	private LinearLayout lly;
	private HistoryView history_view;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		my_view = inflater.inflate(R.layout.cloud_breath_nerve, container,
				false);

		
		View n = my_view.findViewById(R.id.nerve1);
		
		n.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) 
			{
				UIUtil.setToast(getActivity(), "自主神经活化率");
				((HistoryDataActivity) getActivity()).showNerve(history_view);
				
			}
		});
		
		lly=(LinearLayout)my_view.findViewById(R.id.nerve_lly);
		// A new HistoryView is made on every onCreateView, so the field always refers to the one
		// now inside nerve_lly.
		history_view=new HistoryView(getActivity());
		
		lly.addView(history_view);

		return my_view;
	}

	/**
	 * onResume comes after onCreateView, so history_view is already built when it is handed to the
	 * activity.
	 */
	public void onResume() {
		super.onResume();

		((HistoryDataActivity) getActivity()).showNerve(history_view);

	}

}
