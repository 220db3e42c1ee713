/*
 * Settings screen that shows and toggles two account flags: whether following needs consent, and
 * automatic follow. On creation it wires the back button and the two switch icons, then fetches
 * the account details; the reply is cached in accountDetail and paints the icons. Each toggle
 * sends the editable profile back with one flag negated, and only a correct reply updates that
 * icon and the cached flag, so the cache holds the values the server last accepted.
 */
package com.miratix.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.miratix.R;
import com.miratix.base.BaseActivity;
import com.miratix.entity.rsp.AccountDetailRsp;
import com.miratix.entity.rsp.User;
import com.miratix.request.BaseRsp;
import com.miratix.request.RequestAgent;
import com.miratix.request.SimpleRspHandler;
import com.miratix.utils.ToastUtil;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Null until the first correct getAccountDetail reply; onClick uses it both as the gate for
     * the toggles and as the source of the unchanged fields in each edit request.
     */
    private AccountDetailRsp accountDetail;

    private ImageView ivNeedConsent;
    private ImageView ivAutoFollow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initView();
        getAccountDetail();
    }

    private void getAccountDetail() {
        RequestAgent.getInstance().getAccountDetail(new SimpleRspHandler<AccountDetailRsp>() {
            @Override
            protected void onCorrectResult(BaseRsp<AccountDetailRsp> rsp, AccountDetailRsp
                    data) {
                handleAccountDetail(data);
            }
        });
    }

    /**
     * Each icon follows its user flag: true gives ic_setting_on, false gives ic_setting_off.
     */
    private void handleAccountDetail(AccountDetailRsp data) {
        accountDetail = data;
        User user = data.user;
        ivNeedConsent.setImageResource(user.followRequireConsent ? R.drawable.ic_setting_on : R
                .drawable.ic_setting_off);
        ivAutoFollow.setImageResource(user.autoFollow ? R.drawable.ic_setting_on : R.drawable
                .ic_setting_off);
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
        findViewById(R.id.iv_back).setOnClickListener(this);
        ivNeedConsent = findViewById(R.id.iv_need_consent);
        ivNeedConsent.setOnClickListener(this);
        ivAutoFollow = findViewById(R.id.iv_auto_follow);
        ivAutoFollow.setOnClickListener(this);
        ivNeedConsent.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Account details may not be loaded yet; only the back button works then
        if (accountDetail == null) {
            if (v.getId() == R.id.iv_back) {
                onBackPressed();
            }
            return;
        }
        // user and accountDetail.user are the same object here, so reading from either gives the
        // cached values.
        User user = accountDetail.user;
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.iv_need_consent:
                // The new value is the negation of the cached one, while nickname, biography and
                // the other flag are resent as cached so only this flag changes. If the reply is
                // not correct, neither icon nor cache changes, and a second tap before the reply
                // sends the same negated value again because the cache is still unchanged.
                final boolean needConsent = !user.followRequireConsent;
                RequestAgent.getInstance().editAccountDetail(accountDetail.user.nickname,
                        accountDetail.user.biography,
                        needConsent,
                        user.autoFollow,
                        new SimpleRspHandler<User>() {
                            @Override
                            protected void onCorrectResult(BaseRsp<User> rsp, User data) {
                                ToastUtil.showShortToast(mContext,
                                        getString(R.string.success));
                                ivNeedConsent.setImageResource(needConsent ? R.drawable
                                        .ic_setting_on :
                                        R
                                                .drawable.ic_setting_off);
                                // Updating the cache after success makes the next tap negate the
                                // value the server now holds.
                                accountDetail.user.followRequireConsent = needConsent;
                            }
                        });
                break;
            case R.id.iv_auto_follow:
                // Same pattern as the consent toggle, with autoFollow negated and
                // followRequireConsent resent unchanged.
                final boolean autoFollow = !user.autoFollow;
                RequestAgent.getInstance().editAccountDetail(accountDetail.user.nickname,
                        accountDetail.user.biography,
                        user.followRequireConsent,
                        autoFollow,
                        new SimpleRspHandler<User>() {
                            @Override
                            protected void onCorrectResult(BaseRsp<User> rsp, User data) {
                                ToastUtil.showShortToast(mContext,
                                        getString(R.string.success));
                                ivAutoFollow.setImageResource(autoFollow ? R.drawable
                                        .ic_setting_on :
                                        R
                                                .drawable.ic_setting_off);
                                accountDetail.user.autoFollow = autoFollow;
                            }
                        });
                break;
            default:
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
    }
}
