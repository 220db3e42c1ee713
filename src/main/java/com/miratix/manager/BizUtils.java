/*
 * Shared helpers for screens that show cards, files and permissions. Two spinner adapters inflate
 * item_permission_spinner rows, one for plain strings and one for a label with an icon, and the
 * init methods fill them with fixed option lists. The navigation methods take a fetched or given
 * user and link group and decide whether to open the user detail page, jump straight to a link's
 * social platform, or show a toast. Both enterContentByShareUrl and enterCheeseContent fall back
 * to UserDetailActivity. The file methods pick a thumbnail, a remote type icon or a local drawable
 * for a file entry, and format byte counts for display.
 */
package com.miratix.manager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.miratix.Constant;
import com.miratix.R;
import com.miratix.entity.rsp.CardDetailRsp;
import com.miratix.entity.rsp.FileCardItem;
import com.miratix.entity.rsp.Link;
import com.miratix.entity.rsp.LinkGroupCard;
import com.miratix.entity.rsp.SocialPlatformDetail;
import com.miratix.entity.rsp.User;
import com.miratix.entity.rsp.UserDetailRsp;
import com.miratix.entity.rsp.UserSpaceDetailRsp;
import com.miratix.request.BaseRsp;
import com.miratix.request.RequestAgent;
import com.miratix.request.SimpleRspHandler;
import com.miratix.ui.UserDetailActivity;
import com.miratix.utils.CollectionUtils;
import com.miratix.utils.DisplayUtil;
import com.miratix.utils.SocialPlatformUtil;
import com.miratix.utils.ToastUtil;
import com.miratix.utils.Utils;
import com.miratix.widget.SimpleItemAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BizUtils
{
    /**
     * Spinner positions of the permission options. They follow the order in which
     * initCardPermissionSpinner adds them, so 0 is public and 3 is yourself.
     */
    public static final int INDEX_PERMISSION_PUBLIC = 0;
    public static final int INDEX_PERMISSION_FOLLOWER = 1;
    public static final int INDEX_PERMISSION_CHEESE = 2;
    public static final int INDEX_PERMISSION_YOURSELF = 3;

    /**
     * One row of the permission spinner: the label text and the drawable resource shown to its
     * left.
     */
    public static class CardPermissionOption
    {
        public String name;
        public int iconRes;

        public CardPermissionOption(String name, int iconRes)
        {
            this.name = name;
            this.iconRes = iconRes;
        }
    }

    /**
     * Adapter for a spinner of plain text options, such as the Delete and Sort entries set by
     * initCardEditSpinner.
     */
    public static class EditOptionAdapter extends SimpleItemAdapter<String>
    {
        private Context context;

        public EditOptionAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled row is reused as it is; a new row is inflated only when the spinner
            // offers none.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_permission_spinner, parent, false);
            }

            String item = data.get(position);
            TextView text = Utils.getViewFromHolder(convertView, R.id.text);
            text.setText(item);

            return convertView;
        }
    }

    /**
     * Adapter for the permission spinner; each row shows the option's label with its icon on the
     * left.
     */
    public static class CardPermissionOptionAdapter extends SimpleItemAdapter<CardPermissionOption>
    {
        private Context context;

        public CardPermissionOptionAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_permission_spinner, parent, false);
            }

            CardPermissionOption item = data.get(position);
            TextView text = Utils.getViewFromHolder(convertView, R.id.text);

            // setCompoundDrawables draws with the bounds already on the drawable, so they are set
            // first to a 15dp square; without bounds the icon would have zero size.
            Drawable d = context.getDrawable(item.iconRes);
            int dSize = DisplayUtil.dip2px(context, 15);
            d.setBounds(0, 0, dSize, dSize);
            text.setCompoundDrawables(d, null, null, null);

            text.setText(item.name);

            return convertView;
        }
    }

    /**
     * Looks up the user behind a share URL and opens either the user page or, for a single direct
     * link-group card, that card's first link. The direct jump needs exactly one card; zero cards
     * or several open the user page with the whole response. The result arrives in the request
     * callback, so this method returns before any screen opens.
     */
    public static void enterContentByShareUrl(final Context context, final String shareUrl, final boolean requireActiveTag)
    {
        RequestAgent.getInstance().getUserDetailByShareUrl(shareUrl, new SimpleRspHandler<UserDetailRsp>()
        {
            @Override
            protected void onCorrectResult(BaseRsp<UserDetailRsp> rsp, UserDetailRsp t)
            {
                if (CollectionUtils.isEmpty(t.cards) || t.cards.size() > 1)
                {
                    UserDetailActivity.enter(context, t);
                }
                else
                {
                    CardDetailRsp cardDetailRsp = t.cards.get(0);
                    // Only the first link group and its first link are read; with no group, or a
                    // direct group with no link, the user page opens.
                    if (Constant.CARD_TYPE_LINK_GROUP.equals(cardDetailRsp.type.type)
                            && !CollectionUtils.isEmpty(cardDetailRsp.content.linkGroups)
                            && cardDetailRsp.content.linkGroups.get(0).directOn
                            && !CollectionUtils.isEmpty(cardDetailRsp.content.linkGroups.get(0).links))
                    {
                        LinkGroupCard linkGroupCard = cardDetailRsp.content.linkGroups.get(0);
                        Link link = linkGroupCard.links.get(0);

                        SocialPlatformUtil.getInstance().go(context, link.platform, link.link);
                    }
                    else
                    {
                        UserDetailActivity.enter(context, t);
                    }
                }

            }

            @Override
            protected void onBadResult(String ret, String msg)
            {
                // An inactive tag is not treated as an error here: the user page opens with just
                // the share URL. Every other failure code gets the handler's default treatment.
                if ("Tag.NOT_NOT_ACTIVATED".equals(ret))
                {
                    UserDetailActivity.enter(context, shareUrl);
                }
                else
                {
                    super.onBadResult(ret, msg);
                }

            }
        });
    }

    /**
     * 初始化通用空缺布局
     */
    public static void initCommonEmptyLayout(View emptyView, int iconResId, String text1
            , String text2, String buttonText, View.OnClickListener listener)
    {
        // Fills a shared empty-state layout, which must contain views with the ids icon, text1,
        // text2 and button. Passing -1 as iconResId hides the icon, and a null or empty text2 or
        // buttonText hides that view. For example, ("No files", null, null) leaves only the first
        // line showing.
        ImageView icon = emptyView.findViewById(R.id.icon);
        TextView txt1 = emptyView.findViewById(R.id.text1);
        TextView txt2 = emptyView.findViewById(R.id.text2);
        TextView button = emptyView.findViewById(R.id.button);

        if (iconResId != -1)
        {
            icon.setImageResource(iconResId);
            icon.setVisibility(View.VISIBLE);
        }
        else
        {
            icon.setVisibility(View.GONE);
        }

        txt1.setText(text1);

        if (TextUtils.isEmpty(text2))
        {
            txt2.setVisibility(View.GONE);
        }
        else
        {
            txt2.setVisibility(View.VISIBLE);
            txt2.setText(text2);
        }

        if (TextUtils.isEmpty(buttonText))
        {
            button.setVisibility(View.GONE);
        }
        else
        {
            button.setVisibility(View.VISIBLE);
            button.setText(buttonText);
        }
        // Passing null clears any listener left on this view by an earlier call.
        button.setOnClickListener(listener);
    }

    /**
     * 处理进入cheese内容
     *
     * @param requireActiveTag 是否要求该用户有激活的tag
     */
    public static void enterCheeseContent(final Context context, User user, final LinkGroupCard linkCard, final boolean requireActiveTag)
    {
        // With no card there is nothing to open. The user may still be null; enterUserDetailPage
        // checks it later.
        if (linkCard == null)
        {
            return;
        }

        final SocialPlatformUtil socialPlatformUtil = SocialPlatformUtil.getInstance();

        if (linkCard.directOn) //如果设置了默认第一个信息，则直接跳转
        {
            // Empty links stop here with a toast when requireActiveTag is true; otherwise the user
            // page alone opens.
            if (CollectionUtils.isEmpty(linkCard.links) && requireActiveTag)
            {
                ToastUtil.showShortToast(context, "You should add a link");
                return;
            }

            // The user page opens first, or its activation toast shows, and a direct link is then
            // launched on top of it. A null user skips the page, but the link is still opened.
            enterUserDetailPage(context, user, linkCard, requireActiveTag);
            // No link to open, or a tag required and missing (the user page said so instead).
            if (CollectionUtils.isEmpty(linkCard.links) || (CollectionUtils.isEmpty(linkCard.tags) && requireActiveTag))
            {
                return;
            }

            // Only the first link is followed; for example, links [A, B] open A.
            final Link firstLink = linkCard.links.get(0);

            //直接跳转第一个信息
            socialPlatformUtil.getSocialPlatforms(new SocialPlatformUtil.Callback()
            {
                @Override
                public void onResult(List<SocialPlatformDetail> data)
                {
                    // The platform list arrives in a callback and the link's platformId is matched
                    // against it. An id that is not in the list gives a toast instead of
                    // navigation.
                    final SocialPlatformDetail spd = SocialPlatformUtil.findPlatformInfoById(firstLink.platformId, data);
                    if (spd == null)
                    {
                        ToastUtil.showShortToast(context, "Can not find the platform");
                    }
                    else
                    {
                        socialPlatformUtil.go(context, spd, firstLink.link);
                    }
                }
            });
        }
        else
        {
            //跳转到cheese详情页
            enterUserDetailPage(context, user, linkCard, requireActiveTag);
        }
    }

    /**
     * Matches on the extension in any case, so "photo.PNG" is an image and a name ending in
     * "xpng" is not.
     */
    public static boolean isImageFile(String fileName)
    {
        // Only .png and .jpg count, so .jpeg, .gif and other types return false, as do null and
        // empty names.
        return !TextUtils.isEmpty(fileName) && (fileName.toLowerCase(Locale.ROOT).endsWith(".png")
                || fileName.toLowerCase(Locale.ROOT).endsWith(".jpg"));
    }

    /**
     * 进入用户详情页
     */
    public static void enterUserDetailPage(Context context, User user, LinkGroupCard linkCard, boolean requireActiveTag)
    {
        // linkCard must not be null, since its tags are read. When a tag is required and the card
        // has none, only a toast shows. Otherwise a new response holding only the user is built,
        // so the detail page receives the user with no other response fields filled.
        if (user == null)
        {
            return;
        }

        if (CollectionUtils.isEmpty(linkCard.tags) && requireActiveTag)
        {
            ToastUtil.showShortToast(context, context.getString(R.string.activate_cheese_first));
        }
        else
        {
            final UserDetailRsp userDetailRsp = new UserDetailRsp();
            userDetailRsp.user = user;

            UserDetailActivity.enter(context, userDetailRsp);
        }
    }

    /**
     * 加载文件图片
     */
    public static void loadFileItemImage(Context context, ImageView imageView, FileCardItem fileCardItem)
    {
        // Picks the image in priority order: the file's thumbnail URL, then its type's icon URL,
        // then a bundled drawable chosen by the file name.
        if (!TextUtils.isEmpty(fileCardItem.thumbnailUrl))
        {
            UIHelper.loadPicSafely(context, fileCardItem.thumbnailUrl, -1, imageView);
        }
        else if (fileCardItem.fileType != null && !TextUtils.isEmpty(fileCardItem.fileType.icon))
        {
            UIHelper.loadPicSafely(context, fileCardItem.fileType.icon, -1, imageView);
        }
        else
        {
            imageView.setImageResource(getFileIconRes(fileCardItem.name));
        }
    }

    /**
     * 加载文件图片
     */
    public static void loadFileItemImage(Context context, ImageView imageView, UserSpaceDetailRsp.FileInfo fileInfo)
    {
        // Uses the same order as the FileCardItem overload, with one extra step: a .png or .jpg
        // file with no thumbnail or type icon shows the file itself from its url.
        if (!TextUtils.isEmpty(fileInfo.thumbnailUrl))
        {
            UIHelper.loadPicSafely(context, fileInfo.thumbnailUrl, -1, imageView);
        }
        else if (fileInfo.fileType != null && !TextUtils.isEmpty(fileInfo.fileType.icon))
        {
            UIHelper.loadPicSafely(context, fileInfo.fileType.icon, -1, imageView);
        }
        else if (isImageFile(fileInfo.name))
        {
            UIHelper.loadPicSafely(context, fileInfo.url, -1, imageView);
        }
        else
        {
            imageView.setImageResource(getFileIconRes(fileInfo.name));
        }
    }

    /**
     * 通过文件名获取到icon
     */
    public static int getFileIconRes(String name)
    {
        // name must not be null. Suffixes are matched as given, without changing case, so "a.pdf"
        // gets the PDF icon while "a.PDF" and unknown types get ic_file_common.
        if (name.endsWith(".pdf"))
        {
            return R.drawable.ic_file_pdf;
        }
        else if (name.endsWith(".xls") || name.endsWith(".xlsx"))
        {
            return R.drawable.ic_file_excel;
        }
        else if (name.endsWith(".doc") || name.endsWith(".docx"))
        {
            return R.drawable.ic_file_word;
        }
        else if (name.endsWith(".ppt") || name.endsWith(".pptx"))
        {
            return R.drawable.ic_file_ppt;
        }
        else if (name.endsWith(".txt"))
        {
            return R.drawable.ic_file_txt;
        }

        return R.drawable.ic_file_common;
    }

    public static String readableFileSize(long size)
    {
        // Zero and negative sizes return "0" with no unit.
        if (size <= 0) return "0";

        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // digitGroups is the power of 1024 at or below size, found by taking the log base 1024 and
        // truncating. For 1536 the log is 1.058, so digitGroups is 1 and the text is "1.5 KB";
        // 1023 gives 0 and "1,023 B". The pattern keeps at most one decimal and uses the grouping
        // separator of the default locale.
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static void initCardPermissionSpinner(Context context, Spinner permissionSpinner)
    {
        // Each option pairs a localized label with its icon. The order of the add calls fixes the
        // spinner positions read through the INDEX_PERMISSION_ constants, so reordering the calls
        // changes what each index means.
        final CardPermissionOptionAdapter permissionOptionAdapter = new CardPermissionOptionAdapter(context);

        List<CardPermissionOption> permissionOptions = new ArrayList<>();
        permissionOptions.add(new CardPermissionOption(
                context.getString(R.string.privacy_public), R.drawable.ic_permission_public));
        permissionOptions.add(new CardPermissionOption(
                context.getString(R.string.privacy_followers), R.drawable.ic_permission_follower));
        permissionOptions.add(new CardPermissionOption(
                context.getString(R.string.privacy_cheese), R.drawable.ic_permission_cheese));
        permissionOptions.add(new CardPermissionOption(
                context.getString(R.string.privacy_me), R.drawable.ic_permission_yourself));

        permissionOptionAdapter.setData(permissionOptions);
        permissionSpinner.setAdapter(permissionOptionAdapter);
    }

    public static void initCardEditSpinner(Context context, Spinner editSpinner)
    {
        // Fills the edit spinner with two fixed, unlocalized entries: position 0 is Delete and
        // position 1 is Sort.
        final EditOptionAdapter editOptionAdapter = new EditOptionAdapter(context);

        List<String> editOptions = new ArrayList<>();
        editOptions.add("Delete");
        editOptions.add("Sort");

        editOptionAdapter.setData(editOptions);
        editSpinner.setAdapter(editOptionAdapter);
    }

}
