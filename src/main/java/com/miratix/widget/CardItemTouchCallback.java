/*
 * Lets the user reorder a card list by long-press drag. Items are swapped in the subclass's data
 * list during the drag, and when it ends a list of id/position pairs goes to onNewSequence. One
 * slot, first or last depending on addAtTop, stays fixed, and items whose id is the adding marker
 * are left out of the sequence. onSelectedChanged records the start position in from, which onMove
 * and clearView read. Subclasses supply the data list, the fixed-slot side and the callback, and
 * may react when an item starts or stops floating.
 */
package com.miratix.widget;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miratix.AppLogger;
import com.miratix.Constant;
import com.miratix.entity.CardItem;
import com.miratix.entity.ItemSequence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class CardItemTouchCallback<Item extends CardItem> extends ItemTouchHelper.Callback {

    public static final String TAG = "CardItemTouchCallback";
    /**
     * Adapter position where the current drag began. Set in onSelectedChanged, and set to -1 after
     * a drag that produces a new sequence.
     */
    private int from;


    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Grid is checked first because GridLayoutManager is a subclass of LinearLayoutManager.
        // Grids drag in four directions, linear lists only vertically and other managers not at
        // all. Swipe flags are always 0.
        int dragFlag ;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager){
            dragFlag = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        } else if (layoutManager instanceof LinearLayoutManager){
            dragFlag = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        }else{
            dragFlag = 0;
        }

        return makeMovementFlags(dragFlag, 0);
    }

    @Override
    public void onMoved(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, int fromPos, @NonNull RecyclerView.ViewHolder target, int toPos, int x, int y) {
        super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        int fromPosition = viewHolder.getAdapterPosition();
        int toPosition = target.getAdapterPosition();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        // The fixed slot is index 0 when addAtTop() is true, otherwise the last index; with 6
        // items and false it is 5. A drag from or onto it returns true without moving data.
        int theNoMoveItem = addAtTop()?0:adapter.getItemCount()-1;
        if (from == theNoMoveItem){
            return true;
        }
        if (toPosition == theNoMoveItem){
            return true;
        }

        // Adjacent swaps move the item one step at a time and keep the others in order; moving
        // from 1 to 4 swaps (1,2), (2,3), then (3,4).
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(getItemData(), i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(getItemData(), i, i - 1);
            }
        }

        // Reports the move so the dragged view follows the reordered data.
        adapter.notifyItemMoved(fromPosition, toPosition);
        return true;

    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only the start of a drag sets from. Other state changes, such as the release, go
        // straight to the base class.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {

            from = viewHolder.getAdapterPosition();
            onStartFloating();
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Rebinds every row after the drop.
        recyclerView.getAdapter().notifyDataSetChanged();

        onEndFloating();

        // The holder's current position, where the dragged item ended up.
        int to = viewHolder.getPosition();

        List<Item> dataList = getItemData();

        Item toItem = dataList.get(to);
        Item fromItem = dataList.get(from);
        //if drag  move ignore mask item("+")
        if (from != to && !dataList.isEmpty() && !Constant.ID_JUST_FOR_ADDING.equals(toItem.getId())  && !Constant.ID_JUST_FOR_ADDING.equals(fromItem.getId())) {

            // A new order is reported only when the item actually moved between two non-marker
            // items, and only in that case is from reset.
            AppLogger.i(TAG,"normal swap!from " + from + " to " + to+" old:"+viewHolder.getOldPosition());
            onNewSequence(sortNewSequence(dataList));
            //reset from when needed
            from = -1;
        }else{
            AppLogger.i(TAG,"ignored swap!from " + from + " to " + to + " old:" + viewHolder.getOldPosition());
        }
    }

    /**
     * Sequence numbers are 1-based list positions; the marker is skipped but still takes up a
     * position, so [A, +, B] gives A→1 and B→3.
     */
    private List<ItemSequence> sortNewSequence(List<Item> itemList){
        List<ItemSequence> sequenceList = new ArrayList<>();
        for (int i = 0; i < itemList.size(); i++) {
            Item item = itemList.get(i);
            if (!Constant.ID_JUST_FOR_ADDING.equals(item.getId())){
                sequenceList.add(new ItemSequence(item.getId(),i+1));
            }
        }
        return sequenceList;
    }

    /**
     * Chooses whether the fixed slot is the first or the last item.
     */
    protected abstract boolean addAtTop();
    /**
     * Must be the same list the adapter displays, because onMove swaps its entries in place.
     */
    public abstract List<Item> getItemData();
    public abstract void onNewSequence(List<ItemSequence> itemSequences);

    protected void onEndFloating(){

    }

    protected void onStartFloating(){

    }

}
