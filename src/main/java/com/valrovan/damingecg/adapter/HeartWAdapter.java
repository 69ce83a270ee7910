/*
 * Gives PraiseAdapter a list it creates and keeps, so rows can be appended later; the parent reads
 * that same list, so added rows appear after notifyDataSetChanged.
 */
package com.valrovan.damingecg.adapter;

import android.content.Context;

import java.util.ArrayList;

/**
 * One line of text per row, for the heart-rate and exception lists. Rows are added with addItem;
 * the caller calls notifyDataSetChanged.
 */
public class HeartWAdapter extends PraiseAdapter {

    private final ArrayList<String> items;

    public HeartWAdapter(Context context) {
        this(context, new ArrayList<String>());
    }

    private HeartWAdapter(Context context, ArrayList<String> items) {
        super(context, items);
        this.items = items;
    }

    public void addItem(String item) {
        items.add(item);
    }
}
