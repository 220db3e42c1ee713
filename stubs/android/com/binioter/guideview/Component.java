/*
 * Stand-in for guideview's Component: the library is not served by a registry. A view shown by a
 * Guide next to its target. Anchor: 1 left of, 2 above, 3 right of, 4 below, 5 over the target.
 * Fit position along the target's side: 16 start, 32 end, 48 center. Offsets are in dp.
 */
package com.binioter.guideview;

import android.view.LayoutInflater;
import android.view.View;

public interface Component {
    /** May return null, in which case nothing is shown for this component. */
    View getView(LayoutInflater inflater);

    int getAnchor();

    int getFitPosition();

    int getXOffset();

    int getYOffset();
}
