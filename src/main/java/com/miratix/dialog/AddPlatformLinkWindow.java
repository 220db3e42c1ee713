/*
 * Shows a masked popup with a grid of social platforms the user can add a link for.
 * setSocialPlatforms fills the source list without the File entry, and except narrows the shown
 * list by dropping platforms that already have links. notifyDataSetChanged pushes the shown list
 * into the grid adapter, so it must follow either of the other two for the grid to change. Tapping
 * a grid cell passes that platform to the InnerCallback, and the close icon dismisses.
 */
package com.miratix.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.miratix.R;
import com.miratix.entity.rsp.Link;
import com.miratix.entity.rsp.SocialPlatformDetail;
import com.miratix.manager.UIHelper;
import com.miratix.utils.CollectionUtils;
import com.miratix.utils.SocialPlatformUtil;
import com.miratix.utils.Utils;
import com.miratix.widget.SimpleItemAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * @describe: 添加社交平台链接浮窗
 */
public class AddPlatformLinkWindow extends BasePopupWindow {
    private ImageView ivClose;
    private GridView rcvMain;
    private PlatformAdapter platformAdapter;

    /**
     * Shown list, rebuilt from originPlatforms each time setSocialPlatforms or except runs.
     */
    private List<SocialPlatformDetail> finalPlatforms = new ArrayList<>();
    private List<SocialPlatformDetail> originPlatforms = new ArrayList<>();
    private InnerCallback callback;

    public AddPlatformLinkWindow(Context context) {
        super(context, R.layout.window_add_platform_link);
        initView(getContentView());
        setNeedMask(true);
    }

    /**
     * Rebuilds the source list without the "File" platform, and the shown list with it; null or
     * empty input leaves both empty.
     */
    public void setSocialPlatforms(List<SocialPlatformDetail> platforms) {
        originPlatforms.clear();
        finalPlatforms.clear();
        if (CollectionUtils.isEmpty(platforms)) {
            return;
        }

        for (SocialPlatformDetail platform : platforms) {
            if ("File".equals(platform.name)) {
                continue;
            }
            originPlatforms.add(platform);
        }

        finalPlatforms.addAll(originPlatforms);
    }

    public void notifyDataSetChanged() {
        // Selections are cleared before new data arrives so stored positions cannot point into a
        // different list.
        platformAdapter.clearSelected();
        platformAdapter.setData(finalPlatforms);
        // Setting the adapter again and then notifying makes the grid redraw every cell from the
        // new list.
        rcvMain.setAdapter(platformAdapter);
        platformAdapter.notifyDataSetChanged();
    }

    private void initView(View contentView) {
        ivClose = contentView.findViewById(R.id.ivClose);
        rcvMain = contentView.findViewById(R.id.rcvMain);

        // 添加网格布局适配器
        platformAdapter = new PlatformAdapter();
        rcvMain.setAdapter(platformAdapter);

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setInnerCallback(InnerCallback callback) {
        this.callback = callback;
    }

    /**
     * 排除已经存在的平台
     */
    public void except(List<Link> links) {
        // Each call starts again from the full source list, so exclusions do not pile up across
        // calls. For example, source [A, B, C] with a link to B gives [A, C], and a later call
        // with no links gives [A, B, C] again.
        finalPlatforms.clear();
        finalPlatforms.addAll(originPlatforms);
        if (links != null) {
            for (Link link : links) {
                // Links without a platform are skipped. Matching is by platform id, and remove
                // drops that one object from the shown list.
                if (link.platform != null) {
                    for (SocialPlatformDetail originPlatform : originPlatforms) {
                        if (link.platform.id.equals(originPlatform.id)) {
                            finalPlatforms.remove(originPlatform);
                        }
                    }
                }
            }
        }
    }

    /**
     * 内部回调
     */
    public interface InnerCallback {
        void onItemClick(SocialPlatformDetail social);
    }

    /**
     * 平台适配器
     */
    private class PlatformAdapter extends SimpleItemAdapter<SocialPlatformDetail> {
        private List<Integer> selectedPosition = new ArrayList<>();

        public void clearSelected() {
            selectedPosition.clear();
        }

        public List<SocialPlatformDetail> getSelectedSocialPlatform() {
            // Returns null, not an empty list, when the adapter has no data; otherwise maps each
            // stored position to its item.
            if (data == null || data.isEmpty()) return null;
            List<SocialPlatformDetail> selected = new ArrayList<>();
            for (Integer posInt : selectedPosition) {
                selected.add(data.get(posInt));
            }
            return selected;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (itemView == null) {
                itemView = LayoutInflater.from(context).inflate(R.layout.item_social_platform, parent, false);
            }

            final SocialPlatformDetail itemData = getData().get(position);

            TextView tvUsername = Utils.getViewFromHolder(itemView, R.id.tv_username);
            ImageView ivIcon = Utils.getViewFromHolder(itemView, R.id.iv_icon);
            tvUsername.setText(itemData.name);
            int defaultRes = SocialPlatformUtil.getPlatformDefaultImageRes(itemData.name);
            UIHelper.loadPicSafely(context, itemData.image, defaultRes, ivIcon);

            View root = Utils.getViewFromHolder(itemView, R.id.root);
            // Alpha is reset to fully opaque on every bind, since a recycled cell may still carry
            // another value.
            tvUsername.setAlpha(1f);
            ivIcon.setAlpha(1f);

            // The listener is replaced on every bind and captures this position's item, so a
            // recycled cell reports the platform it now shows. The window stays open after the
            // callback.
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onItemClick(itemData);
                    }
                }
            });
            return itemView;
        }
    }
}
