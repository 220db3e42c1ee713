/*
 * Masked popup that lists strings and reports a tapped row through Callback, then closes itself.
 * update copies the given strings into the window's own list and hands that list to a
 * SimpleItemAdapter. The adapter's getView binds each row's text and attaches a click listener
 * carrying the row's position and text, which stores the position, calls back and dismisses.
 */
package com.miratix.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.miratix.R;
import com.miratix.utils.Utils;
import com.miratix.widget.SimpleItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class BaseSelectWindow extends BasePopupWindow implements View.OnClickListener {
    private ListView lvMain;//用户选择列表
    /**
     * Owned copy: update clears and refills it, so later adds or removes on the caller's list do
     * not change the rows.
     */
    private List<String> items = new ArrayList<>();//数据列表
    private SimpleItemAdapter<String> adapter;
    private Callback callback;

    /**
     * Last tapped row; starts at 0 and is written only by row clicks.
     */
    private int selectedPosition = 0;

    public BaseSelectWindow(Context context) {
        super(context, R.layout.window_base_select);
        initView(getContentView());
        setNeedMask(true);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onConfirm(int index, String data);
    }

    /**
     * 更新展示项数据
     *
     * @param stringList 显示项的文字
     */
    public void update(List<String> stringList) {
        // Clearing before addAll replaces the rows instead of appending; a null list throws from
        // addAll after the old rows are already gone.
        items.clear();
        items.addAll(stringList);

        adapter.setData(items);
        adapter.notifyDataSetChanged();
    }

    private void initView(View rootView) {
        lvMain = rootView.findViewById(R.id.lv_main);
        adapter = new SimpleItemAdapter<String>() {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Views are recycled, so the text and click listener are rebound on every call and
                // a reused row reports its new position and text.
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_base_select,
                            parent, false);
                }
                final String itemData = data.get(position);
                TextView tvUsername = Utils.getViewFromHolder(convertView, R.id.tv_username);
                tvUsername.setText(itemData);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The callback runs before dismiss, so with the mask on the host alpha
                        // goes back to 1.0f after the caller has handled the choice.
                        selectedPosition = position;
                        if (callback != null) {
                            callback.onConfirm(selectedPosition, itemData);
                        }
                        dismiss();
                    }
                });
                return convertView;
            }
        };
        lvMain.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        // Only tv_confirm is handled here, and it closes the window without calling back.
        switch (v.getId()) {
            case R.id.tv_confirm:
                dismiss();
                break;
            default:
                break;
        }
    }
}
