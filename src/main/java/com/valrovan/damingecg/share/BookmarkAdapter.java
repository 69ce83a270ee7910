/*
 * Fills a list view with rows built from two-element string arrays, showing index 0 as the title
 * and index 1 as the URL. The adapter keeps the list it was given rather than a copy, so count and
 * rows follow that list's current contents. A row's position also serves as its item id.
 */
package com.valrovan.damingecg.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrovan.damingecg.R;

import java.util.List;

/**
 * Adapter for filling the list view with title/URL entries
 */
final class BookmarkAdapter extends BaseAdapter {

    private final Context context;
    private final List<String[]> titleURLs;

    BookmarkAdapter(Context context, List<String[]> titleURLs) {
        this.context = context;
        this.titleURLs = titleURLs;
    }

    @Override
    public int getCount() {
        return titleURLs.size();
    }

    @Override
    public Object getItem(int position) {
        return titleURLs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a LinearLayout is treated as a reusable row. A null convertView also fails this
        // check, so the first rows are always inflated fresh.
        if (!(convertView instanceof LinearLayout)) {
            // Passing false lets the parent supply layout params while the list view attaches the
            // row itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.bookmark_picker_list_item, parent, false);
        }
        String[] titleAndURL = titleURLs.get(position);
        ((TextView) convertView.findViewById(R.id.bookmark_title)).setText(titleAndURL[0]);
        ((TextView) convertView.findViewById(R.id.bookmark_url)).setText(titleAndURL[1]);
        return convertView;
    }
}
