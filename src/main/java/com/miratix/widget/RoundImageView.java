/*
 * Rounded-corner image built on MaskImageView. Each draw creates a fresh mask holding a rounded
 * rectangle of the configured radius, and no decor is drawn.
 */
package com.miratix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.miratix.R;

/**
 * 圆角图片
 */

public class RoundImageView extends MaskImageView {

    private float mRoundValue = 0;

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
        // Corner radius in pixels from riv_roundWidth, or 0 when absent, which gives square
        // corners.
        mRoundValue = t.getDimension(R.styleable.RoundImageView_riv_roundWidth,0);
        t.recycle();
    }


    /**
     * it can also be set in xml
     * @param roundValue corner radius
     */
    public void setRoundValue(float roundValue) {
        // Takes effect on the next draw, because createMask reads it each time. Nothing here
        // requests a redraw.
        mRoundValue = roundValue;
    }

    @Override
    public Bitmap createMask() {
        // In the layout editor no mask is returned, so the image is drawn unmasked.
        if (isInEditMode()) return null;
        // A new bitmap is allocated on every draw. createBitmap throws if the width or height is
        // not positive.
        Bitmap shape = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(shape);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        RectF rectF = new RectF(0, 0, getWidth(), getHeight());

        // Equal x and y radii give circular corners. A radius of half the shorter side rounds that
        // side fully.
        canvas.drawRoundRect(rectF,mRoundValue,mRoundValue,p);
        return shape;
    }

    @Override
    public Bitmap createDecor() {
        return null;
    }
}
