/*
 * Backs a RecyclerView of shop cards from a list of Goods, where each card shows a title, a button
 * background image and an outline text, all taken as resource ids. Tapping a card opens
 * GoodActivity with the tapped item's ids in the Intent. The list is held by reference, so its
 * contents at bind time and at click time decide what is shown and what is sent.
 */
package com.valrovan.damingecg.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valrovan.damingecg.R;
import com.valrovan.damingecg.activity.GoodActivity;
import com.valrovan.damingecg.data.Goods;

import java.util.List;

public class ShopItemRecycleAdapter extends RecyclerView.Adapter<ShopItemRecycleAdapter.ViewHolder> {
    /**
     * Taken from the first parent seen in onCreateViewHolder and then reused both for inflating
     * cards and for starting GoodActivity; it stays null until the first holder is created.
     */
    private Context             mContext;               //界面的context
    private List<Goods>         mGoodsList;

    static class ViewHolder extends RecyclerView.ViewHolder {
        CardView    shpCardView;
        Button shpImgv;
        TextView    shpTxt;
        TextView    outlineTxt;

        public ViewHolder(View viewCard) {
            super(viewCard);
            shpCardView = (CardView) viewCard;
            // The goods image is shown as this button's background rather than in an ImageView.
            shpImgv     = (Button)       viewCard.findViewById(R.id.shop_img);
            shpTxt      = (TextView)  viewCard.findViewById(R.id.shop_tv);
            outlineTxt  = (TextView)  viewCard.findViewById(R.id.shop_outline);
        }
    }

    public ShopItemRecycleAdapter(List<Goods> goodsList) {
        mGoodsList = goodsList;

    }

    /*
     * note: 实例化子项的view，利用ViewHolder容器储存该view的实例
     */
    @Override
    public ShopItemRecycleAdapter.ViewHolder onCreateViewHolder(ViewGroup viewRoup, int i) {
        if (mContext == null) {
            mContext = viewRoup.getContext();
        }

        View view = LayoutInflater.from(mContext).inflate(R.layout.item_shopping, viewRoup,
            false);
        final ViewHolder holder = new ViewHolder(view);
        // The listener is attached once per holder and looks up its position only when tapped, so
        // a recycled card opens whichever item it shows at that moment.
        holder.shpCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                Goods good = mGoodsList.get(position);
                Intent intentGoodActivity = new Intent(mContext, GoodActivity.class);
                // Four extras carry the title, image and content ids plus the load type from
                // Goods, under the keys the receiving activity has to read.
                intentGoodActivity.putExtra("good_title", good.getTitleId());
                intentGoodActivity.putExtra("good_image", good.getImageId());
                intentGoodActivity.putExtra("good_content", good.getInfoId());
                intentGoodActivity.putExtra("content_type", good.getLoadType());
                mContext.startActivity(intentGoodActivity);
            }
        });

        return holder;
    }

    /*
     * note: 对子项的属性进行控制
     * @param holder 子item的容器类实例
     * @param arg1 子item的位置，其对应Goods类的属性控制子item的属性
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int arg1) {
        Goods good = mGoodsList.get(arg1);
        // A title id of 0 skips binding entirely, so the card keeps whatever text and background
        // its views held before.
        if(good.getTitleId() == 0)
            return;
        holder.shpTxt.setText(good.getTitleId());
        holder.shpImgv.setBackgroundResource(good.getImageId());
        holder.outlineTxt.setText(good.getOutLineId());
    }

    @Override
    public int getItemCount() {
        return mGoodsList.size();
    }

}
