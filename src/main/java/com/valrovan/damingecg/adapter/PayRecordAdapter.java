/*
 * Shows payment records in a list, mapping each record's type and status codes to text labels and
 * colours. Amount and time are shown as given.
 */
package com.valrovan.damingecg.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.data.PayRecord;

import java.util.List;

// 交易显示记录适配器
public class PayRecordAdapter extends BaseAdapter {
    private List<PayRecord> list;
    private Context context;

    public PayRecordAdapter(Context context, List<PayRecord> list) {
        super();
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list shows as empty rather than failing.
        return (list != null) ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Unlike getCount, this does not check for a null list.
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        View view = convertView;

        // The holder is created only when a row is inflated and is then reused from the view's
        // tag.
        if (null == convertView) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_pay_record, null);
            viewHolder.typeTv = (TextView) view.findViewById(R.id.item_pay_record_type_tv);
            viewHolder.statusTv = (TextView) view.findViewById(R.id.item_pay_record_status_tv);
            viewHolder.amountTv = (TextView) view.findViewById(R.id.item_pay_record_amount_tv);
            viewHolder.timeTv = (TextView) view.findViewById(R.id.item_pay_record_time_tv);
            view.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        String type = list.get(position).getType();
        String status = list.get(position).getStatus();
        // Type codes map to labels: "2", "3" and "4" give the custom service pack, "8" the monthly
        // device pack and "14" service renewal.
        if (type.equals("2") || type.equals("3") || type.equals("4")) {
            viewHolder.typeTv.setText(BaseApplication.resource.getString(R.string.custom_server_pack));
        }
        else if (type.equals("8")) {
            viewHolder.typeTv.setText(BaseApplication.resource.getString(R.string.month_machine_pack));
        }
        else if (type.equals("14")) {
            viewHolder.typeTv.setText(BaseApplication.resource.getString(R.string.server_renew));
        }
        // Status "1" shows as paid in blue (#007AFF) and "2" as awaiting payment in amber
        // (#F2B422).
        if (status.equals("1")) {
            viewHolder.statusTv.setTextColor(Color.parseColor("#007AFF"));
            viewHolder.statusTv.setText(BaseApplication.resource.getString(R.string.already_pay));
        }
        else if (status.equals("2")) {
            viewHolder.statusTv.setTextColor(Color.parseColor("#F2B422"));
            viewHolder.statusTv.setText(BaseApplication.resource.getString(R.string.wait_pay));
        }
        // The amount string is shown with a leading plus sign, for example "30" becomes "+30".
        viewHolder.amountTv.setText("+" + list.get(position).getAmount());
        viewHolder.timeTv.setText(list.get(position).getTime());
        return view;
    }

    class ViewHolder {
        TextView typeTv, statusTv, amountTv, timeTv;
    }
}
