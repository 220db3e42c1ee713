/*
 * Stand-in for guideview's Guide: the library is not served by a registry. show adds an overlay
 * to the activity's decor view that dims the screen except the target view's bounds (padding and
 * corner from the builder) and places each component's view beside the target as its anchor, fit
 * position and offsets say. dismiss removes the overlay.
 */
package com.binioter.guideview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class Guide {
    private View targetView;
    private final int alpha;
    private final int highTargetCorner;
    private final int highTargetPadding;
    private final boolean outsideTouchable;
    private final boolean autoDismiss;
    private final List<Component> components;
    private Overlay overlay;

    Guide(GuideBuilder builder) {
        targetView = builder.targetView;
        alpha = builder.alpha;
        highTargetCorner = builder.highTargetCorner;
        highTargetPadding = builder.highTargetPadding;
        outsideTouchable = builder.outsideTouchable;
        autoDismiss = builder.autoDismiss;
        components = new ArrayList<>(builder.components);
    }

    public void show(Activity activity) {
        if (overlay != null && overlay.getParent() != null) {
            return;
        }
        overlay = new Overlay(activity, this);
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (Component component : components) {
            View view = component.getView(inflater);
            if (view != null) {
                overlay.addComponentView(component, view);
            }
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Removes the overlay from the activity, if it is shown. */
    public void dismiss() {
        if (overlay != null && overlay.getParent() != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
    }

    /**
     * Drops the guide's references to the target view and the components; a shown overlay stays
     * until dismiss (without a target it dims the whole screen).
     */
    public void clear() {
        targetView = null;
        components.clear();
    }

    /** The dimmed layer with the component views as children. */
    private static class Overlay extends ViewGroup {
        private final Guide guide;
        private final List<Component> childComponents = new ArrayList<>();
        private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF target = new RectF();
        private final Path path = new Path();
        private final float density;

        Overlay(Context context, Guide guide) {
            super(context);
            this.guide = guide;
            density = context.getResources().getDisplayMetrics().density;
            dimPaint.setColor(Color.argb(guide.alpha, 0, 0, 0));
            setWillNotDraw(false);
        }

        void addComponentView(Component component, View view) {
            childComponents.add(component);
            addView(view);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
            int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST);
            int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST);
            for (int i = 0; i < getChildCount(); i++) {
                measureChild(getChildAt(i), w, h);
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            int height = b - t;
            findTarget(width, height);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                Component component = childComponents.get(i);
                int cw = child.getMeasuredWidth();
                int ch = child.getMeasuredHeight();
                float x;
                float y;
                switch (component.getAnchor()) {
                    case Component.ANCHOR_LEFT:
                        x = target.left - cw;
                        y = fit(component.getFitPosition(), target.top, target.bottom, ch);
                        break;
                    case Component.ANCHOR_TOP:
                        x = fit(component.getFitPosition(), target.left, target.right, cw);
                        y = target.top - ch;
                        break;
                    case Component.ANCHOR_RIGHT:
                        x = target.right;
                        y = fit(component.getFitPosition(), target.top, target.bottom, ch);
                        break;
                    case Component.ANCHOR_BOTTOM:
                        x = fit(component.getFitPosition(), target.left, target.right, cw);
                        y = target.bottom;
                        break;
                    default: // over the target
                        x = fit(component.getFitPosition(), target.left, target.right, cw);
                        y = target.top;
                        break;
                }
                x += component.getXOffset() * density;
                y += component.getYOffset() * density;
                // Kept on screen.
                int left = Math.round(Math.max(0, Math.min(x, width - cw)));
                int top = Math.round(Math.max(0, Math.min(y, height - ch)));
                child.layout(left, top, left + cw, top + ch);
            }
        }

        /** Start aligns the starts, end the ends, anything else centres. */
        private static float fit(int fitPosition, float start, float end, int size) {
            if (fitPosition == Component.FIT_START) {
                return start;
            } else if (fitPosition == Component.FIT_END) {
                return end - size;
            }
            return (start + end - size) / 2f;
        }

        /** The target's bounds in this view's coordinates plus padding; the centre point if none. */
        private void findTarget(int width, int height) {
            View view = guide.targetView;
            if (view == null) {
                target.set(width / 2f, height / 2f, width / 2f, height / 2f);
                return;
            }
            int[] ownLocation = new int[2];
            int[] targetLocation = new int[2];
            getLocationInWindow(ownLocation);
            view.getLocationInWindow(targetLocation);
            float pad = guide.highTargetPadding * density;
            float left = targetLocation[0] - ownLocation[0];
            float top = targetLocation[1] - ownLocation[1];
            target.set(left - pad, top - pad, left + view.getWidth() + pad, top + view.getHeight() + pad);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            path.reset();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            if (guide.targetView != null) {
                float corner = guide.highTargetCorner * density;
                path.addRoundRect(target, corner, corner, Path.Direction.CW);
            }
            canvas.drawPath(path, dimPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (guide.autoDismiss && event.getActionMasked() == MotionEvent.ACTION_UP) {
                guide.dismiss();
                return true;
            }
            return guide.autoDismiss || !guide.outsideTouchable;
        }
    }
}
