/*
 * Shows one card's images in a three-column grid ending in an "add" tile, and lets the user add
 * images from their stored files, delete them, drag them into a new order, and activate or
 * deactivate the card's tag. getCardDetail fetches the card and handleCardDetailRsp refills the
 * shared imageItems list in place. The adapter and the drag callback both read that same list.
 * editMode is shared state that the adapter reads on every bind. switchEditMode changes it,
 * rebinds every row, attaches or detaches the drag helper and toggles refresh on the parent
 * fragment. Every successful change request ends with another getCardDetail call, so the grid
 * always reflects the server's state.
 */
package com.miratix.ui;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.miratix.Constant;
import com.miratix.R;
import com.miratix.dialog.ChooseImageWindow;
import com.miratix.dialog.CommonDialog;
import com.miratix.dialog.CommonOptionWindow;
import com.miratix.entity.ItemSequence;
import com.miratix.entity.rsp.ActivateRsp;
import com.miratix.entity.rsp.CardDetailRsp;
import com.miratix.entity.rsp.ImageCardItem;
import com.miratix.entity.rsp.LinkGroupCard;
import com.miratix.entity.rsp.UserSpaceDetailRsp;
import com.miratix.manager.UIHelper;
import com.miratix.nfc.ActivationCallback;
import com.miratix.request.BaseRsp;
import com.miratix.request.RequestAgent;
import com.miratix.request.SimpleRspHandler;
import com.miratix.utils.CollectionUtils;
import com.miratix.utils.DisplayUtil;
import com.miratix.utils.ToastUtil;
import com.miratix.widget.BaseRecyclerAdapter;
import com.miratix.widget.BaseRecyclerViewHolder;
import com.miratix.widget.CardItemTouchCallback;

import java.util.ArrayList;
import java.util.List;

public class ImageCardFragment extends BaseCardFragment implements View.OnClickListener {
    private static final String TAG = "ImageCardFragment";
    /**
     * Delete mode shows a delete icon on every image row, and sort mode attaches the drag helper;
     * normal mode does neither.
     */
    private static final int EDIT_MODE_NORMAL = 0;
    private static final int EDIT_MODE_DELETE = 1;
    private static final int EDIT_MODE_SORT = 2;
    private TextView tvStatusHint;
    private ImageView ivGroupStatus;
    private TextView tvTapCnt;
    private TextView tvExit;
    private ImageView ivEdit;
    private RecyclerView rvMain;
    private ImageItemAdapter adapter;
    /**
     * Holds the latest detail response. The status-icon and delete handlers read its id and tags,
     * so they rely on at least one detail load having succeeded.
     */
    private CardDetailRsp detailRsp;

    @NonNull
    private List<ImageCardItem> imageItems = new ArrayList<>();
    private ChooseImageWindow chooseImageWindow;
    private CommonOptionWindow editOptionWindow;

    private int editMode = EDIT_MODE_NORMAL;
    private ItemTouchHelper helper;

    private InnerCallback callback;
    /**
     * Holds the order from the last drag in the current sort session. It is null when nothing was
     * dragged, and then leaving sort mode sends no update.
     */
    private List<ItemSequence> newSequence;
    private CommonDialog commonDialog;

    public interface InnerCallback {
        void onRequestRefresh();

        void onActivateClick(String cheeseId);

        void onLinkGroupInfoChanged(LinkGroupCard groupCard);
    }


    @Override
    protected void initWidget(View root) {
        super.initWidget(root);

        tvStatusHint = root.findViewById(R.id.tv_status_hint);
        ivGroupStatus = root.findViewById(R.id.iv_group_status);
        tvTapCnt = root.findViewById(R.id.tv_tap_count);
        ivGroupStatus.setOnClickListener(this);

        tvExit = root.findViewById(R.id.tv_exit);
        ivEdit = root.findViewById(R.id.iv_edit);
        ivEdit.setOnClickListener(this);
        tvExit.setOnClickListener(this);
        rvMain = root.findViewById(R.id.rcv_main);
        // Uses three columns, and the "add" placeholder always takes the cell after the last
        // image.
        rvMain.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        adapter = new ImageItemAdapter(R.layout.item_image, imageItems);
        rvMain.setAdapter(adapter);

        // The helper starts detached and is attached only in sort mode. Its callback reorders
        // imageItems and reports the resulting order through onNewSequence, which is kept until
        // the user taps exit.
        helper = new ItemTouchHelper(new CardItemTouchCallback<ImageCardItem>() {
            @Override
            public List<ImageCardItem> getItemData() {
                return imageItems;
            }

            @Override
            public void onNewSequence(List<ItemSequence> sequences) {
                newSequence = sequences;
            }

            @Override
            protected boolean addAtTop() {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

            }

        });
    }

