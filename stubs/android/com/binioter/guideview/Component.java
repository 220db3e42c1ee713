/*
 * Stand-in for guideview's Component: the library is not served by a registry. A view shown by a
 * Guide next to its target: the anchor says on which side, the fit position where along that side.
 * Offsets are in dp.
 */
package com.binioter.guideview;

import android.view.LayoutInflater;
import android.view.View;

public interface Component {
    int ANCHOR_LEFT = 1;
    int ANCHOR_TOP = 2;
    int ANCHOR_RIGHT = 3;
    int ANCHOR_BOTTOM = 4;

    int FIT_START = 16;
    int FIT_END = 32;
    int FIT_CENTER = 48;

    /** May return null, in which case nothing is shown for this component. */
    View getView(LayoutInflater inflater);

    int getAnchor();

    int getFitPosition();

    int getXOffset();

    int getYOffset();
}
