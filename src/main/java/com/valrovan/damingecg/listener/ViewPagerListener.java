/*
 * Passes each ViewPager scroll position and fraction to the Indicator through setOffset, so the
 * indicator moves along with the swipe. Page selection and scroll-state changes do nothing.
 */
package com.valrovan.damingecg.listener;

import android.support.v4.view.ViewPager;

import com.valrovan.damingecg.view.Indicator;

/**
 * 这是用于 ViewPager-Indicator联动用的监听类
 */
public class ViewPagerListener implements ViewPager.OnPageChangeListener {

    /**
     * Set once by the constructor and never checked for null, so a null indicator throws on the
     * first scroll.
     */
    private Indicator mIndicator;

    public ViewPagerListener(Indicator indicator){
        this.mIndicator = indicator;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        //让小白块怎样滑动
        mIndicator.setOffset(position,positionOffset);
    }

    @Override
    public void onPageSelected(int position) { }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
