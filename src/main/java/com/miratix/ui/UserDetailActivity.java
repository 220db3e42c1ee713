/*
 * Shows another user's profile: avatar, name, share link, bio, follow counts, a follow button and
 * a swipeable pager with one page per profile card. The profile comes either serialized in the
 * launching intent or, through a retry button on the empty layout, fetched by share URL.
 * handleIntent picks the path, and both paths end in displayUserDetail, which rebuilds the
 * unfollow dialog, header, card pages and follow button from the shared userDetail field. Follow
 * and unfollow replies change userDetail.userRelation in place and redraw the button, and a
 * successful follow also refetches the whole profile. initView must run before handleIntent,
 * because the display code writes into the views and pager adapter it creates.
 */
package com.miratix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.miratix.R;
import com.miratix.base.BaseActivity;
import com.miratix.base.BaseApplication;
import com.miratix.dialog.CommonDialog;
import com.miratix.entity.evnt.SimpleContentEvent;
import com.miratix.entity.rsp.AccountDetailRsp;
import com.miratix.entity.rsp.CardDetailRsp;
import com.miratix.entity.rsp.FollowRsp;
import com.miratix.entity.rsp.Link;
import com.miratix.entity.rsp.User;
import com.miratix.entity.rsp.UserDetailRsp;
import com.miratix.manager.AppSp;
import com.miratix.manager.BizUtils;
import com.miratix.manager.UIHelper;
import com.miratix.request.BaseRsp;
import com.miratix.request.RequestAgent;
import com.miratix.request.SimpleRspHandler;
import com.miratix.utils.CollectionUtils;
import com.miratix.utils.DisplayUtil;
import com.miratix.utils.PagerIndicatorHelper;
import com.miratix.utils.SocialPlatformUtil;
import com.miratix.utils.ToastUtil;
import com.miratix.widget.OvalImageView;
import com.miratix.widget.ScaleTransformer;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class UserDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra keys: the first carries a serialized UserDetailRsp and the second a share URL
     * string, as written by the two enter overloads.
     */
    public static final String EXTRA_SERI_USER_DETAIL = "extra_user_detail";
    public static final String EXTRA_STR_SHARE_URL = "extra_share_url";
    public static final String EXTRA_INT_FOR_WHAT = "extra_for_what";
    public static final int FOR_WHAT_PREVIEW = 0;
    public static final int FOR_WHAT_WATCH_DETAIL_AND_FOLLOW = 1;

    /**
     * Null until a profile is received, and replaced whole after each refetch, so listeners read
     * this field when they run rather than keeping an older copy.
     */
    private UserDetailRsp userDetail;

    private OvalImageView ivAvatar;
    private TextView tvName;
    private TextView tvLink;
    private TextView tvBio;

    private TextView tvFollowingCnt;
    private TextView tvFollowerCnt;


    private TextView tvFollow;
    private ImageView ivCardType;
    private TextView tvCardName;
    private ViewPager vpgMain;


    private View layoutEmpty;
    private PagerIndicatorHelper indicatorHelper = new PagerIndicatorHelper();
    private CardPageAdapter pagerAdapter;
    /**
     * Set by onPageSelected and reused when the pages are rebuilt, so the card name and type icon
     * match the page that was selected before the reload.
     */
    private int currentPosition;
    /**
     * Set before the account request is sent, so the automatic follow is tried at most once per
     * activity instance, even though follow() leads back into displayUserDetail.
     */
    private boolean autoFollowed = false;
    /**
     * Rebuilt by initWindow on every display, because its text includes the current nickname.
     */
    private CommonDialog commonDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_detail);

        initView();
        handleIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, so handleIntent reads its extras
        // instead of the ones the activity was first started with.
        setIntent(intent);
        ToastUtil.showDBGToast(mContext, "onNewIntent!!!");
        handleIntent();

    }

    /**
     * Needs a non-null userDetail, which is why it runs from displayUserDetail and not from
     * onCreate. The left button only closes the dialog, and the right one sends the unfollow and
     * then closes it.
     */
    private void initWindow() {
        commonDialog = new CommonDialog(mContext);
        commonDialog.setTitle(getString(R.string.unfollow));
        commonDialog.setContent(getString(R.string.be_sure_to_unfollow_name) + userDetail.user.nickname);
        commonDialog.setOnBtnClickListener(new CommonDialog.OnDialogFuncButtonClickListener() {
            @Override
            public void onLeftBtnClick(View view, String inputText) {
                commonDialog.dismiss();
            }

            @Override
            public void onRightBtnClick(View view, String inputText) {
                unfollow();
                commonDialog.dismiss();
            }
        });
    }

    /**
     * On success the relation is changed locally instead of refetched: I_FOLLOWED becomes NONE,
     * and any other value becomes FOLLOWED_ME. updateFollowStatus then redraws the button to
     * match.
     */
    private void unfollow() {
        RequestAgent.getInstance().unFollow(userDetail.user.id, new SimpleRspHandler<Void>() {
            @Override
            protected void onCorrectResult(BaseRsp<Void> rsp, Void data) {
                if ("I_FOLLOWED".equals(userDetail.userRelation)) {
                    userDetail.userRelation = "NONE";
                } else {
                    userDetail.userRelation = "FOLLOWED_ME";
                }
                updateFollowStatus();
            }
        });
    }


    /**
     * With a serialized profile in the intent, that profile is shown directly. Without one, only
     * the empty layout with a retry button is set up, and no request is sent until that button is
     * clicked. The click fetches the profile by the share URL read from the intent.
     */
    private void handleIntent() {
        Intent intent = getIntent();

        userDetail = (UserDetailRsp) intent.getSerializableExtra(EXTRA_SERI_USER_DETAIL);


        if (userDetail == null) {
            final String shareUrl = intent.getStringExtra(EXTRA_STR_SHARE_URL);

            layoutEmpty.setVisibility(View.VISIBLE);
            BizUtils.initCommonEmptyLayout(layoutEmpty, R.drawable.ic_nothing, getString(R.string.load_failed),
                    "Cheese is not activated",
                    getString(R.string.retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            RequestAgent.getInstance().getUserDetailByShareUrl(shareUrl, new SimpleRspHandler<UserDetailRsp>() {
                                @Override
                                protected void onCorrectResult(BaseRsp<UserDetailRsp> rsp, UserDetailRsp data) {
                                    // No cards, or more than one card, shows the profile at once,
                                    // so only a reply with exactly one card reaches the
                                    // direct-open check. For example, three cards go to the pager
                                    // here, and a single File card fails the check below and is
                                    // displayed by the else branch.
                                    if (CollectionUtils.isEmpty(data.cards) || data.cards.size() > 1) {
                                        userDetail = data;
                                        displayUserDetail();
                                        return;
                                    }
                                    // A single link group card with direct mode opens its first link right away
                                    CardDetailRsp cardDetailRsp = data.cards.get(0);
                                    // A LinkGroup card with no group, or a direct group with no
                                    // link, shows the profile. In the direct case userDetail stays
                                    // null and the empty layout stays visible.
                                    if ("LinkGroup".equals(cardDetailRsp.type.type) && !CollectionUtils.isEmpty(cardDetailRsp.content.linkGroups)
                                            && cardDetailRsp.content.linkGroups.get(0).directOn
                                            && !CollectionUtils.isEmpty(cardDetailRsp.content.linkGroups.get(0).links)) {
                                        Link link = cardDetailRsp.content.linkGroups.get(0).links.get(0);
                                        SocialPlatformUtil.getInstance().go(mContext, link.platform, link.link);
                                    } else {
                                        userDetail = data;
                                        displayUserDetail();
                                    }
                                }
                            });
                        }
                    });
        } else {
            displayUserDetail();
        }

    }

    /**
     * Hides the empty layout, then builds the dialog, header and pages from userDetail. Every
     * refetch calls this again with a fresh fragment list, and the adapter's id and position
     * overrides make the pager drop the old pages. With no cards, the pager, card name and type
     * icon are left as they were.
     */
    private void displayUserDetail() {
        layoutEmpty.setVisibility(View.GONE);
        initWindow();
        displayBaseInfo();
        List<CardDetailRsp> cards = userDetail.cards;
        if (!CollectionUtils.isEmpty(cards)) {
            // Pages are built in response order, so page i shows userDetail.cards.get(i), which
            // onPageSelected relies on.
            List<Fragment> fragments = new ArrayList<>();
            for (int i = 0; i < cards.size(); i++) {
                CardDetailRsp card = cards.get(i);
                UserDetailCardFragment cardFragment = new UserDetailCardFragment();
                cardFragment.setData(card);
                fragments.add(cardFragment);
            }

            pagerAdapter.setData(fragments);
            pagerAdapter.notifyDataSetChanged();

            // The indicator takes its count from the adapter it was bound to in initView, so it is
            // notified only after the adapter holds the new list.
            indicatorHelper.notifyDataSetChanged();

            tvCardName.setText(cards.get(currentPosition).name);
            UIHelper.loadPicSafely(mContext, SocialPlatformUtil.getInstance().
                    findCardTypeIcon(cards.get(currentPosition).type.type), -1, ivCardType);
        }

        tryAutoFollow();
    }

    /**
     * True when the profile's user id equals the uid stored in AppSp.
     */
    private boolean isMyUserDetail() {
        return AppSp.getInstance(mContext).getUid().equals(userDetail.user.id);
    }

    /**
     * Returns early for one's own profile and for any call after the first. Otherwise it fetches
     * the viewer's account and follows only when autoFollow is on and the relation is NONE or
     * FOLLOWED_ME, the same two states in which the button offers Follow. APPLIED, I_FOLLOWED and
     * other values are left alone.
     */
    private void tryAutoFollow() {
        if (isMyUserDetail() || autoFollowed) {
            ToastUtil.showDBGToast(mContext, "不关注：  " + isMyUserDetail() + " | " + autoFollowed);
            return;
        }
        autoFollowed = true;
        RequestAgent.getInstance().getAccountDetail(new SimpleRspHandler<AccountDetailRsp>() {
            @Override
            protected void onCorrectResult(BaseRsp<AccountDetailRsp> rsp, AccountDetailRsp data) {
                ToastUtil.showDBGToast(mContext, "accountDetailRsp.user.autoFollow = " + data.user.autoFollow + "/n "
                        + "userDetail.userRelation = " + userDetail.userRelation);
                if (data.user.autoFollow && ("FOLLOWED_ME".equals(userDetail.userRelation) || "NONE".equals(userDetail.userRelation))) {
                    follow();
                }
            }
        });
    }

    /**
     * On success, posts CODE_FOLLOWED on the default EventBus and takes the relation from the
     * server's relationStatus instead of setting it locally. It then redraws the button and
     * refetches the profile.
     */
    private void follow() {
        RequestAgent.getInstance().follow(userDetail.user.id, new SimpleRspHandler<FollowRsp>() {
            @Override
            protected void onCorrectResult(BaseRsp<FollowRsp> rsp, FollowRsp data) {
                EventBus.getDefault().post(new SimpleContentEvent(SimpleContentEvent.CODE_FOLLOWED, ""));
                userDetail.userRelation = data.relationStatus;
                updateFollowStatus();

                //再拉一次刷新following数据
                RequestAgent.getInstance().getUserDetailByShareUrl(userDetail.user.shareUrl, new SimpleRspHandler<UserDetailRsp>() {
                    @Override
                    protected void onCorrectResult(BaseRsp<UserDetailRsp> rsp, UserDetailRsp data) {
                        userDetail = data;
                        displayUserDetail();
                    }
                });
            }
        });
    }

    private void displayBaseInfo() {
        User user = userDetail.user;
        UIHelper.loadPicSafely(mContext, user.avatar, R.drawable.ic_default_avatar, ivAvatar);
        tvName.setText(user.nickname);
        tvLink.setText("My link:" + user.shareUrl);
        tvBio.setText(TextUtils.isEmpty(user.biography) ? getString(R.string.no_introduction) : user.biography);


        // Appending "" turns the counts into strings, because an int passed to setText would be
        // read as a string resource id.
        tvFollowingCnt.setText(userDetail.followingCount + "");
        tvFollowerCnt.setText(userDetail.followerCount + "");

        updateFollowStatus();
    }

    /**
     * On one's own profile the button shows a disabled Follow. Otherwise NONE and FOLLOWED_ME show
     * Follow and follow on click, APPLIED shows Requested with no click action, and any other
     * value, including I_FOLLOWED, shows Following and opens the unfollow dialog. The listener is
     * replaced on each call, because this runs after every relation change.
     */
    private void updateFollowStatus() {
        if (userDetail.user.id.equals(AppSp.getInstance(mContext).getUid())) {
            tvFollow.setText(R.string.follow);
            tvFollow.setEnabled(false);
            tvFollow.setBackgroundResource(R.drawable.bg_disable_btn);
            return;
        }
        tvFollow.setEnabled(true);
        if ("NONE".equals(userDetail.userRelation) || "FOLLOWED_ME".equals(userDetail.userRelation)) {
            tvFollow.setText(R.string.follow);
            tvFollow.setTextColor(0xFFFFFFFF);
            tvFollow.setBackgroundResource(R.drawable.bg_to_follow_btn);
            tvFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    follow();
                }
            });
        } else if ("APPLIED".equals(userDetail.userRelation)) {
            tvFollow.setText(R.string.requested);
            tvFollow.setTextColor(0xFFFFFFFF);
            tvFollow.setBackgroundResource(R.drawable.bg_applicating);
            tvFollow.setOnClickListener(null);
        } else {
            tvFollow.setText(R.string.following);
            tvFollow.setTextColor(0xFFF9B838);
            tvFollow.setBackgroundResource(R.drawable.bg_following_btn);
            tvFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    commonDialog.show();
                }
            });
        }
    }


    /**
     * For callers that already hold a profile. It goes through putExtra as a Serializable and is
     * read back with getSerializableExtra in handleIntent.
     */
    public static void enter(Context context, UserDetailRsp userDetail) {
        Intent intent = new Intent(context, UserDetailActivity.class);
        intent.putExtra(EXTRA_SERI_USER_DETAIL, userDetail);
        context.startActivity(intent);
    }

    /**
     * Opens the screen with only a share URL, and the profile is then loaded through the retry
     * button set up in handleIntent.
     */
    public static void enter(Context context, String shareUrl) {
        Intent intent = new Intent(context, UserDetailActivity.class);
        intent.putExtra(EXTRA_STR_SHARE_URL, shareUrl);
        context.startActivity(intent);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    private void initView() {
        tvFollowingCnt = findViewById(R.id.tv_following_cnt);
        tvFollowerCnt = findViewById(R.id.tv_follower_cnt);

        layoutEmpty = findViewById(R.id.layout_empty);

        findViewById(R.id.iv_back).setOnClickListener(this);

        ivCardType = findViewById(R.id.iv_card_type);
        tvCardName = findViewById(R.id.tv_card_name);

        tvFollow = findViewById(R.id.tv_follow);
        ivAvatar = findViewById(R.id.iv_avatar);
        tvName = findViewById(R.id.tv_username);
        tvLink = findViewById(R.id.tv_link);

        vpgMain = findViewById(R.id.vpg_main);
        // Keeps up to 99 pages on each side of the current one alive, so swiping does not destroy
        // and recreate card fragments.
        vpgMain.setOffscreenPageLimit(99);
        vpgMain.setPageTransformer(true, new ScaleTransformer(mContext));
        vpgMain.setPageMargin(10);

        pagerAdapter = new CardPageAdapter(getSupportFragmentManager());
        vpgMain.setAdapter(pagerAdapter);
        tvBio = findViewById(R.id.tv_bio);


        vpgMain.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                indicatorHelper.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                // Card index and page index match because displayUserDetail builds one page per
                // card in list order.
                CardDetailRsp card = userDetail.cards.get(position);
                UIHelper.loadPicSafely(mContext, SocialPlatformUtil.getInstance().
                        findCardTypeIcon(card.type.type), -1, ivCardType);
                tvCardName.setText(card.name);

                indicatorHelper.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        // Bound to pagerAdapter here, before any data exists, so later notifyDataSetChanged calls
        // only need to refresh the dots.
        indicatorHelper.init(mContext, findViewById(R.id.layout_indicator_root),
                pagerAdapter, R.drawable.bg_page_dot, R.drawable.bg_page_dot_current);

        indicatorHelper.setParam(DisplayUtil.dip2px(BaseApplication.getInstance(), 12),
                DisplayUtil.dip2px(BaseApplication.getInstance(), 6), 0);

    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            onBackPressed();
            return;
        }
    }


    /**
     * getItemId returns each fragment's hash code, so a freshly built list gets new ids, and
     * FragmentPagerAdapter creates the new fragments instead of reattaching ones cached under old
     * ids. getItemPosition returns POSITION_NONE for fragments no longer in the list, so the pager
     * removes them on notifyDataSetChanged.
     */
    private static class CardPageAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;

        public void setData(List<Fragment> fragments) {
            this.fragments = fragments;
            notifyDataSetChanged();
        }


        public CardPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // Zero before setData, which lets the pager be attached in initView before any profile
            // exists.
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
            }
            return POSITION_NONE;
        }
    }

}
