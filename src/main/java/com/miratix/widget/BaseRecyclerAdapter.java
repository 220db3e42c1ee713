/*
 * Generic adapter in which every row inflates the same layout and subclasses bind the data in
 * convert. It also keeps a list of selected positions that callers add to, remove from and clear.
 * The data list is held by reference, and setData sends no notification, so callers must call a
 * notify method themselves.
 */
package com.miratix.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView.Adapter需要实现三个函数，getItemCount()、onBindViewHolder()、onCreateViewHolder()，
 * onCreateViewHolder()会创建ViewHolder实例
 *
 */
public class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseRecyclerViewHolder> {

    protected List<T> mList = new ArrayList<>();
    /**
     * Holds boxed Integers. removeSelectedPosition takes an Integer, so List.remove matches by
     * value rather than by index.
     */
    protected List<Integer> selectedPosition = new ArrayList<>();
    private int layoutId;

    public BaseRecyclerAdapter(int layoutId, List<T> list) {
        this.layoutId = layoutId;
        // The given list is kept, not copied, so later changes to it appear at the next bind.
        this.mList = list;
    }

    public void clearSelected() {
        selectedPosition.clear();
    }

    public List<Integer> getSelectedPosition() {
        return selectedPosition;
    }

    public void removeSelectedPosition(Integer position) {
        selectedPosition.remove(position);
    }

    public void addSelectedPosition(Integer position) {
        selectedPosition.add(position);
    }

    public void setData(List<T> list){
        mList = list;
    }

    @Override
    public BaseRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
        return new BaseRecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BaseRecyclerViewHolder holder, int position) {
        if (mList == null || mList.isEmpty()) return;
        // The position is reduced modulo the list size. Since getItemCount equals the size, a
        // bound position is already in range, e.g. 3 % 5 = 3.
        convert(position,holder, mList.get(position%mList.size()));
    }

    /**
     * Hook for subclasses to fill the holder's views. The default does nothing.
     */
    protected void convert(int pos,BaseRecyclerViewHolder holder,T data){

    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }
}
