/*
 * Shows pending requests from other users to follow the current account, and lets the user accept
 * or refuse each one. onCreate builds the views first and then requests the list. Each successful
 * response replaces the contents of the one list the adapter was built on, refreshes the adapter,
 * stores the count in AccountManager, and switches between the list and an empty-state panel.
 * Accepting or refusing a row sends its request and, on success, reloads the whole list, so the
 * count and the empty state always follow the server's latest answer.
 */
package com.miratix.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miratix.Constant;
import com.miratix.R;
import com.miratix.base.BaseActivity;
import com.miratix.base.BaseApplication;
import com.miratix.entity.rsp.FollowerApplListRsp;
import com.miratix.manager.AccountManager;
import com.miratix.manager.BizUtils;
import com.miratix.manager.UIHelper;
import com.miratix.request.BaseRsp;
import com.miratix.request.RequestAgent;
import com.miratix.request.SimpleRspHandler;
import com.miratix.utils.CollectionUtils;
import com.miratix.widget.BaseRecyclerAdapter;
import com.miratix.widget.BaseRecyclerViewHolder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FollowerApplicationActivity extends BaseActivity implements View.OnClickListener {
	private RecyclerView rcvMain;
	private TextView tvHint;
	private TextView tvHint2;
	private TextView tvUpload;
	private FollowerApplAdapter adapter;
	private int currentPageIndex = Constant.INITIAL_PAGE_INDEX;
	/**
	 * The adapter holds this list by reference, so it is only ever cleared and refilled, never
	 * reassigned.
	 */
	private List<FollowerApplListRsp> followerApplList = new ArrayList<>();
	private View layoutNothing;
	/**
	 * Formats the time part of each row as month/day/year followed by 24-hour hours and minutes;
	 * the weekday name is added in front separately.
	 */
	private DateFormat fTimeFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createCommonStyleContentView(R.layout.activity_follower_application, false);

		// Must run before the request below, because the response handler uses the adapter and the
		// empty-state views set up here.
		initView();

		getFollowerApplList(false);
	}

	private void getFollowerApplList(boolean refresh) {
		RequestAgent.getInstance().getFollowerApplicationList(currentPageIndex,
				new SimpleRspHandler<List<FollowerApplListRsp>>() {
			@Override
			protected void onCorrectResult(BaseRsp<List<FollowerApplListRsp>> baseRsp,
					List<FollowerApplListRsp> newList) {
				handleFollowerApplListRsp(baseRsp, newList);
			}
		});
	}

	private void handleFollowerApplListRsp(BaseRsp<List<FollowerApplListRsp>> baseRsp,
			List<FollowerApplListRsp> newList) {
		// Replaces rather than appends, so each response shows exactly the server's current list;
		// an empty response makes the screen fall back to the empty panel below.
		followerApplList.clear();
		followerApplList.addAll(newList);
		adapter.notifyDataSetChanged();

		// Keeps the shared pending-request count in step with what this screen just showed; for
		// example, after the last request is accepted, the reload returns nothing and the count
		// drops to 0.
		AccountManager.getInstance().setFollowApplyCount(followerApplList.size());

		if (CollectionUtils.isEmpty(followerApplList)) {
			layoutNothing.setVisibility(View.VISIBLE);
			rcvMain.setVisibility(View.GONE);
		} else {
			layoutNothing.setVisibility(View.GONE);
			rcvMain.setVisibility(View.VISIBLE);
		}

	}

	//通过日期获取对应的星期几
  	public static String getWeekOfDate(Date date) {
  		String[] weekDays = {	BaseApplication.getInstance().getString(R.string.str_sunday),
				  	BaseApplication.getInstance().getString(R.string.str_monday),
				  	BaseApplication.getInstance().getString(R.string.str_tuesday),
				  	BaseApplication.getInstance().getString(R.string.str_wednesday),
				  	BaseApplication.getInstance().getString(R.string.str_thursday),
				  	BaseApplication.getInstance().getString(R.string.str_firday),
				  	BaseApplication.getInstance().getString(R.string.str_saturday)};
  		Calendar calendar = Calendar.getInstance();
  		calendar.setTime(date);
  		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives an index
  		// into the array above; a Wednesday gives 4, then index 3, then str_wednesday. The day is
  		// worked out in the default time zone.
  		int w = calendar.get(Calendar.DAY_OF_WEEK) - 1;
  		return weekDays[w];
  	}

	private void initView() {
		layoutNothing = findViewById(R.id.layout_nothing);

		// The shared empty-state layout has an action button that this screen does not use, so it
		// is hidden and only the two hint texts are filled in.
		tvUpload = layoutNothing.findViewById(R.id.button);
		tvUpload.setVisibility(View.GONE);

		tvHint = layoutNothing.findViewById(R.id.text1);
		tvHint.setText(R.string.no_new_requests);
		tvHint2 = layoutNothing.findViewById(R.id.text2);
		tvHint2.setText(R.string.no_new_requests_desc);

		findViewById(R.id.iv_back).setOnClickListener(this);
		rcvMain = findViewById(R.id.rcv_main);
		rcvMain.setLayoutManager(new LinearLayoutManager(mContext));
		adapter = new FollowerApplAdapter(R.layout.item_follower_appl, followerApplList);
		rcvMain.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.iv_back) {
			onBackPressed();
		}
	}

	private class FollowerApplAdapter extends BaseRecyclerAdapter<FollowerApplListRsp> {
		public FollowerApplAdapter(int layoutResId, List<FollowerApplListRsp> data) {
			super(layoutResId, data);
		}

		@Override
		protected void convert(int position, BaseRecyclerViewHolder holder,
				final FollowerApplListRsp itemData) {
			TextView tvName = holder.getView(R.id.tv_name);
			TextView tvTime = holder.getView(R.id.tv_time);
			TextView tvAccept = holder.getView(R.id.tv_accept);
			TextView tvRefuse = holder.getView(R.id.tv_refuse);
			ImageView ivAvatar = holder.getView(R.id.iv_avatar);

			tvName.setText(itemData.nickname);

			UIHelper.loadPicSafely(mContext, itemData.avatar, R.drawable.ic_default_avatar, ivAvatar);

			// applyTime is taken as milliseconds since the epoch, which is what the Date
			// constructor expects.
			Date applTime = new Date(itemData.applyTime);
			tvTime.setText(getWeekOfDate(applTime) + " " + fTimeFormat.format(applTime));
			tvAccept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only a successful response triggers the reload; until then the row stays as
					// it was.
					RequestAgent.getInstance().acceptApplication(itemData.userId, new SimpleRspHandler<Void>() {
						@Override
						protected void onCorrectResult(BaseRsp<Void> baseRsp, Void aVoid) {
							getFollowerApplList(false);
						}
					});
				}
			});
			tvRefuse.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RequestAgent.getInstance().refuseApplication(itemData.userId, new SimpleRspHandler<Void>() {
						@Override
						protected void onCorrectResult(BaseRsp<Void> baseRsp, Void aVoid) {
							getFollowerApplList(false);
						}
					});
				}
			});
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the row body, outside the two buttons, opens the applicant's content
					// through their share URL.
					BizUtils.enterContentByShareUrl(mContext, itemData.shareUrl, false);
				}
			});
		}
	}

}
