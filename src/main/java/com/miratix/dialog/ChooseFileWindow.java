/*
 * Masked popup for ticking one or more files in a vertical list, with upload and close actions and
 * a placeholder for an empty list. updateData sets the list the adapter shows and clears the
 * ticks. A row click toggles its position in the adapter's selection and rebinds all rows so the
 * checkboxes follow. Confirm turns the selected positions into file ids through the same data list
 * and passes them to onFileConfirm, while upload goes to onUploadClick. Neither of these closes
 * the window; only the close icon does.
 */
package com.miratix.dialog;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miratix.R;
import com.miratix.entity.rsp.UserSpaceDetailRsp;
import com.miratix.manager.BizUtils;
import com.miratix.utils.CollectionUtils;
import com.miratix.widget.BaseRecyclerAdapter;
import com.miratix.widget.BaseRecyclerViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ChooseFileWindow extends BasePopupWindow implements View.OnClickListener {
    private PpWindowCallback callback;

    private RecyclerView rcvMain;
    private TextView tvUpload;
    private View layoutNothing;
    private TextView tvHint;
    private ImageView ivClose;
    private TextView tvConfirm;

    /**
     * Null until updateData is called; it is the very list object given to the adapter, and
     * confirm indexes into it.
     */
    private List<UserSpaceDetailRsp.FileInfo> data;
    private BaseRecyclerAdapter<UserSpaceDetailRsp.FileInfo> adapter;

    public ChooseFileWindow(Context context) {
        super(context, R.layout.window_choose_file);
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
        tvHint = layoutNothing.findViewById(R.id.text1);
        // The placeholder text is set once here; updateData only switches its visibility.
        tvHint.setText(R.string.no_files_in_drive);

        ivClose = rootView.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(this);
        rcvMain = rootView.findViewById(R.id.rcv_main);
        // data is still null when this runs, so the adapter gets rows only once updateData hands
        // it a list.
        adapter = new BaseRecyclerAdapter<UserSpaceDetailRsp.FileInfo>(R.layout.item_choose_file, data) {
            @Override
            protected void convert(final int position, BaseRecyclerViewHolder holder, UserSpaceDetailRsp.FileInfo data) {
                final ImageView icon = holder.getView(R.id.icon);
                final TextView name = holder.getView(R.id.name);
                final TextView size = holder.getView(R.id.size);
                final CheckBox checkbox = holder.getView(R.id.checkbox);

                BizUtils.loadFileItemImage(context, icon, data);
                name.setText(data.name);
                size.setText(BizUtils.readableFileSize(data.size));
                // Tick state is read from the adapter's selection on every bind, so a recycled row
                // shows its own state and not that of the row it last held.
                checkbox.setChecked(selectedPosition.contains(position));

                holder.getView(R.id.root).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The toggle goes by the checkbox as last bound: ticked removes the
                        // position, unticked adds it, and notifyDataSetChanged rebinds so the box
                        // matches. Tapping row 2 and then row 0 leaves both positions selected;
                        // tapping row 2 again removes it.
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
        rcvMain.setLayoutManager(new LinearLayoutManager(context));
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
                    // With nothing ticked, onFileConfirm is still called, with an empty list.
                    List<String> selected = new ArrayList<>();
                    // Selected positions index into data; updateData clears them.
                    for (Integer position : adapter.getSelectedPosition()) {
                        selected.add(data.get(position).id);
                    }
                    callback.onFileConfirm(selected);
                }
                break;
        }
    }

    public interface PpWindowCallback {
        void onUploadClick();

        void onFileConfirm(@NonNull List<String> fileIds);
    }

    /**
     * Keeps the caller's list by reference, starts with nothing ticked and swaps the empty
     * placeholder for the list and confirm button.
     */
    public void updateData(List<UserSpaceDetailRsp.FileInfo> data) {
        this.data = data;
        adapter.setData(data);
        adapter.clearSelected();
        adapter.notifyDataSetChanged();
        // When empty, confirm is hidden together with the list, so it can only be tapped while
        // rows are on screen.
        if (CollectionUtils.isEmpty(data)) {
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
