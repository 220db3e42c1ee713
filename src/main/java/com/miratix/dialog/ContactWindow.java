/*
 * Dialog for a link group's contact entry: it shows the contact link's icon and lists the group's
 * other links, each with a toggle that adds it to the contact. It also offers open, delete and
 * close buttons. setData must run after initView, because it fills the adapter created there, and
 * it splits the group's links into contactLink and otherLinks. Deletes and toggle changes go to
 * the server through RequestAgent; on success the window updates its state and reports through
 * InnerCallback so the owner can react.
 */
package com.miratix.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miratix.R;
import com.miratix.base.BaseDialog;
import com.miratix.entity.rsp.EditLinkRsp;
import com.miratix.entity.rsp.Link;
import com.miratix.entity.rsp.LinkGroupCard;
import com.miratix.manager.UIHelper;
import com.miratix.request.BaseRsp;
import com.miratix.request.RequestAgent;
import com.miratix.request.SimpleRspHandler;
import com.miratix.utils.Utils;
import com.miratix.widget.BaseRecyclerAdapter;
import com.miratix.widget.BaseRecyclerViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ContactWindow extends BaseDialog implements View.OnClickListener {

    /**
     * Same list instance the adapter is built with; setData clears and refills it in place, so the
     * adapter never needs a new list.
     */
    private List<Link> otherLinks = new ArrayList<>();
    private ContactLinkAdapter contactLinkAdapter;
    private LinkGroupCard linkGroupCard;
    private ImageView ivDelete;
    private ImageView ivClose;
    private TextView tvName;
    private TextView tvOpen;
    private ImageView ivIcon;
    private RecyclerView rcvMain;
    private Link contactLink;
    /**
     * Optional listener; every use checks for null, so server changes still apply when none is
     * set.
     */
    private InnerCallback innerCallback;

    public ContactWindow(Context context) {
        super(context, R.layout.window_contact);
    }

    public void setInnerCallback(InnerCallback innerCallback) {
        this.innerCallback = innerCallback;
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * onDeleted follows a successful delete of the contact link, and onChangeCommitted follows
     * each successful add-to-contact toggle on another link.
     */
    public interface InnerCallback {
        void onDeleted();
        void onChangeCommitted();
    }

    /**
     * Splits the group's links: the one whose platform name is "Contact" becomes contactLink, all
     * others go to the list. contactLink is reset first, so a previous group's contact link never
     * survives into a group that has none; each link's platform must be non-null.
     */
    public void setData(LinkGroupCard linkGroupCard) {
        otherLinks.clear();
        contactLink = null;
        this.linkGroupCard = linkGroupCard;
        List<Link> links = linkGroupCard.links;
        for (Link link: links) {
            if ("Contact".equals(link.platform.name)) {
                contactLink = link;
            } else {
                otherLinks.add(link);
            }
        }

        // With no contact link, no image is loaded, so the icon view keeps what it showed before.
        if (contactLink != null) {
            UIHelper.loadPicSafely(mContext, contactLink.platform.image, -1, ivIcon);
        }

        contactLinkAdapter.setData(otherLinks);
        contactLinkAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initView(View contentView) {
        ivDelete = contentView.findViewById(R.id.iv_delete);
        ivClose = contentView.findViewById(R.id.iv_close);
        tvName = contentView.findViewById(R.id.tv_name);
        tvOpen = contentView.findViewById(R.id.tv_open);
        ivIcon = contentView.findViewById(R.id.iv_icon);
        rcvMain = contentView.findViewById(R.id.rcv_main);

        // The adapter wraps otherLinks itself, which is why setData only refills that list and
        // notifies.
        contactLinkAdapter = new ContactLinkAdapter(otherLinks);
        rcvMain.setLayoutManager(new LinearLayoutManager(mContext));
        rcvMain.setAdapter(contactLinkAdapter);


        ivDelete.setOnClickListener(this);
        ivClose.setOnClickListener(this);
        tvOpen.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every button does nothing until setData has run, and all but close need a contact link.
        if (linkGroupCard == null) {
            return;
        }

        if (contactLink == null && v.getId() != R.id.iv_close) {
            return;
        }

        if (otherLinks == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.iv_close:
                dismiss();
                break;
            case R.id.iv_delete:
                // Deletes only the contact link, by group id and link id; the callback and dismiss
                // run only after the server reports success, so a failed request leaves the window
                // open.
                RequestAgent.getInstance().deleteSocialLink(linkGroupCard.id, contactLink.id, new SimpleRspHandler<Void>() {
                    @Override
                    protected void onCorrectResult(BaseRsp<Void> response, Void result) {
                        if (innerCallback != null) {
                            innerCallback.onDeleted();
                        }
                        dismiss();
                    }
                });
                break;
            case R.id.tv_open:
                // Opens the contact link's stored URL in a browser through Utils.goBrowser.
                Utils.goBrowser(mContext, contactLink.link);
                break;
        }
    }

    private class ContactLinkAdapter extends BaseRecyclerAdapter<Link> {

        public ContactLinkAdapter(List<Link> itemList) {
            super(R.layout.item_contact_link, itemList);
        }

        @Override
        protected void convert(int position, BaseRecyclerViewHolder helper, Link item) {
            super.convert(position, helper, item);
            ImageView icon = helper.getView(R.id.iv_icon);
            TextView tvLink = helper.getView(R.id.tv_link);
            ImageView ivStatus = helper.getView(R.id.iv_status);

            // The status icon mirrors the link's current addToContact flag.
            ivStatus.setImageResource(item.addToContact ? R.drawable.ic_setting_on : R.drawable.ic_setting_off);

            UIHelper.loadPicSafely(mContext, item.platform.image, -1, icon);
            tvLink.setText(item.link);

            // A fresh listener is set on each bind, so a recycled row acts on the item it now
            // shows.
            ivStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resends the link's own id, platform, URL and sequence with the flag
                    // inverted, e.g. addToContact true sends false; the row keeps its old state
                    // until the server answers.
                    RequestAgent.getInstance()
                            .editLinkAddToContactStatus(item.id, linkGroupCard.id, item.platform.id,
                                    item.link, item.sequence, !item.addToContact,
                                    new SimpleRspHandler<EditLinkRsp>() {
                        @Override
                        protected void onCorrectResult(BaseRsp<EditLinkRsp> response, EditLinkRsp result) {
                            // Takes the flag from the server's result instead of flipping it
                            // locally, so the row shows what the server stored before the owner is
                            // told.
                            item.addToContact = result.addToContact;
                            notifyDataSetChanged();
                            if (innerCallback != null) {
                                innerCallback.onChangeCommitted();
                            }
                        }
                    });
                }
            });
        }
    }
}
