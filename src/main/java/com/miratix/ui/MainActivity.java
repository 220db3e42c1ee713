/*
 * Hosts the four-tab home screen and routes incoming links and NFC tags to shared content.
 * onCreate builds the tabs on a FragmentTabHost, starts NFC through NfcHelper, handles the launch
 * intent, fetches server properties and binds the JPush registration id; onResume and onPause pass
 * the activity on to NfcHelper. A launch or new intent carries either a VIEW link, whose shareUrl
 * parameter is tried, or NFC data that HomeShareFragment may consume first. Both paths end in
 * tryGoingUserDetail, which checks the value against the socialDomain stored by getProperty. A
 * chain of eight Guide overlays, started by showGuiding, walks the user through views handed in
 * from outside.
 */
package com.miratix.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import java.util.List;

import cn.jpush.android.api.JPushInterface;

import com.binioter.guideview.Component;
import com.binioter.guideview.Guide;
import com.binioter.guideview.GuideBuilder;
import com.miratix.R;
import com.miratix.base.BaseActivity;
import com.miratix.base.BaseApplication;
import com.miratix.entity.rsp.ServerPropertyRsp;
import com.miratix.manager.AccountManager;
import com.miratix.manager.AppSp;
import com.miratix.manager.BizUtils;
import com.miratix.manager.NfcHelper;
import com.miratix.manager.ThreadManager;
import com.miratix.request.BaseRsp;
import com.miratix.request.RequestAgent;
import com.miratix.request.SimpleRspHandler;
import com.miratix.utils.DisplayUtil;
import com.miratix.utils.SocialPlatformUtil;
import com.miratix.utils.ToastUtil;
import com.miratix.widget.guide.MultiComponent;

public class MainActivity extends BaseActivity implements TabHost.OnTabChangeListener, View.OnClickListener {
    private static final String TAG = "MainActivity";

    private FragmentTabHost mFragmentContainer;
    /**
     * Indexed in parallel with mStrTabs and mFragments. initView loops over this array's length,
     * so all three must keep the same size and order.
     */
    private int[] mImgTabs = new int[]{
            R.drawable.sel_home_tab_share,
            R.drawable.sel_home_tab_space,
            R.drawable.sel_home_tab_fans,
            R.drawable.sel_home_tab_me};
    private String[] mStrTabs;
    private Class[] mFragments = new Class[]{HomeShareFragment.class, HomeSpaceFragment.class, HomeFriendFragment.class, HomeMeFragment.class};

    /**
     * Tab indicator views for index 1 and index 2, captured in getTabIndicatorView and used as
     * targets by guide steps 7 and 8.
     */
    private View layoutSpace, layoutFriend;
    private TextView tvFriendTipCnt;
    private NfcHelper nfcHelper;
    private boolean isNfcValid;// 设备是否支持nfc
    /**
     * Screen width in pixels, set in onCreate and read by calculateOffset to position guide text.
     */
    private int screenW;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before initView because tab tags and labels come from this array. The first entry
        // is also the fragment tag that findHomeShareFragment looks up.
        mStrTabs = new String[]{getString(R.string.share), getString(R.string.drive), getString(R.string.friends), getString(R.string.me)};
        setContentView(R.layout.activity_main);
        initNfc();
        initView();
        // Runs after initNfc because it calls nfcHelper.handleIntent.
        handleOnCreateIntent();
        getProperty();
        screenW = DisplayUtil.getScreenW(mContext);

