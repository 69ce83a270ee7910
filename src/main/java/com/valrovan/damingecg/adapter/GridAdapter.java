/*
 * Feeds a home-screen grid from HomeGridInfo entries, each giving an icon resource id and a title.
 * getView inflates a new item view on every call and ignores convertView.
 */
package com.valrovan.damingecg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.data.HomeGridInfo;

import java.util.List;

public class GridAdapter extends BaseAdapter {

	private Context mContext;
	private List<HomeGridInfo> mData;

	public GridAdapter(Context context, List<HomeGridInfo> homeGridInfos) {
		mContext = context;
		mData = homeGridInfos;
	}

	@Override
	public int getCount() {
		// The list passed in must not be null, because this size call is not guarded.
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the positions, so they change whenever the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflating with a null parent ignores the item root's layout parameters, and the grid
		// decides the cell size.
		convertView = LayoutInflater.from(mContext).inflate(
				R.layout.item_gridview, null);
		ImageView img = (ImageView) convertView.findViewById(R.id.grid_icon);
		TextView tv = (TextView) convertView.findViewById(R.id.grid_title);
		img.setImageResource(mData.get(position).getGridIcon());
		tv.setText(mData.get(position).getGridTitle());
		return convertView;
	}

}
