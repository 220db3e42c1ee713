/*
 * Shows the signed-in account's profile: avatar, nickname, following and follower counts, share
 * link and bio. Taps on its rows and icons open other screens, a QR popup, a clipboard copy or a
 * logout confirmation. Data always enters through handleAccountDetail, which gets either the
 * AccountManager's preloaded detail at initialization or the result of a fresh getAccountDetail
 * request; it stamps lastRefreshTime, stores the response and redraws the views. A new fetch is
 * triggered by a SimpleContentEvent with code 1, or by resuming more than 10 seconds after the
 * last refresh. updateUserDetailDisplay writes into views looked up by initWidget, so those
 * lookups must happen before any detail is handled.
 */
package com.miratix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.miratix.R;
import com.miratix.base.BaseFragment;
import com.miratix.dialog.CommonDialog;
import com.miratix.dialog.QrDisplayWindow;
import com.miratix.entity.evnt.SimpleContentEvent;
import com.miratix.entity.rsp.AccountDetailRsp;
import com.miratix.entity.rsp.User;
import com.miratix.manager.AccountManager;
import com.miratix.manager.BizUtils;
import com.miratix.manager.UIHelper;
import com.miratix.request.BaseRsp;
import com.miratix.request.RequestAgent;
import com.miratix.request.SimpleRspHandler;
import com.miratix.utils.ToastUtil;
import com.miratix.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own click listener: every clickable view found in initWidget is routed to onClick
 * and told apart there by view id.
 */
