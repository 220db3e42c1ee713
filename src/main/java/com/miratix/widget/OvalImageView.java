/*
 * Round image built on MaskImageView. The mask is an oval filling the view, and the decor is a
 * ring of the configured width and colour inset inside the edge. Both bitmaps are cached and drawn
 * through one shared Canvas and Paint, and a size change drops them so they are rebuilt at the new
 * size on the next draw. A stroke width of 0 means no ring.
 */
package com.miratix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.miratix.R;

/**
 * 圆形图片，包括描边
 */

public class OvalImageView extends MaskImageView {

    /**
     * Ring width in pixels, from oval_strokeWidth, or 0 when absent.
     */
    private float mStrockWidth;
    private int mStrockColor;
    private Paint mPaint;
    private Canvas mCanvas;
    private RectF mRectF;
    private Bitmap mMaskBitmap;
    private Bitmap mDecorBitmap;

    public OvalImageView(Context context) {
        super(context);
        mStrockWidth = 0;
        mStrockColor = Color.WHITE;
        init();
    }


    public OvalImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray tArray = context.obtainStyledAttributes(attrs,R.styleable.OvalImageView);
        mStrockWidth = tArray.getDimension(R.styleable.OvalImageView_oval_strokeWidth,0);
        mStrockColor = tArray.getColor(R.styleable.OvalImageView_oval_strokeColor,Color.WHITE);
        tArray.recycle();

       init();
    }

    private void init(){
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCanvas = new Canvas();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Oval bounds covering the whole view.
        mRectF = new RectF(0, 0, getWidth(), getHeight());
        // The mask and the ring are made again at the new size.
        mMaskBitmap = null;
        mDecorBitmap = null;
    }

    @Override
    public Bitmap createMask() {
        // Created on first use at the current size, and again after a size change.
        if (mMaskBitmap == null){
            mMaskBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
        }
        // The oval is drawn again into the same cached bitmap on each call. For DST_IN, only the
        // paint's alpha inside the oval matters.
        mCanvas.setBitmap(mMaskBitmap);

        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mCanvas.drawOval(mRectF, mPaint);
        return mMaskBitmap;
    }

    private int radiusDistance = 0;

    public void setCircleRadiusDistance(int distance) {
        radiusDistance = distance;
    }

    @Override
    public Bitmap createDecor() {

        // A width of zero draws no ring and allocates no bitmap.
        if (mStrockWidth == 0){
            return null;
        }

        if (mDecorBitmap == null){
            mDecorBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
        }
        mCanvas.setBitmap(mDecorBitmap);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mStrockColor);
        mPaint.setStrokeWidth(mStrockWidth);

        //draw stroke for circle, inset by half the stroke width
        mPaint.setStyle(Paint.Style.STROKE);
        // The stroke is centred on the path, so insetting by half its width keeps all of it inside
        // the view; width 4 on a 100×100 view traces the oval through 2 to 98.
        mRectF.set(0 + mStrockWidth/2, 0 + mStrockWidth/2, getWidth() - mStrockWidth/2, getHeight() - mStrockWidth/2);
        mCanvas.drawOval(mRectF, mPaint);
        return mDecorBitmap;
    }
}
