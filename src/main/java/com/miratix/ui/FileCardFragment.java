/*
 * Shows one card's attached files as a list the user can reorder by dragging, and rebuilds that
 * list from the server after every change. doInitializationJob builds the popup windows first and
 * then fetches the card detail. handleCardDetailRsp replaces the contents of fileItems, appends a
 * placeholder "add" row and refreshes the tap count, activation icon, parent tags and permission
 * spinner. Reordering, deleting, adding files and activating or deactivating each send a request
 * whose success handler calls getCardDetail again. The adapter and the drag callback share the
 * single fileItems list.
 */
package com.miratix.ui;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miratix.Constant;
import com.miratix.R;
import com.miratix.dialog.ChooseFileWindow;
import com.miratix.dialog.CommonDialog;
import com.miratix.dialog.CommonOptionWindow;
import com.miratix.entity.ItemSequence;
import com.miratix.entity.rsp.ActivateRsp;
import com.miratix.entity.rsp.CardDetailRsp;
import com.miratix.entity.rsp.FileCardItem;
import com.miratix.entity.rsp.LinkGroupCard;
import com.miratix.entity.rsp.UserSpaceDetailRsp;
import com.miratix.manager.BizUtils;
import com.miratix.nfc.ActivationCallback;
import com.miratix.request.BaseRsp;
import com.miratix.request.RequestAgent;
import com.miratix.request.SimpleRspHandler;
import com.miratix.utils.CollectionUtils;
import com.miratix.utils.DisplayUtil;
import com.miratix.utils.ToastUtil;
import com.miratix.utils.Utils;
import com.miratix.widget.BaseRecyclerAdapter;
import com.miratix.widget.BaseRecyclerViewHolder;
import com.miratix.widget.CardItemTouchCallback;

import java.util.ArrayList;
import java.util.List;

public class FileCardFragment extends BaseCardFragment implements View.OnClickListener {

    private static final String TAG = "FileCardFragment";

    private TextView tvStatusHint, tvTapCnt;

    private ImageView ivGroupStatus;

    private RecyclerView rvMain;
    private FileItemAdapter adapter;

    /**
     * The same list instance is handed to the adapter and returned by the drag callback, so it is
     * only changed in place (clear/addAll/add), never reassigned; a new list would leave the
     * adapter showing the old one.
     */
    @NonNull
    private List<FileCardItem> fileItems = new ArrayList<>();

    /**
     * Null until the first successful getCardDetail; onClick checks for null, while the reorder
     * and delete requests read detailRsp.id.
     */
    private CardDetailRsp detailRsp;

    private ItemTouchHelper helper;
    private InnerCallback callback;

    private CommonOptionWindow editOptionWindow;

    private CommonDialog commonDialog;

    /**
     * Id of the file whose edit icon was tapped last; the "Delete" option reads it, so it must be
     * set before that menu is shown.
     */
    private String operatingFile = "";

    /**
     * Lists the user's files for picking; the placeholder row fills it with fresh data each time
     * it is tapped.
     */
    private ChooseFileWindow chooseFileWindow;

    @Override
    protected void initWidget(View contentView) {
        super.initWidget(contentView);
        tvStatusHint = contentView.findViewById(R.id.tv_status_hint);
        ivGroupStatus = contentView.findViewById(R.id.iv_group_status);
        tvTapCnt = contentView.findViewById(R.id.tv_tap_count);
        ivGroupStatus.setOnClickListener(this);

        rvMain = contentView.findViewById(R.id.rcv_main);
        rvMain.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new FileItemAdapter(R.layout.item_link, fileItems);
        rvMain.setAdapter(adapter);
        // While a row is being dragged, refresh in the parent is turned off and is turned back on
        // when the drag ends; both hooks cast the parent to HomeShareFragment without checking.
        helper = new ItemTouchHelper(new CardItemTouchCallback<FileCardItem>() {
            @Override
            protected void onStartFloating() {
                HomeShareFragment parentFragment = (HomeShareFragment) getParentFragment();
                parentFragment.refreshable(false);
            }

            @Override
            protected void onEndFloating() {
                HomeShareFragment parentFragment = (HomeShareFragment) getParentFragment();
                parentFragment.refreshable(true);
            }

            @Override
            protected boolean addAtTop() {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

            }

            @Override
            public List<FileCardItem> getItemData() {
                return fileItems;
            }

            @Override
            public void onNewSequence(List<ItemSequence> sequences) {
                // The new order is sent under the loaded card's id, and on success the whole list
                // is fetched again rather than kept as dragged.
                RequestAgent.getInstance().updateItemSequence(detailRsp.id, sequences, new SimpleRspHandler<Void>() {
                    @Override
                    protected void onCorrectResult(BaseRsp<Void> rsp, Void data) {
                        getCardDetail();
                    }
                });
            }
        });
        helper.attachToRecyclerView(rvMain);
    }

    public void setInnerCallback(InnerCallback callback) {
        this.callback = callback;
    }

