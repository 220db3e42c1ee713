/*
 * The logged-out screen: LauncherActivity, MainActivity and AccountManager.logout open it as a new
 * task when no account is logged in. It offers two buttons, one to LoginActivity and one to
 * RegisterActivity; both screens replace the whole task with MainActivity once they succeed.
 */
package com.miratix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miratix.R;
import com.miratix.base.BaseActivity;

public class EntryActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvLogin;
    private TextView tvRegister;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createCommonStyleContentView(R.layout.activity_entry, false);
        initView();
    }

    private void initView() {
        tvLogin = findViewById(R.id.tvLogin);
        tvRegister = findViewById(R.id.tvRegister);

        tvLogin.setOnClickListener(this);
        tvRegister.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvLogin:
                startActivity(new Intent(mContext, LoginActivity.class));
                break;
            case R.id.tvRegister:
                startActivity(new Intent(mContext, RegisterActivity.class));
                break;
        }
    }
}
