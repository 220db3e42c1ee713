/*
 * Loads the signed-in account's detail from the server when the screen is created, fills the
 * avatar, username, share link, bio and nickname views, and lets the user replace the avatar or
 * save a new nickname and bio. Tapping the avatar requests storage and camera permissions under
 * one request code; when onGranted receives that code it opens the image picker, and
 * onActivityResult passes results on to the same pickImgHelper so its pick listener gets a path to
 * upload. A successful upload or save sets changed, and the overridden finish then posts an
 * account-detail-changed event on the default EventBus.
 */
package com.miratix.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.miratix.R;
import com.miratix.base.BaseActivity;
import com.miratix.entity.evnt.SimpleContentEvent;
import com.miratix.entity.rsp.AccountDetailRsp;
import com.miratix.entity.rsp.User;
import com.miratix.manager.PickImgHelper;
import com.miratix.manager.UIHelper;
import com.miratix.request.BaseRsp;
import com.miratix.request.RequestAgent;
import com.miratix.request.SimpleRspHandler;
import com.miratix.utils.ToastUtil;
import com.miratix.widget.OvalImageView;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * 用户详情编辑页面
 */
public class UserEditActivity extends BaseActivity implements View.OnClickListener {

    public static final String EXTRA_SERI_USER_DETAIL = "extra_user_detail";

    /**
     * Ties the permission request made in onClick to the branch in onGranted; onGranted ignores
     * any other request code.
     */
    private static final int PERMISSION_REQUEST_CODE_UPLOAD_AVATAR = 1001;
    private OvalImageView ivAvatar;
    private TextView tvUserName;
    private TextView tvLink; //分享链接
    private EditText edtBio;//用户bio，自我描述
    private EditText edtNickname;//昵称
    private TextView tvDone;//确认按钮

    /**
     * Null until getAccountDetail returns; tapping done before then does nothing.
     */
    private AccountDetailRsp detail; //当前个人用户资料

    /**
     * Set only after a successful avatar upload or detail save, and read in finish to decide
     * whether to post the change event.
     */
    private boolean changed; //标识是否有发生修改
    /**
     * Created in onCreate, before any click can lead to onGranted or onActivityResult using it.
     */
    private PickImgHelper pickImgHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_edit);
        // showDetail writes into the views that initView looks up, so they are bound before the
        // detail request starts.
        initView();
        pickImgHelper = new PickImgHelper(this);
        getAccountDetail();
    }

    private void getAccountDetail() {
        // The result is kept in detail as well as shown, because the done button later resends its
        // two follow settings.
        RequestAgent.getInstance().getAccountDetail(new SimpleRspHandler<AccountDetailRsp>() {
            @Override
            protected void onCorrectResult(BaseRsp<AccountDetailRsp> rsp, AccountDetailRsp accountDetailRsp) {
                detail = accountDetailRsp;
                showDetail(detail);
            }
        });
    }

    /**
     * Copies the fields of detail.user into the views and assumes user is non-null.
     */
    private void showDetail(AccountDetailRsp detail) {
        UIHelper.loadPicSafely(mContext, detail.user.avatar, R.drawable.ic_default_avatar, ivAvatar);
        tvUserName.setText(detail.user.username);
        tvLink.setText(detail.user.shareUrl);
        edtBio.setText(detail.user.biography);
        edtNickname.setText(detail.user.nickname);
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
        ivAvatar = findViewById(R.id.iv_avatar);
        tvUserName = findViewById(R.id.tv_username);
        tvLink = findViewById(R.id.tv_link);
        edtBio = findViewById(R.id.edt_bio);
        edtNickname = findViewById(R.id.edt_name);
        tvDone = findViewById(R.id.tv_done);

        findViewById(R.id.iv_back).setOnClickListener(this);
        ivAvatar.setOnClickListener(this);
        tvDone.setOnClickListener(this);
    }

    @Override
    public void onGranted(int reqCode) {
        if (reqCode == PERMISSION_REQUEST_CODE_UPLOAD_AVATAR) {
            // Asks the picker for 700 by 700; the chosen file path comes back in onPickResult,
            // which uploads it.
            pickImgHelper.showPickImgDialog(700, 700, new PickImgHelper.OnPickResultListener() {
                @Override
                public void onPickResult(String path) {
                    ToastUtil.showDBGToast(mContext, "result=" + path);
                    // A null or empty path uploads nothing and leaves changed as it was.
                    if (!TextUtils.isEmpty(path)) {
                        RequestAgent.getInstance().uploadUserAvatar(new File(path), new SimpleRspHandler<User>() {
                            @Override
                            protected void onCorrectResult(BaseRsp<User> rsp, User user) {
                                ToastUtil.showShortToast(mContext, getString(R.string.success));
                                // Shows the avatar URL from the User the server returns, not the
                                // local file that was picked.
                                UIHelper.loadPicSafely(mContext, user.avatar, R.drawable.ic_default_avatar, ivAvatar);
                                changed = true;
                            }
                        });
                    }

                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is passed to pickImgHelper whatever its requestCode.
        pickImgHelper.receiveActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.iv_avatar:
                // The picker does not open here; it opens from onGranted once it is called with
                // this request code.
                requestPermissionResult(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA},
                        PERMISSION_REQUEST_CODE_UPLOAD_AVATAR);
                break;
            case R.id.tv_done:
                // The bio may be empty; only an empty nickname stops the save and shows a tip.
                String name = edtNickname.getText().toString();
                String bio = edtBio.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    ToastUtil.showShortToast(mContext, getString(R.string.name_empty_tip));
                    return;
                }
                // The two follow settings are resent unchanged from the loaded detail so this save
                // does not alter them; before that detail is in, the tap does nothing.
                if (detail == null) {
                    return;
                }
                RequestAgent.getInstance().editAccountDetail(name, bio,
                        detail.user.followRequireConsent, detail.user.autoFollow, new SimpleRspHandler<User>() {
                            @Override
                            protected void onCorrectResult(BaseRsp<User> rsp, User user) {
                                ToastUtil.showShortToast(mContext, getString(R.string.success));
                                // Set before finish, because the overridden finish reads it to
                                // decide whether to post the event.
                                changed = true;
                                finish();
                            }
                        });
                break;
        }
    }

    @Override
    public void finish() {
        // The event is posted after super.finish on every path that ends in finish, so an avatar
        // upload followed by a back press also posts it.
        super.finish();
        if (changed) {
            EventBus.getDefault().post(new SimpleContentEvent(SimpleContentEvent.CODE_ACCOUNT_DETAIL_CHANGED, null));
        }
    }
}
