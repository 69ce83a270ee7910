/*
 * Shows one full-screen image. A caller passes a drawable resource id to setImgRes, and
 * onCreateView applies it as the background of the banner image view, so the id must be set before
 * the view is created.
 */
package com.valrovan.damingecg.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valrovan.damingecg.R;

public class BannerFragment extends BaseFragment {

    /**
     * Stays 0 until setImgRes is called.
     */
    private int imgRes;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_banner,container,false);
        ImageView ivBg = (ImageView) view.findViewById(R.id.banner_iv_bg);
        // Read only here, so changing imgRes after the view exists has no effect on it.
        ivBg.setBackgroundResource(imgRes);
        return view;
    }

    public void setImgRes(int imgRes){
        this.imgRes = imgRes;
    }


}
