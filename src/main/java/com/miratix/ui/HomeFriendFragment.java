/*
 * Hosts the following and follower lists as two pages of a tabbed pager, with a search box,
 * pull-to-refresh and a badge for pending follow requests. Searches and clears go only to the
 * fragment on the selected tab, which the page change listener tracks. Pull-to-refresh reloads
 * both lists and the account detail. The account detail response drives the request badge, the
 * unread count on MainActivity and the count kept in AccountManager. Its timestamp lets onResume
 * fetch again once the data is more than ten seconds old.
 */
package com.miratix.ui;

import android.content.Intent;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.miratix.R;
import com.miratix.base.BaseApplication;
import com.miratix.base.BaseFragment;
import com.miratix.entity.rsp.AccountDetailRsp;
import com.miratix.entity.rsp.AccountDetailRspV2;
import com.miratix.entity.rsp.RelationMember;
import com.miratix.manager.AccountManager;
import com.miratix.manager.BizUtils;
import com.miratix.request.BaseRsp;
import com.miratix.request.RequestAgent;
import com.miratix.request.SimpleRspHandler;
import com.miratix.utils.ToastUtil;
import com.miratix.widget.BaseRefreshLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class HomeFriendFragment extends BaseFragment implements View.OnClickListener,
												TextView.OnEditorActionListener,
												SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Built once when the class is first loaded, so the application instance must already exist at
	 * that point.
	 */
	private static final String[] TAB_TITLE = {	BaseApplication.getInstance().getString(R.string.following),
												BaseApplication.getInstance().getString(R.string.follower)};
	private EditText editSearch;
	private ImageView ivClear;
	private TextView tvApplCnt;

	private ViewPager vpgMain;
	private FragmentPagerAdapter pagerAdapter;
	private TabLayout tabLayout;
	private MemberListFragment followingListFragment;
	private MemberListFragment followerListFragment;

	private AccountDetailRsp accountDetail;
	private List<RelationMember> finalList = new ArrayList<>();
	/**
	 * Zero until the first account detail arrives; onResume treats zero as "not loaded yet" and
	 * skips its check.
	 */
	private long lastRefreshTime;
	private LinearLayout layoutSearch;
	private BaseRefreshLayout refreshLayout;

	private TextView tvCountLeft, tvCountRight;

	@Override
	protected void initWidget(View root) {
		root.findViewById(R.id.iv_friend_appl).setOnClickListener(this);
		tvApplCnt = root.findViewById(R.id.tv_appl_count);
		ivClear = root.findViewById(R.id.iv_clear);
		layoutSearch = root.findViewById(R.id.layoutSearch);

		tabLayout = root.findViewById(R.id.tab_layout);
		vpgMain = root.findViewById(R.id.vpg_main);

		// 0: following list, 1: follower list
		followingListFragment = MemberListFragment.newInstance(MemberListFragment.TYPE_FOLLOWING);
		followerListFragment = MemberListFragment.newInstance(MemberListFragment.TYPE_FOLLOWER);

		// Either list reporting a data change clears the search box, which also hides the clear
		// button through the text watcher below.
		followingListFragment.setCallback(new MemberListFragment.FragmentCallback() {
			@Override
			public void onDataChanged() {
				editSearch.setText("");
			}
		});

		followerListFragment.setCallback(new MemberListFragment.FragmentCallback() {
			@Override
			public void onDataChanged() {
				editSearch.setText("");
			}
		});

		childFragments[0] = followingListFragment;
		childFragments[1] = followerListFragment;

		// Pages come from childFragments, so page 0 is the following list and page 1 the follower
		// list, matching the order of TAB_TITLE.
		pagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {

			@NonNull
			@Override
			public Fragment getItem(int position) {
				return childFragments[position];
			}

			@Override
			public int getCount() {
				return childFragments.length;
			}

			@Nullable
			@Override
			public CharSequence getPageTitle(int position) {
				return TAB_TITLE[position];
			}
		};

		vpgMain.setAdapter(pagerAdapter);
		vpgMain.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Remembered so that searchAndUpdate knows which list to filter.
				currentPosition = position;
			}

			@Override
			public void onPageScrollStateChanged(int state) { }
		});

		tabLayout.setupWithViewPager(vpgMain);

		editSearch = root.findViewById(R.id.edt_search);
		editSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear button shows only while the box holds text.
				if (TextUtils.isEmpty(editSearch.getText())) {
					ivClear.setVisibility(View.INVISIBLE);
				} else {
					ivClear.setVisibility(View.VISIBLE);
				}
			}
		});
		editSearch.setOnEditorActionListener(this);

		ivClear.setOnClickListener(this);

		refreshLayout = root.findViewById(R.id.refresh_layout);
		refreshLayout.setOnRefreshListener(this);

		tvCountLeft = root.findViewById(R.id.tv_count_left);
		tvCountRight = root.findViewById(R.id.tv_count_right);
	}

	private void enterUserDetailPage(String shareUrl) {
		BizUtils.enterContentByShareUrl(mContext, shareUrl, false);
	}

	public void updateLeftCount(int count) {
		tvCountLeft.setText(String.valueOf(count));
	}
	public void updateRightCount(int count) {
		tvCountRight.setText(String.valueOf(count));
	}

	@Override
	protected void doInitializationJob() {
		getAccountDetail();
	}

	private void getAccountDetail() {
		RequestAgent.getInstance().getAccountDetailV2(new SimpleRspHandler<AccountDetailRspV2>() {
			@Override
			protected void onCorrectResult(BaseRsp<AccountDetailRspV2> baseRsp, AccountDetailRspV2 accountDetailRsp) {
				handleAccountDetail(accountDetailRsp);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		if (lastRefreshTime != 0) {
			// Example: if the last response arrived at time t, resuming at t plus 12 seconds gives
			// 12000 > 10000 and fetches again, while resuming at t plus 5 seconds does nothing.
			if (System.currentTimeMillis() - lastRefreshTime > 10 * 1000) {
				ToastUtil.showDBGToast(mContext, "间隔超过10秒，刷新");

				getAccountDetail();
			}
		}
	}

	private void handleAccountDetail(AccountDetailRspV2 accountDetailRsp) {
		updateApplCount(accountDetailRsp.followApplyCount);
		// Stamped on every successful response, including the first, which turns on the check in
		// onResume.
		lastRefreshTime = System.currentTimeMillis();

		AccountManager.getInstance().setFollowApplyCount(accountDetailRsp.followApplyCount);
		updateApplCount(accountDetailRsp.followApplyCount);
	}

	private void updateApplCount(int count) {
		FragmentActivity parentActivity = getActivity();
		if (parentActivity instanceof MainActivity) {
			((MainActivity) parentActivity).setUnreadCnt(count);
		}

		// A count of zero or less hides the badge instead of showing 0.
		if (count > 0) {
			tvApplCnt.setText(String.valueOf(count));
			tvApplCnt.setVisibility(View.VISIBLE);
		} else {
			tvApplCnt.setVisibility(View.GONE);
		}
	}
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.iv_friend_appl) {
			// Moves the last refresh time back by ten seconds, so that coming back from the
			// request screen fetches again in onResume; returning three seconds later counts as
			// thirteen.
			lastRefreshTime -= 10000;
			startActivity(new Intent(mContext, FollowerApplicationActivity.class));
		} else if (viewId == R.id.iv_clear) {
			editSearch.setText("");
			// Clears the filter only on the current tab.
			searchAndUpdate("");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			final String key = v.getText().toString();
			searchAndUpdate(key);
		}
		// Returning false leaves the event unconsumed, so the default handling of the action still
		// runs.
		return false;
	}

	@Override
	protected int getContentLayoutId() {
		return  R.layout.fragment_fans;
	}

	/**
	 * Created when the fragment is constructed, before initWidget fills it, so the adapter and
	 * search always index a two-element array.
	 */
	private MemberListFragment[] childFragments = new MemberListFragment[2];
	private int currentPosition = 0;

	public void searchAndUpdate(String key) {
		// Only the list on the selected tab is filtered; the other tab keeps whatever filter it
		// already had.
		MemberListFragment fragment = childFragments[currentPosition];
		fragment.searchAndUpdate(key);
	}

	@Override
	public void onRefresh() {
		childFragments[0].refreshDate();
		childFragments[1].refreshDate();
		// The spinner is stopped right away, not after the lists finish reloading.
		refreshLayout.setRefreshing(false);


		getAccountDetail();
	}
}
