/*
 * Checks the link-group chooser's selection rules. A click on a row selects it, each update with a
 * new list moves the selection back to the first row, and confirming while the list is empty calls
 * nothing back. The callback records index and name, so the single "0 Work" entry shows that the
 * pick of row 2 did not survive the next update. The window is not showing at the end.
 */
package com.miratix.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.ListView;

import com.miratix.R;
import com.miratix.entity.rsp.LinkGroupCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChooseLinkGroupWindowTest {

    @Test
    public void aNewListStartsFromItsFirstRowAndAnEmptyOneConfirmsNothing() {
        ChooseLinkGroupWindow window = new ChooseLinkGroupWindow(Robolectric.buildActivity(Activity.class).setup().get());
        List<String> confirmed = new ArrayList<>();
        window.setCallback((index, group) -> confirmed.add(index + " " + group.name));
        ListView rows = window.getContentView().findViewById(R.id.lv_main);

        window.update(Arrays.asList(group("Work"), group("Home"), group("Club")));
        // Picks row 2, Club, which the two-row list given next no longer has.
        rows.getAdapter().getView(2, null, rows).performClick();
        window.update(Arrays.asList(group("Work"), group("Home")));
        window.getContentView().findViewById(R.id.tv_confirm).performClick();
        // With no rows there is nothing to confirm, so the second confirm adds no entry.
        window.update(Collections.emptyList());
        window.getContentView().findViewById(R.id.tv_confirm).performClick();
        assertEquals(Arrays.asList("0 Work"), confirmed);
        assertFalse(window.isShowing());
    }

    private static LinkGroupCard group(String name) {
        LinkGroupCard group = new LinkGroupCard();
        group.name = name;
        return group;
    }
}
