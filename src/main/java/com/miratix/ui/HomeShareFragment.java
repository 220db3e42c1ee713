/*
 * Shows the signed-in account's cards as swipeable pages, one child fragment per card chosen by
 * the card's type, with page dots, the selected card's name and type icon, and an empty-state
 * layout when there are no cards. Startup builds every dialog and popup, loads the card types,
 * then takes preloaded account detail and cards from AccountManager or requests the account detail
 * and then the card list. The list passes through handleCardData, which rebuilds the pager and
 * sets cardData, currentPosition and currentCard; the page listener keeps those three in step as
 * the user swipes. The menu, dialogs, NFC activation window, pull-to-refresh and an EventBus
 * account-change event all end by calling getCardList again.
 */
package com.miratix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.miratix.AppLogger;
import com.miratix.R;
import com.miratix.base.BaseApplication;
import com.miratix.base.BaseFragment;
import com.miratix.dialog.ActivationWindow2;
import com.miratix.dialog.CommonDialog;
import com.miratix.dialog.CommonOptionWindow;
import com.miratix.dialog.QrDisplayWindow;
import com.miratix.dialog.ShareAddingWindow;
import com.miratix.entity.evnt.SimpleContentEvent;
import com.miratix.entity.rsp.AccountDetailRsp;
import com.miratix.entity.rsp.ActivateRsp;
import com.miratix.entity.rsp.CardBaseInfoRsp;
import com.miratix.entity.rsp.CardDetailRsp;
import com.miratix.entity.rsp.CardType;
import com.miratix.entity.rsp.Link;
import com.miratix.entity.rsp.Tag;
import com.miratix.entity.rsp.UserSpaceDetailRsp;
import com.miratix.manager.AccountManager;
import com.miratix.manager.AppSp;
import com.miratix.manager.BizUtils;
import com.miratix.manager.NfcHelper;
import com.miratix.manager.UIHelper;
import com.miratix.nfc.ActivationCallback;
import com.miratix.request.BaseRsp;
import com.miratix.request.RequestAgent;
import com.miratix.request.SimpleRspHandler;
import com.miratix.utils.CollectionUtils;
import com.miratix.utils.DisplayUtil;
import com.miratix.utils.PagerIndicatorHelper;
import com.miratix.utils.ToastUtil;
import com.miratix.widget.BaseRefreshLayout;
import com.miratix.widget.ScaleTransformer;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as click listener for the more, add and empty-state add buttons, and as refresh listener
 * for the swipe layout.
 */
