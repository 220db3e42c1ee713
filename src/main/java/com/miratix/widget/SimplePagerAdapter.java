/*
 * Serves as a base PagerAdapter that holds a list and asks subclasses for one view per page
 * through getItem. In unlimited mode it reports a fixed 3000 pages and maps each page onto the
 * list with modulo, so the pager can loop. calculateActualIndex picks a starting page near the
 * middle that maps to a chosen list index. Because getItemPosition always reports POSITION_NONE,
 * every page is rebuilt on notifyDataSetChanged. Neither setData nor setIsUnlimited notifies the
 * pager.
 */
package com.miratix.widget;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 轮播图的 pageAdapter
 */

public abstract class SimplePagerAdapter<T> extends PagerAdapter {
    private static final int COUNT_MAX_LIMMIT = 3000;

    protected List<T> datas;
    private boolean isUnlimited = false;

    public SimplePagerAdapter() {
    }

    /**
     * 设置数据
     *
     * @param data List
     */
    public void setData(List<T> data) {
        this.datas = data;
    }

    /**
     * 获取数据
     *
     * @return list
     */
    public List<T> getData() {
        // When no data is set, returns a new empty list that is not stored.
        return datas == null ? new ArrayList<>() : datas;
    }

    /**
     * 作用相当于ListView的position
     *
     * @param position 数据索引
     * @return ViewPager中的索引
     */
    public int calculateActualIndex(int position) {
        if (isUnlimited) {
            if (datas == null || datas.size() == 0) {
                return 0;
            }
            // Subtracts the remainder so the start is a multiple of the list size near page 1500.
            // With 7 items, 1500 % 7 is 2, so position 3 becomes 1498 + 3 = 1501, which maps back
            // to item 3.
            return COUNT_MAX_LIMMIT / 2 - COUNT_MAX_LIMMIT / 2 % datas.size() + position;
        } else {
            return position;
        }
    }

    /**
     * 相当于集合手动设置数据的索引
     *
     * @param position ViewPager中的索引
     * @return 集合的索引
     */
    public int calculateDataIndex(int position) {
        // Expects non-empty data. In limited mode, positions are already below the size and come
        // back unchanged.
        return position % datas.size();
    }

    /**
     * 获取数据的大小
     */
    public int getDataCount() {
        return datas == null ? 0 : datas.size();
    }

    /**
     * 设置是否可以无限滑动
     *
     * @param isUnlimited true: 可以无限滑动
     *                    false ：不无限滑动
     */
    public void setIsUnlimited(boolean isUnlimited) {
        this.isUnlimited = isUnlimited;
    }

    /**
     * 获取count
     */
    @Override
    public int getCount() {
        if (datas == null || datas.size() == 0) { //对于没有数据的情况
            return 0;
        } else {
            if (isUnlimited) {
                return COUNT_MAX_LIMMIT;
            } else {
                return datas.size();
            }
        }
    }

    /**
     * @param container ViewPager
     * @param position  视图索引
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // getItem receives a list index in both modes; for example, page 1501 with 7 items becomes
        // 3.
        View view = getItem(container, isUnlimited ? position % datas.size() : position);
        container.addView(view);
        return view;
    }

    /**
     * 销毁View
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
    }

    /**
     * 获取视图
     *
     * @param container ViewPager
     * @param position  数据索引
     * @return 视图
     */
    public abstract View getItem(ViewGroup container, int position);

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
