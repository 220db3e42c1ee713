/*
 * Masked popup for picking one link group, with the chosen row highlighted. Row taps only move
 * selectedPosition and rebind the list so getView recolours the rows; nothing is reported until
 * confirm. Confirm passes the index and card to onConfirmAndDismiss and then closes. update copies
 * the groups into the window's own list and moves the choice back to the first row.
 */
package com.miratix.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miratix.R;
import com.miratix.entity.rsp.LinkGroupCard;
import com.miratix.utils.Utils;
import com.miratix.widget.SimpleItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class ChooseLinkGroupWindow extends BasePopupWindow implements View.OnClickListener {
    private ImageView ivClose;
    private ListView lvMain;
    private TextView tvConfirm;

    private List<LinkGroupCard> linkGroups = new ArrayList<>();//数据列表
    private SimpleItemAdapter<LinkGroupCard> groupAdapter;
    private Callback callback;
    /**
     * Shared by getView, row clicks and confirm; row 0 counts as selected before any tap.
     */
    private int selectedPosition = 0;

    public ChooseLinkGroupWindow(Context context) {
        super(context, R.layout.window_choose_link_group);
        initView(getContentView());
        setNeedMask(true);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onConfirmAndDismiss(int index, LinkGroupCard data);
    }

    /**
     * 设置群组列表
     *
     * @param groups 群组列表
     */
    public void update(final List<LinkGroupCard> groups) {
        // A new list starts again from its first row.
        selectedPosition = 0;
        // Copied into the owned list; a null groups throws from addAll after the old rows are
        // cleared.
        linkGroups.clear();
        linkGroups.addAll(groups);
        groupAdapter.setData(linkGroups);
        groupAdapter.notifyDataSetChanged();
    }

    private void initView(View rootView) {
        ivClose = rootView.findViewById(R.id.iv_close);
        lvMain = rootView.findViewById(R.id.lv_main);
        tvConfirm = rootView.findViewById(R.id.tv_confirm);

        groupAdapter = new SimpleItemAdapter<LinkGroupCard>() {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_link_group_choose,
                            parent, false);
                }
                // Each getView call rebinds the click listener with this position, so recycled
                // views report the row they now show.
                final LinkGroupCard card = data.get(position);
                TextView tvUsername = Utils.getViewFromHolder(convertView, R.id.tv_username);
                View layoutSelected = Utils.getViewFromHolder(convertView, R.id.layout_selected);
                tvUsername.setText(card.name);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedPosition = position;
                        notifyDataSetChanged();
                    }
                });
                // The highlight is worked out from selectedPosition on each bind, so after a tap
                // notifyDataSetChanged repaints both the old and the new row.
                if (position == selectedPosition) {
                    layoutSelected.setBackgroundResource(R.drawable.bg_lyellow_rec_yellow_stroke_r999);
                    tvUsername.setTextColor(0xFFF8B83A);
                } else {
                    layoutSelected.setBackgroundResource(R.drawable.bg_lblue_rec_r999);
                    tvUsername.setTextColor(0xFF343434);
                }

                return convertView;
            }
        };
        lvMain.setAdapter(groupAdapter);
        tvConfirm.setOnClickListener(this);
        ivClose.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Closing skips the callback entirely.
            case R.id.iv_close:
                dismiss();
                break;
            case R.id.tv_confirm:
                // With an empty group list there is nothing to report, and the window just closes.
                if (callback != null && selectedPosition < linkGroups.size()) {
                    callback.onConfirmAndDismiss(selectedPosition, linkGroups.get(selectedPosition));
                }
                // dismiss runs whether or not the callback fired, so a confirm tap always closes
                // the window.
                dismiss();
                break;
            default:
                break;
        }
    }

}
