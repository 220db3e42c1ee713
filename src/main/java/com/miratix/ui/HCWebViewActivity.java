/*
 * Opens a URL passed in the launch intent inside a web view with a loading indicator; enter is the
 * helper that starts it with that extra set.
 */
package com.miratix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;

import com.miratix.R;
import com.miratix.base.BaseWebActivity;

public class HCWebViewActivity extends BaseWebActivity implements View.OnClickListener {
	public static final String EXTRA_STR_URL = "extra_url";

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		createCommonStyleContentView(R.layout.activity_hc_web, false);
		initWebViewSetting(R.id.wbvMain, R.id.pgbLoading);

		initView();
		// Runs after initWebViewSetting, so the URL goes to the web view configured above; a
		// missing or empty extra loads nothing.
		handleIntent();
	}

	private void handleIntent() {
		String targetUrl = getIntent().getStringExtra(EXTRA_STR_URL);
		if (!TextUtils.isEmpty(targetUrl)) {
			loadUrl(targetUrl);
		}
	}

	public static void enter(Context context, String url) {
		Intent intent = new Intent(context, HCWebViewActivity.class);
		intent.putExtra(EXTRA_STR_URL, url);
		context.startActivity(intent);
	}

	private void initView() {

	}

	@Override
	public void onClick(View v) {

	}

}
