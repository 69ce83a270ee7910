/*
 * Shows up to five saved heart-rate record strings as a vertical list. onCreate creates
 * metaDataList, fills it through InitDataList from the private SharedPreferences file
 * "HeartRateRecord", and only then hands it to HeartRateRecordDataAdapter.
 */
package com.valrovan.damingecg.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.adapter.HeartRateRecordDataAdapter;
import com.valrovan.damingecg.data.heartRecordData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShowHeartRecordActivity extends Activity{


    private List<heartRecordData> metaDataList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_heart_record);

        RecyclerView mRecycleView = (RecyclerView)findViewById(R.id.record_recycleView);
        mRecycleView.setLayoutManager(new LinearLayoutManager(this));

        // Must exist before InitDataList, which appends to it.
        metaDataList = new ArrayList<>();
        InitDataList();
        HeartRateRecordDataAdapter mAdaptr = new HeartRateRecordDataAdapter(metaDataList);
        mRecycleView.setAdapter(mAdaptr);


    }


    //////////////////////////////////////////////////////////////////private method //
    private void InitDataList()
    {
        ArrayList<String> recordStr = new ArrayList<>();

        SharedPreferences data = getSharedPreferences("HeartRateRecord",MODE_PRIVATE);
        String[] dateList = new String[5];
        // Reads keys recordSeq1 to recordSeq5; a missing key yields the literal "null" and is
        // skipped, so a stored value of "null" is dropped too.
        for (int i = 1; i <= 5 ;i++)
        {
            dateList[i-1] = data.getString("recordSeq"+"" + i,"null");

            if(!dateList[i-1].equals("null"))
            {
                recordStr.add(dateList[i-1]);
            }
            Log.e("timeTips","InitDataList: " + dateList[i-1] );
        }

        // Natural String order, so "10" sorts before "9".
        Collections.sort(recordStr);

        for (String timeStr:
             recordStr) {
            heartRecordData  metaData = new heartRecordData(timeStr);

            metaDataList.add(metaData);
            Log.e("timeTips","Add DataList: " + timeStr );
        }



    }
}
