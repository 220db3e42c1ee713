/*
 * Checks that the add-link window's grid offers only platforms not already linked, matching links
 * to platforms by id, and that a null list of links brings back the full list. The test gives the
 * window four platforms, passes links to except, and reads the offered names back through the grid
 * adapter after notifyDataSetChanged. The platform with id "10" is offered in neither case.
 */
package com.miratix.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.miratix.AppTestSupport;
import com.miratix.R;
import com.miratix.entity.rsp.Link;
import com.miratix.entity.rsp.SocialPlatformDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddPlatformLinkWindowTest extends AppTestSupport {

    @Test
    public void exceptLeavesOutLinkedPlatformsByIdAndStartsAgainFromTheFullList() {
        AddPlatformLinkWindow window = new AddPlatformLinkWindow(Robolectric.buildActivity(Activity.class).setup().get());
        window.setSocialPlatforms(Arrays.asList(platform("1", "Instagram", "", ""), platform("10", "File", "", ""),
                platform("3", "Twitter", "", ""), platform("5", "Email", "", "")));
        Link instagram = new Link();
        instagram.platform = platform("1", "Instagram", "", "");
        Link withoutPlatform = new Link();

        // Instagram is left out by its id "1", and the link with no platform is passed over
        // without breaking the filter.
        window.except(Arrays.asList(instagram, withoutPlatform));
        assertEquals(Arrays.asList("Twitter", "Email"), offered(window));
        // Null is taken as no links, so the list is rebuilt from the full list rather than from
        // the previously filtered one.
        window.except(null);
        assertEquals(Arrays.asList("Instagram", "Twitter", "Email"), offered(window));
    }

    /**
     * Refreshes the window, then collects the item names in adapter order from the grid with id
     * rcvMain, so the assertions check order as well as membership.
     */
    private static List<String> offered(AddPlatformLinkWindow window) {
        window.notifyDataSetChanged();
        ListAdapter adapter = ((GridView) window.getContentView().findViewById(R.id.rcvMain)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((SocialPlatformDetail) adapter.getItem(i)).name);
        }
        return names;
    }
}
