/*
 * Builds the settings menu from one of three parallel icon and label sets chosen from the current
 * user. The guardian role gets two rows, login mode 2 gets one, and every other user gets three.
 * getCount and getView test these cases in the same order, so indices stay inside the chosen
 * arrays.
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

// 设置的适配器
public class SetAdapter extends BaseAdapter {
private Context context;
	private LayoutInflater inflater;

	/**
	 * Each icon array pairs with a label array by index: image with data, images with datas,
	 * image3 with data3. Each pair must keep the same length.
	 */
	private int[] image = {R.drawable.mine_family, R.drawable.mine_setting, R.drawable.mine_about};
	private int[] images = { R.drawable.seting_myinfo, R.drawable.seting_password };
	private int[] image3 = {R.drawable.seting_preset};
	private String[] data;
	private String[] datas;
	private String[] data3;
	
	
	public SetAdapter(Context context) {
		super();
		this.context = context;

		// Labels are resolved once here, so a language change applies only to a new adapter.
		data = new String[] { BaseApplication.resource.getString(R.string.my_family_members), BaseApplication.resource.getString(R.string.password_set), "关于我们" };
		datas = new String[] { BaseApplication.resource.getString(R.string.my_message), BaseApplication.resource.getString(R.string.password_set), };
		data3 = new String[] { BaseApplication.resource.getString(R.string.init_pose) };
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// The guardian role is tested first, so a guardian in login mode 2 still gets the two-row
		// menu.
		if("guardian".equals(BaseApplication.userData.role)){
			return datas.length;
		}else if(BaseApplication.userData.loginMode == 2){
			return data3.length;
		}else{
			return data.length;
		}
	}

	@Override
	public Object getItem(int position) {
		// Reads data whatever the mode.
		return data[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view = convertView;
		if (view==null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.item_set, null);
			holder.imageView = (ImageView) view.findViewById(R.id.set_item_image);
			holder.textView = (TextView) view.findViewById(R.id.set_item_tw);
			holder.rl = (RelativeLayout)view.findViewById(R.id.item_set_relative);
			view.setTag(holder);
		}else {
			holder = (ViewHolder) view.getTag();
		}
		
		// Same precedence as getCount, so position always indexes the arrays that getCount sized.
		if("guardian".equals(BaseApplication.userData.role)){
			holder.imageView.setBackgroundResource(images[position]);
			holder.textView.setText(datas[position]);
		}
		else if(BaseApplication.userData.loginMode == 2 ){
			holder.imageView.setBackgroundResource(image3[position]);
			holder.textView.setText(data3[position]);
		}
		else{
			holder.imageView.setBackgroundResource(image[position]);
			holder.textView.setText(data[position]);
			
			// When openMode is off, a row whose label equals the pay-record string hides both its
			// icon and its text while keeping the row itself.
			if ((!BaseApplication.userData.openMode) && data[position].equals(BaseApplication.resource.getString(R.string.pay_record))) {
				holder.imageView.setVisibility(View.GONE);
				holder.textView.setVisibility(View.GONE);
	        }
			// The dot shows while BaseApplication.newReportCount is positive. A new ImageView is added to
			// rl every time this row is bound.
			if(data[position].equals(BaseApplication.resource.getString(R.string.examine_record)) && BaseApplication.newReportCount > 0){
				// The dot is 30 by 30 pixels, placed right of the label, aligned to the top, with
				// a 15-pixel left margin.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(30,30);
				params.addRule(RelativeLayout.RIGHT_OF,R.id.set_item_tw);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				params.setMargins(15,0,0,0);
				ImageView redDot = new ImageView(context);
				redDot.setLayoutParams(params);
				redDot.setImageResource(R.drawable.red_dot);
				holder.rl.addView(redDot);
			}
		}
		
		return view;
	}

	class ViewHolder {
		TextView textView;
		ImageView imageView;
		ImageView redDot;
		RelativeLayout rl;
	}

}
