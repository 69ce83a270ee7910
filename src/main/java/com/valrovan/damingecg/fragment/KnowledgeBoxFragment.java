/*
 * Builds a tab page only once: a RadioGroup of tab buttons inside a HorizontalScrollView, kept in
 * step with a ViewPager whose pages are child fragments. Each button's id is its index, so a
 * checked tab maps straight to a pager position, and a selected page checks its button and scrolls
 * the strip to centre it, using the screen width measured in onAttach. The built root view is kept
 * in a field and returned again on later onCreateView calls. The lists hold one label and one
 * KnowledgeStore page.
 */
package com.valrovan.damingecg.fragment;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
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
 * Use the {@link KnowledgeBoxFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class KnowledgeBoxFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private Context mContext;
    private HorizontalScrollView mHorizontalScrollView;
    private RadioGroup mRadioGroup;
    private ViewPager mViewPager;
    private List<Fragment> mFragmentList = new ArrayList<>();
    private int mScreenWidth;
    private View view = null;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment KnowledgeBoxFragment.
     */
    public static KnowledgeBoxFragment newInstance(String param1, String param2) {
        KnowledgeBoxFragment fragment = new KnowledgeBoxFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the fragment is built through newInstance; one made with the
        // plain constructor leaves both params null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // After the first build, view is non-null, so later calls skip all setup and return the
        // same root.
        if(view == null)
        {
            view = inflater.inflate(R.layout.fragment_mr_wear, container, false);
            mRadioGroup = (RadioGroup) view.findViewById(R.id.id_rg_top);
            mViewPager = (ViewPager) view.findViewById(R.id.id_vp_content);
            mHorizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.id_horizontalScrollView);
            mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // checkedId is the button's index, set through setId in the loop below, so it
                    // serves directly as the page number.
                    mViewPager.setCurrentItem(checkedId);
                }
            });

            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    RadioButton item = (RadioButton) mRadioGroup.getChildAt(position);
                    item.setChecked(true);
                    int left = item.getLeft();
                    // Scroll offset that puts the tab's middle at the screen's middle: on a
                    // 1080-pixel screen, a tab at left 3 and width 1065 gives 532 + 3 - 540 = -5,
                    // and smoothScrollTo clamps that to 0.
                    int offset = item.getWidth() / 2 + left - mScreenWidth / 2;
                    Log.i("main", "tab==xx==left:" + left + "-width:" + item.getWidth() + "-X:" + offset);
                    mHorizontalScrollView.smoothScrollTo(offset, 0);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            // Keeps up to four pages on each side of the current one alive instead of rebuilding
            // them when swiped back.
            mViewPager.setOffscreenPageLimit(4);

            /*****动态设置控件****/
            //获取屏幕宽度
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            // Every button is the screen width less 15 pixels wide and one twelfth of that tall: a
            // 1080-pixel screen gives 1065 by 88 (1065 / 12 in integer division).
            int textWidth = (point.x - 15);
            /*****动态设置控件****/
            List<String> mDatas = new ArrayList<String>();
            mDatas.add("知识库");
            RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            //通过资源文件，获取抉择器
            ColorStateList csl = getResources().getColorStateList(R.drawable.tab_text_selector);
            for (int i = 0; i < mDatas.size(); i++) {
                // mContext is set in onAttach, which runs before onCreateView; with no parent
                // given, the button's size comes from the layoutParams passed to addView.
                RadioButton radioButton = (RadioButton) LayoutInflater.from(mContext).inflate(R.layout.radio_btn, null);
                radioButton.setId(i);//设置id
                radioButton.setTextColor(csl);//设置字体颜色
                radioButton.setText(mDatas.get(i));//设置文本
                radioButton.setTextSize(20F);
                radioButton.setWidth(textWidth);//设置宽度
                radioButton.setHeight(textWidth/12);//设置高度
                radioButton.setPadding(0,0,0,0);
                layoutParams.setMargins(3, 0, 3, 0);
                mRadioGroup.addView(radioButton,layoutParams);
            }
            // Checking button 0 fires the checked-change listener, which asks the pager for page
            // 0.
            mRadioGroup.check(0);

            mFragmentList.add(KnowledgeStore.newInstance("Knowledge","HaHa"));

            // The child manager ties the pages' lifecycle to this fragment rather than to the
            // activity.
            FragmentNewAdapter viewPageAdapter = new FragmentNewAdapter(getChildFragmentManager(), mFragmentList);
            mViewPager.setAdapter(viewPageAdapter);
        }

        return view;
    }

    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs before onCreateView, so mContext and mScreenWidth are ready when the tabs are built
        // and first scrolled.
        mContext = context;
        DisplayMetrics outMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        mScreenWidth = outMetrics.widthPixels;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
