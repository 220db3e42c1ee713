/*
 * Checks CardItemTouchCallback's drag handling on a real RecyclerView over four items, the last
 * being the add item, id_just_for_adding. Drags are simulated by calling the callback's select,
 * move and clear hooks directly, and each order reported through onNewSequence is recorded in
 * sent. A normal drag should move the item and report sequences numbered from 1 without the add
 * item. A drag from the add item or onto it should change nothing and report nothing.
 */
package com.miratix.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miratix.entity.CardItem;
import com.miratix.entity.ItemSequence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardItemTouchCallbackTest {

    private final List<CardItem> items = new ArrayList<>();
    private final List<String> sent = new ArrayList<>();
    /**
     * Feeds the callback the test's list and records each reported order as text such as "b=1 c=2
     * a=3"; swiping does nothing.
     */
    private final CardItemTouchCallback<CardItem> callback = new CardItemTouchCallback<CardItem>() {
        @Override
        protected boolean addAtTop() {
            return false;
        }

        @Override
        public List<CardItem> getItemData() {
            return items;
        }

        @Override
        public void onNewSequence(List<ItemSequence> sequences) {
            StringBuilder text = new StringBuilder();
            for (ItemSequence s : sequences) {
                text.append(s.id).append('=').append(s.sequence).append(' ');
            }
            sent.add(text.toString().trim());
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        }
    };

    @Test
    public void aDragNumbersTheItemsFromOneWithoutTheAddItemWhichNeitherMovesNorIsMovedOnto() {
        for (String id : new String[]{"a", "b", "c", "id_just_for_adding"}) {
            // Each item is a lambda whose getId returns its id.
            items.add(() -> id);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new BaseRecyclerAdapter<>(android.R.layout.simple_list_item_1, items));
        activity.setContentView(list);
        // Lets layout run so that view holders exist for the positions the drags look up.
        frames();

        // Moving row 0 onto row 2 shifts b and c up, so a ends third.
        drag(list, 0, 2);
        assertEquals("b c a id_just_for_adding", order());
        // Dragging the add item, then dragging onto it, must leave the order as it was.
        drag(list, 1, 3);
        drag(list, 3, 0);
        assertEquals("b c a id_just_for_adding", order());
        // Only the first drag reported a sequence, and the add item is left out of it.
        assertEquals("[b=1 c=2 a=3]", sent.toString());
    }

    /** What ItemTouchHelper calls for a long press on one row, a drop on another and the release. */
    private void drag(RecyclerView list, int from, int to) {
        RecyclerView.ViewHolder held = list.findViewHolderForAdapterPosition(from);
        callback.onSelectedChanged(held, ItemTouchHelper.ACTION_STATE_DRAG);
        callback.onMove(list, held, list.findViewHolderForAdapterPosition(to));
        frames();
        callback.clearView(list, held);
        frames();
    }

    private String order() {
        StringBuilder text = new StringBuilder();
        for (CardItem item : items) {
            text.append(item.getId()).append(' ');
        }
        return text.toString().trim();
    }

    /**
     * Advances the main looper by 100 ms, so posted layout and animation work runs.
     */
    private static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
