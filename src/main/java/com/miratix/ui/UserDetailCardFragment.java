/*
 * Shows the items of one profile card in a three-column grid: links for a LinkGroup card, files
 * for a File card and images for an Image card. The host passes the card through setData before
 * initialization, and doInitializationJob then copies the card's items into contentData and picks
 * an adapter by card type. The empty layout shows when nothing was copied. Tapping a link tile
 * opens its platform link, tapping an image opens the image screen, and file tiles have no action.
 */
package com.miratix.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miratix.R;
import com.miratix.base.BaseFragment;
import com.miratix.entity.rsp.CardDetailRsp;
import com.miratix.entity.rsp.FileCardItem;
import com.miratix.entity.rsp.ImageCardItem;
import com.miratix.entity.rsp.Link;
import com.miratix.entity.rsp.SocialPlatformDetail;
import com.miratix.manager.BizUtils;
import com.miratix.manager.UIHelper;
import com.miratix.utils.CollectionUtils;
import com.miratix.utils.SocialPlatformUtil;
import com.miratix.widget.BaseRecyclerAdapter;
import com.miratix.widget.BaseRecyclerViewHolder;

import java.util.ArrayList;
import java.util.List;

public class UserDetailCardFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "LinkGroupFragment";
    private RecyclerView rvMain;
    private View layoutEmpty;
    private BaseRecyclerAdapter adapter;
    @NonNull
    private List contentData = new ArrayList();
    @NonNull
    private List<SocialPlatformDetail> socialPlatforms = new ArrayList<>();
    private CardDetailRsp detailRsp;


    @Override
    protected int getContentLayoutId() {
        return R.layout.item_user_detail_card_pager;
    }

    @Override
    protected void initWidget(View rootView) {
        layoutEmpty = rootView.findViewById(R.id.layout_empty);
        BizUtils.initCommonEmptyLayout(layoutEmpty, R.drawable.ic_nothing2, getString(R.string.card_empty_tip), "", "", null);
        rvMain = rootView.findViewById(R.id.rcv_main);
        rvMain.setLayoutManager(new GridLayoutManager(getActivity(), 3));
    }

    @Override
    protected void doInitializationJob() {
        // Needs detailRsp from setData. LinkGroup uses only the first group and expects linkGroups
        // to have at least one entry. Any other type leaves the adapter null and contentData
        // empty, so the empty layout shows.
        switch (detailRsp.type.type) {
            case "LinkGroup":
                if (detailRsp.content.linkGroups.get(0).links != null) {
                    contentData.addAll(detailRsp.content.linkGroups.get(0).links);
                }
                adapter = new CardItemAdapter(R.layout.item_user_detail_card,
                        contentData);
                break;
            case "File":
                if (detailRsp.content.files != null) {
                    contentData.addAll(detailRsp.content.files);
                }
                adapter = new CardItemAdapter(R.layout.item_user_detail_card, contentData);
                break;
            case "Image":
                if (detailRsp.content.images != null) {
                    contentData.addAll(detailRsp.content.images);
                }
                adapter = new CardImageItemAdapter(R.layout.item_user_detail_image_card, contentData);
                break;
        }
        rvMain.setAdapter(adapter);

        if (CollectionUtils.isEmpty(contentData)) {
            layoutEmpty.setVisibility(View.VISIBLE);
        } else {
            layoutEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * Only stores the reference; it must be called before the fragment initializes, since
     * doInitializationJob reads it.
     */
    public void setData(CardDetailRsp detailRsp) {
        this.detailRsp = detailRsp;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();

    }


    /**
     * The tile shows the thumbnail, and a tap passes the item's name and full url to
     * ImageActivity.
     */
    private class CardImageItemAdapter extends BaseRecyclerAdapter<ImageCardItem> {
        public CardImageItemAdapter(int layoutResId, List<ImageCardItem> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(int position, BaseRecyclerViewHolder holder, final ImageCardItem itemData) {
            ImageView imageView = holder.getView(R.id.image);
            UIHelper.loadPicSafely(mContext, itemData.thumbnailUrl, -1, imageView);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageActivity.enter(mContext, itemData.name, itemData.url);
                }
            });
        }

        @Override
        public int getItemCount() {
            return contentData.size();
        }
    }

    /**
     * Raw-typed so one adapter can serve both Link and FileCardItem lists, choosing the binding
     * with instanceof.
     */
    private class CardItemAdapter extends BaseRecyclerAdapter {

        public CardItemAdapter(int layoutResId, List data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(int position, BaseRecyclerViewHolder holder, Object item) {
            final TextView name = holder.getView(R.id.name);
            final ImageView logo = holder.getView(R.id.icon);
            if (item instanceof Link) {
                final Link link = (Link) item;
                name.setText(link.platformName);
                UIHelper.loadPicSafely(mContext, link.platformIcon,
                        SocialPlatformUtil.getPlatformDefaultImageRes(link.platformName), logo);
                logo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SocialPlatformUtil.getInstance().go(mContext, link.platform, link.link);
                    }
                });
            } else if (item instanceof FileCardItem) {
                final FileCardItem file = (FileCardItem) item;
                name.setText(file.name);
                BizUtils.loadFileItemImage(mContext, logo, file);
                // Clears the click listener because holders are reused, so a holder that last
                // showed a link does not keep opening it.
                logo.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            return contentData.size();
        }
    }

    /**
     * Searches socialPlatforms in order and returns the first entry whose id equals the argument.
     * It returns null for an empty or null id, or when nothing matches.
     */
    private SocialPlatformDetail findPlatformInfoById(String cardPlatformId) {
        if (TextUtils.isEmpty(cardPlatformId)) {
            return null;
        }
        SocialPlatformDetail targetPlatform = null;
        for (SocialPlatformDetail platformInfo : socialPlatforms) {
            if (cardPlatformId.equals(platformInfo.id)) {
                targetPlatform = platformInfo;
                break;
            }
        }
        return targetPlatform;
    }
}
