/*
 * Pages a fixed list of prebuilt views in a ViewPager, adding each view to the container when its
 * page is created and removing it when destroyed. Titles come from two string resources.
 */
package com.valrovan.damingecg.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.valrovan.damingecg.R;

import java.util.List;

// viewpager 适配器
public class MyPagerAdapter extends PagerAdapter {
    String[] titles;
    List<View> list;

    public MyPagerAdapter(List<View> list, Context context) {
        super();
        this.list = list;
        // Exactly two titles, whatever the number of views.
        this.titles = new String[]{context.getResources().getString(R.string.auto_nervous_rate), context.getResources().getString(R.string.cloud_blood) };
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // instantiateItem returns the page view itself as its key, so a page matches when the key
        // is that same view.
        return arg0 == arg1;
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager)container).removeView(list.get(position));
    }

    @Override
    public Object instantiateItem(View container, int position) {
        ((ViewPager) container).addView(list.get(position));
        return list.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles repeat by modulo: with two titles, position 2 gets the first and position 3 the
        // second.
        return titles[position % titles.length];
    }

    @Override
    public void finishUpdate(View arg0) {
    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {
    }

    @Override
    public Parcelable saveState() {
        // Returns null, so no pager state is kept across recreation.
        return null;
    }

    @Override
    public void startUpdate(View arg0) {
    }
}
