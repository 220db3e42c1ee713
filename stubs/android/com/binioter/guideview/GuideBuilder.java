/*
 * Stand-in for guideview's GuideBuilder: the library is not served by a registry. Collects the
 * target, the look of the overlay and the components, and makes a Guide of them.
 */
package com.binioter.guideview;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GuideBuilder {
    View targetView;
    /** Alpha of the black dim, 0-255. */
    int alpha = 150;
    /** In dp. */
    int highTargetCorner;
    /** In dp. */
    int highTargetPadding;
    /** False: the overlay takes every touch, the screen below gets none. */
    boolean outsideTouchable;
    /** True: a tap on the overlay outside the components dismisses it. */
    boolean autoDismiss = true;
    final List<Component> components = new ArrayList<>();

    public GuideBuilder setTargetView(View targetView) {
        this.targetView = targetView;
        return this;
    }

    public GuideBuilder setAlpha(int alpha) {
        this.alpha = alpha;
        return this;
    }

    public GuideBuilder setHighTargetCorner(int corner) {
        this.highTargetCorner = corner;
        return this;
    }

    public GuideBuilder setHighTargetPadding(int padding) {
        this.highTargetPadding = padding;
        return this;
    }

    public GuideBuilder setOutsideTouchable(boolean touchable) {
        this.outsideTouchable = touchable;
        return this;
    }

    public GuideBuilder setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
        return this;
    }

    public GuideBuilder addComponent(Component component) {
        components.add(component);
        return this;
    }

    public Guide createGuide() {
        return new Guide(this);
    }
}
