/*
 * Shows each string of a caller-owned list as one row of the item_praise layout, reusing recycled
 * rows through a ViewHolder kept in the view's tag.
 */
package com.valrovan.damingecg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valrovan.damingecg.R;

import java.util.ArrayList;

/**
 * One row of text per string of the given list, in list order.
 */
public class PraiseAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<String> list;

    public PraiseAdapter(Context context, ArrayList<String> list) {
        this.list = list;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its TextView found once; a recycled row gets its holder back
        // from the tag, so findViewById is not repeated.
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated with a null parent, so the layout parameters of the row's root in XML are
            // not applied.
            convertView = inflater.inflate(R.layout.item_praise, null);
            holder.textView = (TextView) convertView.findViewById(R.id.item_praise_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Set on every call, new row or recycled, so a reused row never keeps the text of the
        // position it showed before.
        holder.textView.setText(list.get(position));
        return convertView;
    }

    class ViewHolder {
        TextView textView;
    }
}
