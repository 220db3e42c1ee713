/*
 * Shrinks ViewPager pages by 10% per page of offset from the center. The pivot sits on the edge
 * nearest the center page and at the page's vertical middle.
 */
package com.miratix.widget;

import android.content.Context;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ScaleTransformer implements ViewPager.PageTransformer {

    private Context context;

    public ScaleTransformer(Context context) {
        this.context = context;
    }

    @Override
    public void transformPage(View page, float position) {
        if (position < 0) {
            page.setPivotX(page.getWidth()); //动画中心点设置为X最大处
            page.setPivotY(page.getHeight() / 2f); //动画中心点设置为Y的中间处
            // Position -1 gives 0.9 and -0.5 gives 0.95.
            float scaleXY = 0.1f * position + 1f;
            page.setScaleX(scaleXY);
            page.setScaleY(scaleXY);
        } else {
            // 通过 pivotX, pivotY 控制View的中心点
            page.setPivotX(0); //动画中心点设置为X最小处
            page.setPivotY(page.getHeight() / 2f); //动画中心点设置为Y的中间处
            // Mirrors the left branch: position 1 gives 0.9, and position 0 lands here with scale
            // 1.
            float scaleXY = 1 - 0.1f * position;
            page.setScaleX(scaleXY);
            page.setScaleY(scaleXY);
        }

    }
}
