/*
 * Image view that records both finger positions when a second finger goes down and reads both
 * positions during two-finger moves. Every event is then passed to the base class. It also stores
 * its size on each size change.
 */
package com.miratix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView2 extends AppCompatImageView {

    private static final int GESTURE_DISTANCE = 200;
    private float downX1,downX2,downY1,downY2;
    private int viewWidth;
    private int viewHeight;
    private float scaleRate;

    public PhotoView2(Context context) {
        super(context);
    }

    public PhotoView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A second finger's down arrives as ACTION_POINTER_DOWN, with the pointer index masked off.
        if (event.getPointerCount() == 2){
            switch (event.getActionMasked()){
                case MotionEvent.ACTION_POINTER_DOWN:
                    // 0 and 1 are pointer indexes within this event, not pointer ids, so they
                    // refer to whichever two fingers are currently down.
                    downX1 = event.getX(0);
                    downY1 = event.getY(0);
                    downX2 = event.getX(1);
                    downY2 = event.getY(1);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float moveX1 = event.getX(0);
                    float moveY1 = event.getY(0);
                    float moveX2 = event.getX(1);
                    float moveY2 = event.getY(1);
                    break;
            }
        }

        // Later events of the gesture arrive only if this returns true for the down event, which
        // for the base view depends on it being clickable or long-clickable.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }
}
