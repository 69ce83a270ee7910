/*
 * Shows the articles of one health topic as cards in a RecyclerView with pull-to-refresh. The
 * topic is picked by the integer extra KNOWLEDGETYPE: 0 sport, 1 diet, 2 sleep, 3 heart health,
 * default 0. onCreate sets up the list and the refresh spinner, then InitSource builds the titled
 * toolbar and the per-topic resource tables, then InitGoodsList copies one topic's resource ids
 * into reusable Goods objects. That order matters because InitGoodsList reads the tables
 * InitSource fills. A refresh reruns InitGoodsList after a two-second pause.
 */
package com.valrovan.damingecg.activity;

import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.adapter.ShopItemRecycleAdapter;
import com.valrovan.damingecg.data.Goods;

import java.util.ArrayList;
import java.util.List;

public class ShowKonwledgeActivity extends AppCompatActivity {

    public static final String KNOWLEDGETYPE = "knowledge_type";
    /**
     * Topic index into Title and the four resource lists; only 0 to 3 are valid, and any other
     * value throws when indexed.
     */
    private int mKnowledgeType;

    /**
     * Three reusable items whose image, title, outline and content ids are overwritten by
     * InitGoodsList, so no topic may list more than three articles.
     */
    private Goods[] goods = {new Goods("心脑舒",R.drawable.flower),
            new Goods("心脑舒",R.drawable.flower),
            new Goods("心脑舒",R.drawable.flower)};
    /**
     * Shown list; InitGoodsList clears and refills this same object rather than replacing it.
     */
    private List<Goods> GoodsList = new ArrayList<Goods>();
    private ShopItemRecycleAdapter ShpItemAdpt;
    private SwipeRefreshLayout swipeRefreshLayout;

    //运动信息源
    private int[] ArraySportImageId = { R.drawable.sport , R.drawable.run};
    private int[] ArraySportTitle = { R.string.art_sport_title_1, R.string.art_sport_title_2};
    private int[] ArraySportOutLine = {R.string.art_sport_outline_1, R.string.art_sport_outline_2 };
    private int[] ArraySportContent = {R.string.art_sport_content_1, R.string.art_sport_content_2};
    //饮食内容源
    private int[] ArrayFoodImageId = {R.drawable.fruit, R.drawable.vegetables, R.drawable.porridge};
    private int[] ArrayFoodTitle = { R.string.art_food_title_1, R.string.art_food_title_2, R.string.art_food_title_3};
    private int[] ArrayFoodOutLine = {R.string.art_food_outline_1, R.string.art_food_outline_2, R.string.art_food_outline_3 };
    private int[] ArrayFoodContent = {R.string.art_food_content_1, R.string.art_food_content_2, R.string.art_food_content_3 };
    //睡眠内容源
    private int[] ArraySleepImageId = {R.drawable.alarm, R.drawable.babysleep, R.drawable.deepnight};
    private int[] ArraySleepTitle = { R.string.art_sleep_title_1, R.string.art_sleep_title_2, R.string.art_sleep_title_3 };
    private int[] ArraySleepOutLine = {R.string.art_sleep_outline_1, R.string.art_sleep_outline_2, R.string.art_sleep_outline_3 };
    private int[] ArraySleepContent = {R.string.art_sleep_content_1, R.string.art_sleep_content_2, R.string.art_sleep_content_3};
    //心脏健康内容源
    private int[] ArrayImageId = {R.drawable.zaobo, R.drawable.shichan, R.drawable.fangchan};
    private int[] ArrayTitle = { R.string.art_heart_title_1, R.string.art_heart_title_2, R.string.art_heart_title_3};
    private int[] ArrayOutLine = {R.string.art_heart_outline_1, R.string.art_heart_outline_2, R.string.art_heart_outline_3 };
    private int[] ArrayContent = {R.string.art_heart_content_1, R.string.art_heart_content_2, R.string.art_heart_content_3 };

    //列表
    private List<int []> ImageList;
    /**
     * ImageList, TitleList, OutLineList and ContentList each hold one array per topic, appended by
     * InitSource in sport, diet, sleep, heart order so the position equals mKnowledgeType; the
     * arrays of one topic are parallel and must have equal length.
     */
    private List<int []> TitleList;
    private List<int []> OutLineList;
    private List<int []> ContentList;

