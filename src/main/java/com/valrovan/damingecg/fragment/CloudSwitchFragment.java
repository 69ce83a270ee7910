/*
 * Hosts a swipeable pager of four child fragments with a row of dot indicators beneath it, one dot
 * per page. onCreateView inflates the layout, findById looks up the pager and the dot bar inside
 * it, and init then builds the page list, the adapter and the dots. The page-change listener
 * lights the dot of the selected page and dims the rest. The activity passed to the constructor is
 * kept in ma and handed to three of the child fragments.
 */
package com.valrovan.damingecg.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.activity.MainFragmentActivity;
import com.valrovan.damingecg.adapter.FragmentNewAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 云 ，能量珠，鼻腔计
 *  下方显示viewpage
 */
@SuppressLint("ValidFragment")
public  class CloudSwitchFragment extends Fragment {

    View v;
    private ViewPager mPageVp;

    private FragmentNewAdapter mFragmentAdapter;
    /**
     * The pages in swipe order; the adapter shows this list and its size sets how many dots are
     * made.
     */
    private List<Fragment>mFragmentList = new ArrayList<Fragment>();
    private CloudFragment cf;
    private EnergyFragment ef;
    private NostrilFragment nf;
    private LinearLayout dotGroup;
    private ImageView imageView;
    private ImageView[] imageViews;

    // 记录当前选中位置
    private int currentIndex;



    /**
     * Set only by the one-argument constructor; after the no-argument constructor it stays null,
     * and null is what the child fragments receive.
     */
    MainFragmentActivity ma;


    public CloudSwitchFragment(MainFragmentActivity activity)
    {
        final WeakReference<MainFragmentActivity> activityRef = new
                WeakReference<MainFragmentActivity>(activity);
        ma = activityRef.get();
    }

    public CloudSwitchFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Inflating comes first because findById and init read views out of v.
        v = inflater.inflate(R.layout.cloud_viewpager,container,false);
        findById();
        init();
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void findById()
    {
        mPageVp = (ViewPager)v.findViewById(R.id.cloud_viewpager);
        dotGroup = (LinearLayout)v.findViewById(R.id.dot_bar);
    }

    private void init()
    {
        // A view made again (e.g. after a return from the back stack) starts from an empty list.
        mFragmentList.clear();
        cf = new CloudFragment(ma);
        ef = new EnergyFragment(ma);
        nf = new NostrilFragment(ma);
        mFragmentList.add(cf);
        mFragmentList.add(ef);
        mFragmentList.add(nf);
        mFragmentList.add(new PillowFragment());
        // The child fragment manager is used because these pages are nested inside this fragment
        // rather than the activity.
        mFragmentAdapter = new FragmentNewAdapter(getChildFragmentManager(),mFragmentList);

        // One dot per page, so dot i always matches page i.
        imageViews = new ImageView[mFragmentList.size()];
        // Keeps up to two pages on each side of the current one alive; from page 0, pages 1 and 2
        // stay created while page 3 may be released.
        mPageVp.setOffscreenPageLimit(2);
        for (int i=0; i<mFragmentList.size(); i++) {
            imageView = new ImageView(getActivity());
            // Each dot is 20 by 20 pixels with 10 pixels on its left and right, so dot centres sit
            // 40 pixels apart.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(20, 20);
            layoutParams.setMargins(10,0,10,0);
            imageView.setLayoutParams(layoutParams);
            imageViews[i] = imageView;

            // The pager opens on page 0, so only dot 0 starts lit.
            if(i == 0){
                imageViews[i].setBackgroundResource(R.drawable.more_on);
            }else{
                imageViews[i].setBackgroundResource(R.drawable.more_off);
            }
            dotGroup.addView(imageViews[i]);

                mPageVp.setAdapter(mFragmentAdapter);
                mPageVp.setCurrentItem(0);
                mPageVp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                            currentIndex = position;
                           // Example: selecting page 2 sets dot 2 to the lit image and dots 0, 1
                           // and 3 to the dim one.
                           for(int i = 0; i < imageViews.length; i++)
                           {
                                imageViews[position].setBackgroundResource(R.drawable.more_on);

                                    if(position != i){
                                        imageViews[i].setBackgroundResource(R.drawable.more_off);

                                    }
                           }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
        }
    }
}