    public void setInnerCallback(InnerCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void doInitializationJob() {
        initWindow();
        getCardDetail();
    }

    private void initWindow() {
        commonDialog = new CommonDialog(mContext);

        chooseImageWindow = new ChooseImageWindow(mContext);
        chooseImageWindow.setCallback(new ChooseImageWindow.PpWindowCallback() {
            @Override
            public void onImageConfirm(@NonNull List<String> resultPaths) {
                // An empty selection sends no request and leaves the picker open.
                if (CollectionUtils.isEmpty(resultPaths)) {
                    return;
                }
                List<ItemSequence> items = new ArrayList<>();
                // Positions are one-based in selection order; for example, three chosen paths
                // become sequences 1, 2 and 3.
                for (int i = 0; i < resultPaths.size(); i++) {
                    items.add(new ItemSequence(resultPaths.get(i), i + 1));
                }
                // The picker is dismissed only after the server accepts the save; on failure it
                // stays open.
                RequestAgent.getInstance().saveImagesToCard(baseInfo.id, items, new SimpleRspHandler<CardDetailRsp>() {
                    @Override
                    protected void onCorrectResult(BaseRsp<CardDetailRsp> baseRsp, CardDetailRsp result) {
                        chooseImageWindow.dismiss();
                        getCardDetail();
                    }
                });
            }

            @Override
            public void onUploadClick() {
                FragmentActivity activity = getActivity();
                // Switches to tab 1 only when the host is a MainActivity, but the picker is
                // dismissed in either case.
                if (activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;
                    mainActivity.switchTabPage(1);
                }
                chooseImageWindow.dismiss();
            }
        });

        editOptionWindow = new CommonOptionWindow(mContext);
        CommonOptionWindow.Item[] items = new CommonOptionWindow.Item[2];
        items[0] = new CommonOptionWindow.Item(-1, "Delete");
        items[1] = new CommonOptionWindow.Item(-1, "Sort");

        editOptionWindow.setItems(items);
        editOptionWindow.setCallback(new CommonOptionWindow.PpWindowCallback() {
            @Override
            public void onItemSelected(CommonOptionWindow.Item item, int position) {
                // Dispatch depends on the label text, so these cases must match the labels set
                // above; if a label changes on its own, choosing it only dismisses the window.
                switch (item.text) {
                    case "Sort":
                        switchEditMode(EDIT_MODE_SORT);
                        break;

                    case "Delete":
                        switchEditMode(EDIT_MODE_DELETE);
                        break;
                }
                editOptionWindow.dismiss();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause, stop and detach all drop back to normal mode, so delete icons and dragging never
        // outlive the visible screen and parent refresh is turned back on.
        switchEditMode(EDIT_MODE_NORMAL);
    }

    @Override
    public void onStop() {
        super.onStop();
        switchEditMode(EDIT_MODE_NORMAL);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        switchEditMode(EDIT_MODE_NORMAL);
    }

    private void switchEditMode(int mode) {
        editMode = mode;
        // The exit button shows in both edit modes, and the edit icon shows only in normal mode.
        tvExit.setVisibility(editMode == EDIT_MODE_NORMAL ? View.GONE : View.VISIBLE);
        ivEdit.setVisibility(editMode == EDIT_MODE_NORMAL ? View.VISIBLE : View.GONE);
        // Rebinds every row so each one picks up the new mode's delete-icon visibility and tap
        // behaviour.
        adapter.notifyDataSetChanged();
        // Casts the parent to HomeShareFragment in both branches, so any other parent throws
        // ClassCastException; parent refresh is off only while sorting.
        if (editMode == EDIT_MODE_SORT) {
            helper.attachToRecyclerView(rvMain);
            // Clears any earlier drag result when sorting starts, so exiting without dragging
            // sends nothing.
            newSequence = null;
            ((HomeShareFragment) getParentFragment()).refreshable(false);
        } else {
            helper.attachToRecyclerView(null);
            ((HomeShareFragment) getParentFragment()).refreshable(true);
        }
    }

    private void getCardDetail() {
        // Only a correct result is handled; a failed request leaves the grid and status as they
        // were.
        RequestAgent.getInstance().getCardDetail(baseInfo.id, new SimpleRspHandler<CardDetailRsp>() {
            @Override
            protected void onCorrectResult(BaseRsp<CardDetailRsp> baseRsp, CardDetailRsp result) {
                handleCardDetailRsp(result);
            }
        });
    }

    private void handleCardDetailRsp(CardDetailRsp rsp) {
        this.detailRsp = rsp;
        // With no images, the list ends up holding only the placeholder, so the adapter's item
        // count is 1.
        imageItems.clear();

        if (detailRsp.content.images != null) {
            imageItems.addAll(detailRsp.content.images);
        }
        // The placeholder is added after the server images so that it is always the last tile.
        addFakeItemForAdding();

        // Shows the view count as given, or "0" when it is null or empty.
        tvTapCnt.setText(TextUtils.isEmpty(rsp.viewCount) ? "0" : String.valueOf(rsp.viewCount));
        updateActivationStatus();
        updateParentFragmentInfo();
        adapter.notifyDataSetChanged();
        updatePermissionSpinner(detailRsp.permission);
    }

    private void updateParentFragmentInfo() {
        Fragment fragment = getParentFragment();
        if (fragment instanceof HomeShareFragment) {
            HomeShareFragment shareFragment = (HomeShareFragment) fragment;
            shareFragment.updateCardTags(detailRsp.id, detailRsp.tags);
        }
    }


    private void updateActivationStatus() {
        // Whether the tag list is empty is the only test for activation; onClick uses the same
        // test to choose between activating and deactivating.
        ivGroupStatus.setImageResource(CollectionUtils.isEmpty(detailRsp.tags)
                ? R.drawable.ic_card_unactivated : R.drawable.ic_card_activated);
        tvStatusHint.setText(CollectionUtils.isEmpty(detailRsp.tags)
                ? R.string.touch_me_to_activate : R.string.touch_me_to_delete);
    }

    // Placeholder entry at the end of the grid that shows the "add image" button
    private void addFakeItemForAdding() {
        ImageCardItem last = new ImageCardItem();
        // The adapter compares against this id to spot the placeholder.
        last.id = Constant.ID_JUST_FOR_ADDING;
        imageItems.add(last);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_edit:
                editOptionWindow.setFocusable(true);
                editOptionWindow.update();
                editOptionWindow.setElevation(10);
                // Drops the option list below the edit icon, shifted 100dp to the left with no
                // vertical offset.
                editOptionWindow.showAsDropDown(ivEdit,
                        -DisplayUtil.dip2px(mContext, 100), DisplayUtil.dip2px(mContext, 0));
                break;

            case R.id.tv_exit:
                // Leaves sort mode first, then sends the dragged order if there is one and reloads
                // once the server accepts it. The order is sent once: a later exit sends it no more.
                switchEditMode(EDIT_MODE_NORMAL);
                if (newSequence != null) {
                    RequestAgent.getInstance().updateItemSequence(baseInfo.id, newSequence,
                            new SimpleRspHandler<Void>() {
                                @Override
                                protected void onCorrectResult(BaseRsp<Void> baseRsp, Void result) {
                                    getCardDetail();
                                }
                            });
                    newSequence = null;
                }
                break;

            case R.id.iv_group_status:
                // Before the card's detail has loaded there is nothing to activate or deactivate.
                if (detailRsp == null) {
                    return;
                }
                // With no tags, the base activation flow runs, and the card is reloaded whether
                // activation succeeds or not.
                if (CollectionUtils.isEmpty(detailRsp.tags)) {
                    requestActivation(detailRsp, new ActivationCallback() {
                        @Override
                        public void onResult(boolean success) {
                            getCardDetail();
                        }
                    });
                } else {
                    commonDialog.setTitle(R.string.delete);
                    commonDialog.setContent(getString(R.string.deactivate_cheese_confirm));
                    commonDialog.setOnConfirmClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Deactivates only the first tag. The dialog closes right away without
                            // waiting for the response, and the reload follows success.
                            RequestAgent.getInstance().unActivate(detailRsp.tags.get(0).id, new SimpleRspHandler<ActivateRsp>() {
                                @Override
                                protected void onCorrectResult(BaseRsp<ActivateRsp> baseRsp, ActivateRsp result) {
                                    ToastUtil.showShortToast(mContext, getString(R.string.success));
                                    getCardDetail();
                                }
                            });
                            commonDialog.dismiss();
                        }
                    });
                    commonDialog.show();
                }
                break;
        }
    }


