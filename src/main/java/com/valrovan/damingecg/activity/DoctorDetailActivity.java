/*
 * Shows one doctor's profile. The record arrives as a serialized DocInfo under the intent extra
 * "data", its text fields fill eight text views, and its photo address goes to the image loader
 * for the avatar. onCreate must set up the record, the loader and the display options before
 * bindView runs, because bindView reads all three.
 */
package com.valrovan.damingecg.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.data.DocInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class DoctorDetailActivity extends BaseActivity
{
	private DocInfo info;
	private TextView nameTv,hosNameTv,departmentTv,disNameTv,skillTv,expirenceTv,addressTv,timeTv;
	private ImageView avatorIv;
	private ImageLoader loader;
	private DisplayImageOptions options;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doc_detail);
		// This extra must be present, since bindView calls a getter on it for every view.
		info = (DocInfo) getIntent().getSerializableExtra("data");
		loader = ImageLoader.getInstance();
		ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
		loader.init(config);
		// One placeholder shows while the photo loads, when the address is empty and when loading
		// fails; decoded images are cached in memory and on disk as RGB_565, two bytes per pixel.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.doc)
		.showImageOnFail(R.drawable.doc)
		.showImageOnLoading(R.drawable.doc)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		bindView();
	}
	private void bindView()
	{
		avatorIv = (ImageView) findViewById(R.id.doc_detail_photo);
		
		nameTv = (TextView) findViewById(R.id.doc_detail_name_tv);
		hosNameTv = (TextView) findViewById(R.id.doc_detail_hospital_tv);
		departmentTv = (TextView) findViewById(R.id.doc_detail_department_tv);
		disNameTv = (TextView) findViewById(R.id.doc_detail_disname_tv);
		skillTv = (TextView) findViewById(R.id.doc_detail_skill_tv);
		expirenceTv = (TextView) findViewById(R.id.doc_detail_expirence_tv);
		addressTv = (TextView) findViewById(R.id.doc_detail_address_tv);
		timeTv = (TextView) findViewById(R.id.doc_detail_time_tv);
		
		// The load runs asynchronously, so the placeholder stays until the image arrives.
		loader.displayImage(info.getPhoto(), avatorIv, options);
		
		nameTv.setText(info.getName());
		hosNameTv.setText(info.getHospital());
		departmentTv.setText(info.getDepartment());
		disNameTv.setText(info.getDisname());
		skillTv.setText(info.getSkill());
		expirenceTv.setText(info.getExperience());
		addressTv.setText(info.getHospitalAddress());
		timeTv.setText(info.getWorkTime());
	}
}
