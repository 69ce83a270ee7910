// Stand-in for the ViewPagerIndicator library's TabPageIndicator: only the members this app calls;
// a plain scrolling tab strip.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page of a ViewPager, titled from the adapter's page titles. Clicking a
 * tab shows its page; the current page's tab is selected and scrolled into view.
 */
public class TabPageIndicator extends HorizontalScrollView {

    private final LinearLayout tabLayout;
    private ViewPager viewPager;
    /** Dots outside the strip that follow the current page; see setImageViews. */
    private ImageView[] imageViews;
    private int dotPosition;

    private final ViewPager.OnPageChangeListener pageListener =
            new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    selectTab(position);
                    moveDot(position);
                }
            };

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabLayout = new LinearLayout(context);
        addView(tabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /** Builds one tab per page of pager's adapter and follows pager from now on. */
    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        pager.addOnPageChangeListener(pageListener);
        tabLayout.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int index = i;
            TextView tab = new TextView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title == null ? "" : title);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(20, 0, 20, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(index);
                }
            });
            tabLayout.addView(tab, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        selectTab(pager.getCurrentItem());
    }

    /**
     * Dots, one per page, whose backgrounds follow the current page: the dot of the pager's current
     * page holds the "on" background, the others "off", and on each page change the old and new
     * dots swap backgrounds. Slots may still be null when this is called; they are read on each
     * change.
     */
    public void setImageViews(ImageView[] imageViews) {
        this.imageViews = imageViews;
        dotPosition = viewPager == null ? 0 : viewPager.getCurrentItem();
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            View tab = tabLayout.getChildAt(i);
            tab.setSelected(i == position);
            if (i == position) {
                smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
            }
        }
    }

    private void moveDot(int position) {
        if (imageViews == null || position == dotPosition || position >= imageViews.length
                || dotPosition >= imageViews.length) {
            return;
        }
        ImageView oldDot = imageViews[dotPosition];
        ImageView newDot = imageViews[position];
        if (oldDot == null || newDot == null) {
            return;
        }
        Drawable on = oldDot.getBackground();
        Drawable off = newDot.getBackground();
        oldDot.setBackground(null);
        newDot.setBackground(on);
        oldDot.setBackground(off);
        dotPosition = position;
    }
}
