/*
 * One page of HomeFriendFragment's pager: the accounts the user follows (type 0) or the user's
 * followers (type 1). Each load replaces the full list, clears the search (through the callback,
 * which empties the host's search box), shows every row again and hands the count to the host's
 * left or right counter. searchAndUpdate filters the loaded rows by nickname without a new request.
 * Tapping a row opens that member's page by share URL; on the followers page a row also offers
 * removing the follower, which after a confirm dialog is sent to the server and reloads the list.
 */
package com.miratix.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miratix.R;
import com.miratix.base.BaseFragment;
import com.miratix.dialog.CommonDialog;
import com.miratix.entity.rsp.RelationMember;
import com.miratix.manager.BizUtils;
import com.miratix.manager.UIHelper;
import com.miratix.request.BaseRsp;
import com.miratix.request.RequestAgent;
import com.miratix.request.SimpleRspHandler;
import com.miratix.utils.CollectionUtils;
import com.miratix.widget.BaseRecyclerAdapter;
import com.miratix.widget.BaseRecyclerViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MemberListFragment extends BaseFragment {
    private static final String ARG_TYPE = "type";
    public static final int TYPE_FOLLOWING = 0;
    public static final int TYPE_FOLLOWER = 1;

    private int type = TYPE_FOLLOWING;
    private FragmentCallback callback;

    private RecyclerView rcvMain;
    private View layoutEmpty;
    private MemberAdapter adapter;
    /**
     * Everything the last response returned; searches filter it into showList, which the adapter
     * holds by reference, so both are only cleared and refilled.
     */
    private List<RelationMember> allList = new ArrayList<>();
    private List<RelationMember> showList = new ArrayList<>();

    public static MemberListFragment newInstance(int type) {
        MemberListFragment fragment = new MemberListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    public void setCallback(FragmentCallback callback) {
        this.callback = callback;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_member_list;
    }

    @Override
    protected void initWidget(View root) {
        if (getArguments() != null) {
            type = getArguments().getInt(ARG_TYPE, TYPE_FOLLOWING);
        }

        layoutEmpty = root.findViewById(R.id.layout_empty);
        BizUtils.initCommonEmptyLayout(layoutEmpty, R.drawable.ic_nothing,
                getString(type == TYPE_FOLLOWER ? R.string.member_no_followers : R.string.member_no_following),
                "", "", null);

        rcvMain = root.findViewById(R.id.rcv_main);
        rcvMain.setLayoutManager(new LinearLayoutManager(mContext));
        adapter = new MemberAdapter(R.layout.item_member, showList);
        rcvMain.setAdapter(adapter);
    }

    @Override
    protected void doInitializationJob() {
        refreshDate();
    }

    /**
     * Reloads the whole list from the server; the host calls it on pull-to-refresh.
     */
    public void refreshDate() {
        SimpleRspHandler<List<RelationMember>> handler = new SimpleRspHandler<List<RelationMember>>() {
            @Override
            protected void onCorrectResult(BaseRsp<List<RelationMember>> baseRsp, List<RelationMember> list) {
                handleMemberList(list);
            }
        };
        if (type == TYPE_FOLLOWER) {
            RequestAgent.getInstance().getFansList(handler);
        } else {
            RequestAgent.getInstance().getFollowList(handler);
        }
    }

    private void handleMemberList(List<RelationMember> list) {
        allList.clear();
        if (list != null) {
            allList.addAll(list);
        }

        // The host empties its search box, and the list below shows every row to match it.
        if (callback != null) {
            callback.onDataChanged();
        }

        // The count is the full list, not what the current search shows.
        Fragment parent = getParentFragment();
        if (parent instanceof HomeFriendFragment) {
            if (type == TYPE_FOLLOWER) {
                ((HomeFriendFragment) parent).updateRightCount(allList.size());
            } else {
                ((HomeFriendFragment) parent).updateLeftCount(allList.size());
            }
        }

        searchAndUpdate("");
    }

    /**
     * Shows the loaded rows whose nickname contains key, ignoring case; an empty key shows all.
     */
    public void searchAndUpdate(String key) {
        showList.clear();
        if (TextUtils.isEmpty(key)) {
            showList.addAll(allList);
        } else {
            String lowerKey = key.toLowerCase(Locale.ROOT);
            for (RelationMember member : allList) {
                if (member.nickname != null && member.nickname.toLowerCase(Locale.ROOT).contains(lowerKey)) {
                    showList.add(member);
                }
            }
        }
        adapter.notifyDataSetChanged();

        if (CollectionUtils.isEmpty(showList)) {
            layoutEmpty.setVisibility(View.VISIBLE);
            rcvMain.setVisibility(View.GONE);
        } else {
            layoutEmpty.setVisibility(View.GONE);
            rcvMain.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks before removing the follower; only a successful removal reloads the list.
     */
    private void showRemoveFollowerDialog(final RelationMember member) {
        final CommonDialog dialog = new CommonDialog(mContext);
        dialog.setTitle(getString(R.string.member_remove_follower));
        dialog.setContent(getString(R.string.member_remove_follower_confirm) + member.nickname);
        dialog.setBtnText(getString(R.string.cancel), getString(R.string.member_remove));
        dialog.setOnBtnClickListener(new CommonDialog.OnDialogFuncButtonClickListener() {
            @Override
            public void onLeftBtnClick(View v, String text) {
                dialog.dismiss();
            }

            @Override
            public void onRightBtnClick(View v, String text) {
                RequestAgent.getInstance().deleteFan(member.userId, new SimpleRspHandler<Void>() {
                    @Override
                    protected void onCorrectResult(BaseRsp<Void> baseRsp, Void aVoid) {
                        refreshDate();
                    }
                });
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private class MemberAdapter extends BaseRecyclerAdapter<RelationMember> {
        public MemberAdapter(int layoutResId, List<RelationMember> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(int position, BaseRecyclerViewHolder holder, final RelationMember itemData) {
            ImageView ivAvatar = holder.getView(R.id.iv_avatar);
            TextView tvName = holder.getView(R.id.tv_name);
            TextView tvBio = holder.getView(R.id.tv_bio);
            TextView tvRemove = holder.getView(R.id.tv_remove);

            UIHelper.loadPicSafely(mContext, itemData.avatar, R.drawable.ic_default_avatar, ivAvatar);
            tvName.setText(itemData.nickname);
            tvBio.setText(TextUtils.isEmpty(itemData.biography) ? getString(R.string.no_introduction) : itemData.biography);

            // Only followers can be removed; the following page has no button.
            if (type == TYPE_FOLLOWER) {
                tvRemove.setVisibility(View.VISIBLE);
                tvRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showRemoveFollowerDialog(itemData);
                    }
                });
            } else {
                tvRemove.setVisibility(View.GONE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BizUtils.enterContentByShareUrl(mContext, itemData.shareUrl, false);
                }
            });
        }
    }

    public interface FragmentCallback {
        void onDataChanged();
    }
}
