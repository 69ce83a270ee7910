/*
 * Shows the knowledge screen: an image banner that turns by itself, a pull-to-refresh list of
 * three articles built from drawable and string resources, and four category buttons that each
 * open ShowKonwledgeActivity with a different knowledge_type. onCreateView wires every view and
 * starts the banner, and onResume and onPause then restart and stop its timer. Pressing back twice
 * within 2000 ms ends the session: a worker thread reports an exit login status through the socket
 * requester, a STOP_SERVICE broadcast goes out, and the login screen is started. A refresh waits
 * two seconds on a worker thread, then refills the same list the adapter holds.
 */
package com.valrovan.damingecg.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.valrovan.damingecg.R;
import com.valrovan.damingecg.activity.LoginActivity;
import com.valrovan.damingecg.activity.MainFragmentActivity;
import com.valrovan.damingecg.activity.ShowKonwledgeActivity;
import com.valrovan.damingecg.adapter.ShopItemRecycleAdapter;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.data.Goods;
import com.valrovan.damingecg.global.SettingInfo;
import com.valrovan.damingecg.utils.UIUtil;
import com.valrovan.damingecg.view.LocalImageView;

import java.util.ArrayList;
import java.util.List;

//知识库界面
public class KnowledgeStore extends Fragment {

    /**
     * Bundle keys shared by newInstance and onCreate; the framework keeps the arguments Bundle
     * when it re-creates the fragment, so both values come back after a restart.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public ConvenientBanner vp_item_goods_img;
    private Button mPayButton;
    private ShopItemRecycleAdapter ShpItemAdpt;
    private DrawerLayout mDrawerLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private List<Goods> GoodsList = new ArrayList<>();
    private List<Integer> localImage = new ArrayList<>();
    /**
     * The three Goods objects that InitGoodsList reuses; it overwrites the name and drawable given
     * here, and it indexes three-entry resource arrays with goods.length, so the two counts must
     * match.
     */
    private Goods[] goods = {new Goods("心脑舒", R.drawable.flower), new Goods("心脑舒", R.drawable.flower),
            new Goods("心脑舒", R.drawable.flower),};

    private String mParam1;
    private String mParam2;
    private SetLoginStatusThread slst;

    /**
     * Maps each category button to a knowledge_type code: sport 0, food 1, sleep 2, heart 3; any
     * other view id does nothing.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = null;
            switch (v.getId()) {
                case R.id.k_sport_btn:
                    intent = new Intent(getActivity(), ShowKonwledgeActivity.class);
                    intent.putExtra("knowledge_type", 0);
                    getActivity().startActivity(intent);
                    break;
                case R.id.k_sleep_btn:
                    intent = new Intent(getActivity(), ShowKonwledgeActivity.class);
                    intent.putExtra("knowledge_type", 2);
                    getActivity().startActivity(intent);
                    break;
                case R.id.k_food_btn:
                    intent = new Intent(getActivity(), ShowKonwledgeActivity.class);
                    intent.putExtra("knowledge_type", 1);
                    getActivity().startActivity(intent);
                    break;
                case R.id.k_heart_btn:
                    intent = new Intent(getActivity(), ShowKonwledgeActivity.class);
                    intent.putExtra("knowledge_type", 3);
                    getActivity().startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Time of the last back press that showed the exit toast; it starts at construction time, so a
     * back press within 2000 ms of the fragment being created exits at once.
     */
    private long exitTime = System.currentTimeMillis();
    private View.OnKeyListener keyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only ACTION_DOWN counts, so one press, which also delivers ACTION_UP, is seen once;
            // returning true consumes the back key, and every other event returns false and passes
            // on.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Example: a press at time t shows the toast and sets exitTime to t; a press
                    // at t+1500 gives 1500, not above 2000, so it exits; a press at t+2500 only
                    // shows the toast again.
                    if (System.currentTimeMillis() - exitTime > 2000) {
                        UIUtil.setToast(getActivity(), BaseApplication.resource.getString(R.string.exit_app));
                        exitTime = System.currentTimeMillis();
                    } else {
                        // The status report runs on its own thread; the service stop, the login
                        // screen and the back navigation follow at once without waiting for it.
                        slst = new SetLoginStatusThread(MainFragmentActivity.LOGIN_STATUS_EXIT);
                        slst.start();
                        // 发广播停止服务
                        getActivity().sendBroadcast(new Intent("STOP_SERVICE"));
                        getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
                        getActivity().onBackPressed();
                    }

                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Factory that packs both strings into the arguments Bundle, which onCreate reads back.
     */
    public static KnowledgeStore newInstance(String param1, String param2) {
        KnowledgeStore fragment = new KnowledgeStore();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        //开始自动翻页
        vp_item_goods_img.startTurning(4000);
    }

    @Override
    public void onPause() {
        super.onPause();
        //停止翻页
        vp_item_goods_img.stopTurning();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_konwledge_store, container, false);

        //初始化页面
        v.setFocusable(true);
        // A view's OnKeyListener only receives key events while that view has focus, so the root
        // is made focusable, also in touch mode, and requests focus before the back-key listener
        // is set.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(keyListener);
        RecyclerView Goods_RecycleView = (RecyclerView) v.findViewById(R.id.knowledge_rcycleView);
        vp_item_goods_img = (ConvenientBanner) v.findViewById(R.id.vp_item_goods_img);

