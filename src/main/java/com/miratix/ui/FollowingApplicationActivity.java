/*
 * Fetches the same follow-request list as the follower screen and shows it in a RecyclerView,
 * reusing that screen's page and row layouts. It has no empty-state panel and does not touch the
 * stored request count. onCreate sets up the RecyclerView before sending the request so that the
 * response can refresh the adapter.
 */
package com.miratix.ui;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miratix.Constant;
import com.miratix.R;
import com.miratix.base.BaseActivity;
import com.miratix.entity.rsp.FollowerApplListRsp;
import com.miratix.request.BaseRsp;
import com.miratix.request.RequestAgent;
import com.miratix.request.SimpleRspHandler;
import com.miratix.widget.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class FollowingApplicationActivity extends BaseActivity implements View.OnClickListener {
	private RecyclerView rcvMain;
	private FollowerApplAdapter adapter;
	private int currentPageIndex = Constant.INITIAL_PAGE_INDEX;
	/**
	 * Handed to the adapter in initView; responses clear and refill it in place, so the adapter
	 * keeps seeing the same list object.
	 */
	private List<FollowerApplListRsp> followerApplList = new ArrayList<>();

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createCommonStyleContentView(R.layout.activity_follower_application, false);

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
		followerApplList.clear();
		// Each response replaces the whole list instead of adding a page to it.
		followerApplList.addAll(newList);
		adapter.notifyDataSetChanged();
	}

	private void initView() {
		rcvMain = findViewById(R.id.rcv_main);
		rcvMain.setLayoutManager(new LinearLayoutManager(mContext));
		adapter = new FollowerApplAdapter(R.layout.item_follower_appl, followerApplList);
		rcvMain.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
	}

	private class FollowerApplAdapter extends BaseRecyclerAdapter<FollowerApplListRsp> {
		public FollowerApplAdapter(int layoutResId, List<FollowerApplListRsp> data) {
			super(layoutResId, data);
		}

	}


}
