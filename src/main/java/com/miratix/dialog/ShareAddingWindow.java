/*
 * Masked popup that lists card types and has a close button; each row shows an icon loaded from
 * the type's addIcon URL, a name and a description. The owner supplies the types through
 * updateData and registers a PpWindowCallback to learn which type was tapped. A pick does not
 * dismiss the window; only the close button does.
 */
package com.miratix.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miratix.R;
import com.miratix.entity.rsp.CardType;
import com.miratix.manager.UIHelper;
import com.miratix.utils.Utils;
import com.miratix.widget.SimpleItemAdapter;

import java.util.List;

public class ShareAddingWindow extends BasePopupWindow implements View.OnClickListener {

    private ImageView ivClose;
    private ListView lvMain;
    private SimpleItemAdapter<CardType> adapter;
    private PpWindowCallback callback;

    public ShareAddingWindow(Context context) {
        super(context, R.layout.window_share_adding);
        initView(getContentView());
        setNeedMask(true);
    }

    public void setCallback(PpWindowCallback callback) {
        this.callback = callback;
    }

    private void initView(View contentView) {
        ivClose = contentView.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(this);
        lvMain = contentView.findViewById(R.id.lv_main);
        adapter = new SimpleItemAdapter<CardType>() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_card_type, parent, false);
                }

                // Rows read the list last passed to updateData; because views are recycled, the
                // icon, name and description are all set again on each bind.
                CardType cardType = data.get(position);

                ImageView icon = Utils.getViewFromHolder(convertView, R.id.icon);
                UIHelper.loadPicSafely(context, cardType.addIcon, -1, icon);

                TextView name = Utils.getViewFromHolder(convertView, R.id.name);
                TextView desc = Utils.getViewFromHolder(convertView, R.id.desc);

                name.setText(cardType.name);
                desc.setText(cardType.desc);

                return convertView;
            }
        };

        lvMain.setAdapter(adapter);
        lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a callback a tap does nothing; the tapped type is read from the
                // adapter's current data, so it matches the row that was shown.
                if (adapter != null && callback != null) {
                    CardType cardType = adapter.getData().get(position);
                    callback.onCardTypeClick(cardType);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_close) {
            dismiss();
        }
    }

    /**
     * Replaces the list that both the rows and the click handler read from, then redraws.
     */
    public void updateData(List<CardType> data) {
        adapter.setData(data);
        adapter.notifyDataSetChanged();
    }

    public interface PpWindowCallback {
        void onCardTypeClick(CardType cardType);
    }
}
