/*
 * View holder that caches child lookups by id, so findViewById normally runs once per id for each
 * item view.
 */
package com.miratix.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

/**
 * RecyclerView中的ViewHolder，不替换此内容的ViewHolder，只能给item设置一种view
 *
 */

public class BaseRecyclerViewHolder extends RecyclerView.ViewHolder {

    private HashMap<Integer,View> mViews = new HashMap<>();

    public BaseRecyclerViewHolder(View itemView) {
        super(itemView);
    }


    /**
     * The cast is unchecked, so asking for the wrong type fails with a ClassCastException at the
     * caller. An id that is not found is stored as null and searched again on the next call.
     */
    public <T extends View> T getView(Integer id){
        View view = mViews.get(id);
        if (view == null){
            view = itemView.findViewById(id);
            mViews.put(id,view);
        }
        return (T)view;
    }
}
