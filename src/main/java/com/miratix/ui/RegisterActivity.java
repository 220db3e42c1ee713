/*
 * Provides the sign-up screen, laid out like LoginActivity: rows for email, nickname and password,
 * a toggle that shows or masks the password, and a confirm button. A focus change on any field
 * restyles the rows so that only the focused one is highlighted. Confirm checks that no field is
 * empty, locks the button for a while and sends the three values to RequestAgent.register. On
 * success the new account is stored through AccountManager and MainActivity replaces the whole
 * task; errors are shown by SimpleRspHandler's default toast.
 */
package com.miratix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miratix.R;
import com.miratix.base.BaseActivity;
import com.miratix.entity.rsp.LoginRsp;
import com.miratix.manager.AccountManager;
import com.miratix.manager.ThreadManager;
import com.miratix.request.BaseRsp;
import com.miratix.request.RequestAgent;
import com.miratix.request.SimpleRspHandler;
import com.miratix.utils.ToastUtil;

public class RegisterActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {
    /**
     * Masked text, as in LoginActivity; the toggle swaps between this and plain TYPE_CLASS_TEXT.
     */
    private static final int PASSWORD_INPUT_TYPE = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

    private LinearLayout layoutEmail, layoutInputName, layoutInputPsw;
    private ImageView ivEmail, ivName, ivPsw;
    private EditText edtEmail;
    private EditText edtUsername;
    private EditText edtPsw;
    private ImageView ivPswStatus;
    private TextView tvConfirm;

    /**
     * True while the password is shown in clear text; starts false to match the masked input type
     * applied in initView.
     */
    private boolean pswOpen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createCommonStyleContentView(R.layout.activity_register, false);
        initView();
    }

    private void initView() {
        layoutEmail = findViewById(R.id.layoutEmail);
        ivEmail = findViewById(R.id.ivEmail);
        layoutInputName = findViewById(R.id.layoutInputName);
        ivName = findViewById(R.id.ivName);
        layoutInputPsw = findViewById(R.id.layoutInputPsw);
        ivPsw = findViewById(R.id.ivPsw);
        ivPswStatus = findViewById(R.id.ivPswStatus);
        tvConfirm = findViewById(R.id.tvConfirm);
        edtEmail = findViewById(R.id.edtEmail);
        edtUsername = findViewById(R.id.edtUsername);
        edtPsw = findViewById(R.id.edtPsw);

        edtPsw.setInputType(PASSWORD_INPUT_TYPE);
        // No row is focused yet: gives every row and icon its plain look.
        updateLayoutStatus(View.NO_ID);

        edtEmail.setOnFocusChangeListener(this);
        edtUsername.setOnFocusChangeListener(this);
        edtPsw.setOnFocusChangeListener(this);
        ivPswStatus.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
    }

    /**
     * Picks one of four icons: the selected variant when focused is true, and within that the open
     * or closed image according to pswOpen.
     */
    private void updatePswSelectedStatusUI(ImageView ivPswStatus, boolean pswOpen, boolean focused) {
        if (focused) {
            ivPswStatus.setImageResource(pswOpen ? R.drawable.ic_psw_open_selected : R.drawable.ic_psw_closed_selected);
        } else {
            ivPswStatus.setImageResource(pswOpen ? R.drawable.ic_psw_open : R.drawable.ic_psw_closed);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivPswStatus: {
                if (pswOpen) {
                    pswOpen = false;
                    edtPsw.setInputType(PASSWORD_INPUT_TYPE);
                } else {
                    pswOpen = true;
                    edtPsw.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                updatePswSelectedStatusUI(ivPswStatus, pswOpen, edtPsw.isFocused());
            } break;

            case R.id.tvConfirm: {
                String email = edtEmail.getText().toString();
                String nickname = edtUsername.getText().toString();
                String psw = edtPsw.getText().toString();
                // Any empty field stops here with a toast, before the button is locked.
                if (TextUtils.isEmpty(email) || TextUtils.isEmpty(nickname) || TextUtils.isEmpty(psw)) {
                    ToastUtil.showShortToast(mContext, getString(R.string.regist_miss_mandatory_paras));
                    return;
                }

                // Dims and disables the button for 5000 ms to block repeated submits, whether or
                // not the request has finished by then.
                tvConfirm.setEnabled(false);
                tvConfirm.setAlpha(0.5f);
                ThreadManager.executeOnUiThreadDelay(new Runnable() {
                    @Override
                    public void run() {
                        tvConfirm.setEnabled(true);
                        tvConfirm.setAlpha(1f);
                    }
                }, 5000);

                RequestAgent.getInstance().register(email, nickname, psw, new SimpleRspHandler<LoginRsp>() {
                    @Override
                    protected void onCorrectResult(BaseRsp<LoginRsp> rsp, LoginRsp result) {
                        AccountManager.getInstance().saveAct(result);
                        Intent intent = new Intent(mContext, MainActivity.class);
                        // Removes this screen and everything under it (the entry or login
                        // screen), so Back from MainActivity does not return here.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
            } break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // As in LoginActivity, only the field gaining focus is highlighted.
        switch (v.getId()) {
            case R.id.edtEmail:
            case R.id.edtUsername:
            case R.id.edtPsw:
                updateLayoutStatus(hasFocus ? v.getId() : View.NO_ID);
                break;
        }
    }

    /**
     * Resets all rows and the password status icon to their plain look first, then highlights
     * only the row for selectedViewId; any other id leaves everything plain.
     */
    private void updateLayoutStatus(int selectedViewId) {
        layoutEmail.setBackgroundResource(R.drawable.bg_entry_edit);
        ivEmail.setImageResource(R.drawable.ic_email);
        layoutInputName.setBackgroundResource(R.drawable.bg_entry_edit);
        ivName.setImageResource(R.drawable.ic_name);
        layoutInputPsw.setBackgroundResource(R.drawable.bg_entry_edit);
        ivPsw.setImageResource(R.drawable.ic_psw);
        updatePswOpenStatusUI();

        switch (selectedViewId) {
            case R.id.edtEmail:
                layoutEmail.setBackgroundResource(R.drawable.bg_entry_edit_selected);
                ivEmail.setImageResource(R.drawable.ic_email_selected);
                break;
            case R.id.edtUsername:
                layoutInputName.setBackgroundResource(R.drawable.bg_entry_edit_selected);
                ivName.setImageResource(R.drawable.ic_name_selected);
                break;
            case R.id.edtPsw:
                layoutInputPsw.setBackgroundResource(R.drawable.bg_entry_edit_selected);
                ivPsw.setImageResource(R.drawable.ic_psw_selected);
                break;
        }
    }

    private void updatePswOpenStatusUI() {
        if (pswOpen) {
            ivPswStatus.setImageResource(R.drawable.ic_psw_open);
        } else {
            ivPswStatus.setImageResource(R.drawable.ic_psw_closed);
        }
    }
}
