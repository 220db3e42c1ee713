/*
 * Walks the user through five guide pages one at a time and closes itself after the last one. Each
 * page is inflated into the container, replacing the previous one, and its next view calls back
 * into startGuiding, which moves currentIndex forward.
 */
package com.miratix.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.miratix.R;
import com.miratix.base.BaseActivity;

public class GuideActivity extends BaseActivity implements View.OnClickListener {
    private FrameLayout container;
    private int[] resIds = new int[]{ R.layout.layout_guide1,
                                    R.layout.layout_guide2,
                                    R.layout.layout_guide3,
                                    R.layout.layout_guide4,
                                    R.layout.layout_guide5 };
    /**
     * Index of the page to show on the next call; it is advanced after each page is added.
     */
    private int currentIndex = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createCommonStyleContentView(R.layout.activity_guide, false);
        initView();

        startGuiding();
    }

    private void startGuiding() {
        // With five layouts, the fifth page is shown at index 4 and leaves currentIndex at 5, so
        // the next tap finishes the activity.
        if (currentIndex >= resIds.length) {
            finish();
        } else {
            container.removeAllViews();

            // Every guide layout needs a view with id next, since that view is the only way to
            // move to the following page.
            View guideView = LayoutInflater.from(mContext).inflate(resIds[currentIndex], container, false);
            guideView.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startGuiding();
                }
            });
            container.addView(guideView);

            currentIndex++;
        }
    }

    private void initView() {
        container = findViewById(R.id.container);
    }

    @Override
    public void onClick(View v) {

    }

}
