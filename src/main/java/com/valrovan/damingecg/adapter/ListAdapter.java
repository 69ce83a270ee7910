/*
 * Backs a dialog list in one of two modes chosen by the constructor: OrganData items showing their
 * names, or plain strings. The flag field picks which list every method reads.
 */
package com.valrovan.damingecg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.data.OrganData;

import java.util.List;

// 对话框适配器
public class ListAdapter extends BaseAdapter {
    Context context;
    List<OrganData> data;
    List<String> dataStr;
    /**
     * False reads data and true reads dataStr. Each constructor fills only one of the two lists
     * and leaves the other null.
     */
    boolean flag = false;

    public ListAdapter(Context context, List<OrganData> data) {
        this.context = context;
        this.data = data;
    }

    public ListAdapter(Context context, List<String> dataStr,boolean flag) {
        this.context = context;
        this.dataStr = dataStr;
        this.flag = flag;
    }

    @Override
    public int getCount() {
        // Returns 0 when the selected list is null, so an empty dialog shows no rows.
        if(!flag){
            if (null != data) {
                return data.size();
            } else {
                return 0;
            }
        }else{
            if (null != dataStr) {
                return dataStr.size();
            } else {
                return 0;
            }
        }
    }

    @Override
    public Object getItem(int position) {
        if(!flag){
            // Not guarded against null: the caller must have supplied the list for the current
            // mode.
            return data.get(position);
        }else{
            return dataStr.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // Uses the row index as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        View view = convertView;

        // An exception while binding is printed and the view is returned as it stands, so the list
        // keeps drawing the other rows.
        try {
            if (null != convertView) {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            else {
                view = null;
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.item_dialog_list, null, false);
                viewHolder.dataTv = (TextView) view.findViewById(R.id.item_dialog_list_tv);
                view.setTag(viewHolder);
            }
            if(!flag){
                viewHolder.dataTv.setText(data.get(position).getName());
            }else{
                viewHolder.dataTv.setText(dataStr.get(position));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    class ViewHolder {
        TextView dataTv;
    }
}
