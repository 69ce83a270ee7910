/*
 * Fills each row of the scan history list with the item's result text and its details, or fixed
 * placeholder strings when the item holds no result.
 */
package com.valrovan.damingecg.history;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.google.zxing.Result;

import java.util.ArrayList;

/**
 * Presents the history items in a list.
 *
 */
final class HistoryItemAdapter extends ArrayAdapter<HistoryItem> {

    private final Context activity;

    HistoryItemAdapter(Context activity) {
        // Starts with an empty list; rows exist only after items are added through the
        // ArrayAdapter methods.
        super(activity, R.layout.history_list_item, new ArrayList<HistoryItem>());
        this.activity = activity;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A recycled row is reused only if it is a LinearLayout; anything else, including null, is
        // inflated afresh.
        if (!(view instanceof LinearLayout)) {
            view = LayoutInflater.from(activity).inflate(R.layout.history_list_item, viewGroup, false);
        }
        HistoryItem item = getItem(position);
        Result result = item.getResult();
        String title;
        String details;
        // An item with no Result shows the "history empty" title and detail strings instead.
        if (result != null) {
            title = result.getText();
            details = item.getDisplayAndDetails();
        } else {
            Resources res = getContext().getResources();
            title = res.getString(R.string.history_empty);
            details = res.getString(R.string.history_empty_detail);
        }
        ((TextView) view.findViewById(R.id.history_title)).setText(title);
        ((TextView) view.findViewById(R.id.history_detail)).setText(details);
        return view;
    }

}