    private class ImageItemAdapter extends BaseRecyclerAdapter<ImageCardItem> {

        public ImageItemAdapter(int layoutResId, List<ImageCardItem> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(int pos, BaseRecyclerViewHolder viewHolder, final ImageCardItem itemData) {
            super.convert(pos, viewHolder, itemData);
            ImageView ivItem = viewHolder.getView(R.id.image);
            ImageView ivDelete = viewHolder.getView(R.id.delete);
            // Shows the delete icon on every image row only in delete mode; the add tile has none.
            ivDelete.setVisibility(editMode == EDIT_MODE_DELETE ? View.VISIBLE : View.GONE);

            // Recognises the placeholder added by addFakeItemForAdding; it gets the add icon in
            // place of a thumbnail.
            if (itemData.id == Constant.ID_JUST_FOR_ADDING) {
                ivDelete.setVisibility(View.GONE);
                ivItem.setImageResource(R.drawable.ic_platform_add);
                ivItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Fetches the user's stored files on every tap, then fills the picker and
                        // shows it at the bottom, anchored to the tapped view.
                        RequestAgent.getInstance().getMyFiles(new SimpleRspHandler<List<UserSpaceDetailRsp.FileInfo>>() {
                            @Override
                            protected void onCorrectResult(BaseRsp<List<UserSpaceDetailRsp.FileInfo>> baseRsp,
                                                           List<UserSpaceDetailRsp.FileInfo> fileList) {
                                chooseImageWindow.updateData(fileList);
                                chooseImageWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                            }
                        });
                    }
                });

