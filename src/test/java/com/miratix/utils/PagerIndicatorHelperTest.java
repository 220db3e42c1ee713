/*
 * Drives PagerIndicatorHelper through an adapter whose page count the test changes, then reads
 * back the dot row and the moving dot that the helper adds to a FrameLayout root. One page is
 * expected to give no dots. Three pages should give three dots, with the selected dot in black,
 * the second colour passed to init. The test also checks where scrolling puts the moving dot, with
 * and without a gap.
 */
package com.miratix.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PagerIndicatorHelperTest {

    /**
     * getCount reads this field, so the dot count changes only after it is set and
     * notifyDataSetChanged is called.
     */
    private int pages = 1;

    @Test
    public void oneDotPerPageFromTwoPagesTheSelectedOneMarkedAndTheCurrentDotFollowingTheScroll() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout root = new FrameLayout(context);
        PagerIndicatorHelper helper = new PagerIndicatorHelper();
        helper.init(context, root, new PagerAdapter() {
            @Override
            public int getCount() {
                return pages;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return false;
            }
        }, android.R.color.white, android.R.color.black);
        helper.setParam(12, 6, 0); // as the Share tab sets it
        ViewGroup dots = (ViewGroup) root.getChildAt(0);

        helper.notifyDataSetChanged();
        assertEquals(0, dots.getChildCount());

        pages = 3;
        // The page is selected before the dots exist, so the rebuild is expected to mark the
        // stored position.
        helper.onPageSelected(2);
        helper.notifyDataSetChanged();
        assertEquals("white white black", colors(dots));
        helper.onPageSelected(0);
        assertEquals("black white white", colors(dots));
        assertEquals(12, ((LinearLayout.LayoutParams) dots.getChildAt(0).getLayoutParams()).width);

        helper.onPageScrolled(1, 0.5f, 0);
        // Page 1 plus half a page, with 12 wide dots and no gap, gives 1.5 × 12 = 18.
        assertEquals(18, ((FrameLayout.LayoutParams) root.getChildAt(1).getLayoutParams()).leftMargin);
        // with a gap between the dots, each page moves the dot a dot and a gap on
        helper.setParam(12, 6, 4);
        helper.onPageScrolled(1, 0.5f, 0);
        // Each page now spans 12 + 4 = 16, so 1.5 × 16 = 24; after the second setParam the dot is
        // read as the root's third child.
        assertEquals(24, ((FrameLayout.LayoutParams) root.getChildAt(2).getLayoutParams()).leftMargin);
    }

    /**
     * Names each dot's ColorDrawable colour, and any colour other than black is named white.
     */
    private static String colors(ViewGroup dots) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < dots.getChildCount(); i++) {
            text.append(((ColorDrawable) dots.getChildAt(i).getBackground()).getColor() == Color.BLACK ? "black " : "white ");
        }
        return text.toString().trim();
    }
}
