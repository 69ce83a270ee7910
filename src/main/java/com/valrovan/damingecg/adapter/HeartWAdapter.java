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
 * One line of text per row, for the heart-rate and exception lists. Rows are added with addItem;
 * the caller calls notifyDataSetChanged.
 */
public class HeartWAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<String> items = new ArrayList<String>();

    public HeartWAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void addItem(String item) {
        items.add(item);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_heart_w, null);
            holder.textView = (TextView) convertView.findViewById(R.id.item_heart_w_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.textView.setText(items.get(position));
        return convertView;
    }

    class ViewHolder {
        TextView textView;
    }
}
