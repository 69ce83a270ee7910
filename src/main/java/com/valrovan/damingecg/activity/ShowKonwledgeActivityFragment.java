/*
 * Fragment whose view is fragment_show_konwledge, inflated without attaching it to the container,
 * because the fragment framework attaches the returned view itself.
 */
package com.valrovan.damingecg.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrovan.damingecg.R;

/**
 * A placeholder fragment containing a simple view.
 */
public class ShowKonwledgeActivityFragment extends Fragment {

    public ShowKonwledgeActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_show_konwledge, container, false);
    }

}
