/*
 * Base for card fragments placed inside a HomeShareFragment. `setData` supplies the user and the
 * card's base info. `initWidget` sets up the permission spinner from a layout id chosen by the
 * subclass. `updatePermissionSpinner` shows the card's permission and sends any change through
 * `RequestAgent.editCard`, then reloads via `updateCardDetail` on success. Activation requests,
 * tag updates and guide requests go to the parent fragment, and they are dropped without notice
 * when the parent is not a HomeShareFragment.
 */
package com.miratix.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.miratix.base.BaseFragment;
import com.miratix.entity.rsp.CardBaseInfoRsp;
import com.miratix.entity.rsp.CardDetailRsp;
import com.miratix.entity.rsp.User;
import com.miratix.manager.BizUtils;
import com.miratix.nfc.ActivationCallback;
import com.miratix.request.BaseRsp;
import com.miratix.request.RequestAgent;
import com.miratix.request.SimpleRspHandler;

public abstract class BaseCardFragment extends BaseFragment implements View.OnClickListener {

    protected Spinner spnPermission;
    protected CardBaseInfoRsp baseInfo;
    protected User userInfo;

    /**
     * A one-shot flag: `onGuideMaterialPrepared` clears it the first time it acts.
     */
    private boolean needGuiding;

    protected abstract int getPermissionSpinnerResId();
    protected abstract void updateCardDetail();

    protected void requestActivation(CardDetailRsp cardDetail, ActivationCallback callback) {
        // With any other parent the request is dropped, and `callback` is never invoked.
        Fragment parent = getParentFragment();
        if(parent instanceof HomeShareFragment) {
            ((HomeShareFragment) parent).onRequestActivation(cardDetail.id, callback);
        }
    }

    /**
     * Must be called before the user can change the spinner, because the selection listener reads
     * `baseInfo.id` and `baseInfo.name`.
     */
    public void setData(User userInfo, CardBaseInfoRsp baseInfo) {
        this.userInfo = userInfo;
        this.baseInfo = baseInfo;
    }

    @Override
    protected void initWidget(View root) {
        // The subclass supplies the id, which must exist inside `root`. `updatePermissionSpinner`
        // relies on this field being set here first.
        spnPermission = root.findViewById(getPermissionSpinnerResId());
        BizUtils.initCardPermissionSpinner(mContext, spnPermission);
    }

    /**
     * 更新parent中该卡片的标签
     * @param cardDetail 卡片详细信息
     */
    private void updateParentFragmentInfo(CardDetailRsp cardDetail) {
        // Tags are pushed only to a HomeShareFragment parent, keyed by the card id.
        Fragment parent = getParentFragment();
        if(parent instanceof HomeShareFragment) {
            ((HomeShareFragment)parent).updateCardTags(cardDetail.id, cardDetail.tags);
        }
    }

    /**
     * 按权限更新Spinner状态 选择变化时提交修改
     */
    protected void updatePermissionSpinner(String permission) {
        // 切换显示的数值 会触发setOnItemSelectionListener 故置空 完成后重新覆盖
        spnPermission.setOnItemSelectedListener(null);
        // Positions are PUBLIC 0, FOLLOWER_ACCEPTABLE 1, TAG_ACCEPTABLE 2 and ONLY_ME 3. They must
        // stay the inverse of the mapping in the listener below. An unknown permission leaves the
        // current selection unchanged.
        switch (permission) {
            case "PUBLIC":
                spnPermission.setSelection(BizUtils.INDEX_PERMISSION_PUBLIC);
                break;
            case "TAG_ACCEPTABLE":
                spnPermission.setSelection(BizUtils.INDEX_PERMISSION_CHEESE);
                break;
            case "FOLLOWER_ACCEPTABLE":
                spnPermission.setSelection(BizUtils.INDEX_PERMISSION_FOLLOWER);
                break;
            case "ONLY_ME":
                spnPermission.setSelection(BizUtils.INDEX_PERMISSION_YOURSELF);
                break;
            default:
                break;
        }
        // The selection above still reaches the listener, at the spinner's next layout; the
        // listener lets the permission the card already has pass without a request.
        final String shownPermission = permission;
        spnPermission.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String permission = null;
                // For example, position 2 maps back to "TAG_ACCEPTABLE", the inverse of the switch
                // above.
                switch (position) {
                    case BizUtils.INDEX_PERMISSION_PUBLIC:
                        permission = "PUBLIC";
                        break;
                    case BizUtils.INDEX_PERMISSION_FOLLOWER:
                        permission = "FOLLOWER_ACCEPTABLE";
                        break;
                    case BizUtils.INDEX_PERMISSION_CHEESE:
                        permission = "TAG_ACCEPTABLE";
                        break;
                    case BizUtils.INDEX_PERMISSION_YOURSELF:
                        permission = "ONLY_ME";
                        break;
                    default:
                }
                if (shownPermission.equals(permission)) {
                    return;
                }
                // Resends the card's current name together with the new permission. On success
                // `updateCardDetail` refreshes the card, and failures fall to the default toast in
                // SimpleRspHandler.
                RequestAgent.getInstance().editCard(baseInfo.id, baseInfo.name, permission, new SimpleRspHandler<Void>() {
                    @Override
                    protected void onCorrectResult(BaseRsp<Void> response, Void info) {
                        updateCardDetail();
                    }

                    @Override
                    protected void onResultReady(BaseRsp<Void> resultData) {
                        super.onResultReady(resultData);
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * @param needGuiding 是否需要引导
     */
    public void setNeedGuiding(boolean needGuiding) {
        this.needGuiding = needGuiding;
    }

    protected void onGuideMaterialPrepared(ImageView cardBg, View cardContentWrap, Spinner spnCardPermission) {
        if(needGuiding) {
            // The flag is cleared before asking the parent, so later calls do not start the guide
            // again until `setNeedGuiding(true)` is called.
            needGuiding = false;
            Fragment parent = getParentFragment();
            if(parent instanceof HomeShareFragment) {
                ((HomeShareFragment) parent).requestGuiding(cardBg, cardContentWrap, spnCardPermission);
            }
        }
    }
}
