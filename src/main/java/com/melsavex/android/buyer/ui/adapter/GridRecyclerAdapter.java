/*
 * Binds image URL strings to item_grid cells that show the picture through Glide and a tick view
 * toggled by taps. One TreeMap of selected positions is shared by every bound cell: binding draws
 * each tick from it, clicking adds or removes the cell's key, and the listener is handed the map
 * after each change. An image tap starts ShowImageActivity with the cell's position and URL.
 * Position 0 is selected automatically on its first bind only, so a listener set after that bind
 * misses the report.
 */
package com.melsavex.android.buyer.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.melsavex.android.buyer.R;
import com.melsavex.android.buyer.ui.ShowImageActivity;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GridRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPES_FOOTER = 1001;
    private boolean isShowLoad;
    private Context context;
    /**
     * Not copied: getData returns this same list, and getItemCount reads its size on every call.
     */
    private List<String> goodsesList;
    SelectImageListener selectImageListener;
    /**
     * Presence of a key means selected; every stored value is true, and keys iterate in ascending
     * position order.
     */
    private Map<Integer,Boolean> selectMap = new TreeMap<>();
    /** Set once position 0 has been bound and selected the first time. */
    private boolean firstBound;

    public GridRecyclerAdapter(Context context, List<String> goodsesList) {
        this.context = context;
        this.goodsesList = goodsesList;
    }

    @Override
    public int getItemCount() {
        return goodsesList.size();
    }

    public List<String> getData() {
        return goodsesList;
    }

    @Override
    public int getItemViewType(int position) {
        if(position == goodsesList.size()){
            return VIEW_TYPES_FOOTER;
        }
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            // Every holder uses the item_grid layout, and ViewHolder looks its views up once, so
            // later binds only reset images, ticks and listeners.
            View view = LayoutInflater.from(context).inflate(R.layout.item_grid, null);
            final RecyclerView.ViewHolder recyclerHolder = new ViewHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = recyclerHolder.getAdapterPosition();
                    if(position >= 0){
                    }
                }
            });
            return recyclerHolder;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder recyclerHolder, final int position) {
        try {
            final ViewHolder viewHolder = (ViewHolder) recyclerHolder;
            // A null view means the layout has no such id, and its block is skipped.
            if (viewHolder.image != null) {
                // Glide shows bg_mine_title while loading, then fades the fetched image in.
                Glide.with(context).load(goodsesList.get(position)).placeholder(R.mipmap.bg_mine_title)
                        .crossFade().into(viewHolder.image);
                viewHolder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent it = new Intent(context, ShowImageActivity.class);
                        // The click uses the position captured at bind, so the extras name the
                        // cell as it was bound.
                        it.putExtra("position",position);
                        it.putExtra("imgUrl",goodsesList.get(position));
                        context.startActivity(it);
                    }
                });
            }

            if (viewHolder.checkbox != null) {
                // A recycled cell shows the tick of the position it is bound to now.
                viewHolder.checkbox.setBackgroundResource(selectMap.containsKey(position) ? R.mipmap.cart_riadio_select : R.mipmap.cart_riadio);
                viewHolder.checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggle example: with keys {0, 2}, a click on cell 2 removes it, leaving
                        // {0}, and a second click puts 2 back.
                        if(!selectMap.containsKey(position)){
                            viewHolder.checkbox.setBackgroundResource(R.mipmap.cart_riadio_select);
                            selectMap.put(position,true);
                        }
                        else{
                            viewHolder.checkbox.setBackgroundResource(R.mipmap.cart_riadio);
                            selectMap.remove(new Integer(position));
                        }
                        if(selectImageListener != null){
                            // The same map instance is passed each time, so a listener holding it
                            // sees later changes.
                            selectImageListener.selectImageList(selectMap,position);
                        }
                    }
                });
            }

            // The first bind of position 0 adds it and notifies the listener, so the first image
            // starts selected, and a rebind leaves a user's deselection alone.
            if(position == 0 && !firstBound){
                // Setting the flag first keeps a rebind triggered from the callback from repeating
                // the selection.
                firstBound = true;
                viewHolder.checkbox.setBackgroundResource(R.mipmap.cart_riadio_select);
                selectMap.put(position,true);
                if(selectImageListener != null){
                    selectImageListener.selectImageList(selectMap,position);
                }
            }

        } catch (Exception e) {
            // Exceptions during binding, such as an out-of-range index, are printed, and the cell
            // is left unchanged.
            e.printStackTrace();
        }
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public ImageView checkbox;

        public ViewHolder(View itemView) {

            super(itemView);
            image = (ImageView)itemView.findViewById(R.id.image);
            checkbox = (ImageView) itemView.findViewById(R.id.checkbox);
        }
    }

    public void setSelectImageListener(SelectImageListener selectImageListener){
        // Overwrites any previous listener; null silences reports, since each call checks for
        // null.
        this.selectImageListener = selectImageListener;
    }

    public interface SelectImageListener{
        /**
         * goodsIds holds selected positions. position is the toggled cell, or 0 on its first bind.
         */
        void selectImageList(Map<Integer,Boolean> goodsIds,int position);
    }

}
