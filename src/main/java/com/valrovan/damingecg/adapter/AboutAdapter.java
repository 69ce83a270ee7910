/*
 * Fills a four-row list by pairing each icon drawable with a label string read from
 * BaseApplication.resource. The image and data arrays are indexed by the same position, so they
 * must stay equal in length and order. getView reuses rows through a ViewHolder stored as the
 * view's tag.
 */
package com.valrovan.damingecg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.base.BaseApplication;

public class AboutAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private Context context;
	private String data[];
	private int image[] = { R.drawable.about_telephone, R.drawable.about_service, R.drawable.about_privacy,R.drawable.about_help};

	public AboutAdapter(Context context) {
		this.context = context;
		// The labels are read once, at construction, so a resource or language change afterwards
		// is not shown until the adapter is rebuilt.
		data = new String[] {
				BaseApplication.resource.getString(R.string.gov_phone),
				BaseApplication.resource.getString(R.string.service_item),
				BaseApplication.resource.getString(R.string.personal_item),
				BaseApplication.resource.getString(R.string.use_help) };
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return data.length;
	}
	
	@Override
	public Object getItem(int position) {
		return data[position];
	}
	
	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			// With a null parent the item root's layout parameters are not applied, so the row is
			// sized by the list.
			convertView = inflater.inflate(R.layout.item_set,null);
			holder.imageView = (ImageView) convertView.findViewById(R.id.set_item_image);
			holder.textView = (TextView) convertView.findViewById(R.id.set_item_tw);
			holder.rl = (RelativeLayout) convertView.findViewById(R.id.item_set_relative);
			convertView.setTag(holder);
		}else
			holder = (ViewHolder) convertView.getTag();
		// The icon is set as the view's background, not its image source, so it stretches to fill
		// the view.
		holder.imageView.setBackgroundResource(image[position]);
		holder.textView.setText(data[position]);
		return convertView;
	}
	
	class ViewHolder{
		ImageView imageView;
		TextView textView;
		RelativeLayout rl;
		ImageView redDot;
	}
}
