/*
 * Fragment showing a text card: it inflates item_text_card, keeps references to the group status
 * icon, the tap count text and the permission spinner, and fills the spinner through BizUtils. A
 * host can register an InnerCallback, which the fragment stores in its callback field.
 */
package com.miratix.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.miratix.R;
import com.miratix.base.BaseFragment;
import com.miratix.entity.rsp.LinkGroupCard;
import com.miratix.manager.BizUtils;

public class TextCardFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "LinkGroupFragment";

    /**
     * Set by the host through setInnerCallback and null until then.
     */
    private InnerCallback callback;

    private ImageView ivGroupStatus;
    private TextView tvTapCnt;
    private Spinner spnPermission;

    @Override
    protected int getContentLayoutId() {
        return R.layout.item_text_card;
    }

    @Override
    protected void initWidget(View root) {
        ivGroupStatus = root.findViewById(R.id.iv_group_status);
        tvTapCnt = root.findViewById(R.id.tv_tap_count);
        ivGroupStatus.setOnClickListener(this);

        spnPermission = root.findViewById(R.id.spn_permission);
        BizUtils.initCardPermissionSpinner(mContext, spnPermission);

    }

    @Override
    protected void doInitializationJob() {

    }

    public void setInnerCallback(InnerCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_group_status:
                break;
            default:
                break;
        }
    }

    private void initLinkGroupLinks() {
    }

    /**
     * Events a host implements to react to this card, such as activation by group code, a refresh
     * request, left or right clicks, or a changed LinkGroupCard.
     */
    public interface InnerCallback {
        void onActivateClick(String groupCode);

        void onRequestRefresh();

        void onLeftClick();

        void onRightClick();

        void onLinkGroupInfoChanged(LinkGroupCard linkGroupCard);
    }
}
