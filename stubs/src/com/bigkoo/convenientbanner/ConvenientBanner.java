// Stand-in for the ConvenientBanner library: only the members this app calls; a plain ViewPager
// banner.
package com.bigkoo.convenientbanner;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;

import java.util.List;

/**
 * A ViewPager of pages made by holders, with a row of indicator dots over its bottom edge. While
 * turning, it moves to the next page every turning interval, going from the last back to the
 * first.
 */
public class ConvenientBanner<T> extends FrameLayout {

    /** Where the indicator dots sit along the bottom edge. */
    public enum PageIndicatorAlign {
        CENTER_HORIZONTAL
    }

    private final BannerPager viewPager;
    private final LinearLayout indicatorGroup;
    private CBViewHolderCreator<? extends Holder<T>> holderCreator;
    private List<T> datas;
    /** Dot images: [0] for other pages, [1] for the current page. */
    private int[] indicatorIds;
    private long turningTime;
    private boolean turning;

    private final Runnable turnTask = new Runnable() {
        @Override
        public void run() {
            if (!turning) {
                return;
            }
            int count = viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
            if (count > 1) {
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % count);
            }
            postDelayed(this, turningTime);
        }
    };

    public ConvenientBanner(Context context) {
        this(context, null);
    }

    public ConvenientBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new BannerPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicatorGroup = new LinearLayout(context);
        indicatorGroup.setOrientation(LinearLayout.HORIZONTAL);
        addView(indicatorGroup, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator(position);
            }
        });
    }

    /**
     * Shows one page per item of datas, each built by a holder from holderCreator, and starts on
     * the first.
     */
    public ConvenientBanner<T> setPages(CBViewHolderCreator<? extends Holder<T>> holderCreator,
                                        List<T> datas) {
        this.holderCreator = holderCreator;
        this.datas = datas;
        viewPager.setAdapter(new BannerAdapter());
        viewPager.setCurrentItem(0);
        buildIndicator();
        return this;
    }

    /** Sets the dot images: [0] for other pages, [1] for the current page. */
    public ConvenientBanner<T> setPageIndicator(int[] pageIndicatorIds) {
        indicatorIds = pageIndicatorIds;
        buildIndicator();
        return this;
    }

    public ConvenientBanner<T> setPageIndicatorAlign(PageIndicatorAlign align) {
        LayoutParams lp = (LayoutParams) indicatorGroup.getLayoutParams();
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        indicatorGroup.setLayoutParams(lp);
        return this;
    }

    public ConvenientBanner<T> setPointViewVisible(boolean visible) {
        indicatorGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    /** Whether the user may swipe between pages; turning works either way. */
    public ConvenientBanner<T> setManualPageable(boolean manualPageable) {
        viewPager.manualPageable = manualPageable;
        return this;
    }

    /** Moves to the next page every turningTime ms from now on; replaces any earlier interval. */
    public ConvenientBanner<T> startTurning(long turningTime) {
        removeCallbacks(turnTask);
        this.turningTime = turningTime;
        turning = true;
        postDelayed(turnTask, turningTime);
        return this;
    }

    public void stopTurning() {
        turning = false;
        removeCallbacks(turnTask);
    }

    /** One dot per page, once both the pages and the dot images are known. */
    private void buildIndicator() {
        indicatorGroup.removeAllViews();
        if (indicatorIds == null || datas == null) {
            return;
        }
        for (int i = 0; i < datas.size(); i++) {
            ImageView dot = new ImageView(getContext());
            dot.setPadding(5, 0, 5, 0);
            indicatorGroup.addView(dot);
        }
        showIndicator(viewPager.getCurrentItem());
    }

    private void showIndicator(int position) {
        if (indicatorIds == null) {
            return;
        }
        for (int i = 0; i < indicatorGroup.getChildCount(); i++) {
            ((ImageView) indicatorGroup.getChildAt(i))
                    .setImageResource(indicatorIds[i == position ? 1 : 0]);
        }
    }

    private class BannerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return datas == null ? 0 : datas.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Holder<T> holder = holderCreator.createHolder();
            View view = holder.createView(container.getContext());
            holder.updateUI(container.getContext(), position, datas.get(position));
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /** A ViewPager that can ignore the user's swipes. */
    private static class BannerPager extends ViewPager {

        boolean manualPageable = true;

        BannerPager(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return manualPageable && super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return manualPageable && super.onTouchEvent(ev);
        }
    }
}