public class HomeMeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * 当前用户账户的信息
     */
    private AccountDetailRsp accountDetail;

    /**
     * 控制当前用户账户的管理器
     */
    private AccountManager accountManager;

    /**
     * 退出登录的确认弹窗
     */
    private CommonDialog dialog;

    /**
     * View as的布局
     */
    private View layoutViewAs;

    /**
     * 指南入口的布局
     */
    private View layoutGuide;

    /**
     * 关于的界面布局
     */
    private View layoutAbout;

    /**
     * 重置密码的布局
     */
    private View layoutResetPsw;

    /**
     * 退出账户的布局
     */
    private View layoutLogout;

    /**
     * 显示二维码的地方
     */
    private QrDisplayWindow qrDisplayWindow;

    /**
     * 上一次刷新的时间
     */
    private long lastRefreshTime;

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_me;
    }

    /**
     * 初始化Me页面的控件并设置点击监听
     */
    @Override
    protected void initWidget(View view) {
        ivCopy = view.findViewById(R.id.iv_copy);
        ivCopy.setOnClickListener(this);
        layoutAbout = view.findViewById(R.id.layout_about);
        layoutAbout.setOnClickListener(this);
        layoutViewAs = view.findViewById(R.id.layout_view_as);
        layoutViewAs.setOnClickListener(this);
        layoutGuide = view.findViewById(R.id.layout_guide);
        layoutGuide.setOnClickListener(this);
        tvFollowingCnt = view.findViewById(R.id.tv_following_cnt);
        tvFollowerCnt = view.findViewById(R.id.tv_follower_cnt);
        tvFollowerCnt.setOnClickListener(this);
        tvBio = view.findViewById(R.id.tv_bio);
        ivQr = view.findViewById(R.id.iv_qr);
        ivQr.setOnClickListener(this);
        ivAvatar = view.findViewById(R.id.iv_avatar);
        ivAvatar.setOnClickListener(this);
        layoutLogout = view.findViewById(R.id.layout_logout);
        layoutLogout.setOnClickListener(this);
        ivEdit = view.findViewById(R.id.iv_edit);
        ivEdit.setOnClickListener(this);
        layoutResetPsw = view.findViewById(R.id.layoutResetPsw);
        layoutResetPsw.setOnClickListener(this);
        tvName = view.findViewById(R.id.tv_username);
        tvHint = view.findViewById(R.id.tv_hint);
        // The settings row is not kept in a field; its clicks still reach onClick through its view
        // id.
        view.findViewById(R.id.layout_setting).setOnClickListener(this);
    }

    @Override
    protected void doInitializationJob() {
        dialog = new CommonDialog(mContext);
        accountManager = AccountManager.getInstance();
        // When AccountManager already holds a preloaded detail it is shown at once with no network
        // call; otherwise a request is sent. Both paths end in handleAccountDetail.
        AccountDetailRsp accountDetailRsp = accountManager.getPreloadAccountDetail();
        if (accountDetailRsp != null) {
            handleAccountDetail(accountDetailRsp);
        } else {
            requestAccountDetail();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so events arrive for the whole fragment
        // lifetime, including while another screen covers it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleSimpleContentEvent(SimpleContentEvent event) {
        // 1：账户信息发生变化
        if (event.code == SimpleContentEvent.CODE_ACCOUNT_DETAIL_CHANGED) {
            // Only code 1 leads to a refetch; other codes of this event type are ignored here.
            ToastUtil.showDBGToast(mContext, "Account detail changed!");
            requestAccountDetail();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The non-zero check keeps a resume that happens before any detail was handled from firing
        // its own request. Example: last refresh at 100000 ms and resume at 111000 ms gives 11000
        // > 10000, so it refreshes; a resume at 105000 ms does not.
        if (lastRefreshTime != 0 && System.currentTimeMillis() - lastRefreshTime > 10000L) {
            ToastUtil.showDBGToast(mContext, "间隔超过10秒，刷新");
            requestAccountDetail();
        }
    }

    /**
     * 获得当前账号的详细信息
     */
    private void requestAccountDetail() {
        // Only onCorrectResult is overridden, so when the request fails the shown data and
        // lastRefreshTime are left as they were.
        RequestAgent.getInstance().getAccountDetail(new SimpleRspHandler<AccountDetailRsp>() {
            @Override
            protected void onCorrectResult(BaseRsp<AccountDetailRsp> response, AccountDetailRsp accountDetailRsp) {
                handleAccountDetail(accountDetailRsp);
            }
        });
    }

    /**
     * 获得了Response以后的处理
     */
    private void handleAccountDetail(AccountDetailRsp accountDetailRsp) {
        // The timestamp is set whatever the source, so a preloaded detail also starts the
        // 10-second window checked in onResume.
        lastRefreshTime = System.currentTimeMillis();
        accountDetail = accountDetailRsp;
        // currentUserInfo is also read by onClick for the copy and view-as actions, so it must be
        // set before those taps use shareUrl.
        currentUserInfo = accountDetail.user;
        updateUserDetailDisplay(currentUserInfo);
    }

    /**
     * The user part of accountDetail, kept separately for onClick; null until the first detail is
     * handled.
     */
    private User currentUserInfo;

    /**
     * 复制分享链接的按钮
     */
    private ImageView ivCopy;

    /**
     * 关注数
     */
    private TextView tvFollowingCnt;

    /**
     * 有几个Follower
     */
    private TextView tvFollowerCnt;

    /**
     * 用户昵称
     */
    private TextView tvName;

    /**
     * 分享链接（去掉https://前缀）
     */
    private TextView tvHint;

    /**
     * 个人简介
     */
    private TextView tvBio;

    /**
     * Tapping it opens the QR popup for the share link.
     */
    private ImageView ivQr;

    private ImageView ivAvatar;

    /**
     * Tapping it opens UserEditActivity.
     */
    private ImageView ivEdit;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_edit:
                Intent intent = new Intent(mContext, UserEditActivity.class);
                startActivity(intent);
                break;
            case R.id.layout_about:
                startActivity(new Intent(mContext, AboutActivity.class));
                break;
            case R.id.iv_copy:
                // With no loaded user there is no share link to copy, so the tap does nothing.
                if (currentUserInfo == null) {
                    return;
                }
                try {
                    // Copies only when a share link exists, but the toast below is shown either
                    // way.
                    if (!TextUtils.isEmpty(currentUserInfo.shareUrl)) {
                        Utils.copyText(mContext, currentUserInfo.shareUrl);
                    }
                } catch (Exception e) {
                    Utils.copyText(mContext, currentUserInfo.shareUrl);
                }
                // 前面是复制到系统剪切板的逻辑，后面就是一个弹窗。
                ToastUtil.showShortToast(mContext, getString(R.string.copied));
                break;
            case R.id.iv_qr:
                // With no loaded user there is no share link to show, so the tap does nothing.
                if (accountDetail == null || accountDetail.user == null) {
                    return;
                }
                // The popup is made on first use, then its content is reset to the current share
                // link before each show, anchored to the tapped view at the bottom.
                initQrDisplayWindow();
                qrDisplayWindow.setData(accountDetail.user.shareUrl);
                qrDisplayWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                break;
            case R.id.tv_follower_cnt:
                intent = new Intent(mContext, FollowerApplicationActivity.class);
                startActivity(intent);
                break;
            case R.id.layout_logout:
                // With no loaded user there is no nickname for the title, so the tap does nothing.
                if (accountDetail == null || accountDetail.user == null) {
                    return;
                }
                // Title, content visibility, button labels and listener are all set again on each
                // tap, because the one dialog instance is shared.
                dialog.setTitle(getString(R.string.log_out) + " " + accountDetail.user.nickname);
                dialog.setContentVisible(false);
                dialog.setBtnText(getString(R.string.cancel), getString(R.string.log_out));
                dialog.setOnBtnClickListener(new CommonDialog.OnDialogFuncButtonClickListener() {
                    @Override
                    public void onLeftBtnClick(View view, String menuString) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onRightBtnClick(View view, String menuString) {
                        // The local logout runs only when the server replies with code "SUCCESS";
                        // the dialog is dismissed right away without waiting for that reply.
                        RequestAgent.getInstance().logout(new SimpleRspHandler<Void>() {
                            @Override
                            protected void onCorrectResult(BaseRsp<Void> response, Void aVoid) {
                                if ("SUCCESS".equals(response.code)) {
                                    AccountManager.getInstance().logout(true);
                                }
                            }
                        });
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            case R.id.layoutResetPsw:
                intent = new Intent(mContext, ResetPswActivity.class);
                startActivity(intent);
                break;
            case R.id.layout_view_as:
                if (currentUserInfo == null) {
                    return;
                }
                BizUtils.enterContentByShareUrl(mContext, currentUserInfo.shareUrl, true);
                break;
            case R.id.layout_guide:
                intent = new Intent(mContext, GuideActivity.class);
                startActivity(intent);
                break;
            case R.id.layout_setting:
                intent = new Intent(mContext, SettingActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * 初始化二维码弹窗
     */
    private void initQrDisplayWindow() {
        // Lazy creation keeps a single popup for the fragment's life.
        if (qrDisplayWindow == null) {
            qrDisplayWindow = new QrDisplayWindow(mContext);
        }
    }

    /**
     * Copies each profile field into its view; the avatar falls back to the default avatar
     * drawable when it cannot be loaded.
     */
    private void updateUserDetailDisplay(User userInfo) {
        UIHelper.loadPicSafely(mContext, userInfo.avatar, R.drawable.ic_default_avatar, ivAvatar);
        tvName.setText(userInfo.nickname);
        tvFollowingCnt.setText(userInfo.followingCount);
        tvFollowerCnt.setText(userInfo.followerCount);
        // 设置那个链接
        try {
            if (!TextUtils.isEmpty(userInfo.shareUrl)) {
                if (userInfo.shareUrl.startsWith("https://")) {
                    tvHint.setText(userInfo.shareUrl.substring("https://".length()));
                } else {
                    tvHint.setText(userInfo.shareUrl);
                }
            }
        } catch (Exception e) {
            tvHint.setText(userInfo.shareUrl);
        }
        // 个人简介
        tvBio.setText(TextUtils.isEmpty(userInfo.biography) ? getString(R.string.no_introduction) : userInfo.biography);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only delegates to the superclass; no request codes are handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
