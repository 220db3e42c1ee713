package com.miratix.widget;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView/Spinner adapter over a list; subclasses write getView and read rows from data.
 */
public abstract class SimpleItemAdapter<T> extends BaseAdapter {

    /**
     * The caller's list itself, not a copy; null until setData.
     */
    protected List<T> data;

    /**
     * Does not notify; the caller calls notifyDataSetChanged afterwards.
     */
    public void setData(List<T> data) {
        this.data = data;
    }

    /**
     * Never null: an empty list when no data was set.
     */
    public List<T> getData() {
        return data == null ? new ArrayList<T>() : data;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
