/*
 * Dialog for adding a link to a group or editing one already in it, for a given social platform.
 * The two setData overloads choose the mode by setting or clearing link, and show calls
 * updateContent so the views match the last setData. Submit sends either an edit that keeps the
 * link's own sequence or a new link placed after the group's highest sequence, and delete removes
 * an existing link. Each successful server change is reported through InnerCallback, and only
 * close dismisses the window here.
 */
package com.miratix.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miratix.R;
import com.miratix.base.BaseDialog;
import com.miratix.entity.rsp.EditLinkRsp;
import com.miratix.entity.rsp.Link;
import com.miratix.entity.rsp.SocialPlatformDetail;
import com.miratix.manager.UIHelper;
import com.miratix.request.BaseRsp;
import com.miratix.request.RequestAgent;
import com.miratix.request.SimpleRspHandler;
import com.miratix.utils.SocialPlatformUtil;
import com.miratix.widget.MenuOpListenableEditText;

public class SocialLinkWindow extends BaseDialog implements View.OnClickListener {

    private ImageView ivDelete;
    private ImageView ivClose;
    private TextView tvName;
    private TextView tvHint;
    private ImageView ivPlatformIcon;
    private TextView tvOpen;
    private Link link;
    private SocialPlatformDetail socialPlatform;
    private MenuOpListenableEditText edtLink;
    private InnerCallback innerCallback;
    private String linkGroupId;
    private boolean fromCopy;
    private TextView tvSubmit;
    /**
     * The group's highest sequence as the caller passed it; only create mode uses it, to place the
     * new link after it.
     */
    private int currentGroupLinkMaxSeq;

    public SocialLinkWindow(Context context) {
        super(context, R.layout.window_social_link);
    }

    /**
     * 在当前的分组下添加一项新的link
     *
     * @param linkGroupId 当前的Group
     */
    public void setData(SocialPlatformDetail socialPlatform, String linkGroupId, int currentGroupLinkMaxSeq) {
        this.socialPlatform = socialPlatform;
        // Clearing link is what puts the window into create mode for updateContent and onClick;
        // otherwise a link from an earlier edit would be kept.
        this.link = null;
        this.linkGroupId = linkGroupId;
        this.currentGroupLinkMaxSeq = currentGroupLinkMaxSeq;
    }


