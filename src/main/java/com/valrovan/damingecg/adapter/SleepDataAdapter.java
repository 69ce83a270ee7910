/*
 * Shows one row per SleepMetaData in a RecyclerView, each with a date, a weekday, a total sleep
 * text and a sleep detail text. The row at adapter position 0 is drawn with a blue date circle and
 * blue text, and every other row is drawn gray. Because row views are recycled between positions,
 * each branch of the bind resets the colors and backgrounds that the other branch changes. The
 * list is kept by reference, and its size is read on every getItemCount call.
 */
package com.valrovan.damingecg.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.data.SleepMetaData;

import java.util.Calendar;
import java.util.List;

public class SleepDataAdapter extends RecyclerView.Adapter<SleepDataAdapter.ViewHolder> {

    /**
     * Hex color strings that are parsed with Color.parseColor on every bind. The blue marks the
     * first row, and the dark gray is the normal text color that other rows restore.
     */
    private String sLightBlue = "#53868B";
    private String sDarkGray = "#212121";  // 布局中文字的颜色

    private Calendar mClender;
    private List<SleepMetaData> mSleepMetaList;

    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView m_date_txt;
        private TextView m_sleep_toal_txt;
        private TextView m_sleep_detail_txt;
        private TextView m_week_day;
        private TextView m_date_icon;
        private TextView m_total_sleep_icon;
        private TextView m_sleep_detail_icon;

        public ViewHolder(View viewCard) {
            super(viewCard);
            m_date_txt          = viewCard.findViewById(R.id.date_txt);
            m_sleep_toal_txt    = viewCard.findViewById(R.id.total_sleep_info);
            m_sleep_detail_txt  = viewCard.findViewById(R.id.sleep_detail_info);
            m_week_day          = viewCard.findViewById(R.id.weekday_txt);
            m_date_icon         = viewCard.findViewById(R.id.date_icon);
            m_total_sleep_icon  = viewCard.findViewById(R.id.total_sleep_icon);
            m_sleep_detail_icon = viewCard.findViewById(R.id.sleep_detail_icon);
        }
    }

    public SleepDataAdapter(List<SleepMetaData> sleepList) {
        mSleepMetaList = sleepList;
        mClender= Calendar.getInstance();
    }

    @Override
    public SleepDataAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
            int viewType) {

        // The row is inflated with the parent so its layout parameters resolve, but it is not
        // attached, because RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_sleep_info, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    /*
     * note: 对子项的属性进行控制
     * @param holder 子item的容器类实例
     * @param position 子item的位置，其对应SleepMetaData类的属性控制子item的属性
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder,
                                 int position) {
        SleepMetaData data = mSleepMetaList.get(position);
        // All four texts are set on every bind, so a recycled row never keeps another row's
        // values.
        holder.m_date_txt.setText(data.getDateTxt());
        holder.m_sleep_toal_txt.setText(data.getSleepTotalTxtId());
        holder.m_sleep_detail_txt.setText(data.getSleepDetailTxtId());
        holder.m_week_day.setText(data.getWeekDay());
        // The highlight follows adapter position rather than the data, so if items are inserted at
        // the front, the blue styling moves to whichever row is bound at position 0.
        if(position == 0) {  // 第一项的边框和文字颜色变为蓝色
            holder.m_date_icon.setBackgroundResource(R.drawable.cycle_blue);
            // Blue rows recolor the date and both sleep texts plus the total icon, and give a
            // recycled row's weekday label back the layout's look. The detail icon is not touched.
            holder.m_date_txt.setTextColor(Color.parseColor(sLightBlue));
            holder.m_sleep_toal_txt.setTextColor(Color.parseColor(sLightBlue));
            holder.m_sleep_detail_txt.setTextColor(Color.parseColor(sLightBlue));
            holder.m_total_sleep_icon.setTextColor(Color.parseColor(sLightBlue));
            holder.m_week_day.setBackgroundResource(0);
            holder.m_week_day.setTextColor(Color.parseColor(sDarkGray));
        } else {  // 其余项的边框和星期文字颜色为灰色
            // Gray rows change the date icon and the weekday label, and give the texts a blue row
            // recolored back the layout's color.
            holder.m_date_icon.setBackgroundResource(R.drawable.cycle_gray);
            holder.m_week_day.setBackgroundResource(R.drawable.cycle_gray);
            // Color.GRAY is the platform constant 0xFF888888, which is lighter than the dark gray
            // used for the other texts on this row.
            holder.m_week_day.setTextColor(Color.GRAY);
            holder.m_date_txt.setTextColor(Color.parseColor(sDarkGray));
            holder.m_sleep_toal_txt.setTextColor(Color.parseColor(sDarkGray));
            holder.m_sleep_detail_txt.setTextColor(Color.parseColor(sDarkGray));
            holder.m_total_sleep_icon.setTextColor(Color.parseColor(sDarkGray));
        }
    }

    @Override
    public int getItemCount() {
        return mSleepMetaList.size();
    }

}
