package com.miratix.widget.guide;

import android.view.LayoutInflater;
import android.view.View;

import com.binioter.guideview.Component;

public class SimpleComponent implements Component {
    @Override
    public View getView(LayoutInflater inflater) {
        // Returns no view, so this component adds only positioning values with anchor 4 and a 10
        // vertical offset.
        return null;
    }

    @Override
    public int getAnchor() {
        return 4;
    }

    @Override
    public int getFitPosition() {
        return 48;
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
