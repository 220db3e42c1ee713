/*
 * Shows a narrow, unmasked popup list of options and reports the tapped option to a callback; each
 * option is a text label with an optional icon. The constructor builds the list view and its
 * adapter once, over the shared items list. setItems and updateItem change that list and refresh
 * the adapter, and onItemClick reads from the same list, so the reported item matches the row that
 * was shown. The width starts at 120 dp, and setListWidth can change it later.
 */
package com.miratix.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miratix.R;
import com.miratix.utils.CollectionUtils;
import com.miratix.utils.DisplayUtil;
import com.miratix.utils.Utils;
import com.miratix.widget.SimpleItemAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommonOptionWindow extends BasePopupWindow implements AdapterView.OnItemClickListener{

    private final static String TAG = "CommonOptionWindow";

    private ListView lvMain;
    /**
     * Backing list handed to the adapter; it is refilled in place rather than replaced, so the
     * adapter and the click handler keep working on one list.
     */
    private List<Item> items = new ArrayList<>();
    private PpWindowCallback callback;
    private SimpleItemAdapter<Item> adapter;

    public CommonOptionWindow(Context context) {
        super(context, R.layout.window_common_option);
        setAnimationStyle(R.style.popupwindow_style_function_list);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setElevation(10);
        // initView must run here so that lvMain and adapter exist before setListWidth, setItems or
        // updateItem can be called.
        initView(getContentView());
        setNeedMask(false);
        setWidth(DisplayUtil.dip2px(context, 120));
    }

    /**
     * Takes the width in dp and applies the pixel value to both the popup and the list, e.g. 150
     * becomes dip2px(context, 150); setting only the popup width would leave the list at its
     * layout width.
     */
    public void setListWidth(int width) {
        width = DisplayUtil.dip2px(context, width);
        setWidth(width);
        ViewGroup.LayoutParams layoutParams = lvMain.getLayoutParams();
        layoutParams.width = width;
        lvMain.setLayoutParams(layoutParams);
    }

    private void initView(View contentView) {
        lvMain = contentView.findViewById(R.id.lv_main);
        adapter = new SimpleItemAdapter<Item>() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_common_option, parent, false);
                }

                Item item = getData().get(position);

                ImageView ivIcon = Utils.getViewFromHolder(convertView, R.id.icon);
                TextView tvText = Utils.getViewFromHolder(convertView, R.id.text);

                // An iconRes of -1 marks a text-only row; visibility is set in both branches
                // because a recycled convertView may carry the other state from its previous row.
                if (item.iconRes == -1) {
                    ivIcon.setVisibility(View.GONE);
                } else {
                    ivIcon.setVisibility(View.VISIBLE);
                    ivIcon.setImageResource(item.iconRes);
                }

                tvText.setText(item.text);

                return convertView;
            }
        };
        adapter.setData(items);
        lvMain.setAdapter(adapter);
        lvMain.setOnItemClickListener(this);
    }

    public void setItems(Item[] items) {
        this.items.clear();
        // A null array leaves the list empty instead of failing.
        if (items != null) {
            this.items.addAll(Arrays.asList(items));
        }
        // The same list is passed again, and the notify call is what makes the list view redraw
        // its rows.
        adapter.setData(this.items);
        adapter.notifyDataSetChanged();
    }

    /**
     * position must already be a valid index, since List.set throws IndexOutOfBoundsException
     * otherwise; the item is replaced in the shared list, so clicks report the new item.
     */
    public void updateItem(int position, Item newItem) {
        this.items.set(position, newItem);
        adapter.setData(this.items);
        adapter.notifyDataSetChanged();
    }

    public void setCallback(PpWindowCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With no callback or no items, a tap is ignored.
        if (callback != null && !CollectionUtils.isEmpty(items)) {
            callback.onItemSelected(items.get(position), position);
        }
    }

    public static class Item {
        public Item(int iconRes, String text) {
            this.iconRes = iconRes;
            this.text = text;
        }
        public int iconRes;
        public String text;
    }

    public interface PpWindowCallback {
        void onItemSelected(Item item, int position);
    }
}
