/*
 * Masked popup for choosing images in a three-column grid. updateData keeps only entries whose
 * name BizUtils.isImageFile accepts, puts them in the window's own fileData list that the adapter
 * also holds, and clears the selection. Tapping a cell toggles its position in the adapter's
 * selection and rebinds the grid. Confirm maps those positions to ids from fileData and passes
 * them to onImageConfirm, upload goes to onUploadClick, and only the close icon dismisses.
 */
package com.miratix.dialog;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miratix.R;
import com.miratix.entity.rsp.UserSpaceDetailRsp;
import com.miratix.manager.BizUtils;
import com.miratix.manager.UIHelper;
import com.miratix.utils.CollectionUtils;
import com.miratix.widget.BaseRecyclerAdapter;
import com.miratix.widget.BaseRecyclerViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ChooseImageWindow extends BasePopupWindow implements View.OnClickListener {
    private PpWindowCallback callback;

    private RecyclerView rcvMain;
    private TextView tvUpload;
    private View layoutNothing;
    private TextView tvHint;
    private ImageView ivClose;
    private TextView tvConfirm;

    /**
     * Created once and refilled in place, so the adapter and confirm share one list; positions
     * match the filtered rows, not the list given to updateData.
     */
    private List<UserSpaceDetailRsp.FileInfo> fileData = new ArrayList<>();
    private BaseRecyclerAdapter<UserSpaceDetailRsp.FileInfo> adapter;


    public ChooseImageWindow(Context context) {
        super(context, R.layout.window_choose_image);
        initView(getContentView());
        setNeedMask(true);
    }

    public void setCallback(PpWindowCallback callback) {
        this.callback = callback;
    }

    private void initView(View rootView) {
        tvUpload = rootView.findViewById(R.id.button);
        tvUpload.setOnClickListener(this);

        layoutNothing = rootView.findViewById(R.id.layout_nothing);
        // Unlike the file picker, no text is set on the hint here.
        tvHint = layoutNothing.findViewById(R.id.text1);

        ivClose = rootView.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(this);
        rcvMain = rootView.findViewById(R.id.rcv_main);
        adapter = new BaseRecyclerAdapter<UserSpaceDetailRsp.FileInfo>(R.layout.item_choose_image, fileData) {
            @Override
            protected void convert(final int position, BaseRecyclerViewHolder holder, UserSpaceDetailRsp.FileInfo data) {
                ImageView image = holder.getView(R.id.image);
                final CheckBox checkbox = holder.getView(R.id.checkbox);
                // Tick state comes from the adapter's selection on each bind, not from the
                // recycled view.
                checkbox.setChecked(selectedPosition.contains(position));
                UIHelper.loadPicSafely(context, data.url, -1, image);

                // The toggle reads the checkbox as last bound, flips the position in the
                // selection, then rebinds every cell so the boxes match.
                holder.getView(R.id.root).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (checkbox.isChecked()) {
                            removeSelectedPosition(position);
                        } else {
                            addSelectedPosition(position);
                        }
                        notifyDataSetChanged();
                    }
                });
            }
        };
        // Three columns: positions 0 to 2 fill the first row, 3 to 5 the second, and so on.
        rcvMain.setLayoutManager(new GridLayoutManager(context, 3));
        rcvMain.setAdapter(adapter);
        tvConfirm = rootView.findViewById(R.id.tv_confirm);
        tvConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button:
                if (callback != null) {
                    callback.onUploadClick();
                }
                break;
            case R.id.iv_close:
                dismiss();
                break;
            case R.id.tv_confirm:
                if (callback != null) {
                    // Positions index the filtered list: if updateData got [A, B, C] and only B
                    // and C passed the filter, position 1 yields C's id. With nothing ticked the
                    // callback gets an empty list.
                    List<String> selected = new ArrayList<>();
                    for (Integer position : adapter.getSelectedPosition()) {
                        selected.add(fileData.get(position).id);
                    }
                    callback.onImageConfirm(selected);
                }
                break;
        }
    }

    public interface PpWindowCallback {
        void onUploadClick();

        void onImageConfirm(@NonNull List<String> selected);
    }

    /**
     * Filters by file name and starts with nothing ticked; a null list throws.
     */
    public void updateData(List<UserSpaceDetailRsp.FileInfo> data) {
        // Clearing first makes each call replace the grid; entries that fail the name check never
        // get a position.
        fileData.clear();
        for (UserSpaceDetailRsp.FileInfo item : data) {
            if (BizUtils.isImageFile(item.name)) {
                fileData.add(item);
            }
        }
        adapter.setData(fileData);
        adapter.clearSelected();
        adapter.notifyDataSetChanged();
        // The placeholder also shows when the given list had entries but none passed the filter.
        if (CollectionUtils.isEmpty(fileData)) {
            layoutNothing.setVisibility(View.VISIBLE);
            tvConfirm.setVisibility(View.GONE);
            rcvMain.setVisibility(View.GONE);
        } else {
            layoutNothing.setVisibility(View.GONE);
            tvConfirm.setVisibility(View.VISIBLE);
            rcvMain.setVisibility(View.VISIBLE);
        }
    }
}
