/*
 * Draws page dots for a ViewPager inside a FrameLayout the caller supplies: a horizontal row of
 * dots, plus one separate selected dot laid over the row that slides as the pager scrolls. Calls
 * must run in order: init, then setParam, which sets the sizes and creates the sliding dot, then
 * notifyDataSetChanged to build the row. After that, the pager's onPageScrolled and onPageSelected
 * callbacks are forwarded here. The row and the sliding dot use the same width, height and margin,
 * so the sliding dot's left margin lines up with the row's dots.
 */
package com.miratix.utils;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

/**
 * 通用功能：针对ViewPager配套使用的分页指示器工具类
 */
public class PagerIndicatorHelper {

    private Context context;
    private FrameLayout layoutRoot;
    private LinearLayout container;
    /**
     * Added by setParam and moved only through its left margin in onPageScrolled, so setParam must
     * run before any scroll callback.
     */
    private View currentDot;
    private PagerAdapter pagerAdapter;
    /**
     * Written by onPageSelected and read by notifyDataSetChanged to choose which rebuilt dot gets
     * the selected resource.
     */
    private int currentPosition;//当前选中的页面下标
    private int dotResNormal; //普通状态下的小圆点资源
    private int dotResSelected; //选中状态下的小圆点资源
    private int dotWidth; //小圆点宽
    private int dotHeight; //小圆点高
    private int dotMargin; //小圆点间距间距

    /**
     * 初始化控件
     */
    public void init(Context context, FrameLayout layoutRoot, PagerAdapter adapter, int dotResNormal, int dotResSelected) {
        this.context = context;
        this.layoutRoot = layoutRoot;
        this.dotResNormal = dotResNormal;
        this.dotResSelected = dotResSelected;
        this.pagerAdapter = adapter;

        // The row is added to layoutRoot before setParam adds the sliding dot, so the FrameLayout
        // draws the sliding dot on top of it.
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutRoot.addView(container, flParams);
    }

    /**
     * 设置参数
     *
     * @param dotWidth  小圆点宽
     * @param dotHeight 小圆点高
     * @param dotMargin 小圆点间距
     */
    public void setParam(int dotWidth, int dotHeight, int dotMargin) {
        this.dotWidth = dotWidth;
        this.dotHeight = dotHeight;
        this.dotMargin = dotMargin;
        //初始化指示器的选中状态指示图
        currentDot = new View(context);
        currentDot.setBackgroundResource(dotResSelected);
        // Same size as the row dots, with no gravity, so its left margin alone places it.
        FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams(dotWidth, dotHeight);
        layoutRoot.addView(currentDot, dotParams);
    }

    /**
     * 配套使用的需在 ViewPager的onPageScrolled回调中处理
     *
     * @param position             当前页面，及你点击滑动的页面
     * @param positionOffset       当前页面偏移的百分比
     * @param positionOffsetPixels 当前页面偏移的像素位置
     */
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        // Each page moves the dot one dot width plus one margin, e.g. page 1 at 0.5 with width 20
        // and margin 10 gives 45.
        float scrollVal = (position + positionOffset) * (dotWidth + dotMargin);
        // These are the FrameLayout params set in setParam; setting them back lays the dot out
        // again at the new offset.
        FrameLayout.LayoutParams parentParams = (FrameLayout.LayoutParams) currentDot.getLayoutParams();
        parentParams.leftMargin = Math.round(scrollVal);
        currentDot.setLayoutParams(parentParams);
    }

    /**
     * 配套使用的需在 ViewPager的onPageSelected回调中处理
     *
     * @param position 选中页面下标
     */
    public void onPageSelected(int position) {
        this.currentPosition = position;
        // Runs to the adapter count but skips indexes that have no child, as when the row is empty
        // for one page or the adapter has grown since the last rebuild.
        final int size = pagerAdapter.getCount();
        for (int i = 0; i < size; i++) {
            View view = container.getChildAt(i);
            if (view != null) {
                view.setBackgroundResource(i == position ? dotResSelected : dotResNormal);
            }
        }
    }

    /**
     * 绑定好 ViewPager-Adapter,调用此方法来刷新
     */
    public void notifyDataSetChanged() {
        container.removeAllViews();
        final int size = pagerAdapter.getCount();
        // With zero or one page the row stays empty, but the sliding dot added by setParam stays
        // in layoutRoot.
        if (size <= 1) {//如果只有一个，则不添加圆点
            return;
        }
        // Rebuilding keeps the last selected page highlighted.
        final int currentPosition = this.currentPosition;
        for (int i = 0; i < size; i++) {
            View view = new View(context);
            view.setBackgroundResource(i == currentPosition ? dotResSelected : dotResNormal);
            LinearLayout.LayoutParams lnParams = new LinearLayout.LayoutParams(dotWidth, dotHeight);
            // Margins go only between dots, so three dots 20 wide with margin 10 make a row 80
            // wide, and the third dot starts at 60, where onPageScrolled puts page 2.
            lnParams.rightMargin = i == size - 1 ? 0 : dotMargin;
            container.addView(view, lnParams);
        }
    }

}
