/*
 * Clips a FrameLayout's children to a rectangle whose four corners can each be rounded with one
 * shared radius. The radius and corner flags are read from XML attributes when the view is built
 * and can be changed later through the setters. Each setter invalidates the view, so the next
 * dispatchDraw builds the clip path again from the current fields.
 */
package com.miratix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.miratix.R;

/**
 * @des 圆角FrameLayout
 */
public class RoundLayout extends FrameLayout {
    private static final int CORNER_RADIUS_DEFAULT = 5;
    private boolean mTopLeftEnabled = true;
    private boolean mTopRightEnabled = true;
    private boolean mBottomLeftEnabled = true;
    private boolean mBottomRightEnabled = true;
    private float mCornerRadius = CORNER_RADIUS_DEFAULT;

    public RoundLayout(Context context) {
        this(context, null);
    }

    public RoundLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Attributes are read before the layer type is set to software, so this view's drawing, clip
     * path included, is rendered without hardware acceleration.
     */
    public RoundLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupAttributes(attrs);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        //每次绘制前，保存当前画布当前层状态到栈中
        int save = canvas.save();

        Path path = new Path();
        RectF rF = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        // Holds eight radii, an x and y pair per corner, in the order addRoundRect expects:
        // top-left, top-right, bottom-right, bottom-left. A disabled corner keeps 0 and stays
        // square. With radius 5 and only the top corners enabled, the array is {5,5,5,5,0,0,0,0}.
        float[] borders = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
        if (mTopLeftEnabled) {
            borders[0] = mCornerRadius;
            borders[1] = mCornerRadius;
        }
        if (mTopRightEnabled) {
            borders[2] = mCornerRadius;
            borders[3] = mCornerRadius;
        }
        if (mBottomRightEnabled) {
            borders[4] = mCornerRadius;
            borders[5] = mCornerRadius;
        }
        if (mBottomLeftEnabled) {
            borders[6] = mCornerRadius;
            borders[7] = mCornerRadius;
        }
        //添加要剪切的path
        path.addRoundRect(rF, borders, Path.Direction.CW);
        //用path替换画布的剪切范围，之后的所有绘制都只在圆角path范围内进行
        canvas.clipPath(path);
        //最后，将画布一层层恢复到干净的画
        super.dispatchDraw(canvas);
        // Restores to the count saved above, which drops the clip, so anything drawn after the
        // children is not cut to the rounded shape.
        canvas.restoreToCount(save);
    }

    /**
     * 设置圆角
     *
     * @param radius 圆角半径
     */
    public void setRadius(float radius) {
        mCornerRadius = radius;
        // Only triggers a redraw, because dispatchDraw reads the radius each time; the size does
        // not change, so no layout pass is requested.
        invalidate();
    }

    /**
     * 获取圆角
     *
     * @return 圆角半径
     */
    public float getRadius() {
        return mCornerRadius;
    }

    /**
     * 设置哪个角需要设置圆角
     *
     * @param topLeft     左上角
     * @param topRight    右上角
     * @param bottomLeft  左下角
     * @param bottomRight 右下角
     */
    public void setCornerEnabled(boolean topLeft, boolean topRight, boolean bottomLeft, boolean bottomRight) {
        mTopLeftEnabled = topLeft;
        mTopRightEnabled = topRight;
        mBottomLeftEnabled = bottomLeft;
        mBottomRightEnabled = bottomRight;
        invalidate();
    }

    private void setupAttributes(AttributeSet attrs) {
        // Values missing from the attribute set fall back to the defaults given below: radius 5
        // and all four corners rounded.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.RoundLayout);
        // The default of 5 is in pixels, not dp.
        mCornerRadius = typedArray.getDimensionPixelSize(R.styleable.RoundLayout_rl_radius, CORNER_RADIUS_DEFAULT);
        mTopLeftEnabled = typedArray.getBoolean(R.styleable.RoundLayout_rl_topLeftEnabled, true);
        mTopRightEnabled = typedArray.getBoolean(R.styleable.RoundLayout_rl_topRightEnabled, true);
        mBottomLeftEnabled = typedArray.getBoolean(R.styleable.RoundLayout_rl_bottomLeftEnabled, true);
        mBottomRightEnabled = typedArray.getBoolean(R.styleable.RoundLayout_rl_bottomRightEnabled, true);
        // Recycled once every value has been copied into a field; the array must not be used after
        // this.
        typedArray.recycle();
    }
}
