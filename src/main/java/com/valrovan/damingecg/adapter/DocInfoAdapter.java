/*
 * Binds DocInfo records to doctor rows. Each row shows the name, disname, hospital, department and
 * a skill line. The photo URL is loaded asynchronously by Universal Image Loader, with a
 * placeholder shown while loading, on failure and for an empty URL. Rows are recycled through a
 * ViewHolder. Null fields are written as a tab, so a recycled row never keeps the previous
 * doctor's text.
 */
package com.valrovan.damingecg.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.data.DocInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

/**
 * 
 * 发现医生listview适配器
 * 
 * 
 */
public class DocInfoAdapter extends BaseAdapter {
	private Context context;
	private List<DocInfo> list;
	private ImageLoader loader;
	private DisplayImageOptions options;

	public DocInfoAdapter(Context context,List<DocInfo> list) {
		this.context = context;
		this.list = list;
		loader = ImageLoader.getInstance();
		// The shared ImageLoader is initialised with the library's default configuration, built
		// from this context.
		loader.init(ImageLoaderConfiguration.createDefault(context));
		//ImageLoader初始化配置
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.doc)
		.showImageOnFail(R.drawable.doc)
		.showImageOnLoading(R.drawable.doc)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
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
			LayoutInflater inflater = LayoutInflater.from(context);
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_find_doc, null);
			holder.docPicIv = (ImageView) convertView
					.findViewById(R.id.find_doc_photo);
			holder.docNameTv = (TextView) convertView
					.findViewById(R.id.find_doc_name_tv);
			holder.disnameTv = (TextView) convertView
					.findViewById(R.id.find_doc_disname_tv);
			holder.hospitalTv = (TextView) convertView
					.findViewById(R.id.find_doc_hospital_tv);
			holder.departmentTv = (TextView) convertView
					.findViewById(R.id.find_doc_department_tv);
			holder.detailTv = (TextView) convertView
					.findViewById(R.id.find_doc_detail_tv);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		holder.docNameTv.setText(list.get(position).getName());
		holder.disnameTv.setText(list.get(position).getDisname());
		String hospital = list.get(position).getHospital();
		String department = list.get(position).getDepartment();
		String skill = list.get(position).getSkill();
		//处理null值
		if (hospital!=null) {
			 holder.hospitalTv.setText(hospital);
			}else{holder.hospitalTv.setText("\t");}
		// Each null field must still be set, because a recycled view would otherwise show the
		// previous row's value.
		if (department!=null) {
			 holder.departmentTv.setText(department);
			}else{holder.departmentTv.setText("\t");}
		//处理null值
		if (list.get(position).getSkill()!=null) {
			//擅长
			holder.detailTv.setText(BaseApplication.resource.getString(R.string.skill) + skill);
			}else{holder.detailTv.setText("\t");}
		
		String photo = list.get(position).getPhoto();
		//ImageLoader图片加载
		loader.displayImage(photo,holder.docPicIv, options);
		return convertView;
	}

	class ViewHolder {
		ImageView docPicIv;
		TextView docNameTv, disnameTv, hospitalTv, departmentTv, detailTv;
	}
}
