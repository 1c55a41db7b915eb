/*
 * Shows a list of image URL strings as a grid of cells, each loading its image with Glide and
 * carrying a tick view for selection. Selection lives in selectMap, keyed by adapter position:
 * each bind reads it to draw the tick, and each tick click updates it and then hands the whole map
 * to the SelectImageListener. Tapping an image opens ShowImageActivity with that cell's position
 * and URL. Register the listener before the first bind of position 0, because that automatic
 * selection is reported only once.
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

public class GoodsGridRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPES_FOOTER = 1001;
    private boolean isShowLoad;
    private Context context;
    /**
     * Kept by reference, and getData returns the same instance, so the adapter always draws
     * whatever that list holds.
     */
    private List<String> goodsesList;
    SelectImageListener selectImageListener;
    /**
     * Values are always true, so only whether a key is present matters; TreeMap hands the listener
     * the selected positions in ascending order.
     */
    private Map<Integer,Boolean> selectMap = new TreeMap<>();
    /** Set once position 0 has been bound and selected the first time. */
    private boolean firstBound;

    public GoodsGridRecyclerAdapter(Context context, List<String> goodsesList) {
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

            // Each holder gets a goods_item_grid cell whose image and tick views are looked up
            // once, in the ViewHolder constructor, and reused on every bind.
            View view = LayoutInflater.from(context).inflate(R.layout.goods_item_grid, null);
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
            // findViewById gives null when the layout lacks that id, so each block runs only if
            // its view exists.
            if (viewHolder.image != null) {
                // The placeholder shows until the URL loads, then crossFade fades the picture in.
                Glide.with(context).load(goodsesList.get(position)).placeholder(R.mipmap.bg_mine_title)
                        .crossFade().into(viewHolder.image);
                viewHolder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent it = new Intent(context, ShowImageActivity.class);
                        // position is the final parameter captured at bind time, so the viewer
                        // gets the index and URL this cell had when it was bound.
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
                        // A click toggles the key. For example, two clicks on cell 3 first put 3
                        // and then remove it, leaving the map as it was.
                        if(!selectMap.containsKey(position)){
                            viewHolder.checkbox.setBackgroundResource(R.mipmap.cart_riadio_select);
                            selectMap.put(position,true);
                        }
                        else{
                            viewHolder.checkbox.setBackgroundResource(R.mipmap.cart_riadio);
                            selectMap.remove(new Integer(position));
                        }
                        if(selectImageListener != null){
                            // The listener receives the live map, not a copy, so later toggles
                            // change what it already holds.
                            selectImageListener.selectImageList(selectMap,position);
                        }
                    }
                });
            }

            // The first image starts selected: position 0 is put in the map and reported on its
            // first bind only, so a rebind keeps a user's deselection.
            if(position == 0 && !firstBound){
                // The flag is set before the listener runs, so a rebind started from inside the
                // callback cannot select position 0 again.
                firstBound = true;
                viewHolder.checkbox.setBackgroundResource(R.mipmap.cart_riadio_select);
                selectMap.put(position,true);
                if(selectImageListener != null){
                    selectImageListener.selectImageList(selectMap,position);
                }
            }

        } catch (Exception e) {
            // Any failure while binding, such as an index past the end of the list, is printed,
            // and the cell stays as it was.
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

    /**
     * Replaces any earlier listener; null turns reports off, because every call site checks for
     * it.
     */
    public void setSelectImageListener(SelectImageListener selectImageListener){
        this.selectImageListener = selectImageListener;
    }

    public interface SelectImageListener{
        /**
         * goodsIds maps selected positions to true. position is the cell just toggled, or 0 when
         * the first cell is bound the first time.
         */
        void selectImageList(Map<Integer,Boolean> goodsIds,int position);
    }

}
