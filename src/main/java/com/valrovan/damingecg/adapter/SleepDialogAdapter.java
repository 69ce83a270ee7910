/*
 * Feeds a ListView-style widget with rows of four sleep texts: an index, a sleep start time, a
 * wake time and a valid sleep time. The texts come from an internal list that addListItem fills
 * and clear empties. Rows reuse convertView and cache their TextViews in a tag holder, so
 * findViewById runs only when a row is first inflated.
 */
package com.valrovan.damingecg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.data.SleepDialogInfo;

import java.util.ArrayList;

public class SleepDialogAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<SleepDialogInfo> sleepInfo_list;

	public SleepDialogAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		sleepInfo_list = new ArrayList<SleepDialogInfo>();
	}

	/**
	 * Neither this method nor clear notifies the widget, so the caller must call
	 * notifyDataSetChanged for the change to appear.
	 */
	public void addListItem(SleepDialogInfo info){
		sleepInfo_list.add(info);
	}
	public void clear(){
		sleepInfo_list.clear();
	}
	@Override
	public int getCount() {
		return sleepInfo_list.size();
	}
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHodler hodler;
		if (convertView == null) {
			// Inflated without a parent, so the layout_ attributes on the row's root element in
			// the XML are not applied.
			convertView = inflater.inflate(R.layout.dialog_sleep_quality_item, null);

			hodler = new ViewHodler();
			hodler.index_tv = convertView.findViewById(R.id.dialog_sleep_index_tv);
			hodler.start_sleep_time = convertView.findViewById(R.id.dialog_sleep_start_tv);
			hodler.wake_sleep_time = convertView.findViewById(R.id.dialog_sleep_wake_tv);
			hodler.valid_sleep_time = convertView.findViewById(R.id.dialog_sleep_valid_tv);

			convertView.setTag(hodler);
		} else {

			// A reused row always carries the holder set when it was first inflated, so the cast
			// matches.
			hodler = (ViewHodler) convertView.getTag();
		}
		hodler.index_tv.setText(sleepInfo_list.get(position).getIndex());
		hodler.start_sleep_time.setText(sleepInfo_list.get(position).getStart_sleep_time());
		hodler.wake_sleep_time.setText(sleepInfo_list.get(position).getWake_sleep_time());
		hodler.valid_sleep_time.setText(sleepInfo_list.get(position).getValid_sleep_time());
		return convertView;
	}

	class ViewHodler{
		TextView index_tv;
		TextView start_sleep_time;
		TextView wake_sleep_time;
		TextView valid_sleep_time;
	}


}
