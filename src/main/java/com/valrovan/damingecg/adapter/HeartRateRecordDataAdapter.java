/*
 * Binds a list of heart-rate records to a RecyclerView, one date line per record. Tapping a line
 * opens PlayHeartRecordActivity with that record's date text.
 */
package com.valrovan.damingecg.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.activity.PlayHeartRecordActivity;
import com.valrovan.damingecg.data.heartRecordData;

import java.util.List;

public class HeartRateRecordDataAdapter extends RecyclerView.Adapter<HeartRateRecordDataAdapter.ViewHolder> {
    private String sLightBlue = "#53868B";
    private Context mContext;
    private List<heartRecordData> mRecordList;

    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView m_date_txt;


        public ViewHolder(View view) {
            super(view);
            m_date_txt = (TextView) view.findViewById(R.id.heartrate_record_tip);

        }

    }

    /**
     * Keeps the caller's list reference and logs its size, so recordList must be non-null. Later
     * changes to that list show up after the caller notifies the adapter.
     */
    public HeartRateRecordDataAdapter(List<heartRecordData> recordList) {
        mRecordList = recordList;
        Log.e("timeTips", "mRecordList Size: " +mRecordList.size());

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context is taken from the first parent and reused to start the activity from every
        // row.
        if (mContext ==  null) {
            mContext = parent.getContext();
        }


        View view =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.heartraterecordtips, parent, false);

        final ViewHolder holder = new ViewHolder(view);

        // The listener is attached once per holder and looks up the position at tap time, so a
        // recycled holder opens the record it currently shows.
        holder.m_date_txt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int pos = holder.getAdapterPosition();
                // No position between a change of the list and the next layout: the tap is ignored.
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }

                heartRecordData record = mRecordList.get(pos);

               Intent intent = new Intent(mContext, PlayHeartRecordActivity.class);
                // The activity receives only the date text under "RECORD_TIME_TIPS", not the
                // record object.
                intent.putExtra("RECORD_TIME_TIPS", record.getDateTxt());
                mContext.startActivity(intent);

            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // The date text is the only field drawn for each record.
        heartRecordData record = mRecordList.get(position);

        holder.m_date_txt.setText(record.getDateTxt());



    }


    @Override
    public int getItemCount() {
        return mRecordList.size();
    }
}