public class HomeShareFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "HomeShareFragment";
    private ImageView ivMore;
    private ViewPager pagerGroup;
    private AccountDetailRsp accountDetail;
    private LinkGroupPageAdapter pagerAdapter;
    private CommonOptionWindow functionWindow;
    private ShareAddingWindow addingWindow;
    private QrDisplayWindow qrDisplayWindow;
    private ImageView ivAdd;
    private ImageView ivCardType;
    private List<CardBaseInfoRsp> cardData = new ArrayList<>();
    private CommonDialog createNewCardDialog;
    private CommonDialog deleteCardDialog;
    private View layoutNoCard;
    private FrameLayout layoutIndicatorRoot;
    private ImageView ivNoCardAdd;
    private TextView tvCurrentGroup;
    /**
     * Card whose page is selected; null while the list is empty and for a short time at the start
     * of each handleCardData.
     */
    @Nullable
    private CardBaseInfoRsp currentCard;
    private UserSpaceDetailRsp.FileInfo sharingFile;
    private NfcHelper nfcHelper;
    private BaseRefreshLayout refreshLayout;
    private List<CardType> cardTypeInfo = new ArrayList<>();
    private PagerIndicatorHelper indicatorHelper = new PagerIndicatorHelper();
    /**
     * Type string sent to createNewCard; set from the adding window's chosen card type before the
     * name dialog opens, and "LinkGroup" until then.
     */
    private String creatingCardType = "LinkGroup";
    private CommonDialog renameCardDialog;
    private ActivationWindow2 activationWindow;
    /**
     * Callback from the latest onRequestActivation; the activation window calls it with true when
     * it reports activation and closes.
     */
    private ActivationCallback currentActivationCallback;
    private CommonDialog commonDialog;
    /**
     * Index of the selected page, written by onPageSelected and pulled back into range by
     * handleCardData after the list shrinks.
     */
    private int currentPosition;

    @Override
    protected void initWidget(View contentView) {
        this.layoutNoCard = contentView.findViewById(R.id.layout_no_card);
        this.ivNoCardAdd = layoutNoCard.findViewById(R.id.iv_nocard_add);
        ivNoCardAdd.setOnClickListener(this);

        this.refreshLayout = contentView.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(this);

        this.tvCurrentGroup = contentView.findViewById(R.id.tvGroupName);
        this.pagerGroup = contentView.findViewById(R.id.pagerGroup);
        this.ivMore = contentView.findViewById(R.id.iv_share_more);
        ivMore.setOnClickListener(this);
        // A limit of 99 pages on each side keeps the card fragments alive while swiping, rather
        // than having the pager destroy and rebuild them.
        pagerGroup.setOffscreenPageLimit(99);
        pagerAdapter = new LinkGroupPageAdapter(getChildFragmentManager());

        ScaleTransformer transformer = new ScaleTransformer(getContext());
        // The true argument reverses drawing order, so pages are drawn in reverse as the
        // ScaleTransformer scales them.
        pagerGroup.setPageTransformer(true, transformer);
        pagerGroup.setPageMargin(10);
        // Keeps currentPosition, currentCard, the name label, the type icon and the page dots in
        // step with the page the user lands on.
        pagerGroup.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                indicatorHelper.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                AppLogger.i(TAG, "onPageSelected! currentPosition:" + currentPosition);
                // The position indexes cardData directly; this holds because the adapter's pages
                // are built one per entry of that same list in handleCardData.
                currentCard = cardData.get(position);
                if (currentCard != null) {
                    tvCurrentGroup.setText(currentCard.name);
                    String icon = findCardTypeIcon(currentCard.type.type);
                    UIHelper.loadPicSafely(mContext, icon, -1, ivCardType);
                }
                indicatorHelper.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Set after the page listener is added; the indicator helper below is built on this
        // adapter.
        pagerGroup.setAdapter(pagerAdapter);
        layoutIndicatorRoot = contentView.findViewById(R.id.layout_indicator_root);
        indicatorHelper.init(mContext, layoutIndicatorRoot, pagerAdapter, R.drawable.bg_page_dot, R.drawable.bg_page_dot_current);
        // Both dot sizes are given in dp and converted to pixels for the screen density.
        indicatorHelper.setParam(DisplayUtil.dip2px(BaseApplication.getInstance(), 12)
                , DisplayUtil.dip2px(BaseApplication.getInstance(), 6), 0);

        this.ivAdd = contentView.findViewById(R.id.iv_add);
        ivAdd.setOnClickListener(this);

        this.ivCardType = contentView.findViewById(R.id.iv_card_symbol);
    }

    /**
     * Linear search of the loaded card types by type string; returns an empty string when the
     * types are not yet loaded or none matches, e.g. if the card-type request failed, and the icon
     * load is then given that empty string.
     */
    private String findCardTypeIcon(String type) {
        if (CollectionUtils.isEmpty(cardTypeInfo))
            return "";
        for (CardType cardType : cardTypeInfo) {
            if (cardType.type.equals(type)) {
                return cardType.icon;
            }
        }
        return "";
    }

    @Override
    protected void doInitializationJob() {
        initDialogAndWindow();
        RequestAgent.getInstance().getCardType(new SimpleRspHandler<List<CardType>>() {
            @Override
            protected void onCorrectResult(BaseRsp<List<CardType>> rsp, List<CardType> result) {
                cardTypeInfo.clear();
                cardTypeInfo.addAll(result);
                addingWindow.updateData(cardTypeInfo);
            }

            @Override
            protected void onFinished(boolean isSucceed) {
                super.onFinished(isSucceed);
                AccountDetailRsp preloadAccountDetail = AccountManager.getInstance().getPreloadAccountDetail();
                List<CardBaseInfoRsp> preloadCardBaseInfo = AccountManager.getInstance().getPreloadCardBaseInfo();
                // Preloaded data is used only when both the account detail and the card list are
                // present; if either is missing both are fetched again, detail first.
                if (preloadAccountDetail != null && preloadCardBaseInfo != null) {
                    accountDetail = preloadAccountDetail;
                    handleCardData(preloadCardBaseInfo, false);
                    ToastUtil.showDBGToast(mContext, "使用预加载数据");
                } else {
                    requestAccountDetail();
                }
            }

        });
    }

    /**
     * Fetches account detail and only then the card list, so accountDetail is set before
     * handleCardData reads accountDetail.user for every page.
     */
    private void requestAccountDetail() {
        RequestAgent.getInstance().getAccountDetail(new SimpleRspHandler<AccountDetailRsp>() {
            @Override
            protected void onCorrectResult(BaseRsp<AccountDetailRsp> rsp, AccountDetailRsp result) {
                accountDetail = result;
                getCardList(false);
            }
        });
    }

    /**
     * Takes the first tag as the card's tag; null means the card has no tag, which the menu treats
     * as not activated.
     */
    private Tag getTagOfCurrentCard() {
        if (currentCard == null || CollectionUtils.isEmpty(currentCard.tags)) {
            return null;
        } else {
            return currentCard.tags.get(0);
        }
    }

    /**
     * Replaces the tag list on each card whose id matches; it does not rebuild pages or refresh
     * the UI, and returns at once when no cards are loaded.
     */
    public void updateCardTags(String cardId, @NonNull List<Tag> tags) {
        if (CollectionUtils.isEmpty(cardData))
            return;

        for (CardBaseInfoRsp rsp : cardData) {
            if (rsp.id.equals(cardId)) {
                rsp.tags = tags;
            }
        }
    }

    /**
     * Creates every popup and dialog. Callbacks built early may refer to dialogs created further
     * down because they only run after this method has returned.
     */
    private void initDialogAndWindow() {
        commonDialog = new CommonDialog(mContext);
        addingWindow = new ShareAddingWindow(mContext);
        addingWindow.setCallback(new ShareAddingWindow.PpWindowCallback() {
            @Override
            public void onCardTypeClick(CardType cardType) {
                // Title by type: "File" gives the file title, "Image" the photo title, and any
                // other type, "LinkGroup" included, the social title. The name dialog opens before
                // the adding window closes.
                creatingCardType = cardType.type;
                if ("File".equals(creatingCardType)) {
                    createNewCardDialog.setTitle(getString(R.string.add_a_file_card));
                } else if ("Image".equals(creatingCardType)) {
                    createNewCardDialog.setTitle(getString(R.string.add_a_photo_card));
                } else {
                    createNewCardDialog.setTitle(getString(R.string.add_a_social_card));
                }
                createNewCardDialog.show();
                addingWindow.dismiss();
            }
        });

        qrDisplayWindow = new QrDisplayWindow(mContext);
        activationWindow = new ActivationWindow2(getContext());
        activationWindow.setCallback(new ActivationWindow2.Callback() {
            @Override
            public void onActivatedAndDismiss() {
                if (currentActivationCallback != null) {
                    currentActivationCallback.onResult(true);
                }
            }
        });

        functionWindow = new CommonOptionWindow(mContext);
        functionWindow.setListWidth(158);
        // Index 1 holds the activate entry; onClick replaces it with a deactivate entry when the
        // current card has a tag, so the menu offers one or the other.
        functionWindow.setItems(new CommonOptionWindow.Item[]{
                new CommonOptionWindow.Item(R.drawable.ic_share_function_rename, getString(R.string.rename)),
                new CommonOptionWindow.Item(R.drawable.ic_share_function_activate, getString(R.string.activate_cheese)),
                new CommonOptionWindow.Item(R.drawable.ic_share_function_preview, getString(R.string.view_as)),
                new CommonOptionWindow.Item(R.drawable.ic_share_function_qr, getString(R.string.qr_code)),
                new CommonOptionWindow.Item(R.drawable.ic_share_function_delete, getString(R.string.delete_card))
        });

        functionWindow.setCallback(new CommonOptionWindow.PpWindowCallback() {
            @Override
            public void onItemSelected(CommonOptionWindow.Item item, int position) {
                // Items are matched by their text.
                if (getString(R.string.rename).equals(item.text)) {
                    // Pre-fills the rename input with the current name, or clears it when no card
                    // is selected.
                    if (currentCard != null) {
                        renameCardDialog.setInputText(currentCard.name);
                    } else {
                        renameCardDialog.setInputText("");
                    }
                    renameCardDialog.show();
                    functionWindow.dismiss();
                } else if (getString(R.string.activate_cheese).equals(item.text)) {
                    // After activation the list is reloaded so the card's new tag shows up in the
                    // menu and pages.
                    onRequestActivation(currentCard.id, new ActivationCallback() {
                        @Override
                        public void onResult(boolean succeed) {
                            getCardList(false);
                        }
                    });
                } else if (getString(R.string.delete_cheese).equals(item.text)) {
                    commonDialog.setTitle(R.string.delete);
                    commonDialog.setContent(getString(R.string.deactivate_cheese_confirm));
                    commonDialog.setOnConfirmClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            RequestAgent.getInstance().unActivate(currentCard.tags.get(0).id, new SimpleRspHandler<ActivateRsp>() {
                                @Override
                                protected void onCorrectResult(BaseRsp<ActivateRsp> rsp, ActivateRsp result) {
                                    ToastUtil.showShortToast(mContext, getString(R.string.success));
                                    getCardList(false);
                                }
                            });
                            // The confirm dialog closes as soon as the request is sent; success
                            // shows a toast and reloads the cards.
                            commonDialog.dismiss();
                        }
                    });
                    commonDialog.show();
                } else if (getString(R.string.view_as).equals(item.text)) {
                    // Viewing the card needs the share URL of its first tag, so a card without
                    // tags gets the activate-first message instead.
                    if (CollectionUtils.isEmpty(currentCard.tags)) {
                        ToastUtil.showShortToast(mContext, getString(R.string.activate_cheese_first));
                    } else {
                        BizUtils.enterContentByShareUrl(mContext, currentCard.tags.get(0).shareUrl, true);
                    }
                } else if (getString(R.string.qr_code).equals(item.text)) {
                    // The QR option does nothing without a current card and type; with no tag it
                    // asks for activation, otherwise it shows the type icon, name and first tag's
                    // share URL in a bottom popup.
                    if (currentCard == null || currentCard.type == null)
                        return;
                    Tag tagInfo = getTagOfCurrentCard();
                    if (tagInfo == null) {
                        ToastUtil.showShortToast(mContext, getString(R.string.activate_cheese_first));
                    } else {
                        functionWindow.dismiss();
                        String icon = findCardTypeIcon(currentCard.type.type);
                        qrDisplayWindow.setData(icon, currentCard.name, tagInfo.shareUrl);
                        qrDisplayWindow.showAtLocation(tvCurrentGroup, Gravity.BOTTOM, 0, 0);
                    }
                } else if (getString(R.string.delete_card).equals(item.text)) {
                    // The delete message depends on tags: the first text when the current card has
                    // none, the second when it has tags or there is no current card.
                    if (currentCard != null && CollectionUtils.isEmpty(currentCard.tags)) {
                        deleteCardDialog.setContent(getString(R.string.delete_card_confirm1));
                    } else {
                        deleteCardDialog.setContent(getString(R.string.delete_card_confirm2));
                    }
                    deleteCardDialog.show();
                    functionWindow.dismiss();
                }
            }
        });

        // Name dialog for a new card of creatingCardType. An empty name only shows a toast;
        // otherwise the request is sent and the dialog is cleared and closed at once without
        // waiting for the reply.
        createNewCardDialog = new CommonDialog(mContext);
        createNewCardDialog.setContent(getString(R.string.enter_card_name));
        createNewCardDialog.openInput();
        createNewCardDialog.setOnBtnClickListener(new CommonDialog.OnDialogFuncButtonClickListener() {
            @Override
            public void onLeftBtnClick(View v, String content) {
                createNewCardDialog.clearInputAndDismiss();
            }

            @Override
            public void onRightBtnClick(View v, String content) {
                if (TextUtils.isEmpty(content)) {
                    ToastUtil.showShortToast(mContext, "Please input name");
                } else {
                    showLoading();
                    RequestAgent.getInstance().createNewCard(creatingCardType, content, "TAG_ACCEPTABLE", new SimpleRspHandler<CardDetailRsp>() {
                        @Override
                        protected void onCorrectResult(BaseRsp<CardDetailRsp> rsp, CardDetailRsp result) {
                            // A true flag makes handleCardData jump the pager to page 0 once the
                            // new list arrives.
                            getCardList(true);
                        }

                        @Override
                        protected void onResultReady(BaseRsp<CardDetailRsp> rsp) {
                            super.onResultReady(rsp);
                            // Loading is hidden from onResultReady, not from onCorrectResult;
                            // getCardList then shows its own loading while it reloads.
                            hideLoading();
                        }
                    });
                    createNewCardDialog.clearInputAndDismiss();
                }
            }
        });

        // Confirm dialog for deleting currentCard; its message is chosen each time the menu opens
        // it.
        deleteCardDialog = new CommonDialog(mContext);
        deleteCardDialog.setTitle(R.string.delete);
        deleteCardDialog.setContent(R.string.delete_card_confirm2);
        deleteCardDialog.setOnBtnClickListener(new CommonDialog.OnDialogFuncButtonClickListener() {
            @Override
            public void onLeftBtnClick(View v, String text) {
                deleteCardDialog.dismiss();
            }

            @Override
            public void onRightBtnClick(View v, String text) {
                // Closes first, then does nothing if no card is selected; after a delete,
                // handleCardData pulls currentPosition back if the last page is gone.
                deleteCardDialog.dismiss();
                if (currentCard == null)
                    return;
                showLoading();
                RequestAgent.getInstance().deleteCard(currentCard.id, new SimpleRspHandler<Void>() {
                    @Override
                    protected void onResultReady(BaseRsp<Void> rsp) {
                        super.onResultReady(rsp);
                        hideLoading();
                    }

                    @Override
                    protected void onCorrectResult(BaseRsp<Void> rsp, Void result) {
                        ToastUtil.showShortToast(mContext, getString(R.string.success));
                        getCardList(false);
                    }
                });
            }
        });
        // Rename dialog: an empty name only shows a toast; otherwise the name is sent along with
        // the card's current permission, so editCard gets a changed name and an unchanged
        // permission.
        renameCardDialog = new CommonDialog(mContext);
        renameCardDialog.setTitle(getString(R.string.rename));
        renameCardDialog.setContent(getString(R.string.enter_new_card_name));
        renameCardDialog.openInput();
        renameCardDialog.setOnBtnClickListener(new CommonDialog.OnDialogFuncButtonClickListener() {
            @Override
            public void onLeftBtnClick(View v, String content) {
                renameCardDialog.clearInputAndDismiss();
            }

            @Override
            public void onRightBtnClick(View v, String content) {
                if (TextUtils.isEmpty(content)) {
                    ToastUtil.showShortToast(mContext, "Please input name");
                } else {
                    renameCardDialog.clearInputAndDismiss();
                    if (currentCard == null)
                        return;
                    showLoading();
                    RequestAgent.getInstance().editCard(currentCard.id, content, currentCard.permission, new SimpleRspHandler<Void>() {
                        @Override
                        protected void onCorrectResult(BaseRsp<Void> rsp, Void result) {
                            getCardList(false);
                        }

                        @Override
                        protected void onResultReady(BaseRsp<Void> rsp) {
                            super.onResultReady(rsp);
                            hideLoading();
                        }
                    });
                }
            }
        });
    }

    /**
     * Delivered on the main thread; only the account-detail-changed code is acted on, and it
     * reloads the card list while keeping the account detail already held.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleSimpleContentEvent(SimpleContentEvent event) {
        if (event.code == SimpleContentEvent.CODE_ACCOUNT_DETAIL_CHANGED) {
            ToastUtil.showDBGToast(mContext, "Account detail changed!");
            getCardList(false);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here is paired with unregistering in onDestroy, so events reach this
        // fragment for as long as it exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Passes an NFC intent on to the activation window for the selected card and returns whatever
     * the window reports; with no card selected it returns false without touching the window.
     */
    public boolean onNewIntent(Intent intent, @NonNull NfcHelper nfcHelper) {
        this.nfcHelper = nfcHelper;
        if (currentCard == null)
            return false;
        return activationWindow.handleNfcIntent(currentCard.id, nfcHelper);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Shows loading and hides it on a good or bad result; on success the list goes to
     * handleCardData, and locateToFirst says whether to jump to page 0.
     */
    private void getCardList(final boolean locateToFirst) {
        showLoading();
        RequestAgent.getInstance().getCardList(new SimpleRspHandler<List<CardBaseInfoRsp>>() {
            @Override
            protected void onCorrectResult(BaseRsp<List<CardBaseInfoRsp>> rsp, List<CardBaseInfoRsp> result) {
                ToastUtil.showDBGToast(mContext, "获取账户信息成功");
                hideLoading();
                handleCardData(result, locateToFirst);
            }

            @Override
            protected void onBadResult(String code, String message) {
                super.onBadResult(code, message);
                hideLoading();
            }
        });
    }

    /**
     * Rebuilds the whole pager from a new list; the list is kept as given, not copied. Each card
     * gets a new fragment by type, and a type with no case gets a TextCardFragment with no data
     * set. Guiding is asked for only when the user has not been guided and there is exactly one
     * card.
     */
    private synchronized void handleCardData(List<CardBaseInfoRsp> data, boolean locateToFirst) {
        this.cardData = data;
        currentCard = null;
        if (CollectionUtils.isEmpty(this.cardData)) {
            layoutNoCard.setVisibility(View.VISIBLE);
            // No card: no card's name, type icon, pages or page dots.
            tvCurrentGroup.setText(null);
            UIHelper.loadPicSafely(mContext, null, -1, ivCardType);
            pagerAdapter.setData(new ArrayList<Fragment>());
            indicatorHelper.notifyDataSetChanged();
            layoutIndicatorRoot.setVisibility(View.GONE);
            ivAdd.setVisibility(View.GONE);
            this.ivMore.setVisibility(View.GONE);
        } else {
            layoutNoCard.setVisibility(View.GONE);
            layoutIndicatorRoot.setVisibility(View.VISIBLE);
            ivAdd.setVisibility(View.VISIBLE);
            this.ivMore.setVisibility(View.VISIBLE);
            List<Fragment> pages = new ArrayList<>();
            boolean needGuiding = !AppSp.getInstance(mContext).getIsGuided() && this.cardData.size() == 1;
            for (int i = 0; i < this.cardData.size(); i++) {
                CardBaseInfoRsp cardBaseInfoRsp = this.cardData.get(i);
                Fragment fragment;
                switch (cardBaseInfoRsp.type.type) {
                    case "LinkGroup":
                        LinkGroupFragment frm = new LinkGroupFragment();
                        // Reads accountDetail.user, so account detail must already be loaded on
                        // every path that reaches here.
                        frm.setData(accountDetail.user, cardBaseInfoRsp);
                        frm.setNeedGuiding(needGuiding);
                        fragment = frm;
                        break;
                    case "File":
                        FileCardFragment fileCardFragment = new FileCardFragment();
                        fileCardFragment.setData(accountDetail.user, cardBaseInfoRsp);
                        fileCardFragment.setNeedGuiding(needGuiding);
                        fragment = fileCardFragment;

                        break;
                    case "Image":
                        ImageCardFragment imgCardFragment = new ImageCardFragment();
                        imgCardFragment.setData(accountDetail.user, cardBaseInfoRsp);
                        imgCardFragment.setNeedGuiding(needGuiding);
                        fragment = imgCardFragment;
                        break;
                    default:
                        fragment = new TextCardFragment();
                        break;
                }
                pages.add(fragment);
            }
            pagerAdapter.setData(pages);
            pagerAdapter.notifyDataSetChanged();
            indicatorHelper.notifyDataSetChanged();

            // the list may have shrunk, e.g. after deleting the last card
            if (currentPosition >= this.cardData.size()) {
                currentPosition = this.cardData.size() - 1;
            }
            currentCard = this.cardData.get(currentPosition);
            tvCurrentGroup.setText(currentCard.name);
            String icon = findCardTypeIcon(currentCard.type.type);
            UIHelper.loadPicSafely(mContext, icon, -1, ivCardType);
            // Jumping to page 0 sets the pager's item; onPageSelected then updates currentCard if
            // the page actually changes.
            if (pagerAdapter.getCount() != 0 && locateToFirst) {
                pagerGroup.setCurrentItem(0);
            }
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_share;
    }


    /**
     * Pager adapter over a list that setData replaces. getItemId uses each fragment's hashCode, so
     * a new fragment instance gets a new id and is not matched with an old one of the same
     * position. getItemPosition returns POSITION_NONE for fragments not in the current list, so
     * the pager removes them after notifyDataSetChanged.
     */
    private static class LinkGroupPageAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;

        public void setData(List<Fragment> fragments) {
            this.fragments = fragments;
            notifyDataSetChanged();
        }

        public LinkGroupPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // Counts zero until setData first runs, so the pager shows no pages before the first
            // list arrives.
            return fragments == null ? 0 : fragments.size();
        }


        @Override
        public long getItemId(int position) {
            return fragments.get(position).hashCode();
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            if (fragments.contains(object)) {
                return fragments.indexOf(object);
            } else {
                return POSITION_NONE;
            }
        }
    }


    /**
     * Returns the largest link sequence, never below 1: sequences 3, 7 and 2 give 7; all 0 or
     * negative, a null list or an empty list give 1.
     */
    private int findLinksMaxSequence(List<Link> links) {
        int maxOrder = 1;
        if (links == null || links.isEmpty())
            return maxOrder;

        for (Link link : links) {
            if (link.sequence > maxOrder)
                maxOrder = link.sequence;
        }
        return maxOrder;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_share_more:
                // Before each showing, menu item 1 is rebuilt from the current card's first tag:
                // no tag gives the activate icon and text, a tag gives the deactivate icon and the
                // delete_cheese text that onItemSelected looks for.
                functionWindow.updateItem(1, new CommonOptionWindow.Item(getTagOfCurrentCard() == null ? R.drawable.ic_share_function_activate : R.drawable.ic_share_function_deactivate
                        , getString(getTagOfCurrentCard() == null ? R.string.activate_cheese : R.string.delete_cheese)));
                // Dropped down from the more button, moved 100dp to the left with no vertical
                // offset.
                functionWindow.showAsDropDown(ivMore
                        , -DisplayUtil.dip2px(BaseApplication.getInstance(), 100)
                        , DisplayUtil.dip2px(BaseApplication.getInstance(), 0));
                break;
            case R.id.iv_add:
            // The top add button and the empty-state add button open the same card-type window at
            // the bottom.
            case R.id.iv_nocard_add:
                addingWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                break;
        }
    }


    /**
     * Works only when the host is MainActivity; it passes the caller's views along with this
     * fragment's more and add buttons to MainActivity's guide.
     */
    public void requestGuiding(ImageView viewActivation, View viewAddItem, Spinner spinner) {
        FragmentActivity act = getActivity();
        if (act instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) act;
            mainActivity.showGuiding(viewActivation, viewAddItem, ivMore, ivAdd, spinner);
        }
    }

    /**
     * Reloads account detail and then cards; the swipe spinner is stopped right away, and
     * getCardList shows its own loading instead.
     */
    @Override
    public void onRefresh() {
        requestAccountDetail();
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Turns pull-to-refresh and the pager on or off together.
     */
    public void refreshable(boolean refreshable) {
        refreshLayout.setEnabled(refreshable);
        pagerGroup.setEnabled(refreshable);
    }

    /**
     * Ignores an empty id; otherwise stores the callback for the activation window to call. The
     * two prompt flags are shown only in a debug toast before the window is tried.
     */
    public void onRequestActivation(String bizId, ActivationCallback callback) {
        if (TextUtils.isEmpty(bizId))
            return;

        currentActivationCallback = callback;
        boolean needShowActivationPrompt = BaseApplication.getInstance().isNeedShowActivationPrompt();
        boolean activationNeverPrompt = AppSp.getInstance(getContext()).isActivationNeverPrompt();
        ToastUtil.showDBGToast(mContext, "needShowActivationPrompt:" + needShowActivationPrompt + "\nactivationNeverPrompt:" + activationNeverPrompt);
        tryShowActivationWindow();
    }

    /**
     * Shows the activation window only when the host is MainActivity and it reports NFC as usable;
     * the window's status is reset before each showing. Any other case shows the not-supported
     * message.
     */
    private void tryShowActivationWindow() {
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            if (((MainActivity) activity).isNfcValid()) {
                activationWindow.resetStatus();
                activationWindow.showAtLocation(pagerGroup, Gravity.BOTTOM, 0, 0);
            } else {
                ToastUtil.showShortToast(mContext, getString(R.string.not_support_nfc));
            }
        } else {
            ToastUtil.showShortToast(mContext, getString(R.string.not_support_nfc));
        }
    }
}
