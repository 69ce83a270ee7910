/*
 * Supplies an endless-seeming banner by reporting 10000 pages and mapping each page onto the image
 * array with a modulo; with 3 images, page 7 shows imgRes[1].
 */
package com.valrovan.damingecg.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.valrovan.damingecg.fragment.BannerFragment;

public class BannerPagerAdapter extends FragmentPagerAdapter{
	
	private int[] imgRes;
	
	public BannerPagerAdapter(FragmentManager fm,int[] imgRes) {
		super(fm);
		this.imgRes = imgRes;
	}
	@Override
	public Fragment getItem(int position) {
		BannerFragment fragment = null;
		// An empty image array makes this modulo throw ArithmeticException.
		int newPosition = position%imgRes.length;
		fragment = new BannerFragment();
		fragment.setImgRes(imgRes[newPosition]);
		return fragment;
	}

	@Override
	public int getCount() {
		// 足够大的数量，用于循环滚动
		return 10000;
	}
	
	
}
