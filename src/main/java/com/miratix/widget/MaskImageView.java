/*
 * Base image view that draws its drawable into an offscreen layer, cuts it to the shape returned
 * by createMask using DST_IN, then draws the bitmap from createDecor on top. Subclasses supply
 * both bitmaps on every draw. Either may be null, in which case that step is skipped. The paint's
 * transfer mode is set only around the mask draw.
 */
package com.miratix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * set additional mask for {@link AppCompatImageView}
 *
 * not support android:foreground
 */

public abstract class MaskImageView extends AppCompatImageView{

    private Bitmap mBitmapFromDrawble;
    private PorterDuffXfermode mPDXfermode;

    private PorterDuff.Mode mPDMode;
    private Paint mPaint;
    private Canvas mCanvas4Shape;
    private int viewWidth;
    private int viewHeight;

    public MaskImageView(Context context) {
        super(context);
        init();
    }

    private void init(){
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setAntiAlias(true);
        // DST_IN keeps the drawn image only where the mask has alpha, scaled by that alpha.
        mPDMode = PorterDuff.Mode.DST_IN;
        mPDXfermode = new PorterDuffXfermode(mPDMode);
        mCanvas4Shape = new Canvas();
    }

    public MaskImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaskImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = getWidth();
        viewHeight = getHeight();
    }

    /**
     * draws the drawable, masks it with {@link #createMask()} and then draws {@link #createDecor()} on top;
     * android:foreground is not drawn
     * @param canvas target canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable == null) return;
        // The offscreen layer makes DST_IN act only on this drawable, not on whatever is already
        // drawn beneath the view.
        int saveCount = canvas.saveLayer(0,0,getWidth(),getHeight(),mPaint,Canvas.ALL_SAVE_FLAG);

        // The drawable is stretched to the full view size, so the view's scale type has no effect
        // here.
        drawable.setBounds(0, 0,getWidth(), getHeight());
        drawable.draw(canvas);

        Bitmap maskBitmap = createMask();

        if(maskBitmap != null) {
            mPaint.setXfermode(mPDXfermode);
            canvas.drawBitmap(maskBitmap, 0, 0, mPaint);
            // Cleared so the decor draw below uses normal source-over blending.
            mPaint.setXfermode(null);

            canvas.restoreToCount(saveCount);
        }

        // Drawn at the origin without scaling, so a decor bitmap of the view's size lines up with
        // the image.
        Bitmap decorBitmap = createDecor();
        if (decorBitmap != null){
            canvas.drawBitmap(decorBitmap, 0, 0,mPaint);
        }

    }

    /**
     * Drawn at 0,0 unscaled. Returning null means no masking.
     */
    public abstract Bitmap createMask();

    public abstract Bitmap createDecor();
}
