/*
 * Shows and edits the first link group of one card: its links, the direct mode that picks between
 * sharing the whole group and opening the first link, and the card's activation tags. Each server
 * change ends in getCardDetail, whose reply runs handleCardDetailRsp. That method refreshes every
 * status view and refills groupSocialLink, the list the adapter draws, with a placeholder "add"
 * row at its end. The popup windows are built in doInitializationJob before the first load. They
 * read linkGroupCard, maxSequence and operatingLink when the user acts, so they always use the
 * latest loaded state.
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
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miratix.Constant;
import com.miratix.R;
import com.miratix.dialog.AddPlatformLinkWindow;
import com.miratix.dialog.CommonDialog;
import com.miratix.dialog.CommonOptionWindow;
import com.miratix.dialog.ContactWindow;
import com.miratix.dialog.SocialLinkWindow;
import com.miratix.entity.ItemSequence;
import com.miratix.entity.LinkSequence;
import com.miratix.entity.rsp.ActivateRsp;
import com.miratix.entity.rsp.CardDetailRsp;
import com.miratix.entity.rsp.EditLinkRsp;
import com.miratix.entity.rsp.Link;
import com.miratix.entity.rsp.LinkGroupCard;
import com.miratix.entity.rsp.SocialPlatformDetail;
import com.miratix.manager.BizUtils;
import com.miratix.manager.UIHelper;
import com.miratix.nfc.ActivationCallback;
import com.miratix.request.BaseRsp;
import com.miratix.request.RequestAgent;
import com.miratix.request.SimpleRspHandler;
import com.miratix.utils.CollectionUtils;
import com.miratix.utils.DisplayUtil;
import com.miratix.utils.SocialPlatformUtil;
import com.miratix.utils.ToastUtil;
import com.miratix.widget.BaseRecyclerAdapter;
import com.miratix.widget.BaseRecyclerViewHolder;
import com.miratix.widget.CardItemTouchCallback;

import java.util.ArrayList;
import java.util.List;

public class LinkGroupFragment extends BaseCardFragment implements View.OnClickListener {

    private static final String TAG = LinkGroupFragment.class.getSimpleName();
    private View layoutAddLink;

    private CardDetailRsp detailRsp;
    private LinkGroupCard linkGroupCard;
    @NonNull
    private List<Link> groupSocialLink = new ArrayList<>();
    @NonNull
    private List<SocialPlatformDetail> socialPlatforms = new ArrayList<>();

    private TextView tvTapCnt;
    private ImageView ivPreview;
    private ImageView ivGroupStatus;
    private TextView tvStatusLinkGroup;
    private TextView tvStatusFirstLink;
    private TextView tvStatusHint;
    private TextView tvHint2;
    private RecyclerView rvMain;
    private ItemTouchHelper helper;
    private LinkAdapter adapter;
    private CommonDialog commonDialog;
    private CommonOptionWindow editOptionWindow;
    private AddPlatformLinkWindow addPlatformLinkWindow;
    private SocialLinkWindow socialLinkWindow;
    private ContactWindow contactWindow;
    //id of the link whose edit menu was opened
    private String operatingLink = "";
    /**
     * Highest link sequence seen so far. It is kept across reloads and only ever raised, and it is
     * used to place new links after the existing ones.
     */
    private int maxSequence;

    @Override
    protected int getContentLayoutId() {
        return R.layout.item_link_group;
    }

    @Override
    protected void initWidget(View root) {
        super.initWidget(root);
        tvStatusHint = root.findViewById(R.id.tv_status_hint);
        rvMain = root.findViewById(R.id.rcv_link);
        // Links are laid out in one vertical column in list order, and the drag helper reorders
        // that order.
        rvMain.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new LinkAdapter(R.layout.item_link, groupSocialLink);
        rvMain.setAdapter(adapter);
        tvHint2 = root.findViewById(R.id.tv_hint2);
        ivGroupStatus = root.findViewById(R.id.iv_group_status);
        tvStatusLinkGroup = root.findViewById(R.id.tv_link_group_status);
        tvStatusFirstLink = root.findViewById(R.id.tv_first_link_status);
        ivPreview = root.findViewById(R.id.iv_preview);
        ivPreview.setOnClickListener(this);
        tvTapCnt = root.findViewById(R.id.tv_tap_count);
        TextView tvHint = root.findViewById(R.id.tv_hint);
        tvHint.setText(R.string.touch_me_to_activate);
        ivGroupStatus.setOnClickListener(this);
        tvStatusLinkGroup.setOnClickListener(this);
        tvStatusFirstLink.setOnClickListener(this);

        // Dragging a row reorders groupSocialLink, and the new order is sent to the server through
        // onNewSequence.
        helper = new ItemTouchHelper(new CardItemTouchCallback<Link>() {
            // The parent's refresh is turned off while a row floats, so a drag gesture is not
            // taken as a pull to refresh. The cast assumes the parent is a HomeShareFragment.
            @Override
            protected void onStartFloating() {
                ((HomeShareFragment) getParentFragment()).refreshable(false);
            }

            @Override
            protected void onEndFloating() {
                ((HomeShareFragment) getParentFragment()).refreshable(true);
            }

            // The list handed to the callback includes the trailing placeholder row.
            @Override
            public List<Link> getItemData() {
                return groupSocialLink;
            }

            @Override
            public void onNewSequence(List<ItemSequence> itemSequenceList) {
                // The callback's generic ItemSequence pairs are copied one for one into the
                // LinkSequence form that the request takes.
                List<LinkSequence> sequenceList = new ArrayList<>();
                for (ItemSequence itemSequence : itemSequenceList) {
                    LinkSequence linkSequence = new LinkSequence();
                    linkSequence.linkId = itemSequence.id;
                    linkSequence.sequence = itemSequence.sequence;
                    sequenceList.add(linkSequence);
                }
                // On success the whole card is reloaded, so the rows show the order the server
                // stored. Only the success path is handled here.
                RequestAgent.getInstance().updateLinksSequence(linkGroupCard.id, sequenceList, new SimpleRspHandler<List<Link>>() {
                    @Override
                    protected void onCorrectResult(BaseRsp<List<Link>> response, List<Link> data) {
                        getCardDetail();
                    }
                });
            }

            @Override
            protected boolean addAtTop() {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

            }

        });
        helper.attachToRecyclerView(rvMain);
    }


    @Override
    protected void doInitializationJob() {
        //1. init window
        initWindow();
        //2. get data
        getCardDetail();
    }

    private void initWindow() {
        contactWindow = new ContactWindow(mContext);
        // Deleting the contact changes the card, so the detail is fetched again through
        // updateCardDetail.
        contactWindow.setInnerCallback(new ContactWindow.InnerCallback() {
            @Override
            public void onDeleted() {
                updateCardDetail();
            }

            @Override
            public void onChangeCommitted() {

            }

        });
        editOptionWindow = new CommonOptionWindow(mContext);
        // The only option is "Delete". It is matched by its text below, so the label and the case
        // string must stay equal.
        editOptionWindow.setItems(new CommonOptionWindow.Item[]{new CommonOptionWindow.Item(-1, "Delete"),
        });
        editOptionWindow.setCallback(new CommonOptionWindow.PpWindowCallback() {
            @Override
            public void onItemSelected(CommonOptionWindow.Item item, int index) {
                // operatingLink was set by the row's edit icon just before this window opened, so
                // the delete targets that link.
                switch (item.text) {
                    case "Delete":
                        RequestAgent.getInstance().deleteSocialLink(linkGroupCard.id, operatingLink, new SimpleRspHandler<Void>() {
                            @Override
                            protected void onCorrectResult(BaseRsp<Void> response, Void data) {
                                //delete success, then update the page again
                                getCardDetail();
                            }
                        });
                        break;
                }
                // The window closes at once whatever was picked, without waiting for the delete
                // request to finish.
                editOptionWindow.dismiss();
            }
        });
    }

    private void getCardDetail() {
        // baseInfo comes from BaseCardFragment and names the card to load. Only a correct result
        // goes on to the handler.
        RequestAgent.getInstance().getCardDetail(baseInfo.id, new SimpleRspHandler<CardDetailRsp>() {
            @Override
            protected void onCorrectResult(BaseRsp<CardDetailRsp> response, CardDetailRsp cardDetail) {
                handleCardDetailRsp(cardDetail);
            }
        });
    }

    //only the first link group of the card is shown
    private void handleCardDetailRsp(CardDetailRsp cardDetail) {
        detailRsp = cardDetail;
        // Only index 0 is read, so this assumes the card content holds at least one link group.
        linkGroupCard = detailRsp.content.linkGroups.get(0);
        // For example, links with sequences 1, 3 and 2 raise maxSequence to 3, so a Contact added
        // next is saved at 4.
        for (Link link : linkGroupCard.links) {
            if (link.sequence > maxSequence) {
                maxSequence = link.sequence;
            }
        }
        // viewCount is a string. When it is null or empty the tap counter shows "0", otherwise it
        // shows the value as given.
        tvTapCnt.setText(TextUtils.isEmpty(cardDetail.viewCount) ? "0" : String.valueOf(cardDetail.viewCount));
        // The steps run in this order: status views first, then the rows. After that come the
        // platform list (whose callback draws the rows again), the permission spinner and the
        // contact window's data.
        updateActivationStatus();
        updateParentFragmentInfo();
        updateDirectStatus();
        initLinkGroupLinks();
        initSocialPlatformInfo();
        updatePermissionSpinner(detailRsp.permission);
        contactWindow.setData(linkGroupCard);
    }

    private void updateParentFragmentInfo() {
        // Tags are passed up only when the parent is a HomeShareFragment. With any other parent,
        // nothing is sent.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof HomeShareFragment) {
            ((HomeShareFragment) parentFragment).updateCardTags(detailRsp.id, detailRsp.tags);
        }
    }

    private void initLinkGroupLinks() {
        // The list is refilled in place: the server links first, then the placeholder row last,
        // and then one full redraw.
        groupSocialLink.clear();
        groupSocialLink.addAll(linkGroupCard.links);
        addFakeItemForAdding();
        adapter.notifyDataSetChanged();
    }


    /**
     * The label that is filled in and disabled shows the current mode. The other label stays
     * transparent and enabled, so tapping it switches the mode. When directOn is true, "first
     * link" is the active label.
     */
    private void updateDirectStatus() {
        if (linkGroupCard.directOn) {
            tvStatusLinkGroup.setTextColor(0xffb3b9c7);
            tvStatusLinkGroup.setBackgroundColor(Color.TRANSPARENT);
            tvStatusLinkGroup.setEnabled(true);

            tvStatusFirstLink.setTextColor(0xff333333);
            tvStatusFirstLink.setBackgroundResource(R.drawable.bg_white_rec_r999);
            tvStatusFirstLink.setEnabled(false);
            tvHint2.setText(R.string.open_first_desc);
        } else {
            tvStatusFirstLink.setTextColor(0xffb3b9c7);
            tvStatusFirstLink.setBackgroundColor(Color.TRANSPARENT);
            tvStatusFirstLink.setEnabled(true);

            tvStatusLinkGroup.setTextColor(0xff333333);
            tvStatusLinkGroup.setBackgroundResource(R.drawable.bg_white_rec_r999);
            tvStatusLinkGroup.setEnabled(false);
            tvHint2.setText(R.string.share_all_desc);
        }
    }

    //placeholder item at the end of the list that shows the "add link" entry
    private void addFakeItemForAdding() {
        // Only the id marks this row. The adapter checks it to draw the add entry instead of a
        // link.
        Link specialLink = new Link();
        specialLink.id = Constant.ID_JUST_FOR_ADDING;
        groupSocialLink.add(specialLink);
    }

    private void initSocialPlatformInfo() {
        // The results may arrive after the rows are drawn. When they do, they fill
        // socialPlatforms, which findPlatformInfoById searches.
        SocialPlatformUtil.getInstance().getSocialPlatforms(new SocialPlatformUtil.Callback() {
            @Override
            public void onResult(List<SocialPlatformDetail> socialPlatformDetails) {
                socialPlatforms.clear();
                socialPlatforms.addAll(socialPlatformDetails);
                initAddPlatformLinkWindow(socialPlatforms);
                // The rows read their text and icon from socialPlatforms, which may come after them.
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void initAddPlatformLinkWindow(List<SocialPlatformDetail> socialPlatformDetails) {
        // The window is created once and reused. Its callback, platform list and exclusions are
        // set again on every reload.
        if (addPlatformLinkWindow == null) {
            addPlatformLinkWindow = new AddPlatformLinkWindow(mContext);
        }
        addPlatformLinkWindow.setInnerCallback(new AddPlatformLinkWindow.InnerCallback() {
            @Override
            public void onItemClick(SocialPlatformDetail detail) {
                // A Contact needs no user input, so it is saved at once with sequence maxSequence
                // + 1 and the card is reloaded. Any other platform opens SocialLinkWindow so the
                // user can enter the link, and that window receives maxSequence.
                if ("Contact".equals(detail.name)) {
                    RequestAgent.getInstance().saveLinkToGroup(linkGroupCard.id, detail.id, "a", maxSequence + 1,
                            new SimpleRspHandler<EditLinkRsp>() {
                                @Override
                                protected void onCorrectResult(BaseRsp<EditLinkRsp> response, EditLinkRsp data) {
                                    addPlatformLinkWindow.dismiss();
                                    getCardDetail();
                                }
                            });
                } else {
                    addPlatformLinkWindow.dismiss();
                    initSocialLinkWindow();
                    socialLinkWindow.setData(detail, linkGroupCard.id, maxSequence);
                    socialLinkWindow.show();
                }
            }
        });
        addPlatformLinkWindow.setSocialPlatforms(socialPlatformDetails);
        // The group's current links are handed to the window's except method.
        addPlatformLinkWindow.except(linkGroupCard.links);
    }

    private void initSocialLinkWindow() {
        // The window and its callback are made on first use. The same window serves both adding a
        // platform link and editing an existing row.
        if (socialLinkWindow == null) {
            socialLinkWindow = new SocialLinkWindow(mContext);
            socialLinkWindow.setInnerCallback(new SocialLinkWindow.InnerCallback() {

                // A committed change closes the window and reloads the card, so the new or edited
                // link appears.
                @Override
                public void onChangeCommitted() {
                    socialLinkWindow.dismiss();
                    getCardDetail();
                }
            });
        }
    }


    private void updateActivationStatus() {
        // A card with no tags counts as not activated. The icon and the hint both follow this one
        // test, and onClick branches on it the same way.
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
                // No tags means the tap asks for activation. Otherwise it asks for confirmation,
                // then removes the first tag.
                if (CollectionUtils.isEmpty(detailRsp.tags)) {
                    requestActivation(detailRsp, new ActivationCallback() {
                        @Override
                        public void onResult(boolean success) {
                            // The card is reloaded when activation finishes, whether it succeeded
                            // or failed.
                            getCardDetail();

                        }
                    });
                } else {
                    initCommonDialog();
                    commonDialog.setTitle("Delete");
                    commonDialog.setContent(getString(R.string.deactivate_cheese_confirm));
                    commonDialog.setOnConfirmClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only the first tag's id is sent for deactivation.
                            RequestAgent.getInstance().unActivate(detailRsp.tags.get(0).id, new SimpleRspHandler<ActivateRsp>() {
                                @Override
                                protected void onCorrectResult(BaseRsp<ActivateRsp> response, ActivateRsp data) {
                                    ToastUtil.showShortToast(mContext, getString(R.string.success));
                                    getCardDetail();
                                }
                            });
                            // The dialog closes as soon as the request is sent, before the reply
                            // arrives.
                            commonDialog.dismiss();
                        }
                    });
                    commonDialog.show();
                }
                break;
            case R.id.iv_preview:
                // Opens the group's content view for the current user. The final argument passed
                // is true.
                BizUtils.enterCheeseContent(mContext, userInfo, linkGroupCard, true);
                break;
            case R.id.tv_link_group_status:
                // Passing false turns direct mode off, which shares the whole group. The views
                // change only after the server replies.
                RequestAgent.getInstance().updateDirectStatus(linkGroupCard.id, false, new SimpleRspHandler<LinkGroupCard>() {
                    @Override
                    protected void onCorrectResult(BaseRsp<LinkGroupCard> response, LinkGroupCard data) {
                        onDirectStatusChanged(data);
                    }
                });
                break;
            case R.id.tv_first_link_status:
                // Passing true turns direct mode on, which opens only the first link.
                RequestAgent.getInstance().updateDirectStatus(linkGroupCard.id, true, new SimpleRspHandler<LinkGroupCard>() {
                    @Override
                    protected void onCorrectResult(BaseRsp<LinkGroupCard> response, LinkGroupCard data) {
                        onDirectStatusChanged(data);
                    }
                });
                // This runs before the reply, so it redraws with the old directOn.
                // onDirectStatusChanged redraws again when the reply comes.
                updateDirectStatus();
                break;
        }
    }

    private void initCommonDialog() {
        if (commonDialog == null) {
            commonDialog = new CommonDialog(mContext);
        }
    }

    public interface InnerCallback {
        void onLinkGroupInfoChanged(LinkGroupCard status);

        void onActivateClick(String card);

        void onRequestRefresh();
    }

    private void onDirectStatusChanged(LinkGroupCard linkGroupCard) {
        // Only the directOn flag is copied from the reply into the loaded group. The rest of the
        // group is left as loaded.
        this.linkGroupCard.directOn = linkGroupCard.directOn;
        updateDirectStatus();
        // Rows are redrawn because their fading depends on directOn.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void updateCardDetail() {
        getCardDetail();
    }

    private SocialPlatformDetail findPlatformInfoById(String platformId) {
        // Returns null for an empty or null id, and also when no loaded platform matches. That
        // includes the time before the platform list arrives.
        if (TextUtils.isEmpty(platformId)) {
            return null;
        }
        SocialPlatformDetail platformDetail = null;
        for (SocialPlatformDetail socialPlatform : socialPlatforms) {
            if (platformId.equals(socialPlatform.id)) {
                platformDetail = socialPlatform;
                break;
            }
        }
        return platformDetail;
    }

    //bubble sort, ascending by sequence
    @NonNull
    private List<Link> sortLinksBySeq(List<Link> links) {
        List<Link> sortedLinks = new ArrayList<>();
        if (links != null && !links.isEmpty()) {
            sortedLinks.addAll(links);
            for (int i = 0; i < sortedLinks.size(); i++) {
                for (int j = 0; j < sortedLinks.size() - i - 1; j++) {
                    if (sortedLinks.get(j).sequence > sortedLinks.get(j + 1).sequence) {
                        Link temp = sortedLinks.get(j);
                        sortedLinks.set(j, sortedLinks.get(j + 1));
                        sortedLinks.set(j + 1, temp);
                    }
                }
            }
            return sortedLinks;
        }
        return sortedLinks;
    }

    //numbers the links from 1 in list order, skipping the placeholder item
    private List<LinkSequence> sortNewSequence(List<Link> links) {
        List<LinkSequence> sequenceList = new ArrayList<>();
        for (int i = 0; i < links.size(); i++) {
            Link link = links.get(i);
            if (link.id != Constant.ID_JUST_FOR_ADDING) {
                LinkSequence linkSequence = new LinkSequence();
                linkSequence.sequence = i + 1;
                linkSequence.linkId = link.id;
                sequenceList.add(linkSequence);
            }
        }
        return sequenceList;
    }


    @Override
    protected int getPermissionSpinnerResId() {
        return R.id.spn_permission;
    }


    /**
     * Draws one row per entry in groupSocialLink. Every entry is a real link except the last,
     * which is the placeholder.
     */
    private class LinkAdapter extends BaseRecyclerAdapter<Link> {

        public LinkAdapter(int layoutResId, List<Link> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(int position, BaseRecyclerViewHolder helper, final Link itemData) {
            super.convert(position, helper, itemData);
            TextView tvContent = helper.getView(R.id.tv_content);
            ImageView ivIcon = helper.getView(R.id.iv_icon);
            View layoutBg = helper.getView(R.id.layout_bg);
            ImageView ivEdit = helper.getView(R.id.iv_edit);
            // Views are recycled, so every branch sets background, alpha, edit visibility and
            // click listener again. Otherwise a row could keep the state of an earlier row.
            if (itemData.id == Constant.ID_JUST_FOR_ADDING) {
                layoutBg.setBackgroundColor(Color.TRANSPARENT);
                ivIcon.setAlpha(1f);
                tvContent.setAlpha(1f);
                ivIcon.setImageResource(R.drawable.ic_platform_add);
                helper.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The window's data is refreshed before it opens at the bottom of the
                        // screen.
                        addPlatformLinkWindow.notifyDataSetChanged();
                        addPlatformLinkWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                    }
                });
                tvContent.setText("");
                ivEdit.setVisibility(View.GONE);
                // The guide is prepared only when the group holds no links (one row: the
                // placeholder) or only a Contact as its first link (two rows). It gets the status
                // icon, this add row and the permission spinner.
                if (getItemCount() == 1 || (getItemCount() == 2 && groupSocialLink.get(0).platform.name.equals("Contact"))) {
                    onGuideMaterialPrepared(ivGroupStatus, helper.itemView, spnPermission);
                }
            } else {
                ivEdit.setVisibility(View.VISIBLE);
                // The platform lookup may fail before platforms are loaded; then the text and icon
                // keep whatever the recycled view showed before, until the list comes in and the
                // rows are bound again.
                final SocialPlatformDetail platform = findPlatformInfoById(itemData.platform.id);
                if (platform != null) {
                    // A Contact row shows the platform name. Every other link shows its own link
                    // text.
                    tvContent.setText("Contact".equals(itemData.platformName) ? platform.name : itemData.link);
                    UIHelper.loadPicSafely(mContext, platform.image, SocialPlatformUtil.getPlatformDefaultImageRes(platform.name), ivIcon);
                }
                // In direct mode the first row is highlighted and the rest are faded to 0.3,
                // because only the first link is opened then. Without direct mode all rows are
                // shown at full opacity.
                if (linkGroupCard.directOn) {
                    if (position == 0) {
                        layoutBg.setBackgroundResource(R.drawable.bg_gray_rec_with_shadow_r12);
                        ivIcon.setAlpha(1f);
                        tvContent.setAlpha(1f);
                    } else {
                        layoutBg.setBackgroundColor(Color.TRANSPARENT);
                        ivIcon.setAlpha(0.3f);
                        tvContent.setAlpha(0.3f);
                    }
                } else {
                    layoutBg.setBackgroundColor(Color.TRANSPARENT);
                    ivIcon.setAlpha(1f);
                    tvContent.setAlpha(1f);
                }
                helper.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Contact rows open the contact window, which got this group's data in
                        // handleCardDetailRsp. Other rows open the shared link window with the
                        // link, its platform and the group id.
                        if ("Contact".equals(itemData.platformName)) {
                            contactWindow.show();
                        } else {
                            initSocialLinkWindow();
                            socialLinkWindow.setData(itemData, platform, linkGroupCard.id);
                            socialLinkWindow.show();
                        }
                    }
                });
                ivEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row's id is stored so the Delete option knows which link to remove.
                        // The menu then drops down 100dp to the left of the edit icon.
                        operatingLink = itemData.id;
                        editOptionWindow.showAsDropDown(ivEdit, -DisplayUtil.dip2px(mContext, 100), DisplayUtil.dip2px(mContext, 0));
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // The count comes straight from the shared list, so it includes the placeholder row.
            return groupSocialLink.size();
        }
    }

}
