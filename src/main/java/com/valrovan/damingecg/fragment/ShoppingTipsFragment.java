package com.valrovan.damingecg.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.adapter.ShopItemRecycleAdapter;
import com.valrovan.damingecg.data.Goods;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ShoppingTipsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ShoppingTipsFragment extends Fragment {

    private List<Goods> GoodsList= new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;//刷新布局
    private DrawerLayout mDrawerLayout;
    private ShopItemRecycleAdapter ShpItemAdpt;
    private Button mPayButton;
    /**
     * InitGoodsList reads indices 0 to 4 of this array, so it must keep at least five entries.
     */
    private Goods[] goods={new Goods("心脑舒",R.drawable.flower),new Goods("心脑舒",R.drawable.flower),
            new Goods("心脑舒",R.drawable.flower),new Goods("心脑舒",R.drawable.flower),
            new Goods("心脑舒",R.drawable.flower)
    };



    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    public ShoppingTipsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ShoppingTipsFragment.
     */
    public static ShoppingTipsFragment newInstance(String param1, String param2) {
        // Parameters go into the arguments Bundle rather than fields, so Android restores them
        // when it recreates the fragment.
        ShoppingTipsFragment fragment = new ShoppingTipsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the plain constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_shopping_tips, container, false);

        RecyclerView ShpRView = view.findViewById(R.id.shop_rcycleView);
        InitGoodsList();
        // Two columns, so the five items fill three rows.
        GridLayoutManager layoutManager=new GridLayoutManager(getActivity(),2);
        ShpRView.setLayoutManager(layoutManager);
        // The adapter is given this list object; refreshing refills the same list rather than
        // replacing it.
        ShpItemAdpt=new ShopItemRecycleAdapter(GoodsList);
        ShpRView.setAdapter(ShpItemAdpt);

        /*
         * 下拉刷新
         */
        swipeRefreshLayout=(SwipeRefreshLayout)view.findViewById(R.id.shop_swipeLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.ysf_theme_color_normal);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh( ) {
                refreshGoods();
            }
        });
        return view;
    }

    void InitGoodsList(){
        // Clearing first keeps the list at exactly five entries across the first view creation and
        // every later refresh.
        GoodsList.clear();
        for(int i=0;i<5;i++){
            GoodsList.add(goods[i]);
            // The same Goods instances are re-added and updated each call; no new objects are
            // made. The card shows and GoodActivity opens the resource ids, as a local article.
            goods[i].setTitleId(R.string.shop_goods_title);
            goods[i].setOutLine(R.string.shop_goods_outline);
            goods[i].SetInfo(R.string.shop_goods_content);
            goods[i].setLoadType(1);
        }
    }

    void refreshGoods(){

        // Waits 2000 ms off the main thread, then hands the list rebuild and view updates back to
        // the UI thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try{
                    Thread.sleep(2000);
                }catch (InterruptedException e){
                    // An interruption is only logged; the refresh still goes ahead.
                    e.printStackTrace();
                }
                // The fragment may have been detached while sleeping
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        InitGoodsList();
                        ShpItemAdpt.notifyDataSetChanged();
                        // Stops the refresh spinner only after the list and adapter have been
                        // updated.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        }).start();
    }
    private View.OnClickListener  listener = new View.OnClickListener  () {
        @Override
        public void onClick(View v) {
            int i=v.getId();
        }


    };

}
