/*
 * Renders each ExamProgress entry as a row with a mode label, a coloured status and a date, and
 * reuses views through a ViewHolder. Package ids "2" and "3" show the doctor-mode string. Every
 * other id, including "1", shows the machine-mode string.
 */
package com.valrovan.damingecg.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.data.ExamProgress;

import java.util.List;

public class ExamProgressAdapter extends BaseAdapter {
	private Context context;
	private List<ExamProgress> list;
	private int no = 1;
	
	public ExamProgressAdapter(Context context,List<ExamProgress> list) {
		this.context = context;
		this.list = list;
	}
	
	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_examine_progress, null);
			holder.typeTv = (TextView) convertView.findViewById(R.id.item_examine_progress_type_tv);
			holder.statusTv = (TextView) convertView.findViewById(R.id.item_examine_progress_status_tv);
			holder.timeTv = (TextView) convertView.findViewById(R.id.item_examine_progress_time_tv);
			convertView.setTag(holder);
		} else 
			holder = (ViewHolder) convertView.getTag();
		// A null package id throws NullPointerException here, because equals is called on it.
		if (list.get(position).getPackageId().equals("3")) {
			holder.typeTv.setText(BaseApplication.resource.getString(R.string.doc_mode));
		} else if(list.get(position).getPackageId().equals("2")){
			holder.typeTv.setText(BaseApplication.resource.getString(R.string.doc_mode));
		} else if(list.get(position).getPackageId().equals("1")){
			holder.typeTv.setText(BaseApplication.resource.getString(R.string.machine_mode));
		} else{
			holder.typeTv.setText(BaseApplication.resource.getString(R.string.machine_mode));
		}
		// Status "2" shows the ended text in blue and "1" shows the in-service text in amber. Any
		// other value sets neither text nor colour, so a recycled row keeps the previous entry's
		// status.
		if (list.get(position).getServiceStatus().equals("2")) {
			holder.statusTv.setTextColor(Color.parseColor("#007AFF"));
			holder.statusTv.setText(BaseApplication.resource.getString(R.string.ended));
		} else if(list.get(position).getServiceStatus().equals("1")) {
			holder.statusTv.setTextColor(Color.parseColor("#F2B422"));
			holder.statusTv.setText(BaseApplication.resource.getString(R.string.servering));
		}
		// Dates are shown exactly as the record stores them.
		holder.timeTv.setText(list.get(position).getDate());
		no++;
		return convertView;
	}
	class ViewHolder {
		ImageView redDotIv;
		TextView typeTv,statusTv,timeTv;
	}
}