    /**
     * Builds the edit menu, the confirm dialog and the file chooser once; doInitializationJob runs
     * it before the first fetch, so all three exist before any row or button that uses them can be
     * shown.
     */
    private void initWindow() {
        editOptionWindow = new CommonOptionWindow(mContext);
        editOptionWindow.setItems(new CommonOptionWindow.Item[]{
                new CommonOptionWindow.Item(-1, "Delete")
        });
        editOptionWindow.setCallback(new CommonOptionWindow.PpWindowCallback() {
            @Override
            public void onItemSelected(CommonOptionWindow.Item item, int position) {
                // The switch matches on the label text, so the case string must stay equal to the
                // text given to the Item above.
                switch (item.text) {
                    case "Delete":
                        // Deletes only the single file whose edit icon opened the menu, then
                        // reloads the card.
                        RequestAgent.getInstance().deleteFileInCard(detailRsp.id, new String[]{operatingFile}, new SimpleRspHandler<Void>() {
                            @Override
                            protected void onCorrectResult(BaseRsp<Void> rsp, Void data) {
                                getCardDetail();
                            }
                        });
                        break;
                }
                // The menu closes as soon as an option is chosen, without waiting for the request.
                editOptionWindow.dismiss();
            }
        });

        commonDialog = new CommonDialog(mContext);

        chooseFileWindow = new ChooseFileWindow(mContext);
        chooseFileWindow.setCallback(new ChooseFileWindow.PpWindowCallback() {
            @Override
            public void onFileConfirm(@NonNull List<String> files) {
                // An empty selection does nothing and leaves the chooser open.
                if (CollectionUtils.isEmpty(files)) {
                    return;
                }
                // Positions start at 1 and follow the order of the selection; for files [a, b, c]
                // this sends (a,1), (b,2), (c,3).
                List<ItemSequence> sequenceList = new ArrayList<>();
                for (int i = 0; i < files.size(); i++) {
                    sequenceList.add(new ItemSequence(files.get(i), i + 1));
                }
                // The request uses baseInfo.id, not detailRsp.id. The chooser is closed only
                // inside the success handler, so it stays open if the save does not succeed.
                RequestAgent.getInstance().saveFilesToCard(baseInfo.id, sequenceList, new SimpleRspHandler<CardDetailRsp>() {
                    @Override
                    protected void onCorrectResult(BaseRsp<CardDetailRsp> rsp, CardDetailRsp data) {
                        chooseFileWindow.dismiss();
                        getCardDetail();
                    }
                });
            }

            @Override
            public void onUploadClick() {
                FragmentActivity hostActivity = getActivity();
                // The tab switch happens only when the host is MainActivity; the chooser is closed
                // either way.
                if (hostActivity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) hostActivity;
                    mainActivity.switchTabPage(1);
                }
                chooseFileWindow.dismiss();
            }
        });
    }

    @Override
    protected void doInitializationJob() {
        // initWindow must come first because the fetched data creates rows whose listeners use the
        // windows.
        initWindow();
        getCardDetail();
    }

    private void getCardDetail() {
        RequestAgent.getInstance().getCardDetail(baseInfo.id, new SimpleRspHandler<CardDetailRsp>() {
            @Override
            protected void onCorrectResult(BaseRsp<CardDetailRsp> rsp, CardDetailRsp data) {
                handleCardDetailRsp(data);
            }
        });
    }

    /**
     * Stores the response, rebuilds the list and then calls notifyDataSetChanged, so the adapter
     * never draws a half-built list.
     */
    private void handleCardDetailRsp(CardDetailRsp data) {
        detailRsp = data;

        fileItems.clear();
        // When the card has no files, the list holds only the placeholder, so its size is 1.
        if (detailRsp.content.files != null) {
            fileItems.addAll(detailRsp.content.files);
        }
        // The placeholder is appended after the real files, so it is always the last row.
        addFakeItemForAdding();
        // An empty or null count is shown as "0".
        tvTapCnt.setText(TextUtils.isEmpty(data.viewCount) ? "0" : String.valueOf(data.viewCount));

        updateActivationStatus();

        updateParentFragmentInfo();

        adapter.notifyDataSetChanged();

        updatePermissionSpinner(detailRsp.permission);
    }

    private void updateParentFragmentInfo() {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof HomeShareFragment) {
            HomeShareFragment shareFragment = (HomeShareFragment) parentFragment;
            // Passes the card id and tags up only when the parent is a HomeShareFragment; under
            // any other parent this step is skipped.
            shareFragment.updateCardTags(detailRsp.id, detailRsp.tags);
        }
    }

    /**
     * The adapter recognises this row by comparing its id with == against the same constant, so
     * the id has to come from that constant and not from an equal string.
     */
    private void addFakeItemForAdding() {
        FileCardItem addingItem = new FileCardItem();
        addingItem.id = Constant.ID_JUST_FOR_ADDING;
        fileItems.add(addingItem);
    }

    private void updateActivationStatus() {
        // A card counts as activated when it has at least one tag; the icon and the hint text both
        // follow that test.
        ivGroupStatus.setImageResource(CollectionUtils.isEmpty(detailRsp.tags) ? R.drawable.ic_card_unactivated : R.drawable.ic_card_activated);
        tvStatusHint.setText(CollectionUtils.isEmpty(detailRsp.tags) ? R.string.touch_me_to_activate : R.string.touch_me_to_delete);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_group_status:
                // Before the card's detail has loaded there is nothing to activate or deactivate.
                if (detailRsp == null) {
                    return;
                }
                // With no tags, activation goes through requestActivation, and the card is
                // reloaded whether or not it succeeded.
                if (CollectionUtils.isEmpty(detailRsp.tags)) {
                    requestActivation(detailRsp, new ActivationCallback() {
                        @Override
                        public void onResult(boolean success) {
                            getCardDetail();
                        }
                    });
                } else {
                    commonDialog.setTitle(getString(R.string.delete));
                    commonDialog.setContent(getString(R.string.deactivate_cheese_confirm));
                    commonDialog.setOnConfirmClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Deactivation uses only the first tag's id; the dialog closes at once
                            // and the card reloads only after the request succeeds.
                            RequestAgent.getInstance().unActivate(detailRsp.tags.get(0).id, new SimpleRspHandler<ActivateRsp>() {
                                @Override
                                protected void onCorrectResult(BaseRsp<ActivateRsp> rsp, ActivateRsp data) {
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

    @Override
    protected void updateCardDetail() {
        getCardDetail();
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.item_file_card;
    }

    @Override
    protected int getPermissionSpinnerResId() {
        return R.id.spn_permission;
    }

    /**
     * Draws two kinds of row from fileItems: the placeholder, which opens the file chooser, and
     * real files, which open the file or show an edit menu.
     */
    private class FileItemAdapter extends BaseRecyclerAdapter<FileCardItem> {

        public FileItemAdapter(int layoutResId, List<FileCardItem> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(int position, BaseRecyclerViewHolder helper, final FileCardItem itemData) {
            super.convert(position, helper, itemData);
            TextView tvContent = helper.getView(R.id.tv_content);
            ImageView ivIcon = helper.getView(R.id.iv_icon);
            View layoutBg = helper.getView(R.id.layout_bg);
            ImageView ivEdit = helper.getView(R.id.iv_edit);
            // Rows are recycled, so the background is reset before either branch sets up the row.
            layoutBg.setBackgroundColor(Color.TRANSPARENT);

            // the placeholder item that opens the file chooser
            if (itemData.id == Constant.ID_JUST_FOR_ADDING) {
                layoutBg.setBackgroundColor(Color.TRANSPARENT);
                ivIcon.setAlpha(1f);
                tvContent.setAlpha(1f);
                ivIcon.setImageResource(R.drawable.ic_platform_add);
                helper.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The user's file list is fetched again on every tap, and the chooser is
                        // shown at the bottom only after that fetch succeeds.
                        RequestAgent.getInstance().getMyFiles(new SimpleRspHandler<List<UserSpaceDetailRsp.FileInfo>>() {
                            @Override
                            protected void onCorrectResult(BaseRsp<List<UserSpaceDetailRsp.FileInfo>> rsp, List<UserSpaceDetailRsp.FileInfo> data) {
                                chooseFileWindow.updateData(data);
                                chooseFileWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                            }
                        });

                    }
                });
                tvContent.setText("");
                ivEdit.setVisibility(View.GONE);

                // A count of 1 means the card has no files and only the placeholder is shown,
                // which is the case that triggers the guide.
                if (getItemCount() == 1) {
                    onGuideMaterialPrepared(ivGroupStatus, helper.itemView, spnPermission);
                }
            } else {
                ivEdit.setVisibility(View.VISIBLE);
                tvContent.setText(itemData.name);

                BizUtils.loadFileItemImage(mContext, ivIcon, itemData);

                helper.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Files whose names pass BizUtils.isImageFile open in ImageActivity, and
                        // all others open their URL in the browser.
                        if (BizUtils.isImageFile(itemData.name)) {
                            ImageActivity.enter(mContext, itemData.name, itemData.url);
                        } else {
                            Utils.goBrowser(mContext, itemData.url);
                        }
                    }
                });
                ivEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        operatingFile = itemData.id;
                        // The menu hangs below the edit icon, shifted 100dp to the left.
                        editOptionWindow.showAsDropDown(ivEdit, -DisplayUtil.dip2px(mContext, 100), DisplayUtil.dip2px(mContext, 0));
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Reads the shared list directly, so the count includes the placeholder row.
            return fileItems.size();
        }
    }

    public interface InnerCallback {
        void onActivateClick(String cardId);

        void onLeftClick();

        void onRightClick();

        void onRequestRefresh();

        void onLinkGroupInfoChanged(LinkGroupCard updatedCard);
    }
}