                // A count of 1 means only the placeholder is present, so the card has no images;
                // the guide then gets the status icon, this tile and the permission spinner.
                if (getItemCount() == 1) {
                    onGuideMaterialPrepared(ivGroupStatus, viewHolder.itemView, spnPermission);
                }
            } else {
                UIHelper.loadPicSafely(mContext, itemData.thumbnailUrl, -1, ivItem);
                ivItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap opens the image viewer only in normal mode; in delete or sort mode
                        // it does nothing.
                        if (editMode == EDIT_MODE_NORMAL) {
                            ImageActivity.enter(mContext, itemData.name, itemData.url);
                        }
                    }
                });
            }

            ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes just this item's id from the card. On success it returns to normal
                    // mode and reloads the grid.
                    RequestAgent.getInstance().deleteImageInCard(detailRsp.id, new String[]{itemData.id},
                            new SimpleRspHandler<Void>() {
                                @Override
                                protected void onCorrectResult(BaseRsp<Void> baseRsp, Void result) {
                                    switchEditMode(EDIT_MODE_NORMAL);
                                    getCardDetail();
                                }
                            });
                }
            });
        }
    }

    @Override
    protected void updateCardDetail() {
        // Refresh requests from the base class go through the same detail load as the initial one.
        getCardDetail();
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.item_image_card;
    }

    @Override
    protected int getPermissionSpinnerResId() {
        return R.id.spn_permission;
    }


}
