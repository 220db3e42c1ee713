/*
 * Screen that shows the installed app's version name and opens the privacy page in the in-app web
 * view. The back icon runs the normal back navigation, and a single click listener dispatches on
 * the clicked view's id.
 */
package com.miratix.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.miratix.R;
import com.miratix.base.BaseActivity;
import com.miratix.utils.Utils;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvVersion;
    private View layoutPolicy;
    private View layoutVersion;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before `initView`, because every `findViewById` there
        // depends on this layout.
        createCommonStyleContentView(R.layout.activity_about, false);
        initView();
    }

    private void initView() {
        findViewById(R.id.iv_back).setOnClickListener(this);

        tvVersion = findViewById(R.id.tv_version);
        // The version name is read from the package info at runtime, so nothing needs to be kept
        // in step with the build.
        tvVersion.setText(Utils.getPkgVersionName(mContext));

        layoutPolicy = findViewById(R.id.layout_t_and_p);
        layoutPolicy.setOnClickListener(this);

        layoutVersion = findViewById(R.id.layout_version);
        layoutVersion.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The version row shares this listener but has no case of its own, so a click on it ends
        // in `default`.
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.layout_t_and_p:
                HCWebViewActivity.enter(mContext, "https://app.example/privacy");
                break;
            default:
        }
    }
}