        //设置轮播图可以切换的小圆点
        vp_item_goods_img.setPageIndicator(new int[]{R.mipmap.index_white, R.mipmap.index_red});
        //设置居中
        vp_item_goods_img.setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL);

        // setRecyclePlay needs vp_item_goods_img assigned above, and InitGoodsList must fill
        // GoodsList before the adapter receives it.
        setRecyclePlay();
        InitGoodsList();
        //布局设置回感适配器
        LinearLayoutManager mylayoutManager = new LinearLayoutManager(getActivity());
        Goods_RecycleView.setLayoutManager(mylayoutManager);
        // The adapter is given GoodsList itself, so a refresh that clears and refills this same
        // list only needs notifyDataSetChanged.
        ShpItemAdpt = new ShopItemRecycleAdapter(GoodsList);
        Goods_RecycleView.setAdapter(ShpItemAdpt);

        //刷新控件
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.knowledge_swipeLayout);

        //设置刷新小圆圈颜色
        swipeRefreshLayout.setColorSchemeResources(R.color.ysf_theme_color_normal);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshGoods();
            }
        });

        Button sportBtn = (Button) v.findViewById(R.id.k_sport_btn);
        sportBtn.setOnClickListener(listener);

        Button sleepBtn = (Button) v.findViewById(R.id.k_sleep_btn);
        sleepBtn.setOnClickListener(listener);

        Button foodBtn = (Button) v.findViewById(R.id.k_food_btn);
        foodBtn.setOnClickListener(listener);

        Button heartBtn = (Button) v.findViewById(R.id.k_heart_btn);
        heartBtn.setOnClickListener(listener);

        return v;
    }


    //取得轮播图的图片
    void setShowPic() {
        // Clearing first keeps exactly three banner images if this runs again.
        localImage.clear();
        localImage.add(R.drawable.banner1);
        localImage.add(R.drawable.banner2);
        localImage.add(R.drawable.banner3);
    }

    void setRecyclePlay(){
        setShowPic();
        // One LocalImageView holder is created per page of localImage; the chain shows the page
        // dots, turns every 2000 ms and allows manual swiping.
        vp_item_goods_img.setPages(
                new CBViewHolderCreator<LocalImageView>() {
                    @Override
                    public LocalImageView createHolder() {
                        return new LocalImageView();
                    }
                }, localImage).setPointViewVisible(true).startTurning(2000).setManualPageable(true);
    }

    void InitGoodsList() {
        // Parallel arrays: entry i of each gives the drawable and the three strings for goods[i].
        int Image[] = {R.drawable.zaobo, R.drawable.shichan, R.drawable.fangchan};
        int Title[] = {R.string.art_heart_title_1, R.string.art_heart_title_2, R.string.art_heart_title_3};
        int OutLine[] = {R.string.art_heart_outline_1, R.string.art_heart_outline_2, R.string.art_heart_outline_3};
        int aboutInfo[] = {R.string.art_heart_content_1, R.string.art_heart_content_2, R.string.art_heart_content_3};
        // Clearing before refilling keeps the list at three entries when refresh calls this again;
        // the same objects are re-added with the same values.
        GoodsList.clear();
        for (int i = 0; i < goods.length; ++i) {
            goods[i].setImageId(Image[i]);
            goods[i].setTitleId(Title[i]);
            goods[i].setOutLine(OutLine[i]);
            goods[i].SetInfo(aboutInfo[i]);
            goods[i].setLoadType(0);
            GoodsList.add(goods[i]);

        }
    }

    /**
     * Waits 2000 ms off the UI thread, then rebuilds the list and stops the refresh spinner. The
     * adapter and SwipeRefreshLayout must only be touched on the UI thread, hence the post to the
     * layout, which needs no activity: the user may have left the screen by then.
     */
    void refreshGoods() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt only prints the stack trace; the rebuild is still posted.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                swipeRefreshLayout.post(new Runnable() {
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

    /**
     * Builds SettingInfo for the current user name and returns true only when getUploadNetwork()
     * returns 1; it calls getActivity(), so it relies on the fragment still being attached when
     * the status thread runs.
     */
    public boolean isUploadWifiOnly() {

        SettingInfo settingInfo = new SettingInfo(getActivity(),
                BaseApplication.userData.myName);
        return settingInfo.getUploadNetwork() == 1;
    }

    /**
     * Sends one login status on its own thread so the network call stays off the UI thread; the
     * back-key handler starts it with the exit status.
     */
    class SetLoginStatusThread extends Thread {

        String status;

        public SetLoginStatusThread(String status) {
            super();
            this.status = status;
        }

        @Override
        public void run() {
            super.run();
            String json = "";
            try {
                // When the login mode is not online, nothing is sent.
                if (BaseApplication.userData.loginMode != BaseApplication.LOGIN_MODE_ONLINE) {
                    return;
                }
                // Example: for user name u1 and status s the string is
                // [{username:"u1",status:"s"}]; the keys are unquoted and the name is inserted as
                // is.
                json = "[{username:\"" + BaseApplication.userData.myName
                        + "\"," + "status:\"" + status + "\"}]";
                int networkType = BaseApplication.getNetworkType();
                // WiFi 直接上传，无网络不上传，其余类型按仅 WiFi 上传设置决定
                if (networkType == BaseApplication.NW_TYPE_WIFI) {
                    BaseApplication.getSocketRequester().send(
                            "setLoginStatus", json,
                            BaseApplication.getNetworkType());
                } else if (networkType != BaseApplication.NW_TYPE_NONE) {
                    if (!isUploadWifiOnly()) {
                        BaseApplication.getSocketRequester().send(
                                "setLoginStatus", json,
                                BaseApplication.getNetworkType());
                    }
                }

            } catch (Exception e) {
                // Any exception, including one from the send, ends the thread silently with no
                // retry.
                return;
            }
        }
    }
}
