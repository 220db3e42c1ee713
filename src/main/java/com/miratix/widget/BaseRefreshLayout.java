/*
 * Pull-to-refresh layout that stops intercepting a gesture once it becomes mostly horizontal,
 * leaving the touch to children such as a horizontal pager. The start point is recorded on down,
 * and the horizontal decision lasts until up or cancel.
 */
package com.miratix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.miratix.R;

/**
 * 用于ViewPager中的ListView的下拉刷新
 */

public class BaseRefreshLayout extends SwipeRefreshLayout {

    private float startY;

    private int touchSlop;

    private float startX;
    private boolean isVpDragger;

    public BaseRefreshLayout(@NonNull Context context) {
        super(context);
        init(context);
    }

    public BaseRefreshLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(@NonNull Context context){
        // Distance in pixels a touch must travel before it counts as a drag.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        setColorSchemeResources(R.color.mainColor);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                startX = ev.getX();
                // Each new gesture starts undecided.
                isVpDragger = false;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                //reset drag options
                isVpDragger = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once a gesture is marked horizontal, every later move is left to the children.
                if (isVpDragger){
                    return false;
                }

                float endY = ev.getY();
                float distanceX = Math.abs(ev.getX() - startX);
                float distanceY = Math.abs(endY - startY);
                // Horizontal wins when the X distance exceeds both the slop and the Y distance.
                // With a slop of 16, dx 30 and dy 10 goes to the child, while dx 30 and dy 40
                // still reaches SwipeRefreshLayout.
                if (distanceX > touchSlop && distanceX > distanceY){
                    isVpDragger = true;
                    Log.i("temppp","isVpDragger = true");
                    return false;
                }
        }


        // Down, up, cancel and undecided moves all pass through the base class, so it can track
        // the pull and start a refresh.
        return super.onInterceptTouchEvent(ev);
    }
}