    /**
     * Toolbar titles, in the same topic order as the resource lists.
     */
    private String[] Title = {"运动","饮食","睡眠","心脏健康"};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_konwledge);
        mKnowledgeType = getIntent().getIntExtra(KNOWLEDGETYPE,0);
        RecyclerView mRecycleView = (RecyclerView)findViewById(R.id.showknowledge_rcycleView);
        mRecycleView.setLayoutManager(new LinearLayoutManager(this));
        ShpItemAdpt = new ShopItemRecycleAdapter(GoodsList);
        mRecycleView.setAdapter(ShpItemAdpt);

        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.showknowledge_swipeLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.ysf_theme_color_normal);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshGoods();
            }
        });


        // Must run before InitGoodsList, which reads the lists this fills.
        InitSource();
        InitGoodsList();


    }

    void refreshGoods()
    {
        // The two-second sleep runs off the main thread so the UI stays responsive while the
        // spinner shows; an interrupt only prints the trace, and the rebuild still follows.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The adapter and the spinner are views, so the rebuild and the change
                // notification are posted back to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        InitGoodsList();
                        ShpItemAdpt.notifyDataSetChanged();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });

            }
        }).start();
    }


    void InitSource()
    {

        Toolbar toolbar = (Toolbar)findViewById(R.id.knowledge_titleToolBar);
        ActionBar.LayoutParams lp  = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT,Gravity.CENTER);
        // Custom title bar layout, centred by lp; its back button finishes the activity through
        // listener.
        View    view = LayoutInflater.from(this).inflate(R.layout.actionbar_layout, null);
        TextView titleText = (TextView)view.findViewById(R.id.actionbar_title);
        titleText.setText(Title[mKnowledgeType]);
        Button btn = (Button)view.findViewById(R.id.bar_back_btn);
        btn.setOnClickListener(listener);

        CollapsingToolbarLayout mColLayout = (CollapsingToolbarLayout)findViewById(R.id.show_knowledge_ToolbarLayout);

        // The toolbar must be installed before getSupportActionBar can return it; the null check
        // skips setup when no action bar is available.
        setSupportActionBar(toolbar);


        ActionBar mActionBar = getSupportActionBar();
        if(mActionBar != null)
        {

            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setCustomView(view,lp);
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }

        // Lists are only created when null and are then appended to, so each call adds another
        // four entries; one call per activity keeps indices 0 to 3 aligned with the topics.
        if (ImageList == null) ImageList = new ArrayList<>();

        ImageList.add(ArraySportImageId);
        ImageList.add(ArrayFoodImageId);
        ImageList.add(ArraySleepImageId);
        ImageList.add(ArrayImageId);

        if (TitleList == null) TitleList = new ArrayList<>();

        TitleList.add(ArraySportTitle);
        TitleList.add(ArrayFoodTitle);
        TitleList.add(ArraySleepTitle);
        TitleList.add(ArrayTitle);

        if (OutLineList == null) OutLineList = new ArrayList<>();
        OutLineList.add(ArraySportOutLine);
        OutLineList.add(ArrayFoodOutLine);
        OutLineList.add(ArraySleepOutLine);
        OutLineList.add(ArrayOutLine);

        if (ContentList == null) ContentList = new ArrayList<>();
        ContentList.add(ArraySportContent);
        ContentList.add(ArrayFoodContent);
        ContentList.add(ArraySleepContent);
        ContentList.add(ArrayContent);


    }


    void InitGoodsList()
    {
        GoodsList.clear();

        // Loop length comes from the topic's image array; for example, type 0 has two images, so
        // goods[0] and goods[1] are filled and goods[2] is left out, while types 1 to 3 fill all
        // three.
        for (int i = 0; i < ImageList.get(mKnowledgeType).length; i++)
        {
            goods[i].setImageId(ImageList.get(mKnowledgeType)[i]);
            goods[i].setTitleId(TitleList.get(mKnowledgeType)[i]);
            goods[i].setOutLine(OutLineList.get(mKnowledgeType)[i]);
            goods[i].SetInfo(ContentList.get(mKnowledgeType)[i]);

            // Heart-health articles (type 3) get load type 0; all others get 1.
            if (mKnowledgeType == 3){
                goods[i].setLoadType(0);
            }else{
                goods[i].setLoadType(1);

            }

            GoodsList.add(goods[i]);
        }

    }


    /**
     * Handles the custom back button; clicks from any other view are ignored.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.bar_back_btn)
                finish();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // The up arrow enabled in InitSource closes the activity; other items fall through to
            // the superclass.
            case  android.R.id.home:
                finish();
                return true;
            default:
        }
        return super.onOptionsItemSelected(item);
    }
}
