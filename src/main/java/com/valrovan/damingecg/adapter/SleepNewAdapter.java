/*
 * Lists sleep sections stored as one JSON array string in shared preferences. load parses that
 * string into a list of JSONObjects at construction and again on every notifyDataSetChanged.
 * getView fills four text fields of a row from each object's keys.
 */
package com.valrovan.damingecg.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valrovan.damingecg.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The sleep screen's list of sleep sections: number, fell asleep, woke, valid sleep. The
 * sections are the ones stored in "sleepData_llx"/"sleepList" (id, beginDate, endDate,
 * effectiveDate), the same the sleep-quality dialog shows; notifyDataSetChanged reads them again.
 */
public class SleepNewAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final SharedPreferences sp;
    private final List<JSONObject> sections = new ArrayList<JSONObject>();

    public SleepNewAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        sp = context.getSharedPreferences("sleepData_llx", Context.MODE_PRIVATE);
        // Loaded at once so getCount is right before any notifyDataSetChanged.
        load();
    }

    private void load() {
        // Cleared first so a reload replaces the sections instead of adding a second copy. On a
        // parse error the list stays empty, or keeps the entries read before the bad one.
        sections.clear();
        try {
            // A missing key reads as "[]", so no stored data gives zero rows.
            JSONArray array = new JSONArray(sp.getString("sleepList", "[]"));
            for (int i = 0; i < array.length(); i++) {
                sections.add(array.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Reread before the base call, so the list redraws from the stored data and not from the
        // old copy.
        load();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return sections.size();
    }

    @Override
    public Object getItem(int position) {
        return sections.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with the parent but not attached, so the layout's parameters apply; a
            // recycled row is simply refilled below.
            convertView = inflater.inflate(R.layout.dialog_sleep_quality_item, parent, false);
        }
        // optString gives "" for a missing key, so a section lacking a field shows an empty cell
        // and does not throw.
        JSONObject section = sections.get(position);
        ((TextView) convertView.findViewById(R.id.dialog_sleep_index_tv)).setText(section.optString("id"));
        ((TextView) convertView.findViewById(R.id.dialog_sleep_start_tv)).setText(section.optString("beginDate"));
        ((TextView) convertView.findViewById(R.id.dialog_sleep_wake_tv)).setText(section.optString("endDate"));
        ((TextView) convertView.findViewById(R.id.dialog_sleep_valid_tv)).setText(section.optString("effectiveDate"));
        return convertView;
    }
}
