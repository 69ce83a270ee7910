/*
 * Banner holder that builds one ImageView per page and sets its picture from the Integer the
 * banner passes in.
 */
package com.valrovan.damingecg.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bigkoo.convenientbanner.holder.Holder;

/**
 * One banner page showing a drawable of the app: the data is its resource id.
 */
public class LocalImageView implements Holder<Integer> {
    private ImageView imageView;

    @Override
    public View createView(Context context) {
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return imageView;
    }

    @Override
    public void updateUI(Context context, int position, Integer data) {
        // imageView is set only in createView, so that must run first for this holder. data is
        // unboxed here, so it must not be null.
        imageView.setImageResource(data);
    }
}