    /**
     * Sets every view from the current mode so a reused dialog shows nothing from the previous
     * link; create mode reads only socialPlatform, while edit mode reads mostly link.
     */
    public void updateContent() {
        if (link == null) { // 创建一个新的
            edtLink.setText("");
            edtLink.setHint(socialPlatform.label);
            tvName.setText(socialPlatform.name);
            tvHint.setText(socialPlatform.tip);
            // In create mode, the platform's default image resource goes in loadPicSafely's third
            // argument; edit mode passes -1 there instead.
            UIHelper.loadPicSafely(mContext, socialPlatform.image, SocialPlatformUtil.getPlatformDefaultImageRes(socialPlatform.name), ivPlatformIcon);
            ivDelete.setVisibility(View.GONE);

            edtLink.setEnabled(true);
            tvSubmit.setVisibility(View.VISIBLE);
        } else { // 编辑一个已经存在的
            ivDelete.setVisibility(View.VISIBLE);
            edtLink.setHint(link.platform.label);
            // A File link shows its name in the box instead of its URL.
            edtLink.setText("File".equals(link.platformName) ? link.name : link.link);
            tvName.setText(link.platformName);
            tvHint.setText(socialPlatform.tip);
            UIHelper.loadPicSafely(mContext, socialPlatform.image, -1, ivPlatformIcon);
            // Contact links are read-only here: the box is disabled and submit is hidden, but
            // delete stays visible.
            if ("Contact".equals(link.platformName)) {
                edtLink.setEnabled(false);
                tvSubmit.setVisibility(View.GONE);
            } else {
                edtLink.setEnabled(true);
                tvSubmit.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setInnerCallback(InnerCallback innerCallback) {
        this.innerCallback = innerCallback;
    }

    @Override
    public void show() {
        // updateContent runs before super.show, so the views match the last setData every time the
        // dialog appears; setData itself never touches the views.
        updateContent();
        super.show();
    }

    public interface InnerCallback {
        void onChangeCommitted();
    }


    /**
     * 编辑一个已经存在的link
     */
    public void setData(Link link, SocialPlatformDetail socialPlatform, String linkGroupId) {
        this.link = link;
        this.socialPlatform = socialPlatform;
        this.linkGroupId = linkGroupId;
        // Edit mode has no max sequence; submit sends the link's own sequence.
        this.currentGroupLinkMaxSeq = 0;
    }


    @Override
    protected void initView(View contentView) {
        ivDelete = contentView.findViewById(R.id.iv_delete);
        ivClose = contentView.findViewById(R.id.iv_close);
        tvName = contentView.findViewById(R.id.tv_username);
        tvHint = contentView.findViewById(R.id.tv_hint);
        edtLink = contentView.findViewById(R.id.edt_link);
        ivPlatformIcon = contentView.findViewById(R.id.iv_platform_icon);
        tvOpen = contentView.findViewById(R.id.tv_open);

        ivDelete.setOnClickListener(this);
        tvSubmit = contentView.findViewById(R.id.tv_submit);
        tvSubmit.setOnClickListener(this);
        ivClose.setOnClickListener(this);
        tvOpen.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                dismiss();
                break;
            case R.id.iv_delete:
                // Delete applies only in edit mode and needs a group id; the owner is told only
                // after the server confirms, and the window is not dismissed here.
                if (link != null) {
                    if (TextUtils.isEmpty(linkGroupId)) {
                        return;
                    }
                    RequestAgent.getInstance().deleteSocialLink(linkGroupId, link.id, new SimpleRspHandler<Void>() {
                        @Override
                        protected void onCorrectResult(BaseRsp<Void> response, Void result) {
                            if (innerCallback != null) {
                                innerCallback.onChangeCommitted();
                            }
                        }
                    });
                }
                break;
            case R.id.tv_submit:
                // Submit needs both a platform and a group id; without either, tapping does
                // nothing.
                if (socialPlatform == null) {
                    return;
                } else if (TextUtils.isEmpty(linkGroupId)) { // 尚未添加到group
                    return;
                }

                // An empty box sends nothing.
                String value = edtLink.getText().toString();
                if (TextUtils.isEmpty(value)) {
                    return;
                }

                // 若为 Google Maps 链接，提取其中的地址并回填到输入框
                String mapValue = SocialPlatformUtil.pickGoogleMapHttpContent(value);
                if (!TextUtils.isEmpty(mapValue)) {
                    // The box is updated too, so what the user sees matches the value that is
                    // sent.
                    edtLink.setText(mapValue);
                    value = mapValue;
                }

                if (link != null) { // edit this link
                    // The link keeps its sequence, so editing does not move it.
                    RequestAgent.getInstance().editSocialLink(link.id, linkGroupId, socialPlatform.id, value, link.sequence,
                            new SimpleRspHandler<EditLinkRsp>() {
                                @Override
                                protected void onCorrectResult(BaseRsp<EditLinkRsp> response, EditLinkRsp result) {
                                    if (innerCallback != null) {
                                        innerCallback.onChangeCommitted();
                                    }
                                }
                            });
                } else {
                    // A new link goes after the group's highest sequence, e.g. 5 gives 6.
                    RequestAgent.getInstance().saveLinkToGroup(linkGroupId, socialPlatform.id, value, currentGroupLinkMaxSeq + 1,
                            new SimpleRspHandler<EditLinkRsp>() {
                                @Override
                                protected void onCorrectResult(BaseRsp<EditLinkRsp> response, EditLinkRsp result) {
                                    if (innerCallback != null) {
                                        innerCallback.onChangeCommitted();
                                    }
                                }
                            });
                }
                break;
            case R.id.tv_open:
                // Open uses the box's current text, so it opens what is typed, even if that has
                // not been saved yet.
                SocialPlatformUtil.getInstance().go(getContext(), socialPlatform, edtLink.getText().toString());
                break;
        }
    }
}
