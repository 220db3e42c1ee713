package com.miratix.widget.guide;

import android.view.LayoutInflater;
import android.view.View;

import com.binioter.guideview.Component;

public class SimpleComponent implements Component {
    @Override
    public View getView(LayoutInflater inflater) {
        // Returns no view, so this component adds only positioning values, below the target with a 10
        // vertical offset.
        return null;
    }

    @Override
    public int getAnchor() {
        return ANCHOR_BOTTOM;
    }

    @Override
    public int getFitPosition() {
        return FIT_CENTER;
    }

    @Override
    public int getXOffset() {
        return 0;
    }

    @Override
    public int getYOffset() {
        return 10;
    }
}
