/*
 * Builds the manager tab's grid from three parallel arrays and routes each tap by position. Cells
 * with a target class start that activity, and the one null cell toggles ShoppingTipsFragment in a
 * child container below the grid. The child fragment manager holds the shared state: both
 * onCreateView and the toggle ask it whether the tips are present, so the container's visibility
 * follows the fragment rather than a flag.
 */
package com.valrovan.damingecg.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.activity.FindDoctorActivity;
import com.valrovan.damingecg.activity.MainFragmentActivity;
import com.valrovan.damingecg.activity.PNN50DrawActivity;
import com.valrovan.damingecg.activity.QuantitativeActivity;
import com.valrovan.damingecg.activity.ShowHeartRecordActivity;
import com.valrovan.damingecg.activity.SleepNewActivity;
import com.valrovan.damingecg.activity.SleepNewActivityTemp;
import com.valrovan.damingecg.activity.ViewDBActivity;
import com.valrovan.damingecg.adapter.GridAdapter;
import com.valrovan.damingecg.data.HomeGridInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Manager tab: a grid of the services. Each cell opens its screen; shopping tips open below the
 * grid in this tab, and a second tap on that cell closes them.
 */
public class ManagerFragment extends Fragment {

    /** The screens the cells open, in cell order; null for the shopping tips shown in this tab. */
    private static final Class<?>[] TARGETS = {MainFragmentActivity.class, ShowHeartRecordActivity.class,
            SleepNewActivityTemp.class, SleepNewActivity.class, FindDoctorActivity.class,
            QuantitativeActivity.class, null, PNN50DrawActivity.class, ViewDBActivity.class};
    /**
     * ICONS, TITLES and TARGETS must keep the same length and order. The loop runs over TITLES and
     * a tap indexes TARGETS by the cell's position, so a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] ICONS = {R.drawable.breath_main_01, R.drawable.main_wave_nomal,
            R.drawable.deepnight, R.drawable.sleep_dataone, R.drawable.doc, R.drawable.phicon,
            R.drawable.flower, R.drawable.main_wave_high, R.drawable.main_lay};
    private static final int[] TITLES = {R.string.grid_breath, R.string.grid_ecg_records,
            R.string.grid_sleep_detail, R.string.grid_sleep_charts, R.string.grid_find_doctor,
            R.string.grid_quantitative, R.string.grid_shopping_tips, R.string.grid_pnn50,
            R.string.grid_pending_uploads};

    /**
     * Held so the toggle can show or hide the container without searching the view again. It
     * belongs to the current view and is replaced on each onCreateView.
     */
    private View mTipsContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manager, container, false);
        mTipsContainer = view.findViewById(R.id.manager_tips_container);
        // The tips stay open across tab switches while the child manager still holds them.
        if (getChildFragmentManager().findFragmentById(R.id.manager_tips_container) != null) {
            mTipsContainer.setVisibility(View.VISIBLE);
        }

        List<HomeGridInfo> infos = new ArrayList<HomeGridInfo>();
        for (int i = 0; i < TITLES.length; i++) {
            infos.add(new HomeGridInfo(ICONS[i], getString(TITLES[i])));
        }
        GridView grid = (GridView) view.findViewById(R.id.manager_grid);
        grid.setAdapter(new GridAdapter(getActivity(), infos));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Position 6 has a null target, so that cell toggles the tips instead of starting
                // an activity.
                if (TARGETS[position] != null) {
                    startActivity(new Intent(getActivity(), TARGETS[position]));
                } else {
                    toggleShoppingTips();
                }
            }
        });
        return view;
    }

    /** Shows ShoppingTipsFragment under the grid, or removes it when it is showing. */
    private void toggleShoppingTips() {
        Fragment tips = getChildFragmentManager().findFragmentById(R.id.manager_tips_container);
        if (tips == null) {
            // commitNow applies the change before it returns, so the next tap's findFragmentById
            // already sees the added or removed fragment and the toggle cannot add the tips twice.
            getChildFragmentManager().beginTransaction()
                    .add(R.id.manager_tips_container, ShoppingTipsFragment.newInstance(null, null))
                    .commitNow();
            mTipsContainer.setVisibility(View.VISIBLE);
        } else {
            // Hiding the container along with the removal leaves no empty space under the grid.
            getChildFragmentManager().beginTransaction().remove(tips).commitNow();
            mTipsContainer.setVisibility(View.GONE);
        }
    }
}