        bindJPsuh();
    }

    private void bindJPsuh() {
        //判断JPush是否已经获得了registerID，若有registerID则开始通过接口进行绑定
        //也就是判断是否注册成功，如果注册不成功，registerID为null或者为""
        String rid = JPushInterface.getRegistrationID(mContext);
        //若前面注册成功，且registerID不为null或""时，且还未绑定时，开始进行绑定。
        if (null != rid && !"".equals(rid) && !BaseApplication.getInstance().isHasBindJPush()) {
            //防止重复绑定，先进性本地缓存
            BaseApplication.getInstance().setHasBindJPush(true);
            RequestAgent.getInstance().bindJGPushToken(new SimpleRspHandler<Void>() {
                @Override
                protected void onCorrectResult(BaseRsp<Void> rsp, Void result) {
                    // Only a response code of SUCCESS marks the binding done through setBind. The
                    // hasBindJPush flag set above is separate and is already true by this point.
                    if ("SUCCESS".equals(rsp.code)) {
                        Log.i(TAG, "Bind JPush Success!!!!!!!");
                        BaseApplication.getInstance().setBind(true);
                    }
                }
            });
        }
    }

    private void handleOnCreateIntent() {
        Intent intent = getIntent();
        // Without a logged-in account no link or tag is handled; EntryActivity is started in a
        // cleared new task instead.
        if (AccountManager.isLoginedStatus()) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                Uri data = intent.getData();
                if (data != null) {
                    ToastUtil.showDBGToast(mContext, data.toString());
                    // Only the shareUrl query parameter is passed on. A link without it yields
                    // null, which tryGoingUserDetail rejects as empty.
                    tryGoingUserDetail(data.getQueryParameter("shareUrl"));
                }
            } else {
                // The returned content only decides whether to go on; handleNfcContent navigates
                // with the intent's data URI, not with this string.
                String nfcContent = nfcHelper.handleIntent(intent);
                if (TextUtils.isEmpty(nfcContent)) return;
                handleNfcContent(intent);
            }
        } else {
            Intent newIntent = new Intent(mContext, EntryActivity.class);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(newIntent);
        }
    }

    @Override
    public void onRequestButDenied(int requestCode) {
        super.onRequestButDenied(requestCode);
    }

    @Override
    public void onGranted(int requestCode) {
        super.onGranted(requestCode);
    }

    private void getProperty() {
        RequestAgent.getInstance().getProperty(new SimpleRspHandler<ServerPropertyRsp>() {
            @Override
            protected void onCorrectResult(BaseRsp<ServerPropertyRsp> rsp, ServerPropertyRsp result) {
                AppSp.getInstance(mContext).setSocialDomain(result.socialDomain);
                ToastUtil.showDBGToast(mContext, "socialDomain更新为" + result.socialDomain);
            }
        });

        SocialPlatformUtil.getInstance().syncCardType();
        SocialPlatformUtil.getInstance().syncFileType();
    }

    private void initNfc() {
        nfcHelper = new NfcHelper();
        try {
            nfcHelper.init(this);
            // Reached only if init did not throw, so isNfcValid reports whether NFC setup
            // succeeded.
            isNfcValid = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isNfcValid() {
        return isNfcValid;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            if (data != null) {
                ToastUtil.showDBGToast(mContext, data.toString());
                tryGoingUserDetail(data.getQueryParameter("shareUrl"));
            }
        } else {
            String nfcContent = nfcHelper.handleIntent(intent);
            if (TextUtils.isEmpty(nfcContent)) return;

            // The share fragment gets the first chance at a tag. A true return means it consumed
            // the intent and no navigation follows.
            HomeShareFragment fragment = findHomeShareFragment();
            if (fragment != null) {
                if (fragment.onNewIntent(intent, nfcHelper)) {
                    return;
                }
            }
            ToastUtil.showDBGToast(mContext, "ShareFragment未处理的intent, 读取。。");
            handleNfcContent(intent);
        }
    }

    private HomeShareFragment findHomeShareFragment() {
        // FragmentTabHost tags each fragment with its tab tag, here the share label, so this finds
        // the first tab's fragment once it exists; otherwise it returns null.
        Fragment f = getSupportFragmentManager().findFragmentByTag(getString(R.string.share));
        if (f instanceof HomeShareFragment) {
            return (HomeShareFragment) f;
        } else {
            return null;
        }
    }

    private void handleNfcContent(Intent intent) {
        // A tag intent without a data URI gives an empty string, which tryGoingUserDetail then
        // rejects.
        String queryStr = (intent.getData() == null) ? "" : intent.getData().toString();
        tryGoingUserDetail(queryStr);
    }

    /**
     * Rejects empty values and values starting with Error. When a socialDomain is stored, it also
     * rejects anything that does not begin with it; with no stored domain, every other non-empty
     * value passes. For example, with domain D a value of D followed by a path opens content,
     * while any other prefix only shows a debug toast.
     */
    private void tryGoingUserDetail(String val) {
        String socialDomain = AppSp.getInstance(mContext).getSocialDomain();
        if (TextUtils.isEmpty(val) || val.startsWith("Error")
                || (!TextUtils.isEmpty(socialDomain) && !val.startsWith(socialDomain))
        ) {
            ToastUtil.showDBGToast(mContext, "NFC Content:" + val + " socialDomain=:" + socialDomain);
            return;
        }
        ToastUtil.showDBGToast(mContext, "HCNFC Content:" + val);
        BizUtils.enterContentByShareUrl(mContext, val, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        nfcHelper.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        nfcHelper.onPause(this);
    }

    private void initView() {
        mFragmentContainer = findViewById(android.R.id.tabhost);
        mFragmentContainer.setOnTabChangedListener(this);
        // setup must come before addTab. Each tab uses mStrTabs[index] as both tag and label and
        // is bound to the fragment class mFragments[index].
        mFragmentContainer.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        mFragmentContainer.getTabWidget().setDividerDrawable(null);
        for (int index = 0; index < mImgTabs.length; index++) {
            TabHost.TabSpec tabSpec = mFragmentContainer.newTabSpec(mStrTabs[index])
                    .setIndicator(getTabIndicatorView(index));
            mFragmentContainer.addTab(tabSpec, mFragments[index], null);
        }
    }

    private View getTabIndicatorView(int index) {
        View v = getLayoutInflater().inflate(R.layout.layout_home_tab, null);
        TextView txt = v.findViewById(R.id.tab_text);
        Drawable d = getResources().getDrawable(mImgTabs[index]);
        d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
        txt.setCompoundDrawables(null, d, null, null);
        txt.setText(mStrTabs[index]);

        // Indexes 1 and 2 are the space and friends tabs. Their views are kept as guide targets,
        // and the friends tab's count badge is what setUnreadCnt updates.
        if (index == 1) layoutSpace = v;
        if (index == 2) {
            layoutFriend = v;
            tvFriendTipCnt = layoutFriend.findViewById(R.id.tab_msg_count);
        }
        return v;
    }

    /**
     * A zero or negative count hides the badge. initView must have run first so that
     * tvFriendTipCnt is set.
     */
    public void setUnreadCnt(int cnt) {
        if (cnt > 0) {
            tvFriendTipCnt.setVisibility(View.VISIBLE);
            tvFriendTipCnt.setText(String.valueOf(cnt));
        } else {
            tvFriendTipCnt.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTabChanged(String tabId) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to all fragments the manager holds, so each fragment has to ignore
        // request codes it did not issue.
        List<Fragment> list = getSupportFragmentManager().getFragments();
        for (Fragment f : list) {
            f.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Same fan-out as onActivityResult, here for permission results.
        List<Fragment> list = getSupportFragmentManager().getFragments();
        for (Fragment f : list) {
            f.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Each guide is held in a field so that its own Next or Done listener can clear and dismiss it
     * before opening the following step.
     */
    private Guide guide1, guide2, guide3, guide4, guide5, guide6, guide7, guide8;
    private View viewActivation;// 激活
    private View viewAddItem;
    private View viewMoreOp;
    private View viewAddCard;
    private View viewPermissionSpinner;

    /**
     * Stores the target views for the later steps and marks the guide as seen before anything is
     * shown, so it stays recorded even if the sequence is left early. showGuideView1 then runs on
     * the UI thread after a 300 ms delay.
     */
    public void showGuiding(ImageView viewActivation, View viewAddItem, ImageView ivMoreOp, ImageView viewAddCard, View viewPermissionSpinner) {
        this.viewActivation = viewActivation;
        this.viewAddItem = viewAddItem;
        this.viewMoreOp = ivMoreOp;
        this.viewAddCard = viewAddCard;
        this.viewPermissionSpinner = viewPermissionSpinner;

        AppSp.getInstance(mContext).setIsGuided(true);
        ThreadManager.executeOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                showGuideView1();
            }
        }, 300);
    }

    /**
     * Builds an overlay with a dimmed backdrop that the user cannot dismiss by touching outside
     * it, with no corner or padding around the target. It adds a MultiComponent labelled Done for
     * the last step and Next otherwise, shows the overlay at once and passes orientation and
     * offset through to the component.
     */
    public Guide addAGuideView(View target, String text, boolean last, int orientation, int offset, View.OnClickListener l) {
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(target)
                .setAlpha(150)
                .setHighTargetCorner(0)
                .setOutsideTouchable(false)
                .setAutoDismiss(false)
                .setHighTargetPadding(0)
        ;

        MultiComponent component;
        if (last) {
            component = new MultiComponent(text, "Done", orientation, offset, l);
        } else {
            component = new MultiComponent(text, "Next", orientation, offset, l);
        }
        builder.addComponent(component);
        Guide guide = builder.createGuide();
        guide.show(this);
        return guide;
    }

    private int calculateOffset(View target) {
        // Measures the distance from the target's horizontal centre to the screen centre, converts
        // it with px2dip and negates it. For example, with screenW 1080, a target at x 800 and
        // width 200 has its centre at 900, which is 360 px right of centre, so the method returns
        // minus px2dip of 360.
        float center = target.getX() + target.getWidth() / 2f;
        int res = DisplayUtil.px2dip(mContext, center - screenW / 2f);
        return -res;
    }

    public void switchTabPage(int position) {
        mFragmentContainer.setCurrentTab(position);
    }

    public void showGuideView1() {
        guide1 = addAGuideView(viewAddCard, "Click here to add a card.", false, Component.ANCHOR_BOTTOM, calculateOffset(viewAddCard), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guide1.clear();
                guide1.dismiss();
                showGuideView2();
            }
        });
    }

    private void showGuideView2() {
        guide2 = addAGuideView(viewMoreOp, "Click here to activate or delete Cheese.", false, Component.ANCHOR_BOTTOM, calculateOffset(viewMoreOp), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guide2.clear();
                guide2.dismiss();
                showGuideView3();
            }
        });
    }

    private void showGuideView3() {
        guide3 = addAGuideView(viewActivation, "You can also click here to activate the card.", false, Component.ANCHOR_BOTTOM, calculateOffset(viewActivation), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guide3.clear();
                guide3.dismiss();
                showGuideView4();
            }
        });
    }

    private void showGuideView4() {
        // Shifted 10 further in the negative direction than the computed offset.
        guide4 = addAGuideView(viewPermissionSpinner, "You can choose to share with public,followers,or only me.", false, Component.ANCHOR_BOTTOM, calculateOffset(viewPermissionSpinner) - 10, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guide4.clear();
                guide4.dismiss();
                showGuideView5();
            }
        });
    }

    private void showGuideView5() {
        // A null add-item view skips this step and goes straight to step 6.
        if (viewAddItem == null) {
            showGuideView6();
            return;
        }

        guide5 = addAGuideView(viewAddItem, "Add what you want to share.", false, Component.ANCHOR_BOTTOM, calculateOffset(viewAddItem), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guide5.clear();
                guide5.dismiss();
                showGuideView6();
            }
        });
    }

    private void showGuideView6() {
        // Targets a mid-screen anchor found in the current layout rather than a view handed to
        // showGuiding.
        View anchor = findViewById(R.id.anchorMid);
        guide6 = addAGuideView(anchor, "<-   Slide to another card.   ->", false, Component.ANCHOR_TOP, calculateOffset(anchor), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guide6.clear();
                guide6.dismiss();
                showGuideView7();
            }
        });
    }

    private void showGuideView7() {
        guide7 = addAGuideView(layoutSpace, "Files and photos are uploaded here and can be quickly share with others.", false, Component.ANCHOR_TOP, calculateOffset(layoutSpace), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guide7.clear();
                guide7.dismiss();
                showGuideView8();
            }
        });
    }

    private void showGuideView8() {
        // Last step: it is labelled Done, and its listener ends the chain without opening another
        // guide.
        guide8 = addAGuideView(layoutFriend, "Follow others by tapping their Cheese,\nIncrease followers by sharing your Cheese.", true, Component.ANCHOR_TOP, calculateOffset(layoutFriend), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guide8.clear();
                guide8.dismiss();
            }
        });
    }
}
