/*
 * Builds a row of radio buttons, one per page, over a ViewPager of four child fragments, and keeps
 * the two in step both ways. Checking a button moves the pager; a page change checks the button
 * and scrolls the strip to centre it. Button ids equal page indexes, which lets each listener use
 * the other's number directly. The page fragments are made once per fragment instance in onCreate
 * and handed to the pager through the child fragment manager.
 */
package com.valrovan.damingecg.fragment;

import android.content.res.ColorStateList;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.adapter.FragmentNewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Mr.Wear tab: a strip of tabs over a pager of the patch's pages (ECG, steps, stress, sleep),
 * laid out as KnowledgeBoxFragment lays out its strip and pager (fragment_mr_wear).
 */
public class MrWearFragment extends Fragment {

    /** Tab titles, in page order. */
    private static final int[] TAB_TITLES = {R.string.tab_ecg, R.string.tab_steps,
            R.string.tab_stress, R.string.tab_sleep};

    private HorizontalScrollView mHorizontalScrollView;
    private RadioGroup mRadioGroup;
    private ViewPager mViewPager;
    /** Made once; when the tab comes back, the pager finds them again in the child manager. */
    private List<Fragment> mFragmentList = new ArrayList<>();
    /**
     * The display width in pixels, read in onCreateView and used to centre the chosen tab.
     */
    private int mScreenWidth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragmentList.add(EcgFragment.newInstance("ECG"));
        mFragmentList.add(StepCounterFragment.newInstance(getActivity(), "Step", null));
        mFragmentList.add(PressureTestFragment.newInstance(getActivity(), "Pressure", null));
        mFragmentList.add(sleep_momitor.newInstance(getActivity(), "Sleep"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mr_wear, container, false);
        mRadioGroup = (RadioGroup) view.findViewById(R.id.id_rg_top);
        mViewPager = (ViewPager) view.findViewById(R.id.id_vp_content);
        mHorizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.id_horizontalScrollView);

        Point point = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(point);
        mScreenWidth = point.x;
        // Four tabs share the screen, less their 3 px side margins: 1080 px gives 264 each.
        int tabWidth = (point.x - TAB_TITLES.length * 6) / TAB_TITLES.length;
        ColorStateList csl = getResources().getColorStateList(R.drawable.tab_text_selector);
        for (int i = 0; i < TAB_TITLES.length; i++) {
            RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.radio_btn, mRadioGroup, false);
            // The button's id is its page index, so checkedId is the page to show.
            radioButton.setId(i);
            radioButton.setTextColor(csl);
            radioButton.setText(TAB_TITLES[i]);
            radioButton.setTextSize(16F);
            radioButton.setWidth(tabWidth);
            // The height is a twelfth of the display width: 90 px on a 1080 px screen.
            radioButton.setHeight(point.x / 12);
            radioButton.setPadding(0, 0, 0, 0);
            RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(3, 0, 3, 0);
            mRadioGroup.addView(radioButton, layoutParams);
        }

        // A limit of 3 keeps all four pages alive, so switching tabs never rebuilds a page
        // fragment's view.
        mViewPager.setOffscreenPageLimit(TAB_TITLES.length - 1);
        mViewPager.setAdapter(new FragmentNewAdapter(getChildFragmentManager(), mFragmentList));
        // Checked before the listener is set, so matching the pager's first page does not call
        // setCurrentItem.
        mRadioGroup.check(mViewPager.getCurrentItem());
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Checking a button from onPageSelected also lands here and asks the pager for the
                // page it already shows.
                mViewPager.setCurrentItem(checkedId);
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // getChildAt(position) relies on the buttons being added in page order, with
                // nothing else in the group.
                RadioButton item = (RadioButton) mRadioGroup.getChildAt(position);
                item.setChecked(true);
                // Centres the chosen tab on screen when the strip is wider than it.
                int offset = item.getWidth() / 2 + item.getLeft() - mScreenWidth / 2;
                mHorizontalScrollView.smoothScrollTo(offset, 0);
            }
        });
        return view;
    }
}
